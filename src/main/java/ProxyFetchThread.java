/*
 * Starts one GetHttp download thread per enabled row of the source table, with no more than
 * threadLimit running at once, then leaves the wait for completion to a DownloadCompleteWaiter. It
 * sets MainUI.downloadRunning under MainUI.lock and resets GetHttp's shared counters before
 * dispatch.
 */
import javax.swing.table.DefaultTableModel;

final class ProxyFetchThread extends Thread {

    private int threadLimit = 13;
    final MainUI owner;

    ProxyFetchThread(MainUI mainUi, int threadLimit) {
        owner = mainUi;
        this.threadLimit = threadLimit;
    }

    @Override
    public final void run() {
        synchronized (MainUI.lock) {
            owner.downloadRunning = true;
        }

        GetHttp.finishedCount = 0;
        GetHttp.totalCount = 0;
        DefaultTableModel model = (DefaultTableModel) owner.sourceTable.getModel();
        int urlCount = 0;
        int rowCount = model.getRowCount();
        GetHttp.fetchProxyList();

        int rowIndex = 0;
        // While GetHttp.activeCount is at the limit, it sleeps 500 ms and retries the same row;
        // rowIndex advances only once a row is dispatched or skipped as not enabled.
        while (rowIndex < rowCount) {
            //0:支持/禁用 1:地址
            if (GetHttp.activeCount < threadLimit) {
                if (((String) model.getValueAt(rowIndex, 0)).equals("支持")) {
                    String url = (String) model.getValueAt(rowIndex, 1);
                    urlCount++;
                    new Thread(new GetHttp(url)).start();
                }
                rowIndex++;
            } else {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }
        }
        if (urlCount == 0) {
            owner.appendLog("没有被支持的网页地址，无法下载代理。");
            return;
        }
        // urlCount tells the waiter how many downloads were started.
        DownloadCompleteWaiter check = new DownloadCompleteWaiter(this, urlCount);
        check.start();
    }
}
