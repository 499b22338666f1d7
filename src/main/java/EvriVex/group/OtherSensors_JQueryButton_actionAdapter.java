/*
 * Turns each action event from the query button into a call to the panel's
 * jQueryButton_actionPerformed. The adapter keeps no state besides the panel reference.
 */
package EvriVex.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the query button to the panel's handler.
 */
class OtherSensors_JQueryButton_actionAdapter implements ActionListener {

	private OtherSensorsPanel adaptee;

	OtherSensors_JQueryButton_actionAdapter(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.jQueryButton_actionPerformed(e);
	}
}
