import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseClickAdapter extends MouseAdapter {
    private MainUI mainUI;

	MouseClickAdapter(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void mouseClicked(MouseEvent evt) {
		// Every click, whatever the button or count, goes to handleTrayIconClick.
		MainUI.handleTrayIconClick(mainUI, evt);
	}
}
