// Part of the stand-in BMC (a device: not rebuilt, a plain stand-in used by runs and tests only).
// Answers the device, chassis, LAN, I2C and OEM requests from the BmcState and changes it on set commands.
package bmcstandin;

import com.velvera.ipmi.ByteUtility;
import com.velvera.ipmi.GlobalDefine.BootDevice;
import com.velvera.ipmi.IPMII2CPMBusCommand;
import com.velvera.ipmi.IPMIMessagingCommand;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;

public class IpmiCommands {
    /** Completion code + reply data for one request. */
    public static byte[] handle(BmcState st, int privilege, int netFn, int cmd, byte[] data) {
        try {
            byte[] r = answer(st, privilege, netFn << 8 | cmd, data);
            if (r != null) {
                return r;
            }
        } catch (RuntimeException e) {
            return cc(0xCC); // request data missing or a setting it cannot use
        }
        byte[] r = IpmiStorageCommands.handle(st, privilege, netFn, cmd, data);
        return r != null ? r : cc(0xC1);
    }

    private static byte[] answer(BmcState st, int privilege, int code, byte[] d) {
        int need = switch (code) {
            case 0x0002, 0x0008, 0x3011, 0x3013 -> 3;
            case 0x0602, 0x0603 -> 4;
            default -> 0;
        };
        if (privilege < need) {
            return cc(0xD4);
        }
        switch (code) {
            case 0x0601: return deviceId(st);
            // Cold Reset and Warm Reset only return success here: nothing restarts and no setting
            // changes, unlike a real BMC, which restarts its controller.
            case 0x0602: case 0x0603: return reply();
            case 0x0637: return guid(st);
            case 0x0652: return masterWriteRead(st, d);
            case 0x0001: return chassisStatus(st);
            case 0x0002: return chassisControl(st, d[0] & 0x0F);
            case 0x0008: return setBootOption(st, d);
            case 0x0009: return getBootOption(st, d[0] & 0x7F);
            case 0x0C02: return lanParameter(st, d);
            case 0x3010: return reply(st.getBool("uid") ? 1 : 0);
            case 0x3011: st.set("uid", d[0] != 0 ? "on" : "off"); return reply();
            case 0x3012: return reply(st.getInt("fan.mode"));
            case 0x3013: return setFanMode(st, d[0] & 0xFF);
            case 0x3014: return reply(st.getInt("fan.capability"));
            case 0x3015: return ascii(st.get("fwBuild"));
            case 0x3016: return ascii(st.get("bios.version"));
            case 0x3017: return ascii(st.get("bios.date").isEmpty() ? "" : LocalDate.parse(st.get("bios.date")).format(ByteUtility.BIOS_DATE));
            case 0x3018: return ascii(st.get("cpld"));
            case 0x3019: return reply(st.getBool("olderBoot") ? 1 : 0);
            default: return null;
        }
    }

    private static byte[] cc(int code) { return new byte[]{(byte) code}; }

    private static byte[] reply(int... values) {
        byte[] r = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            r[i + 1] = (byte) values[i];
        }
        return r;
    }

    private static byte[] ascii(String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[b.length + 1];
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    /** Firmware "01.73.06[.aa[.bb]]": major (decimal), minor (BCD), aux bytes 0, 2 and 3 (hex);
     *  five fields give device revision 2. Additional device support: sensor device, SDR repository. */
    private static byte[] deviceId(BmcState st) {
        String[] f = st.get("firmware").split("\\.");
        int pid = st.getInt("productId");
        int[] r = {0x20, f.length >= 5 ? 2 : 1, Integer.parseInt(f[0]) & 0x7F, Integer.parseInt(f[1], 16), 0x02, 0x03,
            0, 0, 0, pid & 0xFF, pid >> 8 & 0xFF, 0, 0, 0, 0};
        for (int i = 2; i < f.length && i < 5; i++) {
            r[11 + (i == 2 ? 0 : i - 1)] = Integer.parseInt(f[i], 16);
        }
        return reply(Arrays.copyOf(r, f.length > 2 ? 15 : 11));
    }

    /** Serial in the GUID: "SN" and the last two octets of the address in hex. */
    private static byte[] guid(BmcState st) {
        String[] o = st.ip.split("\\.");
        String serial = o.length == 4 ? String.format("SN%02X%02X", Integer.parseInt(o[2]), Integer.parseInt(o[3])) : "SN0000";
        byte[] g = IPMIMessagingCommand.guidFor(st.get("board"), serial);
        byte[] r = new byte[17];
        System.arraycopy(g, 0, r, 1, 16);
        return r;
    }

    /** The CPLDs at IPMII2CPMBusCommand.CPLD_LOCATIONS answer the "cpld" setting's hex fields; others NAK (0x83). */
    private static byte[] masterWriteRead(BmcState st, byte[] d) {
        for (int[] at : IPMII2CPMBusCommand.CPLD_LOCATIONS) {
            if ((d[0] & 0xFF) == at[0] && (d[1] & 0xFF) == at[1] && d.length == 4 && (d[3] & 0xFF) == at[2]) {
                String[] f = st.get("cpld").split("\\.");
                byte[] r = new byte[1 + (d[2] & 0xFF)];
                for (int i = 0; i < f.length && i + 1 < r.length; i++) {
                    r[i + 1] = (byte) Integer.parseInt(f[i], 16);
                }
                return r;
            }
        }
        return cc(0x83);
    }

    /** Power restore policy "previous"; chassis identify supported, indefinitely on while the UID is lit. */
    private static byte[] chassisStatus(BmcState st) {
        boolean opened = st.sensors().stream().anyMatch(s -> s[1].equals("intrusion") && s[2].equals("opened"));
        return reply((st.getBool("power") ? 1 : 0) | 0x20, 0, (opened ? 1 : 0) | 0x40 | (st.getBool("uid") ? 0x20 : 0));
    }

    private static byte[] chassisControl(BmcState st, int action) {
        switch (action) {
            // Soft shutdown (5) turns power off at once here, just as power down (0) does; a real
            // chassis asks the operating system to shut down through ACPI, and the machine may
            // stay on.
            case 0: case 5: st.set("power", "off"); return reply();
            case 1: st.set("power", "on"); return reply();
            // Power cycle (2) and hard reset (3) succeed without touching the power setting, so
            // the state never shows the off period that real hardware goes through.
            case 2: case 3: return reply();
            default: return cc(0xCC);
        }
    }

    private static byte[] getBootOption(BmcState st, int parameter) {
        if (parameter == 5) {
            BootDevice b = BootDevice.values()[st.getInt("boot")];
            return reply(1, 5, b == BootDevice.NONE ? 0 : 0x80 | (b.efi ? 0x20 : 0), b.selector << 2, 0, 0, 0);
        }
        return parameter == 0 ? reply(1, 0, 0) : cc(0x80);
    }

    /** Parameter 5 sets the boot device; 0 (set in progress), 3 (valid bit clearing) and 4 (acknowledge) are accepted. */
    private static byte[] setBootOption(BmcState st, byte[] d) {
        int parameter = d[0] & 0x7F;
        if (parameter == 5) {
            BootDevice b = (d[1] & 0x80) == 0 ? BootDevice.NONE : BootDevice.of((d[2] >> 2) & 0x0F, (d[1] & 0x20) != 0);
            if (b == null) {
                return cc(0xCC);
            }
            st.set("boot", String.valueOf(b.ordinal()));
            return reply();
        }
        return parameter == 0 || parameter == 3 || parameter == 4 ? reply() : cc(0x80);
    }

    /** Parameter 5 (MAC address) only. */
    private static byte[] lanParameter(BmcState st, byte[] d) {
        if ((d[0] & 0x80) != 0) {
            return reply(0x11);
        }
        if (d[1] != 5) {
            return cc(0x80);
        }
        String[] m = st.get("mac").split(":");
        int[] r = new int[7];
        r[0] = 0x11;
        for (int i = 0; i < 6; i++) {
            r[i + 1] = Integer.parseInt(m[i], 16);
        }
        return reply(r);
    }

    /** Refuses (0xCC) a mode whose bit in fan.capability is not set. */
    private static byte[] setFanMode(BmcState st, int mode) {
        if (mode > 7 || (st.getInt("fan.capability") >> mode & 1) == 0) {
            return cc(0xCC);
        }
        st.set("fan.mode", String.valueOf(mode));
        return reply();
    }
}
