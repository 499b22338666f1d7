/*
 * Turns each action event from the clear button into a call to the panel's
 * jClearButton_actionPerformed. The adapter keeps no state besides the panel reference.
 */
package EvriVex.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the clear button to the panel's handler.
 */
class OtherSensorsPanel_jClearButton_actionAdapter implements ActionListener {

	private OtherSensorsPanel adaptee;

	OtherSensorsPanel_jClearButton_actionAdapter(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.jClearButton_actionPerformed(e);
	}
}
