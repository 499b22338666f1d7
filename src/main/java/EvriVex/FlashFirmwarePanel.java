/*
 * Drives a firmware flash of the logged-in BMC through a FlashFirmwareRedFishControl. On creation
 * it reads the running version; choosing a file reads the image's version; Flash passes the
 * options and runs doFlashing on its own thread. The control reports back through updateMessage
 * and updateState, both queued to the event thread. Flash is enabled only while an image has been
 * accepted and no flash is running, and a finished flash reads the running version again.
 */
package EvriVex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The BMC Firmware tab: the running version of the logged-in BMC, the image file and the version it
 * declares for this board, the preserve/backup options, Flash, and the messages of the flash.
 */
@SuppressWarnings("serial")
public class FlashFirmwarePanel extends JPanel implements FlashRedFishInterface {
	public final JLabel currentVersion = new JLabel();
	public final JTextField fileField = new JTextField(32);
	public final JButton browseButton = new JButton("Browse...");
	public final JLabel imageVersion = new JLabel("-");
	public final JCheckBox preserveCfg = new JCheckBox("Preserve configuration", true);
	public final JCheckBox preserveSdr = new JCheckBox("Preserve SDR", true);
	public final JCheckBox preserveSsl = new JCheckBox("Preserve SSL certificate", true);
	public final JCheckBox backupImage = new JCheckBox("Back up the running image", false);
	public final JButton flashButton = new JButton("Flash");
	public final JTextArea messages = new JTextArea(10, 60);
	public final JLabel stateLabel = new JLabel(" ");

	/**
	 * Built with this panel as its listener, so the messages and states from its work come back
	 * here.
	 */
	private final FlashFirmwareRedFishControl control = new FlashFirmwareRedFishControl(this);
	private final CSession session;
	/**
	 * True once the chosen file's version was read. updateState checks it, so a state change
	 * cannot re-enable Flash for a rejected or unread file.
	 */
	private volatile boolean imageUsable;

	public FlashFirmwarePanel(CSession session) {
		super(new BorderLayout());
		this.session = session;
		// Only setImageFile writes the path, so the shown path matches control.imageFile.
		fileField.setEditable(false);
		// Flash stays off until an image has been accepted.
		flashButton.setEnabled(false);
		messages.setEditable(false);
		Box rows = Box.createVerticalBox();
		rows.add(row(new JLabel("Current BMC firmware version:"), currentVersion));
		rows.add(row(new JLabel("Image file:"), fileField, browseButton));
		rows.add(row(new JLabel("Image version:"), imageVersion));
		rows.add(row(preserveCfg, preserveSdr, preserveSsl, backupImage));
		rows.add(row(flashButton));
		add(rows, BorderLayout.NORTH);
		add(new JScrollPane(messages), BorderLayout.CENTER);
		add(stateLabel, BorderLayout.SOUTH);
		browseButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) setImageFile(chooser.getSelectedFile());
		});
		flashButton.addActionListener(e -> flash());
		// Starts a network read from the constructor; its result arrives later on the event
		// thread.
		readCurrentVersion();
	}

	private static JPanel row(JComponent... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent c : components) row.add(c);
		return row;
	}

	private void readCurrentVersion() {
		currentVersion.setText("reading ...");
		inBackground(() -> control.getTargetVersion(session.SIP, session.userID, session.getPasswordStr()),
				v -> currentVersion.setText(v == null ? "unknown" : v));
	}

	/** Takes the image to flash and reads the version it declares; Flash is possible only if it suits this BMC. */
	public void setImageFile(File file) {
		// The control gets the file first, and imageUsable is reset so that no state update
		// re-enables Flash before this file's version is known.
		control.imageFile = file;
		imageUsable = false;
		fileField.setText(file.getPath());
		imageVersion.setText("reading ...");
		flashButton.setEnabled(false);
		inBackground(() -> control.getImageVersion(session.SIP, file.getPath()), v -> {
			// A null version, whether returned or caused by an exception, marks the file unusable.
			imageUsable = v != null;
			imageVersion.setText(imageUsable ? v : "not an image for this BMC");
			flashButton.setEnabled(imageUsable);
		});
	}

	/** Runs work off the event thread and hands its result (null if it failed) to done on the event thread. */
	private void inBackground(Callable<String> work, Consumer<String> done) {
		new Thread(() -> {
			String v = null;
			// An exception is written to the messages area and becomes a null result, so done
			// always runs.
			try {
				v = work.call();
			} catch (Exception e) {
				updateMessage(e.toString());
			}
			String result = v;
			SwingUtilities.invokeLater(() -> done.accept(result));
		}).start();
	}

	private void flash() {
		// Disabled at once, so a second click cannot start another flash before state 1 arrives.
		flashButton.setEnabled(false);
		// The options reach the control before the thread starts, so doFlashing sees them.
		control.setConfiguration(preserveCfg.isSelected(), preserveSdr.isSelected(), preserveSsl.isSelected(), backupImage.isSelected());
		new Thread(control::doFlashing).start();
	}

	@Override
	public void updateMessage(String message) {
		SwingUtilities.invokeLater(() -> messages.append(message + "\n"));
	}

	@Override
	public void updateState(int state) {
		SwingUtilities.invokeLater(() -> {
			switch (state) {
			case 1: stateLabel.setText("Flashing ..."); break;
			case 0: stateLabel.setText("No update request"); break;
			case 2: stateLabel.setText("The BMC refused the login"); break;
			case 4: stateLabel.setText("The image file does not exist"); break;
			case 7: stateLabel.setText("Finished"); break;
			default: stateLabel.setText("State " + state);
			}
			// Flash comes back after any state but 1, and only for an accepted image; for example,
			// state 2 with a good image re-enables it.
			flashButton.setEnabled(state != 1 && imageUsable);
			// After a finished flash the running version is read again, so the label shows the
			// BMC's state after the flash.
			if (state == 7) readCurrentVersion();
		});
	}
}
