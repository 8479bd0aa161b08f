/*
 * Runs one loopback TCP listener that hands accepted sockets to a pool of handler threads through
 * the static clients list. start builds the single instance, launches the handler threads, then
 * enters listen, which binds, starts the connection list refresher and loops on accept. Each
 * accepted socket is appended to clients while holding the list's monitor, and notifyAll wakes
 * handlers waiting on that same monitor, so other users of the list should lock it the same way.
 */
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ControlSocketServer {

  public static Object lock = new Object();

  static Logger logger = Logger.getLogger(ControlSocketServer.class);

  private static ControlSocketServer instance = null;
  
  public static void start(int port, int numConnectionThreads, MainUI mainUI) {
    if (instance == null) {
      // numConnectionThreads is both the handler thread count and the bind backlog.
      instance = new ControlSocketServer(port, numConnectionThreads, mainUI);
      for (int i = 0; i < instance.backlog; i++) {
        new Thread(new ClientConnectionHandler(instance), "handler" + i).start();
      }
      // listen never returns, so start blocks the calling thread for good.
      instance.listen();
    }
  }
    
  static List clients;
  public static String[] recentLines;

  static {
    clients = new LinkedList();
    recentLines = new String[100];
  }

  private int port;
  private int backlog;
  int timeout;
  private MainUI mainUI;

  private ControlSocketServer(int port, int backlog, MainUI mainUI) {
    timeout = 10000;
    this.port = port;
    this.backlog = backlog;
    this.mainUI = mainUI;
  }

  private void listen() {
    ServerSocket serversocket = null;
    try {
      serversocket = new ServerSocket();
      serversocket.bind(new InetSocketAddress("127.0.0.1", port), backlog);   
      // 连接列表
      new ConnectionListRefresher(mainUI).start();
    } catch(BindException e) {
      // Exit code -1 when the port cannot be bound, for example when it is already taken; any
      // other I/O failure exits with -2.
      System.exit(-1);
    } catch (IOException ioexception) {
      // quit if there is a problem.
      System.exit(-2);
    }
    // start receiving connections
    while (true)
      try {
        // Any exception from accept is swallowed and the loop keeps accepting.
        Socket socket = serversocket.accept();
        synchronized (clients) {
          clients.add(socket);
          clients.notifyAll();
        }
      } catch (Exception exception) {
      }
  }
  
}
