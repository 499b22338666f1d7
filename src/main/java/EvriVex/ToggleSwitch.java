/*
 * Paints an on/off switch and flips it when the mouse clicks it. The activated flag drives both
 * the painting and the value passed to listeners. setActivated only stores the state and repaints,
 * so listeners hear only of clicks.
 */
package EvriVex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/** A small on/off switch; a click on an enabled switch flips it and tells the listeners the new state. */
@SuppressWarnings("serial")
public class ToggleSwitch extends JComponent {
	public interface ToggleListener {
		void toggled(boolean activated);
	}

	private boolean activated;
	private final List<ToggleListener> listeners = new ArrayList<>();

	public ToggleSwitch() {
		setPreferredSize(new Dimension(57, 20));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A disabled switch ignores clicks entirely: no flip and no listener calls.
				if (!isEnabled()) return;
				setActivated(!activated);
				// Listeners run after the flip, in the order they were added, and receive the new
				// state.
				listeners.forEach(l -> l.toggled(activated));
			}
		});
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
		repaint();
	}

	/**
	 * This is the only way to register a listener. Listeners are never removed.
	 */
	public void addActionListenser(ToggleListener listener) {
		listeners.add(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Repaints because the track and knob colours depend on the enabled state.
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One pixel less than the size. The arc equals h, so the ends of the track are
		// half-circles.
		int w = getWidth() - 1, h = getHeight() - 1;
		Color on = isEnabled() ? new Color(60, 160, 80) : new Color(150, 190, 160);
		g2.setColor(activated ? on : (isEnabled() ? Color.GRAY : Color.LIGHT_GRAY));
		g2.fillRoundRect(0, 0, w, h, h, h);
		g2.setColor(Color.WHITE);
		// The knob is a circle of diameter h-4 inset by 2 pixels, at the right when on and at the
		// left when off. At the preferred 57x20 size, w=56 and h=19, so the knob is 15 pixels wide
		// at x=39 when on and at x=2 when off.
		g2.fillOval(activated ? w - h + 2 : 2, 2, h - 4, h - 4);
		// The text sits on the side away from the knob: "ON" at x=6, "OFF" at x=h+2 (21 at the
		// preferred size), with the baseline at h/2+5 (14).
		g2.drawString(activated ? "ON" : "OFF", activated ? 6 : h + 2, h / 2 + 5);
		// Disposes only the copy made by create(), so the antialiasing hint and colours never
		// reach the caller's Graphics.
		g2.dispose();
	}
}
