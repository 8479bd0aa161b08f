/*
 * Holds the MainUI passed in and hands each action, with that window, to the static
 * MainUI.handleDeleteSources.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SecondaryActionListener2 implements ActionListener {
    private MainUI mainUi;

    SecondaryActionListener2(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards actions, with this window, to MainUI.handleDeleteSources.
        MainUI.handleDeleteSources(this.mainUi, event);
    }
}
