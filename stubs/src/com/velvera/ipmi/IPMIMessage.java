// Replacement of the maker's IPMI library (not to be had): one IPMI response.
package com.velvera.ipmi;

public class IPMIMessage {
    public byte netFn;
    public byte command;
    /** Signed, so 0xD4 matches {@code case (byte) 0xD4}. */
    public byte completionCode;
    public byte[] data;

    public IPMIMessage(int netFn, int command, byte completionCode, byte[] data) {
        this.netFn = (byte) netFn;
        this.command = (byte) command;
        this.completionCode = completionCode;
        this.data = data;
    }
}
