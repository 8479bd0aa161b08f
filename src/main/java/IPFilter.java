/*
 * Static regex helpers that pull IPv4 or host:port text out of page markup or a settings string,
 * each returning a String array, or null when nothing matches. GetHttp uses extractHostPorts on
 * leftover page text and splitIpPort on the configured download proxy.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从文本中提取IP和端口的过滤工具
 */
public class IPFilter {

	public static String[] parseHtmlIps(String html) {
		List<String> data = new ArrayList<String>();
		Pattern compile = Pattern.compile(">[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}</a></td><td>[0-9]{2,5}<");
		Matcher matcher = compile.matcher(html);
		Pattern compile2;
		Matcher matcher2;
		while (matcher.find()) {
			String ipInfo = matcher.group();
			compile2 = Pattern.compile(">[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}<");
			matcher2 = compile2.matcher(ipInfo);
			if (matcher2.find()) {
				String ip = matcher2.group();
				ip = ip.substring(1, ip.length() - 1);

				// The inner port pattern takes the same 2-5 digits as the pattern above.
				compile2 = Pattern.compile(">[0-9]{2,5}<");
				matcher2 = compile2.matcher(ipInfo);
				if (matcher2.find()) {
					String port = matcher2.group();
					port = port.substring(1, port.length() - 1);
					ip = ip + ":" + port;
				}
				data.add(ip);
			}
		}
		if (data.size() > 0) {
			String[] ips = new String[data.size()];
			data.toArray(ips);
			return ips;
		}
		return null;
	}

	/**
	 * 从html代码段中解析 出所有包含 host和端口的代码行，用于抓取代理
	 */
	public static String[] extractHostPorts(String html) {
		List<String> data = new ArrayList<String>();
		Pattern compile = Pattern.compile("[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?:[0-9]{2,5}");
		Matcher matcher = compile.matcher(html);
		String info = null;
		while (matcher.find()) {
			info = matcher.group();
			data.add(info.trim());
		}
		if (data.size() > 0) {
			String[] hostPorts = new String[data.size()];
			data.toArray(hostPorts);
			return hostPorts;
		}
		return null;
	}

	public static void main(String[] args) {
		// Runs the private constructor, which prints every dotted quad found in the sample text.
		IPFilter ipFilter = new IPFilter("abcd 192.168.1.254 assss203.0.113.68dkelel 10.24.103.44");
	}

	public IPFilter() {
	}

	private IPFilter(String text) {
		Pattern compile = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
		Matcher matcher = compile.matcher(text);
		while (matcher.find()) {
			System.out.println("catched:" + matcher.group());
		}
	}

	public static String[] splitIpPort(String ip) {
		String[] array = { "", "" };
		Pattern compile = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{2,5}");
		Matcher matcher = compile.matcher(ip);
		if (matcher.find()) {
			ip = matcher.group();
			array = ip.split(":");
		} else {
			array = null;
		}
		return array;
	}
}
