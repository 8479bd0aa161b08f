/*
 * Looks up country names for IPs in the local GeoIP.dat and matches them against the store's
 * excluded countries. When run as a thread, it downloads a gzipped database from the GeoIP_URL in
 * HpsProxy.conf, either directly or through the selected HTTP proxy. The download is saved to
 * GeoIp.dat.gz, decompressed into memory, and then written over GeoIP.dat, after which the update
 * time is stored and shown. While it runs, the start-filter control and the update button stay
 * disabled. isCountryInList takes a name that is already resolved.
 */
import com.maxmind.geoip.LookupService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class GeoIpUpdater extends Thread {
    /**
     * A path relative to the working directory; lookups and the update use this same name, so a
     * finished update replaces the file that lookups read.
     */
    private static String dataFileName = "GeoIP.dat";
    /**
     * The temporary compressed download; nothing here deletes it after decompression.
     */
    private static String compressedFileName = "GeoIp.dat.gz";
    private static Logger logger = Logger.getLogger(GeoIpUpdater.class);
    /**
     * Resolved once, when the class is initialized; run uses this reference for every UI call.
     */
    private static MainUI mainUi = MainUI.getInstance();

    /**
     * Opens a new LookupService on GeoIP.dat in memory-cache mode on every call, maps the IP's
     * country code to a display name through the store, and falls back to "未知" when the store has
     * no name or the file cannot be read.
     */
    public static String lookupCountryName(String ip) {
        String code;

        String name = "未知";
        try {
            LookupService service = new LookupService(dataFileName,
                    LookupService.GEOIP_MEMORY_CACHE);

            code = service.getCountry(ip).getCode();
            name = MainUI.store.getCountryName(code);

            // A code with no name in the store gives the fallback rather than null, so each return
            // from this method is non-null.
            if (name == null) {
                name = "未知";

                return name;
            }
        } catch (IOException e) {
            logger.error("", e);
            return name;
        }

        return name;
    }

    /**
     * lookupCountryName never returns null, so the list is always searched. Returns true when the
     * name equals an entry of getExcludedCountries.
     */
    public static boolean isIpInCountryList(String ip) {
        String country;
        if ((country = lookupCountryName(ip)) != null) {
            Object[] entries = MainUI.store.getExcludedCountries();

            for (int i = 0; i < entries.length; i++) {
                if (country.equals(entries[i])) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Same search as isIpInCountryList, but on a name already resolved; with a non-empty list, a
     * null country throws, because equals is called on it.
     */
    public static boolean isCountryInList(String country) {
        Object[] entries = MainUI.store.getExcludedCountries();
        if (entries.length > 0) {
            for (int i = 0; i < entries.length; i++) {
                if (country.equals(entries[i])) {
                    return true;
                }
            }

        }

        return false;
    }

    @Override
    public void run() {
        try {
            // Controls are disabled here. They are re-enabled on every way out of this method.
            mainUi.setStartFilterEnabled(false);

            mainUi.setUpdateButtonState("正在更新,请稍候...",
                    false);

            // Read again on each run, so a changed URL in the config takes effect on the next
            // update.
            FileInputStream configStream = new FileInputStream(
                    "HpsProxy.conf");

            Properties properties = new Properties();

            properties.load(configStream);
            configStream.close();

            String geoIpUrl = properties.getProperty("GeoIP_URL");

            URL url = new URL(geoIpUrl);

            // isDownloadViaProxy selects the proxied download. The selected mode address must split
            // into host and port.
            if (MainUI.store.isDownloadViaProxy()) {
                String[] hostPort;
                if ((hostPort = IPFilter.splitIpPort(mainUi
                        .getSelectedModeAddress())) == null) {
                    JOptionPane
                            .showMessageDialog(
                                    mainUi,
                                    "你选择了“用代理下载代理和更新IP国别数据库”选项，但没有正确设置具体使用的代理，请检查“选项”中的相关设置。",
                                    "Sorry", JOptionPane.ERROR_MESSAGE);
                    mainUi.setUpdateButtonState("更新", true);
                    mainUi.setStartFilterEnabled(true);
                    return;
                }

                // A non-numeric port throws NumberFormatException here, which is outside the inner
                // IOException handler and gets the generic failure message.
                InetSocketAddress proxyAddress = new InetSocketAddress(
                        hostPort[0], Integer.parseInt(hostPort[1]));

                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                        proxyAddress);
                try {
                    InputStream inputStream = url.openConnection(
                            proxy).getInputStream();

                    OutputStream outputStream = new FileOutputStream(
                            compressedFileName);

                    // Shared by the copy loop and the decompression loop; read > 0 ends each loop
                    // at end of stream (-1).
                    byte[] buffer = new byte[1024];

                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }

                    inputStream.close();
                    outputStream.close();

                    // Decompression reads the saved .gz back from disk; a corrupt archive raises
                    // IOException here and takes the proxy-specific error path.
                    GZIPInputStream gzipStream = new GZIPInputStream(
                            new FileInputStream(compressedFileName));

                    ByteArrayOutputStream unpacked = new ByteArrayOutputStream();

                    while ((read = gzipStream.read(buffer)) > 0) {
                        unpacked.write(buffer, 0, read);
                    }

                    gzipStream.close();

                    outputStream = new FileOutputStream(dataFileName);

                    outputStream.write(unpacked
                            .toByteArray());

                    outputStream.close();
                    unpacked.close();
                } catch (IOException e) {
                    // Any I/O failure in the proxied download, a bad archive included, is reported
                    // as the selected mode not being started, and the message names that mode.
                    String modeName = mainUi.getSelectedModeName();

                    JOptionPane.showMessageDialog(mainUi, "更新失败,请检查在“选项/用代理下载代理和更新IP国别数据库”处设置的代理:“"
                            + modeName + "”是否已启动。\n" + "如没有启动，请先启动" + modeName
                            + ",然后点“工具/更新”", "Sorry", JOptionPane.ERROR_MESSAGE);

                    mainUi.setUpdateButtonState("更新", true);
                    mainUi.setStartFilterEnabled(true);
                    return;
                }
            } else {
                try {
                    // No connect or read timeout is set on this direct connection.
                    InputStream inputStream = url.openConnection()
                            .getInputStream();

                    FileOutputStream outputStream = new FileOutputStream(
                            compressedFileName);

                    byte[] buffer = new byte[1024];

                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }

                    inputStream.close();
                    outputStream.close();

                    GZIPInputStream gzipStream = new GZIPInputStream(
                            new FileInputStream(compressedFileName));

                    // As in the proxied branch, GeoIP.dat is opened for writing only after
                    // decompression succeeded.
                    ByteArrayOutputStream unpacked = new ByteArrayOutputStream();

                    byte[] unpackBuffer = new byte[1024];
                    int unpackedRead;
                    while ((unpackedRead = gzipStream.read(unpackBuffer)) > 0) {
                        unpacked.write(unpackBuffer, 0, unpackedRead);
                    }

                    gzipStream.close();
                    // GeoIP.dat is truncated and rewritten in a single pass from the in-memory
                    // buffer.
                    outputStream = new FileOutputStream(dataFileName);
                    unpacked.writeTo(outputStream);
                    outputStream.close();
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(mainUi, "更新失败，请尝试配合破网软件来更新数据库",
                            "Sorry", JOptionPane.ERROR_MESSAGE);

                    mainUi.setUpdateButtonState("更新", true);
                    mainUi.setStartFilterEnabled(true);
                    return;
                }

            }

            // Stores the local time as yyyy-MM-dd HH:mm through setGeoIpUpdateTime, then shows it
            // in the label.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            MainUI.store.setGeoIpUpdateTime(format.format(new Date()));

            // The label reads the time back from the store instead of reusing the formatted
            // string, so it shows what the store holds.
            mainUi.setDbUpdateText("IP国别数据库更新时间："
                    + MainUI.store.getGeoIpUpdateTime());

            mainUi.setUpdateButtonState("更新", true);
            mainUi.setStartFilterEnabled(true);

            // The success dialog comes after both controls are re-enabled; showMessageDialog
            // blocks this thread until the user dismisses it.
            JOptionPane.showMessageDialog(mainUi, "IP国别数据库更新完毕。", "完成", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // Any other failure (no HpsProxy.conf, no GeoIP_URL, a bad proxy port) is logged,
            // reported and re-enables both controls.
            e.printStackTrace();
            logger.error("", e);
            mainUi.setUpdateButtonState("更新", true);
            mainUi.setStartFilterEnabled(true);
            JOptionPane.showMessageDialog(mainUi, "更新失败：" + e, "Sorry", JOptionPane.ERROR_MESSAGE);
        }
    }
}
