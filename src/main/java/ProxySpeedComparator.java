/*
 * Sorts ProxyServer objects by their parsed speed text, fastest first.
 */
import java.util.Comparator;

public final class ProxySpeedComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        ProxyServer firstServer = (ProxyServer) first;
        ProxyServer secondServer = (ProxyServer) second;

        String firstSpeed = firstServer.getSpeed();
        String secondSpeed = secondServer.getSpeed();

        double d1 = parseSpeed(firstSpeed);
        double d2 = parseSpeed(secondSpeed);

        // Fastest first: a larger speed sorts before a smaller one. For example, 2.5 vs 1.0 gives -1.
        return Double.compare(d2, d1);
    }

    /**
     * "超时" maps to a tiny positive value, so it sorts after any positive speed but before "未知" at
     * 0; any other non-numeric text throws NumberFormatException.
     */
    private static double parseSpeed(String speed) {
        if (speed.equals("超时")) {
            return 1.0E-7D;
        }
        if (speed.equals("未知")) {
            return 0.0D;
        }
        return Double.parseDouble(speed);
    }
}
