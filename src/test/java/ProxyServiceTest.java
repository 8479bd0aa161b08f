/*
 * Checks the program's local proxy service by writing raw HTTP and CONNECT requests to
 * TestSupport.servicePort. The requests are relayed through fake upstream proxies from TestSupport
 * to a local page server. It also checks how dbdotdat picks the next proxy under each rotation
 * mode, top-N, slot and anonymity setting. Finally it checks how ProxyServer.openSocket counts
 * failures and how a proxy's string form parses and prints. Tests that use MainUI.store clear it
 * and reset the checkboxes and limits they changed. The other tests build a separate dbdotdat.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local proxy service and the rotation rules it uses. */
class ProxyServiceTest {
  /**
   * The shared window from TestSupport.app.
   */
  static MainUI ui;
  /**
   * The local page server that the relayed requests finally reach.
   */
  static HttpServer pages;

  @BeforeAll
  static void start() throws Exception {
    ui = TestSupport.app();
    pages = TestSupport.server(0);
    TestSupport.page(pages, "/", "hello page".getBytes(UTF_8));
    // Declares 20 bytes, sends the 11 of "first half.", pauses 1.5 s and sends the 9 of
    // "second...". This keeps a transfer open long enough to watch the connection list. If
    // interrupted, it returns without sending the rest.
    pages.createContext("/slow", exchange -> {
      exchange.sendResponseHeaders(200, 20);
      exchange.getResponseBody().write("first half.".getBytes(UTF_8));
      exchange.getResponseBody().flush();
      try {
        Thread.sleep(1500);
      } catch (InterruptedException e) {
        return;
      }
      exchange.getResponseBody().write("second...".getBytes(UTF_8));
      exchange.close();
    });
  }

  /**
   * Shutting down output tells the service the request is complete, and readAllBytes then returns
   * everything up to the service's close.
   */
  static String fetch(String request) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", TestSupport.servicePort)) {
      socket.getOutputStream().write(request.getBytes(UTF_8));
      socket.shutdownOutput();
      return new String(socket.getInputStream().readAllBytes(), UTF_8);
    }
  }

  /**
   * An HTTP/1.0 GET with an absolute URL, the form a client sends to a proxy.
   */
  static String get(String path) throws Exception {
    int port = pages.getAddress().getPort();
    return fetch("GET http://127.0.0.1:" + port + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n\r\n");
  }

  @Test
  void relaysThroughVerifiedProxiesAndStopAndStartSwitchIt() throws Exception {
    TestSupport.clearProxies();
    // Two upstreams that both forward and tunnel, each on its own free port.
    MainUI.store.addProxy(TestSupport.proxy("proxy-a", TestSupport.upstream(true, true), "有效-SSL", "2", "否"));
    MainUI.store.addProxy(TestSupport.proxy("proxy-b", TestSupport.upstream(true, true), "有效-SSL", "1", "否"));
    assertTrue(get("/").endsWith("hello page"));

    try (Socket socket = new Socket("127.0.0.1", TestSupport.servicePort)) {
      InputStream in = socket.getInputStream();
      socket.getOutputStream().write("CONNECT 127.0.0.1:1 HTTP/1.1\r\n\r\n".replace("1:1",
          "1:" + pages.getAddress().getPort()).getBytes(UTF_8));
      assertTrue(TestSupport.readLine(in).contains("200 Connection established"));
      TestSupport.readLine(in);
      socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(UTF_8));
      socket.shutdownOutput();
      assertTrue(new String(in.readAllBytes(), UTF_8).endsWith("hello page"));
    }

    // The one-element array lets the daemon lambda hand back the body.
    String[] slow = new String[1];
    TestSupport.daemon(() -> slow[0] = get("/slow"));
    // The listener records, for every change to the connection list model, whether it came on the
    // event thread. The final assertion requires that none came from another thread.
    DefaultListModel list = (DefaultListModel) ui.getProxyList().getModel();
    List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
    ListDataListener listener = new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        onEventThread.add(SwingUtilities.isEventDispatchThread());
      }

      public void intervalRemoved(ListDataEvent e) {
        intervalAdded(e);
      }

      public void contentsChanged(ListDataEvent e) {
        intervalAdded(e);
      }
    };
    list.addListDataListener(listener);
    // While the slow page is in flight, the list shows an entry naming one of the upstreams.
    TestSupport.waitFor("the connection list shows the transfer", () -> list.toString().contains("proxy-"));
    TestSupport.waitFor("the slow page arrives", () -> slow[0] != null);
    list.removeListDataListener(listener);
    assertTrue(slow[0].endsWith("first half.second..."));
    assertFalse(onEventThread.contains(false));

    int mark = TestSupport.mark();
    // Once the service is stopped, a request gets an empty reply and the log reports that no
    // usable proxy was found. After a restart, relaying works again.
    TestSupport.click(ui, "停止服务", false);
    assertEquals("", get("/"));
    TestSupport.waitForLog(mark, "没有取得合适的可用代理!");
    TestSupport.click(ui, "启动服务", false);
    assertTrue(get("/").endsWith("hello page"));
    TestSupport.clearProxies();
  }

  @Test
  void aTransferBrokenOffByTheClientClosesTheUpstreamConnection() throws Exception {
    TestSupport.clearProxies();
    // Counts connections the upstream has ended, including ones that ended with an exception.
    AtomicInteger closed = new AtomicInteger();
    MainUI.store.addProxy(TestSupport.proxy("proxy-a", TestSupport.keepAliveUpstream(closed), "有效", "1", "否"));
    try (Socket socket = new Socket("127.0.0.1", TestSupport.servicePort)) {
      // An HTTP/1.1 request without "Connection: close", so the upstream keeps its side open after
      // replying. The status line shows that the relay happened.
      socket.getOutputStream().write("GET http://127.0.0.1/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(UTF_8));
      assertEquals("HTTP/1.1 200 OK", TestSupport.readLine(socket.getInputStream()));
      // Linger 0 makes the close send a reset, an abrupt break by the client. The service must
      // then close its upstream connection so that closed reaches 1.
      socket.setSoLinger(true, 0);
    }
    TestSupport.waitFor("the upstream connection is closed", () -> closed.get() == 1);
    TestSupport.clearProxies();
  }

  @Test
  void rotationControlsChooseTheNextProxy() throws Exception {
    TestSupport.clearProxies();
    dbdotdat store = MainUI.store;
    // proxy-c is 无效 and must never be picked. The other two differ in speed text and anonymity.
    ProxyServer fast = TestSupport.proxy("proxy-a", 1, "有效", "9", "否");
    ProxyServer slow = TestSupport.proxy("proxy-b", 2, "有效", "1", "是");
    store.addProxy(fast);
    store.addProxy(TestSupport.proxy("proxy-c", 3, "无效", "超时", "是"));
    store.addProxy(slow);

    // The radio buttons set the rotation mode: 1 for next-fastest, 3 for round robin and 2 for
    // random. Next-fastest returns fast on repeated calls.
    TestSupport.edt(ui.nextFastestRadio::doClick);
    assertEquals(1, store.getRotationMode());
    assertSame(fast, store.getProxy(false));
    assertSame(fast, store.getProxy(false));

    TestSupport.edt(ui.roundRobinRadio::doClick);
    assertEquals(3, store.getRotationMode());
    assertTrue(!ui.nextFastestRadio.isSelected() && !ui.randomRadio.isSelected());
    // Round robin never gives the same proxy on two consecutive calls here.
    assertTrue(store.getProxy(false) != store.getProxy(false));

    TestSupport.edt(ui.randomRadio::doClick);
    assertEquals(2, store.getRotationMode());
    Set<ProxyServer> picked = new HashSet<>();
    // Forty random draws, with nulls discarded, must cover both valid proxies and never the
    // invalid one.
    for (int i = 0; i < 40; i++) {
      picked.add(store.getProxy(false));
    }
    picked.remove(null);
    assertEquals(Set.of(fast, slow), picked);

    // Top-N with N of 1. The text is committed through focusLost, the checkbox is clicked, and a
    // mouse click is dispatched on it. Afterwards the store reports top-N enabled and every pick
    // is fast.
    TestSupport.type(ui.topNField, "1");
    TestSupport.edt(ui.topNCheckBox::doClick);
    TestSupport.mouseClick(ui.topNCheckBox, MouseEvent.BUTTON1, 1);
    assertTrue(store.isTopNEnabled());
    for (int i = 0; i < 10; i++) {
      assertSame(fast, store.getProxy(false));
    }

    // Ticking anonymous-only also ticks verify-anonymous, and next-fastest then yields slow, the
    // only proxy marked 是.
    TestSupport.edt(ui.anonymousOnlyCheckBox::doClick);
    assertTrue(ui.verifyAnonymousCheckBox.isSelected());
    TestSupport.edt(ui.nextFastestRadio::doClick);
    assertSame(slow, store.getProxy(false));

    // Resets the shared checkboxes and the store flag so later tests see the defaults.
    TestSupport.edt(() -> {
      ui.topNCheckBox.setSelected(false);
      ui.anonymousOnlyCheckBox.setSelected(false);
      ui.verifyAnonymousCheckBox.setSelected(false);
    });
    store.setTopNEnabled(false);
    TestSupport.clearProxies();
  }

  @Test
  void nextProxyFiltersBySslStatusAndActiveUses() {
    // proxy-c has status 未知, and proxy-d shares ssl's speed text but is not SSL.
    dbdotdat store = new dbdotdat();
    ProxyServer plain = TestSupport.proxy("proxy-a", 1, "有效", "9", "否");
    ProxyServer ssl = TestSupport.proxy("proxy-b", 2, "有效-SSL", "1", "否");
    store.addProxy(TestSupport.proxy("proxy-c", 3, "未知", "未知", "否"));
    store.addProxy(plain);
    store.addProxy(ssl);
    store.addProxy(TestSupport.proxy("proxy-d", 4, "有效", "1", "否"));
    // Without SSL required the pick is plain; with SSL required it is ssl.
    assertSame(plain, store.nextProxy(false));
    assertSame(ssl, store.nextProxy(true));
    // Raising plain's active count to the retry limit removes it from the choice.
    for (int i = 0; i < store.getRetryLimit(); i++) {
      plain.incrementActiveCount();
    }
    assertSame(ssl, store.nextProxy(false));

    // Round robin with top-N and two slots: six picks, nulls dropped, give only plain and ssl,
    // never proxy-d.
    store.setRotationMode(3);
    store.setTopNEnabled(true);
    store.setMaxSlots("2");
    Set<ProxyServer> picked = new HashSet<>();
    for (int i = 0; i < 6; i++) {
      picked.add(store.nextProxy(false));
    }
    picked.remove(null);
    assertEquals(Set.of(plain, ssl), picked);
    // A disabled store hands out no proxy at all.
    store.setEnabled(false);
    assertNull(store.getProxy(false));
  }

  @Test
  void nextProxyFindsNoneInAnEmptyListAndRunsWhileProxiesAreAdded() throws Exception {
    // With no proxies, every rotation mode returns null.
    dbdotdat store = new dbdotdat();
    store.setTopNEnabled(true);
    for (int mode = 1; mode <= 3; mode++) {
      store.setRotationMode(mode);
      assertNull(store.nextProxy(false));
    }
    store.setRotationMode(1);
    // 1500 proxies of status 未知 are added on another thread while nextProxy keeps running. It must
    // go on returning null without throwing.
    Thread adder = new Thread(() -> {
      for (int i = 0; i < 1500; i++) {
        store.addProxy(TestSupport.proxy("proxy-" + i, 80, "未知", "未知", "否"));
      }
    });
    adder.start();
    while (adder.isAlive()) {
      assertNull(store.nextProxy(false));
    }
  }

  @Test
  void openSocketMarksAProxyInvalidAtTheFailLimit() throws Exception {
    // A port from freePort, so the connection is refused.
    ProxyServer dead = TestSupport.proxy("proxy-a", TestSupport.freePort(), "有效", "3", "否");
    // With a retry limit of 2 and failure counting ticked, the first failure leaves the proxy 有效.
    // The second marks it 无效 with speed 超时.
    MainUI.store.setRetryLimit(2);
    TestSupport.edt(() -> ui.failCountCheckBox.setSelected(true));
    assertNull(dead.openSocket());
    assertEquals("有效", dead.getStatus());
    assertNull(dead.openSocket());
    assertEquals("无效", dead.getStatus());
    assertEquals("超时", dead.getSpeed());

    // With failure counting unticked, three failures leave the status unchanged. The old settings
    // are restored at the end.
    ProxyServer kept = TestSupport.proxy("proxy-b", TestSupport.freePort(), "有效", "3", "否");
    TestSupport.edt(() -> ui.failCountCheckBox.setSelected(false));
    for (int i = 0; i < 3; i++) {
      assertNull(kept.openSocket());
    }
    assertEquals("有效", kept.getStatus());
    TestSupport.edt(() -> ui.failCountCheckBox.setSelected(true));
    MainUI.store.setRetryLimit(3);
  }

  @Test
  void stringFormGoesBothWays() {
    // The form is host:port:status:speed:country:anonymous. Parsing and printing give back the
    // same text, and TestSupport.proxy fills in 本地 as the country.
    String text = "203.0.113.5:8080:有效-SSL:1.5:美国:是";
    ProxyServer parsed = new ProxyServer(text);
    assertEquals(text, parsed.toString());
    assertEquals(8080, parsed.getPort());
    assertTrue(parsed.isValid());
    assertEquals("proxy-a:80:无效:超时:本地:否", TestSupport.proxy("proxy-a", 80, "无效", "超时", "否").toString());
  }
}
