/*
 * Tests a chosen set of store rows in the background, then purges rows whose country is in the
 * GeoIpUpdater list. The constructor fixes which rows to test. run disables the main window's
 * check and download controls and starts one ProxyTestTask thread per row, keeping
 * ProxyTestTask.activeCount under the store's thread number. It waits until that count is zero,
 * removes matching rows, re-enables the controls, sorts the store and refreshes the table.
 * checkRunning stays true throughout, which holds off ConnectionListRefresher's periodic table
 * refresh.
 */
import javax.swing.table.DefaultTableModel;

final class ProxyCheckThread extends java.lang.Thread {

    private int[] rowIndexes;
    private boolean quick;
    private MainUI owner;

    /**
     * Mode 1 takes every store index, mode 2 the table's selected rows and mode 3 the store's
     * unknown indexes; any other value only logs an error.
     */
    public ProxyCheckThread(MainUI mainUi, boolean quick, int extractMode) {
        owner = mainUi;
        this.quick = quick;
        if (extractMode == 1) {
            rowIndexes = new int[MainUI.store.countProxies()];
            for (int i = 0; i < rowIndexes.length; i++) {
                rowIndexes[i] = i;
            }
        } else if (extractMode == 2) {
            rowIndexes = mainUi.proxyTable.getSelectedRows();
        } else if (extractMode == 3) {
            rowIndexes = MainUI.store.getUnknownIndexes();
        } else {
            mainUi.appendLog("错误的校验类型！");
        }
    }

    @Override
    public final void run() {
        owner.checkRunning = true;
        owner.appendLog("校验代理开始...");

        owner.downloadButton.setEnabled(false);
        owner.preciseVerifyButton.setEnabled(false);
        owner.quickCheckButton.setEnabled(false);
        owner.updateButton.setEnabled(false);
        owner.popupMenu.setEnabled(false);

        int count = 0;
        while (true) {
            // At most one task starts per 100 ms pass, and only while fewer tests run than the
            // store's thread number, so 50 rows need at least 5 seconds to dispatch.
            if ((ProxyTestTask.activeCount < MainUI.store.getThreadNum()) && (count < rowIndexes.length)) {
                ProxyTestTask proxyTestTask = new ProxyTestTask(rowIndexes[count], quick);
                Thread thread = new Thread(proxyTestTask);
                thread.start();
                count += 1;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                MainUI.logger.debug("", e);
            }

            if (count >= rowIndexes.length) {
                break;
            }
        }
        // Polls every 100 ms until ProxyTestTask.activeCount reaches zero, so the purge below sees
        // finished results.
        while (true) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                MainUI.logger.debug("", e);
            }
            if (ProxyTestTask.activeCount == 0) {
                break;
            }

        }
        int removeCount = 0;
        DefaultTableModel model = (DefaultTableModel) owner.proxyTable.getModel();
        int rowCount = model.getRowCount();
        // Walks from the last row down so that removing row i leaves the indexes of rows still to
        // visit unchanged; column 4 is read as the country.
        for (int i = rowCount - 1; i >= 0; i--) {
            String country = (String) model.getValueAt(i, 4);
            if (GeoIpUpdater.isCountryInList(country)) {
                MainUI.store.removeProxy(i);
                removeCount += 1;
            }

        }

        owner.downloadButton.setEnabled(true);
        owner.preciseVerifyButton.setEnabled(true);
        owner.quickCheckButton.setEnabled(true);
        owner.updateButton.setEnabled(true);
        owner.popupMenu.setEnabled(true);

        owner.appendLog("代理校验完成，排除了指定国家的代理" + removeCount + "个。");
        MainUI.store.sortProxies();
        owner.refreshProxyTable();
        owner.checkRunning = false;
    }
}
