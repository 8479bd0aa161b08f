/*
 * Swing table model whose column types and editability come from arrays held by the given MainUI,
 * indexed by column number.
 */
import javax.swing.table.DefaultTableModel;

/**
 * 代理表格模型，列类型与可编辑性取自MainUI。
 */
final class ProxyTableModel extends DefaultTableModel {

    private boolean[] cellEditable;
    private Class[] columnClasses;

    ProxyTableModel(MainUI ui, Object[][] data, Object[] columnNames) {
        super(data, columnNames);
        // The arrays are shared by reference, so later changes in MainUI show here.
        this.cellEditable = ui.columnFlags;
        this.columnClasses = ui.columnTypes;
    }

    public final Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public final boolean isCellEditable(int row, int column) {
        return this.cellEditable[column];
    }

}
