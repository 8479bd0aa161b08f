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
        DefaultTableModel automodel = (DefaultTableModel) owner.sourceTable.getModel();
        int test = 0;
        int row = automodel.getRowCount();
        GetHttp.fetchProxyList();

        int rowIndex = 0;
        while (rowIndex < row) {
            //0:支持/禁用 1:地址
            if (GetHttp.activeCount < threadLimit) {
                if (((String) automodel.getValueAt(rowIndex, 0)).equals("支持")) {
                    String url = (String) automodel.getValueAt(rowIndex, 1);
                    test++;
                    GetHttp down9 = new GetHttp(url);
                    new Thread(down9).start();
                }
                rowIndex++;
            } else {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }
        }
        int downURLCount = test;
        if (downURLCount == 0) {
            owner.appendLog("没有被支持的网页地址，无法下载代理。");
            return;
        }
        DownloadCompleteWaiter check = new DownloadCompleteWaiter(this, downURLCount);
        check.start();
    }
}
