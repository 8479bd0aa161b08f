/*
 * Keeps the MainUI given at construction and passes each menu action, with that window, to the
 * static delete-selected handler that TableActionListener also uses.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MenuActionListener implements ActionListener {
    private MainUI mainUi;

    MenuActionListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards menu actions, with this window, to MainUI.handleDeleteSelected.
        MainUI.handleDeleteSelected(this.mainUi, event);
    }
}
