/*
 * Keeps the stored always-on-top preference and the window's actual always-on-top state in step
 * with the check box, writing the store first.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class AlwaysOnTopChangeListener implements ChangeListener {
	private MainUI mainUI;

	AlwaysOnTopChangeListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void stateChanged(ChangeEvent evt) {
		MainUI.store.setAlwaysOnTop(mainUI.alwaysOnTopCheckBox.isSelected());
		mainUI.setAlwaysOnTop(mainUI.alwaysOnTopCheckBox.isSelected());
	}
}
