/*
 * Presents another TableModel's rows in sorted order through an index array, viewToModel. The
 * array is rebuilt on every change of the wrapped model and on every header click. Reads and
 * writes turn the view row into a model row through that array, while columns pass through
 * unchanged. Sorting starts only after setTableHeader has attached the click listener; until then
 * rows stay in model order.
 */
package EvriVex.group;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.stream.IntStream;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A sorted view of another table model: a click on a header sorts by that column, a second click
 * on it reverses the order. Rows are mapped by index; the wrapped model is not changed.
 */
@SuppressWarnings("serial")
public class TableSorter extends AbstractTableModel {
	private TableModel tableModel;
	/**
	 * viewToModel[i] is the model row shown at view row i. Its length is the row count this model
	 * reports.
	 */
	private int[] viewToModel = new int[0];
	/**
	 * -1 means unsorted, so rows keep model order.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;
	private JTableHeader tableHeader;
	private MouseAdapter headerListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			int viewColumn = tableHeader.columnAtPoint(e.getPoint());
			if (viewColumn < 0) return;
			// Converts the clicked view column to its model column, so a column the user has moved
			// still sorts by its own data.
			int column = tableHeader.getColumnModel().getColumn(viewColumn).getModelIndex();
			// A new column starts ascending and a repeated column flips direction. For example,
			// ascending on column 2, a click on 2 gives descending, then a click on 3 gives
			// ascending.
			ascending = column != sortColumn || !ascending;
			sortColumn = column;
			sort();
			fireTableDataChanged();
		}
	};

	public TableSorter(TableModel tableModel) {
		this.tableModel = tableModel;
		// Re-sorts before firing, so listeners already see the new order. A HEADER_ROW event means
		// the columns changed, so a structure change is passed on.
		tableModel.addTableModelListener(e -> {
			sort();
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) fireTableStructureChanged();
			else fireTableDataChanged();
		});
		sort();
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	public void setTableHeader(JTableHeader header) {
		if (header == tableHeader) return;
		if (tableHeader != null) tableHeader.removeMouseListener(headerListener);
		tableHeader = header;
		if (header != null) header.addMouseListener(headerListener);
	}

	private void sort() {
		IntStream rows = IntStream.range(0, tableModel.getRowCount());
		// A sort column beyond the current column count, such as after the model lost columns,
		// falls back to model order instead of failing.
		if (sortColumn >= 0 && sortColumn < tableModel.getColumnCount()) {
			// Values are fetched from the wrapped model on each comparison. Nothing is cached.
			Comparator<Integer> byValue = (a, b) -> compare(tableModel.getValueAt(a, sortColumn), tableModel.getValueAt(b, sortColumn));
			// The sort is stable, so equal values keep model order. reversed() also moves nulls,
			// which compare first, to the end when descending.
			viewToModel = rows.boxed().sorted(ascending ? byValue : byValue.reversed()).mapToInt(Integer::intValue).toArray();
		} else {
			viewToModel = rows.toArray();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		// Null sorts before every value, and two nulls are equal.
		if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
		// Values are compared natively only when both have the same class, so two Integers compare
		// numerically. Mixed types fall back to text order, where "10" comes before "9".
		if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	@Override
	public int getRowCount() {
		return viewToModel.length;
	}

	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return tableModel.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// row is a view index. One at or beyond getRowCount throws ArrayIndexOutOfBoundsException.
		return tableModel.isCellEditable(viewToModel[row], column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(viewToModel[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Writes to the mapped model row. If the model fires a change event, everything is sorted
		// again and the row may move.
		tableModel.setValueAt(value, viewToModel[row], column);
	}
}
