/*
 * On each mouse click, copies the top-N checkbox state into the shared store and, only when the
 * box is checked, passes the field's text to setMaxSlots.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ApplyFilterMouseListener extends MouseAdapter {
	
	public ApplyFilterMouseListener(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}

	private MainUI mainUI;

	public final void mouseClicked(MouseEvent mouseevent) {
		MainUI.store.setTopNEnabled(mainUI.topNCheckBox.isSelected());
		if(mainUI.topNCheckBox.isSelected()) {
			MainUI.store.setMaxSlots(mainUI.topNField.getText());
		}
	}
}
