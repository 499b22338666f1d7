/*
 * Base for the collapsible sections of the device tab. It builds the header row with its arrow
 * toggle and a body holder of fixed preferred height. Subclasses fill the body through
 * setBodyComponet and lock their controls.
 */
package EvriVex;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A titled section: a header row (expand/collapse toggle and text) above a body of fixed height.
 * Subclasses give the body with setBodyComponet and lock their controls in setComponetLocked.
 */
@SuppressWarnings("serial")
public abstract class ExpandableComponent extends JPanel {
	private JButton toggleButton = new JButton("\u25BC");
	private JLabel headerLabel = new JLabel();
	/**
	 * Set by setBodyComponet. The holder reports it as its preferred height whatever its body asks
	 * for, so a body given 40 stays 40 pixels tall.
	 */
	private int bodyHeight;
	private JPanel bodyHolder = new JPanel(new BorderLayout()) {
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(super.getPreferredSize().width, bodyHeight);
		}
	};
	/**
	 * Sections start open, matching the toggle's initial down arrow.
	 */
	private boolean expanded = true;

	public ExpandableComponent() {
		super(new BorderLayout());
		toggleButton.setBorderPainted(false);
		toggleButton.setContentAreaFilled(false);
		toggleButton.setFocusable(false);
		toggleButton.addActionListener(e -> setExpanded(!expanded));
		JPanel header = new JPanel(new BorderLayout());
		header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.GRAY));
		header.add(toggleButton, BorderLayout.WEST);
		header.add(headerLabel, BorderLayout.CENTER);
		add(header, BorderLayout.NORTH);
		add(bodyHolder, BorderLayout.CENTER);
	}

	public void setExpanded(boolean isExpanded) {
		expanded = isExpanded;
		// The arrow points down when open and right when closed. BorderLayout skips the hidden
		// holder, and revalidate lets the parent shrink.
		toggleButton.setText(isExpanded ? "\u25BC" : "\u25B6");
		bodyHolder.setVisible(isExpanded);
		revalidate();
		repaint();
	}

	protected abstract void setComponetLocked(boolean locked);

	public void setHeaderText(String text) {
		headerLabel.setText(text);
	}

	public void setBodyComponet(JComponent body, int height) {
		bodyHeight = height;
		// Any previous body is removed first, so a second call replaces the body rather than
		// adding to it.
		bodyHolder.removeAll();
		bodyHolder.add(body, BorderLayout.CENTER);
		bodyHolder.revalidate();
	}
}
