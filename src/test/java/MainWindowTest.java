/*
 * Tests the window through one shared instance: first-start defaults, saving and rebuilding from
 * the saved file, always-on-top and the tray, the homepage item's listener, and option fields
 * writing into the store. The restart test swaps the static store for the one read back from
 * HpsProxy.dat, builds a second window from it, and restores the running store in a finally block.
 * Tests that change options set them back afterwards, because every test shares the window and the
 * store.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start and restart, the window, the homepage and the options. */
class MainWindowTest {
  static MainUI ui;

  @BeforeAll
  static void start() throws Exception {
    ui = TestSupport.app();
  }

  @Test
  void firstStartShowsDefaultSourcesAndRestartShowsWhatWasSaved() throws Exception {
    // Row counts taken when the shared window was first built: 30 default sources and no proxies.
    assertEquals(30, TestSupport.initialSourceRows);
    assertEquals(0, TestSupport.initialProxyRows);
    assertTrue(ui.isShowing());

    TestSupport.clearProxies();
    MainUI.store.addProxy(TestSupport.proxy("proxy-a", 3128, "有效", "2.5", "是"));
    TestSupport.edt(() -> {
      ui.randomRadio.doClick();
      ui.anonymousOnlyCheckBox.setSelected(true);
    });
    TestSupport.type(ui.failLimitField, "4");
    // Saves the store exactly as closing the window would.
    MainUI.handleWindowClosing(ui, null);

    // Kept so the finally block can put it back, because new MainUI reads the static field.
    dbdotdat running = MainUI.store;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("HpsProxy.dat"))) {
      MainUI.store = (dbdotdat) in.readObject();
    }
    // A bundled saved file must still deserialize, and its first proxy prints as six
    // colon-separated fields.
    try (ObjectInputStream in = new ObjectInputStream(MainWindowTest.class.getResourceAsStream("/HpsProxy-earlier.dat"))) {
      assertEquals("127.0.0.1:8888:有效:1.5:未知:否", ((dbdotdat) in.readObject()).getProxies().get(0).toString());
    }
    MainUI[] second = new MainUI[1];
    try {
      TestSupport.edt(() -> second[0] = new MainUI());
      assertEquals(ui.sourceTable.getRowCount(), second[0].sourceTable.getRowCount());
      assertEquals("proxy-a", second[0].proxyTable.getValueAt(0, 1));
      assertTrue(second[0].randomRadio.isSelected());
      assertFalse(second[0].nextFastestRadio.isSelected());
      assertTrue(second[0].anonymousOnlyCheckBox.isSelected());
      // Expected selected after the reload even though this test set only the anonymous-only box;
      // the finally block clears both.
      assertTrue(second[0].verifyAnonymousCheckBox.isSelected());
      assertEquals("4", second[0].failLimitField.getText());
      assertEquals(String.valueOf(TestSupport.servicePort), second[0].portField.getText());
    } finally {
      // Restores the running store and the options this test changed, so later tests start from
      // the same state.
      MainUI.store = running;
      TestSupport.edt(() -> {
        second[0].dispose();
        ui.nextFastestRadio.doClick();
        ui.anonymousOnlyCheckBox.setSelected(false);
        ui.verifyAnonymousCheckBox.setSelected(false);
      });
      TestSupport.clearProxies();
    }
  }

  @Test
  void alwaysOnTopAndMinimisingToTheTray() throws Exception {
    // Two clicks turn the flag on and then back off.
    TestSupport.edt(ui.alwaysOnTopCheckBox::doClick);
    assertTrue(ui.isAlwaysOnTop());
    assertTrue(MainUI.store.isAlwaysOnTop());
    TestSupport.edt(ui.alwaysOnTopCheckBox::doClick);
    assertFalse(ui.isAlwaysOnTop());

    if (SystemTray.isSupported()) {
      TestSupport.edt(() -> {
        // The event is dispatched directly, so the window listener runs at once on the event
        // thread.
        ui.setExtendedState(Frame.ICONIFIED);
        ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_ICONIFIED));
      });
      assertFalse(ui.isVisible());
      assertTrue(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(ui.trayIcon));
      // Item 0 is the restore entry, the first one showTrayIcon adds.
      MenuItem restore = ui.trayIcon.getPopupMenu().getItem(0);
      TestSupport.edt(() -> restore.dispatchEvent(new ActionEvent(restore, ActionEvent.ACTION_PERFORMED, "")));
      assertTrue(ui.isVisible());
      assertEquals(Frame.NORMAL, ui.getExtendedState());
      assertFalse(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(ui.trayIcon));
    } else {
      int mark = TestSupport.mark();
      TestSupport.edt(() -> ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_ICONIFIED)));
      TestSupport.waitForLog(mark, "操作系统不支持托盘区图标！");
      assertTrue(ui.isVisible());
    }
  }

  @Test
  void homepageItemRunsOpenWebsiteListener() {
    // Checks only the wiring, so no browser is opened.
    assertTrue(Arrays.stream(TestSupport.find(ui.getJMenuBar(), "访问主页").getActionListeners())
        .anyMatch(l -> l instanceof OpenWebsiteListener));
  }

  @Test
  void optionsAreKeptInTheStore() throws Exception {
    TestSupport.type(ui.threadField, "7");
    TestSupport.type(ui.failLimitField, "5");
    TestSupport.type(ui.httpUrlField, "http://127.0.0.1:1/check");
    TestSupport.type(ui.httpMarkerField, "Marker");
    TestSupport.type(ui.portField, "8089");
    assertEquals(7, MainUI.store.getThreadNum());
    assertEquals(5, MainUI.store.getRetryLimit());
    assertEquals("http://127.0.0.1:1/check", MainUI.store.getHttpUrl());
    assertEquals("Marker", MainUI.store.getHttpMarker());
    assertEquals(8089, MainUI.store.getPort());
    // Puts back the port the service uses and a fail limit of 3 for the other tests.
    TestSupport.type(ui.portField, String.valueOf(TestSupport.servicePort));
    TestSupport.type(ui.failLimitField, "3");
  }
}
