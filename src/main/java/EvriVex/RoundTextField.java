/*
 * Shows validity through the border: a rounded one-pixel line, grey or red, around 1-pixel
 * vertical and 4-pixel horizontal padding.
 */
package EvriVex;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/** Text field with a rounded border that turns red while its content is invalid. */
@SuppressWarnings("serial")
public class RoundTextField extends JTextField {
	public RoundTextField() {
		// Starts with the grey border, so the field never shows the default look.
		setValid(true);
	}

	public void setValid(boolean valid) {
		setBorder(BorderFactory.createCompoundBorder(new LineBorder(valid ? Color.GRAY : Color.RED, 1, true),
				BorderFactory.createEmptyBorder(1, 4, 1, 4)));
	}
}
