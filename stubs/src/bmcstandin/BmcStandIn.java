// Part of the stand-in BMC (a device: not rebuilt, a plain stand-in used by runs and tests only).
// Starts one stand-in: IPMI on UDP 623 and Redfish on HTTPS 443 of a loopback address.
package bmcstandin;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

public class BmcStandIn {
    public final BmcState state;
    private final IpmiServer ipmi;
    private final RedfishServer redfish;

    private BmcStandIn(String ip, Properties settings) {
        state = new BmcState(ip, settings);
        ipmi = new IpmiServer(state);
        redfish = new RedfishServer(state);
    }

    /** Usage: --ip 127.0.0.2 [--config file.properties] [--key value ...] with the keys of BmcState.DEFAULTS. */
    public static void main(String[] args) throws Exception {
        String ip = "127.0.0.2";
        Properties settings = new Properties();
        for (int i = 0; i < args.length; i += 2) {
            String key = args[i].startsWith("--") ? args[i].substring(2) : "";
            boolean known = Arrays.stream(BmcState.DEFAULTS).anyMatch(d -> d[0].equals(key));
            if (i + 1 == args.length || !(known || key.equals("ip") || key.equals("config"))) {
                System.err.println("usage: BmcStandIn --ip 127.0.0.2 [--config file.properties] [--<setting> <value> ...]");
                System.exit(2);
            }
            if (key.equals("ip")) {
                ip = args[i + 1];
            } else if (key.equals("config")) {
                try (Reader r = new FileReader(args[i + 1])) {
                    settings.load(r);
                }
            } else {
                settings.setProperty(key, args[i + 1]);
            }
        }
        start(ip, settings);
        System.out.println("BMC stand-in listening on " + ip + " (IPMI UDP 623, Redfish HTTPS 443)");
    }

    public static BmcStandIn start(String ip, Properties settings) throws Exception {
        BmcStandIn b = new BmcStandIn(ip, settings);
        b.ipmi.start();
        b.redfish.start();
        return b;
    }

    public void stop() {
        ipmi.stop();
        redfish.stop();
    }
}
