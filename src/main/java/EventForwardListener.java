import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EventForwardListener implements ActionListener {
	private MainUI mainUI;

	EventForwardListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		// Hands the raw event to MainUI.handleRemoveCountry without inspecting it.
		MainUI.handleRemoveCountry(mainUI, evt);
	}
}
