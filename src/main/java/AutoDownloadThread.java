import javax.swing.table.DefaultTableModel;

/**
 * Waits five minutes, then downloads from every source table row marked "支持", unless a download
 * is running or one has already brought proxies.
 */
final class AutoDownloadThread extends Thread {
    private MainUI mainUi;

    AutoDownloadThread(MainUI ui) {
        this.mainUi = ui;
    }

    @Override
    public final void run() {
        try {
            // 300000 ms is five minutes. An interruption only ends the wait early.
            Thread.sleep(300000L);
        } catch (Exception e) {
        }

        if (this.mainUi.downloadRunning) {
            return;
        }

        if (this.mainUi.getDownloadCount() > 0) {
            return;
        }

        this.mainUi.appendLog("自动下载代理开始...");

        // Reset before downloading so the total counts only this run.
        GetHttp.totalCount = 0;

        DefaultTableModel model = (DefaultTableModel) this.mainUi.sourceTable
                .getModel();
        // The row count is read before fetchProxyList, so rows added later are not visited.
        int rowCount = model.getRowCount();

        GetHttp.fetchProxyList();

        for (int j = 0; j < rowCount; j++) {
            String status = (String) model.getValueAt(j, 0);

            String address;
            if (status.equals("支持")) {
                address = (String) model.getValueAt(j, 1);

                GetHttp http = new GetHttp(address);
                http.download();
            }
        }

        // If nothing was downloaded, the download count stays unchanged and no verification starts.
        if (GetHttp.totalCount == 0) {
            this.mainUi.appendLog("自动下载代理，下载到0个代理。");
            return;
        }

        this.mainUi.setDownloadCount(GetHttp.totalCount);
        this.mainUi.appendLog("自动下载代理完毕," + "本次共下载代理" + GetHttp.totalCount + "个,合并去重后共有代理"
                + MainUI.store.countProxies() + "个。");

        this.mainUi.refreshProxyTable();

        this.mainUi.appendLog("开始自动校验未知代理...");

        // Verification starts only after the table is refreshed.
        MainUI.handleQuickVerify(this.mainUi, 3);
    }
}
