/*
 * Builds and drives a Swing window over one static store. Tables, lists and option fields are
 * filled from the store when the window is built, and edits go back into it through focus, change
 * and item events. The proxy and source tables are index-aligned views of the store's lists, so
 * each method here that removes or reorders store entries rebuilds or edits the table right after.
 * Threads off the event thread update rows through onEdt, which runs the change there and waits.
 * The store must be set before a MainUI is constructed, because field initializers read it.
 */
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * The main window and the program's start. main loads the store from HpsProxy.dat (or makes it
 * with dbdotdat.createDefault), shows the window and starts the local proxy service on the
 * store's port. The listener classes call the static handlers below, one job each.
 */
public class MainUI extends JFrame {
  /**
   * Shared by every handler; main assigns it before constructing the window, since several field
   * initializers below read it and would throw NullPointerException if it were null.
   */
  public static dbdotdat store;
  public static Object lock = new Object();
  public static Logger logger = Logger.getLogger(MainUI.class);
  /**
   * Assigned inside the invokeAndWait call in main, so it is already set when main passes it to
   * ProxyServerStarter.
   */
  private static MainUI instance;
  /**
   * Column order fixes the indices updateProxyRow writes: 0 status, 3 speed, 4 country, 5
   * anonymity; columns 1 and 2, address and port, are never changed in place.
   */
  private static final Object[] PROXY_COLUMNS = {"状态", "地址", "端口", "速度(KB/s)", "国家", "匿名"};

  boolean[] columnFlags = new boolean[6];
  Class[] columnTypes = {String.class, String.class, Integer.class, String.class, String.class, String.class};
  volatile boolean checkRunning = false;
  boolean downloadRunning = false;
  private int downloadCount = 0;
  /**
   * Set on the first call to applicationShown, so showing the frame again does not restart the
   * start-up jobs.
   */
  private boolean shown = false;

  /**
   * Built from the store's rows at construction; later store changes appear only after
   * refreshProxyTable or updateProxyRow.
   */
  JTable proxyTable = new JTable(new ProxyTableModel(this, store.getProxyTableData(), PROXY_COLUMNS));
  JTable sourceTable = new JTable(new ProxyTableModel2(this, store.getTableRows(), new Object[] {"状态", "地址"}));
  JButton downloadButton = new JButton("下载代理");
  JButton quickCheckButton = new JButton("快速校验");
  JButton preciseVerifyButton = new JButton("精确校验");
  JButton updateButton = new JButton("更新");
  JButton startFilterButton = new JButton("立即排除");
  JPopupMenu popupMenu = new JPopupMenu();
  JPopupMenu sourcePopupMenu = new JPopupMenu();
  JCheckBox failCountCheckBox = new JCheckBox("连接失败达到上限次数后标记为无效");
  JCheckBox alwaysOnTopCheckBox = new JCheckBox("窗口总在最前");
  JCheckBox anonymousOnlyCheckBox = new JCheckBox("只使用匿名代理");
  JCheckBox verifyAnonymousCheckBox = new JCheckBox("校验时检测匿名性");
  JCheckBox autoVerifyCheckBox = new JCheckBox("启动后自动下载代理");
  JCheckBox verifyAllOnStartCheckBox = new JCheckBox("启动后校验全部代理");
  JCheckBox topNCheckBox = new JCheckBox("只在最快的前N个代理中选择，N=");
  JCheckBox downloadViaProxyCheckBox = new JCheckBox("用代理下载代理和更新IP国别数据库");
  JTextField topNField = new JTextField(4);
  JRadioButton nextFastestRadio = new JRadioButton("最快的代理");
  JRadioButton randomRadio = new JRadioButton("随机");
  JRadioButton roundRobinRadio = new JRadioButton("轮流");
  JTextField portField = new JTextField();
  JTextField threadField = new JTextField();
  JTextField failLimitField = new JTextField();
  JTextField httpUrlField = new JTextField();
  JTextField httpMarkerField = new JTextField();
  JTextField sslUrlField = new JTextField();
  JTextField sslMarkerField = new JTextField();
  /**
   * Starts with a scheme prefix; addSourceRow trims the text but does not check it, so an empty or
   * partial URL is stored as typed.
   */
  JTextField sourceUrlField = new JTextField("http://", 30);
  /**
   * Editable, so the typed address is read from its editor by getSelectedModeAddress rather than
   * from the selected item.
   */
  JComboBox modeComboBox = new JComboBox();
  JComboBox countryComboBox = new JComboBox(store.getCountryNames());
  JList excludedList = new JList(store.getExcludedCountries());
  JLabel dbUpdateLabel = new JLabel("IP国别数据库更新时间：" + store.getGeoIpUpdateTime());
  JTextArea logArea = new JTextArea(8, 40);
  JList proxyList = new JList(new DefaultListModel());
  JFileChooser fileChooser = new JFileChooser(".");
  TrayIcon trayIcon;

  public static void main(String[] args) throws Exception {
    // Only a missing file falls back to defaults; any other I/O or class-loading failure while
    // reading propagates out of main, and the window is never built.
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("HpsProxy.dat"))) {
      store = (dbdotdat) in.readObject();
    } catch (FileNotFoundException e) {
      store = dbdotdat.createDefault();
    }
    // Construction runs on the event thread and this thread waits for it, so instance is assigned
    // before the next line reads it.
    SwingUtilities.invokeAndWait(() -> (instance = new MainUI()).setVisible(true));
    // The port is read only here, so a port typed into the options takes effect at the next start.
    new ProxyServerStarter(store.getPort(), instance).start();
  }

  public static MainUI getInstance() {
    return instance;
  }

  MainUI() {
    super("HTTP代理下载、校验与切换");
    // Window listeners receive windowClosing before the frame's default close operation exits the
    // JVM.
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    addWindowListener(new WindowStateAdapter(this));
    addComponentListener(new MainUIComponentShownListener(this));

    JMenuBar menuBar = new JMenuBar();
    JMenu menu = new JMenu("文件");
    item(menu, "导入代理", new MainActionListener(this));
    item(menu, "导出代理", new MainUIActionListener(this));
    item(menu, "退出", new ExitActionListener(this));
    menuBar.add(menu);
    menu = new JMenu("代理");
    // The same listener classes sit on menu items, toolbar buttons and popup items; this item and
    // the download button share one, so an action runs the same listener class from each place.
    item(menu, "下载代理", new DownloadProxyListener(this));
    item(menu, "刷新速度", new MainUiOctonaryActionDelegate(this));
    item(menu, "删除选中代理", new MenuActionListener(this));
    item(menu, "清空代理", new ClearActionListener(this));
    menuBar.add(menu);
    menu = new JMenu("工具");
    item(menu, "更新", new MenuActionListener2(this));
    item(menu, "立即排除指定国家的代理", new MainUiSeptenaryActionDelegate(this));
    item(menu, "启动代理服务", new MainUiSenaryActionDelegate(this));
    menuBar.add(menu);
    menu = new JMenu("帮助");
    item(menu, "访问主页", new OpenWebsiteListener(this));
    menuBar.add(menu);
    setJMenuBar(menuBar);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(downloadButton);
    downloadButton.addActionListener(new DownloadProxyListener(this));
    buttons.add(quickCheckButton);
    quickCheckButton.addActionListener(new ShowWindowListener(this));
    buttons.add(preciseVerifyButton);
    preciseVerifyButton.addActionListener(new TertiaryActionListener(this));
    button(buttons, "刷新速度", new RefreshButtonListener(this));
    buttons.add(updateButton);
    updateButton.addActionListener(new ThirdActionListener(this));
    button(buttons, "启动服务", new StartButtonListener(this));
    button(buttons, "停止服务", new StopButtonListener(this));

    item(popupMenu, "快速校验选中代理", new MainUiQuinaryActionDelegate(this));
    item(popupMenu, "精确校验选中代理", new SecondaryActionListener(this));
    item(popupMenu, "快速校验未知代理", new PrimaryActionListener(this));
    item(popupMenu, "精确校验未知代理", new MainUiNonaryActionDelegate(this));
    item(popupMenu, "删除选中代理", new TableActionListener(this));
    item(popupMenu, "清空代理", new MainUiQuaternaryActionDelegate(this));
    item(popupMenu, "导入代理", new MainUiActionDelegate(this));
    item(popupMenu, "导出代理", new MainUiTertiaryActionDelegate(this));
    // The listener is on the table rather than its scroll pane, so clicks on empty space below the
    // last row do not reach it.
    proxyTable.addMouseListener(new TableClickListener(this));
    proxyTable.getTableHeader().addMouseListener(new MainUIMouseListener(this));
    JScrollPane proxyPane = new JScrollPane(proxyTable);
    // JTabbedPane hides the panes of unselected tabs, so componentShown fires on this pane each
    // time its tab becomes selected.
    proxyPane.addComponentListener(new ComponentShownListener(this));

    item(sourcePopupMenu, "添加", new ToolbarActionListener(this));
    item(sourcePopupMenu, "删除", new SecondaryActionListener2(this));
    item(sourcePopupMenu, "检测", new MainUiSecondaryActionDelegate(this));
    sourceTable.addMouseListener(new MouseClickListener(this));
    // Copies edited cells back into the store so the source list is saved. Only UPDATE events are
    // handled, because addSourceRow and deleteSourceRows change the store themselves.
    // updateSourceRow ends here too, so a status set by a check is stored.
    sourceTable.getModel().addTableModelListener(e -> {
      // A first row below zero means the header or structure changed, and there are no rows to
      // copy.
      if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) {
        // The last row can be Integer.MAX_VALUE when the whole table changed, so the loop also
        // stops at the row count: with 30 rows it copies rows 0 to 29.
        for (int i = e.getFirstRow(); i <= e.getLastRow() && i < sourceTable.getRowCount(); i++) {
          // Both cells are cast to String; a cell holding another type would throw
          // ClassCastException here.
          store.setTableRow(i, new String[] {(String) sourceTable.getValueAt(i, 0), (String) sourceTable.getValueAt(i, 1)});
        }
      }
    });
    JPanel sourcePanel = new JPanel(new BorderLayout());
    sourcePanel.add(new JScrollPane(sourceTable));
    JPanel sourceButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    sourceButtons.add(sourceUrlField);
    button(sourceButtons, "添加", new ToolbarActionListener(this));
    button(sourceButtons, "删除", new SecondaryActionListener2(this));
    button(sourceButtons, "检测", new ButtonActionListener(this));
    sourcePanel.add(sourceButtons, BorderLayout.SOUTH);
    sourcePanel.addComponentListener(new EmptyComponentShownAdapter(this));

    // Two columns with as many rows as needed; components fill left to right in add order, so
    // field() puts each label beside its field and the single components below pair up two per
    // row.
    JPanel options = new JPanel(new GridLayout(0, 2));
    field(options, "本地代理端口（重启后生效）", portField, new FocusLostHandler(this));
    field(options, "校验线程数", threadField, new FocusLostListener(this));
    field(options, "连接失败上限次数", failLimitField, new FocusLostHandler2(this));
    // All four check fields share one handler that saves all four at once, so leaving any of them
    // also stores the other three.
    field(options, "HTTP校验地址", httpUrlField, new TextFieldFocusLostHandler(this));
    field(options, "HTTP校验标记", httpMarkerField, new TextFieldFocusLostHandler(this));
    field(options, "SSL校验地址", sslUrlField, new TextFieldFocusLostHandler(this));
    field(options, "SSL校验标记", sslMarkerField, new TextFieldFocusLostHandler(this));
    options.add(downloadViaProxyCheckBox);
    downloadViaProxyCheckBox.addItemListener(new ItemStateListener(this));
    modeComboBox.setEditable(true);
    // An editable combo's text lives in its editor component, so the focus listener goes there;
    // leaving the editor stores the typed proxy.
    modeComboBox.getEditor().getEditorComponent().addFocusListener(new ComboFocusLostHandler(this));
    options.add(modeComboBox);
    options.add(new JLabel("选择代理的方式："));
    JPanel modes = new JPanel(new FlowLayout(FlowLayout.LEFT));
    modes.add(nextFastestRadio);
    modes.add(randomRadio);
    modes.add(roundRobinRadio);
    options.add(modes);
    nextFastestRadio.addChangeListener(new ModeChangeListener(this));
    nextFastestRadio.addMouseListener(new NextFastestRadioSelector(this));
    randomRadio.addChangeListener(new RandomModeChangeListener(this));
    randomRadio.addMouseListener(new RandomRadioSelector(this));
    roundRobinRadio.addChangeListener(new ModeSelectionListener(this));
    roundRobinRadio.addMouseListener(new RoundRobinRadioSelector(this));
    JPanel topN = new JPanel(new FlowLayout(FlowLayout.LEFT));
    topN.add(topNCheckBox);
    topN.add(topNField);
    options.add(topN);
    topNCheckBox.addMouseListener(new ApplyFilterMouseListener(this));
    topNField.addFocusListener(new NumericFieldFocusHandler(this));
    options.add(failCountCheckBox);
    failCountCheckBox.addChangeListener(new AlwaysOnCheckChangeListener(this));
    options.add(anonymousOnlyCheckBox);
    anonymousOnlyCheckBox.addChangeListener(new TrayCheckChangeListener(this));
    options.add(verifyAnonymousCheckBox);
    verifyAnonymousCheckBox.addChangeListener(new SelectionChangeListener(this));
    options.add(verifyAllOnStartCheckBox);
    verifyAllOnStartCheckBox.addChangeListener(new CheckBoxStateListener(this));
    options.add(autoVerifyCheckBox);
    autoVerifyCheckBox.addChangeListener(new MainUIChangeListener(this));
    options.add(alwaysOnTopCheckBox);
    alwaysOnTopCheckBox.addChangeListener(new AlwaysOnTopChangeListener(this));
    options.addComponentListener(new ComponentShownAdapter(this));

    JPanel countries = new JPanel(new BorderLayout());
    JPanel countryButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    countryButtons.add(countryComboBox);
    button(countryButtons, "添加", new FourthActionListener(this));
    button(countryButtons, "移除", new EventForwardListener(this));
    countryButtons.add(startFilterButton);
    startFilterButton.addActionListener(new MainUiSeptenaryActionDelegate(this));
    countries.add(countryButtons, BorderLayout.NORTH);
    countries.add(new JScrollPane(excludedList));
    countries.add(dbUpdateLabel, BorderLayout.SOUTH);
    countries.addComponentListener(new ComponentShownHandler(this));

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("代理列表", proxyPane);
    tabs.addTab("代理源", sourcePanel);
    tabs.addTab("选项", new JScrollPane(options));
    tabs.addTab("排除国家", countries);
    logArea.setEditable(false);
    JSplitPane bottom = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(logArea), new JScrollPane(proxyList));
    bottom.setResizeWeight(0.7);
    add(buttons, BorderLayout.NORTH);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, bottom);
    split.setDividerLocation(400);
    add(split);

    // Fields are filled after every listener is attached; setText fires no focus event, but each
    // setSelected below that changes a box's state fires that box's change or item listener.
    portField.setText(String.valueOf(store.getPort()));
    threadField.setText(String.valueOf(store.getThreadNum()));
    failLimitField.setText(String.valueOf(store.getRetryLimit()));
    httpUrlField.setText(store.getHttpUrl());
    httpMarkerField.setText(store.getHttpMarker());
    sslUrlField.setText(store.getSslUrl());
    sslMarkerField.setText(store.getSslMarker());
    modeComboBox.setSelectedItem(store.getDownloadProxy());
    downloadViaProxyCheckBox.setSelected(store.isDownloadViaProxy());
    // Rotation modes 1, 2 and 3 map to these radios in order; any other stored value leaves all
    // three unselected.
    nextFastestRadio.setSelected(store.getRotationMode() == 1);
    randomRadio.setSelected(store.getRotationMode() == 2);
    roundRobinRadio.setSelected(store.getRotationMode() == 3);
    topNCheckBox.setSelected(store.isTopNEnabled());
    topNField.setText(String.valueOf(store.getMaxSlots()));
    failCountCheckBox.setSelected(store.isSkipInvalid());
    verifyAnonymousCheckBox.setSelected(store.isAnonymityCheckEnabled());
    anonymousOnlyCheckBox.setSelected(store.isAnonymousOnly());
    verifyAllOnStartCheckBox.setSelected(store.isVerifyAllOnStart());
    autoVerifyCheckBox.setSelected(store.isAutoVerify());
    alwaysOnTopCheckBox.setSelected(store.isAlwaysOnTop());
    setAlwaysOnTop(store.isAlwaysOnTop());
    setSize(900, 650);
  }

  private static void item(Container menu, String text, ActionListener listener) {
    JMenuItem item = new JMenuItem(text);
    item.addActionListener(listener);
    menu.add(item);
  }

  private static void button(Container panel, String text, ActionListener listener) {
    JButton button = new JButton(text);
    button.addActionListener(listener);
    panel.add(button);
  }

  /**
   * Adds the label first and then the field, which the two-column options grid needs to keep each
   * label on the left.
   */
  private static void field(Container panel, String label, JTextField field, java.awt.event.FocusListener listener) {
    panel.add(new JLabel(label));
    panel.add(field);
    field.addFocusListener(listener);
  }

  /** Runs a table change on the event thread and waits for it, so rows match the store after. */
  private static void onEdt(Runnable change) {
    // invokeAndWait cannot be called from the event thread itself, so a change made there runs
    // directly.
    if (SwingUtilities.isEventDispatchThread()) {
      change.run();
    } else {
      try {
        // The caller continues only once the table matches the store; an exception thrown by the
        // change or an interrupt is only logged at debug level, and the caller goes on as if the
        // change had run.
        SwingUtilities.invokeAndWait(change);
      } catch (Exception e) {
        logger.debug("", e);
      }
    }
  }

  public void appendLog(String text) {
    logArea.append(text + "\n");
    // Moving the caret to the end keeps the newest line scrolled into view.
    logArea.setCaretPosition(logArea.getDocument().getLength());
  }

  public void refreshProxyTable() {
    // Replaces all rows and the columns from a fresh snapshot, which also drops any selection;
    // afterwards row i matches store entry i.
    onEdt(() -> ((DefaultTableModel) proxyTable.getModel()).setDataVector(store.getProxyTableData(), PROXY_COLUMNS));
  }

  public void updateProxyRow(int index, String status, String speed, String location, String anonymous) {
    onEdt(() -> {
      DefaultTableModel model = (DefaultTableModel) proxyTable.getModel();
      // Indices past the end are ignored; for example, a check that reports row 5 after the list
      // was cut to 3 rows changes nothing.
      if (index < model.getRowCount()) {
        model.setValueAt(status, index, 0);
        model.setValueAt(speed, index, 3);
        model.setValueAt(location, index, 4);
        model.setValueAt(anonymous, index, 5);
      }
    });
  }

  public void updateSourceRow(int index, String status) {
    // Goes through the view, so the model fires an UPDATE event and the model listener copies the
    // row into the store; the index must be an existing row.
    onEdt(() -> sourceTable.setValueAt(status, index, 0));
  }

  public JList getProxyList() {
    return proxyList;
  }

  public String getSelectedModeAddress() {
    // Reads the editor's current text, so an address typed but not yet committed counts;
    // String.valueOf turns a null item into the word null.
    return String.valueOf(modeComboBox.getEditor().getItem());
  }

  public String getSelectedModeName() {
    return getSelectedModeAddress();
  }

  public int getDownloadCount() {
    return downloadCount;
  }

  public void setDownloadCount(int count) {
    downloadCount = count;
  }

  public void setStartFilterEnabled(boolean enabled) {
    startFilterButton.setEnabled(enabled);
  }

  public void setUpdateButtonState(String text, boolean enabled) {
    updateButton.setText(text);
    updateButton.setEnabled(enabled);
  }

  public void setDbUpdateText(String text) {
    dbUpdateLabel.setText(text);
  }

  public void showTrayIcon() {
    // The icon and its menu are built once and reused, so each later call adds the same object
    // back to the tray.
    if (trayIcon == null) {
      PopupMenu menu = new PopupMenu();
      MenuItem restore = new MenuItem("显示窗口");
      restore.addActionListener(new TrayRestoreListener(this));
      menu.add(restore);
      MenuItem exit = new MenuItem("退出");
      exit.addActionListener(new ExitActionListener(this));
      menu.add(exit);
      // A blank, fully transparent 16x16 image, with the window title as tooltip.
      trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), getTitle(), menu);
      trayIcon.addMouseListener(new MouseClickAdapter(this));
    }
    try {
      // getSystemTray throws UnsupportedOperationException where no tray is supported, so callers
      // check SystemTray.isSupported first; an AWTException from add is only logged.
      SystemTray.getSystemTray().add(trayIcon);
    } catch (AWTException e) {
      logger.error("", e);
    }
  }

  /** A click on the proxy table's header recomputes the speeds and sorts the list. */
  public void headerMouseClicked(MouseEvent e) {
    refreshSpeeds();
  }

  /** The first time the window is shown, starts the start-up jobs chosen in the options. */
  public void applicationShown(ComponentEvent e) {
    if (shown) {
      return;
    }
    shown = true;
    if (store.isVerifyAllOnStart()) {
      // Mode 1 with quick set to true means a quick check of all proxies, run on its own thread.
      verifyProxies(true, 1);
    }
    if (store.isAutoVerify()) {
      new AutoDownloadThread(this).start();
    }
  }

  private void verifyProxies(boolean quick, int extractMode) {
    // Returns at once; the check runs on the new thread, which is given this window to report
    // into.
    new ProxyCheckThread(this, quick, extractMode).start();
  }

  private void refreshSpeeds() {
    // Speeds are recomputed before sorting so the order uses the new values, and the table is
    // rebuilt last so its rows follow the sorted store order.
    store.updateSpeeds();
    store.sortProxies();
    refreshProxyTable();
  }

  private void importProxies() {
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      try {
        // Files.readString decodes the whole file as UTF-8 and throws on malformed input, which
        // lands in the IOException branch; a cancelled dialog skips all of this.
        store.importProxies(Files.readString(fileChooser.getSelectedFile().toPath()));
      } catch (IOException e) {
        appendLog("导入失败：" + e.getMessage());
      }
    }
  }

  private void exportProxies() {
    if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      StringBuilder text = new StringBuilder(dbdotdat.proxyHeader).append('\n');
      for (Object proxy : store.getProxies()) {
        text.append(proxy).append('\n');
      }
      try {
        // Written as UTF-8, replacing any existing file; the logged count is read after the write.
        Files.writeString(fileChooser.getSelectedFile().toPath(), text);
        appendLog("导出了" + store.countProxies() + "个代理。");
      } catch (IOException e) {
        appendLog("导出失败：" + e.getMessage());
      }
    }
  }

  private void deleteSelectedProxies() {
    int[] rows = proxyTable.getSelectedRows();
    // getSelectedRows is ascending, so removing from the last index down keeps earlier indices
    // valid: selection {1, 3} removes 3 and then 1, while removing 1 first would shift the old row
    // 3 to 2. View rows serve as store indices while the table mirrors store order.
    for (int i = rows.length - 1; i >= 0; i--) {
      store.removeProxy(rows[i]);
    }
    refreshProxyTable();
  }

  private void clearProxies() {
    store.getProxies().clear();
    // Rebuilding right away leaves no table row pointing past the emptied list.
    refreshProxyTable();
  }

  private void addSourceRow() {
    String[] row = {"支持", sourceUrlField.getText().trim()};
    // The store is appended first; addRow fires an INSERT event, which the model listener ignores,
    // so this call is what keeps the store in step with the table.
    store.addTableRow(row);
    ((DefaultTableModel) sourceTable.getModel()).addRow(row);
  }

  private void deleteSourceRows() {
    int[] rows = sourceTable.getSelectedRows();
    // Reverse order again, removing each row from store and model together so both lists keep
    // matching indices.
    for (int i = rows.length - 1; i >= 0; i--) {
      store.removeTableRow(rows[i]);
      ((DefaultTableModel) sourceTable.getModel()).removeRow(rows[i]);
    }
  }

  private void checkSources() {
    // One thread per row, all started at once with no limit; each gets its row index and URL, and
    // an empty table starts none.
    for (int i = 0; i < sourceTable.getRowCount(); i++) {
      new ProxyUrlChecker(this, i, (String) sourceTable.getValueAt(i, 1)).start();
    }
  }

  private void addCountry() {
    Object country = countryComboBox.getSelectedItem();
    // Skips an empty selection and a country already excluded, so the list holds no duplicates.
    if (country != null && !GeoIpUpdater.isCountryInList((String) country)) {
      store.addExcludedCountry((String) country);
    }
    // The list is reloaded from the store in every case, including a skipped add.
    excludedList.setListData(store.getExcludedCountries());
  }

  private void removeCountry() {
    // Each selected country is removed, so several go at once; with nothing selected only the list
    // is reloaded.
    for (Object country : excludedList.getSelectedValuesList()) {
      store.removeExcludedCountry(country);
    }
    excludedList.setListData(store.getExcludedCountries());
  }

  private void applyCountryFilter() {
    int removed = 0;
    // Walking from the end keeps indices stable as entries go: with excluded proxies at 0 and 1,
    // index 1 goes first and index 0 still points at the right entry, while a forward walk would
    // skip the entry that moved down.
    for (int i = store.countProxies() - 1; i >= 0; i--) {
      // Each entry is a ProxyServer, matched by its location text against the excluded countries.
      if (GeoIpUpdater.isCountryInList(((ProxyServer) store.getProxies().get(i)).getLocation())) {
        store.removeProxy(i);
        removed++;
      }
    }
    refreshProxyTable();
    appendLog("排除了指定国家的代理" + removed + "个。");
  }

  private void setServiceEnabled(boolean enabled) {
    // Only the store's flag changes; the server thread started in main is not touched here.
    store.setEnabled(enabled);
    appendLog(enabled ? "代理服务已启动。" : "代理服务已停止。");
  }

  private static void showPopup(JPopupMenu menu, MouseEvent e) {
    // Only right-clicks open a menu, and only while it is enabled; it appears at the click point
    // inside the clicked component.
    if (SwingUtilities.isRightMouseButton(e) && menu.isEnabled()) {
      menu.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  // Verification: quick (true) or precise (false), of all (1), the selected (2) or the unknown (3).
  static void handleQuickVerify(MainUI ui, int mode) {
    ui.verifyProxies(true, mode);
  }

  static void handlePreciseVerify(MainUI ui, int mode) {
    ui.verifyProxies(false, mode);
  }

  // Import and export.
  static void handleImport(MainUI ui, ActionEvent e) {
    ui.importProxies();
  }

  static void handleExport(MainUI ui, ActionEvent e) {
    ui.exportProxies();
  }

  // Deleting and clearing the proxy list.
  static void handleDeleteSelected(MainUI ui, ActionEvent e) {
    ui.deleteSelectedProxies();
  }

  static void handleClear(MainUI ui, ActionEvent e) {
    ui.clearProxies();
  }

  // The source list.
  static void handleAddSource(MainUI ui, ActionEvent e) {
    ui.addSourceRow();
  }

  static void handleDeleteSources(MainUI ui, ActionEvent e) {
    ui.deleteSourceRows();
  }

  static void handleCheckSources(MainUI ui, ActionEvent e) {
    ui.checkSources();
  }

  static void handleSourceTableClick(MainUI ui, MouseEvent e) {
    showPopup(ui.sourcePopupMenu, e);
  }

  static void handleTableClick(MainUI ui, MouseEvent e) {
    showPopup(ui.popupMenu, e);
  }

  // GeoIP update and excluded countries.
  static void handleGeoIpUpdate(MainUI ui, ActionEvent e) {
    // A new updater thread on each call; ui and e are not used.
    new GeoIpUpdater().start();
  }

  static void handleAddCountry(MainUI ui, ActionEvent e) {
    ui.addCountry();
  }

  static void handleRemoveCountry(MainUI ui, ActionEvent e) {
    ui.removeCountry();
  }

  static void handleApplyCountryFilter(MainUI ui, ActionEvent e) {
    ui.applyCountryFilter();
  }

  static void handleCountriesShown(MainUI ui, ComponentEvent e) {
    // Reloads the list whenever the tab is shown, so countries changed through the store by other
    // code appear.
    ui.excludedList.setListData(store.getExcludedCountries());
  }

  // Speeds, the proxy list tab and the local proxy service.
  static void handleRefreshSpeeds(MainUI ui, ActionEvent e) {
    ui.refreshSpeeds();
  }

  static void handleProxyListShown(MainUI ui, ComponentEvent e) {
    ui.refreshProxyTable();
  }

  static void handleStartService(MainUI ui, ActionEvent e) {
    ui.setServiceEnabled(true);
  }

  static void handleStopService(MainUI ui, ActionEvent e) {
    ui.setServiceEnabled(false);
  }

  // Options.
  static void handlePortFocusLost(MainUI ui, FocusEvent e) {
    // The trimmed text goes to the store as a string, which does the parsing; main reads the port
    // only at start-up.
    store.setPort(ui.portField.getText().trim());
  }

  static void handleThreadsFocusLost(MainUI ui, FocusEvent e) {
    store.setThreadNum(ui.threadField.getText().trim());
  }

  static void handleFailLimitFocusLost(MainUI ui, FocusEvent e) {
    try {
      // Integer.decode also accepts hex and leading-zero octal, so 0x10 stores 16 and 010 stores
      // 8. On bad text the dialog shows, the store keeps its old value and the field keeps the bad
      // text.
      store.setRetryLimit(Integer.decode(ui.failLimitField.getText().trim()).intValue());
    } catch (NumberFormatException ex) {
      JOptionPane.showMessageDialog(ui, "数值非法！", "提示", JOptionPane.WARNING_MESSAGE);
    }
  }

  static void handleTextFieldFocusLost(MainUI ui, FocusEvent e) {
    // URLs are trimmed but markers are not, so spaces around a marker are stored as part of it.
    store.setHttpUrl(ui.httpUrlField.getText().trim());
    store.setHttpMarker(ui.httpMarkerField.getText());
    store.setSslUrl(ui.sslUrlField.getText().trim());
    store.setSslMarker(ui.sslMarkerField.getText());
  }

  static void handleComboFocusLost(MainUI ui, FocusEvent e) {
    // Any text is stored as is, with no check that it is a host and port.
    store.setDownloadProxy(ui.getSelectedModeAddress());
  }

  static void handleDownloadViaProxyChanged(MainUI ui, ItemEvent e) {
    // Reads the box rather than the event, so the stored value is the box's state after the
    // change.
    store.setDownloadViaProxy(ui.downloadViaProxyCheckBox.isSelected());
  }

  // The window: the tray icon and exit, which saves the store to HpsProxy.dat.
  static void handleTrayIconClick(MainUI ui, MouseEvent e) {
    // Only a double click restores; the restore listener is called with a null event, so it must
    // not use its event.
    if (e.getClickCount() == 2) {
      new TrayRestoreListener(ui).actionPerformed(null);
    }
  }

  static void handleWindowClosing(MainUI ui, WindowEvent e) {
    // Holds the store's monitor while serializing, so code that also synchronizes on the store
    // waits until the object is written.
    synchronized (store) {
      // Overwrites the file main reads at start-up; an I/O error is only logged, and the file can
      // be left partly written.
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("HpsProxy.dat"))) {
        out.writeObject(store);
      } catch (IOException ex) {
        logger.error("", ex);
      }
    }
  }
}
