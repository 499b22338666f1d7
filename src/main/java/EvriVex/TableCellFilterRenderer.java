/*
 * Renders table cells so that the first case-insensitive match of a keyword appears in red, using
 * HTML built from the escaped text before, inside and after the match. The keyword is state shared
 * across every cell painted after setKeyword, until clearKeyword. The same label is reused for
 * each cell, so each call resets its text, colours and opacity.
 */
package EvriVex;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableCellFilterRenderer extends JLabel implements TableCellRenderer {
	private final Color SELECTED_BACKGROUND = new Color(67, 146, 224);
	private String keywordString;

	public TableCellFilterRenderer() {
		setHorizontalAlignment(JLabel.LEFT);
		setVerticalAlignment(JLabel.CENTER);
	}

	public void setKeyword(String value) {
		this.keywordString = value;
	}

	public void clearKeyword() {
		this.keywordString = null;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		String matchString = null;
		if (null != value && null != keywordString && keywordString.length() > 0) {
			// The search runs on the plain text, and each part is escaped before it is wrapped in
			// HTML, so a match never splits an escape.
			String cellStr = String.valueOf(value);
			// For "Taipei" and keyword "pei", the match starts at 3 and ends at 6, giving "Tai",
			// "pei" and an empty suffix.
			int matchBeginIdx = cellStr.toLowerCase().indexOf(keywordString.toLowerCase());
			int matchEndIdx = matchBeginIdx + keywordString.length();

			// With no match, the whole text becomes the prefix and the other two parts are empty.
			String prefixStr = InputValidator.escapeHtml((matchBeginIdx >= 0) ? cellStr.substring(0, matchBeginIdx) : cellStr);
			String matchStr =  InputValidator.escapeHtml((matchBeginIdx >= 0) ? cellStr.substring(matchBeginIdx, matchEndIdx) : "");
			String suffixStr = InputValidator.escapeHtml((matchBeginIdx >= 0) ? cellStr.substring(matchEndIdx) : "");

			matchString =
				"<html><font color = " + (isSelected ? "WHITE" : "BLACK") + ">" + prefixStr +
				"</font><font color = #D94C4C>" + matchStr +
				"</font><font color = " + (isSelected ? "WHITE" : "BLACK") + ">" + suffixStr +
				"</font></html>";
		}
		setText(matchString == null ? (value == null ? null : value.toString()) : matchString);
		// The HTML path takes its colours from the font tags, so only plain text needs an explicit
		// foreground colour.
		setForeground(matchString == null ? (isSelected ? Color.WHITE : Color.BLACK) : table.getForeground());
		setBackground(isSelected ? SELECTED_BACKGROUND : Color.WHITE);
		// A JLabel does not paint its background unless it is opaque.
		setOpaque(true);
		return this;
	}
}
