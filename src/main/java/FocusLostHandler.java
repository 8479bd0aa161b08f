import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLostHandler extends FocusAdapter {
    private MainUI mainUi;

    FocusLostHandler(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void focusLost(FocusEvent event) {
        // Forwards focus loss, with this window, to MainUI.handlePortFocusLost.
        MainUI.handlePortFocusLost(this.mainUi, event);
    }
}
