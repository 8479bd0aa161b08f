/*
 * Stores the window given at construction and passes each toolbar action, with that window, to the
 * static add-source handler on MainUI.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToolbarActionListener implements ActionListener {
    private MainUI mainUi;

    ToolbarActionListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards toolbar actions, with this window, to MainUI.handleAddSource.
        MainUI.handleAddSource(this.mainUi, event);
    }
}
