package EvriVex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmcstandin.BmcStandIn;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessagingCommand;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Device tab jobs through IPMIDeviceControl (and IPMIDeviceView) against a stand-in before X12 and one of X12. */
class DeviceControlTest {
    static final String X11 = "127.0.0.20", X12 = "127.0.0.21";
    static BmcStandIn x11, x12;

    /** The listener as the view is: records each event with its data. */
    static class Recorder implements IPMIDeviceControlInterface {
        /**
         * Each entry holds the event code at index 0 and the event data after it. updateState and
         * take both lock the Recorder, so an event added while take scans is never lost or
         * half-seen.
         */
        final List<Integer[]> events = new ArrayList<>();

        public synchronized void updateState(int event, Integer... data) {
            // The code goes first, so updateState(5, 1) stores {5, 1}.
            Integer[] e = new Integer[data.length + 1];
            e[0] = event;
            System.arraycopy(data, 0, e, 1, data.length);
            events.add(e);
        }

        /** Data of the first event with this code not yet taken (removes it); fails after 15 s. */
        Integer[] take(int event) throws InterruptedException {
            // A one-element array lets the polled lambda hand the match back out.
            Integer[][] found = new Integer[1][];
            assertTrue(StandIn.waitFor(() -> {
                synchronized (this) {
                    for (Integer[] e : events) {
                        // Comparing an Integer with an int unboxes it, so values are compared.
                        // Scanning from the front means two events with one code are taken in
                        // arrival order.
                        if (e[0] == event) {
                            // The return right after the removal ends the loop, so the iterator
                            // never steps over the changed list.
                            events.remove(e);
                            // Strips the code, so {5, 1} gives {1}.
                            found[0] = java.util.Arrays.copyOfRange(e, 1, e.length);
                            return true;
                        }
                    }
                    return false;
                }
            }, 15000), "event " + event);
            return found[0];
        }
    }

    static IPMIDeviceControl control(String ip, Recorder r) {
        return new IPMIDeviceControl(StandIn.config(ip, "ADMIN", "ADMIN", 4), r);
    }

    @BeforeAll
    static void start() throws Exception {
        x11 = StandIn.start(X11);
        x12 = StandIn.start(X12, "board", "X12", "redfish.version", "1.21.1", "productId", "0x1001", "olderBoot", "true");
    }

    @AfterAll
    static void stop() {
        x11.stop();
        x12.stop();
    }

    @Test
    void informationAndPowerState() throws Exception {
        Recorder r = new Recorder();
        IPMIInterfaceConfig cfg = StandIn.config(X11, "ADMIN", "ADMIN", 4);
        IPMIDeviceControl c = new IPMIDeviceControl(cfg, r);
        // Event 0 marks the end of the read, so the profile is only inspected after it.
        c.getSystemInformation();
        r.take(0);
        IPMIDeviceProfile p = c.getDeviceProfile();
        assertEquals("01.73.06", p.getBmcFwVersion());
        assertEquals("2024/03/15", p.getBmcFwBuildTime());
        assertEquals("2.0", p.getIpmiVersion());
        assertEquals("1.11.0", p.getRedfishVersion());
        assertEquals("ASPEED", p.getBmcModelName());
        assertEquals("X11-1S", p.getBoardModelName());
        assertEquals("0c:c4:7a:00:00:01", p.getBmcMacAddress().toLowerCase());
        assertEquals("3.4", p.getBiosFwVersion());
        assertEquals("2023/11/20", p.getBiosFwBuildTime());
        assertEquals("F1.02.0E", p.getCpldVersion());
        assertEquals("SN0014", p.getBmcGUID());
        assertTrue(p.isPowerState());

        Recorder r12 = new Recorder();
        IPMIDeviceControl c12 = control(X12, r12);
        c12.getSystemInformation();
        r12.take(0);
        IPMIDeviceProfile p12 = c12.getDeviceProfile();
        // X12 shows its redfish.version setting and an X12-2S board name, while the CPLD stays at
        // the default.
        assertEquals("1.21.1", p12.getRedfishVersion());
        assertEquals("F1.02.0E", p12.getCpldVersion());
        assertEquals("X12-2S", p12.getBoardModelName());

        // Power down, then up: the stand-in's chassis follows and a reload reads it through setPowerState.
        c.setChassisPowerState(1);
        assertArrayEquals(new Integer[] {1}, r.take(5));
        assertEquals("off", x11.state.get("power"));
        // p is the profile obtained earlier, yet it follows this reload, so the control updates
        // that same object rather than handing out a new one.
        c.getChassisPowerState();
        r.take(0);
        assertFalse(p.isPowerState());
        c.setChassisPowerState(0);
        assertArrayEquals(new Integer[] {0}, r.take(5));
        assertEquals("on", x11.state.get("power"));
        c.getChassisPowerState();
        r.take(0);
        assertTrue(p.isPowerState());

        // A session that fails leaves the power state off, not the last "on".
        cfg.setPassword("wrong");
        c.setChassisPowerState(1);
        r.take(2);
        assertFalse(p.isPowerState());
        assertEquals("on", x11.state.get("power"));
    }

    @Test
    void uidOverOemAndRedfish() throws Exception {
        Recorder r = new Recorder(), r12 = new Recorder();
        IPMIDeviceControl c = control(X11, r), c12 = control(X12, r12);
        // On, then off, so the UID ends as the default had it.
        for (boolean on : new boolean[] {true, false}) {
            c.setUidMode(on);
            c12.setUidModeRedfish(on);
            // Event 7 carries the requested mode and 1, e.g. {1, 1} for on, on both the OEM and
            // the Redfish path.
            Integer[] done = {on ? 1 : 0, 1};
            assertArrayEquals(done, r.take(7));
            assertArrayEquals(done, r12.take(7));
            assertEquals(on ? "on" : "off", x11.state.get("uid"));
            assertEquals(on ? "on" : "off", x12.state.get("uid"));
            c.getUidMode();
            c12.getUidModeRedfish();
            assertArrayEquals(new Integer[] {on ? 1 : 0}, r.take(6));
            assertArrayEquals(new Integer[] {on ? 1 : 0}, r12.take(6));
        }
    }

    @Test
    void fanModeOverOemAndRedfish() throws Exception {
        Recorder r = new Recorder(), r12 = new Recorder();
        IPMIDeviceControl c = control(X11, r), c12 = control(X12, r12);
        c.getFanCapability();
        c12.getFanCapabilityRedfish();
        // Both paths pass the fan.capability setting unchanged as the event 9 data.
        assertArrayEquals(new Integer[] {0x1D}, r.take(9));
        assertArrayEquals(new Integer[] {0x1D}, r12.take(9));
        c.setFanSpeed(2);
        c12.setFanSpeedRedfish(4);
        // Event 11 with 1 means the set was accepted; the mode lands in fan.mode, and event 10
        // reads it back.
        assertArrayEquals(new Integer[] {1}, r.take(11));
        assertArrayEquals(new Integer[] {1}, r12.take(11));
        assertEquals("2", x11.state.get("fan.mode"));
        assertEquals("4", x12.state.get("fan.mode"));
        c.getFanSpeed();
        c12.getFanSpeedRedfish();
        assertArrayEquals(new Integer[] {2}, r.take(10));
        assertArrayEquals(new Integer[] {4}, r12.take(10));
        // FullSpeed (1) is outside the capability: refused, the mode stays.
        c.setFanSpeed(1);
        c12.setFanSpeedRedfish(1);
        // The refusal also arrives as event 11, with 0.
        assertArrayEquals(new Integer[] {0}, r.take(11));
        assertArrayEquals(new Integer[] {0}, r12.take(11));
        assertEquals("2", x11.state.get("fan.mode"));
        assertEquals("4", x12.state.get("fan.mode"));
    }

    @Test
    void nextBootDevice() throws Exception {
        // X12's stand-in has the older boot order, which knows no EFI devices.
        Recorder r = new Recorder(), r12 = new Recorder();
        IPMIDeviceControl c = control(X11, r), c12 = control(X12, r12);
        c.setBootOption(14);
        c12.setBootOption(3);
        // Event 14 carries 1 and the requested option, and event 13 reads the option back.
        assertArrayEquals(new Integer[] {1, 14}, r.take(14));
        assertArrayEquals(new Integer[] {1, 3}, r12.take(14));
        assertEquals("14", x11.state.get("boot"));
        assertEquals("3", x12.state.get("boot"));
        c.getBootOption();
        c12.getBootOption();
        assertArrayEquals(new Integer[] {14}, r.take(13));
        assertArrayEquals(new Integer[] {3}, r12.take(13));
        // On the older order, 14 fails with event 2, and boot stays at 3.
        c12.setBootOption(14);
        r12.take(2);
        assertEquals("3", x12.state.get("boot"));
    }

    @Test
    void viewLocksFanUidBootBelowOperator() throws Exception {
        for (String user : new String[] {"USER", "ADMIN"}) {
            // A fresh view per user; the status label handed to init shows "done" once the reload
            // finishes.
            IPMIDeviceView view = new IPMIDeviceView(a -> {});
            JLabel status = new JLabel();
            byte level = (byte) x11.state.privilegeOf(user, user);
            view.init(new CSession(X11, user, user, level, IPMIMessagingCommand.guidFor("X11", "SN0014")), status);
            view.reload(true);
            assertTrue(StandIn.waitFor(() -> "done".equals(status.getText()), 15000));
            // Fan and boot "Set" and UID "On": all locked for privilege 2, all open (once read) for 4.
            List<AbstractButton> controls = buttons(view, new ArrayList<>());
            assertEquals(3, controls.size());
            // Polled rather than checked once, because the buttons settle only after their values
            // have been read.
            assertTrue(StandIn.waitFor(() -> controls.stream().allMatch(b -> b.isEnabled() == (level == 4)), 15000), user);
        }
    }

    /**
     * Depth-first walk over the component tree. A button labelled Set or On is collected and not
     * searched further; any other container is searched.
     */
    static List<AbstractButton> buttons(Container c, List<AbstractButton> found) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton b && (b.getText().equals("Set") || b.getText().equals("On"))) {
                found.add(b);
            } else if (k instanceof Container sub) {
                buttons(sub, found);
            }
        }
        return found;
    }
}
