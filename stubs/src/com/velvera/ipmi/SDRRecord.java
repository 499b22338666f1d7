// Replacement of the maker's IPMI library (not to be had): one sensor of the BMC's SDR repository
// (full or compact sensor record) with its last reading.
package com.velvera.ipmi;

import java.nio.charset.StandardCharsets;

public class SDRRecord {
    public static final int SENSOR_TYPE_INTRUSION = 0x05;   // physical security
    public static final int SENSOR_TYPE_POWER_SUPPLY = 0x08;

    private final int sensorNumber;
    private final int sensorType;
    private final String sensorName;
    private boolean valueAvailable;
    private int currentValue;

    private SDRRecord(int sensorNumber, int sensorType, String sensorName) {
        this.sensorNumber = sensorNumber;
        this.sensorType = sensorType;
        this.sensorName = sensorName;
    }

    /** Decodes a full (type 01h) or compact (type 02h) sensor record; null for any other record. */
    public static SDRRecord parse(byte[] r) {
        int type = r.length > 3 ? r[3] : 0;
        int idAt = type == 1 ? 47 : 31;   // ID string type/length byte
        if ((type != 1 && type != 2) || r.length <= idAt) {
            return null;
        }
        int len = Math.min(r[idAt] & 0x1F, r.length - idAt - 1);
        return new SDRRecord(r[7] & 0xFF, r[12] & 0xFF, new String(r, idAt + 1, len, StandardCharsets.US_ASCII));
    }

    /** Takes a Get Sensor Reading reply: reading, flags (bit 5 = unavailable), state bits 0-7, ... */
    public void setReading(byte[] reply) {
        valueAvailable = reply.length >= 3 && (reply[1] & 0x20) == 0;
        currentValue = reply.length >= 3 ? reply[2] & 0xFF : 0;
    }

    public int getSensorNumber() { return sensorNumber; }
    public int getSensorType() { return sensorType; }
    public String getSensorName() { return sensorName; }
    public boolean isIsValueAvailable() { return valueAvailable; }
    /** The discrete state bits 0-7. */
    public int getCurrentValue() { return currentValue; }
}
