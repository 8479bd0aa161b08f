import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ItemStateListener implements ItemListener {
    private MainUI mainUi;

    ItemStateListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // Forwards item state changes, with this window, to MainUI.handleDownloadViaProxyChanged.
        MainUI.handleDownloadViaProxyChanged(this.mainUi, event);
    }
}
