/*
 * Table model for a two-column table whose cells are never editable, since the editable array
 * keeps its default false values, and whose columns both report String.
 */
import javax.swing.table.DefaultTableModel;

final class ProxyTableModel3 extends DefaultTableModel {

	public ProxyTableModel3(MainUI mainUI, Object aobj[][], Object aobj1[]) {
		super(aobj, aobj1);
		editable = new boolean[2];
		columnTypes = new Class[] { java.lang.String.class, java.lang.String.class };
	}

	private boolean editable[];
	private Class columnTypes[];

	public final Class getColumnClass(int column) {
		return columnTypes[column];
	}

	public final boolean isCellEditable(int row, int column) {
		return editable[column];
	}
}
