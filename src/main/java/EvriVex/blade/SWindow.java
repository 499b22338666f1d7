/*
 * Shows up to three message lines in a borderless window over its owner. setMessage replaces all
 * three lines at once and hides the empty ones. It then resizes the window to fit and centres it
 * again.
 */
package EvriVex.blade;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/** Small undecorated window with up to three lines of message, centred on its owner. */
@SuppressWarnings("serial")
public class SWindow extends JWindow {
	/**
	 * Three fixed labels that are reused for every message, one per line.
	 */
	private final JLabel[] lines = { new JLabel(), new JLabel(), new JLabel() };

	public SWindow(Frame owner) {
		super(owner);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(10, 20, 10, 20)));
		for (JLabel l : lines) panel.add(l);
		getContentPane().add(panel, BorderLayout.CENTER);
	}

	public void setMessage(String first, String second, String third) {
		String[] texts = { first, second, third };
		for (int i = 0; i < 3; i++) {
			lines[i].setText(texts[i]);
			// Both null and an empty string hide the line, so callers pass null or "" for an
			// unused line.
			lines[i].setVisible(texts[i] != null && !texts[i].isEmpty());
		}
		// pack runs before centring so the position is computed from the new size.
		pack();
		setLocationRelativeTo(getOwner());
	}
}
