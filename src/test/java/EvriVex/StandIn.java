package EvriVex;

import bmcstandin.BmcStandIn;

import com.velvera.ipmi.IPMIInterfaceConfig;

import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Test helper: starts in-process BMC stand-ins on loopback addresses from 127.0.0.10 up. */
final class StandIn {
    private StandIn() {}

    /** Starts a stand-in on ip with settings given as name, value, name, value ... */
    static BmcStandIn start(String ip, String... settings) throws Exception {
        Properties p = new Properties();
        // Pairs are read only while both halves exist, so a trailing name without a value is
        // dropped: (a, 1, b) sets only a.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        return BmcStandIn.start(ip, p);
    }

    static IPMIInterfaceConfig config(String ip, String user, String password, int privilege) {
        IPMIInterfaceConfig cfg = new IPMIInterfaceConfig();
        cfg.setIp(ip);
        cfg.setUserName(user);
        cfg.setPassword(password);
        cfg.setPrivilege((byte) privilege);
        return cfg;
    }

    /** Polls until the condition holds; false once the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Tested only after the condition fails, so a condition that holds at the deadline
            // still passes. A false result comes at most one 50 ms sleep past millis.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
