/*
 * Tests the GeoIP database update, the excluded-country list and country lookup against one shared
 * window and the static store. A local HTTP server serves a gzip copy of the system GeoIP.dat
 * after a short delay. Each update run writes the server address into HpsProxy.conf, clicks
 * update, reads the message dialog and waits until the buttons come back. The tests need
 * /usr/share/GeoIP/GeoIP.dat, and each one removes the countries and proxies it added.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The GeoIP update and the excluded countries. */
class GeoIpTest {
  /**
   * Read as the expected database bytes; if the file is missing, setup fails before any test runs.
   */
  static final Path DEBIAN_DB = Path.of("/usr/share/GeoIP/GeoIP.dat");
  static MainUI ui;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    ui = TestSupport.app();
    // Compressed once here and sent unchanged on every request.
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      out.write(Files.readAllBytes(DEBIAN_DB));
    }
    HttpServer pages = TestSupport.server(0);
    pages.createContext("/GeoIP.dat.gz", exchange -> {
      try {
        // The delay keeps an update running long enough for the first test to see the busy button
        // text and the disabled buttons.
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // An interrupted handler returns without sending a response.
        return;
      }
      exchange.sendResponseHeaders(200, gz.size());
      exchange.getResponseBody().write(gz.toByteArray());
      exchange.close();
    });
    url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/GeoIP.dat.gz";
  }

  /**
   * Runs one update and returns the dialog text, then waits for the buttons to be restored so the
   * next run cannot start while this one is still finishing. A null proxy clears the
   * download-via-proxy box; any other value sets the box and types the proxy into the combo
   * editor.
   */
  static String update(String geoIpUrl, String proxy) throws Exception {
    Files.writeString(Path.of("HpsProxy.conf"), "GeoIP_URL=" + geoIpUrl + "\n");
    TestSupport.edt(() -> ui.downloadViaProxyCheckBox.setSelected(proxy != null));
    if (proxy != null) {
      TestSupport.type(ui.modeComboBox.getEditor().getEditorComponent(), proxy);
    }
    TestSupport.edt(ui.updateButton::doClick);
    String message = TestSupport.closeDialog();
    TestSupport.waitFor("the controls are enabled again", () -> ui.updateButton.isEnabled()
        && "更新".equals(ui.updateButton.getText()) && ui.startFilterButton.isEnabled());
    return message;
  }

  @Test
  void updateDownloadsTheDatabaseDirectlyOrThroughTheProxyAndReportsFailures() throws Exception {
    // Removed first, so the byte comparison below can only pass on a freshly downloaded and
    // unpacked file.
    Files.deleteIfExists(Path.of("GeoIP.dat"));
    Files.writeString(Path.of("HpsProxy.conf"), "GeoIP_URL=" + url + "\n");
    TestSupport.click(ui.getJMenuBar(), "更新", false);
    TestSupport.waitFor("the update runs", () -> "正在更新,请稍候...".equals(ui.updateButton.getText())
        && !ui.updateButton.isEnabled() && !ui.startFilterButton.isEnabled());
    assertEquals("IP国别数据库更新完毕。", TestSupport.closeDialog());
    assertArrayEquals(Files.readAllBytes(DEBIAN_DB), Files.readAllBytes(Path.of("GeoIP.dat")));
    // The update time is a four-digit year, month and day, then hours and minutes.
    assertTrue(MainUI.store.getGeoIpUpdateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    assertEquals("IP国别数据库更新时间：" + MainUI.store.getGeoIpUpdateTime(), ui.dbUpdateLabel.getText());

    Files.delete(Path.of("GeoIP.dat"));
    assertEquals("IP国别数据库更新完毕。", update(url, "127.0.0.1:" + TestSupport.upstream(true, true)));
    assertArrayEquals(Files.readAllBytes(DEBIAN_DB), Files.readAllBytes(Path.of("GeoIP.dat")));

    String proxy = "127.0.0.1:" + TestSupport.upstream(false, false);
    assertTrue(update(url, proxy).startsWith("更新失败,请检查在“选项/用代理下载代理和更新IP国别数据库”处设置的代理:“" + proxy));
    // A path the server does not serve, fetched without a proxy, gives the direct-download failure
    // message.
    assertEquals("更新失败，请尝试配合破网软件来更新数据库", update(url.replace("GeoIP.dat.gz", "missing.gz"), null));
    assertTrue(update(url, "no proxy").startsWith("你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理"));
    // An empty URL fails before any connection is made, and the message carries the exception
    // class.
    assertTrue(update("", null).startsWith("更新失败：java.net.MalformedURLException"));
  }

  @Test
  void excludedCountriesAreRefusedKeptAndAppliedNow() throws Exception {
    Files.copy(DEBIAN_DB, Path.of("GeoIP.dat"), StandardCopyOption.REPLACE_EXISTING);
    TestSupport.clearProxies();
    // The nearest JPanel around the combo is the row holding the country buttons, so the clicks
    // below find its 添加 and not the one on the source tab.
    JPanel countries = (JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, ui.countryComboBox);
    TestSupport.edt(() -> ui.countryComboBox.setSelectedItem("美国"));
    TestSupport.click(countries, "添加", false);
    assertEquals(List.of("美国"), List.of(MainUI.store.getExcludedCountries()));
    assertEquals("美国", ui.excludedList.getModel().getElementAt(0));
    MainUI.handleWindowClosing(ui, null);
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("HpsProxy.dat"))) {
      assertEquals(List.of("美国"), List.of(((dbdotdat) in.readObject()).getExcludedCountries()));
    }

    int mark = TestSupport.mark();
    MainUI.store.importProxies("8.8.8.8:8080\n114.114.114.114:8080\n");
    TestSupport.waitForLog(mark, "导入了2个代理，过滤了1个重复代理及排除国家代理。");
    assertEquals("114.114.114.114:8080:未知:未知:中国:未知", MainUI.store.getProxies().get(0).toString());

    TestSupport.edt(() -> ui.excludedList.setSelectedIndex(0));
    TestSupport.click(countries, "移除", false);
    assertEquals(0, ui.excludedList.getModel().getSize());
    mark = TestSupport.mark();
    MainUI.store.importProxies("8.8.8.8:8080\n");
    TestSupport.waitForLog(mark, "导入了1个代理，过滤了0个");
    // The combo still shows the removed country, so this adds it back.
    TestSupport.click(countries, "添加", false);
    mark = TestSupport.mark();
    TestSupport.click(countries, "立即排除", false);
    TestSupport.waitForLog(mark, "排除了指定国家的代理1个。");
    assertEquals(1, MainUI.store.countProxies());
    // The table count checks that the filter rebuilt the table as well as the store.
    assertEquals(1, ui.proxyTable.getRowCount());

    MainUI.store.removeExcludedCountry("美国");
    TestSupport.clearProxies();
  }

  @Test
  void countryLookupAndTheExcludedList() throws Exception {
    Files.copy(DEBIAN_DB, Path.of("GeoIP.dat"), StandardCopyOption.REPLACE_EXISTING);
    assertEquals("美国", GeoIpUpdater.lookupCountryName("8.8.8.8"));
    assertEquals("未知", GeoIpUpdater.lookupCountryName("127.0.0.1"));
    MainUI.store.addExcludedCountry("中国");
    assertTrue(GeoIpUpdater.isCountryInList("中国"));
    assertFalse(GeoIpUpdater.isCountryInList("美国"));
    MainUI.store.removeExcludedCountry("中国");
    Files.delete(Path.of("GeoIP.dat"));
    // With the database file gone, lookup gives the unknown value instead of failing.
    assertEquals("未知", GeoIpUpdater.lookupCountryName("8.8.8.8"));
  }
}
