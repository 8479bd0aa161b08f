/*
 * Keeps the store's auto-verify setting in step with the UI checkbox: each change event copies
 * whether autoVerifyCheckBox is selected into MainUI.store.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MainUIChangeListener implements ChangeListener {
	private MainUI ui;
	MainUIChangeListener(MainUI ui) {
		this.ui = ui;
	}
	@Override
	public final void stateChanged(ChangeEvent e) {
		if (ui.autoVerifyCheckBox.isSelected()) {
			MainUI.store.setAutoVerify(true);
		} else {
			MainUI.store.setAutoVerify(false);
		}
	}
}
