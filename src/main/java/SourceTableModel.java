/*
 * Table model whose column classes and editability come from MainUI's columnTypes and columnFlags
 * arrays, held by reference, so later changes to those arrays show here.
 */
import javax.swing.table.DefaultTableModel;

final class SourceTableModel extends DefaultTableModel
{

	public SourceTableModel(MainUI mainUI, Object aobj[][], Object aobj1[])
	{
		super(aobj, aobj1);
		editable = mainUI.columnFlags;
		columnTypes = mainUI.columnTypes;
	}

	private boolean editable[];
	private Class columnTypes[];

	public final Class getColumnClass(int column)
	{
		return columnTypes[column];
	}


	public final boolean isCellEditable(int row, int column)
	{
		return editable[column];
	}
}
