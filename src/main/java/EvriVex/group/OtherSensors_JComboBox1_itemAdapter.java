/*
 * Turns each item event from the refresh-rate combo box into a call to the panel's
 * jComboBox1_itemStateChanged. Selections and deselections both arrive.
 */
package EvriVex.group;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards refresh-rate changes to the panel's handler.
 */
class OtherSensors_JComboBox1_itemAdapter implements ItemListener {

	private OtherSensorsPanel adaptee;

	OtherSensors_JComboBox1_itemAdapter(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		adaptee.jComboBox1_itemStateChanged(e);
	}
}
