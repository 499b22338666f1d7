/*
 * Turns each action event from the save button into a call to the panel's
 * jSaveButton_actionPerformed. The adapter keeps no state besides the panel reference.
 */
package EvriVex.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks on the save button to the panel's handler.
 */
class OtherSensorsPanel_jSaveButton_actionAdapter implements ActionListener {

	private OtherSensorsPanel adaptee;

	OtherSensorsPanel_jSaveButton_actionAdapter(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.jSaveButton_actionPerformed(e);
	}
}
