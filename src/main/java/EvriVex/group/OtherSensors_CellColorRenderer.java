/*
 * Colours every cell of a row according to the text in that row's last column. The check runs each
 * time a cell is drawn, so the row's colour follows its status text as soon as the table repaints.
 */
package EvriVex.group;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a row's cells in the alert colour when the row's status (last column) is an alert: the
 * panel's alert texts (failed, opened, state unknown) end with "!".
 */
@SuppressWarnings("serial")
public class OtherSensors_CellColorRenderer extends DefaultTableCellRenderer {

	private Color alertColor;

	public OtherSensors_CellColorRenderer(Color alertColor) {
		this.alertColor = alertColor;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The status comes from the model's last column, not from the cell being drawn, so every
		// cell of the row gets the same colour. It is trimmed first, so a "!" followed by spaces
		// still counts.
		Object status = table.getModel().getValueAt(row, table.getModel().getColumnCount() - 1);
		// null restores the table's own colour for the next cell
		setForeground(status != null && status.toString().trim().endsWith("!") ? alertColor : null);
		// The colour is set before super, which sets up and returns this same label for the cell.
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
