/*
 * Collapsible power section. One rule combines the lock, privilege, power state and current-enable
 * flag to enable the buttons, and each setter stores its value and recomputes every button.
 */
package EvriVex;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Power actions 0..6 (power up, power down, graceful shutdown, power cycle, reset, BMC warm
 * reset, BMC cold reset). Each asks for confirmation, then locks (event 3) and sends event 4.
 */
@SuppressWarnings("serial")
public class IPMIDevicePowerPanel extends ExpandableComponent {
	private static final String[] ACTIONS = { "Power Up", "Power Down", "Graceful Shutdown", "Power Cycle", "Reset",
			"BMC Warm Reset", "BMC Cold Reset" };
	private JButton[] buttons = new JButton[ACTIONS.length];
	private boolean powerOn, currentEnable, locked;
	private byte privilege;

	public IPMIDevicePowerPanel(IPMIDeviceControlInterface listener) {
		// Seven buttons fill a 2 by 4 grid, leaving the last cell empty.
		JPanel body = new JPanel(new GridLayout(2, 4, 5, 5));
		for (int i = 0; i < ACTIONS.length; i++) {
			final int state = i;
			buttons[i] = new JButton(ACTIONS[i]);
			buttons[i].addActionListener(e -> {
				int ret = JOptionPane.showConfirmDialog(this, "Do you want to perform " + ACTIONS[state] + "?",
						"Request Confirmation", JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.YES_OPTION) {
					// Event 3 with 0 locks the controls before the action is sent; a No answer
					// sends event 3 with 1 and no action.
					listener.updateState(3, 0);
					listener.updateState(4, state);
				} else {
					listener.updateState(3, 1);
				}
			});
			body.add(buttons[i]);
		}
		setHeaderText("Power Control");
		setBodyComponet(body, 70);
		// Privilege starts at 0, so every button stays off until setAccountPermission is called.
		updateButtons();
	}

	public void setCurrentPowerOn(boolean on) {
		powerOn = on;
		updateButtons();
	}

	/** Allows the actions that need the host on (power down, shutdown, cycle, reset). */
	public void setCurrentEnable(boolean enable) {
		currentEnable = enable;
		updateButtons();
	}

	public void setAccountPermission(byte privilege) {
		this.privilege = privilege;
		updateButtons();
	}

	/**
	 * The inverse of setComponetLocked: true unlocks the buttons.
	 */
	public void setComponentEnable(boolean enable) {
		setComponetLocked(!enable);
	}

	@Override
	protected void setComponetLocked(boolean locked) {
		this.locked = locked;
		updateButtons();
	}

	/** Chassis actions need privilege 3 (operator), BMC resets 4 (administrator). */
	private void updateButtons() {
		for (int i = 0; i < buttons.length; i++) {
			// Trace: with privilege 3, the host on and current enable set, Power Down through
			// Reset are allowed, but the BMC resets (need 4) and Power Up (needs the host off) are
			// not.
			boolean allowed = !locked && privilege >= (i >= 5 ? 4 : 3);
			if (i == 0) allowed &= !powerOn;
			else if (i < 5) allowed &= powerOn && currentEnable;
			buttons[i].setEnabled(allowed);
		}
	}
}
