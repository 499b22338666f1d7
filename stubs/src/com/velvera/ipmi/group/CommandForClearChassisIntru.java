// Replacement of the maker's IPMI library (not to be had): clears the chassis-intrusion state of a host
// (OEM netFn 0x30, command 0x1D).
package com.velvera.ipmi.group;

import com.velvera.ipmi.IPMIException;

public class CommandForClearChassisIntru extends GroupCommand {
    @Override
    byte privilege() { return 3; }

    @Override
    String execute(Host host) throws IPMIException {
        send(0x30, 0x1D);
        return "Chassis intrusion cleared";
    }

    @Override
    public String toString() { return "Clear Chassis Intrusion"; }
}
