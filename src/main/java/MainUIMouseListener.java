/*
 * Passes every mouse click it receives to headerMouseClicked on the MainUI given at construction.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MainUIMouseListener extends MouseAdapter {
	private MainUI ui;
	MainUIMouseListener(MainUI ui) {
		this.ui = ui;
	}
	@Override
	public final void mouseClicked(MouseEvent e) {
		ui.headerMouseClicked(e);
	}
}
