// Part of the stand-in BMC (a device: not rebuilt, a plain stand-in used by runs and tests only).
// The one in-memory state that its IPMI and Redfish sides both read and change.
package bmcstandin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BmcState {
    /** Settings and their defaults; README lists what each one means. */
    static final String[][] DEFAULTS = {
        {"board", "X11"},
        {"users", "ADMIN:ADMIN:4,OPERATOR:OPERATOR:3,USER:USER:2"},
        {"firmware", "01.73.06"},
        {"productId", "0x0953"},
        {"fwBuild", "2024-03-15"},
        {"bios.version", "3.4"},
        {"bios.date", "2023-11-20"},
        {"cpld", "F1.02.0E"},
        {"mac", "0c:c4:7a:00:00:01"},
        {"power", "on"},
        {"uid", "off"},
        {"fan.mode", "0"},
        {"fan.capability", "0x1D"},
        {"boot", "0"},
        {"olderBoot", "false"},
        {"sensors", "PS1 Status:psu:ok,PS2 Status:psu:ok,Chassis Intru:intrusion:ok"},
        {"redfish.version", "1.11.0"},
        {"manager.type", "#Manager.v1_11_0.Manager"},
        {"manager.model", "ASPEED"},
        {"timeZoneName", "false"},
        {"autoDst", "false"},
        {"ntp.location", "manager"},
        {"ntp.layout", "legacy"},
        {"ntp.enabled", "false"},
        {"ntp.primary", "pool.ntp.org"},
        {"ntp.secondary", ""},
        {"ntp.tertiary", ""},
        {"ntp.offset", "+0000"},
        {"ntp.zone", "UTC"},
        {"ntp.dst", "false"},
        {"ntp.autoDst", "false"},
    };

    public final String ip;
    private final Map<String, String> values = new LinkedHashMap<>();

    public BmcState(String ip, Properties settings) {
        this.ip = ip;
        for (String[] d : DEFAULTS) {
            values.put(d[0], d[1]);
        }
        for (String key : settings.stringPropertyNames()) {
            values.put(key, settings.getProperty(key));
        }
    }

    public synchronized String get(String key) { return values.getOrDefault(key, ""); }
    public synchronized void set(String key, String value) { values.put(key, value); }
    public boolean getBool(String key) { String v = get(key); return v.equals("true") || v.equals("on"); }
    public int getInt(String key) { return Integer.decode(get(key).trim()); }

    /** Privilege limit (2, 3 or 4) of a user with this password, or 0 for unknown user or wrong password. */
    public int privilegeOf(String user, String password) {
        for (String entry : get("users").split(",")) {
            String[] f = entry.split(":");
            if (f.length == 3 && f[0].equals(user) && f[1].equals(password)) {
                return Integer.parseInt(f[2]);
            }
        }
        return 0;
    }

    /** The sensors setting as {name, kind (psu|intrusion), state (ok|failed|opened|unknown)}. */
    public synchronized List<String[]> sensors() {
        List<String[]> list = new ArrayList<>();
        for (String entry : get("sensors").split(",")) {
            String[] f = entry.split(":");
            if (f.length == 3) {
                list.add(f);
            }
        }
        return list;
    }
}
