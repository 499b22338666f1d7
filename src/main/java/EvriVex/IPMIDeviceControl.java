/*
 * Runs management commands against a server's baseboard controller on a two-thread pool, over IPMI
 * sessions or HTTPS Redfish calls. Each outcome goes to the listener through updateState codes,
 * and readings are cached in a shared IPMIDeviceProfile. Each IPMI method submits one task that
 * opens its own session through SessionControllerFactory with a count of 10, issues its commands,
 * reports a code and then closes the session. Command objects are built with a null interface. The
 * command passed to the factory is bound to the session, and its interface is copied to any other
 * command before that command is used. Background tasks write the profile, and callers read it
 * through getDeviceProfile.
 */
package EvriVex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velvera.ipmi.ByteUtility;
import com.velvera.ipmi.DeviceInfo;
import com.velvera.ipmi.GlobalDefine.BootDevice;
import com.velvera.ipmi.IPMIChassisCommand;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIGlobalCommand;
import com.velvera.ipmi.IPMII2CPMBusCommand;
import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMILanCommand;
import com.velvera.ipmi.IPMIMessage;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.IPMIOEMCommand;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.SessionControllerFactory;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishHttpUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class IPMIDeviceControl {

    /**
     * Pool size: at most two submitted tasks run at once, and later submissions wait in the pool's
     * queue until a thread is free.
     */
    private final int THREAD_POOL_MAXIMUN = 2;

    /**
     * Used both to open IPMI sessions and, through getIp and BasicAuthClient, to build every
     * Redfish request.
     */
    private IPMIInterfaceConfig ipmiInterfaceConfig;
    /**
     * Receives every result: the first argument is a numeric code chosen per operation, followed
     * by zero, one or two int values.
     */
    private IPMIDeviceControlInterface deviceStateListener;
    private ThreadPoolExecutor excutor;
    /**
     * Shared cache filled by the background tasks; getDeviceProfile hands out this same instance.
     */
    private IPMIDeviceProfile profile;


    /**
     * Maps the fan mode numbers used on the IPMI side to the Mode strings of the Redfish FanMode
     * resource; code also serves as the bit position in the capability mask built by
     * getFanCapabilityRedfish.
     */
    public enum FanMode {
        STANDARD   (0, "Standard"),
        FULL_SPEED (1, "FullSpeed"),
        OPTIMAL    (2, "Optimal"),
        PUE2       (3, "PUE2"),
        HEAVY_IO   (4, "HeavyIO"),
        PUE3       (5, "PUE3"),
        LIQUID     (6, "LiquidCooling"),
        SMART      (7, "Smart");

        public final int    code;
        public final String mode;

        FanMode(int code, String mode) {
            this.code = code;
            this.mode = mode;
        }

        /**
         * Linear search over all eight constants; a code outside 0..7 returns null instead of
         * throwing.
         */
        public static FanMode fromCode(int code) {
            for (FanMode m : values()) {
                if (m.code == code) return m;
            }
            return null;
        }

        /**
         * Case-insensitive match, so "fullspeed" and "FullSpeed" both give FULL_SPEED;
         * equalsIgnoreCase is false for null, so a null or unknown string yields null.
         */
        public static FanMode fromRedfish(String rf) {
            for (FanMode m : values()) {
                if (m.mode.equalsIgnoreCase(rf)) return m;
            }
            return null;
        }

        /**
         * Builds the PATCH body by concatenation, e.g. code 2 gives {"Mode":"Optimal"}; unlike
         * fromCode an unknown code throws, and setFanSpeedRedfish catches that and reports
         * failure.
         */
        public static String toRedfish(int code) {
            FanMode fm = fromCode(code);
            if (fm == null) {
                throw new IllegalArgumentException("Unknown FanMode code: " + code);
            }
            // return JSON snippet
            return "{\"Mode\":\"" + fm.mode + "\"}";
        }
    }


    /**
     * The pool and profile are created here, so each instance has its own two threads and its own
     * cache; config and listener are kept as given.
     */
    public IPMIDeviceControl(IPMIInterfaceConfig config, IPMIDeviceControlInterface listener) {
        ipmiInterfaceConfig = config;
        deviceStateListener = listener;
        excutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(THREAD_POOL_MAXIMUN);
        profile = new IPMIDeviceProfile();
    }

    /**
     * Full inventory read: sends 1 when the task starts, 2 if no session could be opened (the
     * profile is then cleared), and 0 when the task ends on either path.
     */
    public void getSystemInformation() {
        excutor.submit(
                () -> {
                    deviceStateListener.updateState(1);

                    ISessionController sessionController = null;
                    // Only the messaging command is handed to the factory below; the other five
                    // start with a null interface and are attached once the session exists.
                    IPMIMessagingCommand ipmiMessagingCommand = new IPMIMessagingCommand(null);
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);
                    IPMILanCommand ipmiLanCommand = new IPMILanCommand(null);
                    IPMIGlobalCommand ipmiGlobalCommand = new IPMIGlobalCommand(null);
                    IPMII2CPMBusCommand ipmiI2cPMBusCommand = new IPMII2CPMBusCommand(null);
                    IPMIChassisCommand ipmiChassisCommand = new IPMIChassisCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiMessagingCommand, 10);
                    // A null controller means every attempt failed, so no command is issued and
                    // the cached inventory is wiped.
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        profile.clearInfo();
                    } else {
                        // The GUID is read before anything else because the firmware version, BIOS
                        // and CPLD steps choose their behaviour from it.
                        byte [] guid = ipmiMessagingCommand.getSystemGUID();
                        IPMIInterface ipmiInterface = ipmiMessagingCommand.getIPMIInterface();

                        // All five commands take the messaging command's interface, so every query
                        // below runs over the one session just opened.
                        ipmiOEMCommand.setIPMIInterface(ipmiInterface);
                        ipmiLanCommand.setIPMIInterface(ipmiInterface);
                        ipmiGlobalCommand.setIPMIInterface(ipmiInterface);
                        ipmiI2cPMBusCommand.setIPMIInterface(ipmiInterface);
                        ipmiChassisCommand.setIPMIInterface(ipmiInterface);


                        // One Get Device result feeds the firmware version, IPMI version and board
                        // model; if it is null those three fields are stored as null rather than
                        // failing the task.
                        DeviceInfo devInfo = getDeviceInfo(ipmiGlobalCommand);
                        getBmcFwVersion(devInfo, guid);
                        getIpmiVersion(devInfo);
                        getModelName(devInfo);

                        // These two lookups use separate HTTPS requests that do not depend on the
                        // IPMI session; on failure each stores "N/A".
                        getRedfishVersion();
                        getBmcModel();

                        getBmcMacAddress(ipmiLanCommand);
                        getBmcFwBuildTime(ipmiOEMCommand);
                        getPowerState(ipmiChassisCommand);

                        getBiosInfo(ipmiOEMCommand, guid);

                        getCpldVersion(ipmiOEMCommand, ipmiI2cPMBusCommand, guid);

                        // Both calls write only to the profile; no listener code is sent for the
                        // UID state or GUID here.
                        setUidState(ipmiOEMCommand);
                        setBmcGUID(guid);


                        // A true result clears the reference so the fallback close after the 0
                        // report is skipped; a false result leaves it set and a second close is
                        // attempted.
                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    // 0 is sent before the fallback close, whether or not the session opened.
                    deviceStateListener.updateState(0);
                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
                );
    }

    /**
     * Refreshes only the power flag in the profile: sends 1 at start, 2 if no session opens (power
     * is then recorded as off), and 0 at the end with no value attached.
     */
    public void getChassisPowerState() {
        excutor.submit(
                () -> {
                    deviceStateListener.updateState(1);
                    ISessionController sessionController = null;
                    IPMIChassisCommand ipmiChassisCommand = new IPMIChassisCommand(null);

                    // The chassis command itself is bound to the session here, so no interface
                    // copy is needed.
                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiChassisCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        profile.setChassisPowerState(false);
                    } else {

                        getPowerState(ipmiChassisCommand);

                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    deviceStateListener.updateState(0);
                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Runs one action by number: 0 power up, 1 power down, 2 soft shutdown, 3 power cycle, 4
     * reset, 5 warm and 6 cold controller reset. Success sends 5 with the state number and failure
     * sends 2. Any other number leaves result false and so sends 2. No 1 or 0 code is sent by this
     * operation.
     */
    public void setChassisPowerState(int state) {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIChassisCommand ipmiChassisCommand = new IPMIChassisCommand(null);
                    IPMIGlobalCommand ipmiGlobalCommand = new IPMIGlobalCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiChassisCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        profile.setChassisPowerState(false);
                    } else {
                        boolean result = false;
                        // 0-4: chassis power actions, 5/6: BMC warm/cold reset
                        if (state == 0) {
                            result = ipmiChassisCommand.powerUp();
                        } else if (state == 1) {
                            result = ipmiChassisCommand.powerDown();
                        } else if (state == 2) {
                            result = ipmiChassisCommand.softShutdown();
                        } else if (state == 3) {
                            result = ipmiChassisCommand.powerCycle();
                        } else if (state == 4) {
                            result = ipmiChassisCommand.reset();
                        } else if (state == 5 || state == 6) {
                            // The global command reuses the chassis command's interface so the
                            // reset request travels over the existing session.
                            ipmiGlobalCommand.setIPMIInterface(ipmiChassisCommand.getIPMIInterface());

                            result = (state == 5) ? ipmiGlobalCommand.warmReset() : ipmiGlobalCommand.coldReset();
                            // After a controller reset, the application's active session and this
                            // one are closed. The task then returns without sending any listener
                            // code and without reaching the fallback close.
                            EvriVex.getInstance().closeActivatelySession();
                            sessionController.closeSession();
                            return;
                        }

                        // result is false both when the chassis command fails and when state
                        // matched no branch.
                        if (!result) {
                            deviceStateListener.updateState(2);
                        } else {
                            deviceStateListener.updateState(5, state);
                        }

                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Reads the UID LED over IPMI and sends code 6 with 1 when lit and 0 otherwise. An exception
     * from the read also leaves 0, so the value is 0 both for off and for a failed read.
     */
    public void getUidMode() {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        // Without a session the profile's UID flag is forced to false, besides
                        // sending 2.
                        profile.setUidState(false);
                    } else {
                        int state = 0;
                        try {
                            state = (ipmiOEMCommand.isUIDLit()) ? 1 : 0;
                        } catch (Exception e) {
                            if(EvriVex.DEBUG)
                                e.printStackTrace();
                        }
                        // Only the listener is told here; this path does not update the profile's
                        // UID flag.
                        deviceStateListener.updateState(6, state);

                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }

                }

        );
    }
    /**
     * Redfish counterpart of getUidMode: GETs the first system resource and maps IndicatorLED
     * "Blinking" in any case to 1 and any other value to 0.
     */
    public void getUidModeRedfish() {
        excutor.submit(
                () -> {
                    // getUrlIP formats the configured address for use inside the URL host part.
                    final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/Systems/1/";

                    BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
                    int state = 0;
                    try {
                        int result = bc.send_https_get(url);

                        // Statuses 200 through 210 inclusive count as success here and in every
                        // other Redfish call; any other status still sends code 6, with state 0.
                        if (result >= 200 && result <= 210) {

                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode node = mapper.readTree(bc.getResponseString());
                            // path returns a missing node rather than null, and asText on it gives
                            // an empty string, so a response without IndicatorLED reads as 0.
                            String led = node.path("IndicatorLED").asText();
                            state = (led.equalsIgnoreCase("Blinking")) ? 1 : 0;
                            deviceStateListener.updateState(6, state);
                        } else {
                            deviceStateListener.updateState(6, state);
                        }


                    } catch (Exception e) {
                        // Network, TLS or JSON parsing exceptions send code 2 instead of code 6.
                        deviceStateListener.updateState(2);
                    }
                }
        );

    }

    /**
     * Reads the fan mode number over IPMI, stores it in the profile and sends code 10 with it. If
     * the read throws, -1 is sent and the profile keeps its previous value.
     */
    public void getFanSpeed() {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        // No session: the profile mode becomes -1 and only code 2 is sent.
                        profile.setFanSpeedMode(-1);
                    } else {
                        int state = -1;
                        try {
                            state = ipmiOEMCommand.getFANSpeedMode();
                            profile.setFanSpeedMode(state);

                        } catch (IPMIException e) {
                            if(EvriVex.DEBUG)
                                e.printStackTrace();
                        }
                        deviceStateListener.updateState(10, state);
                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Redfish counterpart of getFanSpeed: the Mode string from the FanMode resource is turned into
     * its FanMode code, e.g. "HeavyIO" becomes 4, and stored and sent with code 10. A non-success
     * status stores and sends -1.
     */
    public void getFanSpeedRedfish() {
        excutor.submit(
                () -> {
                    // The same FanMode resource URL is built in getFanCapabilityRedfish and
                    // setFanSpeedRedfish; keep the three in step.
                    final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/Managers/1/" + "/Oem/Velvera/FanMode";

                    BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
                    try {
                        int state = -1;
                        int result = bc.send_https_get(url);

                        if (result >= 200 && result <= 210) {
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode node = mapper.readTree(bc.getResponseString());
                            String mode = node.path("Mode").asText();

                            FanMode fm = FanMode.fromRedfish(mode);
                            state = fm.code;
                            profile.setFanSpeedMode(state);
                        } else {
                            profile.setFanSpeedMode(state);
                        }

                        deviceStateListener.updateState(10, state);

                    } catch (Exception e) {
                        // Any exception stores -1 and sends code 2 in place of code 10.
                        profile.setFanSpeedMode(-1);
                        deviceStateListener.updateState(2);
                    }
                }
        );

    }

    /**
     * Reads the fan mode capability over IPMI. The profile stores it narrowed to a byte, while the
     * listener gets the full int with code 9, or -1 when the read throws.
     */
    public void getFanCapability() {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        profile.setFanSpeedMode(-1);
                    } else {
                        int capability = -1;
                        try {
                            capability = ipmiOEMCommand.getFANSpeedModeCapability();
                            profile.setFanSpeedCapability((byte) capability);

                        } catch (IPMIException e) {
                            if(EvriVex.DEBUG)
                                e.printStackTrace();
                        }

                        deviceStateListener.updateState(9, capability);
                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Redfish counterpart of getFanCapability: builds a capability mask from the allowable Mode
     * values. Each recognised name sets the bit at its FanMode code, and unrecognised names are
     * skipped.
     */
    public void getFanCapabilityRedfish() {
        excutor.submit(
                () -> {
                    final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/Managers/1/" + "/Oem/Velvera/FanMode";

                    BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
                    int state = 0;
                    try {
                        int result = bc.send_https_get(url);

                        if (result >= 200 && result <= 210) {
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode node = mapper.readTree(bc.getResponseString());
                            JsonNode modeValues = node.path("Mode@Redfish.AllowableValues");

                            // Example: the allowed values Standard, FullSpeed and Smart give codes
                            // 0, 1 and 7, so state = 1 | 2 | 128 = 131. The profile stores
                            // (byte)131, which is -125, and the listener receives 131. When the
                            // field is absent or not an array, state stays 0.
                            if(modeValues.isArray()) {
                                for (JsonNode n : modeValues) {
                                    String mode = n.asText();
                                    FanMode fm = FanMode.fromRedfish(mode);
                                    if (fm == null) continue;
                                    int bit = fm.code;
                                    // Codes stop at 7, so every bit fits in the low byte that the
                                    // profile keeps.
                                    state |= ( 1 << bit );
                                }
                            }
                            profile.setFanSpeedCapability((byte) state);
                        } else {
                            // A non-success status stores 0 and still sends code 9 with 0.
                            profile.setFanSpeedCapability((byte) state);
                        }

                        deviceStateListener.updateState(9, state);

                    } catch (Exception e) {
                        deviceStateListener.updateState(2);
                    }
                }
        );

    }

    /**
     * Reads the next-boot device over IPMI and sends code 13 with its menu index from
     * getBootDeviceIndex. It sends code 2 if no session opens or the read throws.
     */
    public void getBootOption() {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);
                    IPMIChassisCommand ipmiChassisCommand = new IPMIChassisCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                    } else {

                        // The chassis command borrows the OEM command's session interface, since
                        // only the OEM command was given to the factory.
                        ipmiChassisCommand.setIPMIInterface(ipmiOEMCommand.getIPMIInterface());

                        // The OEM query picks which boot-option layout the chassis read uses, so
                        // it has to run before getBootDeviceOption.
                        boolean isOlderBootOrder = ipmiOEMCommand.isOlderBootOptionDevice();
                        BootDevice bDevice = BootDevice.NONE;
                        try {
                            bDevice =  ipmiChassisCommand.getBootDeviceOption(isOlderBootOrder);
                        }catch (Exception e){
                            e.printStackTrace();
                            bDevice = null;
                        }

                        // On failure this branch does not close the session; the reference stays
                        // set, so the fallback close below does it.
                        if (bDevice == null) {
                            deviceStateListener.updateState(2);
                        } else {
                            deviceStateListener.updateState(13, getBootDeviceIndex(bDevice));
                            if (sessionController.closeSession()) {
                                sessionController = null;
                            }
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Turns the UID LED on or off over IPMI. Code 7 carries the requested value (1 on, 0 off) and
     * then whether the command succeeded (1 or 0).
     */
    public void setUidMode(boolean enable) {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        profile.setUidState(false);
                    } else {
                        boolean result = enable ? ipmiOEMCommand.enableUIDLED() : ipmiOEMCommand.disableUIDLED();

                        // The profile's UID flag is only touched on the no-session path; success
                        // or failure here goes only to the listener.
                        deviceStateListener.updateState(7, enable ? 1 : 0, result ? 1 : 0);
                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Redfish counterpart of setUidMode: PATCHes IndicatorLED to "Blinking" for on or "Off" for
     * off. It sends code 7 with the requested value and 1 for a success status or 0 otherwise;
     * exceptions send code 2.
     */
    public void setUidModeRedfish(boolean enable) {
        excutor.submit(
                () -> {
                    final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/Systems/1/";

                    BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
                    String value = enable ? "Blinking" : "Off";
                    String body = "{\"IndicatorLED\":\"" + value + "\"}";
                    int iEnable = (enable) ? 1 : 0;

                    try {
                        int result = bc.send_https_patch(url, body);

                        if (result >= 200 && result <= 210) {
                            deviceStateListener.updateState(7, iEnable, 1);

                        } else {
                            deviceStateListener.updateState(7, iEnable, 0);
                        }
                    } catch (Exception e) {
                        deviceStateListener.updateState(2);
                    }
                }
        );
    }

    /**
     * Sets the fan mode over IPMI. The int is narrowed to a byte, so only its low 8 bits are sent.
     * Code 11 carries 1 when the completion code is 0, and 0 for any other completion code or an
     * exception.
     */
    public void setFanSpeed(int mode) {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                        profile.setFanSpeedMode(-1);
                    } else {
                        try {
                            IPMIMessage resMessage = ipmiOEMCommand.setFanSpeedModeCommand((byte) mode);
                            if(resMessage.completionCode == 0) {
                                deviceStateListener.updateState(11, 1);
                            }else {
                                deviceStateListener.updateState(11, 0);
                            }
                        }
                        catch (Exception e) {
                            deviceStateListener.updateState(11, 0);
                        }

                        if (sessionController.closeSession()) {
                            sessionController = null;
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }

    /**
     * Redfish counterpart of setFanSpeed: the body comes from FanMode.toRedfish. A mode outside
     * 0..7 therefore throws before any request is made and is reported as code 11 with 0.
     */
    public void setFanSpeedRedfish(int mode) {
        excutor.submit(
                () -> {
                    final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/Managers/1/" + "/Oem/Velvera/FanMode";

                    BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
                    try {
                        String body = FanMode.toRedfish(mode);
                        int result = bc.send_https_patch(url, body);

                        if (result >= 200 && result <= 210) {
                            deviceStateListener.updateState(11, 1);
                        } else {
                            deviceStateListener.updateState(11, 0);
                        }

                    } catch (Exception e) {
                        deviceStateListener.updateState(11, 0);

                    }
                }
        );
    }

    /**
     * Sets the next-boot device from a menu index through getBootDeviceEnum. An index outside
     * 0..14 maps to null, no request is sent, and code 2 is reported.
     */
    public void setBootOption(int index) {
        excutor.submit(
                () -> {
                    ISessionController sessionController = null;
                    IPMIOEMCommand ipmiOEMCommand = new IPMIOEMCommand(null);
                    IPMIChassisCommand ipmiChassisCommand = new IPMIChassisCommand(null);

                    sessionController = SessionControllerFactory.createSessionControllerWithRetry(ipmiInterfaceConfig, ipmiOEMCommand, 10);
                    if (sessionController == null) {
                        deviceStateListener.updateState(2);
                    } else {
                        ipmiChassisCommand.setIPMIInterface(ipmiOEMCommand.getIPMIInterface());

                        // As in getBootOption, the layout flag must be read before the chassis
                        // command encodes the device.
                        boolean isOlderBootOrder = ipmiOEMCommand.isOlderBootOptionDevice();
                        BootDevice bootDevice = getBootDeviceEnum(index);
                        boolean result = (bootDevice != null) ? ipmiChassisCommand.setBootDeviceOption(bootDevice, isOlderBootOrder) : false;

                        if (!result) {
                            deviceStateListener.updateState(2);
                        } else {
                            // After the device is set, keepBootFlagValidBit is issued, and its
                            // outcome, not the set's, becomes the first value of code 14; the
                            // second value echoes the index.
                            result = ipmiChassisCommand.keepBootFlagValidBit();
                            deviceStateListener.updateState(14, result ? 1 : 0, index);

                            if (sessionController.closeSession()) {
                                sessionController = null;
                            }
                        }
                    }

                    if (sessionController != null) {
                        sessionController.closeSession();
                    }
                }
        );
    }


    /**
     * Returns the live shared instance, whose fields can change while background tasks are still
     * running.
     */
    public IPMIDeviceProfile getDeviceProfile() {
        return profile;
    }


    /**
     * The single Get Device call whose result the version and model helpers read.
     */
    private DeviceInfo getDeviceInfo(IPMIGlobalCommand command) {

        return command.getDevice();
    }

    /**
     * Stores the MAC text as the LAN command returns it.
     */
    private void getBmcMacAddress(IPMILanCommand command) {

        String macAddr = command.getMAC();
        profile.setBmcMacAddress(macAddr);
    }

    /**
     * Builds a dotted firmware version: revision1 as two-digit decimal (3 becomes "03"), then
     * revision2 and auxiliary bytes as hex text from ByteUtility. A null deviceInfo stores null.
     */
    private void getBmcFwVersion(DeviceInfo deviceInfo, byte []guid) {
        String fwVer = null;
        if(deviceInfo != null) {
            // With auxiliary info, aux byte 0 is always appended, aux byte 2 only for the three
            // GUID kinds tested below, and aux byte 3 only when deviceRevision is 2, giving three
            // to five fields.
            if(deviceInfo.usingAuxiliaryFWVesion) {
                StringBuilder builder = new StringBuilder();
                builder.append(String.format("%02d", deviceInfo.firmwareRevision1));
                builder.append(".");
                builder.append(ByteUtility.byteToHex(deviceInfo.firmwareRevision2));
                builder.append(".");

                builder.append(ByteUtility.byteToHex(deviceInfo.auxiliaryFirmwareRevisionInfo[0]));
                if(IPMIMessagingCommand.isR12OpenBMCGUID(guid) ||
                        IPMIMessagingCommand.isR12OpenBMCRoTGUID(guid) ||
                        IPMIMessagingCommand.isR13OpenBMCGUID(guid)
                ) {
                    // fourth version field from the aux info
                    byte fourthNum = deviceInfo.auxiliaryFirmwareRevisionInfo[2];
                    builder.append(".");
                    builder.append(ByteUtility.byteToHex(fourthNum));
                }
                if(deviceInfo.deviceRevision == 2) {
                    // extra version field from the aux info
                    builder.append(".");
                    builder.append(ByteUtility.byteToHex(deviceInfo.auxiliaryFirmwareRevisionInfo[3]));
                }
                fwVer = builder.toString();
            } else {
                // Without auxiliary info the version has just two fields, revision1 and revision2.
                fwVer = String.format("%02d", deviceInfo.firmwareRevision1) + "." + ByteUtility.byteToHex(deviceInfo.firmwareRevision2);
            }
        }
        profile.setBmcFwVersion(fwVer);
    }

    /**
     * Reads the firmware build date bytes, decoded with the platform default charset. A leading
     * NUL counts as no date, and null bytes, a leading NUL or an IPMIException all store null;
     * otherwise ByteUtility reformats the text.
     */
    private void getBmcFwBuildTime(IPMIOEMCommand command) {
        String fwBuildTime = null;
        try {
            byte [] bytes = command.getFirmwareBuild();
            String s = null;
            char c = 0;
            if (bytes != null) {
                s = new String(bytes);
                c = s.toCharArray()[0];
            }
            if (bytes != null && c != '\0') {
                fwBuildTime = ByteUtility.transferDateFormat(s);
            }
        } catch (IPMIException e) {
            fwBuildTime = null;
        }

        profile.setBmcFwBuildTime(fwBuildTime);
    }

    /**
     * For any GUID other than the three kinds excluded here, fills both BIOS fields. For the
     * excluded kinds nothing is written and the profile keeps earlier values.
     */
    private void getBiosInfo(IPMIOEMCommand command, byte [] guid) {
        if (!IPMIMessagingCommand.isP8DTUGUID(guid) && !IPMIMessagingCommand.isPOWER9GUID(guid) && !IPMIMessagingCommand.isHGIMEZZGUID(guid)) {
            try {
                byte[] bytes = command.getBiosVer();
                String s = null;
                char c = 0;
                if (bytes != null) {
                    s = new String(bytes);
                    c = s.toCharArray()[0];
                }

                // A null array or a leading NUL byte stores an empty string; otherwise the version
                // text is trimmed of surrounding whitespace first.
                if (bytes != null && c != '\0') {
                    s = s.trim();
                    profile.setBiosFwVersion(s);
                } else {
                    profile.setBiosFwVersion("");
                }

                // s and c are reused. If getBiosDate returns null they still hold the version's
                // values, but the bytes != null test below routes to the empty-string branch.
                bytes = command.getBiosDate();
                if (bytes != null) {
                    s = new String(bytes);
                    c = s.toCharArray()[0];
                }

                if (bytes != null && c != '\0') {
                    // The BIOS date text is converted with ByteUtility's BIOS-specific date format
                    // routine.
                    profile.setBiosFwBuildTime(ByteUtility.transferDateFormatFromBiosFormat(s));
                } else {
                    profile.setBiosFwBuildTime("");
                }
            } catch (IPMIException e) {
                // An IPMIException from either call clears both BIOS fields, even if the version
                // was already stored.
                profile.setBiosFwVersion("");
                profile.setBiosFwBuildTime("");
            }
        }
    }

    /**
     * Chooses the CPLD query by GUID group, testing the groups in order so the first match wins.
     * Unmatched GUIDs use the generic getCPLDversion. The result is stored as returned, including
     * null.
     */
    private void getCpldVersion(IPMIOEMCommand oemCommand, IPMII2CPMBusCommand busCommand, byte [] guid) {
        String cpld = null;
        if(IPMIMessagingCommand.isAST2500GUID(guid) || IPMIMessagingCommand.isAST2500HW1GUID(guid) ||
                IPMIMessagingCommand.is8USuperBladeGUID(guid) || IPMIMessagingCommand.isH11GUID(guid) ||
                IPMIMessagingCommand.isH12GUID(guid) || IPMIMessagingCommand.isNuvotonGUID(guid) ||
                IPMIMessagingCommand.isX12GUID(guid) || IPMIMessagingCommand.isJBOF2500GUID(guid) ||
                IPMIMessagingCommand.isJBOD2500GUID(guid) || IPMIMessagingCommand.isB3ST1GUID(guid)
        ) {

            cpld = busCommand.getPLLDversion2500();
        } else if (IPMIMessagingCommand.isX11RotGUID(guid) || IPMIMessagingCommand.isX12RoTGUID(guid) ||
                IPMIMessagingCommand.isX12DGOGUID(guid) || IPMIMessagingCommand.isX12DSCGUID(guid) ||
                IPMIMessagingCommand.isX12DGQGUID(guid) || IPMIMessagingCommand.isX12SPTGUID(guid) ||
                IPMIMessagingCommand.isX12DGUGUID(guid) || IPMIMessagingCommand.isX12RoTHW1GUID(guid) ||
                IPMIMessagingCommand.isX12RoTHW2GUID(guid) || IPMIMessagingCommand.isX13ROTGUID(guid)||
                IPMIMessagingCommand.isX13ROTHW1GUID(guid) || IPMIMessagingCommand.isX13ROTMAC1GUID(guid)||
                IPMIMessagingCommand.isX13ROT8WAYSGUID(guid) || IPMIMessagingCommand.isX13DeltaNextGUID(guid)||
                IPMIMessagingCommand.isX13AST2600ROT20LegoGUID(guid) || IPMIMessagingCommand.isX13OpenBMCHW2GUID(guid)||
                IPMIMessagingCommand.isX13AST2600RoTSBBGUID(guid) || IPMIMessagingCommand.isX14AST2600RoT20HW2GUID(guid)||
                IPMIMessagingCommand.isX14AST2600RoT20DCMHSGUID(guid) || IPMIMessagingCommand.isX14AST2600RoT20MAC1GUID(guid)||
                IPMIMessagingCommand.isX14OpenBMCDeltaNextHW2GUID(guid) || IPMIMessagingCommand.isX14OpenBMCROT20SAS3GUID(guid)||
                IPMIMessagingCommand.isAST2600GUID(guid) || IPMIMessagingCommand.isAST2600HW1GUID(guid)||
                IPMIMessagingCommand.isAST2600HW1ROT20GUID(guid) || IPMIMessagingCommand.isB14AST2600RoT20GUID(guid)||
                IPMIMessagingCommand.isB13AST2600RoTGUID(guid) || IPMIMessagingCommand.isB12RoTHW1GUID(guid)||
                IPMIMessagingCommand.isB12AST2600GUID(guid) || IPMIMessagingCommand.isB12AST2600MAC1GUID(guid)||
                IPMIMessagingCommand.isB3SD1GUID(guid) || IPMIMessagingCommand.isB4SA1GUID(guid) ||
                IPMIMessagingCommand.isH12RoTGUID(guid) || IPMIMessagingCommand.isH12SSFFGUID(guid) ||
                IPMIMessagingCommand.isH12SSFRGUID(guid) || IPMIMessagingCommand.isH12SSGGUID(guid) ||
                IPMIMessagingCommand.isH12DSGGUID(guid) || IPMIMessagingCommand.isH13ROTMAC12GUID(guid) ||
                IPMIMessagingCommand.isH13ROTMAC34GUID(guid) || IPMIMessagingCommand.isH13DeltaNextGUID(guid) ||
                IPMIMessagingCommand.isH13DeltaNextHW1GUID(guid) || IPMIMessagingCommand.isH13AST2600HW1Rot20GUID(guid) ||
                IPMIMessagingCommand.isH13OpenBMCHW2GUID(guid) || IPMIMessagingCommand.isH13OpenBMCROT20GUID(guid) ||
                IPMIMessagingCommand.isH14AST2600ROT20HW2GUID(guid) || IPMIMessagingCommand.isH14OpenBMCROT20HW2DCSCMGUID(guid) ||
                IPMIMessagingCommand.isH14AST2600ROT20MAC1GUID(guid) || IPMIMessagingCommand.isH14DeltaNextGUID(guid) ||
                IPMIMessagingCommand.isG1AST2600ROT20LegoGUID(guid) || IPMIMessagingCommand.isX14AST2600ROT20HW1GUID(guid) ||
                IPMIMessagingCommand.isJBOF2600GUID(guid) || IPMIMessagingCommand.isAOMSCMOpenBMCLegoGUID(guid)
        ) {

            cpld = oemCommand.getRotCPLDversion();
        } else if (IPMIMessagingCommand.isX12AST2600NonRoT(guid) || IPMIMessagingCommand.isH13GUID(guid)) {
            cpld = busCommand.getTatlowCPLDVersion();
        } else if (IPMIMessagingCommand.isHGIMEZZGUID(guid)) {
            cpld = busCommand.getHGICarrierBoardCPLDVersion();
        } else {
            cpld = busCommand.getCPLDversion();
        }

        profile.setCpldVersion(cpld);
    }

    /**
     * Reads RedfishVersion from the service root. A missing field stores an empty string through
     * path and asText, while a non-success status or any exception stores "N/A".
     */
    private void getRedfishVersion() {

        final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/";

        BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
        try {
            int result = bc.send_https_get(url, 3);

            if (result >= 200 && result <= 210) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(bc.getResponseString());
                JsonNode  version = node.path("RedfishVersion");
                String versionStr = version.asText();
                profile.setRedfishVersion(versionStr);
            } else {
                profile.setRedfishVersion("N/A");
            }
        } catch (Exception e) {
            profile.setRedfishVersion("N/A");
        }
    }

    /**
     * Reads Model from the first manager resource, with the same handling as getRedfishVersion:
     * missing field gives an empty string, other failures give "N/A".
     */
    private void getBmcModel() {
        final String url = "https://" + RedfishHttpUtils.getUrlIP(ipmiInterfaceConfig.getIp()) + "/redfish/v1/Managers/1/";

        BasicAuthClient bc = new BasicAuthClient(ipmiInterfaceConfig);
        try {
            int result = bc.send_https_get(url, 3);

            if (result >= 200 && result <= 210) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(bc.getResponseString());
                JsonNode  model = node.path("Model");
                String modelStr = model.asText();
                profile.setBmcModelName(modelStr);
            } else {
                profile.setBmcModelName("N/A");
            }
        } catch (Exception e) {
            profile.setBmcModelName("N/A");
        }
    }

    /**
     * IPMIVersion 2 maps to "2.0", any other value to "Unknown", and a null deviceInfo to null.
     */
    private void getIpmiVersion(DeviceInfo deviceInfo) {
        String ipmiVer = null;
        if (deviceInfo != null) {
            ipmiVer = (deviceInfo.IPMIVersion == 2) ? "2.0" : "Unknown";
        }
        profile.setIpmiVersion(ipmiVer);
    }

    /**
     * The board model is looked up from productID; a null deviceInfo stores null.
     */
    private void getModelName(DeviceInfo deviceInfo) {
        String modelName = null;
        if (deviceInfo != null) {
            modelName = IPMIOEMCommand.getBoardModel(deviceInfo.productID);
        }
        profile.setBoardModelName(modelName);
    }

    /**
     * An IPMIException records power as off, so false covers both an off chassis and an unreadable
     * one.
     */
    private void getPowerState(IPMIChassisCommand command) {
        try {
            if (command.isPowerOn()) {
                profile.setPowerState(true);
            } else {
                profile.setPowerState(false);
            }
        } catch (IPMIException e) {
            profile.setPowerState(false);
        }
    }

    /**
     * Menu index to BootDevice: 0 is NONE and 1..14 follow the cases below. Any other index
     * returns null, which setBootOption treats as failure.
     */
    public BootDevice getBootDeviceEnum(int index){
        switch (index) {
            case 0:
            return BootDevice.NONE;
            case 1:
                return BootDevice.PXE;
            case 2:
                return BootDevice.HD_DEFAULT;
            case 3:
                return BootDevice.CD_DVD;
            case 4:
                return BootDevice.BIOS;
            case 5:
                return BootDevice.USB_KEY;
            case 6:
                return BootDevice.USB_HDD;
            case 7:
                return BootDevice.USB_FLOPPY;
            case 8:
                return BootDevice.USB_CD_DVD;
            case 9:
                return BootDevice.UEFI_HD;
            case 10:
                return BootDevice.UEFI_CD_DVD;
            case 11:
                return BootDevice.UEFI_USB_KEY;
            case 12:
                return BootDevice.UEFI_USB_HDD;
            case 13:
                return BootDevice.UEFI_USB_CDDVD;
            case 14:
                return BootDevice.UEFI_PXE;
            default:
                break;
        }
        return null;
    }

    /**
     * Inverse of getBootDeviceEnum for 1..14. NONE and any constant not listed fall through to 0,
     * so a round trip holds for 0..14. A null device would make the switch throw
     * NullPointerException, which getBootOption avoids by checking first.
     */
    private int getBootDeviceIndex(BootDevice device) {
        switch (device) {
            case PXE:
                return 1;
            case HD_DEFAULT:
                return 2;
            case CD_DVD:
                return 3;
            case BIOS:
                return  4;
            case USB_KEY:
                return 5;
            case USB_HDD:
                return 6;
            case USB_FLOPPY:
                return 7;
            case USB_CD_DVD:
                return 8;
            case UEFI_HD:
                return 9;
            case UEFI_CD_DVD:
                return 10;
            case UEFI_USB_KEY:
                return 11;
            case UEFI_USB_HDD:
                return 12;
            case UEFI_USB_CDDVD:
                return 13;
            case UEFI_PXE:
                return 14;

        }
        return 0;
    }

    /**
     * Takes at most the first 6 GUID bytes and turns each into one char. A shorter GUID gives a
     * shorter string, and a null GUID throws inside the loop and stores "N/A".
     */
    private void setBmcGUID(byte [] guid) {
        try {
            int length = 0;
            final int MAX_LENGTH = 6;
            StringBuilder builder = new StringBuilder();
            for(byte b : guid) {

                // Masking with 0xFF keeps each char in 0..255, e.g. byte -1 becomes char 255
                // rather than a sign-extended value.
                builder.append((char)(b & 0xFF));
                length++;
                if(length >= MAX_LENGTH) {
                    break;
                }
            }

            profile.setBmcGUID(builder.toString());
        }
        catch (Exception e) {
            profile.setBmcGUID("N/A");
        }
    }

    /**
     * Records whether the UID LED is lit; any exception from the query stores false.
     */
    private void setUidState(IPMIOEMCommand ipmiOEMCommand) {
        try {
            profile.setUidState(ipmiOEMCommand.isUIDLit());
        } catch (Exception e) {
            profile.setUidState(false);
        }
    }
}
