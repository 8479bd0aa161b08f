/*
 * On each action, logs the start of a download and starts a ProxyFetchThread for the window with
 * 13, so the fetch runs off the event thread.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DownloadProxyListener implements ActionListener {
    private MainUI mainUi;

    DownloadProxyListener(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.mainUi.appendLog("下载代理开始...");

        ProxyFetchThread fetchThread = new ProxyFetchThread(
                this.mainUi, 13);
        fetchThread.start();
    }
}
