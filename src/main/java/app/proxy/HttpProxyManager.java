/*
 * Holds the upstream proxy settings and the table of live tunnels for a VPN service, and tears all
 * tunnels down on stop. configure records the proxy endpoint and credentials, and RelayTask
 * removes each tunnel from activeConnections when its setup job ends.
 */
package app.proxy;

import com.onevnet.app.OneVpnService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;

public final class HttpProxyManager {
    public static volatile HttpProxyManager instance;
    /**
     * Keyed by connection id, with HttpProxyTunnel values; stop closes every value before clearing
     * the map.
     */
    public final ConcurrentHashMap activeConnections;
    public String host;
    public String password;
    public int port;
    public final AtomicBoolean running;
    public final OneVpnService vpnService;
    public String username;
    public boolean configured;

    public HttpProxyManager(OneVpnService vpnService) {
        this.vpnService = vpnService;
        this.running = new AtomicBoolean(false);
        this.activeConnections = new ConcurrentHashMap();
    }

    public final void configure(String host, int port, String username, String password) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.configured = true;
        IpPacketUtilsKt.logInfo(IpPacketUtilsKt.logTags[1], "HTTP代理已配置为: " + this.host + ":" + this.port + " (SSL)");
    }

    public final void stop() {
        // compareAndSet lets only the caller that flips running from true to false do the
        // teardown; when running is already false, stop does nothing.
        if (this.running.compareAndSet(true, false)) {
            for (Map.Entry entry : (Set<Map.Entry>) this.activeConnections.entrySet()) {
                try {
                    ((HttpProxyTunnel) entry.getValue()).close();
                } catch (Exception e) {
                    IpPacketUtilsKt.logError(IpPacketUtilsKt.logTags[1], "关闭连接时出错: " + e.getMessage());
                }
            }
            this.activeConnections.clear();
        }
    }
}
