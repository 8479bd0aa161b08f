import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the store's anonymity-check flag in step with verifyAnonymousCheckBox on every change event.
 */
final class SelectionChangeListener implements ChangeListener {
	
	public SelectionChangeListener(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	private MainUI mainUI;
	
	public final void stateChanged(ChangeEvent changeevent)
    {
        // The store flag always ends up equal to the checkbox state, whichever way it changed.
        if(mainUI.verifyAnonymousCheckBox.isSelected())
        {
        	MainUI.store.setAnonymityCheckEnabled(true);
        } else
        {
        	MainUI.store.setAnonymityCheckEnabled(false);
        }
    }	
}
