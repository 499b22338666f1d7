// Replacement of the maker's IPMI library (not to be had): the decoded reply of Get Device ID (06/01).
package com.velvera.ipmi;

import java.util.Arrays;

public class DeviceInfo {
    public int deviceRevision;
    /** Major firmware revision (7 bits). */
    public int firmwareRevision1;
    /** Minor firmware revision, BCD as sent. */
    public byte firmwareRevision2;
    /** Major IPMI version (0x02 = IPMI 2.0 gives 2). */
    public int IPMIVersion;
    public int productID;
    public boolean usingAuxiliaryFWVesion;
    public byte[] auxiliaryFirmwareRevisionInfo;

    public DeviceInfo(byte[] reply) {
        deviceRevision = reply[1] & 0x0F;
        firmwareRevision1 = reply[2] & 0x7F;
        firmwareRevision2 = reply[3];
        IPMIVersion = reply[4] & 0x0F;
        productID = (reply[9] & 0xFF) | (reply[10] & 0xFF) << 8;
        usingAuxiliaryFWVesion = reply.length >= 15;
        auxiliaryFirmwareRevisionInfo = usingAuxiliaryFWVesion ? Arrays.copyOfRange(reply, 11, 15) : new byte[4];
    }
}
