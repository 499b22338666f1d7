/*
 * Collapsible fan section. setFanModeCapability rebuilds the combo from a support mask, setFanMode
 * selects the current mode, and Set sends the selected FanMode code as event 12.
 */
package EvriVex;

import EvriVex.IPMIDeviceControl.FanMode;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fan mode: lists the modes the BMC supports, shows the current one and sets another (event 12).
 */
@SuppressWarnings("serial")
public class IPMIDeviceFanPanel extends ExpandableComponent {
	private JComboBox<String> modeComboBox = new JComboBox<>();
	private JButton setButton = new JButton("Set");
	/** FanMode codes in combo order. */
	private List<Integer> codes = new ArrayList<>();
	/**
	 * Remembered so that a later capability update can select it again in the rebuilt list.
	 */
	private int currentCode = -1;
	/**
	 * Remembered so that a rebuild can reapply the lock through setFanMode.
	 */
	private boolean locked;

	public IPMIDeviceFanPanel(IPMIDeviceControlInterface listener) {
		JPanel body = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		body.add(new JLabel("Fan Mode"));
		body.add(modeComboBox);
		body.add(setButton);
		setButton.addActionListener(e -> {
			int i = modeComboBox.getSelectedIndex();
			if (i >= 0) listener.updateState(12, codes.get(i));
		});
		setHeaderText("Fan Control");
		setBodyComponet(body, 40);
	}

	/** Bit n set = FanMode code n supported; -1 (unknown) lists nothing. */
	public void setFanModeCapability(byte mask) {
		codes.clear();
		modeComboBox.removeAllItems();
		// Only bits 0 to 7 are checked, and a bit whose code FanMode does not know is skipped; for
		// example, mask 0x05 lists codes 0 and 2.
		for (int n = 0; n < 8 && mask != -1; n++) {
			FanMode mode = FanMode.fromCode(n);
			if ((mask & (1 << n)) != 0 && mode != null) {
				codes.add(n);
				modeComboBox.addItem(mode.mode);
			}
		}
		// Selects the current mode again against the new list.
		setFanMode(currentCode);
	}

	/** Selects the current mode; an unlisted or unknown (-1) code clears the selection. */
	public void setFanMode(int code) {
		currentCode = code;
		modeComboBox.setSelectedIndex(codes.indexOf(code));
		setComponetLocked(locked);
	}

	@Override
	protected void setComponetLocked(boolean locked) {
		this.locked = locked;
		modeComboBox.setEnabled(!locked);
		// Set stays off while the list is empty, since there would be nothing to send.
		setButton.setEnabled(!locked && !codes.isEmpty());
	}
}
