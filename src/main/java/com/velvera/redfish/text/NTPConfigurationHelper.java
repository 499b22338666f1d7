package com.velvera.redfish.text;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishHttpUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NTPConfigurationHelper {
    // Constants for OEM NTP settings (Oem/Velvera/NTP)
    public static final String NTP_NODE_ENABLE_STATUS = "NTPEnable";
    public static final String NTP_NODE_PRIMARY_SERVER = "PrimaryNTPServer";
    public static final String NTP_NODE_SECONDARY_SERVER = "SecondaryNTPServer";
    public static final String NTP_NODE_DAYLIGHT_SAVE_TIME = "DaylightSavingTime";
    
    // Constants for Manager DateTime settings
    public static final String MANAGER_NODE_DATE_TIME = "DateTime";
    public static final String MANAGER_NODE_TIME_ZONE = "DateTimeLocalOffset";
    public static final String MANAGER_NODE_TIME_ZONE_NAME = "TimeZoneName";
    public static final String MANAGER_NODE_AUTO_DST = "AutoDSTEnabled";
    public static final String MANAGER_NODE_ODATA_TYPE = "@odata.type";

    // Constants for Redfish standard NTP settings (NetworkProtocol)
    public static final String ROOT_REDFISH_VERSION = "RedfishVersion";
    public static final String NETWORK_PROTOCOL_ENABLE_STATUS = "ProtocolEnabled";
    public static final String NETWORK_PROTOCOL_NTP_SERVERS = "NTPServers";

    private IPMIInterfaceConfig ipmiCfg;
    private int supportType;
    public static final int REDFISH_METHOD_UNKNOWN = -1;
    public static final int REDFISH_METHOD_NOT_SUPPORT = 0;
    public static final int REDFISH_METHOD_SUPPORT = 1;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Inner class to hold NTP configuration attributes
     */
    public class NTPAttributes {
        private boolean isNTPEnable;
        private boolean isDaylightSavingTimeEnable;
        private boolean isDaylightSavingTimeReadOnly;
        private boolean isInsufficientPrivilege;
        private boolean isTimezoneCountrySupported;
        private boolean isAutoDstSupported;
        private boolean isOemNTPSupported;
        private String primaryNTPServer;
        private String secondaryNTPServer;
        private String tertiaryNTPServer;
        private String timezone;
        private String dateTime;
        private int timezoneIndex;
        private int timezoneType;

        // Getters
        public boolean isOemNTPSupported() {
            return isOemNTPSupported;
        }

        public boolean isNTPEnable() {
            return isNTPEnable;
        }

        public boolean isDaylightSavingTimeEnable() {
            return isDaylightSavingTimeEnable;
        }

        public boolean isDaylightSavingTimeReadOnly() {
            return isDaylightSavingTimeReadOnly;
        }

        public boolean isInsufficientPrivilege() {
            return isInsufficientPrivilege;
        }

        public boolean isTimezoneCountrySupported() {
            return isTimezoneCountrySupported;
        }

        public boolean isAutoDstSupported() {
            return isAutoDstSupported;
        }

        public String getPrimaryNTPServer() {
            return primaryNTPServer;
        }

        public String getSecondaryNTPServer() {
            return secondaryNTPServer;
        }

        public String getTertiaryNTPServer() {
            return tertiaryNTPServer;
        }

        public String getTimezone() {
            return timezone;
        }

        public String getDateTime() {
            return dateTime;
        }

        public int getTimezoneIndex() {
            return timezoneIndex;
        }

        public int getTimezoneType() {
            return timezoneType;
        }

        // Setters
        public void setOemNTPSupported(boolean enable) {
            this.isOemNTPSupported = enable;
        }

        public void setNTPEnable(boolean enable) {
            this.isNTPEnable = enable;
        }

        public void setDaylightSavingTimeEnable(boolean enable) {
            this.isDaylightSavingTimeEnable = enable;
        }

        public void setDaylightSavingTimeReadOnly(boolean enable) {
            this.isDaylightSavingTimeReadOnly = enable;
        }

        public void setInsufficientPrivilege(boolean isInsufficient) {
            this.isInsufficientPrivilege = isInsufficient;
        }

        public void setTimezoneCountrySupported(boolean supported) {
            this.isTimezoneCountrySupported = supported;
        }

        public void setAutoDstSupported(boolean supported) {
            this.isAutoDstSupported = supported;
        }

        public void setPrimaryNTPServer(String server) {
            this.primaryNTPServer = server;
        }

        public void setSecondaryNTPServer(String server) {
            this.secondaryNTPServer = server;
        }

        public void setTertiaryNTPServer(String server) {
            this.tertiaryNTPServer = server;
        }

        public void setTimezone(String tzone) {
            this.timezone = tzone;
        }

        public void setDateTime(String value) {
            this.dateTime = value;
        }

        public void setTimezoneIndex(int index) {
            this.timezoneIndex = index;
        }

        public void setTimezoneType(int type) {
            this.timezoneType = type;
        }
    }

    public NTPConfigurationHelper(IPMIInterfaceConfig config) {
        this.ipmiCfg = config;
        // Stays unknown until the first isMethodSupported call resolves it.
        this.supportType = REDFISH_METHOD_UNKNOWN;
    }

    /**
     * Determines the type of timezone representation supported by the BMC.
     * 
     * @return int Timezone format type:
     *          0 = Protocol only (ex. +08:00)
     *          1 = Protocol only with automatic DST: AutoDSTEnabled
     *          2 = Country or regional name: TimeZoneName
     * @throws IPMIException if the redfish version cannot be determined
     */
    public int getTimeZoneType() throws IPMIException {
        // The default TimeZone type:
        //  0: Protocol only (ex. +08:00)
        //  1: Protocol only with Automatic DST: AutoDSTEnabled
        //  2: Country or regional name: TimeZoneName
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            int retval = client.send_https_get(getRedfishRootUrl());
            if (200 <= retval && retval <= 206) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(client.getResponseString());
                JsonNode redfishVerNode = node.path(ROOT_REDFISH_VERSION);            
                if (redfishVerNode != null) {
                    String redfishVerString = redfishVerNode.asText();
                    String[] versions = null;
                    if (redfishVerString != null)
                        versions = redfishVerString.split("\\."); // Split the version string by dot
                    if (versions != null && versions.length >= 2) {
                        int firstVerInt = Integer.parseInt(versions[0]);
                        int secondVerInt = Integer.parseInt(versions[1]);
                        int thirdVerInt = 0;
                        if (versions.length > 2) {
                            thirdVerInt = Integer.parseInt(versions[2]);
                        }
                        // Packs the version into one comparable integer, for example "1.11.0"
                        // gives 1*1000000 + 11*1000 + 0 = 1011000. The ordering only holds while
                        // minor and patch stay below 1000.
                        int versionNumber = firstVerInt * 1000000 + secondVerInt * 1000 + thirdVerInt;
                        // Below "1.11.0" (for example "1.8.0" = 1008000) gives type 0. "1.11.0" up
                        // to "1.21.0" (1021000) gives type 1. "1.21.1" (1021001) and later give
                        // type 2.
                        if (versionNumber < 1011000) {
                            return 0;
                        }
                        else if (1011000 <= versionNumber && versionNumber < 1021001) {
                            return 1;
                        }
                        else {
                            return 2;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fall through to the failure below
        }
        
        // Reached on a non-2xx reply, a version with fewer than two parts, a non-numeric part or
        // any I/O or JSON error, because the catch above swallows them all.
        throw new IPMIException("Failed to get redfish version");
    }

    public boolean isAutoDstSupported() throws IPMIException {
        // Read the Manager schema version from the @odata.type string
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            int retval = client.send_https_get(getDateTimeUrl());
            if (200 <= retval && retval <= 206) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(client.getResponseString());
                JsonNode oDataTypeNode = node.path(MANAGER_NODE_ODATA_TYPE);            
                if (oDataTypeNode != null) {
                    String oDataString = oDataTypeNode.asText();
                    String[] l1Versions = null;
                    if (oDataString != null)
                        l1Versions = oDataString.split("\\."); // Split the version string by dot
                    if (l1Versions != null) {
                        String l1Version = null;
                        if (l1Versions.length > 2) {
                            l1Version = l1Versions[1];
                        }
                        // For "#Manager.v1_11_0.Manager" the split yields "v1_11_0", and dropping
                        // the first character leaves "1_11_0". A value with fewer than three dot
                        // parts, or a missing or non-numeric piece, throws inside the try and ends
                        // in the IPMIException below.
                        l1Version = l1Version.substring(1); // Remove the leading 'v'
                        String[] l2Versions = l1Version.split("_");
                        if (l2Versions != null) {
                            String firstVer = null;
                            String secondVer = null;
                            if (l2Versions.length > 0)
                                firstVer = l2Versions[0];
                            if (l2Versions.length > 1)
                                secondVer = l2Versions[1];

                            int firstVerInt = Integer.parseInt(firstVer);
                            int secondVerInt = Integer.parseInt(secondVer);

                            // Returns true only when the first piece is at least 1 and the second
                            // at least 11, for example "1_11_0".
                            if (firstVerInt < 1 || secondVerInt < 11) {
                                return false;
                            }
                            else {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fall through to the failure below
        }
        
        throw new IPMIException("Failed to get redfish manager version");        
    }

    /**
     * Checks if NTP configuration methods are supported by trying both Velvera OEM
     * and legacy endpoints.
     * 
     * @return boolean True if NTP methods are supported, false otherwise
     */
    public boolean isMethodSupported() {
        if (this.supportType != REDFISH_METHOD_UNKNOWN)
            return this.supportType == REDFISH_METHOD_SUPPORT;

        // Stored before probing, so a failed probe is also cached. Later calls on this instance
        // return false without contacting the BMC again.
        this.supportType = REDFISH_METHOD_NOT_SUPPORT; // Set to not support by default
        BasicAuthClient client = new BasicAuthClient(this.ipmiCfg);
        // The legacy URL is requested only when the OEM GET does not return 2xx, because the ||
        // short-circuits.
        try {
            // Try with Velvera OEM endpoint, then the legacy one
            if (isSuccessCode(client.send_https_get(getNTPConfigurationUrl(false))) ||
                isSuccessCode(client.send_https_get(getNTPConfigurationUrl(true)))) {
                this.supportType = REDFISH_METHOD_SUPPORT;
            }
        } catch (Exception e) {
            // Keep default REDFISH_METHOD_NOT_SUPPORT for any exceptions
        }
        
        return this.supportType == REDFISH_METHOD_SUPPORT;
    }

    /**
     * Gets the currently configured timezone name (e.g., 'Asia/Taipei').
     * 
     * @return String the timezone name, or null if retrieval fails
     */
    public String getTimeZoneName() {
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            int retval = client.send_https_get(getDateTimeUrl());
            if (200 <= retval && retval <= 206) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(client.getResponseString());
                JsonNode timeZoneNameNode = node.path(MANAGER_NODE_TIME_ZONE_NAME);            
                if (timeZoneNameNode == null)
                    return null;

                // An absent property yields an empty string here, and null is returned only on a
                // non-2xx reply or an exception.
                return timeZoneNameNode.asText();
            }
        } catch (Exception e) {
            // Log the exception if needed
        }
        return null;
    }

    /**
     * Sets the timezone name for the system.
     * 
     * @param name String the timezone name to set (e.g., 'Asia/Taipei')
     * @return boolean true if operation was successful, false otherwise
     */
    public boolean setTimeZoneName(String name) {
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            String managerUrl = getDateTimeUrl();
            String patchBody = getTimeZoneNameRequestBody(name);
            int retval = client.send_https_patch(managerUrl, patchBody);
            if (200 <= retval && retval <= 206) {
                return true;
            } 
            else if (400 == retval || client.getResponseString().contains("PropertyValueConflict")) {
                String currentTimeZoneName = getTimeZoneName();
                if (currentTimeZoneName != null && currentTimeZoneName.equals(name)) {
                    return true; // The time zone is already set to the desired value
                } 
                else {
                    return false; // The request was rejected and the time zone is not set as expected
                }
            }
        } catch (Exception e) {
            // Log the exception if needed
        }
        return false;
    }

    /**
     * Gets the current UTC offset of the BMC's local time.
     * 
     * @return String Time zone offset (e.g., "+08:00"), or null if retrieval fails
     */
    public String getDateTimeLocalOffset() {
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            int retval = client.send_https_get(getDateTimeUrl());
            if (200 <= retval && retval <= 206) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(client.getResponseString());
                JsonNode timeZoneNameNode = node.path(MANAGER_NODE_TIME_ZONE);            
                if (timeZoneNameNode == null)
                    return null;

                // An absent property yields an empty string here, and null is returned only on a
                // non-2xx reply or an exception.
                return timeZoneNameNode.asText();
            }
        } catch (Exception e) {
            // Log the exception if needed
        }
        return null;
    }

    /**
     * Gets the Automatic Daylight Saving Time (DST) status from Manager DateTime settings.
     * 
     * @return boolean true if Auto DST is enabled, false otherwise
     * @throws IPMIException if the operation fails
     */
    public boolean isAutoDstEnabled() throws IPMIException {
        RedfishHttpUtils utils = new RedfishHttpUtils();
        try {
            int retval = utils.sendRedfishGet(ipmiCfg, getDateTimeUrl());
            if (200 <= retval && retval <= 206) {
                HashMap<String, String> entryMap = utils.getEntry();
                String state = entryMap.get(MANAGER_NODE_AUTO_DST);
                if (state != null) {
                    return Boolean.parseBoolean(state);
                }
            }
        } catch (Exception e) {
        }
        // Also reached when the reply lacks AutoDSTEnabled, so absence is reported as failure, not
        // as false.
        throw new IPMIException("Auto DST state retrieval failed");
    }

    /**
     * Sets the Automatic Daylight Saving Time (DST) status.
     * 
     * @param enable boolean true to enable Auto DST, false to disable
     * @return int Status code: <br>
     *             0 - Success <br>
     *             1 = Conflict or validation error (Success if the value is already set) <br>
     *             2 = Failed to set
     */
    public int setAutoDstEnable(boolean enable) {
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            String url = getDateTimeUrl();
            String body = getAutoDstRequestBody(enable);
            int retval = client.send_https_patch(url, body);
            if (200 <= retval && retval <= 206) {
                return 0; // Success
            }
            else if (400 == retval && client.getResponseString().contains("PropertyValueConflict")) {
                return 1; // Success if the value in the response is already set
            }
        } catch (Exception e) {
            // Failed to set
        }
        return 2;
    }

    /**
     * Enables or disables the NTP (Network Time Protocol) service.
     * 
     * @param enable true to enable NTP service, false to disable
     * @return boolean true if operation was successful, false otherwise
     */
    public boolean setNTPState(boolean enable) {
        BasicAuthClient client = new BasicAuthClient(ipmiCfg);
        try {
            // Always targets the Oem/Velvera NTP path and never the legacy one.
            String oemNTPUrl = getNTPConfigurationUrl();
            String patchBody = getNTPStateRequestBody(enable);
            int retval = client.send_https_patch(oemNTPUrl, patchBody);
            if (200 <= retval && retval <= 206) {
                return true;
            }
        } catch (Exception e) {
            // Log the exception if needed
            return false;
        }
        return false;
    }

    /**
     * Creates a new instance of NTPAttributes with default values.
     * 
     * @return NTPAttributes new instance
     */
    public NTPAttributes getConfigurationInstance() {
        return new NTPAttributes();
    }

    /**
     * Gets the NTP configuration from standard Redfish NetworkProtocol endpoint.
     * This method updates the provided attributes object with the NTP settings.
     * 
     * @param attributes NTPAttributes object to be updated
     */
    private void updateNTPFromNetworkProtocol(NTPAttributes attributes) {
        RedfishHttpUtils helper = new RedfishHttpUtils();
        try {
            if (isSuccessCode(helper.sendRedfishGet(ipmiCfg, getNTPNetworkProtocolUrl()))) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(helper.getRedfishResponse());
                // A missing ProtocolEnabled reads as false.
                attributes.setNTPEnable(root.path("NTP").path(NETWORK_PROTOCOL_ENABLE_STATUS).asBoolean());
                JsonNode servers = root.path("NTP").path(NETWORK_PROTOCOL_NTP_SERVERS);
                // A missing NTP object or server list gives size 0. Missing or JSON-null entries
                // become "", so the servers are never null here.
                attributes.setPrimaryNTPServer(servers.size() > 0 && !servers.get(0).isNull() ? servers.get(0).asText() : "");
                attributes.setSecondaryNTPServer(servers.size() > 1 && !servers.get(1).isNull() ? servers.get(1).asText() : "");
                attributes.setTertiaryNTPServer(servers.size() > 2 && !servers.get(2).isNull() ? servers.get(2).asText() : "");
            } else {
                System.err.println("Failed to get NetworkProtocol: " + helper.getRedfishResponse());
            }
        } catch (Exception e) {
            System.err.println("Failed to get NetworkProtocol: " + e.getMessage());
        }
    }

    public NTPAttributes getConfiguration() {
        NTPAttributes attributes = new NTPAttributes();
        RedfishHttpUtils helper = new RedfishHttpUtils();

        // Get NTP configuration
        try {
            // The legacy NTP URL is tried only if the OEM one fails. The entries read below come
            // from whichever GET ran last.
            if (isSuccessCode(helper.sendRedfishGet(ipmiCfg, getNTPConfigurationUrl(false))) ||
                isSuccessCode(helper.sendRedfishGet(ipmiCfg, getNTPConfigurationUrl(true)))) {

                    HashMap<String, String> entryMap = helper.getEntry();
                    // A null @odata.type leaves the flag false.
                    attributes.setDaylightSavingTimeReadOnly(isDaylightSavingTimeReadOnly(entryMap.get("@odata.type")));
                    
                    // Check if OEM NTP is supported
                    if (entryMap.containsKey(NTP_NODE_ENABLE_STATUS)) {
                        attributes.setNTPEnable(Boolean.valueOf(entryMap.get(NTP_NODE_ENABLE_STATUS)));
                        attributes.setPrimaryNTPServer(entryMap.get(NTP_NODE_PRIMARY_SERVER));
                        attributes.setSecondaryNTPServer(entryMap.get(NTP_NODE_SECONDARY_SERVER));
                        
                        // Only set DaylightSavingTimeEnable if the key exists
                        if (entryMap.containsKey(NTP_NODE_DAYLIGHT_SAVE_TIME)) {
                            attributes.setDaylightSavingTimeEnable(Boolean.valueOf(entryMap.get(NTP_NODE_DAYLIGHT_SAVE_TIME)));
                        }
                        attributes.setOemNTPSupported(true);
                    } else {
                        // If OEM NTP is not supported, try to get NTP from NetworkProtocol
                        updateNTPFromNetworkProtocol(attributes);
                        // NTP settings then come from NetworkProtocol, and setConfiguration later
                        // writes back through that same resource.
                        attributes.setOemNTPSupported(false);
                    }
            } else {
                System.err.println("Failed to get NTP configuration: " + helper.getRedfishResponse());
            }
        } catch (Exception e) {
            System.err.println("Failed to get NTP configuration: " + e.getMessage());
        }

        // Get timezone configuration
        try {
            int code = helper.sendRedfishGet(ipmiCfg, getDateTimeUrl());
            if (isSuccessCode(code)) {
                HashMap<String, String> entryMap = helper.getEntry();

                // The presence of TimeZoneName alone marks both country names and Auto DST as
                // supported. Without it, the timezone holds the raw DateTimeLocalOffset.
                if (entryMap.containsKey(MANAGER_NODE_TIME_ZONE_NAME)) {
                    attributes.setTimezone(entryMap.get(MANAGER_NODE_TIME_ZONE_NAME));
                    attributes.setAutoDstSupported(true);
                    attributes.setTimezoneCountrySupported(true);
                } else {
                    attributes.setTimezone(entryMap.get(MANAGER_NODE_TIME_ZONE));
                    attributes.setAutoDstSupported(false);
                    attributes.setTimezoneCountrySupported(false);
                }
                
                attributes.setDateTime(entryMap.get(MANAGER_NODE_DATE_TIME));
                
                // Set DaylightSavingTimeEnable for supported timezone types
                if (entryMap.containsKey(MANAGER_NODE_AUTO_DST)) {
                    // Runs after the OEM read, so AutoDSTEnabled overrides an OEM
                    // DaylightSavingTime value when both exist.
                    attributes.setDaylightSavingTimeEnable(Boolean.valueOf(entryMap.get(MANAGER_NODE_AUTO_DST)));
                }
            } else {
                System.err.println("Failed to get timezone configuration: " + helper.getRedfishResponse());
            }

            // Runs even when the Manager GET failed. If it throws, timezoneType keeps its default
            // 0, which looks the same as type 0.
            int timezoneType = getTimeZoneType();
            attributes.setTimezoneType(timezoneType);
        } catch (Exception e) {
            System.err.println("Failed to get timezone configuration: " + e.getMessage());
        }

        // Either part may have failed, so fields not read keep their defaults: false, null or 0.
        return attributes;
    }

    public boolean setConfiguration(NTPAttributes attributes) {
        RedfishHttpUtils helper = new RedfishHttpUtils();
        boolean ntpConfigSuccess = false;
        boolean managersConfigSuccess = false;
        try {
            int code;            
            if (attributes.isOemNTPSupported()) {
                // The PATCH goes to the NTP path that answers a GET, tried in getConfiguration's
                // order: Oem/Velvera first, then Managers/1/NTP.
                boolean isLegacyUrl = !isSuccessCode(helper.sendRedfishGet(ipmiCfg, getNTPConfigurationUrl(false)));
                // Always try to set NTP configuration first
                if (!attributes.isDaylightSavingTimeReadOnly()) {
                    // If DaylightSavingTime is writable, try to set it first
                    code = helper.sendRedfishPatch(ipmiCfg, getNTPConfigurationUrl(isLegacyUrl), getNTPRequestBody(attributes, true));
                    // The first attempt includes DaylightSavingTime (getNTPRequestBody with true).
                    // Any non-2xx reply triggers one retry without it.
                    if (!isSuccessCode(code)) {
                        // If failed, try without DaylightSavingTime
                        code = helper.sendRedfishPatch(ipmiCfg, getNTPConfigurationUrl(isLegacyUrl), getNTPRequestBody(attributes, false));
                    }
                } else {
                    // If DaylightSavingTime is read-only, don't include it in the request
                    code = helper.sendRedfishPatch(ipmiCfg, getNTPConfigurationUrl(isLegacyUrl), getNTPRequestBody(attributes, false));
                }
                ntpConfigSuccess = isSuccessCode(code);
                if (!ntpConfigSuccess) 
                    System.err.println(helper.getRedfishResponse());
            }
            else {
                // Use standard NetworkProtocol for NTP if OEM is not supported
                code = helper.sendRedfishPatch(ipmiCfg, getNTPNetworkProtocolUrl(), getNTPNetworkProtocolRequestBody(attributes));
                ntpConfigSuccess = isSuccessCode(code);
                if (!ntpConfigSuccess)
                    System.err.println(helper.getRedfishResponse());
            }

            // Set timezone configuration
            code = helper.sendRedfishPatch(ipmiCfg, getDateTimeUrl(), getTimeZoneRequestBody(attributes, false));

            // Failed, retry without AutoDSTEnabled
            if (! isSuccessCode(code))
                code = helper.sendRedfishPatch(ipmiCfg, getDateTimeUrl(), getTimeZoneRequestBody(attributes, true));

            // The timezone PATCH is sent even when the NTP update failed. It first includes
            // AutoDSTEnabled and, on failure, retries once without it, so this code comes from the
            // last attempt only.
            managersConfigSuccess = isSuccessCode(code);
            if (!managersConfigSuccess) {
                System.err.println(helper.getRedfishResponse());
            }

        } catch (Exception e) {
            System.err.println("Failed to set NTP configuration via redfish: " + e.getMessage());
            e.printStackTrace();
            // An exception here skips every remaining PATCH, so the timezone may stay unchanged
            // after the NTP settings were applied.
            return false;
        }

        // Both the NTP and the timezone settings must succeed
        return ntpConfigSuccess && managersConfigSuccess;
    }

    private String getRedfishRootUrl() {
        return "https://" + RedfishHttpUtils.getUrlIP(ipmiCfg.getIp()) + "/redfish/v1/";
    }

    private String getNTPConfigurationUrl() {
        return getNTPConfigurationUrl(false);
    }

    /**
     * false gives ".../Managers/1/Oem/Velvera/NTP" and true gives ".../Managers/1/NTP". The
     * manager id is always 1.
     */
    private String getNTPConfigurationUrl(boolean isLegacy) {
        return "https://" + RedfishHttpUtils.getUrlIP(ipmiCfg.getIp()) + "/redfish/v1/Managers/1/" + (isLegacy ? "" : "Oem/Velvera/") + "NTP";
    }

    private String getNTPNetworkProtocolUrl() {
        return "https://" + RedfishHttpUtils.getUrlIP(ipmiCfg.getIp()) + "/redfish/v1/Managers/1/" + "NetworkProtocol";
    }

    /**
     * Gets the URL for accessing Manager DateTime settings.
     * @return String The complete Redfish URL for Manager settings
     */
    private String getDateTimeUrl() {
        // The Manager resource itself, which carries DateTime, DateTimeLocalOffset, TimeZoneName
        // and AutoDSTEnabled.
        return "https://" + RedfishHttpUtils.getUrlIP(ipmiCfg.getIp()) + "/redfish/v1/Managers/1/";
    }

    private String getNTPStateRequestBody(boolean enable) {
        // Hand-built JSON is enough because the only variable part is a boolean.
        return "{\"" + NTP_NODE_ENABLE_STATUS + "\":" + (enable ? "true" : "false") + "}";
    }

    /**
     * Creates the JSON request body for setting the timezone name.
     * @param name The timezone name to set
     * @return String The JSON request body
     */
    private String getTimeZoneNameRequestBody(String name) {
        // Built through Jackson so the name is JSON-escaped, and a null name is sent as JSON null.
        ObjectNode json = OBJECT_MAPPER.createObjectNode();
        json.put(MANAGER_NODE_TIME_ZONE_NAME, name);
        return json.toString();
    }

    /**
     * Creates the JSON request body for setting the Automatic DST state.
     * @param state The Automatic DST state to set
     * @return String The JSON request body
     */
    private String getAutoDstRequestBody(boolean state) {
        // Hand-built JSON is enough because the only variable part is a boolean.
        return "{\"" + MANAGER_NODE_AUTO_DST + "\":" + (state ? "true" : "false") + "}";
    }

private String getTimeZoneRequestBody(NTPAttributes attributes, boolean legacyPayload) {
    ObjectNode json = OBJECT_MAPPER.createObjectNode();
    
    if (attributes.isTimezoneCountrySupported()) {
        json.put(MANAGER_NODE_TIME_ZONE_NAME, attributes.getTimezone());
        if (!legacyPayload) {
            // Inside this method legacyPayload means leaving AutoDSTEnabled out, whereas in
            // getNTPRequestBody true adds DaylightSavingTime.
            json.put(MANAGER_NODE_AUTO_DST, attributes.isDaylightSavingTimeEnable());
        }
    } else {
        StringBuilder sb = new StringBuilder(attributes.getTimezone());
        // An offset without a colon gets one, for example "+0800" becomes "+08:00"; "+08:00" as
        // read stays. A value shorter than three characters or null throws, and setConfiguration
        // then returns false.
        if (sb.indexOf(":") < 0) sb.insert(3, ":");
        json.put(MANAGER_NODE_TIME_ZONE, sb.toString());
    }

    return json.toString();
}

private String getNTPRequestBody(NTPAttributes attributes, boolean legacyPayload) {
    ObjectNode json = OBJECT_MAPPER.createObjectNode();
    json.put(NTP_NODE_ENABLE_STATUS, attributes.isNTPEnable);
    json.put(NTP_NODE_PRIMARY_SERVER, attributes.getPrimaryNTPServer());
    json.put(NTP_NODE_SECONDARY_SERVER, attributes.getSecondaryNTPServer());

    // True adds DaylightSavingTime to the body. The read-only check in setConfiguration decides
    // whether this form is tried at all.
    if (legacyPayload) {
        json.put(NTP_NODE_DAYLIGHT_SAVE_TIME, attributes.isDaylightSavingTimeEnable);
    }

    return json.toString();
}

private String getNTPNetworkProtocolRequestBody(NTPAttributes attributes) {
    ArrayNode ntpServers = OBJECT_MAPPER.createArrayNode();
    ntpServers.add(attributes.getPrimaryNTPServer());
    ntpServers.add(attributes.getSecondaryNTPServer());
    // Always sends three entries, and a null server is written as JSON null.
    ntpServers.add(attributes.getTertiaryNTPServer());

    ObjectNode ntpNode = OBJECT_MAPPER.createObjectNode();
    ntpNode.put(NETWORK_PROTOCOL_ENABLE_STATUS, attributes.isNTPEnable());
    ntpNode.set(NETWORK_PROTOCOL_NTP_SERVERS, ntpServers);

    ObjectNode json = OBJECT_MAPPER.createObjectNode();
    json.set("NTP", ntpNode);

    return json.toString();
}

    /**
     * Checks if Daylight Saving Time is read-only based on Redfish version.
     * @param odataType The @odata.type string from the response
     * @return boolean true if Daylight Saving Time should be treated as read-only
     */
    private boolean isDaylightSavingTimeReadOnly(String odataType) {
        if (odataType == null) {
            return false;
        }

        try {
            // Extract version numbers using regex
            // Format: #Type.v1_0_2.Type
            Pattern pattern = Pattern.compile("\\.v(\\d+)_(\\d+)_(\\d+)\\.");
            Matcher matcher = pattern.matcher(odataType);

            // Needs three numeric parts. A two-part version such as ".v1_1." does not match, and
            // the method returns false.
            if (matcher.find()) {
                int major = Integer.parseInt(matcher.group(1));
                int minor = Integer.parseInt(matcher.group(2));
                int patch = Integer.parseInt(matcher.group(3));

                // Version >= 1.0.2 should be read-only
                if (major > 1) {
                    return true;
                } else if (major == 1) {
                    if (minor > 0) {
                        return true;
                    } else if (minor == 0 && patch >= 2) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to parse version from @odata.type: " + odataType);
        }

        return false;
    }

    /**
     * Checks if the given HTTP response code indicates success (200-206).
     * 
     * @param code int The HTTP response code to check
     * @return boolean true if the code is in the range 200-206, false otherwise
     */
    private boolean isSuccessCode(int code) {
        // 207 and all 3xx codes count as failure.
        return code >= 200 && code <= 206;
    }
}
