/*
 * Takes accepted client sockets from the shared ControlSocketServer.clients queue and relays each
 * one through an upstream proxy picked from MainUI.store. For each socket it reads the request
 * line, asks for an SSL-capable proxy when the request is CONNECT, claims a status slot in
 * ControlSocketServer.recentLines and opens the upstream socket. A ResponseCopyTask thread then
 * copies the upstream reply to the client while this thread forwards the client's bytes upstream.
 * When the upload ends it joins that thread, closes both sides, frees the slot and decrements the
 * proxy's active count, then waits for the next socket.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

final class ClientConnectionHandler implements Runnable {

    /**
     * Supplies the timeout set on both sockets and is passed on to each ResponseCopyTask.
     */
    private ControlSocketServer pool;
    /**
     * The socket being served now; it is replaced each time one is taken from the queue and is
     * closed in the outer finally.
     */
    private Socket clientSocket;

    ClientConnectionHandler(ControlSocketServer server) {
        pool = server;
        clientSocket = null;
    }

    /**
     * Closes quietly: a null socket is skipped and any close error is swallowed, so it can run
     * inside finally blocks.
     */
    private static void closeSocket(Socket socket) {
        try {
            if (socket == null) {
                return;
            }
            socket.close();
        } catch (Exception e) {
        }
    }

    @Override
    public final void run() {
        while (true) {
            ProxyServer remoteProxy = null;
            // Blocks on the shared queue's monitor until a socket is queued, then takes the oldest
            // one; an interrupt ends this worker thread.
            synchronized (ControlSocketServer.clients) {
                while (ControlSocketServer.clients.isEmpty()) {
                    try {
                        ControlSocketServer.clients.wait();
                    } catch (InterruptedException e) {
                        ControlSocketServer.logger.error("", e);
                        return;
                    }
                }
                clientSocket = ((Socket) ControlSocketServer.clients.remove(0));
            }
            try {
                long startTime = System.currentTimeMillis();
                ControlSocketServer.logger.info("handle a socket begin!");
                int iLine = -1;
                remoteProxy = null;
                Socket remoteSocket = null;
                try {
                    // Reads that wait longer than pool.timeout throw SocketTimeoutException, which
                    // ends the upload loop below without failing the request.
                    clientSocket.setSoTimeout(pool.timeout);

                    //用来读取客户端的请求
                    DataInputStream is = new DataInputStream(new PushbackInputStream(clientSocket.getInputStream()));
                    // readLine consumes the request line and strips its line ending, so the line
                    // is re-sent with \r\n in front of the first forwarded chunk.
                    String firstLine = is.readLine();
                    ControlSocketServer.logger.error(firstLine);
                    // POST requests get a 102400-byte buffer instead of 2048, to carry a request
                    // body.
                    int bufSize = 2048;
                    if (firstLine.toUpperCase().startsWith("POST")) {
                        bufSize = 100 * 1024;
                    }
                    StringTokenizer st = new StringTokenizer(firstLine);
                    String firstWord = st.nextToken();
                    // A CONNECT request asks for a tunnel, so only a proxy that supports SSL is
                    // requested.
                    boolean shouldSupportSSL = firstWord.equalsIgnoreCase("CONNECT");
                    remoteProxy = MainUI.store.getProxy(shouldSupportSSL);
                    if (remoteProxy == null) {
                        MainUI.getInstance().appendLog("没有取得合适的可用代理!");
                        // continue still runs both finally blocks, so the client socket is closed
                        // before the next wait.
                        continue;
                    }
                    remoteProxy.incrementActiveCount();
                    // Claims the first free slot of the shared status array under its lock; iLine
                    // stays -1 when every slot is taken, and the inner finally frees a claimed
                    // slot.
                    synchronized (ControlSocketServer.lock) {
                        for (int i = 0; i < ControlSocketServer.recentLines.length; i++) {
                            if (ControlSocketServer.recentLines[i] == null) {
                                iLine = i;
                                ControlSocketServer.recentLines[i] = (remoteProxy.getHost() + "     0k/s ↑");
                                break;
                            }

                        }

                    }

                    remoteSocket = remoteProxy.openSocket();

                    if (remoteSocket == null) {
                        continue;
                    }

                    remoteSocket.setSoTimeout(pool.timeout);

                    //获取向客户端输出的流
                    OutputStream os = clientSocket.getOutputStream();
                    //获取从服务器所得的数据流
                    InputStream rs = remoteSocket.getInputStream();

                    //产生一个向客户端返回数据流的线程
                    ResponseCopyTask rct = new ResponseCopyTask(pool, rs, os, remoteProxy, iLine);
                    // The copier runs on its own thread so the reply streams to the client while
                    // this thread keeps forwarding the request.
                    Thread nrs = new Thread(rct, Thread.currentThread().getName() + "'s response");
                    nrs.start();

                    //读取客户端请求
                    //向服务器输出的流
                    OutputStream rps = remoteSocket.getOutputStream();
                    byte[] buf = new byte[bufSize];
                    int extra = 0;
                    try {
                        while (true) {
                            int i;
                            long starttime1 = System.currentTimeMillis();
                            if (clientSocket.isInputShutdown()) {
                                break;
                            }
                            if ((i = is.read(buf)) == -1) {
                                break;
                            }
                            if (i > 0) {
                                System.err.println("read a bag len=" + i);
                                ControlSocketServer.logger.debug("request:" + new String(buf));
                                // The first chunk goes out behind the saved request line; mix is
                                // bufSize plus the line length, so any read of up to bufSize fits.
                                if (extra == 0) {
                                    System.err.println("readtimes==" + extra + ",begin write");
                                    byte[] first = (firstLine + "\r\n").getBytes();
                                    byte[] mix = new byte[bufSize + first.length];
                                    System.arraycopy(first, 0, mix, 0, first.length);
                                    System.arraycopy(buf, 0, mix, first.length, i);
                                    rps.write(mix, 0, first.length + i);
                                    System.err.println(new String(mix, 0, first.length + i));
                                    System.err.println("readtimes==" + extra + ",end write,len=" + (first.length + i));
                                    System.err.println();
                                    ControlSocketServer.logger.debug("request:" + firstLine);
                                } else {
                                    System.err.println("readtimes==" + extra + ",begin write");
                                    rps.write(buf, 0, i);
                                    System.err.println(new String(buf, 0, i));
                                    System.err.println("readtimes==" + extra + ",end write,len=" + i);
                                    System.err.println();
                                }
                                extra++;
                                rps.flush();
                                long endtime = System.currentTimeMillis();
                                try {
                                    // Speed of this chunk in KB/s: 4096 bytes in 2 ms gives
                                    // 4096*1000/2/1024 = 2000; when no millisecond has passed the
                                    // division throws and the update is skipped.
                                    ControlSocketServer.recentLines[iLine] = (remoteProxy.getHost() + "     " + Long.toString(i * 1000 / (endtime - starttime1) / 1024L) + "k/s ↑");
                                } catch (Exception e) {
                                }
                                continue;
                            }
                            ControlSocketServer.recentLines[iLine] = (remoteProxy.getHost() + "     0k/s ↑");
                        }
                    } catch (SocketTimeoutException ste) {
                        ControlSocketServer.logger.debug(ste);
                    }
                    // Waits for the response thread to end before any stream is closed.
                    nrs.join();

                    rps.close();
                    is.close();

                    os.close();
                    rs.close();
                    remoteSocket.close();
                } finally {
                    // Also ends the response copy when the transfer broke off with an error.
                    closeSocket(remoteSocket);
                    // Frees the status slot so ConnectionListRefresher stops listing this
                    // transfer.
                    if (iLine != -1) {
                        ControlSocketServer.recentLines[iLine] = null;
                    }
                    if (remoteProxy != null) {
                        remoteProxy.decrementActiveCount();
                    }
                    ControlSocketServer.logger.info("handle a socket end!");
                    long endTime = System.currentTimeMillis();
                    ControlSocketServer.logger.debug("time:" + (endTime - startTime));
                }
            } catch (ConnectException ce) {
                ControlSocketServer.logger.error(ce);
            } catch (SocketTimeoutException e) {
                ControlSocketServer.logger.error(e);
            } catch (SocketException es) {
                ControlSocketServer.logger.error("catch exception: " + es.getLocalizedMessage(), es);
            } catch (Exception e) {
                ControlSocketServer.logger.error("catch exception: " + e.getLocalizedMessage(), e);
            } finally {
                // Every client socket taken from the queue is closed here, whatever happened
                // above.
                closeSocket(clientSocket);
            }
        }
    }
}
