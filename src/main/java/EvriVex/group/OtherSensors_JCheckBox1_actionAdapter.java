/*
 * Turns each action event from the auto-refresh checkbox into a call to the panel's
 * jCheckBox1_actionPerformed. The adapter keeps no state besides the panel reference.
 */
package EvriVex.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the auto-refresh checkbox to the panel's handler.
 */
class OtherSensors_JCheckBox1_actionAdapter implements ActionListener {

	private OtherSensorsPanel adaptee;

	OtherSensors_JCheckBox1_actionAdapter(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.jCheckBox1_actionPerformed(e);
	}
}
