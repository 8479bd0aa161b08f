/*
 * Binds one MainUI to a Swing ActionListener, so each action event reaches a static MainUI handler
 * that receives that instance as its first argument.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FourthActionListener implements ActionListener { 
	private MainUI mainUI;

	FourthActionListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Forwards the event unchanged to MainUI.handleAddCountry.
		MainUI.handleAddCountry(mainUI, event);
	}
}
