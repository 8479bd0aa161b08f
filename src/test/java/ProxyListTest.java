/*
 * Drives the one running program window to check proxy-list handling: downloading from source
 * pages on a local HttpServer, directly or through an upstream proxy, editing and checking the
 * source table, importing and exporting text files, and deleting and clearing proxies. It also
 * checks the IPFilter extractors and dbdotdat.addProxy directly. Every test shares MainUI.store
 * and the window, so most clear the proxies and delete the source rows they appended before they
 * return. Each log assertion reads only the text appended after a mark taken just before the
 * action, so a message left by an earlier step cannot satisfy it.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Download, the source list, import, export, delete and clear. */
class ProxyListTest {
  /**
   * The shared window from TestSupport.app, started once for the JVM and reused by every test
   * class.
   */
  static MainUI ui;
  static HttpServer pages;
  /**
   * Absolute URL of the /list page, built from the port the server was given at startup.
   */
  static String listUrl;
  /**
   * The button searches in addSource and deleteSourcesFrom start here, so the labels 添加 and 删除 are
   * looked up inside the source table's panel.
   */
  static JPanel sources;

  @BeforeAll
  static void start() throws Exception {
    ui = TestSupport.app();
    pages = TestSupport.server(0);
    // The page mixes two layouts: host:port inside one cell, and host and port in adjacent cells.
    // That makes four proxies, the count the download test expects in the log.
    TestSupport.page(pages, "/list", ("<html><body><table><tr><td>203.0.113.1:8080</td></tr>"
        + "<tr><td>203.0.113.22</td><td>3128</td></tr><tr><td>203.0.113.3:80</td></tr>"
        + "<tr><td>203.0.113.5</td><td>81</td></tr></table></body></html>")
        .getBytes(UTF_8));
    // A page with no address on it, which the source check must report as 不支持.
    TestSupport.page(pages, "/empty", "<html><body>nothing to see</body></html>".getBytes(UTF_8));
    listUrl = "http://127.0.0.1:" + pages.getAddress().getPort() + "/list";
    // The nearest JPanel that encloses the source table.
    sources = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, ui.sourceTable);
  }

  /**
   * The string form of every proxy, in store order, which is the line format the export test
   * compares against.
   */
  static List<String> proxies() {
    List<String> list = new ArrayList<>();
    for (Object proxy : MainUI.store.getProxies()) {
      list.add(proxy.toString());
    }
    return list;
  }

  /**
   * The text is set on the event thread and the button is clicked there synchronously, so the new
   * row exists when this returns.
   */
  static void addSource(String url) throws Exception {
    TestSupport.edt(() -> ui.sourceUrlField.setText(url));
    TestSupport.click(sources, "添加", false);
  }

  /**
   * Selects from the given row through the last row, so tests can drop exactly the rows they
   * appended after the existing ones.
   */
  static void deleteSourcesFrom(int row) throws Exception {
    TestSupport.edt(() -> ui.sourceTable.setRowSelectionInterval(row, ui.sourceTable.getRowCount() - 1));
    TestSupport.click(sources, "删除", false);
  }

  @Test
  void downloadsFromSupportedSourcesDirectlyOrThroughTheDownloadProxy() throws Exception {
    // Every existing source is marked 不支持, so only the local page added below should contribute to
    // the count of 4 in the log.
    TestSupport.clearProxies();
    int rows = ui.sourceTable.getRowCount();
    TestSupport.edt(() -> {
      for (int i = 0; i < rows; i++) {
        ui.sourceTable.setValueAt("不支持", i, 0);
      }
    });
    addSource(listUrl);
    int mark = TestSupport.mark();
    TestSupport.edt(ui.downloadButton::doClick);
    TestSupport.waitForLog(mark, "HTTP代理下载完毕,本次共下载代理4个,合并去重后共有代理4个。");
    TestSupport.waitFor("the table refreshes", () -> ui.proxyTable.getRowCount() == 4);
    // The table keeps the page's order; column 1 holds the host and column 2 the port as an
    // Integer.
    assertEquals(List.of("203.0.113.1", "203.0.113.22", "203.0.113.3", "203.0.113.5"), List.of(ui.proxyTable.getValueAt(0, 1),
        ui.proxyTable.getValueAt(1, 1), ui.proxyTable.getValueAt(2, 1), ui.proxyTable.getValueAt(3, 1)));
    assertEquals(3128, ui.proxyTable.getValueAt(1, 2));
    assertEquals(81, ui.proxyTable.getValueAt(3, 2));

    // With download-through-proxy ticked and the mode box emptied, the menu download must refuse
    // and log that no proxy is set.
    TestSupport.edt(ui.downloadViaProxyCheckBox::doClick);
    assertTrue(MainUI.store.isDownloadViaProxy());
    TestSupport.type(ui.modeComboBox.getEditor().getEditorComponent(), "");
    mark = TestSupport.mark();
    TestSupport.click(ui.getJMenuBar(), "下载代理", false);
    TestSupport.waitForLog(mark, "你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理");

    TestSupport.type(ui.modeComboBox.getEditor().getEditorComponent(),
        "127.0.0.1:" + TestSupport.keepAliveUpstream(new AtomicInteger()));
    // The address typed into the mode box is what the store reports as its download proxy.
    assertEquals(ui.getSelectedModeAddress(), MainUI.store.getDownloadProxy());
    mark = TestSupport.mark();
    TestSupport.edt(ui.downloadButton::doClick);
    TestSupport.waitForLog(mark, "从" + listUrl + "下载到1个代理。");
    TestSupport.waitForLog(mark, "本次共下载代理1个,合并去重后共有代理5个。");
    TestSupport.waitFor("the table refreshes", () -> ui.proxyTable.getRowCount() == 5);
    assertEquals("203.0.113.9", ui.proxyTable.getValueAt(4, 1));
    // Unticks the option again and removes the added source. The earlier rows keep the 不支持 status
    // this test gave them.
    TestSupport.edt(ui.downloadViaProxyCheckBox::doClick);
    deleteSourcesFrom(rows);
    TestSupport.clearProxies();
  }

  @Test
  void sourceRowsAreAddedEditedCheckedAndDeleted() throws Exception {
    // Three new rows: an address on port 1 that nothing should answer, the empty page, and text
    // that is not a URL.
    int first = ui.sourceTable.getRowCount();
    addSource("http://127.0.0.1:1/old");
    addSource("http://127.0.0.1:" + pages.getAddress().getPort() + "/empty");
    addSource("foo");
    assertEquals(first + 3, MainUI.store.getTableRows().length);
    // Editing the URL cell writes through to the store, and the row reads back with status 支持.
    TestSupport.edt(() -> ui.sourceTable.setValueAt(listUrl, first, 1));
    assertArrayEquals(new Object[] {"支持", listUrl}, MainUI.store.getTableRows()[first]);

    // The check reports the unrecognisable entry foo in a message dialog, which is closed before
    // the statuses are polled.
    TestSupport.click(sources, "检测", false);
    assertEquals("地址foo不可识别", TestSupport.closeDialog());
    // The statuses change in the background, so this polls until row first (now the list page) is
    // supported and the other two are not.
    TestSupport.waitFor("the check ends", () -> "支持".equals(ui.sourceTable.getValueAt(first, 0))
        && "不支持".equals(ui.sourceTable.getValueAt(first + 1, 0)) && "不支持".equals(ui.sourceTable.getValueAt(first + 2, 0)));
    assertEquals("不支持", MainUI.store.getTableRows()[first + 1][0]);

    deleteSourcesFrom(first);
    assertEquals(first, MainUI.store.getTableRows().length);
    assertEquals(first, ui.sourceTable.getRowCount());
  }

  @Test
  void importsTheThreeLineFormsAndExportsWhatImportReadsBack() throws Exception {
    TestSupport.clearProxies();
    // One file in the working directory serves for the first import, the export and the reimport.
    File file = new File("import.txt");
    // Four lines: host:port, host and port separated by a space, a line with no proxy, and a
    // repeat of the first. The log counts 3 imported and 1 filtered, and the store keeps two.
    Files.writeString(file.toPath(), "203.0.113.21:3128\n203.0.113.22 8080\nno proxy on this line\n203.0.113.21:3128\n");
    int mark = TestSupport.mark();
    TestSupport.click(ui.getJMenuBar(), "导入代理", true);
    TestSupport.choose(file);
    TestSupport.waitForLog(mark, "导入了3个代理，过滤了1个重复代理及排除国家代理。");
    // Imported proxies carry 未知 in the status, speed, country and anonymity fields.
    assertEquals(List.of("203.0.113.21:3128:未知:未知:未知:未知", "203.0.113.22:8080:未知:未知:未知:未知"), proxies());

    // A third proxy with real values, so the round trip also covers fields that are not 未知.
    MainUI.store.addProxy(TestSupport.proxy("203.0.113.23", 80, "有效-SSL", "2.5", "是"));
    List<String> exported = proxies();
    mark = TestSupport.mark();
    TestSupport.click(ui.popupMenu, "导出代理", true);
    TestSupport.choose(file);
    TestSupport.waitForLog(mark, "导出了3个代理。");
    // The export starts with dbdotdat.proxyHeader, followed by one toString line per proxy.
    List<String> lines = Files.readAllLines(file.toPath());
    assertEquals(dbdotdat.proxyHeader, lines.get(0));
    assertEquals(exported, lines.subList(1, lines.size()));

    TestSupport.clearProxies();
    mark = TestSupport.mark();
    TestSupport.click(ui.popupMenu, "导入代理", true);
    TestSupport.choose(file);
    // Reimporting the program's own export filters nothing and restores identical strings.
    TestSupport.waitForLog(mark, "导入了3个代理，过滤了0个");
    assertEquals(exported, proxies());
    TestSupport.clearProxies();
  }

  @Test
  void deletesTheSelectedProxiesAndClearsTheList() throws Exception {
    TestSupport.clearProxies();
    for (int i = 1; i <= 3; i++) {
      // Hosts .41, .42 and .43. Selecting row 1 and deleting removes .42. TestSupport.proxy sets
      // the country field to 本地.
      MainUI.store.addProxy(TestSupport.proxy("203.0.113.4" + i, 80, "未知", "未知", "未知"));
    }
    ui.refreshProxyTable();
    TestSupport.edt(() -> ui.proxyTable.setRowSelectionInterval(1, 1));
    TestSupport.click(ui.getJMenuBar(), "删除选中代理", false);
    assertEquals(List.of("203.0.113.41:80:未知:未知:本地:未知", "203.0.113.43:80:未知:未知:本地:未知"), proxies());
    assertEquals(2, ui.proxyTable.getRowCount());
    TestSupport.click(ui.getJMenuBar(), "清空代理", false);
    assertEquals(0, MainUI.store.countProxies());
    assertEquals(0, ui.proxyTable.getRowCount());
  }

  @Test
  void samairPagesAreDecodedBeforeParsing() throws Exception {
    TestSupport.clearProxies();
    // The port digits exist only in the script: with c=8 and d=0, ":"+c+d+c+d writes ":8080". The
    // download must evaluate this to get port 8080.
    TestSupport.page(TestSupport.port80(), "/proxy/type-01.htm", ("<html><head><script type=\"text/javascript\">\n"
        + "x=3;c=8;d=0;</script></head><body><table>\n"
        + "<tr><td>203.0.113.30<script type=\"text/javascript\">document.write(\":\"+c+d+c+d)</script></td></tr>\n"
        + "</table></body></html>\n").getBytes(UTF_8));
    // Calls GetHttp directly rather than through the window. It depends on port80 answering for
    // the host in this URL.
    new GetHttp("http://www.samair.ru/proxy/type-01.htm").download();
    assertEquals(List.of("203.0.113.30:8080:未知:未知:未知:未知"), proxies());
    TestSupport.clearProxies();
  }

  @Test
  void ipFilterExtractors() {
    // parseHtmlIps pairs an address with the port in the next cell, five digits included. A bare
    // host:port gives null.
    assertArrayEquals(new String[] {"203.0.113.7:8080"}, IPFilter.parseHtmlIps("<a>203.0.113.7</a></td><td>8080</td>"));
    assertArrayEquals(new String[] {"203.0.113.7:12345"}, IPFilter.parseHtmlIps("<a>203.0.113.7</a></td><td>12345</td>"));
    assertNull(IPFilter.parseHtmlIps("203.0.113.7:8080"));
    // extractHostPorts accepts host names as well as addresses, in text order, and returns null
    // when none are found.
    assertArrayEquals(new String[] {"proxy.example.org:3128", "203.0.113.8:80"},
        IPFilter.extractHostPorts("a proxy.example.org:3128, 203.0.113.8:80"));
    assertNull(IPFilter.extractHostPorts("nothing here"));
    // splitIpPort returns the address and port as two elements for a numeric address only; a host
    // name gives null.
    assertArrayEquals(new String[] {"203.0.113.9", "8080"}, IPFilter.splitIpPort("use 203.0.113.9:8080 now"));
    assertNull(IPFilter.splitIpPort("proxy.example.org:3128"));
  }

  @Test
  void addProxyRefusesADuplicateHostWhateverThePort() {
    // A fresh store that is separate from the window's.
    dbdotdat store = new dbdotdat();
    assertTrue(store.addProxy(TestSupport.proxy("203.0.113.50", 80, "未知", "未知", "未知")));
    // The same host on another port is refused, and the count stays at 1.
    assertFalse(store.addProxy(TestSupport.proxy("203.0.113.50", 8080, "有效", "1", "是")));
    assertEquals(1, store.countProxies());
  }
}
