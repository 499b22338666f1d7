/*
 * Tests IPMIDateTimeControl and DateTimePanel against BmcStandIn servers set up with NTP settings.
 * The tests cover reading and saving through both OEM layouts and Redfish, failure reporting,
 * display of a bad server name, and the privilege check for an operator login. Controls report
 * progress through DateTimeInterface.updateStatus. Rec records those codes, and each test waits
 * until enough codes have arrived, then compares the whole list. Every started server is kept and
 * stopped after all tests.
 */
package EvriVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmcstandin.BmcStandIn;
import bmcstandin.BmcState;

import com.velvera.redfish.text.NTPConfigurationHelper.NTPAttributes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DateTimeControlTest {
    /**
     * Every BmcStandIn started by any test, so stop() can shut them all down once the class's
     * tests end.
     */
    private static final List<BmcStandIn> standIns = new ArrayList<>();

    /** Records the status codes (4, the progress count, left out) and the last attributes. */
    private static class Rec implements DateTimeInterface {
        /**
         * Copy-on-write, and attrs volatile, because updateStatus may be called on other threads
         * while the test thread reads.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        volatile NTPAttributes attrs;

        @Override
        public void updateStatus(int status, Object obj) {
            if (status != 4) codes.add(status);
            // Any NTPAttributes argument replaces the stored one, whatever the status.
            if (obj instanceof NTPAttributes a) attrs = a;
        }
    }

    @AfterAll
    static void stop() {
        standIns.forEach(BmcStandIn::stop);
    }

    private static BmcState standIn(String ip, String... settings) throws Exception {
        BmcStandIn s = StandIn.start(ip, settings);
        standIns.add(s);
        return s.state;
    }

    /**
     * Each call builds a new control with a new config. The user name is passed as both user and
     * password.
     */
    private static IPMIDateTimeControl control(Rec rec, String ip, String user, int privilege) {
        IPMIDateTimeControl c = new IPMIDateTimeControl(rec);
        c.setConfig(StandIn.config(ip, user, user, privilege));
        return c;
    }

    /**
     * Clears earlier codes, starts the read and waits for two codes. A successful read reports
     * exactly 1 then 0, and attrs then holds what was read.
     */
    private static NTPAttributes read(IPMIDateTimeControl c, Rec rec) throws Exception {
        rec.codes.clear();
        c.getNTPSettings();
        assertTrue(StandIn.waitFor(() -> rec.codes.size() >= 2, 20000), rec.codes::toString);
        assertEquals(List.of(1, 0), rec.codes);
        return rec.attrs;
    }

    private static void save(IPMIDateTimeControl c, Rec rec, NTPAttributes a) throws Exception {
        rec.codes.clear();
        c.setNTPSettings(a);
        // Waits for either 3 or 6 to arrive, then requires exactly 5 followed by 3. A save that
        // ends in 6 fails here, and the message shows the recorded list.
        assertTrue(StandIn.waitFor(() -> rec.codes.contains(3) || rec.codes.contains(6), 30000), rec.codes::toString);
        assertEquals(List.of(5, 3), rec.codes);
    }

    private static void assertRead(NTPAttributes a, boolean enable, String zone, String primary, String secondary, boolean dst) {
        // The five values are compared as one list, so a failure shows all of them together.
        assertEquals(List.of(enable, zone, primary, secondary, dst),
                List.of(a.isNTPEnable(), a.getTimezone(), a.getPrimaryNTPServer(), a.getSecondaryNTPServer(), a.isDaylightSavingTimeEnable()));
    }

    @Test
    void oemReadsBothLayoutsSavesLegacyAndRefusesOperator() throws Exception {
        BmcState legacy = standIn("127.0.0.30", "ntp.offset", "+0800", "ntp.dst", "true", "ntp.secondary", "ntp2.example.com");
        standIn("127.0.0.31", "ntp.layout", "indexed", "ntp.enabled", "true", "ntp.zone", "Asia/Taipei", "ntp.autoDst", "true");
        Rec rec = new Rec();
        IPMIDateTimeControl c = control(rec, "127.0.0.31", "ADMIN", 4);
        NTPAttributes a = read(c, rec);
        // The indexed layout reports a zone name and supports both zone names and auto DST. The
        // primary server is expected although none was given above.
        assertRead(a, true, "Asia/Taipei", "pool.ntp.org", "", true);
        assertTrue(a.isTimezoneCountrySupported() && a.isAutoDstSupported());

        c = control(rec, "127.0.0.30", "ADMIN", 4);
        a = read(c, rec);
        // The legacy layout keeps the zone in offset form and supports no zone names.
        assertRead(a, false, "+0800", "pool.ntp.org", "ntp2.example.com", true);
        assertFalse(a.isTimezoneCountrySupported());
        a.setNTPEnable(true);
        a.setPrimaryNTPServer("10.0.0.5");
        a.setSecondaryNTPServer("ntp.example.org");
        a.setTimezone("-0530");
        a.setDaylightSavingTimeEnable(false);
        save(c, rec, a);
        // The save is checked in the server's own state rather than by reading back through the
        // control. Here the legacy layout receives the offset exactly as it was set.
        assertEquals("true 10.0.0.5 ntp.example.org -0530 false", String.join(" ", legacy.get("ntp.enabled"),
                legacy.get("ntp.primary"), legacy.get("ntp.secondary"), legacy.get("ntp.offset"), legacy.get("ntp.dst")));

        rec.codes.clear();
        // An OPERATOR login with privilege 3 must report only code 7 and none of the read codes.
        control(rec, "127.0.0.30", "OPERATOR", 3).getNTPSettings();
        assertTrue(StandIn.waitFor(() -> !rec.codes.isEmpty(), 10000));
        assertEquals(List.of(7), rec.codes);
    }

    @Test
    void redfishReadsAndSavesOffsetsZoneNamesAndNetworkProtocol() throws Exception {
        BmcState offsets = standIn("127.0.0.32", "board", "X12", "ntp.enabled", "true", "ntp.offset", "+0800",
                "ntp.dst", "true", "ntp.secondary", "ntp2.example.com");
        Rec rec = new Rec();
        IPMIDateTimeControl c = control(rec, "127.0.0.32", "ADMIN", 4);
        NTPAttributes a = read(c, rec);
        // Over Redfish the offset comes back with a colon, and type 1 means offset plus automatic
        // DST.
        assertRead(a, true, "+08:00", "pool.ntp.org", "ntp2.example.com", true);
        assertEquals(1, a.getTimezoneType());
        a.setNTPEnable(false);
        a.setPrimaryNTPServer("10.0.0.7");
        a.setTimezone("-0500");
        a.setDaylightSavingTimeEnable(false);
        save(c, rec, a);
        // The new offset is stored without a colon, in the form it was set.
        assertEquals("false 10.0.0.7 -0500 false", String.join(" ", offsets.get("ntp.enabled"), offsets.get("ntp.primary"),
                offsets.get("ntp.offset"), offsets.get("ntp.dst")));

        BmcState names = standIn("127.0.0.33", "board", "X12", "redfish.version", "1.21.1", "timeZoneName", "true",
                "autoDst", "true", "ntp.location", "oem", "ntp.zone", "Asia/Taipei", "ntp.secondary", "ntp2.example.com");
        c = control(rec, "127.0.0.33", "ADMIN", 4);
        a = read(c, rec);
        assertRead(a, false, "Asia/Taipei", "pool.ntp.org", "ntp2.example.com", false);
        // This server offers zone names and auto DST, so the time-zone type is 2 and a zone name
        // is read.
        assertTrue(a.isTimezoneCountrySupported() && a.isAutoDstSupported() && a.getTimezoneType() == 2);
        a.setNTPEnable(true);
        a.setSecondaryNTPServer("ntp3.example.org");
        a.setTimezone("America/New_York");
        a.setDaylightSavingTimeEnable(true);
        save(c, rec, a);
        assertEquals("true ntp3.example.org America/New_York true", String.join(" ", names.get("ntp.enabled"),
                names.get("ntp.secondary"), names.get("ntp.zone"), names.get("ntp.autoDst")));

        BmcState protocol = standIn("127.0.0.34", "board", "X12", "ntp.location", "protocol", "ntp.tertiary", "ntp3.example.com");
        c = control(rec, "127.0.0.34", "ADMIN", 4);
        a = read(c, rec);
        // No offset was set on this server, so the read gives +00:00. The third server is read
        // from the network-protocol location, and OEM NTP is reported as unsupported.
        assertRead(a, false, "+00:00", "pool.ntp.org", "", false);
        assertEquals("ntp3.example.com", a.getTertiaryNTPServer());
        assertFalse(a.isOemNTPSupported());
        a.setNTPEnable(true);
        a.setTertiaryNTPServer("10.1.1.3");
        a.setTimezone("+0100");
        save(c, rec, a);
        // Saving writes the third server and the offset into the protocol location's state.
        assertEquals("true 10.1.1.3 +0100", String.join(" ", protocol.get("ntp.enabled"), protocol.get("ntp.tertiary"),
                protocol.get("ntp.offset")));

        // OEM NTP without TimeZoneName, saved with the offset as read
        BmcState oemOffset = standIn("127.0.0.37", "board", "X12", "ntp.location", "oem", "ntp.offset", "+0800");
        c = control(rec, "127.0.0.37", "ADMIN", 4);
        a = read(c, rec);
        assertRead(a, false, "+08:00", "pool.ntp.org", "", false);
        a.setNTPEnable(true);
        a.setPrimaryNTPServer("10.0.0.9");
        save(c, rec, a);
        // The offset read as "+08:00" is stored again as "+0800".
        assertEquals("true 10.0.0.9 +0800", String.join(" ", oemOffset.get("ntp.enabled"), oemOffset.get("ntp.primary"),
                oemOffset.get("ntp.offset")));
    }

    @Test
    void aTaskThatThrowsStillReportsItsFailure() throws Exception {
        Rec rec = new Rec();
        // A control with no config: both tasks fail, and each must still report its failure code,
        // 2 for the read and 6 for the save.
        IPMIDateTimeControl c = new IPMIDateTimeControl(rec);
        c.getNTPSettings();
        c.setNTPSettings(null);
        assertTrue(StandIn.waitFor(() -> rec.codes.size() >= 2, 10000), rec.codes::toString);
        assertEquals(List.of(2, 6), rec.codes);
    }

    @Test
    void badServerNameShowsItsErrorAndSaveRefuses() throws Exception {
        // A primary server name containing a space and "!" must be flagged by the panel's error
        // field.
        BmcState st = standIn("127.0.0.35", "ntp.enabled", "true", "ntp.primary", "bad name!",
                "ntp.secondary", "ntp2.example.com");
        DateTimePanel panel = new DateTimePanel(new JPanel());
        JLabel status = new JLabel();
        panel.setLayoutSettings(status);
        panel.setTabListener(action -> {});
        panel.setIPMIConfig(StandIn.config("127.0.0.35", "ADMIN", "ADMIN", 4));
        // The first ErrorStatusTextField, and the first RoundTextField in its container, are taken
        // as the primary server's error text and input field.
        ErrorStatusTextField error = find(panel, ErrorStatusTextField.class).get(0);
        RoundTextField field = find(error.getParent(), RoundTextField.class).get(0);

        panel.refresh();
        assertTrue(StandIn.waitFor(() -> error.isVisible() && "bad name!".equals(field.getText()), 20000));
        assertTrue(error.getText().contains("illegal"));
        List<ToggleSwitch> switches = find(panel, ToggleSwitch.class);
        // The last ToggleSwitch in the panel is taken as the auto-refresh switch.
        ToggleSwitch autoRefresh = switches.get(switches.size() - 1);
        status.setText("");
        // Dispatched on the event thread with a click count of 1, so the switch's own mouse
        // handler flips it and notifies its listeners.
        SwingUtilities.invokeAndWait(() -> autoRefresh.dispatchEvent(new MouseEvent(autoRefresh, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false)));
        // With auto refresh on, the panel reloads without a refresh call, shown by the read-done
        // status text.
        assertTrue(autoRefresh.isActivated() && StandIn.waitFor(() -> "Get NTP settings done".equals(status.getText()), 20000));
        status.setText("");
        // The save must be refused with an error dialog while the bad name is on screen.
        assertEquals("Invalid NTP server setting", saveClosingDialog(panel));
        // the refused save leaves auto refresh polling
        assertTrue(StandIn.waitFor(() -> "Get NTP settings done".equals(status.getText()), 25000), status::getText);

        // Corrects the name in the server state and reloads; the error field must then hide.
        st.set("ntp.primary", "ntp1.example.com");
        panel.refresh();
        assertTrue(StandIn.waitFor(() -> !error.isVisible() && "ntp1.example.com".equals(field.getText()), 20000));
        // null means no dialog opened, so the save went ahead.
        assertNull(saveClosingDialog(panel));
        assertTrue(StandIn.waitFor(() -> "Set NTP settings done".equals(status.getText()), 20000), status::getText);
        panel.stop();
    }

    @Test
    void operatorOpeningTheTabGetsThePrivilegeMessageAndADisabledPanel() throws Exception {
        // A server with no extra settings.
        standIn("127.0.0.36");
        EvriVex frame = new EvriVex();
        List<String> texts = new CopyOnWriteArrayList<>();
        // Records every text the status label takes, since later texts overwrite earlier ones.
        frame.statusLabel.addPropertyChangeListener("text", e -> texts.add(String.valueOf(e.getNewValue())));
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.ipField.setText("127.0.0.36");
                frame.userField.setText("OPERATOR");
                frame.passwordField.setText("OPERATOR");
                frame.loginButton.doClick();
            });
            // Login has finished once the date-time tab exists and the login button is enabled
            // again.
            assertTrue(StandIn.waitFor(() -> frame.dateTimeHolder != null && frame.loginButton.isEnabled(), 20000));
            SwingUtilities.invokeAndWait(() -> frame.tabs.setSelectedComponent(frame.dateTimeHolder));
            assertTrue(StandIn.waitFor(() -> texts.contains("Insufficient privilege to get NTP information"), 10000), texts::toString);
            Thread.sleep(1000); // a reload that skipped the privilege check would report later
            // An empty invokeAndWait returns only after the events queued before it have run, so
            // status changes already posted are in texts.
            SwingUtilities.invokeAndWait(() -> {});
            assertFalse(texts.contains("Get NTP settings done"), texts::toString);
            // All switches in the date-time panel must be disabled for this login.
            assertTrue(find(frame.dateTimePanel, ToggleSwitch.class).stream().noneMatch(Component::isEnabled));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                // Runs in finally, so the window is logged out and disposed even when an assertion
                // fails.
                frame.logout(null);
                frame.dispose();
            });
        }
    }

    /**
     * Runs save(); closes an error dialog it opens and returns the dialog's message (null: none).
     * OK is pressed until save() returns: the dialog resets its value once it is shown.
     */
    private static Object saveClosingDialog(DateTimePanel panel) throws Exception {
        AtomicReference<Object> shown = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // Polls on its own thread because save() runs on the test thread and can block there until
        // its dialog is closed.
        Thread closer = new Thread(() -> {
            try {
                StandIn.waitFor(() -> {
                    for (Window w : Window.getWindows()) {
                        // Any showing JDialog counts, and its first JOptionPane is the one
                        // answered.
                        if (w instanceof JDialog d && d.isShowing()) {
                            JOptionPane pane = find(d, JOptionPane.class).get(0);
                            shown.set(pane.getMessage());
                            // setValue runs on the event thread, which is where the pane's value
                            // must change.
                            SwingUtilities.invokeLater(() -> pane.setValue("OK"));
                            // Keeps polling after pressing OK, so a dialog that is still showing
                            // is answered again.
                            return false;
                        }
                    }
                    // The loop ends once save() has returned and no dialog is showing. Otherwise
                    // the 10-second limit ends it.
                    return done.get();
                }, 10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        closer.start();
        panel.save();
        done.set(true);
        // Waits for the last poll, so a message caught just before save() returned is still
        // reported.
        closer.join();
        return shown.get();
    }

    /**
     * Depth-first search through all descendants in component order; callers that use get(0) take
     * the first match found this way.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // A match that is itself a Container is searched as well.
            if (child instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }
}
