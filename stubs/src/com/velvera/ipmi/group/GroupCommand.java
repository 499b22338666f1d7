// Replacement of the maker's IPMI library (not to be had): a command that HostManager runs on each host
// in a session of its own; the session hands the command its IPMIInterface.
package com.velvera.ipmi.group;

import com.velvera.ipmi.IPMICommand;
import com.velvera.ipmi.IPMIException;

public abstract class GroupCommand extends IPMICommand {
    protected GroupCommand() { super(null); }

    /** Session privilege the command needs: 2 user, 3 operator. */
    abstract byte privilege();

    /** Runs on one host in an open session; returns the result's description. */
    abstract String execute(Host host) throws IPMIException;
}
