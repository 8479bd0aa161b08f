import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrayRestoreListener implements ActionListener {
    private MainUI mainUi;

    TrayRestoreListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Shows the window in its normal state first, then removes the tray icon, then raises the
        // window above others.
        this.mainUi.setVisible(true);
        this.mainUi.setExtendedState(Frame.NORMAL);
        SystemTray.getSystemTray().remove(this.mainUi.trayIcon);
        this.mainUi.toFront();
    }
}
