/*
 * Background loop that mirrors ControlSocketServer.recentLines into the main window's list about
 * every 50 ms, leaving out empty slots, and now and then re-ranks the proxy table. The list is
 * rebuilt from a snapshot of the array, so handler threads may keep writing slots meanwhile.
 */
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

class ConnectionListRefresher extends java.lang.Thread {

    private MainUI owner;

    public ConnectionListRefresher(MainUI mainUi) {
        owner = mainUi;
    }

    @Override
    public void run() {

        JList list = owner.getProxyList();
        list.setFixedCellHeight(14);
        long timer = 0L;
        while (true) {
            DefaultListModel listModel = (DefaultListModel) list.getModel();
            // A copy of the lines goes into the list on the event thread.
            String[] lines = ControlSocketServer.recentLines.clone();
            SwingUtilities.invokeLater(() -> {
                listModel.clear();
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null) {
                        listModel.addElement(lines[i]);
                    }
                }
            });
            // every 1200 ticks, recompute speeds, sort and refresh the proxy table unless a check is running
            if ((timer % 1200L == 0L) && (!owner.checkRunning)) {
                MainUI.store.updateSpeeds();
                MainUI.store.sortProxies();
                owner.refreshProxyTable();
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                log.debug("", e);
            }
            // Each tick sleeps at least 50 ms, so the 1200-tick refresh comes about once a minute,
            // and timer 0 makes the very first pass refresh as well.
            timer += 1L;
        }
    }

    private static Logger log = Logger.getLogger(ConnectionListRefresher.class);
}
