/*
 * On every change event, while the round-robin radio is selected, sets store rotation mode 3 and
 * clears the other two mode radios; deselecting it changes nothing here.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ModeSelectionListener implements ChangeListener {

	public ModeSelectionListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}
	
	private MainUI mainUI;
	
    public final void stateChanged(ChangeEvent changeevent) {
        if (mainUI.roundRobinRadio.isSelected()) {
        	MainUI.store.setRotationMode(3);
			mainUI.nextFastestRadio.setSelected(false);
			mainUI.randomRadio.setSelected(false);
        }
    }
}
