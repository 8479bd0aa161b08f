/*
 * Background thread that parses pasted or loaded text into proxy entries and adds them to the
 * dbdotdat store. Text starting with the store's header is read as saved records, one per line
 * after the first. Other text is scanned line by line for an IPv4 address with a port. The shared
 * MainUI table is refreshed every twenty lines and at the end, and a count is logged.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP代理导入线程
 */
final class ProxyImportThread extends Thread {
    private dbdotdat store;
    private String text;

    public ProxyImportThread(dbdotdat store, String text) {
        super();
        this.store = store;
        this.text = text;
    }

    /**
     * 方法重载了方法Thread.run().
     */
    public final void run() {
        // Splits on \n only, so any \r stays at the end of each line.
        String temp[] = this.text.split("\\n");
        int n = 0;
        int dupCount = 0;

        // Text made only of newlines splits to an empty array, so nothing is parsed and the log
        // reports zero.
        if (temp.length > 0) {
            // 文本以dbdotdat的文件头开头时，按该格式逐行读取（跳过首行）。
            boolean hasHeader = this.text.startsWith(dbdotdat.proxyHeader);

            for (int i = 0; i < temp.length; i++) {
                // Refreshes at i = 20, 40, 60 and so on, so the table fills in while a long import
                // runs.
                if (i > 1 && i % 20 == 0)
                    MainUI.getInstance().refreshProxyTable();

                if (!hasHeader) {
                    // 在行中查找ip:port
                    // 比如说：127.0.0.1:8080
                    String s = temp[i];

                    // Octets allow any one to three digits and the port two to five, with no range
                    // check here.
                    Pattern pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{2,5}");
                    Matcher matcher = pattern.matcher(s);

                    String hostPort = null;
                    if (matcher.find()) {
                        hostPort = matcher.group().trim();
                    } else { // 比如说：203.0.113.10 3128
                        pattern = Pattern.compile(
                                "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\s[0-9]{2,5}");
                        matcher = pattern.matcher(s);
                        if (matcher.find()) {
                            String parts[] = matcher.group().split("\\s");
                            hostPort = parts[0] + ":" + parts[1].trim();
                        }
                    }
                    if (hostPort != null) {
                        String obtainIP[] = IPFilter.splitIpPort(hostPort);
                        if (obtainIP != null) {
                            ProxyServer tempProxy = new ProxyServer(
                                    new String[] { "未知", obtainIP[0], obtainIP[1].trim(), "未知", "未知", "未知" });
                            // A false result counts as filtered, but the line still counts in n.
                            if (!store.addProxy(tempProxy))
                                dupCount++;

                            n++;
                        }
                    }

                } else if (i != 0) {
                    ProxyServer proxy = new ProxyServer(temp[i]);
                    if (!store.addProxy(proxy)) {
                        dupCount++;
                    }
                    n++;
                }
            }
            // Shows rows added since the last multiple of twenty.
            MainUI.getInstance().refreshProxyTable();
        }

        MainUI.getInstance()
                .appendLog("导入了" + n + "个代理，过滤了" + dupCount + "个重复代理及排除国家代理。");
    }
}
