/*
 * Drives a BMC firmware update over Redfish, with IPMI used to read version and board-type data
 * first. setConfiguration stores the JSON update request in the inherited requestBody.
 * getTargetVersion checks the credentials, keeps them in the shared login fields and
 * interfaceConfig, and reads the running firmware version over a short IPMI session.
 * getImageVersion reads the board's system GUID and picks the image-version parser that matches
 * that board. doFlashing needs a non-empty requestBody, so setConfiguration must run first; it
 * then checks login and the image file and runs the upload on a new thread, reporting progress
 * through listenser state codes.
 */
package EvriVex;

import com.velvera.ipmi.DeviceInfo;
import com.velvera.ipmi.IPMIGlobalCommand;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.SessionControllerFactory;

/**
 * Fills in the firmware-specific steps of FlashRedFishBaseControl, and shares its requestBody,
 * interfaceConfig, imageFile, redfishFlash and listenser fields with it.
 */
public class FlashFirmwareRedFishControl extends FlashRedFishBaseControl
{
    public FlashFirmwareRedFishControl(FlashRedFishInterface redfishInterface)
    {
        super(redfishInterface);
    }

    @Override
    protected void setConfiguration(boolean preserveCFG, boolean preserveSDR, boolean preserveSSL, boolean backupImage)
    {
        // Builds the JSON by string concatenation, and each flag becomes the bare literal true or
        // false, so the body stays valid JSON. For example, preserveCFG=true with the other three
        // false gives ..."PreserveCfg": true,"PreserveSdr": false,"PreserveSsl":
        // false,"BackupBMC": false}}}}. The update targets Managers/1 and asks for the update to
        // apply at once.
        requestBody = "{\"Targets\":[\"/redfish/v1/Managers/1\"],\"@Redfish.OperationApplyTime\":\"Immediate\",\"Oem\":{\"Supermicro\":{\"BMC\":{" +
                "\"PreserveCfg\": " + (preserveCFG ? "true" : "false") +
                ",\"PreserveSdr\": " + (preserveSDR ? "true" : "false") +
                ",\"PreserveSsl\": " + (preserveSSL ? "true" : "false") +
                ",\"BackupBMC\": " + (backupImage ? "true" : "false") +
                "}}}}";
    }

    @Override
    protected String getTargetVersion(String ip, String username, String password)
    {
        // Each failed check posts its own message and returns null, so callers must treat null as
        // "no version". The checks run in order, so only the first missing field is reported.
        if (!checkStringNotEmpty(ip))
        {
            listenser.updateMessage("IP cannot be empty");
            return null;
        }

        if (!checkStringNotEmpty(username))
        {
            listenser.updateMessage("Username cannot be empty");
            return null;
        }

        if (!checkStringNotEmpty(password))
        {
            listenser.updateMessage("Password cannot be empty");
            return null;
        }

        // These login fields and interfaceConfig are state shared with the base class; the same
        // interfaceConfig is later handed to flashWorker in doFlashing.
        loginIP = ip;
        loginID = username;
        loginPWD = password;

        interfaceConfig.setIp(ip);

        interfaceConfig.setUserName(username);
        interfaceConfig.setPassword(password);
        // Privilege level 4 is Administrator in the IPMI privilege scale.
        interfaceConfig.setPrivilege((byte) 4);

        // make global command to retrieve device
        IPMIGlobalCommand ipmiGlobalCommand = new IPMIGlobalCommand(null);
        // The IPMIGlobalCommand is passed into the factory so that opening the session fills it;
        // getDevice is read from it after that.
        ISessionController sessionController = SessionControllerFactory.createSessionController(interfaceConfig, ipmiGlobalCommand);

        // A session that can't be opened returns null without a message, unlike the empty-field
        // checks above.
        if (sessionController == null)
        {
            return null;
        }

        DeviceInfo deviceInfo = ipmiGlobalCommand.getDevice();

        // The session is closed once DeviceInfo has been read, before the version string is built,
        // so it is not left open on the BMC.
        sessionController.closeSession();

        // auxiliary firmware
        if (deviceInfo.usingAuxiliaryFWVesion)
        {
            // firmwareRevision1 goes into the string through plain concatenation, while the minor
            // revision and the first auxiliary byte go through byteToHex. This gives three
            // dot-separated parts when auxiliary firmware data is in use.
            return "" + deviceInfo.firmwareRevision1 + "." + com.velvera.ipmi.ByteUtility.byteToHex(deviceInfo.firmwareRevision2) + "." + com.velvera.ipmi.ByteUtility.byteToHex(deviceInfo.auxiliaryFirmwareRevisionInfo[0]);
        }
        else
        {
            // Without auxiliary data the version has only two parts, major and hex-formatted
            // minor.
            return "" + deviceInfo.firmwareRevision1 + "." + com.velvera.ipmi.ByteUtility.byteToHex(deviceInfo.firmwareRevision2);
        }
    }

    @Override
    protected String getImageVersion(String ip, String filename) throws Exception
    {
        // Same early-return pattern as getTargetVersion: post a message, return null.
        if (!checkStringNotEmpty(ip))
        {
            listenser.updateMessage("IP cannot be empty");
            return null;
        }

        if (!checkStringNotEmpty(filename))
        {
            listenser.updateMessage("filename cannot be empty");
            return null;
        }

        String imageVersion = null;

        // The GUID lookup sits outside the try below, so an exception here leaves the method
        // through its throws clause instead of going to listenser.
        byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(ip);

        try
        {
            // The checks are tried top to bottom and the first match wins, so a GUID that could
            // match more than one check gets the parser of the earlier branch. A new board type
            // must go in at a point where no earlier check already takes its GUID. The first
            // branches share one generic checkFirmwareVersion, told apart by the guid and a label
            // string.
            if (IPMIMessagingCommand.isX14OpenBMCROT20SAS3GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"X14 AST2600 OpenBmc SAS3");
            } else if (IPMIMessagingCommand.isH14DeltaNextGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"H14 AST2600 Delta Next");
            } else if (IPMIMessagingCommand.isX14OpenBMCDeltaNextHW2GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"X14 AST2600 Delta Next");
            } else if (IPMIMessagingCommand.isH14AST2600ROT20MAC1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"H14 AST2600 MAC1");
            } else if (IPMIMessagingCommand.isH14OpenBMCROT20HW2DCSCMGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"H14 OpenBmc DCSCM");
            } else if (IPMIMessagingCommand.isH13OpenBMCHW2GUID(guid) || IPMIMessagingCommand.isH13OpenBMCROT20GUID(guid)) {
                // Both H13 OpenBMC GUID types map to the same label, so they are read with the
                // same rules.
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"H13 OpenBmc HW2");
            } else if (IPMIMessagingCommand.isX13OpenBMCHW2GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersion(filename, guid,"X13 OpenBmc HW2");
            } else if (IPMIMessagingCommand.isX12GUID(guid)) {
                // From here on, each board type has its own dedicated parser that takes only the
                // file name.
                imageVersion = redfishFlash.checkFirmwareVersionX12(filename);
            } else if (IPMIMessagingCommand.isX12RoTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12RoT(filename);
            } else if (IPMIMessagingCommand.isX12RoTHW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12RoTHW1(filename);
            } else if (IPMIMessagingCommand.isX12RoTHW2GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12RoTHW2(filename);
            } else if (IPMIMessagingCommand.isAST2600GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionAST2600(filename);
            } else if (IPMIMessagingCommand.isAST2600HW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionAST2600HW1(filename);
            } else if (IPMIMessagingCommand.isH12RoTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH12RoT(filename);
            } else if (IPMIMessagingCommand.isH13ROTMAC12GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13RoTMAC12(filename);
            } else if (IPMIMessagingCommand.isH13ROTMAC34GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13RoTMAC34(filename);
            } else if (IPMIMessagingCommand.isH12SSFFGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH12SSFF(filename);
            } else if (IPMIMessagingCommand.isH12SSFRGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH12SSFR(filename);
            } else if (IPMIMessagingCommand.isB12RoTHW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB12RoTHW1(filename);
            } else if (IPMIMessagingCommand.isB12AST2600GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB12AST2600RoTHW1(filename);
            } else if (IPMIMessagingCommand.isX12DGOGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12DGO(filename);
            } else if (IPMIMessagingCommand.isAST2600HW1ROT20GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionAST2600HW1ROT20(filename);
            } else if (IPMIMessagingCommand.isB12AST2600MAC1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB12AST2600MAC1(filename);
            } else if (IPMIMessagingCommand.isM12GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionM12(filename);
            } else if (IPMIMessagingCommand.isH13GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13(filename);
            } else if (IPMIMessagingCommand.isH13AST2600NonRoTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13AST2600NonROT(filename);
            } else if (IPMIMessagingCommand.isX12AST2600NonRoT(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12SDV(filename);
            } else if (IPMIMessagingCommand.isAST2600NonRoTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionAST2600NonRoT(filename);
            } else if (IPMIMessagingCommand.isX12AST2600NonRoTHW1(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12STW(filename);
            } else if (IPMIMessagingCommand.isX12DSCGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12DSC(filename);
            } else if (IPMIMessagingCommand.isH12SSGGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH12SSG(filename);
            } else if (IPMIMessagingCommand.isB3ST1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB3AST2500(filename);
            } else if (IPMIMessagingCommand.isB3SD1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB3AST2600(filename);
            } else if (IPMIMessagingCommand.isB4SA1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB4AST2600(filename);
            } else if (IPMIMessagingCommand.isX12DGQGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12DGQ(filename);
            } else if (IPMIMessagingCommand.isH12DSGGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH12DSG(filename);
            } else if (IPMIMessagingCommand.isHGIMEZZGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionHGIMEZZ(filename);
            } else if (IPMIMessagingCommand.isX13ROTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13ROT(filename);
            } else if (IPMIMessagingCommand.isX13ROTHW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13ROTHW1(filename);
            } else if (IPMIMessagingCommand.isX13ROT8WAYSGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13ROT8WAYS(filename);
            } else if (IPMIMessagingCommand.isX13ROTMAC1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13ROTMAC1(filename);
            } else if (IPMIMessagingCommand.isX12SPTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12SPT(filename);
            } else if (IPMIMessagingCommand.isB13AST2600RoTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB13ROT(filename);
            } else if (IPMIMessagingCommand.isX12DGUGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX12DGU(filename);
            } else if (IPMIMessagingCommand.isMicroBladeCMMAST2600GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionMicroBladeCMMAST2600(filename);
            } else if (IPMIMessagingCommand.isX13DeltaNextGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13DeltaNext(filename);
            } else if (IPMIMessagingCommand.isH13DeltaNextGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13DeltaNext(filename);
            } else if (IPMIMessagingCommand.isH13DeltaNextHW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13DeltaNextHW1(filename);
            } else if (IPMIMessagingCommand.isH13AST2600HW1Rot20GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH13AST2600HW1Rot20(filename);
            } else if (IPMIMessagingCommand.isX13AST2600NonRoTGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13AST2600NonRoT(filename);
            } else if (IPMIMessagingCommand.isX13AST2600NonRoTHW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13AST2600NonRoTHW1(filename);
            } else if (IPMIMessagingCommand.isX13AST2600ROT20LegoGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13AST2600ROT20Lego(filename);
            } else if (IPMIMessagingCommand.isJBOF2600GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionJBOFAST2600(filename);
            } else if (IPMIMessagingCommand.isG1AST2600ROT20LegoGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionG1AST2600ROT20Lego(filename);
            } else if (IPMIMessagingCommand.isX14AST2600ROT20HW1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX14AST2600ROT20(filename);
            } else if (IPMIMessagingCommand.isH14AST2600ROT20HW2GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionH14AST2600ROT20HW2(filename);
            } else if (IPMIMessagingCommand.isX14AST2600RoT20HW2GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX14AST2600ROT20HW2(filename);
            } else if (IPMIMessagingCommand.isX13AST2600RoTSBBGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX13AST2600ROT20SBB(filename);
            } else if (IPMIMessagingCommand.isAOMSCMOpenBMCLegoGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionAOMSCMOpenBMCLego(filename);
            } else if (IPMIMessagingCommand.isB14AST2600RoT20GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionB14ROT(filename);
            } else if (IPMIMessagingCommand.isX14AST2600RoT20DCMHSGUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX14AST2600ROT20DCMHS(filename);
            } else if (IPMIMessagingCommand.isX14AST2600RoT20MAC1GUID(guid)) {
                imageVersion = redfishFlash.checkFirmwareVersionX14AST2600ROT20MAC1(filename);
            } else {
                listenser.updateMessage("Target BMC type error");
            }
        }
        catch (Exception e)
        {
            // Any parser failure is reported through its message text and the method returns null,
            // because imageVersion is only assigned when a parser returns normally.
            listenser.updateMessage(e.getMessage());
        }

        return imageVersion;
    }

    @Override
    protected void doFlashing()
    {
        // State 1 is posted before any check, so each early exit below replaces it with its own
        // code: 0, 2 or 4.
        listenser.updateState(1);

        // An empty requestBody means setConfiguration has not been called, so this reports state 0
        // and stops.
        if (!checkStringNotEmpty(requestBody))
        {
            listenser.updateState(0);
            return;
        }

        // Login is checked before the file, so bad credentials give state 2 even when the image is
        // also missing.
        if (!checkLogin())
        {
            listenser.updateState(2);
            return;
        }

        // State 4 signals that the image file check failed; nothing has been sent at this point.
        if (!checkFileExists())
        {
            listenser.updateState(4);
            return;
        }

        // The upload runs off the calling thread, so doFlashing returns as soon as the thread
        // starts. Callers learn of the end only through listenser.
        Runnable runnable = () ->
        {
            try
            {
                // Uses the interfaceConfig filled by getTargetVersion, the imageFile from the base
                // class and the body from setConfiguration.
                redfishFlash.flashWorker(interfaceConfig, imageFile, requestBody, true);
            }
            catch (Exception e)
            {
                // A failure is reported only as the exception's toString text; no separate failure
                // state is set.
                listenser.updateMessage(e.toString());
            }

            // State 7 is posted after the worker returns or throws, so it marks that the worker
            // has finished, not that the update succeeded.
            listenser.updateState(7);
        };

        // Each call starts a new thread, and nothing here stops two uploads from running at once
        // if doFlashing is called again before state 7.
        new Thread(runnable).start();
    }
}
