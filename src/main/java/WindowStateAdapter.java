/*
 * Window listener for MainUI: closing goes to a static MainUI handler, and minimizing hides the
 * frame behind a tray icon when the platform supports a system tray, otherwise only logging a
 * message.
 */
import java.awt.SystemTray;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowStateAdapter extends WindowAdapter {
	private MainUI mainUI;
    
	WindowStateAdapter(MainUI mainUI) {
		this.mainUI = mainUI;
	}

	@Override
	public final void windowClosing(WindowEvent event) {
		 MainUI.handleWindowClosing(mainUI, event);
	}

	@Override
	public final void windowIconified(WindowEvent event) {
		if (SystemTray.isSupported()) {
			mainUI.setVisible(false);
			mainUI.showTrayIcon();
		} else {
			mainUI.appendLog("操作系统不支持托盘区图标！");
		}
	}

	@Override
	public final void windowClosed(WindowEvent evt) {
	}
}
