/*
 * Ties a MainUI to Swing action events; each event calls handlePreciseVerify with that window and
 * the fixed value 1, ignoring the event.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TertiaryActionListener implements ActionListener {
    private MainUI mainUI;
    
	TertiaryActionListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		MainUI.handlePreciseVerify(mainUI, 1);
	}
}
