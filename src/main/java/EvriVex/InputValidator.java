/*
 * Turns text into HTML-escaped text by replacing each of the five markup characters with its
 * entity.
 */
package EvriVex;

/** Makes text safe to show inside HTML labels and table cells. */
public class InputValidator {
	public static String escapeHtml(String s) {
		// Null passes through unchanged, so optional values need no check before escaping.
		if (s == null) return null;
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
