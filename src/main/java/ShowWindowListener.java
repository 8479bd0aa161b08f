import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each action to MainUI.handleQuickVerify with its window and 1.
 */
final class ShowWindowListener implements ActionListener {
    private MainUI mainUi;

    ShowWindowListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        MainUI.handleQuickVerify(this.mainUi, 1);
    }
}
