/*
 * Holds an entry's display text and its position. The index stays -1 until a WideComboBox adds the
 * item.
 */
package EvriVex;

/** A combo box entry: its text and its 0-based position, which WideComboBox sets when it is added. */
public class WideComboBoxItem<T> {
	private final String text;
	private int index = -1;

	public WideComboBoxItem(String text) {
		this.text = text;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Package-private, so code outside EvriVex cannot change the index.
	 */
	void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return text;
	}
}
