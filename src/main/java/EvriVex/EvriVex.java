/*
 * Builds the application window and runs the login. login() checks the login row, logs out any
 * earlier session and calls openSession on a SwingWorker. On success, showSession builds the
 * Device, Date and Time and BMC Firmware tabs for the granted privilege and starts their first
 * reads. The window routes toolbar presses to the selected tab, and turns toolbarStatus codes into
 * button and cursor changes on the event thread. logout tears the per-login tabs down, and
 * closeActivatelySession queues it from any thread. The Group tab and its inputs are built once
 * and survive every login and logout.
 */
package EvriVex;

import EvriVex.group.OtherSensorsPanel;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.SessionControllerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The main window: toolbar and login row, the Device, Date and Time and BMC Firmware tabs of the
 * logged-in BMC, the Group tab, and the status line. Run with -debug to print the stack traces of failures.
 */
@SuppressWarnings("serial")
public class EvriVex extends JFrame implements ComboTabListener {
	/**
	 * Action codes shared with the tabs; they are also the second value of a (3, action, flag)
	 * toolbarStatus call.
	 */
	public static final int REFRESH = 4;
	public static final int SAVE = 5;
	/**
	 * Indexed by privilege level. openSession yields only 2 to 4, so the empty entries at 0 and 1
	 * are never shown here.
	 */
	private static final String[] PRIVILEGES = { "", "", "User", "Operator", "Administrator" };
	public static boolean DEBUG;
	/**
	 * The last window constructed; getInstance returns null until main's queued task has built it.
	 */
	public static EvriVex instance;

	public final JTextField ipField = new JTextField(12);
	public final JTextField userField = new JTextField(8);
	public final JPasswordField passwordField = new JPasswordField(8);
	public final JButton loginButton = new JButton("Login");
	public final JButton refreshButton = new JButton("Refresh");
	public final JButton saveButton = new JButton("Save");
	public final JTabbedPane tabs = new JTabbedPane();
	public final JLabel statusLabel = new JLabel(" ");
	/**
	 * The Group tab's inputs. setHostFields hands them to groupPanel, and they stay in place
	 * across logins.
	 */
	public final JTextArea groupHosts = new JTextArea(10, 16);
	public final JTextField groupLoginID = new JTextField(10);
	public final JPasswordField groupPassword = new JPasswordField(10);
	public final OtherSensorsPanel groupPanel = new OtherSensorsPanel();

	/** The login and the tabs made for it; all null while logged out. */
	public volatile CSession session;
	/**
	 * showSession creates these for each login and logout nulls them. The tab listener and
	 * toolbarAction compare the selected tab against them, so while logged out nothing matches.
	 */
	public IPMIDeviceView deviceView;
	public DateTimePanel dateTimePanel;
	public JPanel dateTimeHolder;
	public FlashFirmwarePanel firmwarePanel;
	/** The Date and Time panel whose setIPMIConfig has returned; only it reloads on a tab change. */
	private volatile DateTimePanel configuredDateTimePanel;

	public static EvriVex getInstance() {
		return instance;
	}

	public static void main(String[] args) {
		// Any argument equal to -debug turns on stack traces; every other argument is ignored.
		DEBUG = Arrays.asList(args).contains("-debug");
		// The window is built and shown on the event thread, as Swing requires.
		SwingUtilities.invokeLater(() -> new EvriVex().setVisible(true));
	}

	public EvriVex() {
		super("EvriVex");
		instance = this;
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(refreshButton);
		top.add(saveButton);
		top.add(Box.createHorizontalStrut(20));
		top.add(new JLabel("BMC IP"));
		top.add(ipField);
		top.add(new JLabel("User"));
		top.add(userField);
		top.add(new JLabel("Password"));
		top.add(passwordField);
		top.add(loginButton);
		refreshButton.addActionListener(e -> toolbarAction(REFRESH));
		saveButton.addActionListener(e -> toolbarAction(SAVE));
		loginButton.addActionListener(e -> login());
		// The Device tab polls only while shown (its reloads share the status line and toolbar
		// buttons); the Date and Time tab reloads when shown, so the status line speaks of it, once
		// its first load has the BMC's config (the login thread's own refresh covers it until then).
		tabs.addChangeListener(e -> {
			if (deviceView != null && tabs.getSelectedComponent() == deviceView) deviceView.startTimer();
			else if (deviceView != null) deviceView.stopTimer();
			// The identity check skips the reload while the first load's thread has not yet
			// finished setIPMIConfig.
			if (dateTimePanel != null && dateTimePanel == configuredDateTimePanel && tabs.getSelectedComponent() == dateTimeHolder) dateTimePanel.refresh();
		});
		// Pressing Enter in any field of the window presses Login.
		getRootPane().setDefaultButton(loginButton);

		JPanel fields = new JPanel(new GridLayout(0, 1));
		fields.add(new JLabel("Login ID"));
		fields.add(groupLoginID);
		fields.add(new JLabel("Password"));
		fields.add(groupPassword);
		JPanel hosts = new JPanel(new BorderLayout());
		hosts.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		hosts.add(new JLabel("Hosts (one address a line)"), BorderLayout.NORTH);
		hosts.add(new JScrollPane(groupHosts), BorderLayout.CENTER);
		hosts.add(fields, BorderLayout.SOUTH);
		JPanel group = new JPanel(new BorderLayout());
		group.add(hosts, BorderLayout.WEST);
		group.add(groupPanel, BorderLayout.CENTER);
		groupPanel.setHostFields(groupHosts, groupLoginID, groupPassword);
		tabs.addTab("Group", group);

		statusLabel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		add(top, BorderLayout.NORTH);
		add(tabs, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(1024, 760);
		setLocationRelativeTo(null);
	}

	/** Logs in with the login row off the event thread; on success the BMC's tabs appear. */
	private void login() {
		// The address and user name are trimmed; the password is taken as typed, spaces included.
		String ip = ipField.getText().trim(), user = userField.getText().trim();
		String password = new String(passwordField.getPassword());
		if (ip.isEmpty() || user.isEmpty() || password.isEmpty()) {
			statusLabel.setText("Enter the BMC address, user name and password");
			return;
		}
		// Any earlier login is torn down first, so its tabs and polling never overlap the new
		// attempt.
		logout(null);
		// Login stays disabled until done(), so a second click cannot start a parallel login.
		loginButton.setEnabled(false);
		statusLabel.setText("Logging in to " + ip + " ...");
		new SwingWorker<CSession, Void>() {
			@Override
			protected CSession doInBackground() {
				// The network calls run off the event thread; done() then runs back on it.
				return openSession(ip, user, password);
			}

			@Override
			protected void done() {
				loginButton.setEnabled(true);
				CSession s = null;
				try {
					// get() rethrows a failure inside openSession, and it is treated like a null
					// result, that is, a failed login.
					s = get();
				} catch (Exception e) {
					if (DEBUG) e.printStackTrace();
				}
				if (s == null) statusLabel.setText("Login to " + ip + " failed");
				else showSession(s);
			}
		}.execute();
	}

	/** Opens a session at the highest privilege the BMC grants (4, 3 or 2) and reads the GUID in it; null if none opens. */
	public static CSession openSession(String ip, String user, String password) {
		IPMIInterfaceConfig cfg = config(ip, user, password, (byte) 4);
		// Tries 4, then 3, then 2, and the first level at which a session opens wins. For example,
		// an operator account refused at 4 returns with level 3.
		for (byte level = 4; level >= 2; level--) {
			cfg.setPrivilege(level);
			// A fresh command object for each attempt; only the one whose session opened is asked
			// for the GUID.
			IPMIMessagingCommand cmd = new IPMIMessagingCommand(null);
			ISessionController controller = SessionControllerFactory.createSessionControllerWithRetry(cfg, cmd, 1);
			if (controller != null) {
				byte[] guid = cmd.getSystemGUID();
				// The session is closed before returning; CSession keeps only what showSession
				// needs to build new configs.
				controller.closeSession();
				return new CSession(ip, user, password, level, guid);
			}
		}
		// Reached when every level from 4 down to 2 was refused or the host did not answer.
		return null;
	}

	private static IPMIInterfaceConfig config(String ip, String user, String password, byte privilege) {
		IPMIInterfaceConfig cfg = new IPMIInterfaceConfig();
		cfg.setIp(ip);
		cfg.setUserName(user);
		cfg.setPassword(password);
		cfg.setPrivilege(privilege);
		return cfg;
	}

	private void showSession(CSession s) {
		session = s;
		deviceView = new IPMIDeviceView(this);
		// The device tab shares the window's status line.
		deviceView.init(s, statusLabel);
		dateTimeHolder = new JPanel(new BorderLayout());
		dateTimePanel = new DateTimePanel(dateTimeHolder);
		// Placed at NORTH so the panel keeps its preferred height instead of stretching over the
		// whole tab.
		dateTimeHolder.add(dateTimePanel, BorderLayout.NORTH);
		dateTimePanel.setLayoutSettings(statusLabel);
		dateTimePanel.setTabListener(this);
		firmwarePanel = new FlashFirmwarePanel(s);
		// Inserted at indexes 0 to 2, ahead of Group, so Group always stays last.
		tabs.insertTab("Device", null, deviceView, null, 0);
		tabs.insertTab("Date and Time", null, dateTimeHolder, null, 1);
		tabs.insertTab("BMC Firmware", null, firmwarePanel, null, 2);
		// The Device tab is shown first and starts polling right away.
		tabs.setSelectedIndex(0);
		// Shows the granted level by name; for example, MaxLevel 3 reads "Operator".
		statusLabel.setText("Logged in to " + s.SIP + " as " + s.userID + " (" + PRIVILEGES[s.MaxLevel[0]] + ")");
		deviceView.startTimer();
		// setIPMIConfig reads the GUID over the network, so the first load starts off the event thread
		DateTimePanel dtp = dateTimePanel;
		// The panel's config uses the level granted at login rather than 4, so it asks for no more
		// than the BMC allowed.
		IPMIInterfaceConfig cfg = config(s.SIP, s.userID, s.getPasswordStr(), s.MaxLevel[0]);
		new Thread(() -> {
			dtp.setIPMIConfig(cfg);
			// The panel is marked only after setIPMIConfig returns, and the refresh below then
			// performs its first load.
			configuredDateTimePanel = dtp;
			dtp.refresh();
		}).start();
	}

	/** Stops polling, removes the logged-in tabs and shows the message (if any) in the status line. */
	public void logout(String message) {
		// Polling stops before the components are removed, so no timer runs against a removed tab.
		if (deviceView != null) deviceView.stopTimer();
		if (dateTimePanel != null) dateTimePanel.stopTimer();
		// The fields are cleared first, so the tab changes that the removals make reload nothing.
		Component[] shown = { deviceView, dateTimeHolder, firmwarePanel };
		session = null;
		deviceView = null;
		dateTimePanel = null;
		dateTimeHolder = null;
		firmwarePanel = null;
		for (Component c : shown) {
			if (c != null) tabs.remove(c);
		}
		// Re-enables Refresh and Save and restores the cursor, in case a tab was left busy.
		toolbarStatus(0);
		// A null message leaves the status line untouched; login() relies on this while it writes
		// its own text.
		if (message != null) statusLabel.setText(message);
	}

	/** The BMC was reset: stop polling, drop the login and go back to the login row. */
	public void closeActivatelySession() {
		// Queued so that a tab's worker thread can call it; logout then runs on the event thread.
		SwingUtilities.invokeLater(() -> logout("The BMC was reset; the session was closed. Log in again."));
	}

	@Override
	public void toolbarAction(int actionType) {
		Component tab = tabs.getSelectedComponent();
		// Only the Device and Date and Time tabs react; presses on other tabs, or while logged
		// out, do nothing.
		if (actionType == REFRESH && tab == deviceView) deviceView.toolbarAction(REFRESH);
		else if (actionType == REFRESH && tab == dateTimeHolder) dateTimePanel.refresh();
		else if (actionType == SAVE && tab == dateTimeHolder) dateTimePanel.save();
	}

	/** Queued on the event thread in call order, since the tabs call it from their worker threads. */
	@Override
	public void toolbarStatus(int... status) {
		// An empty call carries no code, so it is dropped.
		if (status.length == 0) return;
		SwingUtilities.invokeLater(() -> {
			if (status[0] == 0) {
				refreshButton.setEnabled(true);
				saveButton.setEnabled(true);
				setCursor(Cursor.getDefaultCursor());
			} else if (status[0] == 1) {
				refreshButton.setEnabled(false);
				saveButton.setEnabled(false);
			} else if (status[0] == 2) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} else if (status[0] == 3 && status.length > 2) {
				JButton b = status[1] == REFRESH ? refreshButton : status[1] == SAVE ? saveButton : null;
				if (b != null) b.setEnabled(status[2] != 1);
			}
		});
	}
}
