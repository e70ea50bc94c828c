/*
 * Copies bytes between the client side of one HttpProxyTunnel, exposed through its flow as lwIP
 * streams, and the socket to the upstream proxy, or runs that tunnel's setup job. Mode 1 calls
 * connectAndRelay and then closes the tunnel, drops its id from the manager's activeConnections
 * and lowers ProxyStats.activeConnections. The two copy directions share the tunnel's closed and
 * tunnelEstablished flags: they idle until the tunnel is established, stop once closed is set or
 * an error occurs, and add what they move to ProxyStats.bytesSent or bytesReceived.
 */
package app.proxy;

import android.util.Log;

import app.net.lwip.LwipInputStream;
import app.net.lwip.LwipOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Runs one of three jobs on a single tunnel, chosen by mode. Every exit path of every job ends in
 * close, so when either relay direction finishes, the whole tunnel is torn down.
 */
public final class RelayTask implements Runnable {
    /**
     * Values other than 0 and 1 all select the proxy-to-client copy through the default branch.
     */
    public final int mode;
    public final HttpProxyTunnel connection;

    public RelayTask(HttpProxyTunnel connection, int mode) {
        this.mode = mode;
        this.connection = connection;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Client -> proxy server relay
            case 0: {
                String tag = IpPacketUtilsKt.logTags[1];
                HttpProxyTunnel proxyTunnel = this.connection;
                AtomicBoolean closed = proxyTunnel.closed;
                HttpProxyManager httpProxyManager = proxyTunnel.config;
                byte[] buffer = new byte[8192];
                try {
                    InputStream inputStream = ((LwipInputStream) proxyTunnel.flow.source);
                    int totalBytes = 0;
                    while (!closed.get()) {
                        // Polls every 100 ms until the tunnel is established, so this loop can
                        // start before the proxy socket is ready; closed is still checked on each
                        // pass, so closing ends the wait.
                        if (!proxyTunnel.tunnelEstablished.get()) {
                            Thread.sleep(100L);
                            continue;
                        }
                        int read;
                        try {
                            read = inputStream.read(buffer);
                        } catch (IOException e) {
                            // Read failures after close are expected when the tunnel is shut by
                            // the other direction or by stop, so they are logged only while closed
                            // is still false.
                            if (!closed.get()) {
                                String message = "从客户端读取失败: " + e.getMessage();
                                httpProxyManager.getClass();
                                Intrinsics.checkNotNullParameter(message, "message");
                                if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                                    Log.e(tag, message);
                                }
                            }
                            break;
                        }
                        // A negative count is end of stream from the client, which ends the loop
                        // and, through finally, closes the tunnel.
                        if (read < 0) {
                            httpProxyManager.getClass();
                            break;
                        }
                        // A zero-byte read sleeps 10 ms instead of spinning on the 8192-byte
                        // buffer.
                        if (read == 0) {
                            Thread.sleep(10L);
                            continue;
                        }
                        try {
                            Socket socket = proxyTunnel.proxyConnection;
                            OutputStream outputStream = null;
                            if (socket != null) {
                                outputStream = socket.getOutputStream();
                            }
                            // Each successful write is flushed at once and counted in
                            // ProxyStats.bytesSent; a missing socket or stream falls through to
                            // the break below.
                            if (outputStream != null) {
                                outputStream.write(buffer, 0, read);
                                outputStream.flush();
                                totalBytes += read;
                                ProxyStats.bytesSent.addAndGet(read);
                                continue;
                            }
                            httpProxyManager.getClass();
                            if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                                Log.e(tag, "代理服务器输出流已关闭");
                            }
                        } catch (IOException e) {
                            if (!closed.get()) {
                                String message = "写入代理服务器失败: " + e.getMessage();
                                httpProxyManager.getClass();
                                Intrinsics.checkNotNullParameter(message, "message");
                                if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                                    Log.e(tag, message);
                                }
                            }
                        }
                        // Reached only after a write failure or a missing output stream;
                        // successful writes continue the loop.
                        break;
                    }
                    String summary = "客户端→代理: 传输完成，共传输 " + totalBytes + " 字节";
                    httpProxyManager.getClass();
                    Intrinsics.checkNotNullParameter(summary, "message");
                    return;
                } catch (Exception e) {
                    // Anything other than an IOException, such as an InterruptedException from the
                    // sleeps, is always logged; IOExceptions are logged only when the tunnel was
                    // not already closed.
                    if (!(e instanceof IOException) || !closed.get()) {
                        String message = "客户端→代理: 数据传输错误: " + e.getMessage();
                        httpProxyManager.getClass();
                        Intrinsics.checkNotNullParameter(message, "message");
                        if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                            Log.e(tag, message);
                        }
                    }
                    return;
                } finally {
                    proxyTunnel.close();
                }
            }
            // Connection setup and cleanup
            case 1: {
                HttpProxyTunnel proxyTunnel = this.connection;
                String connectionId = proxyTunnel.connectionId;
                HttpProxyManager httpProxyManager = proxyTunnel.config;
                try {
                    try {
                        // Any exception from setup is logged with the connection id and swallowed,
                        // so the cleanup in finally still runs and the thread ends normally.
                        proxyTunnel.connectAndRelay();
                    } catch (Exception e) {
                        String message = "连接 " + connectionId + " 处理过程中出错: " + e.getMessage();
                        httpProxyManager.getClass();
                        Intrinsics.checkNotNullParameter(message, "message");
                        if (ArraysKt.contains(IpPacketUtilsKt.logTags, IpPacketUtilsKt.logTags[1])) {
                            Log.e(IpPacketUtilsKt.logTags[1], message);
                        }
                    }
                    return;
                } finally {
                    // Cleanup runs whether setup succeeded or failed: the tunnel is closed and its
                    // id removed from the manager table, so a later stop does not find it there.
                    proxyTunnel.close();
                    httpProxyManager.activeConnections.remove(connectionId);
                    // The decrement is skipped when the counter reads 0 or less.
                    if (ProxyStats.activeConnections.get() > 0) {
                        ProxyStats.activeConnections.decrementAndGet();
                    }
                    httpProxyManager.getClass();
                    Intrinsics.checkNotNullParameter("连接 " + connectionId + " 处理完成", "message");
                }
            }
            // Proxy server -> client relay
            default: {
                String tag = IpPacketUtilsKt.logTags[1];
                HttpProxyTunnel proxyTunnel = this.connection;
                AtomicBoolean closed = proxyTunnel.closed;
                HttpProxyManager httpProxyManager = proxyTunnel.config;
                byte[] buffer = new byte[8192];
                try {
                    // The client side here is the flow's store, used as an LwipOutputStream; the
                    // proxy socket's input stream is fetched again on each pass.
                    LwipOutputStream lwipOutputStream = ((LwipOutputStream) proxyTunnel.flow.store);
                    int totalBytes = 0;
                    while (!closed.get()) {
                        if (!proxyTunnel.tunnelEstablished.get()) {
                            Thread.sleep(100L);
                            continue;
                        }
                        int read;
                        try {
                            Socket socket = proxyTunnel.proxyConnection;
                            InputStream inputStream = null;
                            if (socket != null) {
                                inputStream = socket.getInputStream();
                            }
                            // A missing socket or input stream ends this direction and is logged
                            // whether or not the tunnel is closed.
                            if (inputStream == null) {
                                httpProxyManager.getClass();
                                if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                                    Log.e(tag, "代理服务器输入流已关闭");
                                }
                                break;
                            }
                            read = inputStream.read(buffer);
                        } catch (IOException e) {
                            if (!closed.get()) {
                                String message = "从代理服务器读取失败: " + e.getMessage();
                                httpProxyManager.getClass();
                                Intrinsics.checkNotNullParameter(message, "message");
                                if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                                    Log.e(tag, message);
                                }
                            }
                            break;
                        }
                        // End of stream from the proxy server ends the loop; unlike the client
                        // direction, a zero-byte read is not special-cased and goes to the write
                        // with length 0.
                        if (read < 0) {
                            httpProxyManager.getClass();
                            break;
                        }
                        try {
                            // Each chunk is flushed to the client stream immediately and added to
                            // ProxyStats.bytesReceived.
                            lwipOutputStream.write(buffer, 0, read);
                            lwipOutputStream.flush();
                            totalBytes += read;
                            ProxyStats.bytesReceived.addAndGet(read);
                            continue;
                        } catch (Exception e) {
                            if (!closed.get()) {
                                String errorMessage = e.getMessage();
                                // Write errors whose message contains the marker text checked here
                                // are dropped without logging; other messages, including a null
                                // message, are logged while the tunnel is still open.
                                if (errorMessage == null || !StringsKt.contains(errorMessage, "连接未建立", false)) {
                                    String message = "写入客户端失败: " + e.getMessage();
                                    httpProxyManager.getClass();
                                    Intrinsics.checkNotNullParameter(message, "message");
                                    if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                                        Log.e(tag, message);
                                    }
                                } else {
                                    httpProxyManager.getClass();
                                }
                            }
                        }
                        // Reached only when the client write failed; any such failure ends this
                        // direction.
                        break;
                    }
                    String summary = "代理→客户端: 传输完成，共传输 " + totalBytes + " 字节";
                    httpProxyManager.getClass();
                    Intrinsics.checkNotNullParameter(summary, "message");
                    return;
                } catch (Exception e) {
                    // Same rule as the client direction: non-IO exceptions are always logged, IO
                    // ones only before close.
                    if (!(e instanceof IOException) || !closed.get()) {
                        String message = "代理→客户端: 数据传输错误: " + e.getMessage();
                        httpProxyManager.getClass();
                        Intrinsics.checkNotNullParameter(message, "message");
                        if (ArraysKt.contains(IpPacketUtilsKt.logTags, tag)) {
                            Log.e(tag, message);
                        }
                    }
                    return;
                } finally {
                    proxyTunnel.close();
                }
            }
        }
    }
}
