// Replacement of the maker's IPMI library (not to be had): OEM commands (netFn 0x30) for UID LED, fan mode,
// build dates, BIOS and RoT CPLD versions, and the board model name of a product id.
package com.velvera.ipmi;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IPMIOEMCommand extends IPMICommand {
    private static final int OEM = 0x30;
    private static final Map<Integer, String> BOARD_MODELS = Map.of(
        0x0953, "X11-1S", 0x1001, "X12-2S", 0x1101, "X13-2S", 0x1201, "H13-1S", 0x1401, "X14-2S");

    public IPMIOEMCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** The board model of a product id; "0x0953" style for an unknown one. */
    public static String getBoardModel(int productID) {
        return BOARD_MODELS.getOrDefault(productID, String.format("0x%04X", productID));
    }

    public boolean isUIDLit() throws IPMIException { return send(OEM, 0x10)[0] != 0; }

    public boolean enableUIDLED() { return setUID(1); }

    public boolean disableUIDLED() { return setUID(0); }

    private boolean setUID(int lit) {
        try {
            send(OEM, 0x11, (byte) lit);
            return true;
        } catch (IPMIException e) {
            return false;
        }
    }

    /** FanMode code. */
    public int getFANSpeedMode() throws IPMIException { return send(OEM, 0x12)[0] & 0xFF; }

    /** The reply, whatever its completion code. */
    public IPMIMessage setFanSpeedModeCommand(byte mode) throws IPMIException {
        try {
            return new IPMIMessage(OEM + 1, 0x13, (byte) 0, send(OEM, 0x13, mode));
        } catch (IPMIException e) {
            if (e.getIPMIMessage() == null) {
                throw e;
            }
            return e.getIPMIMessage();
        }
    }

    /** Bit n set = FanMode code n supported. */
    public int getFANSpeedModeCapability() throws IPMIException { return send(OEM, 0x14)[0] & 0xFF; }

    public byte[] getFirmwareBuild() throws IPMIException { return text(0x15); }

    public byte[] getBiosVer() throws IPMIException { return text(0x16); }

    public byte[] getBiosDate() throws IPMIException { return text(0x17); }

    public String getRotCPLDversion() {
        try {
            byte[] r = text(0x18);
            return r == null ? null : new String(r, StandardCharsets.US_ASCII).trim();
        } catch (IPMIException e) {
            return null;
        }
    }

    public boolean isOlderBootOptionDevice() {
        try {
            return send(OEM, 0x19)[0] == 1;
        } catch (IPMIException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    /** An ASCII reply, or null when it is empty. */
    private byte[] text(int cmd) throws IPMIException {
        byte[] r = send(OEM, cmd);
        return r.length == 0 ? null : r;
    }
}
