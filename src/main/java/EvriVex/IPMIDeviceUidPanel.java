/*
 * Collapsible UID LED section. On and Off send event 8 with 1 or 0, and setUidState shows the
 * state read back, in blue when lit and gray when off.
 */
package EvriVex;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * UID LED: shows whether it is lit and turns it on or off (event 8).
 */
@SuppressWarnings("serial")
public class IPMIDeviceUidPanel extends ExpandableComponent {
	/**
	 * Shows "Off" in the default color until setUidState is first called.
	 */
	private JLabel stateLabel = new JLabel("Off");
	private JButton onButton = new JButton("On");
	private JButton offButton = new JButton("Off");

	public IPMIDeviceUidPanel(IPMIDeviceControlInterface listener) {
		JPanel body = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
		body.add(new JLabel("UID LED:"));
		body.add(stateLabel);
		body.add(onButton);
		body.add(offButton);
		// The label is not changed here; it changes only when setUidState reports the new state.
		onButton.addActionListener(e -> listener.updateState(8, 1));
		offButton.addActionListener(e -> listener.updateState(8, 0));
		setHeaderText("UID Control");
		setBodyComponet(body, 40);
	}

	public void setUidState(boolean lit) {
		stateLabel.setText(lit ? "On" : "Off");
		stateLabel.setForeground(lit ? Color.BLUE : Color.GRAY);
	}

	@Override
	protected void setComponetLocked(boolean locked) {
		// Locking disables both buttons, while the state label stays readable.
		onButton.setEnabled(!locked);
		offButton.setEnabled(!locked);
	}
}
