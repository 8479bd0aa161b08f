/**
 * Polls once a second until GetHttp.finishedCount equals expectedCount, then reports the totals and
 * clears downloadRunning.
 */
final class DownloadCompleteWaiter extends Thread {
    /**
     * The number of finished downloads to wait for; the loop ends only when GetHttp.finishedCount
     * is exactly equal to it.
     */
    private int expectedCount = 0;
    private ProxyFetchThread downloadThread;

    public DownloadCompleteWaiter(ProxyFetchThread fetchThread,
            int expectedCount) {
        this.downloadThread = fetchThread;
        this.expectedCount = expectedCount;
    }

    @Override
    public final void run() {
        while (true) {
            if (GetHttp.finishedCount == this.expectedCount) {
                this.downloadThread.owner
                        .setDownloadCount(GetHttp.totalCount);
                this.downloadThread.owner.appendLog("HTTP代理下载完毕,本次共下载代理"
                        + GetHttp.totalCount + "个,合并去重后共有代理"
                        + MainUI.store.countProxies() + "个。");

                // Reset so that the next batch counts finished sources from zero again.
                GetHttp.finishedCount = 0;

                this.downloadThread.owner.refreshProxyTable();

                // downloadRunning is cleared last, after the count, log and table refresh, and
                // under MainUI.lock.
                synchronized (MainUI.lock) {
                    this.downloadThread.owner.downloadRunning = false;
                }

                break;
            }

            try {
                // An interrupt is only logged at debug level, and polling carries on.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                MainUI.logger.debug("", e);
            }
        }
    }
}
