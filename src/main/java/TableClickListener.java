/*
 * Forwards every mouse click, with its MainUI, to the static MainUI.handleTableClick; other mouse
 * events do nothing.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TableClickListener extends MouseAdapter {
	
	private MainUI mainUI;
	
	public TableClickListener(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}
	
    public final void mouseClicked(MouseEvent mouseevent) {
    	MainUI.handleTableClick(mainUI, mouseevent);
    }
}
