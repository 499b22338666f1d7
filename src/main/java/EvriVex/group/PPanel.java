/*
 * Keeps references to the main window's host-list, login-ID and password fields and reads them
 * only when initialData runs. The host names, credentials and HostManager therefore reflect the
 * text at that moment. Subclasses call setHostFields once, then initialData before using
 * hostManager. A failed initialData leaves all earlier values in place.
 */
package EvriVex.group;

import com.velvera.ipmi.group.HostManager;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Base of the Group tab's panels: the host list and login fields given by the main window, the
 * HostManager made from them, and a status line (xMessage) shown below the subclass's content.
 */
@SuppressWarnings("serial")
public class PPanel extends JPanel {
	protected HostManager hostManager;
	protected boolean queryResult;
	protected JLabel xMessage = new JLabel(" ");
	/**
	 * Empty until the first successful initialData. After that the whole array is replaced each
	 * time.
	 */
	protected String[] selectedHostNames = new String[0];
	protected String loginID;
	protected String loginPassword;

	/**
	 * Any of these may be null; text() reads a null field as empty.
	 */
	private JTextComponent hostListField, loginIDField, passwordField;

	public void setHostFields(JTextComponent hostList, JTextComponent loginID, JTextComponent password) {
		hostListField = hostList;
		loginIDField = loginID;
		passwordField = password;
	}

	/**
	 * Reads the fields as they stand and makes a HostManager for them; false (after a message)
	 * when the host list, login ID or password is empty.
	 */
	public boolean initialData() {
		// Splits on any line break (\R), trims each line and drops blank ones. For example " a
		// \n\n b " gives [a, b].
		String[] hosts = Arrays.stream(text(hostListField).split("\\R")).map(String::trim).filter(s -> !s.isEmpty())
				.toArray(String[]::new);
		String id = text(loginIDField).trim();
		// The password is not trimmed, so one made only of spaces is accepted. Only an empty one
		// is refused.
		String password = text(passwordField);
		// Checks in the order host list, login ID, password, so only the first missing value is
		// named in the message.
		String missing = hosts.length == 0 ? "host list" : id.isEmpty() ? "login ID" : password.isEmpty() ? "password" : null;
		if (missing != null) {
			JOptionPane.showMessageDialog(this, "Please enter the " + missing + ".");
			return false;
		}
		// Assigned only after every check has passed, so a refused call never leaves these half
		// updated.
		selectedHostNames = hosts;
		loginID = id;
		loginPassword = password;
		// A new HostManager on every success. The previous one is simply replaced.
		hostManager = new HostManager(hosts, id, password);
		return true;
	}

	public boolean isShowMeNow() {
		return isShowing();
	}

	/** The status line goes below whatever the subclass has laid out by the time it is shown. */
	@Override
	public void addNotify() {
		super.addNotify();
		// The parent check stops a later addNotify, after the panel is removed and added again,
		// from adding the label a second time.
		if (xMessage.getParent() == null) add(xMessage, BorderLayout.SOUTH);
	}

	private static String text(JTextComponent field) {
		return field == null || field.getText() == null ? "" : field.getText();
	}
}
