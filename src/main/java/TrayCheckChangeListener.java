/*
 * Ties the anonymous-only check box to the store; checking it also checks verifyAnonymousCheckBox,
 * while unchecking it leaves that box as it was.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TrayCheckChangeListener implements ChangeListener {
	private MainUI mainUI;

	TrayCheckChangeListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void stateChanged(ChangeEvent evt) {
		if (mainUI.anonymousOnlyCheckBox.isSelected()) {
			mainUI.verifyAnonymousCheckBox.setSelected(true);
			MainUI.store.setAnonymousOnly(true);
		} else {
			MainUI.store.setAnonymousOnly(false);
		}
	}
}
