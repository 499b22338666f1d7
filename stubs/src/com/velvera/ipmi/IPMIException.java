// Replacement of the maker's IPMI library (not to be had): a failed IPMI exchange.
package com.velvera.ipmi;

public class IPMIException extends Exception {
    private final IPMIMessage message;

    public IPMIException(String text) {
        super(text);
        this.message = null;
    }

    /** A reply whose completion code is not 0. */
    public IPMIException(IPMIMessage message) {
        super(String.format("completion code 0x%02X", message.completionCode & 0xFF));
        this.message = message;
    }

    public IPMIMessage getIPMIMessage() { return message; }
}
