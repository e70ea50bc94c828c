package app.proxy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters shared by the tunnels and the channels: open proxy connections and bytes each way.
 */
public final class ProxyStats {
    public static final AtomicInteger activeConnections = new AtomicInteger();
    public static final AtomicInteger bytesSent = new AtomicInteger();
    public static final AtomicInteger bytesReceived = new AtomicInteger();
}
