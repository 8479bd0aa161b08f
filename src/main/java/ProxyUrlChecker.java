/*
 * Fetches one proxy-source page on its own thread and decides whether it lists proxies, reporting
 * the verdict to the main window and to the store's source table. Each line is tried first with
 * IPFilter.extractHostPorts. If that fails and the line holds a dotted IPv4 shape, it is tried
 * with IPFilter.parseHtmlIps, and last with a two-line form in which a >ip< cell is followed by a
 * >port< cell on the next line. Only the number of matches is kept; the matched entries themselves
 * are dropped.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Counts the host:port entries found on a page. Marks the source table row at index "支持" when any
 * are found, and "不支持" otherwise.
 */
final class ProxyUrlChecker extends Thread {
    /**
     * A running total across all lines; zero after the loop means unsupported, which includes a
     * failed connection.
     */
    private int ipCount = 0;
    private int index;
    private String url;
    private MainUI mainUi;

    public ProxyUrlChecker(MainUI ui,
            int index, String url) {
        super();
        this.mainUi = ui;
        this.index = index;
        this.url = url;
    }

    @Override
    public final void run() {
        // Shown before the fetch, so the row reflects work in progress while a slow page loads.
        this.mainUi.updateSourceRow(this.index, "正在检测");
        URL targetUrl;
        try {
            targetUrl = new URL(this.url);
        } catch (MalformedURLException e) {
            JOptionPane.showMessageDialog(MainUI.getInstance(), "地址"
                    + this.url + "不可识别", "地址错误", JOptionPane.ERROR_MESSAGE);

            MainUI.getInstance().updateSourceRow(this.index, "不支持");
            return;
        }
        try {
            URLConnection connection = targetUrl.openConnection();
            // Only connecting has a time limit; reads use the connection's default.
            connection.setConnectTimeout(30000);
            InputStream inputStream = connection
                    .getInputStream();

            // Decoded with the platform default charset; the patterns only look at ASCII digits
            // and angle brackets.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                String[] hostPorts;
                if ((hostPorts = IPFilter
                        .extractHostPorts(line)) != null) {
                    for (int i = 0; i < hostPorts.length; i++) {
                        this.ipCount += 1;
                    }
                } else {
                    if (Pattern
                            .compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")
                            .matcher(line).find()) {
                        String[] htmlIps;
                        if ((htmlIps = IPFilter
                                .parseHtmlIps(line)) != null) {
                            for (int i = 0; i < htmlIps.length; i++) {
                                this.ipCount += 1;
                            }
                        } else {
                            // the port is expected in the line after the IP
                            String nextLine = reader.readLine();
                            String ipLine = line;
                            ArrayList list = new ArrayList();
                            // The line read as nextLine is used up here and is never scanned by
                            // the outer loop, even when it holds no port.
                            Matcher hostMatcher = Pattern
                                    .compile(">[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}<")
                                    .matcher(ipLine);
                            // The IP may stand on the page's last line, with no line after it.
                            if (hostMatcher.find() && nextLine != null) {
                                // Example: if nextLine is <td>8080</td>, portMatcher finds >8080<
                                // and the substring below keeps 8080; the host match loses its
                                // brackets the same way, and the two are joined as host:port.
                                String host = hostMatcher
                                        .group();
                                Matcher portMatcher = Pattern
                                        .compile(">[0-9]{2,5}<")
                                        .matcher(nextLine);

                                if (portMatcher.find()) {
                                    String port = portMatcher
                                            .group();

                                    host = host
                                            .substring(1,
                                                    (host
                                                            .length() - 1));

                                    port = port.substring(1,
                                            port.length() - 1);

                                    list.add(host + ":" + port);
                                }
                            }

                            // At most one entry is added per pair of lines, so this branch adds 0
                            // or 1 to ipCount.
                            String[] hostPortList = null;
                            if (list.size() > 0) {
                                hostPortList = new String[list
                                        .size()];
                                list
                                        .toArray(hostPortList);
                            }

                            if (hostPortList != null) {
                                for (int i = 0; i < hostPortList.length; i++) {
                                    this.ipCount += 1;
                                }
                            }

                        }

                    }

                }

            }

            reader.close();
        } catch (IOException e) {
            // An IOException partway through the page is only logged, and the matches counted so
            // far still decide the verdict.
            MainUI.logger.debug("", e);
        }

        // Both outcomes write the same two-column row {status, url} to the store at this index,
        // matching what updateSourceRow shows.
        if (this.ipCount == 0) {
            MainUI.getInstance().updateSourceRow(this.index, "不支持");

            String[] row = { "不支持", this.url };

            MainUI.store.setTableRow(this.index, row);
        } else {
            MainUI.getInstance().updateSourceRow(this.index, "支持");

            String[] row = { "支持", this.url };

            MainUI.store.setTableRow(this.index, row);
        }
    }
}
