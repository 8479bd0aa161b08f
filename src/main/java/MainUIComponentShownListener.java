/*
 * Forwards every component-shown event, unchanged, to applicationShown on the MainUI passed in at
 * construction.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class MainUIComponentShownListener extends ComponentAdapter {
	private MainUI ui;
	MainUIComponentShownListener(MainUI ui) {
		this.ui = ui;
	}
	@Override
	public final void componentShown(ComponentEvent e) {
		ui.applicationShown(e);
	}
}
