/*
 * A table model over the given data that reports every cell as editable and every column as
 * String; both lookups index arrays of length two, so only columns 0 and 1 are valid.
 */
import javax.swing.table.DefaultTableModel;

final class ProxyTableModel2 extends DefaultTableModel {
    private boolean[] cellEditable = { true, true };

    private Class[] columnClasses = { String.class, String.class };

    ProxyTableModel2(MainUI ui,
            Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public final Class getColumnClass(int column) {
        return this.columnClasses[column];
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        return this.cellEditable[column];
    }
}
