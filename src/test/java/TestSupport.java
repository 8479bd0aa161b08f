/*
 * Starts the program once per JVM and keeps its window, service port and initial row counts in
 * static fields for every test class. Helpers run actions on the Swing event thread, poll for
 * conditions with a time limit, find buttons by label, and drive message dialogs and the file
 * chooser. Other helpers start local HTTP and HTTPS servers and socket-level fake upstream
 * proxies, all on daemon threads. Log checks use mark then waitForLog, and anything that opens a
 * modal dialog must be clicked with later set so this thread stays free.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test JVM, as its main does, on a free port in target/work, and
 * serves pages and upstream proxies on 127.0.0.1.
 */
final class TestSupport {
  /**
   * Set by the first call to app; later calls return the same window.
   */
  static MainUI ui;
  /**
   * The free port chosen for the program's local proxy service before startup.
   */
  static int servicePort;
  /**
   * Row counts read right after startup.
   */
  static int initialSourceRows;
  static int initialProxyRows;

  /**
   * Lets lambdas that throw checked exceptions run through daemon and edt-style helpers.
   */
  interface Task {
    void run() throws Exception;
  }

  /**
   * Serves one accepted connection; serve gives each its own thread.
   */
  interface Handler {
    void handle(Socket client) throws Exception;
  }

  /**
   * Synchronized, so two test classes starting together still launch the program only once.
   */
  static synchronized MainUI app() throws Exception {
    if (ui == null) {
      // Copies countrycode.txt from two directories up into the working directory and removes any
      // GeoIP.dat, so each run starts from the same files.
      Files.copy(Path.of("../../countrycode.txt"), Path.of("countrycode.txt"), StandardCopyOption.REPLACE_EXISTING);
      Files.deleteIfExists(Path.of("GeoIP.dat"));
      dbdotdat store = dbdotdat.createDefault();
      servicePort = freePort();
      // The service port and store are installed on MainUI.store before main runs.
      store.setPort(String.valueOf(servicePort));
      MainUI.store = store;
      MainUI.handleWindowClosing(null, null);
      MainUI.main(new String[0]);
      ui = MainUI.getInstance();
      initialSourceRows = ui.sourceTable.getRowCount();
      initialProxyRows = ui.proxyTable.getRowCount();
      // Startup is complete for the tests once a plain TCP connect to the service port succeeds.
      waitFor("the service listens", () -> {
        try (Socket s = new Socket("127.0.0.1", servicePort)) {
          return true;
        } catch (Exception e) {
          return false;
        }
      });
    }
    return ui;
  }

  /**
   * Exceptions end the task silently. Daemon threads keep leftover servers and relays from holding
   * the JVM open.
   */
  static void daemon(Task task) {
    Thread thread = new Thread(() -> {
      try {
        task.run();
      } catch (Exception e) {
        // a closed connection ends the task
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Binding port 0 lets the system pick a port, and closing the socket frees it again. Tests also
   * use the result as a port that nothing listens on.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return s.getLocalPort();
    }
  }

  /**
   * Polls up to 400 times at 50 ms, about 20 s, then asserts once more. The failure message
   * includes the whole log.
   */
  static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(ok.getAsBoolean(), () -> what + "; log: " + ui.logArea.getText());
  }

  /**
   * The log's current length. waitForLog searches only the text after this offset.
   */
  static int mark() {
    return ui.logArea.getText().length();
  }

  static void waitForLog(int mark, String text) throws InterruptedException {
    waitFor(text + " in the log", () -> ui.logArea.getText().substring(mark).contains(text));
  }

  static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Depth-first search that returns the first button with exactly this text. A JMenu's items sit
   * in its popup, so they come from getMenuComponents rather than getComponents.
   */
  static AbstractButton find(Container root, String text) {
    Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
    for (Component c : children) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
        return (AbstractButton) c;
      }
      if (c instanceof Container) {
        AbstractButton found = find((Container) c, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Clicks a button or menu item of the window; later when it opens a modal dialog. */
  static void click(Container root, String text, boolean later) throws Exception {
    AbstractButton button = find(root, text);
    assertTrue(button != null, text);
    if (later) {
      SwingUtilities.invokeLater(button::doClick);
    } else {
      edt(button::doClick);
    }
  }

  /**
   * A synthetic MOUSE_CLICKED at (1,1) with the given button and click count, dispatched on the
   * event thread. It reaches mouse listeners that doClick would not.
   */
  static void mouseClick(Component c, int button, int count) throws Exception {
    edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false, button)));
  }

  /**
   * setText fires no focus events. Calling each focusLost listener runs the code that commits the
   * field's value. The field must be a JTextComponent.
   */
  static void type(Component field, String text) throws Exception {
    edt(() -> {
      ((javax.swing.text.JTextComponent) field).setText(text);
      for (FocusListener l : field.getFocusListeners()) {
        l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      }
    });
  }

  /** Waits for a message dialog, closes it and returns its text. */
  static String closeDialog() throws Exception {
    // Keeps the last showing JDialog found, and expects a JOptionPane as the first component of
    // its content pane.
    JDialog[] dialog = new JDialog[1];
    waitFor("a dialog", () -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          dialog[0] = (JDialog) w;
        }
      }
      return dialog[0] != null;
    });
    JOptionPane pane = (JOptionPane) dialog[0].getContentPane().getComponent(0);
    edt(dialog[0]::dispose);
    return String.valueOf(pane.getMessage());
  }

  /**
   * Waits for the chooser, so the action that opened it must have been clicked with later set. The
   * selected file is then approved as if the user had pressed the button.
   */
  static void choose(File file) throws Exception {
    waitFor("the file chooser", () -> ui.fileChooser.isShowing());
    edt(() -> {
      ui.fileChooser.setSelectedFile(file);
      ui.fileChooser.approveSelection();
    });
  }

  /**
   * Builds a proxy from an array ordered status, host, port, speed, country, anonymity, with
   * country always 本地.
   */
  static ProxyServer proxy(String host, int port, String status, String speed, String anonymous) {
    return new ProxyServer(new String[] {status, host, String.valueOf(port), speed, "本地", anonymous});
  }

  /**
   * Empties the store's list in place and redraws the table to match.
   */
  static void clearProxies() {
    MainUI.store.getProxies().clear();
    ui.refreshProxyTable();
  }

  private static HttpServer port80;

  /** Port 80 on 127.0.0.1, which the hosts file gives the outside names that the code names. */
  static synchronized HttpServer port80() throws Exception {
    if (port80 == null) {
      port80 = server(80);
    }
    return port80;
  }

  /**
   * A cached pool, so a handler that sleeps, such as /slow, does not hold up other requests.
   */
  static HttpServer server(int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  /**
   * The length is sent before the body, so clients read exactly body.length bytes.
   */
  static void page(HttpServer server, String path, byte[] body) {
    server.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  /** An HTTPS page on 127.0.0.1 whose self-signed certificate the JVM trusts. */
  static int httpsPage(String body) throws Exception {
    if (!new File("test.p12").exists()) {
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
          "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", "test.p12", "-storepass", "secret",
          "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor();
    }
    System.setProperty("javax.net.ssl.trustStore", "test.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream("test.p12"), "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "secret".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    page(server, "/", body.getBytes(UTF_8));
    server.start();
    return server.getAddress().getPort();
  }

  /**
   * An upstream HTTP proxy on 127.0.0.1. With forward it relays GET requests that carry an
   * absolute URL, and with tunnel it also opens CONNECT tunnels; without forward it answers every
   * request with a page of its own, which lists one proxy.
   */
  static int upstream(boolean forward, boolean tunnel) throws Exception {
    return serve(client -> relay(client, forward, tunnel));
  }

  /** Listens on a free port of 127.0.0.1 and hands each connection to the handler on its own thread. */
  private static int serve(Handler handler) throws Exception {
    // Backlog 50. The accept loop and each connection run on daemon threads, and the loop ends
    // only with the JVM.
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    daemon(() -> {
      while (true) {
        Socket client = server.accept();
        daemon(() -> handler.handle(client));
      }
    });
    return server.getLocalPort();
  }

  /**
   * An upstream HTTP proxy on 127.0.0.1 that answers every request with a page of its own, which
   * lists one proxy, and then, as HTTP/1.1 allows, keeps the connection open until the client
   * closes it, unless the request asked for it to be closed; closed counts the ended connections.
   */
  static int keepAliveUpstream(AtomicInteger closed) throws Exception {
    // Reads the headers up to the blank line, lower-cased so the close check is case-insensitive.
    return serve(client -> {
      try (client) {
        InputStream in = client.getInputStream();
        String headers = "";
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
          headers += line.toLowerCase() + "\n";
        }
        client.getOutputStream().write(
            "HTTP/1.1 200 OK\r\nContent-Length: 25\r\n\r\n<p>203.0.113.9:9999</p>\r\n".getBytes(UTF_8));
        // Unless the request asked for close, the loop waits until end of stream or a read error.
        // Either way, finally counts the connection as ended.
        while (!headers.contains("connection: close") && in.read() >= 0) {
          // the kept connection waits for a next request
        }
      } finally {
        closed.incrementAndGet();
      }
    });
  }

  private static void relay(Socket client, boolean forward, boolean tunnel) throws Exception {
    try (client) {
      InputStream in = client.getInputStream();
      OutputStream out = client.getOutputStream();
      // The request line splits into method, target and version. The headers are read only to
      // reach the body.
      String[] request = readLine(in).split(" ");
      while (!readLine(in).isEmpty()) {
        // the headers are not passed on
      }
      if (!forward) {
        out.write("HTTP/1.0 200 OK\r\n\r\n<p>203.0.113.9:9999</p>\r\n".getBytes(UTF_8));
      } else if (request[0].equals("CONNECT") && !tunnel) {
        out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes(UTF_8));
      } else if (request[0].equals("CONNECT")) {
        // A CONNECT target is host:port. The client-to-target copy runs on a daemon thread and
        // half-closes the target when the client stops sending. The target-to-client copy runs
        // here until the target closes.
        String[] hostPort = request[1].split(":");
        try (Socket target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
          daemon(() -> {
            in.transferTo(target.getOutputStream());
            target.shutdownOutput();
          });
          target.getInputStream().transferTo(out);
        }
      } else {
        // Rewrites the absolute URL into a path-only HTTP/1.0 request with a Host header, using
        // port 80 when the URL gives none. The reply is copied back until the target closes.
        URL url = new URL(request[1]);
        try (Socket target = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
          target.getOutputStream().write((request[0] + " " + url.getFile() + " HTTP/1.0\r\nHost: "
              + url.getAuthority() + "\r\n\r\n").getBytes(UTF_8));
          target.getInputStream().transferTo(out);
        }
      }
    }
  }

  /**
   * Reads one byte per character, so only single-byte text is read correctly. CR bytes are dropped
   * and the line ends at LF. End of stream before LF throws, so an empty result always means a
   * blank line.
   */
  static String readLine(InputStream in) throws Exception {
    StringBuilder line = new StringBuilder();
    for (int b = in.read(); b != '\n'; b = in.read()) {
      if (b < 0) {
        throw new java.io.EOFException();
      }
      if (b != '\r') {
        line.append((char) b);
      }
    }
    return line.toString();
  }
}
