import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes button actions to MainUI.handleRefreshButton.
 */
final class RefreshButtonListener implements ActionListener {

	public RefreshButtonListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}
	
	private MainUI mainUI;

	public final void actionPerformed(ActionEvent actionEvent) {
		MainUI.handleRefreshButton(mainUI, actionEvent);
	}
}
