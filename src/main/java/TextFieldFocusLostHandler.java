/*
 * Forwards each focus-lost event, with the MainUI it was built with, to the static
 * MainUI.handleTextFieldFocusLost.
 */
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class TextFieldFocusLostHandler extends FocusAdapter {
	
	private MainUI mainUI;
	
	public TextFieldFocusLostHandler(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}

	public final void focusLost(FocusEvent fevent) {
		MainUI.handleTextFieldFocusLost(mainUI, fevent);
	}
}
