/*
 * When the top-N field loses focus, checks its text with Integer.decode; bad text shows a warning
 * dialog and is not stored, good text goes to store.setMaxSlots.
 */
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JOptionPane;

final class NumericFieldFocusHandler extends FocusAdapter {
	
	private MainUI mainUI;
	
	public NumericFieldFocusHandler(MainUI mainUI) {
		super();
		this.mainUI = mainUI;
	}
	public final void focusLost(FocusEvent fevent) {
		try {
			Integer.decode(mainUI.topNField.getText());
		} catch (Exception exception) {
			JOptionPane.showMessageDialog(MainUI.getInstance(), "数值非法！", "提示", JOptionPane.WARNING_MESSAGE);
			return;
		}
		MainUI.store.setMaxSlots(mainUI.topNField.getText());
	}
}
