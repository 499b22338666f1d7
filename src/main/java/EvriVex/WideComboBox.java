/*
 * Stamps each appended WideComboBoxItem with the item count before adding it, which is its 0-based
 * position.
 */
package EvriVex;

import javax.swing.JComboBox;

/** Combo box that numbers its WideComboBoxItems as they are added. */
@SuppressWarnings("serial")
public class WideComboBox<E> extends JComboBox<E> {
	@Override
	public void addItem(E item) {
		if (item instanceof WideComboBoxItem) ((WideComboBoxItem<?>) item).setIndex(getItemCount());
		super.addItem(item);
	}
}
