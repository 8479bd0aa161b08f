/*
 * Holds the MainUI passed in and hands it, with each button action event, to the static stop
 * handler in MainUI.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes button actions to MainUI.handleStopService.
 */
final class StopButtonListener implements ActionListener {

	public StopButtonListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}
	
	private MainUI mainUI;

	public final void actionPerformed(ActionEvent actionEvent) {
		MainUI.handleStopService(this.mainUI, actionEvent);
	}
}
