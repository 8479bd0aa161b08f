import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearActionListener implements ActionListener {
    private MainUI mainUi;

    ClearActionListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards clear actions, with this window, to MainUI.handleClear.
        MainUI.handleClear(this.mainUi, event);
    }
}
