/*
 * Shows the device details as a two-column grid of names and values, refilled from an
 * IPMIDeviceProfile by updateInfo.
 */
package EvriVex;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Read-only list of the device details held in IPMIDeviceProfile.
 */
@SuppressWarnings("serial")
public class IPMIDeviceInfoPanel extends JPanel {
	/**
	 * NAMES and the texts array in updateInfo must keep the same order and length, because the
	 * loop pairs them by index.
	 */
	private static final String[] NAMES = { "BMC Firmware Version", "BMC Firmware Build Time", "IPMI Version",
			"Redfish Version", "BMC Model", "Board Model", "BMC MAC Address", "BIOS Version", "BIOS Build Time",
			"CPLD Version", "BMC GUID", "Power State" };
	/**
	 * Each label shows "-" until the first update.
	 */
	private JLabel[] values = new JLabel[NAMES.length];

	public IPMIDeviceInfoPanel() {
		super(new BorderLayout());
		JPanel grid = new JPanel(new GridLayout(0, 2, 10, 4));
		grid.setBorder(BorderFactory.createTitledBorder("Device Information"));
		for (int i = 0; i < NAMES.length; i++) {
			values[i] = new JLabel("-");
			grid.add(new JLabel(NAMES[i]));
			grid.add(values[i]);
		}
		add(grid, BorderLayout.NORTH);
	}

	public void updateInfo(IPMIDeviceProfile p) {
		String[] texts = { p.getBmcFwVersion(), p.getBmcFwBuildTime(), p.getIpmiVersion(), p.getRedfishVersion(),
				p.getBmcModelName(), p.getBoardModelName(), p.getBmcMacAddress(), p.getBiosFwVersion(),
				p.getBiosFwBuildTime(), p.getCpldVersion(), p.getBmcGUID(), p.isPowerState() ? "On" : "Off" };
		// A null field, meaning not read, shows as N/A; the power line is always On or Off because
		// it comes from a boolean.
		for (int i = 0; i < texts.length; i++) {
			values[i].setText(texts[i] == null ? "N/A" : texts[i]);
		}
	}
}
