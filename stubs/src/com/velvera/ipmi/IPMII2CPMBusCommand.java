// Replacement of the maker's IPMI library (not to be had): CPLD versions read over I2C with Master Write-Read (06/52).
package com.velvera.ipmi;

import java.util.StringJoiner;

public class IPMII2CPMBusCommand extends IPMICommand {
    /** Where each CPLD answers its version: {bus ID byte (private bus 1..4), 8-bit slave address, register}. */
    public static final int[][] CPLD_LOCATIONS = {{0x03, 0xE0, 0x00}, {0x05, 0x70, 0x00}, {0x07, 0x84, 0x10}, {0x09, 0x42, 0x01}};
    /** Version bytes read; shown in hex joined by dots, e.g. "F1.02.0E". */
    private static final int VERSION_LENGTH = 3;

    public IPMII2CPMBusCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    public String getCPLDversion() { return read(CPLD_LOCATIONS[0]); }

    public String getPLLDversion2500() { return read(CPLD_LOCATIONS[1]); }

    public String getTatlowCPLDVersion() { return read(CPLD_LOCATIONS[2]); }

    public String getHGICarrierBoardCPLDVersion() { return read(CPLD_LOCATIONS[3]); }

    private String read(int[] at) {
        try {
            byte[] r = send(0x06, 0x52, (byte) at[0], (byte) at[1], (byte) VERSION_LENGTH, (byte) at[2]);
            StringJoiner version = new StringJoiner(".");
            for (byte b : r) {
                version.add(ByteUtility.byteToHex(b));
            }
            return version.toString();
        } catch (IPMIException e) {
            return null;
        }
    }
}
