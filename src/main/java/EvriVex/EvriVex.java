package EvriVex;

import java.util.Arrays;

import javax.swing.SwingUtilities;

/** Program start: opens the main window. Run with -debug to print the stack traces of failures. */
public class EvriVex {
	public static EvriVex instance = new EvriVex();
	public static boolean DEBUG;

	public static EvriVex getInstance() {
		return instance;
	}

	public static void main(String[] args) {
		DEBUG = Arrays.asList(args).contains("-debug");
		EvriVex_2.showException = DEBUG;
		SwingUtilities.invokeLater(() -> new EvriVex_2().setVisible(true));
	}

	/** The BMC was reset: stop polling, drop the login and go back to the login row. */
	public void closeActivatelySession() {
		SwingUtilities.invokeLater(() -> {
			EvriVex_2 frame = EvriVex_2.getInstance();
			if (frame != null) frame.logout("The BMC was reset; the session was closed. Log in again.");
		});
	}
}
