/*
 * Reads and writes a BMC's NTP, timezone and daylight-saving settings, reporting progress to a
 * DateTimeInterface listener through numbered status calls. setConfig must run first: it stores
 * the connection config, builds the NTPConfigurationHelper and decides whether the BMC is pre-X12.
 * getNTPSettings and setNTPSettings queue work on a one-thread executor, so requests run one at a
 * time in submission order. Each request then picks either the OEM IPMI path or the Redfish helper
 * path. The OEM paths open a session and decode raw NTP byte records through getAttributes; after
 * a write, they poll the BMC until the new values read back.
 */
package EvriVex;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;
import com.velvera.ipmi.IPMISELCommand;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.SessionControllerFactory;
import com.velvera.redfish.text.NTPConfigurationHelper;
import com.velvera.redfish.text.NTPRedfishService;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class IPMIDateTimeControl implements NTPRedfishService {
    private DateTimeInterface listener = null;
    /**
     * One worker thread, so a set and a following get never overlap and listener calls arrive in
     * submission order.
     */
    private ThreadPoolExecutor excutor = null;
    private IPMIInterfaceConfig ipmiCfg = null;
    private final int THREAD_POOL_MAXIMUN = 1;
    private NTPConfigurationHelper helper = null;
    private boolean forceUseOEMCommand = false;  // For debug OEM command   (Redfish --> OEM)
    /**
     * When true, both reads and writes take the OEM command path; setConfig also sets it when the
     * GUID lookup fails.
     */
    private boolean isBeforeX12 = false;
    
    /**
     * Selectors passed to getNTPDateTime and setNTPDateTime: 0 is the settings record, 1 and 2 the
     * primary and secondary server name records.
     */
    public static final byte NTP_SETTINGS  = 0;
    public static final byte NTP_DNS_PRIMARY = 1;
    public static final byte NTP_DNS_SECONDARY = 2;
    /**
     * Format of the SEL clock string that getNTPSettingsWithOEM attaches to the attributes it
     * reports.
     */
    public static final String CURRENT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss EEE";

    public IPMIDateTimeControl(DateTimeInterface callback)
    {
        this.listener = callback;
        this.excutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_MAXIMUN);
    }

    public void setConfig(IPMIInterfaceConfig config)
    {
        this.ipmiCfg = config;
        helper = new NTPConfigurationHelper(ipmiCfg);
        forceUseOEMCommand = false;
        try {
            // The GUID lookup talks to the BMC; any exception falls back to treating it as
            // pre-X12, so every request then takes the OEM path.
            isBeforeX12 = IPMIMessagingCommand.isBeforeX12(IPMIMessagingCommand.getSystemGUIDbyConfig(config));
        } catch (Exception e) {
            isBeforeX12 = true;
        }
    }
    public NTPConfigurationHelper getConfigurationHelper() {
        return helper;
    }
    /**
     * Returns at once; the result arrives later as status 0 with attributes, or 2 on failure,
     * including any RuntimeException thrown by the chosen path.
     */
    public void getNTPSettings()
    {
        excutor.submit(() -> {
            try {
                // The OEM path is used when forced, when the BMC is pre-X12, or when the helper
                // reports the Redfish method unsupported; otherwise the Redfish path runs.
                if (forceUseOEMCommand || isBeforeX12 || (!helper.isMethodSupported())) {
                    getNTPSettingsWithOEM();
                } else {
                    getNTPSettingsWithRedfish();
                }
            } catch (RuntimeException e) {
                listener.updateStatus(2, null);
            }
        });
    }

    /**
     * Queues a write of attrs with the same path choice as getNTPSettings; an uncaught
     * RuntimeException becomes status 6.
     */
    public void setNTPSettings(final NTPConfigurationHelper.NTPAttributes  attrs){
        excutor.submit(() -> {
            try {
                if (forceUseOEMCommand || isBeforeX12 || (!helper.isMethodSupported())) {
                    setNTPSettingsWithOEM(attrs);
                } else {
                    setNTPSettingsWithRedfish(attrs);
                }
            } catch (RuntimeException e) {
                listener.updateStatus(6, null);
            }
        });
    }

    /**
     * Once the checks pass, sends status 1, then exactly one of 0 with attributes, 7 for a
     * privilege refusal, or 2 for any other failure.
     */
    private void getNTPSettingsWithOEM() {
        IPMIOEMWebSettingCommand cmd = null;
        ISessionController smartSession = null;
        NTPConfigurationHelper.NTPAttributes attrs = null;
        String currentDateTimeStr = null;

        if(ipmiCfg==null){
            listener.updateStatus(2, null);
            return;
        }

        // Only privilege level 4 may read through this path; any other level gets status 7 before
        // a session is opened.
        if (ipmiCfg.getPrivilege() != 4) {
            listener.updateStatus(7, null);
            return;
        }

        listener.updateStatus(1, null);
        cmd = new IPMIOEMWebSettingCommand(null);
        smartSession = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, cmd, 10);
        // A null controller means no session could be opened, so status 2 is the only report and
        // nothing needs closing.
        if (smartSession == null) {
            listener.updateStatus(2, null);
            return;
        }

        // The SEL time is read over the same interface as the OEM command, so the listener
        // receives the BMC's own clock together with its settings.
        IPMISELCommand ipmiSelCmd = new IPMISELCommand(cmd.getIPMIInterface());
        currentDateTimeStr = ipmiSelCmd.getSELTimeWithSpecificFormat(CURRENT_DATE_TIME_FORMAT);

        attrs = getAttributes(cmd, ipmiCfg);

        // getAttributes returns a non-null object flagged insufficient privilege when the BMC
        // answers 0xD4, so that flag must be tested before the success case.
        if (attrs != null && attrs.isInsufficientPrivilege())
            listener.updateStatus(7, null);
        else if  (attrs != null) {
            attrs.setDateTime(currentDateTimeStr);
            attrs.setOemNTPSupported(true);
            listener.updateStatus(0,  attrs);
        } else
            listener.updateStatus(2, attrs);

        if (smartSession != null) {
            smartSession.closeSession();
            smartSession = null;
        }
    }

    /**
     * Delegates to the helper; a null result is the only failure signal.
     */
    private void getNTPSettingsWithRedfish() {
        listener.updateStatus(1, null);
        NTPConfigurationHelper.NTPAttributes attrs = helper.getConfiguration();
        if (attrs != null)
            listener.updateStatus(0,  attrs);
        else {
            listener.updateStatus(2, null);
        }
    }
    /**
     * Sends status 4, waits 1 s, and writes only the fields that differ from what the BMC reports.
     * It then polls with isAttributesChanged: status 5 then 3 when the readback matches, otherwise
     * 6. The do-while(false) lets each failure break straight to session cleanup.
     */
    private void setNTPSettingsWithOEM(NTPConfigurationHelper.NTPAttributes  attr) {
        IPMIOEMWebSettingCommand cmd = null;
        ISessionController       smartSession = null;
        boolean bChanged = false;

        listener.updateStatus(4, null);
        try {
            Thread.currentThread().sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        do {
            if (ipmiCfg == null) {
                listener.updateStatus(6, null);
                break;
            }

            cmd = new IPMIOEMWebSettingCommand(null);
            smartSession = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, cmd, 10);
            if (smartSession == null) {
                if (EvriVex.DEBUG)
                    System.out.println("createSessionControlle fail in RAKP panel");
                listener.updateStatus(6, null);
                break;
            }

            // Current values are read first so that unchanged fields are not rewritten; a null
            // read skips every write and leaves bChanged false, giving status 6.
            NTPConfigurationHelper.NTPAttributes currentAttrs  = getAttributes(cmd, ipmiCfg);

            if (currentAttrs != null) {
                byte[] ntpData = null;
                try {
                    boolean need = false;
                    boolean needTimezoneSetting = false;
                    int index = 0;

                    // The settings record is fetched and rewritten only when the enable flag, the
                    // DST flag or the timezone (compared case-insensitively) differs.
                    if (!(currentAttrs.isNTPEnable() == attr.isNTPEnable()) ||
                            !(currentAttrs.isDaylightSavingTimeEnable() == attr.isDaylightSavingTimeEnable()) ||
                            !(currentAttrs.getTimezone().equalsIgnoreCase(attr.getTimezone()))) {
                        ntpData = cmd.getNTPDateTime(NTP_SETTINGS);
                        // Legacy records hold the enable flag at byte 0, a 5-byte timezone text at
                        // bytes 1-5 and the DST flag at byte 6. Other records hold enable at 0, a
                        // timezone index at 1 and auto-DST at 3, and are written through
                        // setNewNTPSettings.
                        if(IPMIOEMWebSettingCommand.isNTPLegacyResponse(ntpData))
                        {
                            ntpData[0] = attr.isNTPEnable() ? (byte)1 : (byte)0;
                            ntpData[6] = attr.isDaylightSavingTimeEnable() ? (byte) 1 : (byte) 0;
                            // When the zone is a country name handled by Redfish, the offset bytes
                            // get the fixed text +0000 and the name itself is sent later by
                            // setNTPRedfishTimezone.
                            if (attr.isTimezoneCountrySupported()) {
                                //redfish
                                byte [] buf = new byte[]{(byte)'+',(byte)'0',(byte)'0',(byte)'0',(byte)'0'};
                                System.arraycopy(buf, 0, ntpData, 1,5);
                                needTimezoneSetting = true;
                            } else {
                                String timezoneStr = attr.getTimezone();
                                // Copies exactly 5 bytes of the zone text, e.g. +0800; a shorter
                                // string throws, and the submitted task then reports status 6.
                                System.arraycopy(timezoneStr.getBytes(), 0, ntpData, 1,5);
                            }
                            cmd.setNTPDateTime(NTP_SETTINGS, ntpData);
                        } else  {
                            index = attr.getTimezoneIndex();
                            ntpData[0] = attr.isNTPEnable() ? (byte) 1 : (byte) 0;
                            ntpData[1] = (byte) index;
                            ntpData[3] = attr.isDaylightSavingTimeEnable() ? (byte) 1 : (byte) 0;
                            cmd.setNewNTPSettings(ntpData);
                        }
                        need = true;
                    } //else Nothing need to be changed

                    // Server names are written only when they differ. A null target name sends
                    // status 6 here, and because bChanged stays false the final check sends 6
                    // again.
                    if (!(currentAttrs.getPrimaryNTPServer().equalsIgnoreCase(attr.getPrimaryNTPServer()))) {
                        byte[] buf;
                        String primaryNTPServerStr = attr.getPrimaryNTPServer();
                        if (primaryNTPServerStr == null) {
                            listener.updateStatus(6, null);
                            break;
                        }
                        // The buffer is one byte longer than the name, so its last byte stays 0
                        // and terminates the name: "time1" becomes 6 bytes.
                        buf= new byte[primaryNTPServerStr.length()+1];
                        System.arraycopy(primaryNTPServerStr.getBytes(), 0, buf, 0, primaryNTPServerStr.length());
                        cmd.setNTPDateTime(NTP_DNS_PRIMARY, buf);
                    }

                    if (!(currentAttrs.getSecondaryNTPServer().equalsIgnoreCase(attr.getSecondaryNTPServer()))) {
                        byte[] secondaryBuf;
                        String secondaryNTPServerStr= attr.getSecondaryNTPServer();
                        if (secondaryNTPServerStr== null) {
                            listener.updateStatus(6, null);
                            break;
                        }
                        secondaryBuf= new byte[secondaryNTPServerStr.length()+1];
                        System.arraycopy(secondaryNTPServerStr.getBytes(), 0, secondaryBuf, 0, secondaryNTPServerStr.length());
                        cmd.setNTPDateTime(NTP_DNS_SECONDARY, secondaryBuf);
                    }

                    // Only the legacy Redfish-country case needs this second step; the 3 s wait
                    // lets the OEM writes apply before the Redfish timezone call.
                    if (need && needTimezoneSetting) {
                        try {
                            Thread.currentThread().sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //redfish
                        String timeZoneName = attr.getTimezone();
                        setNTPRedfishTimezone(ipmiCfg, timeZoneName);
                    }
                    bChanged = true;

                } catch (IPMIException e) {

                    if (EvriVex.DEBUG) {
                        e.printStackTrace();
                    }
                    // Any IPMI failure abandons the remaining writes, so the method ends with
                    // status 6.
                    bChanged = false;
                    break;
                }


            }
        }while (false);

        // Closed before verification because isAttributesChanged opens its own session.
        if (smartSession != null) {
            smartSession.closeSession();
            smartSession = null;
        }

        if (bChanged == true && isAttributesChanged(attr)) {
            listener.updateStatus(5, null);
            try {
                Thread.currentThread().sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            listener.updateStatus(3, null);
        } else
            listener.updateStatus(6, null);
    }


    /**
     * Writes through the helper: status 4, then 5 and, after 1 s, 3 on success; status 6 on a null
     * argument or a false return.
     */
    private void setNTPSettingsWithRedfish(NTPConfigurationHelper.NTPAttributes attr) {
        if (attr != null) {
            listener.updateStatus(4, null);

            if (!helper.setConfiguration(attr)) {
                listener.updateStatus(6, null);
                return;
            }

            listener.updateStatus(5, null);

            sleepIgnoreInterrupt(1000);
            listener.updateStatus(3,  null);
        } else {
            listener.updateStatus(6, null);
        }
    }
    /**
     * Builds an attributes object from the three OEM records plus the Redfish timezone queries. On
     * IPMI completion code 0xD4 it returns the object flagged insufficient privilege with its
     * other fields unset; any other failure returns null.
     */
    private NTPConfigurationHelper.NTPAttributes getAttributes(IPMIOEMWebSettingCommand cmd, IPMIInterfaceConfig config)
    {
        NTPConfigurationHelper.NTPAttributes attrs = helper.getConfigurationInstance();
        do {
            if (cmd == null)
                break;
            try {
                byte[] ntpData = null;
                byte[] primaryDnsData = null;
                byte[] secondaryDns = null;
                String primaryServer = null;
                String secondaryServer = null;
                String timezone = null;
                boolean isDSTEnabled = false;
                boolean isAutoDSTEnabled = false;
                boolean isNTPEnabled = false;
                boolean isTimezoneCountrySupported = false;
                boolean isAutoDSTSupported = false;
                boolean isRedfishTimezoneCountrySupported = false;
                boolean isRedfishAutoDSTSupported = false;
                int algoType = 0;

                ntpData = cmd.getNTPDateTime(NTP_SETTINGS);
                primaryDnsData = cmd.getNTPDateTime(NTP_DNS_PRIMARY);
                secondaryDns = cmd.getNTPDateTime(NTP_DNS_SECONDARY);

                // Get timezone algorithm type
                byte[] guid = IPMIMessagingCommand.getSystemGUIDbyConfig(config);
                algoType = getNTPRedfishTimezoneType(config);

                if(ntpData!=null && ntpData.length > 0)
                {
                    isNTPEnabled = ntpData[0]==1 ? true : false;
                }


                // Pre-X12 BMCs never use Redfish for the timezone or auto-DST; on newer ones, a
                // nonzero timezone type means Redfish supplies the zone name.
                isRedfishTimezoneCountrySupported = IPMIMessagingCommand.isBeforeX12(guid) ? false : ( algoType != 0 );
                isRedfishAutoDSTSupported = IPMIMessagingCommand.isBeforeX12(guid) ? false : isNTPRedfishAutoDSTSupported(config);

                isTimezoneCountrySupported = isRedfishTimezoneCountrySupported;
                isAutoDSTSupported         = isRedfishAutoDSTSupported;

                if (isRedfishTimezoneCountrySupported == true) {
                    timezone = getNTPRedfishTimezone(ipmiCfg);
                } else {
                    if (IPMIOEMWebSettingCommand.isNTPLegacyResponse(ntpData)) {
                        // Legacy record: characters 1-5 hold the offset text.
                        timezone = (new String(ntpData)).substring(1, 6);
                    } else {
                        boolean correctedVersion = (algoType == 2) ? true : false;
                        // Byte 1 is read unsigned as a 1-based index into the name list, so a
                        // value of 5 selects entry 4. Type 2 selects the corrected list. Decoding
                        // by index means country names are in use, so the flag is set even without
                        // Redfish.
                        timezone = IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(correctedVersion).get((ntpData[1]&0xFF) - 1);
                        isTimezoneCountrySupported = true;
                    }
                }

                if (isRedfishAutoDSTSupported == true) {
                    isAutoDSTEnabled = isNTPRedfishAutoDSTEnabled(ipmiCfg);
                } else {
                    // Legacy byte 6 is plain DST; new-format byte 3 is auto-DST and also marks
                    // auto-DST as supported. Both feed the single daylight-saving flag set below.
                    if (IPMIOEMWebSettingCommand.isNTPLegacyResponse(ntpData)) {
                        isDSTEnabled = ntpData[6]==1 ? true : false;
                    } else {
                        isAutoDSTEnabled = ntpData[3]==1 ? true : false;
                        isAutoDSTSupported = true;
                    }
                }
                primaryServer = ( primaryDnsData!=null ? (new String(primaryDnsData)) :  null);
                secondaryServer = ( secondaryDns!=null ? (new String(secondaryDns)) : null);

                attrs.setTimezone(timezone);
                attrs.setPrimaryNTPServer(primaryServer);
                attrs.setSecondaryNTPServer(secondaryServer);
                attrs.setDaylightSavingTimeEnable(isAutoDSTEnabled || isDSTEnabled);
                attrs.setNTPEnable(isNTPEnabled);
                attrs.setAutoDstSupported(isAutoDSTSupported);
                attrs.setTimezoneCountrySupported(isTimezoneCountrySupported);
                attrs.setTimezoneType(algoType);

            } catch (IPMIException e) {
                if (EvriVex.DEBUG)
                    e.printStackTrace();

                switch (e.getIPMIMessage().completionCode) {
                    case (byte) 0xD4: {  // insufficient privilege
                        attrs.setInsufficientPrivilege(true);
                        break;
                    }
                    default:
                        attrs = null;
                        break;
                }

            } catch (Exception e) {
                // Non-IPMI failures, including an out-of-range timezone index, give null.
                attrs = null;
                break;
            }

        }while (false);
        return  attrs;
    }

    /**
     * Polls the BMC until it reports the requested values, sending status 4 with the remaining
     * count before each try. Count starts at 40 and the loop test post-decrements, so the body
     * runs 41 times, each after a 3 s wait: about two minutes at most. A null read ends the
     * polling with false.
     */
    private boolean isAttributesChanged(NTPConfigurationHelper.NTPAttributes attrs){
        boolean result = false;
        int count = 40 ;

        if (ipmiCfg==null)
            return false;

        IPMIOEMWebSettingCommand cmd= new IPMIOEMWebSettingCommand(null);
        ISessionController smartSession= SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg,cmd,10);
        if(smartSession==null)
            return false;
        do
        {
            listener.updateStatus(4, count);

            try {
                Thread.currentThread().sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            NTPConfigurationHelper.NTPAttributes currentAttributes = getAttributes(cmd, ipmiCfg);
            if (currentAttributes == null)
                break;
            else {
                // With NTP enabled, the timezone, both servers, the enable flag and the DST flag
                // must all match. Each continue jumps to the loop test, so every mismatch uses up
                // one attempt.
                if (attrs.isNTPEnable()) {
                    if (!currentAttributes.getTimezone().equalsIgnoreCase(attrs.getTimezone())) {
                        System.out.println("(" + count + ")Timezone: " + currentAttributes.getTimezone() + " is not changed to " + attrs.getTimezone()) ;
                        continue;
                    } else
                    if (!currentAttributes.getPrimaryNTPServer().equalsIgnoreCase(attrs.getPrimaryNTPServer())) {
                        System.out.println("(" + count + ")PrimaryServer: " + currentAttributes.getPrimaryNTPServer() + " is not changed to " + attrs.getPrimaryNTPServer()) ;
                        continue;
                    } else
                        // Secondary server
                    if (!currentAttributes.getSecondaryNTPServer().equalsIgnoreCase(attrs.getSecondaryNTPServer())) {
                        System.out.println("(" + count + ")Secondary Server: " + currentAttributes.getSecondaryNTPServer() + " is not changed to " + attrs.getSecondaryNTPServer()) ;
                        continue;
                    } else {
                        if (currentAttributes.isNTPEnable() != attrs.isNTPEnable()) {
                            System.out.println("(" + count + ")NTP status: " + currentAttributes.isNTPEnable() + " is not changed to " + attrs.isNTPEnable()) ;
                            continue;
                        } else if (currentAttributes.isDaylightSavingTimeEnable() != attrs.isDaylightSavingTimeEnable()) {
                            System.out.println("(" + count + ")DayLight saving status: " + currentAttributes.isDaylightSavingTimeEnable() + " is not changed to " + attrs.isDaylightSavingTimeEnable()) ;
                            continue;
                        } else {
                            result = true;
                            break;
                        }
                    }
                } else {
                    // With NTP disabled, only the enable flag is compared.
                    if (currentAttributes.isNTPEnable() != attrs.isNTPEnable()) {
                        System.out.println("("+ count + ")NTP status: " + currentAttributes.isNTPEnable() + " is not changed to " + attrs.isNTPEnable()) ;
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }

        } while(count-- > 0 && result == false);

        if(smartSession!=null) {
            smartSession.closeSession();
            smartSession= null;
        }
        return result;
    }

    /**
     * Unlike the other sleeps in this class, restores the interrupt flag so later code on the
     * worker thread can still see it.
     */
    private void sleepIgnoreInterrupt(long ms) {
        try {
            Thread.sleep(ms);
        } catch (java.lang.InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
