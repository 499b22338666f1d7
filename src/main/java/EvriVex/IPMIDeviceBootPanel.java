/*
 * Collapsible boot option section. Set hands the chosen combo index to the listener as event 15,
 * and setBootoption shows a value read back from the BMC.
 */
package EvriVex;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Next boot device, in IPMIDeviceControl.getBootDeviceEnum's index order (0 = none); Set sends
 * event 15 with the index.
 */
@SuppressWarnings("serial")
public class IPMIDeviceBootPanel extends ExpandableComponent {
	private static final String[] DEVICES = { "None", "PXE", "Hard Disk", "CD/DVD", "BIOS Setup", "USB Key",
			"USB Hard Disk", "USB Floppy", "USB CD/DVD", "UEFI Hard Disk", "UEFI CD/DVD", "UEFI USB Key",
			"UEFI USB Hard Disk", "UEFI USB CD/DVD", "UEFI PXE" };
	private JComboBox<String> deviceComboBox = new JComboBox<>(DEVICES);
	private JButton setButton = new JButton("Set");

	public IPMIDeviceBootPanel(IPMIDeviceControlInterface listener) {
		JPanel body = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		body.add(new JLabel("Next Boot Device"));
		body.add(deviceComboBox);
		body.add(setButton);
		// Sends the combo index itself, for example 2 for Hard Disk, so the order of DEVICES is
		// what the receiver decodes.
		setButton.addActionListener(e -> listener.updateState(15, deviceComboBox.getSelectedIndex()));
		setHeaderText("Boot Option");
		setBodyComponet(body, 40);
	}

	public void setBootoption(int index) {
		// Indexes outside 0 to 14 are ignored and leave the previous selection in place.
		if (index >= 0 && index < DEVICES.length) deviceComboBox.setSelectedIndex(index);
	}

	/** The selected device's name, or null for none. */
	public String getCurrentBootoption() {
		int i = deviceComboBox.getSelectedIndex();
		// Index 0 (None) and no selection (-1) both give null.
		return i > 0 ? DEVICES[i] : null;
	}

	@Override
	protected void setComponetLocked(boolean locked) {
		deviceComboBox.setEnabled(!locked);
		setButton.setEnabled(!locked);
	}
}
