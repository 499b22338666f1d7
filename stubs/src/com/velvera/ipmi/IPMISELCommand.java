// Replacement of the maker's IPMI library (not to be had): storage commands (SEL time, SDR repository,
// sensor readings); tells its progress to MessageCenter.
package com.velvera.ipmi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IPMISELCommand extends IPMICommand {
    private static final int STORAGE = 0x0A;
    private static final int SENSOR = 0x04;

    public IPMISELCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** The BMC's SEL clock in the given SimpleDateFormat pattern, or "" when it cannot be read. */
    public String getSELTimeWithSpecificFormat(String pattern) {
        tell("Reading the SEL time ...");
        try {
            byte[] d = send(STORAGE, 0x48);   // seconds since 1970, little-endian
            long seconds = u16(d, 0) | (long) u16(d, 2) << 16;
            String time = new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
            tell("SEL time: " + time);
            return time;
        } catch (IPMIException e) {
            tell("Cannot read the SEL time: " + e.getMessage());
            return "";
        }
    }

    /** Every sensor record of the SDR repository, each with its current reading. */
    public List<SDRRecord> getSensorRecords() throws IPMIException {
        int count = u16(send(STORAGE, 0x20), 1);
        byte[] reservation = send(STORAGE, 0x22);
        List<SDRRecord> records = new ArrayList<>();
        for (int n = 1, id = 0; n <= count && id != 0xFFFF; n++) {
            tell("Reading sensor record " + n + " of " + count + " ...");
            byte[] d = send(STORAGE, 0x23, reservation[0], reservation[1], (byte) id, (byte) (id >> 8), (byte) 0, (byte) 0xFF);
            id = u16(d, 0);
            SDRRecord record = SDRRecord.parse(Arrays.copyOfRange(d, 2, d.length));
            if (record != null) {
                record.setReading(send(SENSOR, 0x2D, (byte) record.getSensorNumber()));
                records.add(record);
            }
        }
        tell(records.size() + " sensor records read");
        return records;
    }

    private static int u16(byte[] d, int at) { return (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8; }

    private void tell(String text) { MessageCenter.getInstance().tell(IPMISELCommand.class, text); }
}
