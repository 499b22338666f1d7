// Replacement of the maker's IPMI library (not to be had): Get System GUID and the board family
// that the GUID names (byte 14 = 0x5A, byte 15 = index + 1 into BOARD_FAMILIES).
package com.velvera.ipmi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class IPMIMessagingCommand extends IPMICommand {
    /** Every board family the predicates below test, plus plain "X11". */
    public static final String[] BOARD_FAMILIES = {
        "X11", "8USuperBlade", "AOMSCMOpenBMCLego", "AST2500", "AST2500HW1", "AST2600", "AST2600HW1",
        "AST2600HW1ROT20", "AST2600NonRoT", "B12AST2600", "B12AST2600MAC1", "B12RoTHW1", "B13AST2600RoT",
        "B14AST2600RoT20", "B3SD1", "B3ST1", "B4SA1", "G1AST2600ROT20Lego", "H11", "H12DSG", "H12", "H12RoT",
        "H12SSFF", "H12SSFR", "H12SSG", "H13AST2600HW1Rot20", "H13AST2600NonRoT", "H13DeltaNext",
        "H13DeltaNextHW1", "H13", "H13OpenBMCHW2", "H13OpenBMCROT20", "H13ROTMAC12", "H13ROTMAC34",
        "H14AST2600ROT20HW2", "H14AST2600ROT20MAC1", "H14DeltaNext", "H14OpenBMCROT20HW2DCSCM", "HGIMEZZ",
        "JBOD2500", "JBOF2500", "JBOF2600", "M12", "MicroBladeCMMAST2600", "Nuvoton", "P8DTU", "POWER9",
        "R12OpenBMC", "R12OpenBMCRoT", "R13OpenBMC", "X11Rot", "X12AST2600NonRoT", "X12AST2600NonRoTHW1",
        "X12DGO", "X12DGQ", "X12DGU", "X12DSC", "X12", "X12RoT", "X12RoTHW1", "X12RoTHW2", "X12SPT",
        "X13AST2600NonRoT", "X13AST2600NonRoTHW1", "X13AST2600ROT20Lego", "X13AST2600RoTSBB", "X13DeltaNext",
        "X13OpenBMCHW2", "X13ROT8WAYS", "X13ROT", "X13ROTHW1", "X13ROTMAC1", "X14AST2600ROT20HW1",
        "X14AST2600RoT20DCMHS", "X14AST2600RoT20HW2", "X14AST2600RoT20MAC1", "X14OpenBMCDeltaNextHW2",
        "X14OpenBMCROT20SAS3"
    };
    private static final List<String> FAMILIES = Arrays.asList(BOARD_FAMILIES);
    private static final Set<String> BEFORE_X12 = Set.of("X11", "X11Rot", "AST2500", "AST2500HW1", "H11",
        "8USuperBlade", "Nuvoton", "JBOD2500", "JBOF2500", "B3ST1", "P8DTU", "POWER9");

    public IPMIMessagingCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** Get System GUID (06/37) in this session; null when it fails. */
    public byte[] getSystemGUID() {
        try {
            return send(0x06, 0x37);
        } catch (IPMIException e) {
            return null;
        }
    }

    /** Get System GUID outside any session. */
    public static byte[] getSystemGUIDByIP(String ip) throws IPMIException {
        return IPMIInterface.sendSessionless(ip, 0x06, 0x37);
    }

    public static byte[] getSystemGUIDbyConfig(IPMIInterfaceConfig config) throws IPMIException {
        return getSystemGUIDByIP(config.getIp());
    }

    /** The GUID a board of this family reports: serial (6 ASCII characters), zeros, 0x5A, family index + 1. */
    public static byte[] guidFor(String family, String serial6) {
        byte[] guid = new byte[16];
        byte[] serial = serial6.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(serial, 0, guid, 0, Math.min(6, serial.length));
        guid[14] = 0x5A;
        guid[15] = (byte) (FAMILIES.indexOf(family) + 1);
        return guid;
    }

    /** The family named in the GUID, or null. */
    private static String familyOf(byte[] guid) {
        if (guid == null || guid.length < 16 || guid[14] != 0x5A) {
            return null;
        }
        int index = (guid[15] & 0xFF) - 1;
        return index >= 0 && index < BOARD_FAMILIES.length ? BOARD_FAMILIES[index] : null;
    }

    private static boolean family(byte[] guid, String name) { return name.equals(familyOf(guid)); }

    /** True for boards before X12, and for a GUID that names no known family. */
    public static boolean isBeforeX12(byte[] guid) {
        String family = familyOf(guid);
        return family == null || BEFORE_X12.contains(family);
    }

    public static boolean is8USuperBladeGUID(byte[] guid) { return family(guid, "8USuperBlade"); }
    public static boolean isAOMSCMOpenBMCLegoGUID(byte[] guid) { return family(guid, "AOMSCMOpenBMCLego"); }
    public static boolean isAST2500GUID(byte[] guid) { return family(guid, "AST2500"); }
    public static boolean isAST2500HW1GUID(byte[] guid) { return family(guid, "AST2500HW1"); }
    public static boolean isAST2600GUID(byte[] guid) { return family(guid, "AST2600"); }
    public static boolean isAST2600HW1GUID(byte[] guid) { return family(guid, "AST2600HW1"); }
    public static boolean isAST2600HW1ROT20GUID(byte[] guid) { return family(guid, "AST2600HW1ROT20"); }
    public static boolean isAST2600NonRoTGUID(byte[] guid) { return family(guid, "AST2600NonRoT"); }
    public static boolean isB12AST2600GUID(byte[] guid) { return family(guid, "B12AST2600"); }
    public static boolean isB12AST2600MAC1GUID(byte[] guid) { return family(guid, "B12AST2600MAC1"); }
    public static boolean isB12RoTHW1GUID(byte[] guid) { return family(guid, "B12RoTHW1"); }
    public static boolean isB13AST2600RoTGUID(byte[] guid) { return family(guid, "B13AST2600RoT"); }
    public static boolean isB14AST2600RoT20GUID(byte[] guid) { return family(guid, "B14AST2600RoT20"); }
    public static boolean isB3SD1GUID(byte[] guid) { return family(guid, "B3SD1"); }
    public static boolean isB3ST1GUID(byte[] guid) { return family(guid, "B3ST1"); }
    public static boolean isB4SA1GUID(byte[] guid) { return family(guid, "B4SA1"); }
    public static boolean isG1AST2600ROT20LegoGUID(byte[] guid) { return family(guid, "G1AST2600ROT20Lego"); }
    public static boolean isH11GUID(byte[] guid) { return family(guid, "H11"); }
    public static boolean isH12DSGGUID(byte[] guid) { return family(guid, "H12DSG"); }
    public static boolean isH12GUID(byte[] guid) { return family(guid, "H12"); }
    public static boolean isH12RoTGUID(byte[] guid) { return family(guid, "H12RoT"); }
    public static boolean isH12SSFFGUID(byte[] guid) { return family(guid, "H12SSFF"); }
    public static boolean isH12SSFRGUID(byte[] guid) { return family(guid, "H12SSFR"); }
    public static boolean isH12SSGGUID(byte[] guid) { return family(guid, "H12SSG"); }
    public static boolean isH13AST2600HW1Rot20GUID(byte[] guid) { return family(guid, "H13AST2600HW1Rot20"); }
    public static boolean isH13AST2600NonRoTGUID(byte[] guid) { return family(guid, "H13AST2600NonRoT"); }
    public static boolean isH13DeltaNextGUID(byte[] guid) { return family(guid, "H13DeltaNext"); }
    public static boolean isH13DeltaNextHW1GUID(byte[] guid) { return family(guid, "H13DeltaNextHW1"); }
    public static boolean isH13GUID(byte[] guid) { return family(guid, "H13"); }
    public static boolean isH13OpenBMCHW2GUID(byte[] guid) { return family(guid, "H13OpenBMCHW2"); }
    public static boolean isH13OpenBMCROT20GUID(byte[] guid) { return family(guid, "H13OpenBMCROT20"); }
    public static boolean isH13ROTMAC12GUID(byte[] guid) { return family(guid, "H13ROTMAC12"); }
    public static boolean isH13ROTMAC34GUID(byte[] guid) { return family(guid, "H13ROTMAC34"); }
    public static boolean isH14AST2600ROT20HW2GUID(byte[] guid) { return family(guid, "H14AST2600ROT20HW2"); }
    public static boolean isH14AST2600ROT20MAC1GUID(byte[] guid) { return family(guid, "H14AST2600ROT20MAC1"); }
    public static boolean isH14DeltaNextGUID(byte[] guid) { return family(guid, "H14DeltaNext"); }
    public static boolean isH14OpenBMCROT20HW2DCSCMGUID(byte[] guid) { return family(guid, "H14OpenBMCROT20HW2DCSCM"); }
    public static boolean isHGIMEZZGUID(byte[] guid) { return family(guid, "HGIMEZZ"); }
    public static boolean isJBOD2500GUID(byte[] guid) { return family(guid, "JBOD2500"); }
    public static boolean isJBOF2500GUID(byte[] guid) { return family(guid, "JBOF2500"); }
    public static boolean isJBOF2600GUID(byte[] guid) { return family(guid, "JBOF2600"); }
    public static boolean isM12GUID(byte[] guid) { return family(guid, "M12"); }
    public static boolean isMicroBladeCMMAST2600GUID(byte[] guid) { return family(guid, "MicroBladeCMMAST2600"); }
    public static boolean isNuvotonGUID(byte[] guid) { return family(guid, "Nuvoton"); }
    public static boolean isP8DTUGUID(byte[] guid) { return family(guid, "P8DTU"); }
    public static boolean isPOWER9GUID(byte[] guid) { return family(guid, "POWER9"); }
    public static boolean isR12OpenBMCGUID(byte[] guid) { return family(guid, "R12OpenBMC"); }
    public static boolean isR12OpenBMCRoTGUID(byte[] guid) { return family(guid, "R12OpenBMCRoT"); }
    public static boolean isR13OpenBMCGUID(byte[] guid) { return family(guid, "R13OpenBMC"); }
    public static boolean isX11RotGUID(byte[] guid) { return family(guid, "X11Rot"); }
    public static boolean isX12AST2600NonRoT(byte[] guid) { return family(guid, "X12AST2600NonRoT"); }
    public static boolean isX12AST2600NonRoTHW1(byte[] guid) { return family(guid, "X12AST2600NonRoTHW1"); }
    public static boolean isX12DGOGUID(byte[] guid) { return family(guid, "X12DGO"); }
    public static boolean isX12DGQGUID(byte[] guid) { return family(guid, "X12DGQ"); }
    public static boolean isX12DGUGUID(byte[] guid) { return family(guid, "X12DGU"); }
    public static boolean isX12DSCGUID(byte[] guid) { return family(guid, "X12DSC"); }
    public static boolean isX12GUID(byte[] guid) { return family(guid, "X12"); }
    public static boolean isX12RoTGUID(byte[] guid) { return family(guid, "X12RoT"); }
    public static boolean isX12RoTHW1GUID(byte[] guid) { return family(guid, "X12RoTHW1"); }
    public static boolean isX12RoTHW2GUID(byte[] guid) { return family(guid, "X12RoTHW2"); }
    public static boolean isX12SPTGUID(byte[] guid) { return family(guid, "X12SPT"); }
    public static boolean isX13AST2600NonRoTGUID(byte[] guid) { return family(guid, "X13AST2600NonRoT"); }
    public static boolean isX13AST2600NonRoTHW1GUID(byte[] guid) { return family(guid, "X13AST2600NonRoTHW1"); }
    public static boolean isX13AST2600ROT20LegoGUID(byte[] guid) { return family(guid, "X13AST2600ROT20Lego"); }
    public static boolean isX13AST2600RoTSBBGUID(byte[] guid) { return family(guid, "X13AST2600RoTSBB"); }
    public static boolean isX13DeltaNextGUID(byte[] guid) { return family(guid, "X13DeltaNext"); }
    public static boolean isX13OpenBMCHW2GUID(byte[] guid) { return family(guid, "X13OpenBMCHW2"); }
    public static boolean isX13ROT8WAYSGUID(byte[] guid) { return family(guid, "X13ROT8WAYS"); }
    public static boolean isX13ROTGUID(byte[] guid) { return family(guid, "X13ROT"); }
    public static boolean isX13ROTHW1GUID(byte[] guid) { return family(guid, "X13ROTHW1"); }
    public static boolean isX13ROTMAC1GUID(byte[] guid) { return family(guid, "X13ROTMAC1"); }
    public static boolean isX14AST2600ROT20HW1GUID(byte[] guid) { return family(guid, "X14AST2600ROT20HW1"); }
    public static boolean isX14AST2600RoT20DCMHSGUID(byte[] guid) { return family(guid, "X14AST2600RoT20DCMHS"); }
    public static boolean isX14AST2600RoT20HW2GUID(byte[] guid) { return family(guid, "X14AST2600RoT20HW2"); }
    public static boolean isX14AST2600RoT20MAC1GUID(byte[] guid) { return family(guid, "X14AST2600RoT20MAC1"); }
    public static boolean isX14OpenBMCDeltaNextHW2GUID(byte[] guid) { return family(guid, "X14OpenBMCDeltaNextHW2"); }
    public static boolean isX14OpenBMCROT20SAS3GUID(byte[] guid) { return family(guid, "X14OpenBMCROT20SAS3"); }
}
