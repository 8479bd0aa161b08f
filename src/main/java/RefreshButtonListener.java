/*
 * Holds the MainUI passed in and gives it, with each button action event, to the static refresh
 * handler in MainUI.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes button actions to MainUI.handleRefreshSpeeds.
 */
final class RefreshButtonListener implements ActionListener {

	public RefreshButtonListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}
	
	private MainUI mainUI;

	public final void actionPerformed(ActionEvent actionEvent) {
		MainUI.handleRefreshSpeeds(mainUI, actionEvent);
	}
}
