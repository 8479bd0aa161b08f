/*
 * Holds one HTTP proxy entry (host, port, status text, speed, location, anonymity) and tests
 * whether it works. An entry is built from colon-separated text in toString's order or from a
 * field array. verify(quick) is the entry point. It resets the counters, then either sends a raw
 * GET plus a CONNECT tunnel request, or runs verifyHttp followed by verifySsl, and finally
 * verifyAnonymity when that check is enabled. Every step reads its URLs and markers from the
 * shared MainUI.store and writes the valid, status and speed fields. openSocket counts failed
 * connections and, past the store's retry limit, marks the entry invalid and refreshes its row in
 * MainUI.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

public class ProxyServer implements Serializable {
	// The value computed before the host getter was renamed, so HpsProxy.dat files saved then load.
	private static final long serialVersionUID = 6649693654851903654L;

	/**
	 * Public IP shared by all instances; it stays null until verifyAnonymity stores the first
	 * non-null result of fetchLocalIp, after which no further fetch happens.
	 */
	private static String localIp = null;
	/**
	 * Returns the first dotted-quad address found on the first response line containing "Current
	 * IP Address:". It returns null if that line never appears, if the line holds no match, or on
	 * any exception, and it never writes the cache itself.
	 */
	private synchronized String fetchLocalIp() {
		if (localIp != null) {
			return localIp;
		}
		String ip = null;
		BufferedReader in = null;
		try {
			URL url = new URL("http://checkip.dyndns.com/");
			URLConnection c = url.openConnection();
			c.setReadTimeout(5000);
			c.setConnectTimeout(timeout);
			InputStream raw = c.getInputStream();
			in=new BufferedReader(new InputStreamReader(raw));
			String line = null;
			while((line = in.readLine()) != null){
				logger.debug("line================:"+line);
				if(line.contains("Current IP Address:")){
					
					 String re="[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
					 Pattern p = Pattern.compile(re);
					 Matcher m = p.matcher(line);
					 
					 ip = m.find()?m.group():null;
					 logger.debug("localIP:"+ip);
					break;
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				logger.debug(e);
			}
		}
		return ip;
	}


	private static Logger logger = Logger.getLogger(ProxyServer.class);
	private static String anonymityUrl = "http://www.stilllistener.com/checkpoint1/test1/";

	private static String anonymityMarker = "Your IP or Proxy Server Name";

	/**
	 * Milliseconds used for every connect timeout and for raw socket reads; the URLConnection
	 * reads use a fixed 5000 ms instead.
	 */
	private static int timeout = 30000;
	private String host;
	private int port;
	private String status;
	private String location;
	private String anonymous;
	/**
	 * Transient, so a deserialized entry starts with zero active users.
	 */
	private transient int activeCount = 0;
	private long totalBytes = 0;
	private long latency = 0;
	private String speed;
	private int failCount = 0;

	private boolean valid;

	public static void main(String args[]) {
	}

	/**
	 * Parses toString's layout host:port:status:speed:location:anonymous; fewer than six parts
	 * throws ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException.
	 */
	public ProxyServer(String text) {
		String[] tmp = text.split(":");
		if (tmp[2].contains("有效")) {
			setValid(true);
		}
		// Overwrites the status text that setValid just set, so a saved variant such as the
		// SSL-valid text survives while valid stays true.
		this.status = tmp[2];
		this.host = tmp[0];
		this.port = Integer.parseInt(tmp[1]);
		this.setSpeed(tmp[3]);
		this.location = tmp[4];
		this.anonymous = tmp[5];
	}

	/**
	 * Field order differs from the String constructor: status, host, port, speed, location,
	 * anonymous. The valid flag is not derived from the status here.
	 */
	public ProxyServer(String[] tmp) {
		this.status = tmp[0];
		this.host = tmp[1];
		this.port = Integer.parseInt(tmp[2]);
		this.setSpeed(tmp[3]);
		this.location = tmp[4];
		this.anonymous = tmp[5];
		// An unknown location is replaced by a country lookup on the host.
		if (location.equals("未知")) {
			location = GeoIpUpdater.lookupCountryName(host);
		}
	}

	/**
	 * Both counters return the new value after the change.
	 */
	public final synchronized int incrementActiveCount() {
		return ++activeCount;
	}

	public final synchronized int decrementActiveCount() {
		return --activeCount;
	}

	public final synchronized void addBytes(long bytes) {
		this.totalBytes += bytes;
	}

	public final synchronized void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public final synchronized void addLatency(long millisec) {
		this.latency += millisec;
	}

	public final synchronized void setLatency(long latency) {
		this.latency = latency;
	}

	/**
	 * Fetches the SSL URL through the proxy and scans lowercased lines for the lowercased SSL
	 * marker. On the first hit it sets the SSL-valid status and a speed. It never changes the
	 * valid flag, so on failure the status verifyHttp left stays in place, and exceptions are only
	 * logged.
	 */
	private void verifySsl() {

		String httpUrl = MainUI.store.getSslUrl();
		String title = MainUI.store.getSslMarker().toLowerCase();
		logger.debug(host + ": fineVerify by " + httpUrl + "," + title
				+ " ...");

		BufferedReader reader = null;
		HttpsURLConnection httpUrLConnection = null;
		try {
			long st = System.currentTimeMillis();
			System.err.println(host+" begin time:"+st);
			URL url = new URL(httpUrl);
			InetSocketAddress addr = new InetSocketAddress(host, port);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

			// The cast needs an https URL; an http one throws ClassCastException, which lands in
			// the generic catch.
			httpUrLConnection = (HttpsURLConnection) (url).openConnection(proxy);
			httpUrLConnection.setReadTimeout(5000);
			httpUrLConnection.setConnectTimeout(timeout);
			httpUrLConnection.setRequestProperty("Accept", "text/html");
			httpUrLConnection
					.setRequestProperty("User-Agent",	"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
			httpUrLConnection.setRequestProperty("Proxy-Connection", "keep-alive");
			httpUrLConnection.setRequestProperty("Host", url.getHost());

			reader = new BufferedReader(new InputStreamReader(httpUrLConnection.getInputStream()));

			// Collects lowercased lines without their line breaks, so the speed's byte count
			// leaves out the newlines.
			String CONTENT = "";
			String response = "";
			while (true) {

				response = reader.readLine();
				if (response == null) {
					break;
				}
				response = response.toLowerCase();
				CONTENT += response;
				logger.debug(host + ":" + "response:" + response);
				if (response.trim().equals("")) {
					continue;
				} else if (response.contains(title)) {
					status = "有效-SSL";
					long end = System.currentTimeMillis();
					System.err.println(host+" end time:"+end);
					DecimalFormat df = new DecimalFormat("#.###");
					long lantency = end - st;
					
					// Clamps to 1 ms so the division below never divides by zero.
					if (lantency <= 0) {
						lantency = 1L;
					}
					// transfer rate in KB/s of the content read so far
					double sp = (CONTENT.getBytes().length * 1000.0) / lantency / 1024;
					System.err.println(host+" speed:" + sp);
					
					if ("Infinity".equals(String.valueOf(sp))) {
						sp = 1000.0;
					}
					// For example, 2048 bytes in 500 ms gives 2048*1000/500/1024 = 4.0, formatted
					// as "4"; 1500 bytes in 700 ms gives about 2.0926, formatted as "2.093".
					setSpeed(df.format(sp));
					break;
				}
			}
		} catch (SocketTimeoutException e) {
			logger.debug(e);
		} catch (ConnectException e) {
			logger.debug(e);

		} catch (Exception e) {
			logger.debug(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (httpUrLConnection != null) {
					httpUrLConnection.disconnect();
				}
			} catch (Exception e) {
				logger.debug(e);
			}
		}
	}

	/**
	 * Connects to the proxy directly, sends an absolute-URI GET and reads the status line. For a
	 * 1xx–3xx code it reads further lines until one contains the lowercased HTTP marker. Only that
	 * marker sets the entry valid; the status line itself is never searched for the marker.
	 */
	private void verifyHttp() {

		String httpUrl = MainUI.store.getHttpUrl();
		String title = MainUI.store.getHttpMarker().toLowerCase();
		logger.debug(host + ": fineVerify by " + httpUrl + "," + title
				+ " ...");

		Socket socket = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		// Marks the entry invalid first, so every failure path leaves the invalid status and the
		// timeout speed text.
		setValid(false);
		try {
			long st = System.currentTimeMillis();

			socket = new Socket();
			SocketAddress sa = new InetSocketAddress(host, port);
			socket.connect(sa, timeout);
			socket.setSoTimeout(timeout);

			OutputStream outs = socket.getOutputStream();
			InputStream ins = socket.getInputStream();

			writer = new BufferedWriter(new OutputStreamWriter(outs));
			// The full URL in the request line is what makes the proxy forward the request; the
			// empty line ends the headers at once, so no Host header is sent.
			writer.write("GET " + httpUrl + " HTTP/1.1\r\n\r\n");
			writer.flush();

			reader = new BufferedReader(new InputStreamReader(ins));
			String CONTENT = "";
			String response = "";
			response = reader.readLine();

			CONTENT += response;
			logger.debug(host + ":" + "response:" + response);
			if (response != null) {
				// "HTTP/1.1 200 OK" splits into three tokens, and header[1] is "200".
				String[] header = response.split("\\s");
				if (header.length > 1) {
					String code = header[1];
					// 1xx, 2xx and 3xx status codes count as a working proxy
					String xx = code.substring(0, 1);
					if (xx.equals("1") || xx.equals("2") || xx.equals("3")) {
						
						while (true) {
							response = reader.readLine();
							if (response == null) {
								break;
							}
							response = response.toLowerCase();
							CONTENT += response;
							logger.debug(host + ":" + "response:"
									+ response);
							if (response.contains(title)) {
								// setValid comes before setSpeed because setValid(false) would
								// replace the speed; here the measured speed is written last.
								setValid(true);
								long end = System.currentTimeMillis();
								DecimalFormat df = new DecimalFormat("#.###");
								long lantency = end - st;
								
								if (lantency <= 0) {
									lantency = 1L;
								}
								// The bytes counted are the status line plus every line read up to
								// and including the marker line.
								double sp = (CONTENT.getBytes().length * 1000.0)
										/ lantency / 1024;
								setSpeed(df.format(sp));
								logger.debug(host + " contains the title,is valid");
								break;
							}

						}
					}
				}
			}
		} catch (SocketTimeoutException e) {
			logger.debug(host + ":" + e);
		} catch (ConnectException e) {
			logger.debug(host + ":" + e);

		} catch (Exception e) {
			logger.debug(host + ":" + e, e);
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				logger.debug(e);
			}
		}

	}

	/**
	 * Opens a plain socket to the proxy and returns null on failure, so callers must check for
	 * null. A success resets failCount and each IOException increments it. With skipInvalid on and
	 * a retry limit of 3, the third failure in a row marks the entry invalid, while any success in
	 * between starts the count again.
	 */
	public final Socket openSocket() {
		Socket socket = null;
		try {
			socket = new Socket(host, port);
			synchronized (this) {
				failCount = 0;
			}
		} catch (IOException e) {
			int fails;
			synchronized (this) {
				// Reads the incremented value inside the lock, so the limit check uses this
				// thread's own count.
				fails = ++failCount;
			}

			if (MainUI.store.isSkipInvalid()
					&& fails >= MainUI.store.getRetryLimit()) {
				setValid(false);
				// The row is found by host alone, so the first entry with the same host is updated
				// even if its port differs.
				int idx = indexInList();
				if (idx != -1) {
					MainUI.getInstance().updateProxyRow(idx, status,
							speed, location, anonymous);
				}
			}
			logger.debug("connect to proxy:" + host, e);
		}
		return socket;
	}

	public final String getAnonymous() {
		return anonymous;
	}

	public final int getActiveCount() {
		return activeCount;
	}

	public final String getLocation() {
		return location;
	}

	public final long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * Linear scan of the store's list; returns the index of the first entry whose host equals this
	 * one, or -1 if none.
	 */
	private int indexInList() {
		LinkedList<ProxyServer> all = MainUI.store.getProxies();

		for (int i = 0; i < all.size(); i++) {
			ProxyServer ps = all.get(i);
			if (this.host.equals(ps.host)) {
				return i;
			}
		}
		return -1;
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	public final String getSpeed() {
		return speed;
	}

	public final String getStatus() {
		return status;
	}

	public final long getLatency() {
		return latency;
	}

	public final boolean isValid() {
		return valid;
	}

	public final synchronized void setSpeed(String speed) {
		this.speed = speed;
	}

	/**
	 * true sets the valid status text and keeps the current speed; false sets the invalid status
	 * text and replaces the speed with the timeout text.
	 */
	public final void setValid(boolean valid) {

		this.valid = valid;
		if (valid) {
			status = "有效";

		} else {

			status = "无效";
			setSpeed("超时");
		}
	}

	@Override
	public final String toString() {
		// Uses the same order the String constructor splits on, so the two round-trip as long as
		// no field contains a colon.
		return new StringBuffer(host).append(":").append(port).append(":")
				.append(status).append(":").append(speed).append(":")
				.append(location).append(":").append(anonymous).toString();
	}

	/**
	 * Resets bytes and latency. The quick mode accepts a proxy on the status line alone and then
	 * tries a CONNECT tunnel. The other mode requires the HTTP marker and then the SSL marker. The
	 * anonymity check runs only for a valid proxy, and only when it is enabled.
	 */
	public final boolean verify(boolean quick) {

		// Counters are cleared on every run, so totals cover only traffic after the latest
		// verification.
		this.setTotalBytes(0);
		this.setLatency(0);
		if (quick) {
			String httpUrl = MainUI.store.getHttpUrl();
			logger.debug(host+": verify by "+httpUrl+" ...");
			Socket socket = null;
			BufferedReader reader = null;
			BufferedWriter writer = null;
			
			setValid(false);
			String response = "";
			try {
				long st = System.currentTimeMillis();
				socket = new Socket();
				SocketAddress sa = new InetSocketAddress(host, port);
				socket.connect(sa, timeout);
				socket.setSoTimeout(timeout);

				OutputStream outs = socket.getOutputStream();
				InputStream ins = socket.getInputStream();

				writer = new BufferedWriter(new OutputStreamWriter(outs));
				writer.write("GET " + httpUrl + " HTTP/1.1\r\n\r\n");
				writer.flush();

				reader = new BufferedReader(new InputStreamReader(ins));
				
				// A proxy that closes at once makes readLine return null; the split then throws,
				// the exception is caught, and the entry stays invalid.
				response = reader.readLine();

				String[] header = response.split("\\s");
				if (header.length > 1) {
					String code = header[1];
					// 1xx, 2xx and 3xx status codes count as a working proxy
					String xx = code.substring(0, 1);
					if (xx.equals("1") || xx.equals("2") || xx.equals("3")) {
						long end = System.currentTimeMillis();
						setValid(true);
						DecimalFormat df = new DecimalFormat("#.###");
						long lantency = end - st;

						if (lantency <= 0) {
							lantency = 1L;
						}
						// Only the status line is counted, so this mostly measures response time:
						// 15 bytes in 300 ms gives 15*1000/300/1024 ≈ 0.0488, shown as "0.049".
						double sp = (response.getBytes().length * 1000.0)
								/ lantency / 1024;
						setSpeed(df.format(sp));
					}
				}
			} catch (Exception e) {
				logger.debug(host + ":" + e, e);
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (writer != null)
						writer.close();
					if (socket != null)
						socket.close();
				} catch (Exception e) {
					logger.debug(e);
				}
			}
			// The tunnel test runs only if the status-line check succeeded; its outcome changes
			// status but never the valid flag.
			if (this.valid) {
				String sslUrl = MainUI.store.getSslUrl();
				logger.debug(host+": verify by "+sslUrl+" ...");
				
				Socket socket2 = null;
				BufferedWriter writer2 = null;
				BufferedReader reader2 = null;
				
				try {
					socket2 = new Socket();
					SocketAddress sa2 = new InetSocketAddress(host, port);
					socket2.connect(sa2, timeout);
					socket2.setSoTimeout(timeout);
					URL url = new URL(sslUrl);
					
					String sslHost = url.getHost();
					int sslPort = url.getPort();
					// URL.getPort returns -1 when the URL names no port, so the HTTPS default of
					// 443 is used.
					sslPort = sslPort == -1 ? 443 : sslPort;

					OutputStream outs = socket2.getOutputStream();
					InputStream ins = socket2.getInputStream();
					
					// ask the proxy to open a tunnel to the SSL host
					writer2 = new BufferedWriter(new OutputStreamWriter(outs));
					writer2.write("CONNECT "+sslHost+":"+sslPort+" HTTP/1.1\r\n\r\n");
					writer2.flush();
					
					reader2 = new BufferedReader(new InputStreamReader(ins));
					response = reader2.readLine();
					// Needs that exact reason phrase; a proxy answering "HTTP/1.1 200 OK" keeps
					// the plain valid status.
					if(response.contains("200 Connection established")){
						
						status = "有效-SSL";
					}
				}catch (SocketTimeoutException e) {
					logger.debug(e);
				} catch (ConnectException e) {
					logger.debug(e);

				} catch (Exception e) {
					logger.debug("", e);
				} finally {
					
					try {
						if (reader2 != null)
							reader2.close();
						if (writer2 != null)
							writer2.close();
						if (socket2 != null)
							socket2.close();
					} catch (Exception e) {
						logger.debug(e);
					}
				}
			}
		} else {
			// The thorough path needs the HTTP marker, and the SSL page is only tried after that
			// succeeds.
			verifyHttp();
			if (this.valid) {
				verifySsl();
			}
		}

		// Runs after either path; it may change the anonymous field but never affects the returned
		// value.
		if (this.valid && MainUI.store.isAnonymityCheckEnabled()) {
			verifyAnonymity();
		}
		return this.valid;
	}

	/**
	 * Fetches the anonymity page through the proxy and reads lines until one contains the local
	 * IP. A hit marks the proxy non-anonymous. Otherwise, if the collected body contains
	 * anonymityMarker, it marks the proxy anonymous. In any other case, including exceptions, the
	 * anonymous field keeps its old value.
	 */
	private void verifyAnonymity() {
		logger.debug("verifyAnonymity begin...");
		BufferedReader in = null;
		try {
			// A null result leaves the cache empty, so the next call tries the fetch again.
			if (localIp == null) {
				localIp = fetchLocalIp();
			}
			if (localIp == null) {
				throw new Exception("localIP is null");
			}
			URL url = new URL(anonymityUrl);
			InetSocketAddress addr = new InetSocketAddress(host, port);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

			URLConnection c = url.openConnection(proxy);
			c.setReadTimeout(5000);
			c.setConnectTimeout(timeout);
			
			InputStream raw = c.getInputStream();
			in = new BufferedReader(new InputStreamReader(raw));
			String line = null;
			int xx = -1;
			StringBuffer sb = new StringBuffer();
			while ((line = in.readLine()) != null) {
				sb.append(line + "\r\n");
				// The loop stops on the first line holding the IP; if it ends at end of stream
				// instead, xx holds the last line's -1.
				xx = line.indexOf(localIp);
				if (xx >= 0) {
					break;
				}
			}

			logger.debug("response form proxy:" + sb);
			// a response that echoes the local IP means the proxy is not anonymous
			if (xx >= 0) {

				anonymous = "否";
				logger.debug("Proxy:" + host + "-匿名:否");
			} else if (sb.toString().indexOf(anonymityMarker) >= 0) {

				anonymous = "是";
				logger.debug("Proxy:" + host + "-匿名:是");
			} else {
				logger.debug("Proxy:" + host + "-无效,响应内容无效");

			}
		} catch (Exception e) {
			logger.debug("", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				logger.debug(e);
			}
		}
	}
}
