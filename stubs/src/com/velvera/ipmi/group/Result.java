// Replacement of the maker's IPMI library (not to be had): the outcome of a group command on one host.
package com.velvera.ipmi.group;

public class Result {
    public GroupCommand command;
    public boolean booleanResult;
    public String description;
    public Host host;

    public Result(GroupCommand command, Host host) {
        this.command = command;
        this.host = host;
    }
}
