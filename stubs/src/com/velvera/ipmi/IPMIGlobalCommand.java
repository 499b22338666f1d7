// Replacement of the maker's IPMI library (not to be had): IPMI application commands on the BMC itself.
package com.velvera.ipmi;

public class IPMIGlobalCommand extends IPMICommand {
    public IPMIGlobalCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** Get Device ID (06/01); null when it fails. */
    public DeviceInfo getDevice() {
        try {
            return new DeviceInfo(send(0x06, 0x01));
        } catch (IPMIException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public boolean coldReset() { return reset(0x02); }

    public boolean warmReset() { return reset(0x03); }

    private boolean reset(int cmd) {
        try {
            send(0x06, cmd);
            return true;
        } catch (IPMIException e) {
            return false;
        }
    }
}
