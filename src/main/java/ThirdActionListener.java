/*
 * Binds one MainUI to a Swing ActionListener, so each action event reaches a static MainUI handler
 * together with that instance.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ThirdActionListener implements ActionListener {
	private MainUI mainUI;

	ThirdActionListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Forwards the event unchanged to MainUI.handleGeoIpUpdate.
		MainUI.handleGeoIpUpdate(mainUI, event);
	}
}
