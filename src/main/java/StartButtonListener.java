/*
 * Holds the MainUI passed in and hands it, with each button action event, to the static start
 * handler in MainUI.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes button actions to MainUI.handleStartService.
 */
final class StartButtonListener implements ActionListener {

	public StartButtonListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}
	
	private MainUI mainUI;
	
	public final void actionPerformed(ActionEvent actionEvent) {
		MainUI.handleStartService(this.mainUI, actionEvent);
	}
}
