package EvriVex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmcstandin.BmcStandIn;

import com.velvera.ipmi.IPMIMessagingCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainWindowTest {
    static final String IP = "127.0.0.10";
    static BmcStandIn standIn;
    static EvriVex frame;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start(IP);
        EvriVex.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> frame = EvriVex.getInstance());
    }

    @AfterAll
    static void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.logout(null);
            frame.dispose();
        });
        standIn.stop();
    }

    /** Fills the login row, presses Login and waits until the login has ended. */
    static void login(String ip, String user, String password) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.ipField.setText(ip);
            frame.userField.setText(user);
            frame.passwordField.setText(password);
            frame.loginButton.doClick();
        });
        // The button coming back enabled is taken as the end of the login, whatever its outcome.
        assertTrue(StandIn.waitFor(() -> frame.loginButton.isEnabled(), 20000));
        // An empty task flushes the event queue, so updates the login queued there land before the
        // caller inspects the frame.
        SwingUtilities.invokeAndWait(() -> {});
    }

    static List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < frame.tabs.getTabCount(); i++) titles.add(frame.tabs.getTitleAt(i));
        return titles;
    }

    @Test
    void adminLoginShowsTheBmcTabsAndABmcResetReturnsToTheLoginRow() throws Exception {
        List<String> texts = new CopyOnWriteArrayList<>();
        // Records every status text, since later texts overwrite the ones the test waits for.
        frame.statusLabel.addPropertyChangeListener("text", e -> texts.add(String.valueOf(e.getNewValue())));
        login(IP, "ADMIN", "ADMIN");
        // Group is always last, and it is the only tab when no session is open.
        assertEquals(List.of("Device", "Date and Time", "BMC Firmware", "Group"), tabTitles());
        assertEquals(4, frame.session.MaxLevel[0]);
        assertArrayEquals(IPMIMessagingCommand.guidFor("X11", "SN000A"), frame.session.guid);
        assertTrue(frame.deviceView != null && frame.dateTimePanel != null && frame.firmwarePanel != null);

        // Reset once the first loads are over (just after a Device poll), so only the reset's own effects follow it.
        assertTrue(StandIn.waitFor(() -> texts.contains("Get NTP settings done") && frame.statusLabel.getText().equals("done"), 15000), texts::toString);
        EvriVex.getInstance().closeActivatelySession();
        // The reset should drop the session and leave only the Group tab within 5 s.
        assertTrue(StandIn.waitFor(() -> frame.session == null && frame.tabs.getTabCount() == 1, 5000));
        // The pause lets any late status updates arrive, so the check below sees the final text.
        Thread.sleep(2000);
        assertEquals("The BMC was reset; the session was closed. Log in again.", frame.statusLabel.getText(), texts::toString);
        assertNull(frame.deviceView);
    }

    @Test
    void operatorGetsLevelThreeAndFailedLoginsOpenNoTab() throws Exception {
        login(IP, "OPERATOR", "OPERATOR");
        assertEquals(3, frame.session.MaxLevel[0]);
        // OPERATOR, at level 3, also gets all four tabs.
        assertEquals(4, frame.tabs.getTabCount());

        login(IP, "ADMIN", "WRONG");
        // A wrong password or an empty IP leaves only Group and no session; the status text tells
        // the two apart.
        assertEquals(List.of("Group"), tabTitles());
        assertNull(frame.session);
        assertTrue(frame.statusLabel.getText().contains("failed"), frame.statusLabel.getText());

        login("", "ADMIN", "ADMIN");
        assertEquals(List.of("Group"), tabTitles());
        assertNull(frame.session);
        assertTrue(frame.statusLabel.getText().startsWith("Enter"), frame.statusLabel.getText());
    }
}
