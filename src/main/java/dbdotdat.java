/*
 * Holds the settings and proxy list of the local proxy service, saved whole with Java
 * serialization. createDefault builds a fresh instance, seeds the source table and the country
 * maps from countrycode.txt, and writes it to the data file. The proxies LinkedList is the shared
 * state: addProxy feeds it, nextProxy picks from it for each relayed request by rotationMode, the
 * top-N limit, retryLimit and the anonymous-only flag, and sortProxies and updateSpeeds reorder or
 * annotate it. Those four, plus importProxies and setTableRow, lock the instance; the other
 * accessors do not.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class dbdotdat implements Serializable {
  // The value computed before nextProxy became synchronized, so HpsProxy.dat files saved then load.
  private static final long serialVersionUID = -5876372395750967261L;
  public static String proxyHeader = "ip:port:status:responseTime:country:anonymity";
  private static Logger logger = Logger.getLogger(dbdotdat.class);
  /**
   * In rotation mode 1, nextProxy skips any proxy whose getActiveCount has reached this value.
   */
  private int retryLimit = 3;
  /**
   * When false, getProxy returns null without looking at the list.
   */
  private boolean enabled = true;
  /**
   * Backs isAnonymityCheckEnabled and setAnonymityCheckEnabled; nothing else here reads it.
   */
  private boolean saveOnExit = false;
  /**
   * Maps the second colon field of each countrycode.txt line to the first; insertion order is
   * kept, so getCountryNames returns names in file order, and a repeated key keeps its first
   * position but takes the later name.
   */
  private LinkedHashMap countryNames = new LinkedHashMap();
  /**
   * One empty ArrayList per key of countryNames, filled in by createDefault.
   */
  private LinkedHashMap countryLists = new LinkedHashMap();
  /**
   * Backs isDownloadViaProxy and setDownloadViaProxy.
   */
  private boolean loading = false;
  private boolean autoVerify = false;
  private boolean alwaysOnTop = false;
  /**
   * These initializers, like the others here, run only for new instances; an object read from a
   * stream that lacks a field gets null or false for it, because deserializing this class runs
   * neither field initializers nor the constructor.
   */
  private String httpUrl = "http://www.example.com/";
  private String httpMarker = "Example Domain";
  private String sslUrl = "https://www.example.com/";
  private String sslMarker = "Example Domain";
  
  /**
   * Adds 30 source rows, each with "支持" in column 0 and an address in column 1, sets port 808 and
   * six test threads, then writes the object. An IOException, such as a missing countrycode.txt,
   * propagates before the output file is opened, so no file is written.
   */
  public static dbdotdat createDefault() throws IOException {
  	dbdotdat dbdotdat = new dbdotdat();
    dbdotdat.addTableRow(new String[] {"支持", "http://www.cybersyndrome.net/plr5.html"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.cybersyndrome.net/pla5.html"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.cybersyndrome.net/pld5.html"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.cybersyndrome.net/pls5.html"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxylists.net/proxylist.php?HTTP"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-01.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-02.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-03.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-04.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-05.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-06.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-07.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-08.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-09.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-10.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-11.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-12.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-13.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-14.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.samair.ru/proxy/type-15.htm"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/1.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/2.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/3.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/4.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/5.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/6.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/7.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/8.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/9.php"});
    dbdotdat.addTableRow(new String[] {"支持", "http://www.proxyleech.com/page/10.php"});
    dbdotdat.setPort("808");
    dbdotdat.autoSwitch = false;
    dbdotdat.enabled = true;
    
  	FileInputStream inputStream = new FileInputStream("countrycode.txt");
  	BufferedReader breader = new BufferedReader(new InputStreamReader(inputStream));
  	String line = null;
  	while((line = breader.readLine()) != null) {
  		// A line "A:B" maps key B to name A; a line without a colon is skipped, and fields after
  		// the second are ignored, so "A:B:C" also maps B to A.
  		String[] strs = line.split(":");
  		if(strs.length > 1)
  			dbdotdat.countryNames.put(strs[1], strs[0]);
  	}
  	breader.close();
    // Each country key gets its own empty list; duplicate keys from the file have already
    // collapsed to one entry.
    Iterator iterator = dbdotdat.countryNames.keySet().iterator();
    while(iterator.hasNext()) {
    	dbdotdat.countryLists.put(iterator.next(), new ArrayList());
    }
    
    dbdotdat.setTestThreads(6);
    
    // Overwrites any existing data file in the working directory with this fresh instance, whose
    // proxy list is empty.
    FileOutputStream fos = new FileOutputStream("HpsProxy.dat");
	ObjectOutputStream out = new ObjectOutputStream(fos);
	out.writeObject(dbdotdat);
	out.close();
    
    return dbdotdat;
  }
  
  /**
   * Regenerates the default data file; the returned instance is dropped.
   */
  public static void main(String[] args) throws IOException {
	  dbdotdat.createDefault();
  }
  
  /**
   * Defaults for new instances only: rotation mode 1, maxSlots 10, threadNum 20, one test thread,
   * protocol 3; port and currentIndex stay 0.
   */
  public dbdotdat()
  {
    verbose = false;
    testThreads = 1;
    startTime = 0L;
    maxSlots = 10;
    protocol = 3;
    proxies = new LinkedList();
    tableRows = new LinkedList();
    urls = new ArrayList();
    user = null;
    password = null;
    rotationMode = 1;
    autoSwitch = false;
    threadNum = 20;
    filterName = "";
    filterCountry = "";
    skipInvalid = true;
    rotateOnFail = false;
    anonymousOnly = false;
    note = "";
  }

  /**
   * Appends to urls, which also backs getExcludedCountries and removeExcludedCountry; duplicates
   * are kept.
   */
  public final void addExcludedCountry(String s)
  {
    urls.add(s);
  }

  /**
   * Rejects proxies whose location GeoIpUpdater.isCountryInList reports, and any proxy whose
   * getHost matches one already stored. The port is not compared.
   */
  public final synchronized boolean addProxy(ProxyServer proxyserver) {
    if (GeoIpUpdater.isCountryInList(proxyserver.getLocation()))
      return false;
    // Linear scan of the whole list, so adding n proxies one by one costs on the order of n
    // squared host comparisons.
    boolean isNew = true;
    for(int i = 0; i < proxies.size(); i++) {
      ProxyServer stored = (ProxyServer)proxies.get(i);
      if(stored.getHost().equals(proxyserver.getHost())) {
    	  isNew = false;
    	  break;
      }
    }
    if(isNew)
      proxies.add(proxyserver);
    return isNew;
  }

  public final void addTableRow(String as[]) {
    tableRows.add(as);
  }

  /**
   * Index-based removal; an index outside 0 to size-1 throws IndexOutOfBoundsException, and unlike
   * addProxy this does not lock the instance.
   */
  public final void removeProxy(int i) {
    proxies.remove(i);
  }

  public final void removeTableRow(int i) {
    tableRows.remove(i);
  }

  public final Object[] getCountryNames() {
    return countryNames.values().toArray();
  }

  public final int getRetryLimit() {
    return retryLimit;
  }

  public final int countProxies()
  {
    return proxies.size();
  }

  /**
   * Counts statuses that contain "有效" anywhere, so "有效-SSL" entries are counted too;
   * countWorkingSsl below counts only the exact "有效-SSL" status.
   */
  public final int countWorking()
  {
    int i = 0;
    ProxyServer proxyserver;
    for(Iterator iterator = proxies.iterator(); iterator.hasNext(); ) {
      proxyserver = (ProxyServer)iterator.next();
      if(proxyserver.getStatus().indexOf("有效") >= 0) {
        i++;
      }
    } 
    return i;
  }

  public final int countWorkingSsl()
  {
    int i = 0;
    ProxyServer proxyserver;
    for(Iterator iterator = proxies.iterator(); iterator.hasNext(); ) {
      proxyserver = (ProxyServer)iterator.next();
      if(proxyserver.getStatus().equals("有效-SSL")) {
    	  i++;
      }
    } 
    return i;
  }

  /**
   * Looks up by the key column of countrycode.txt; returns null for an unknown key.
   */
  public final String getCountryName(String s) {
    return (String)countryNames.get(s);
  }

  /**
   * Returns the live list, not a copy, so changes a caller makes are seen here.
   */
  public final ArrayList getPendingUrls()
  {
    return pendingUrls;
  }
  /**
   * Backed by sourceName, which stays null on a new instance until setDownloadProxy is called.
   */
  public final String getDownloadProxy()
  {
    return sourceName;
  }

  public final String getSourceNote() {
    return sourceNote;
  }

  public final int getTestThreads()
  {
    return testThreads;
  }
  
  public final long getStartTime() {
    return startTime;
  }

  public final int getMaxSlots()
  {
    return maxSlots;
  }

  public final byte getProtocol()
  {
    return protocol;
  }

  /**
   * Mode 1 scans in list order and returns the first proxy that matches the wanted status, is
   * below retryLimit active uses and passes the anonymous filter, or null. Every other mode uses
   * the bounded loop below, which moves currentIndex and keeps it across calls: mode 2 draws a
   * weighted random index, any other value steps round-robin.
   */
  public final synchronized ProxyServer nextProxy(boolean flag) {
    if(rotationMode == 1) {
      // With flag set only "有效-SSL" matches; otherwise "有效" matches both plain and SSL statuses,
      // because indexOf tests containment.
      String s = "";
      if(flag)
        s = "有效-SSL";
      else
        s = "有效";
      for(Iterator iterator = proxies.iterator(); iterator.hasNext();) {
        ProxyServer proxyserver1 = (ProxyServer)iterator.next();
        if(proxyserver1.getStatus().indexOf(s) >= 0 && proxyserver1.getActiveCount() < retryLimit && ((!anonymousOnly) || proxyserver1.getAnonymous().equals("是"))) {
          return proxyserver1;
        }
      } 
      return null;
    }
    ProxyServer proxyserver = null;
    int tries = 0;
    int maxTries;
    // With rotateOnFail and a non-empty list, tries are capped by maxSlots, tripled for random mode
    // 2. Otherwise the cap is one try per stored proxy, so an empty list gets no try.
    if (rotateOnFail && !proxies.isEmpty()) {
      maxTries = maxSlots;
      if (rotationMode == 2)
        maxTries *= 3;
    } else {
      maxTries = proxies.size();
    }
    while (proxyserver == null && tries < maxTries) {
      tries++;
      // rnd favours the front of the list; with top-N on and more proxies than maxSlots, only the
      // first maxSlots indexes can be drawn, e.g. maxSlots 10 and 50 proxies draw from 0 to 9.
      if (rotationMode == 2) {
    	if (rotateOnFail && maxSlots < proxies.size())
        	currentIndex = rnd(maxSlots) ;
    	else
    		currentIndex = rnd(proxies.size());
        proxyserver = (ProxyServer)proxies.get(currentIndex);
      } else if (rotateOnFail && maxSlots < proxies.size()) {
    	// Top-N round-robin: with maxSlots 10 and 50 proxies, currentIndex cycles 1, 2, …, 10, 0,
    	// so indexes 0 to maxSlots inclusive are visited; a fresh instance starts at 0, so its
    	// first pick is index 1.
    	currentIndex = (currentIndex + 1) % (maxSlots + 1);
        proxyserver = (ProxyServer)proxies.get(currentIndex);
      } else {
    	// The modulo keeps currentIndex inside the list even if the list shrank since the last
    	// call; the loop only runs when the list is non-empty, so the divisor is never zero.
    	currentIndex = (currentIndex + 1) % proxies.size();
        proxyserver = (ProxyServer)proxies.get(currentIndex);
      }
      // Rejected picks still use up a try, and in mode 2 draws can repeat, so null is possible
      // even when a matching proxy exists. Unlike mode 1, this path does not compare
      // getActiveCount with retryLimit.
      if(!proxyserver.getStatus().contains("有效")) {
    	  proxyserver = null;
    	  continue;
      } else if(flag && (!proxyserver.getStatus().equals("有效-SSL"))) {
    	  proxyserver = null;
    	  continue;
      }
      // Clearing proxyserver keeps the loop going for another try.
      if(anonymousOnly && (!proxyserver.getAnonymous().equals("是")))
    	  proxyserver = null;
    }
    return proxyserver;
  }


  /**
   * The proxy for the next relayed request: nextProxy while the service is switched on, else null.
   */
  public final ProxyServer getProxy(boolean flag) {
    return enabled ? nextProxy(flag) : null;
  }

  public final int getPort()
  {
    return port;
  }


  /**
   * Returns the live list; the synchronized methods here lock the dbdotdat instance, so that is
   * the monitor to hold while iterating it.
   */
  public final LinkedList getProxies()
  {
    return proxies;
  }

  /**
   * One row per proxy in list order with six columns: status, host, port, speed, location,
   * anonymous; row i matches index i for removeProxy and setProxy.
   */
  public final Object[][] getProxyTableData()
  {
    Object rows[][] = new Object[proxies.size()][];
    for(int i = 0; i < rows.length; i++)
    {
      ProxyServer proxyserver = (ProxyServer)proxies.get(i);
      rows[i] = new Object[6];
      rows[i][0] = proxyserver.getStatus();
      rows[i][1] = proxyserver.getHost();
      rows[i][2] = proxyserver.getPort();
      rows[i][3] = proxyserver.getSpeed();
      rows[i][4] = proxyserver.getLocation();
      rows[i][5] = proxyserver.getAnonymous();
    }

    return rows;
  }

  /**
   * The rows are the stored String arrays themselves, not copies, so editing a returned row
   * changes the stored one.
   */
  public final Object[][] getTableRows()
  {
    Object stored[] = tableRows.toArray();
    Object rows[][] = new Object[stored.length][];
    for(int i = 0; i < stored.length; i++)
      rows[i] = (Object[])stored[i];

    return rows;
  }

  public final Object[] getExcludedCountries()
  {
    return urls.toArray();
  }

  public final String getUser()
  {
    return user;
  }

  public final String getPassword()
  {
    return password;
  }

  public final int getRotationMode()
  {
    return rotationMode;
  }

  /**
   * Backed by autoSwitch.
   */
  public final boolean isVerifyAllOnStart()
  {
    return autoSwitch;
  }

  public final int getThreadNum()
  {
    return threadNum;
  }


  public final String getFilterName()
  {
    return filterName;
  }

  /**
   * Backed by filterCountry.
   */
  public final String getGeoIpUpdateTime()
  {
    return filterCountry;
  }

  /**
   * Two passes: the first counts statuses equal to "未知" to size the array, the second fills it
   * with their list indexes in ascending order; with "未知" at positions 1 and 3 of five proxies the
   * result is {1, 3}.
   */
  public final int[] getUnknownIndexes()
  {
    int i = 0;
    ProxyServer proxyserver;
    for(int n = 0; n < proxies.size(); n++) {
      proxyserver = (ProxyServer)proxies.get(n);
      String s = proxyserver.getStatus();
      if(s.equals("未知")) {
    	  i++;
      }
    }

    int indexes[] = new int[i];
    i = 0;
    for(int n = 0; n < proxies.size(); n++) {
      proxyserver = (ProxyServer)proxies.get(n);
      String s = proxyserver.getStatus();
      if(s.equals("未知"))
          indexes[i++] = n;
    }

    return indexes;
  }

  public final String getNote()
  {
    return note;
  }

  /**
   * Logs a start message, then parses s on a new ProxyImportThread, so it returns before any proxy
   * is added; the lock is held only while the thread is started.
   */
  public final synchronized void importProxies(String s) {
    MainUI.getInstance().appendLog("开始导入代理，请稍候...");
    (new ProxyImportThread(this, s)).start();
  }

  public final boolean isVerbose() {
    return verbose;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final boolean isAnonymityCheckEnabled() {
    return saveOnExit;
  }

  public final boolean isDownloadViaProxy() {
    return loading;
  }

  public final boolean isSkipInvalid() {
    return skipInvalid;
  }

  public final boolean isTopNEnabled() {
    return rotateOnFail;
  }

  public final boolean isAnonymousOnly() {
    return anonymousOnly;
  }

  // random index below x, weighted so that lower indexes are picked more often
  private static int rnd(int x) {
    // n is uniform in 0 to x(x+1)/2 - 1 and index i owns a band of width x - i. For x = 3, n runs
    // 0 to 5: 0–2 give 0, 3–4 give 1, 5 gives 2, so index 0 comes up half the time.
    int n = (int)(Math.random() * (double)(x + 1) * (double)x / 2D);
    int y = 0;
    for (int i = 0; i < x; i++) {
      y += x - i;
      if (n < y) return i;
    }

    // Reached only when x is 0 or negative, since for x of 1 or more the last band ends at
    // x(x+1)/2, above any n.
    return -1;
  }

  /**
   * Removes only the first equal entry; returns false if none is present.
   */
  public final boolean removeExcludedCountry(Object obj) {
    return urls.remove(obj);
  }

  public final void setRetryLimit(int i) {
    retryLimit = i;
  }

  public final void setVerbose(boolean flag) {
    verbose = flag;
  }

  public final void setEnabled(boolean flag) {
    enabled = flag;
  }

  public final void setAnonymityCheckEnabled(boolean flag) {
    saveOnExit = flag;
  }

  public final void setDownloadViaProxy(boolean flag) {
    loading = flag;
  }

  public final void setDownloadProxy(String s) {
    sourceName = s;
  }

  public final void setSourceNote(String s) {
    sourceNote = s;
  }

  public final void setTestThreads(int t) {
    testThreads = t;
  }

  public final void setStartTime(long l) {
    startTime = l;
  }

  /**
   * Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010" sets 8. Bad or
   * null text keeps the old value and shows a warning dialog; no range check is made, so 0 or
   * negative values are stored.
   */
  public final void setMaxSlots(String s) {
    try {
      maxSlots = Integer.decode(s).intValue();
    } catch(Exception e) {
      logger.debug("", e);
      JOptionPane.showMessageDialog(MainUI.getInstance(), "数值非法！", "提示", JOptionPane.WARNING_MESSAGE);
    }
  }


  public final void setProtocol(byte b)
  {
    protocol = b;
  }

  /**
   * Parsed the same way as setMaxSlots; a value outside 0 to 65535 is still stored.
   */
  public final void setPort(String s) {
    try {
      port = Integer.decode(s).intValue();
    } catch(Exception _ex) {
      JOptionPane.showMessageDialog(MainUI.getInstance(), "端口数值非法！", "提示", JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Replaces the entry at index i with a new ProxyServer built from the field array; not
   * synchronized, unlike addProxy.
   */
  public final void setProxy(int i, String as[])
  {
    proxies.set(i, new ProxyServer(as));
  }

  public final synchronized void setTableRow(int i, String as[])
  {
    tableRows.set(i, as);
  }

  public final void setUser(String s)
  {
    user = s;
  }

  public final void setPassword(String s)
  {
    password = s;
  }

  public final void setRotationMode(int i)
  {
    rotationMode = i;
  }

  public final void setVerifyAllOnStart(boolean flag)
  {
    autoSwitch = flag;
  }

  /**
   * Parsed with Integer.decode like setMaxSlots; bad text keeps the old count.
   */
  public final void setThreadNum(String s) {
    try {
      threadNum = Integer.decode(s).intValue();
    } catch(Exception _ex) {
      JOptionPane.showMessageDialog(MainUI.getInstance(), "线程数不可识别！", "提示", JOptionPane.WARNING_MESSAGE);
    }
  }

  public final void setGeoIpUpdateTime(String s) {
    filterCountry = s;
  }

  public final void setSkipInvalid(boolean flag) {
    skipInvalid = flag;
  }

  public final void setTopNEnabled(boolean flag) {
    rotateOnFail = flag;
  }

  public final void setAnonymousOnly(boolean flag) {
    anonymousOnly = flag;
  }

  public final void setNote(String s) {
    note = s;
  }

  public final boolean isAutoVerify() {
    return autoVerify;
  }

  public final void setAutoVerify(boolean flag) {
    autoVerify = flag;
  }

  public final boolean isAlwaysOnTop() {
    return alwaysOnTop;
  }

  public final void setAlwaysOnTop(boolean flag) {
    alwaysOnTop = flag;
  }

  public final String getHttpUrl() {
    return httpUrl;
  }

  public final void setHttpUrl(String s) {
    httpUrl = s;
  }

  public final String getHttpMarker() {
    return httpMarker;
  }

  public final void setHttpMarker(String s) {
    httpMarker = s;
  }

  public final String getSslUrl() {
    return sslUrl;
  }

  public final void setSslUrl(String s) {
    sslUrl = s;
  }

  public final String getSslMarker() {
    return sslMarker;
  }

  public final void setSslMarker(String s) {
    sslMarker = s;
  }

  /**
   * Reorders the shared list, so indexes taken earlier from getProxyTableData or getUnknownIndexes
   * no longer match; currentIndex is left as it was.
   */
  public final synchronized void sortProxies() {
    Collections.sort(proxies, new ProxySpeedComparator());
    logger.debug("proxy list count:" + proxies.size());
  }

  // speed in KB/s from transferred bytes and elapsed milliseconds
  public final synchronized void updateSpeeds() {
    DecimalFormat format = new DecimalFormat("#.###");
    for (int i = 0; i < proxies.size(); i++) {
      ProxyServer proxyserver = (ProxyServer)proxies.get(i);
      long time = proxyserver.getLatency();
      // Latency is treated as milliseconds: 51200 bytes over 2000 ms gives 51200 × 1000 / 2000 /
      // 1024 = 25 KB/s. A zero latency yields Infinity or NaN here without an exception, and the
      // check below discards it.
      double speed = proxyserver.getTotalBytes() * 1000.0 / time / 1024.0;
      // Skipped while getActiveCount is non-zero, leaving the previous speed text; "#.###" keeps
      // up to three decimals, so 12.3456 is stored as "12.346".
      if (time > 0L && proxyserver.getActiveCount() == 0) {
        proxyserver.setSpeed(format.format(speed));
      }
    }
  }

  private boolean verbose;
  private int testThreads;
  private long startTime;
  /**
   * The top-N size nextProxy uses when rotateOnFail is set.
   */
  private int maxSlots;
  private byte protocol;
  private int port;
  /**
   * The shared proxy list; positions are the indexes used by removeProxy, setProxy,
   * getProxyTableData and nextProxy.
   */
  private LinkedList proxies;
  /**
   * Each entry is a String array: a status in column 0 and an address in column 1 for the rows
   * createDefault adds.
   */
  private LinkedList tableRows;
  /**
   * Backs addExcludedCountry, getExcludedCountries and removeExcludedCountry.
   */
  private ArrayList urls;
  private ArrayList pendingUrls = new ArrayList();
  private String sourceName = null;
  private String sourceNote = null;
  private String user;
  private String password;
  /**
   * 1 picks the first match, 2 a weighted random proxy, any other value round-robin;
   * ModeSelectionListener sets 3.
   */
  private int rotationMode;
  private boolean autoSwitch;
  private int threadNum;
  private String filterName;
  private String filterCountry;
  private boolean skipInvalid;
  /**
   * Backs isTopNEnabled and setTopNEnabled; when set, nextProxy limits its picks to the top
   * maxSlots proxies and its tries to maxSlots.
   */
  private boolean rotateOnFail;
  private boolean anonymousOnly;
  private String note;
  /**
   * Last index nextProxy picked outside mode 1; kept across calls and saved with the object.
   */
  private int currentIndex;
}
