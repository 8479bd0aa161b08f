/*
 * Keeps the MainUI passed at construction and, when the component it listens to becomes visible,
 * hands the event and that window to the static shown handler.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ComponentShownListener extends ComponentAdapter {
    private MainUI mainUi;

    ComponentShownListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void componentShown(ComponentEvent event) {
        // Forwards component-shown events, with this window, to MainUI.handleProxyListShown.
        MainUI.handleProxyListShown(this.mainUi, event);
    }
}
