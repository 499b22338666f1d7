// Replacement of the maker's IPMI library (not to be had): reads the power-supply and chassis-intrusion
// sensors of a host into Host.sdrRecords.
package com.velvera.ipmi.group;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMISELCommand;
import com.velvera.ipmi.SDRRecord;

import java.util.ArrayList;
import java.util.List;

public class CommandForReadingPowerSupplyAndIntrusion extends GroupCommand {
    @Override
    byte privilege() { return 2; }

    @Override
    String execute(Host host) throws IPMIException {
        List<SDRRecord> records = new ArrayList<>();
        for (SDRRecord r : new IPMISELCommand(getIPMIInterface()).getSensorRecords()) {
            if (r.getSensorType() == SDRRecord.SENSOR_TYPE_INTRUSION || r.getSensorType() == SDRRecord.SENSOR_TYPE_POWER_SUPPLY) {
                records.add(r);
            }
        }
        host.sdrRecords = records;
        return records.size() + " sensors read";
    }

    @Override
    public String toString() { return "Read Power Supply and Chassis Intrusion"; }
}
