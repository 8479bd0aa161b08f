/**
 * Checks one proxy, chosen by its index in the store's proxy list, on a worker thread and mirrors
 * progress into the main window's proxy table. The row first shows "检测..." for status and speed. A
 * proxy whose stored location is in the excluded-country list is marked "无效" in both the table and
 * the store without being contacted. Otherwise ProxyServer.verify runs in quick or full mode as
 * given, and the row is refreshed with the server's resulting status, speed, location and
 * anonymity. The static activeCount, guarded by a private static lock, counts the tasks currently
 * inside run.
 */
final class ProxyTestTask implements Runnable {
    static public int activeCount = 0;
    static private Object lock = new Object();
    private int serverIndex;
    private boolean quick;

    ProxyTestTask(int serverIndex, boolean quick) {
        this.serverIndex = serverIndex;
        this.quick = quick;
    }

    @Override
	public final void run() {
        synchronized (lock) {
            activeCount += 1;
        }
        ProxyServer server = (ProxyServer) MainUI.store
                .getProxies().get(this.serverIndex);
        try {
            String anonymous = server.getAnonymous();
            // With the anonymity check on, the anonymity column also shows "检测..." during the check.
            if (MainUI.store.isAnonymityCheckEnabled()) {
                anonymous = "检测...";
            }
            MainUI.getInstance().updateProxyRow(this.serverIndex,
                    "检测...", "检测...",
                    server.getLocation(), anonymous);

            if (GeoIpUpdater.isCountryInList(server
                    .getLocation())) {
                String[] row = { "无效", server.getHost(),
                        server.getPort() + "",
                        server.getSpeed(),
                        server.getLocation(),
                        server.getAnonymous() };

                MainUI.getInstance().updateProxyRow(this.serverIndex,
                        "无效", server.getSpeed(),
                        server.getLocation(),
                        server.getAnonymous());

                MainUI.store.setProxy(this.serverIndex, row);

                return;
            }

            server.verify(this.quick);

            MainUI.getInstance().updateProxyRow(this.serverIndex,
                    server.getStatus(),
                    server.getSpeed(),
                    server.getLocation(),
                    server.getAnonymous());
        } finally {
            // Runs on every exit, including the early return, so each run undoes its own
            // increment, under the same lock as the increment.
            synchronized (lock) {
                activeCount -= 1;
            }
        }
    }
}
