/*
 * Hands every Observable notification, with its source and argument, to the panel's
 * handleMessageCenterObserver, on whatever thread calls update.
 */
package EvriVex.group;

import java.util.Observable;
import java.util.Observer;

/**
 * Passes MessageCenter progress messages to the panel's handler.
 */
@SuppressWarnings("deprecation")
public class OtherSensorsMessageCenterObserver implements Observer {

	private OtherSensorsPanel adaptee;

	public OtherSensorsMessageCenterObserver(OtherSensorsPanel adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void update(Observable o, Object arg) {
		adaptee.handleMessageCenterObserver(o, arg);
	}
}
