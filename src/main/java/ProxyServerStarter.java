/*
 * Thread that starts ControlSocketServer on the given port, with the argument 30 and the owning
 * window, then starts a ConnectionListRefresher; if the start throws, the exception is logged at
 * debug level and no refresher is started.
 */
import org.apache.log4j.Logger;

class ProxyServerStarter extends Thread {

    private int port = 808;
    private MainUI owner;

    public ProxyServerStarter(int localPort, MainUI mainUi) {
        port = localPort;
        owner = mainUi;
    }

    @Override
    public void run() {
        try {
            ControlSocketServer.start(port, 30, owner);
            new ConnectionListRefresher(owner).start();
        } catch (Exception e) {
            log.debug("", e);
        }
    }

    private static Logger log = Logger.getLogger(ProxyServerStarter.class);
}
