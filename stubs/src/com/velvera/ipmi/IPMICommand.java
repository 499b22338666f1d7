// Replacement of the maker's IPMI library (not to be had): base of the command classes, which
// send their requests through the IPMIInterface of an open session.
package com.velvera.ipmi;

public class IPMICommand {
    protected IPMIInterface ipmiInterface;

    public IPMICommand(IPMIInterface ipmiInterface) { this.ipmiInterface = ipmiInterface; }
    public IPMIInterface getIPMIInterface() { return ipmiInterface; }
    public void setIPMIInterface(IPMIInterface ipmiInterface) { this.ipmiInterface = ipmiInterface; }

    /** Sends one request and returns the reply's data after the completion code. */
    protected byte[] send(int netFn, int cmd, byte... data) throws IPMIException {
        if (ipmiInterface == null) {
            throw new IPMIException("no session");
        }
        return ipmiInterface.sendCommand(netFn, cmd, data);
    }
}
