/*
 * Forwards clear-intrusion button clicks to jClrintButton_actionPerformed of the panel passed in
 * at construction.
 */
package EvriVex.group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OtherSensorsPanel_jClrintButton_actionAdapter implements ActionListener {

	private OtherSensorsPanel adaptee;

	OtherSensorsPanel_jClrintButton_actionAdapter(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.jClrintButton_actionPerformed(e);
	}
}
