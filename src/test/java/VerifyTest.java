/*
 * Tests proxy verification, speed bookkeeping, sorting and the start-up options against local HTTP
 * and HTTPS servers and three upstream proxies. The @BeforeAll setup builds one shared MainUI,
 * serves the check and download pages, and types the check URLs and markers into its fields. All
 * tests share the static MainUI.store, so several clear it before and after.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Verification, speeds and sorting, and the start-up options. */
class VerifyTest {
  static MainUI ui;
  static HttpServer pages;
  /**
   * Upstream proxy ports: through good, both quick and precise checks give 有效-SSL; through
   * httpOnly, a precise check gives 有效; through plain, a quick check gives 有效 but a precise one
   * gives 无效.
   */
  static int good;
  static int httpOnly;
  static int plain;
  /**
   * The handler reads this at request time, so a test can change the reported address between two
   * verifications.
   */
  static String anonymityPage;

  @BeforeAll
  static void start() throws Exception {
    ui = TestSupport.app();
    pages = TestSupport.server(0);
    TestSupport.page(pages, "/check", "<html><title>Hello Marker</title></html>".getBytes(UTF_8));
    // Sends a declared 200000 bytes as four 50000-byte chunks with 20 ms pauses, so a relay
    // through a proxy moves enough data, for long enough, to change its speed.
    pages.createContext("/big", exchange -> {
      exchange.sendResponseHeaders(200, 200000);
      for (int i = 0; i < 4; i++) {
        exchange.getResponseBody().write(new byte[50000]);
        exchange.getResponseBody().flush();
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // On interrupt the handler returns without closing the exchange.
          return;
        }
      }
      exchange.close();
    });
    TestSupport.type(ui.httpUrlField, "http://127.0.0.1:" + pages.getAddress().getPort() + "/check");
    TestSupport.type(ui.httpMarkerField, "hello marker");
    TestSupport.type(ui.sslUrlField, "https://127.0.0.1:" + TestSupport.httpsPage("<p>Secure Marker</p>") + "/");
    TestSupport.type(ui.sslMarkerField, "secure marker");
    good = TestSupport.upstream(true, true);
    httpOnly = TestSupport.upstream(true, false);
    plain = TestSupport.upstream(false, false);
  }

  /**
   * Status, speed and anonymity are all 未知, so a quick check of unknown proxies takes it up.
   */
  static ProxyServer unknown(String host, int port) {
    return TestSupport.proxy(host, port, "未知", "未知", "未知");
  }

  /**
   * Compares proxies by their string form, so equal-looking entries collapse into one set element.
   */
  static Set<String> proxies() {
    Set<String> set = new HashSet<>();
    MainUI.store.getProxies().forEach(p -> set.add(p.toString()));
    return set;
  }

  static ProxyServer row(int i) {
    return (ProxyServer) MainUI.store.getProxies().get(i);
  }

  @Test
  void preciseCheckOfAllThenQuickCheckOfTheUnknown() throws Exception {
    TestSupport.clearProxies();
    // Nothing listens on a fresh free port, so proxy-c fails; adding it first means sorting must
    // move proxy-a to the top.
    MainUI.store.addProxy(unknown("proxy-c", TestSupport.freePort()));
    MainUI.store.addProxy(unknown("proxy-b", plain));
    MainUI.store.addProxy(unknown("proxy-a", good));
    ui.refreshProxyTable();
    int mark = TestSupport.mark();
    TestSupport.edt(ui.preciseVerifyButton::doClick);
    TestSupport.waitForLog(mark, "代理校验完成，排除了指定国家的代理0个。");
    // Waits for checkRunning to drop rather than only for the log line, before reading the sorted
    // table.
    TestSupport.waitFor("the sorted list", () -> !ui.checkRunning);
    assertEquals("proxy-a", ui.proxyTable.getValueAt(0, 1));
    assertEquals("有效-SSL", ui.proxyTable.getValueAt(0, 0));
    assertEquals("无效", ui.proxyTable.getValueAt(1, 0));
    assertEquals("无效", ui.proxyTable.getValueAt(2, 0));
    assertTrue(ui.quickCheckButton.isEnabled() && ui.popupMenu.isEnabled());

    // The snapshot shows the quick check leaves the already-checked proxies unchanged once proxy-d
    // is removed.
    Set<String> before = proxies();
    ProxyServer added = unknown("proxy-d", plain);
    MainUI.store.addProxy(added);
    ui.refreshProxyTable();
    mark = TestSupport.mark();
    TestSupport.click(ui.popupMenu, "快速校验未知代理", false);
    TestSupport.waitForLog(mark, "代理校验完成");
    assertEquals("有效", added.getStatus());
    MainUI.store.getProxies().remove(added);
    assertEquals(before, proxies());
    TestSupport.clearProxies();
  }

  @Test
  void quickAndPrecisePathsGiveEachStatus() throws Exception {
    int dead = TestSupport.freePort();
    String[] quick = new String[3];
    String[] precise = new String[3];
    // Quick checks go through good, plain and a dead port; precise checks go through good,
    // httpOnly and plain, one proxy per expected status.
    int[] ports = {good, plain, dead};
    int[] precisePorts = {good, httpOnly, plain};
    for (int i = 0; i < 3; i++) {
      ProxyServer proxy = unknown("proxy-a", ports[i]);
      proxy.verify(true);
      quick[i] = proxy.getStatus();
      proxy = unknown("proxy-a", precisePorts[i]);
      proxy.verify(false);
      precise[i] = proxy.getStatus();
    }
    assertEquals(List.of("有效-SSL", "有效", "无效"), List.of(quick));
    assertEquals(List.of("有效-SSL", "有效", "无效"), List.of(precise));
  }

  @Test
  void anonymityCheckSaysWhetherTheProxyHidesTheLocalAddress() throws Exception {
    // Port 80 reports the local address, and the anonymity page reports what the target saw; the
    // proxy counts as anonymous only when the two differ.
    TestSupport.page(TestSupport.port80(), "/", "Current IP Address: 198.51.100.7".getBytes(UTF_8));
    TestSupport.port80().createContext("/checkpoint1/test1/", exchange -> {
      byte[] body = anonymityPage.getBytes(UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    // Turns anonymity checking on; the finally block clicks it again so other tests keep the
    // default.
    TestSupport.edt(ui.verifyAnonymousCheckBox::doClick);
    try {
      anonymityPage = "Your IP or Proxy Server Name: hidden";
      ProxyServer proxy = unknown("proxy-a", good);
      proxy.verify(true);
      assertEquals("是", proxy.getAnonymous());
      anonymityPage = "Your IP or Proxy Server Name: 198.51.100.7";
      proxy.verify(true);
      assertEquals("否", proxy.getAnonymous());
    } finally {
      TestSupport.edt(ui.verifyAnonymousCheckBox::doClick);
    }
  }

  @Test
  void relayedTrafficChangesTheSpeedAtTheNextRefresh() throws Exception {
    TestSupport.clearProxies();
    MainUI.store.addProxy(TestSupport.proxy("proxy-a", good, "有效-SSL", "0.001", "否"));
    int port = pages.getAddress().getPort();
    // The service port relays through the only proxy in the store. HTTP/1.0 plus shutdownOutput
    // lets readAllBytes run until the server closes. The total exceeds 200000 because the headers
    // come on top of the body.
    try (Socket socket = new Socket("127.0.0.1", TestSupport.servicePort)) {
      socket.getOutputStream().write(("GET http://127.0.0.1:" + port + "/big HTTP/1.0\r\n\r\n").getBytes(UTF_8));
      socket.shutdownOutput();
      assertTrue(socket.getInputStream().readAllBytes().length > 200000);
    }
    // The test waits for the active count to reach zero, because updateSpeeds leaves a proxy with
    // a relay in progress unchanged.
    TestSupport.waitFor("the relay ends", () -> row(0).getActiveCount() == 0);
    TestSupport.click(ui, "刷新速度", false);
    assertNotEquals("0.001", row(0).getSpeed());
    assertEquals(row(0).getSpeed(), ui.proxyTable.getValueAt(0, 3));
    TestSupport.clearProxies();
  }

  @Test
  void speedsSortFastestFirstWithTimeoutsThenUnknown() {
    List<ProxyServer> list = new ArrayList<>();
    // Expected order: numeric speeds from highest down, then 超时, then 未知.
    for (String speed : new String[] {"未知", "2.5", "超时", "10"}) {
      list.add(TestSupport.proxy("proxy-a", 1, "有效", speed, "否"));
    }
    Collections.sort(list, new ProxySpeedComparator());
    List<String> speeds = new ArrayList<>();
    list.forEach(p -> speeds.add(p.getSpeed()));
    assertEquals(List.of("10", "2.5", "超时", "未知"), speeds);
  }

  @Test
  void updateSpeedsSkipsAProxyWithARelayInProgress() {
    // A separate store keeps this test off the shared MainUI.store.
    dbdotdat store = new dbdotdat();
    ProxyServer idle = TestSupport.proxy("proxy-a", 1, "有效", "1", "否");
    ProxyServer busy = TestSupport.proxy("proxy-b", 2, "有效", "1", "否");
    for (ProxyServer proxy : new ProxyServer[] {idle, busy}) {
      proxy.setTotalBytes(2048);
      proxy.setLatency(500);
      store.addProxy(proxy);
    }
    // Only busy has a relay open, so its speed must stay "1" while idle, with the same bytes and
    // latency, gets "4".
    busy.incrementActiveCount();
    store.updateSpeeds();
    assertEquals("4", idle.getSpeed());
    assertEquals("1", busy.getSpeed());
  }

  @Test
  void startUpOptionsVerifyAllAndDownloadWhenTheWindowIsFirstShown() throws Exception {
    TestSupport.clearProxies();
    MainUI.store.addProxy(unknown("proxy-a", good));
    TestSupport.edt(() -> {
      ui.verifyAllOnStartCheckBox.doClick();
      ui.autoVerifyCheckBox.doClick();
    });
    TestSupport.page(pages, "/local", ("<p>127.0.0.1:" + plain + "</p>").getBytes(UTF_8));
    // Marks every existing download source 不支持, so the download can draw only on the local page
    // added next.
    Object[][] rows = MainUI.store.getTableRows();
    for (int i = 0; i < rows.length; i++) {
      MainUI.store.setTableRow(i, new String[] {"不支持", (String) rows[i][1]});
    }
    MainUI.store.addTableRow(new String[] {"支持", "http://127.0.0.1:" + pages.getAddress().getPort() + "/local"});
    MainUI[] second = new MainUI[1];
    try {
      // A new window reads the options just ticked, and applicationShown starts the verify-all run
      // and the automatic download.
      TestSupport.edt(() -> (second[0] = new MainUI()).applicationShown(null));
      TestSupport.waitFor("the check of all", () -> second[0].logArea.getText().contains("代理校验完成"));
      assertEquals("有效-SSL", row(0).getStatus());
      Thread download = null;
      // Finds the live AutoDownloadThread among all threads; the test then interrupts it and waits
      // for its download log.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        download = thread instanceof AutoDownloadThread ? thread : download;
      }
      download.interrupt();
      TestSupport.waitFor("the automatic download and check", () -> second[0].logArea.getText()
          .matches("(?s).*自动下载代理完毕,本次共下载代理1个,合并去重后共有代理2个.*开始自动校验未知代理.*代理校验完成.*"));
      // Merging leaves the row order open, so the downloaded proxy is picked out by host.
      ProxyServer downloaded = row(0).getHost().equals("127.0.0.1") ? row(0) : row(1);
      assertEquals("127.0.0.1:" + plain, downloaded.getHost() + ":" + downloaded.getPort());
      assertEquals("有效", downloaded.getStatus());
    } finally {
      // Removes the added download row, unticks both options and disposes the second window even
      // when an assertion fails.
      MainUI.store.removeTableRow(MainUI.store.getTableRows().length - 1);
      TestSupport.edt(() -> {
        ui.verifyAllOnStartCheckBox.doClick();
        ui.autoVerifyCheckBox.doClick();
        second[0].dispose();
      });
      TestSupport.clearProxies();
    }
  }
}
