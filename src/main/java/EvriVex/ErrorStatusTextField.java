/*
 * A text field used as an inline error label: no border, red text, and it hides itself when given
 * null or empty text.
 */
package EvriVex;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/** Borderless red message next to an input; it is visible only while it has text. */
@SuppressWarnings("serial")
public class ErrorStatusTextField extends JTextField {
	public ErrorStatusTextField() {
		setBorder(BorderFactory.createEmptyBorder());
		setForeground(Color.RED);
	}

	/** The background, matching the panel so the field blends in. */
	public void setHidColor(Color color) {
		setBackground(color);
	}

	public void setTextField(String text) {
		setText(text);
		// Null or empty text hides the field, so a caller clears an error by passing null or "".
		setVisible(text != null && !text.isEmpty());
	}
}
