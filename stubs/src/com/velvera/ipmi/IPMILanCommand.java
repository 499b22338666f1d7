// Replacement of the maker's IPMI library (not to be had): IPMI LAN configuration commands.
package com.velvera.ipmi;

public class IPMILanCommand extends IPMICommand {
    public IPMILanCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** Get LAN Configuration Parameters (0C/02), channel 1, parameter 5: "0c:c4:7a:00:00:01"; null when it fails. */
    public String getMAC() {
        try {
            byte[] r = send(0x0C, 0x02, (byte) 1, (byte) 5, (byte) 0, (byte) 0);
            return String.format("%02x:%02x:%02x:%02x:%02x:%02x", r[1], r[2], r[3], r[4], r[5], r[6]);
        } catch (IPMIException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
