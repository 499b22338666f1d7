// Replacement of the maker's IPMI library (not to be had): one BMC of a group run.
package com.velvera.ipmi.group;

import com.velvera.ipmi.SDRRecord;

import java.util.ArrayList;
import java.util.List;

public class Host {
    private final String hostname;
    boolean allowTest = true;
    /** The power-supply and intrusion sensors of the last reading run. */
    public List<SDRRecord> sdrRecords = new ArrayList<>();

    public Host(String hostname) { this.hostname = hostname; }

    /** The address as typed in the host list. */
    public String getIp() { return hostname; }
    public String getHostname() { return hostname; }
}
