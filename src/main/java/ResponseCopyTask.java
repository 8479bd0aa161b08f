/*
 * Relays bytes from input to output in chunks of up to 10240 bytes, flushing after each chunk,
 * until end of stream or an error. The size and read time of each chunk are added to the
 * ProxyServer's totals. A transfer-rate line for the server is stored in
 * ControlSocketServer.recentLines at the given index. Errors end the copy after logging, and
 * neither stream is closed here.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

final class ResponseCopyTask implements Runnable {
    private InputStream input;
    private OutputStream output;
    private ProxyServer server = null;
    private int index;
    private int bufferSize = 10240;

    public ResponseCopyTask(ControlSocketServer owner,
            InputStream input, OutputStream output,
            ProxyServer server, int index) {
        this.input = input;
        this.output = output;
        this.server = server;
        this.index = index;
    }

    @Override
    public final void run() {
        ControlSocketServer.logger.info("response begin!");
        try {
            byte[] buffer = new byte[bufferSize];

            while (true) {
                // Timed per read, so the latency covers waiting for and receiving just this one
                // chunk.
                long start = System.currentTimeMillis();

                int read;
                if ((read = this.input.read(buffer)) == -1) {
                    break;
                }
                if (read > 0) {
                    long end = System.currentTimeMillis();

                    ControlSocketServer.logger.debug(
                            "return:" + new String(buffer));
                    this.output.write(buffer, 0, read);
                    this.output.flush();

                    this.server.addBytes(read);
                    this.server.addLatency(end - start);
                    try {
                        // Rate in KiB/s: 10240 bytes in 50 ms gives 10240*1000/50/1024 = 200. When
                        // end equals start the division throws ArithmeticException, which the
                        // empty catch swallows, so the previous line stays.
                        ControlSocketServer.recentLines[this.index] = this.server
                                .getHost()
                                + "     "
                                + Long.toString(
                                        read * 1000 / (end - start) / 1024)
                                + "k/s ↓";
                    } catch (Exception e) {
                    }

                } else {
                    // A zero-byte read is recorded as 0k/s, and the loop goes on reading.
                    ControlSocketServer.logger
                            .info("read 0 byte from proxy,continue;");
                    ControlSocketServer.recentLines[this.index] = this.server.getHost()
                            + "     " + "0k/s ↓";
                }

            }
            ControlSocketServer.logger.info("read from proxy stream retrurn -1,break;");
            return;
       
        } catch (SocketTimeoutException e) {
            // A read timeout ends the relay with only a debug log.
            ControlSocketServer.logger.debug(e);
        } catch (IOException e) {
            ControlSocketServer.logger.error("", e);
        } catch (Exception e) {
            ControlSocketServer.logger.error("", e);
        } finally {
            ControlSocketServer.logger.info("response end!");
        }
    }
}
