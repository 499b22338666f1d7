// Part of the stand-in BMC (a device: not rebuilt, a plain stand-in used by runs and tests only).
// Storage and sensor commands (SEL time, SDR repository, sensor readings) and the OEM NTP and
// clear-intrusion commands (netFn 0x30, 0x1A-0x1D).
package bmcstandin;

import com.velvera.ipmi.IPMIOEMWebSettingCommand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IpmiStorageCommands {

    /** Completion code + reply data, or null for a command this class does not know. */
    static byte[] handle(BmcState st, int privilege, int netFn, int cmd, byte[] data) {
        List<String[]> sensors = st.sensors();
        int n = sensors.size();
        switch (netFn << 8 | cmd) {
            case 0x0A48: {   // Get SEL Time: the machine clock
                // Get SEL Time reads the host's clock, and Set SEL Time is not handled here, so it
                // falls through to 0xC1; a real BMC keeps its own clock, which can be set.
                long t = System.currentTimeMillis() / 1000;
                return new byte[] {0, (byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24)};
            }
            case 0x0A20:     // Get SDR Repository Info: version, count, free space unspecified, no stamps, reserve supported
                return new byte[] {0, 0x51, (byte) n, (byte) (n >> 8), -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0x22};
            case 0x0A22:     // Reserve SDR Repository
                // The reservation is always 1, and Get SDR never checks the reservation it is
                // sent, so a reservation is never cancelled; a real BMC answers a stale
                // reservation with 0xC5.
                return new byte[] {0, 1, 0};
            case 0x0A23:
                return getSdr(sensors, data);
            case 0x042D:
                return data.length < 1 ? cc(0xC7) : reading(sensors, data[0] & 0xFF);
            case 0x301A:
            case 0x301B:
            case 0x301C:
                return privilege < 4 ? cc(0xD4) : ntp(st, cmd, data);
            case 0x301D:
                return privilege < 3 ? cc(0xD4) : clearIntrusion(st, sensors);
            default:
                return null;
        }
    }

    private static byte[] cc(int code) { return new byte[] {(byte) code}; }

    /** Get SDR: reservation (2), record id (2; 0 = first), offset, bytes to read (0xFF = to the end). */
    private static byte[] getSdr(List<String[]> sensors, byte[] d) {
        if (d.length < 6) {
            return cc(0xC7);
        }
        int id = (d[2] & 0xFF) | (d[3] & 0xFF) << 8;
        int i = id == 0 ? 0 : id == 0xFFFF ? sensors.size() - 1 : id - 1;
        if (i < 0 || i >= sensors.size()) {
            return cc(0xCB);
        }
        byte[] record = record(i, sensors.get(i));
        int offset = d[4] & 0xFF;
        if (offset > record.length) {
            return cc(0xC9);
        }
        int end = Math.min(record.length, offset + (d[5] & 0xFF));
        int next = i + 1 < sensors.size() ? i + 2 : 0xFFFF;
        byte[] reply = new byte[3 + end - offset];
        reply[1] = (byte) next;
        reply[2] = (byte) (next >> 8);
        System.arraycopy(record, offset, reply, 3, end - offset);
        return reply;
    }

    /** Compact sensor record (type 02h) of sensor i: record id and sensor number are i + 1. */
    private static byte[] record(int i, String[] sensor) {
        boolean psu = sensor[1].equals("psu");
        byte[] name = Arrays.copyOf(sensor[0].getBytes(StandardCharsets.US_ASCII), Math.min(16, sensor[0].length()));
        byte[] r = new byte[32 + name.length];
        r[0] = (byte) (i + 1);
        r[1] = (byte) ((i + 1) >> 8);
        r[2] = 0x51;
        r[3] = 0x02;
        r[4] = (byte) (r.length - 5);
        r[5] = 0x20;                            // owner: the BMC
        r[7] = (byte) (i + 1);                  // sensor number
        r[8] = (byte) (psu ? 0x0A : 0x17);      // entity: power supply or system chassis
        r[9] = 1;
        r[10] = 0x67;                           // scanning and events enabled
        r[11] = 0x40;                           // auto re-arm
        r[12] = (byte) (psu ? 0x08 : 0x05);     // sensor type: power supply or physical security
        r[13] = 0x6F;                           // sensor-specific discrete
        r[14] = r[16] = r[18] = (byte) (psu ? 0x03 : 0x01);   // assertion, deassertion, reading masks
        r[20] = (byte) 0xC0;                    // no analog reading
        r[23] = 1;
        r[31] = (byte) (0xC0 | name.length);    // 8-bit ASCII ID string
        System.arraycopy(name, 0, r, 32, name.length);
        return r;
    }

    /** Get Sensor Reading. State bits as the program reads them: intrusion bit 0 = opened; power
     *  supply bit 0 = present, bit 1 = working. "unknown" sets the reading-unavailable flag. */
    private static byte[] reading(List<String[]> sensors, int number) {
        if (number < 1 || number > sensors.size()) {
            return cc(0xCB);
        }
        String[] s = sensors.get(number - 1);
        boolean unknown = s[2].equals("unknown");
        int bits = unknown ? 0 : s[1].equals("psu") ? (s[2].equals("failed") ? 0x01 : 0x03) : (s[2].equals("opened") ? 0x01 : 0x00);
        return new byte[] {0, 0, (byte) (unknown ? 0xE0 : 0xC0), (byte) bits, (byte) 0x80};
    }

    private static byte[] clearIntrusion(BmcState st, List<String[]> sensors) {
        List<String> entries = new ArrayList<>();
        for (String[] s : sensors) {
            entries.add(s[0] + ":" + s[1] + ":" + (s[1].equals("intrusion") && s[2].equals("opened") ? "ok" : s[2]));
        }
        st.set("sensors", String.join(",", entries));
        return cc(0);
    }

    /** OEM NTP: 0x1A get [which], 0x1B set [which, data...], 0x1C set settings in the indexed layout. */
    private static byte[] ntp(BmcState st, int cmd, byte[] d) {
        if (cmd == 0x1C) {
            return d.length == 4 ? setSettings(st, d) : cc(0xC7);
        }
        if (d.length < 1) {
            return cc(0xC7);
        }
        if (d[0] == 0) {
            return cmd == 0x1A ? getSettings(st) : setSettings(st, Arrays.copyOfRange(d, 1, d.length));
        }
        if (d[0] != 1 && d[0] != 2) {
            return cc(0xCC);
        }
        String key = d[0] == 1 ? "ntp.primary" : "ntp.secondary";
        if (cmd == 0x1A) {
            return withCc(st.get(key).getBytes(StandardCharsets.US_ASCII));
        }
        st.set(key, new String(d, 1, d.length - 1, StandardCharsets.US_ASCII).split("\0", 2)[0]);   // up to a closing zero
        return cc(0);
    }

    /** Legacy: enable, offset text (5), DST. Indexed: enable, 1-based zone index (0 = none), 0, auto DST. */
    private static byte[] getSettings(BmcState st) {
        byte enabled = (byte) (st.getBool("ntp.enabled") ? 1 : 0);
        if (st.get("ntp.layout").equals("legacy")) {
            byte[] offset = String.format("%-5.5s", st.get("ntp.offset")).getBytes(StandardCharsets.US_ASCII);
            return withCc(enabled, offset[0], offset[1], offset[2], offset[3], offset[4], (byte) (st.getBool("ntp.dst") ? 1 : 0));
        }
        String zone = st.get("ntp.zone");
        int index = IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(true).indexOf(zone);
        index = index >= 0 ? index : IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(false).indexOf(zone);
        return withCc(enabled, (byte) (index + 1), (byte) 0, (byte) (st.getBool("ntp.autoDst") ? 1 : 0));
    }

    /** Takes either layout, told apart by its length (7 legacy, 4 indexed). */
    private static byte[] setSettings(BmcState st, byte[] s) {
        if (s.length == 7) {
            String offset = new String(s, 1, 5, StandardCharsets.US_ASCII);
            if (!offset.matches("[+-]\\d{4}")) {
                return cc(0xCC);
            }
            st.set("ntp.offset", offset);
            st.set("ntp.dst", String.valueOf(s[6] == 1));
        } else if (s.length == 4) {
            List<String> names = IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(true);
            int index = s[1] & 0xFF;
            if (index < 1 || index > names.size()) {
                return cc(0xCC);
            }
            st.set("ntp.zone", names.get(index - 1));
            st.set("ntp.autoDst", String.valueOf(s[3] == 1));
        } else {
            return cc(0xC7);
        }
        st.set("ntp.enabled", String.valueOf(s[0] == 1));
        return cc(0);
    }

    private static byte[] withCc(byte... data) {
        byte[] reply = new byte[data.length + 1];
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }
}
