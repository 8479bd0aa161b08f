import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Every action is forwarded to MainUI.handleQuickVerify with the fixed argument 3.
 */
final class PrimaryActionListener implements ActionListener {
	private MainUI mainUI;

	PrimaryActionListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		MainUI.handleQuickVerify(mainUI, 3);
	}
}
