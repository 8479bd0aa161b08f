/*
 * Holds the MainUI given at construction so that a registered component's action events reach the
 * window's static check-sources handler, which needs that window passed in.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ButtonActionListener implements ActionListener {
    private MainUI mainUi;

    ButtonActionListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Forwards button actions, with this window, to MainUI.handleCheckSources.
        MainUI.handleCheckSources(this.mainUi, event);
    }
}
