/*
 * Forwards each focus-lost event, with the MainUI it was built with, to the static
 * MainUI.handleComboFocusLost.
 */
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class ComboFocusLostHandler extends FocusAdapter {
	
	private MainUI mainUI;
	
	public ComboFocusLostHandler(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}


	public final void focusLost(FocusEvent fevent) {
		MainUI.handleComboFocusLost(mainUI, fevent);
	}

}
