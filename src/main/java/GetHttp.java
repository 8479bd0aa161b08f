/*
 * Downloads one proxy-list page per instance and feeds the response through Swing's HTML parser,
 * with this object as the callback. The page is fetched either directly through URLConnection or
 * by writing a raw HTTP request to the proxy chosen in MainUI. handleText filters each text run,
 * joins a host with the port that follows it, adds complete host:port pairs to MainUI.store at
 * once and buffers the rest. parseStream then scans that buffer for host:port after parsing.
 * Static counters shared by all instances and guarded by LOCK track active, finished and total
 * found; run only calls download, so an instance can be handed to a Thread.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.log4j.Logger;

public class GetHttp extends HTMLEditorKit.ParserCallback implements Runnable {
	/**
	 * Sum of proxyCount over all finished downloads, added under LOCK in download's finally block.
	 */
	public static int totalCount = 0;
	
	/**
	 * Downloads constructed but not yet finished: raised in the constructor, lowered at the very
	 * end of download.
	 */
	public static int activeCount = 0;
	
    private static String DOMAIN_PATTERN = "[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?";
    
    /**
     * Guards the three static counters, which concurrent downloads update.
     */
    private static Object LOCK = new Object();
    
    /**
     * Port as 2 to 5 digits: 80 and 99999 match, 8 does not, since only the digit count is
     * checked.
     */
    private static String PORT_PATTERN = "[0-9]{2,5}";
    
	/**
	 * Downloads that reached download's finally block, whatever their outcome.
	 */
	public static int finishedCount = 0;
	
	private static Logger log = Logger.getLogger(GetHttp.class);
	
	/**
	 * Text runs that passed handleText's filters but were not a complete host:port, joined with
	 * commas for extractHostPorts.
	 */
	private StringBuffer buffer = new StringBuffer();

	/**
	 * Assignment parts split from the script header line; null until that line is seen.
	 */
	private String[] scriptParts = null;
	
	/**
	 * Set only when parseStream returns normally; controls whether the found-count line is logged.
	 */
	private boolean hasResults = false;
	
	/**
	 * Host seen in one text run, waiting to be joined with a port from the next run.
	 */
	private String pendingHost = null;
	
	/**
	 * Proxies this instance added to the store, including ones added by handleText before a later
	 * failure.
	 */
	private int proxyCount = 0;
	
	private String url;
	
	/**
	 * Counts the download as active from construction, so activeCount includes instances not yet
	 * run.
	 */
	public GetHttp(String url) {
		synchronized (LOCK) {
			activeCount++;
		}
		this.url = url;
	}
	
	/**
	 * Each entry must hold host:port; an entry without a colon makes hostAndPort[1] throw.
	 */
	private void addProxies(String[] array) {
		if (array == null || array.length <= 0) {
			return;
		}
		for (int i = 0; i < array.length; i++) {
			String[] hostAndPort = array[i].split(":");
			// Six fields for ProxyServer with the host at index 1, the port at index 2 and the
			// same placeholder text in the others.
			String[] temp = { "未知", hostAndPort[0], hostAndPort[1], "未知", "未知", "未知" };
			ProxyServer proxyServer = new ProxyServer(temp);
			MainUI.store.addProxy(proxyServer);
			proxyCount++;
		}
	}

	/**
	 * Every path, including the early returns for a bad proxy setting or a failed connection, runs
	 * the finally block, so finishedCount and activeCount stay balanced.
	 */
	public final void download() {
		Socket socket = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			URL urlConn;
			URLConnection connection;
			InputStream in;
			if (MainUI.store.isDownloadViaProxy()) {
				String ipAndPort = MainUI.getInstance().getSelectedModeAddress();
				String[] temp = IPFilter.splitIpPort(ipAndPort);
				// splitIpPort returns null when the configured address holds no ip:port, so the
				// download stops with a log message.
				if (temp == null) {
					MainUI.getInstance().appendLog("你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理，请检查“选项”中的相关设置。");
					return;
				}
				try {
					// Proxy mode sends a hand-written HTTP request with the absolute URL, so the
					// status line and headers also reach the HTML parser. It asks the proxy to close
					// the connection after the page, since the page is read to its end.
					socket = new Socket(temp[0], Integer.parseInt(temp[1]));
					// Reads block at most 30 seconds; a timeout during parsing surfaces as
					// SocketTimeoutException and is swallowed below.
					socket.setSoTimeout(30000);
					OutputStream out = socket.getOutputStream();
					in = socket.getInputStream();
					writer = new BufferedWriter(new OutputStreamWriter(out));

					String domainName = this.url.split("/", 4)[2];
					String contents = "GET " + this.url + " HTTP/1.1\r\n";
					contents = contents + "Accept: text/html\r\n";
					contents = contents + "Accept-Language: zh-cn\r\n";
					contents = contents + "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)\r\n";
					contents = contents + "Host: " + domainName + "\r\n";
					contents = contents + "Connection: close\r\n";
					contents = contents + "\r\n\r\n";
					writer.write(contents);
					writer.flush();
				} catch (IOException e) {
					MainUI.getInstance().appendLog("从地址"+this.url+"下载代理失败，请检查在“选项/用代理下载代理和更新IP国别数据库”设置处指定的代理:“" + MainUI.getInstance().getSelectedModeName() + "”是否可用。");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			} else {
				try {
					urlConn = new URL(this.url);
					connection = urlConn.openConnection();
					// Only the connect phase is limited here, to 60 seconds.
					connection.setConnectTimeout(60000);
					in = connection.getInputStream();
				} catch (MalformedURLException e) {
					MainUI.getInstance().appendLog("地址"+this.url+"不可识别");
					return;
				} catch (IOException ioe) {
					MainUI.getInstance().appendLog("从地址"+this.url+"下载代理失败，请尝试选择“用代理下载代理和更新IP国别数据库”选项，并启动相应破网软件来下载代理。");
					return;
				}
			}

			reader = new BufferedReader(new InputStreamReader(in));
			parseStream(reader);
			hasResults = true;
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success, swallowed errors and early returns alike; proxies added by
			// handleText before a timeout are still counted into totalCount.
			synchronized (LOCK) {
				totalCount += proxyCount;
				finishedCount++;
			}
			if (hasResults) {
				MainUI.getInstance().appendLog("从" + this.url + "下载到" + proxyCount + "个代理。");
			}
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ignored) {
			}
		 
			synchronized (LOCK) {
				activeCount--;
			}
		}
	}

	/**
	 * For one site the whole page is first rewritten line by line with decodeScriptLine and
	 * re-read from memory; other pages reach the parser as received.
	 */
	private void parseStream(BufferedReader reader) throws IOException {
		if (url.startsWith("http://www.samair.ru")) { 
			// 从samair网站下载代理，有专门针对其数字分割法进行解码
			StringBuffer sb = new StringBuffer();
			
			String text = null;
			while ((text = reader.readLine()) != null) {
				text = decodeScriptLine(text);
				sb.append(text).append("\n");
			}
			CharArrayReader cr = new CharArrayReader(sb.toString().toCharArray());
			reader = new BufferedReader(cr);
		}

		HTMLEditorKit.Parser parser = new ParserDelegator();
		// The true argument makes the parser ignore charset declarations in the page; each text
		// run goes to handleText.
		parser.parse(reader, this, true);
		
		log.debug("downbuff=="+buffer);
		// Scans the comma-joined leftovers for host:port pairs; null means none were found.
		String[] htmlIps = IPFilter.extractHostPorts(buffer.toString());
		if (htmlIps != null) {
			addProxies(htmlIps);
		}
	}
	
	/**
	 * Fetches a gzip-compressed list, unpacks it fully into one string and hands that to the
	 * store's importProxies; any failure only prints a stack trace.
	 */
	public static void fetchProxyList() {
		try {
			URL url = new URL("http://www.proxyrss.com/proxylists/all.gz");
			URLConnection connection = url.openConnection();
			InputStream in = connection.getInputStream();

			GZIPInputStream zipInputStream = new GZIPInputStream(in);

			BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));
			String text = null;
			StringBuffer tmp = new StringBuffer();
			while ((text = reader.readLine()) != null) {
				tmp.append(text).append("\n");
			}
			zipInputStream.close();
			MainUI.store.importProxies(tmp.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		fetchProxyList();
	}

	/**
	 * 还原被js脚本拆分的代码片段
	 */
	private String decodeScriptLine(String line) {
		// The line that ends the head carries the script's semicolon-separated assignments; it is
		// trimmed there and split into scriptParts.
		if (line.contains("</script></head>")) {
			line = line.replace(";</script></head>", "");
			scriptParts = line.split(";");
		}
		// Lines before that header come back as empty strings.
		if (scriptParts == null) {
			return "";
		}
		line = line.replace("<script type=\"text/javascript\">document.write(\":\"", ":");
		for (int i = 0; i < scriptParts.length; i++) {
			// Each part is read as a name, one separator and a value; for a part a=7, every +a in
			// the line becomes 7, turning a script-written port back into digits.
			line = line.replace("+" + scriptParts[i].charAt(0), scriptParts[i].charAt(2) + "");
		}
		return line;
	}

	/**
	 * 从页面文本中收集代理地址
	 */
	@Override
	public void handleText(char[] data, int pos) {
		if (data == null) {
			return;
		}
		if (data.length <= 1) {
			return;
		}
		String info = new String(data).trim();
		log.debug("info:" + info);
		if (info.trim().length() < 2) {
			return;
		}
		// 过滤无效字符
		if (info.contains("200 OK") || info.toLowerCase().contains("http") || info.toUpperCase().contains("COLOR") || info.contains("Visible IP address")) {
			return;
		}
		// 过滤不是代理ip
		if (info.length() > 5 && !info.contains(".")) {
			return;
		}
		if (info.length() <= 5 && !info.matches(PORT_PATTERN)) {
			return;
		}

		if (this.pendingHost != null) {
			info = this.pendingHost + ":" + info;
			this.pendingHost = null;
		}
		// Shorter than 1.2.3.4, the shortest dotted address, a text is taken for no proxy.
		if (info.length() < 7) {
			return;
		}
		// A complete host:port, whether joined or found in one run, is added at once instead of
		// buffered.
		if (info.matches(DOMAIN_PATTERN + ":" + PORT_PATTERN)) {
			this.addProxies(new String[] { info });
			return;
		}
		// A bare host is held for the next run; if that run is another host, the joined host:host
		// fits neither pattern and goes to the buffer.
		if (info.matches(DOMAIN_PATTERN)) {
			this.pendingHost = info;
		} else {
			// Anything else of seven or more characters is kept for extractHostPorts.
			buffer.append(info).append(",");
		}
	}
	
	@Override
	public void run() {
		download();
	} 
}
