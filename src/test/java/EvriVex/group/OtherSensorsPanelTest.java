package EvriVex.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bmcstandin.BmcStandIn;

import com.velvera.ipmi.group.Host;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class OtherSensorsPanelTest {
    static final String OPENED = "PS1 Status:psu:ok,Chassis Intru:intrusion:opened";
    static final String FAILED = "PS1 Status:psu:failed,PS2 Status:psu:unknown,Chassis Intru:intrusion:ok";
    static BmcStandIn opened, failed;
    static JFrame frame;
    static OtherSensorsPanel panel;
    static final JTextArea hosts = new JTextArea();
    static final JTextField loginID = new JTextField();
    static final JPasswordField password = new JPasswordField();
    /** Texts of the option panes the watcher has answered (Yes / OK). */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    static Thread watcher;

    @BeforeAll
    static void start() throws Exception {
        opened = BmcStandIn.start("127.0.0.40", new Properties());
        failed = BmcStandIn.start("127.0.0.41", new Properties());
        SwingUtilities.invokeAndWait(() -> {
            panel = new OtherSensorsPanel();
            panel.setHostFields(hosts, loginID, password);
            frame = new JFrame();
            frame.add(panel);
            frame.setSize(800, 400);
            frame.setVisible(true);
        });
        watcher = new Thread(() -> {
            // An identity set records each pane's message once, though the watcher keeps answering
            // that pane every 50 ms until it closes.
            Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            while (!Thread.interrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                            && d.getContentPane().getComponent(0) instanceof JOptionPane p) {
                        if (seen.add(p)) messages.add(String.valueOf(p.getMessage()));
                        // Setting the value on the event thread closes the option pane's dialog,
                        // acting as Yes for a confirmation and as OK for a plain message.
                        SwingUtilities.invokeLater(() -> p.setValue(JOptionPane.YES_OPTION));
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    @AfterAll
    static void stop() {
        // The interrupt ends the watcher at its next loop test or sleep.
        watcher.interrupt();
        frame.dispose();
        opened.stop();
        failed.stop();
    }

    @BeforeEach
    void reset() {
        opened.state.set("sensors", OPENED);
        failed.state.set("sensors", FAILED);
        // Spaces and blank lines in the list still give just the two hosts, as the rows show.
        hosts.setText("127.0.0.40\n 127.0.0.41 \n\n");
        loginID.setText("ADMIN");
        password.setText("ADMIN");
        messages.clear();
    }

    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < panel.ts.getRowCount(); r++) {
            rows.add(panel.ts.getValueAt(r, 0) + " " + panel.ts.getValueAt(r, 2) + " " + panel.ts.getValueAt(r, 3));
        }
        return rows;
    }

    /** On the event thread, which paints with the same renderer component. */
    static Color foreground(int row) throws Exception {
        Color[] c = new Color[1];
        // prepareRenderer sets the one shared component up for this cell, so its colour is read at
        // once on the event thread, before another cell reuses it.
        SwingUtilities.invokeAndWait(() -> c[0] = panel.jTable.prepareRenderer(panel.jTable.getCellRenderer(row, 3), row, 3).getForeground());
        return c[0];
    }

    @Test
    void getListsPowerSuppliesAndIntrusionOfEachHost() throws Exception {
        panel.doQuery();
        // Each kind and state gives a fixed text: psu ok, failed and unknown, then intrusion
        // opened and ok, in host order.
        assertEquals(List.of("127.0.0.40 PS1 Status Power supply OK", "127.0.0.40 Chassis Intru Chassis opened!",
                "127.0.0.41 PS1 Status Power supply failed!", "127.0.0.41 PS2 Status Power supply state unknown!",
                "127.0.0.41 Chassis Intru Chassis OK"), rows());
        // The number in brackets is the row count, 5 here.
        assertTrue(panel.jLastUpdateLabel.getText().matches("Last update: [0-9/]+ [0-9:]+ \\(5\\)"), panel.jLastUpdateLabel.getText());
        // Row 1, the opened intrusion, is red; the OK supply in row 0 is not.
        assertEquals(Color.red, foreground(1));
        assertNotEquals(Color.red, foreground(0));
        assertEquals(List.of(), messages);
    }

    @Test
    void clearChassisIntrusionRunsOnTheOpenedHostOnly() throws Exception {
        panel.doQuery();
        List<String> cleared = new CopyOnWriteArrayList<>();
        // The panel notifies a Host for each host the clear ran on; any other argument is ignored.
        panel.hostManager.addObserver((o, arg) -> {
            if (arg instanceof Host h) cleared.add(h.getIp());
        });
        panel.jClrintButton_actionPerformed(null);
        // Waits up to 10 s for the button to be enabled again, which marks the clear's end; a
        // timeout is caught by the asserts below.
        for (long end = System.currentTimeMillis() + 10000; !panel.jClrintButton.isEnabled() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertEquals(List.of("127.0.0.40"), cleared);
        assertEquals(List.of("Are you sure you want to clear chassis intrusion?", "Chassis intrusion has been cleared successfully."), messages);
        assertEquals("PS1 Status:psu:ok,Chassis Intru:intrusion:ok", opened.state.get("sensors"));
        panel.doQuery();
        assertTrue(rows().contains("127.0.0.40 Chassis Intru Chassis OK"), rows().toString());
    }

    @Test
    void missingFieldsStopTheQueryAndAFailedLoginIsReported() {
        panel.jLastUpdateLabel.setText("before");
        // A blank host list, then an empty login ID, each stop with a message and leave the
        // last-update label untouched.
        hosts.setText(" \n");
        panel.doQuery();
        hosts.setText("127.0.0.40");
        loginID.setText("");
        panel.doQuery();
        assertEquals(List.of("Please enter the host list.", "Please enter the login ID."), messages);
        assertEquals("before", panel.jLastUpdateLabel.getText());

        loginID.setText("ADMIN");
        password.setText("WRONG");
        panel.doQuery();
        // The failed-login message names the host on a second line.
        assertEquals("Login failed\n127.0.0.40", messages.get(2));
    }
}
