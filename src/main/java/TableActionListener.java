/*
 * Keeps the constructing MainUI and sends each table action, with that window, to the same static
 * delete-selected handler that MenuActionListener uses.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TableActionListener implements ActionListener {
    private MainUI mainUi;

    TableActionListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards table actions, with this window, to MainUI.handleDeleteSelected.
        MainUI.handleDeleteSelected(this.mainUi, event);
    }
}
