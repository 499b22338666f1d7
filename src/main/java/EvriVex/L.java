/*
 * Gives UI texts by key from a resource bundle that is loaded on the first lookup.
 */
package EvriVex;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of the user interface, from the EvriVex/L.properties bundle; an unknown key is shown as is. */
public class L {
	private static ResourceBundle bundle;

	public static synchronized String t(String key) {
		try {
			if (bundle == null) bundle = ResourceBundle.getBundle("EvriVex.L");
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
