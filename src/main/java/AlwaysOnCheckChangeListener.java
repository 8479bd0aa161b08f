/*
 * Copies the failure-count check box's selected state into the shared store's skip-invalid setting
 * on every change of that box.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class AlwaysOnCheckChangeListener implements ChangeListener {
	private MainUI mainUI;

	AlwaysOnCheckChangeListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void stateChanged(ChangeEvent evt) {
		if (mainUI.failCountCheckBox.isSelected()) {
			MainUI.store.setSkipInvalid(true);
		} else {
			MainUI.store.setSkipInvalid(false);
		}
	}
}
