import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLostListener extends FocusAdapter {
    private MainUI mainUi;

    FocusLostListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        // Forwards focus loss, with this window, to MainUI.handleThreadsFocusLost.
        MainUI.handleThreadsFocusLost(this.mainUi, event);
    }
}
