/*
 * Drives the app's VPN and stats channels as the Dart UI does, through AndroidHost's activity
 * messenger. It checks how the VPN service, its TUN builder, its notification and helper classes
 * respond. startVpn parks its arguments on the activity until the VPN permission is answered; the
 * host then delivers the service intent, and the static OneVpnService.isRunning is polled until it
 * changes. ShadowVpnBuilder.last shows how the TUN was configured and gives its device end.
 * Because that flag and the ProxyStats counters are static and outlive a test, stopVpn shuts down
 * any VPN still running after each test.
 */
package com.onevnet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.VpnService;

import app.proxy.IpPacketRouter;
import app.proxy.IpPacketUtilsKt;
import app.proxy.ProxyStats;
import app.ralbedor.VpnChannelHandler;

import callback.CallResult;

import host.AndroidHost;
import host.ShadowVpnBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnAppTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void stopVpn() throws Exception {
        // Only a running VPN is stopped, so tests that never start one skip the wait.
        if (OneVpnService.isRunning) {
            call(MainActivity.VPN_CHANNEL, "stopVpn", null);
            host.deliverServiceIntents();
            waitFor(() -> !OneVpnService.isRunning);
        }
    }

    /** Calls a method on one of the app's channels as the Dart UI does; "notImplemented" marks that answer. */
    private Object call(String channel, String method, Map<String, Object> arguments) {
        // The sentinel tells a call that got no immediate answer apart from one that answered
        // null.
        AtomicReference<Object> answer = new AtomicReference<>("no answer");
        // invoke returns false when the channel has no handler; that fails here rather than
        // passing as no answer.
        assertTrue(host.activity.messenger.invoke(channel, method, arguments, new CallResult() {
            @Override
            public void success(Object result) {
                answer.set(result);
            }

            @Override
            public void notImplemented() {
                answer.set("notImplemented");
            }
        }));
        return answer.get();
    }

    private static Map<String, Object> startArguments() {
        // Both ports are given; the tests below show the proxy connection uses the SSL port while
        // getCurrentServer reports proxyPort.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("proxyHost", "127.0.0.1");
        arguments.put("proxyPort", 8080);
        arguments.put("proxySSLPort", 8443);
        arguments.put("username", "user");
        arguments.put("password", "secret");
        arguments.put("dnsServer", "127.0.0.53");
        arguments.put("serverTitle", "Home");
        return arguments;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 200 tries, about 10 s, then asserts once more so that a
        // timeout fails the test.
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Sends an ICMP echo request into the TUN and returns the packet the VPN answers with. */
    private static byte[] ping(ShadowVpnBuilder tun) throws Exception {
        // ICMP echo request: type 8, code 0, checksum left 0, identifier 1, sequence 1.
        byte[] echo = {8, 0, 0, 0, 0, 1, 0, 1};
        // Sent from the app's TUN address to a loopback host; the packet read back is expected to
        // be the echo reply.
        tun.deviceSide.write(ByteBuffer.wrap(IpPacketUtilsKt.buildIpPacket("10.0.0.2", "127.0.0.9", 1, echo)));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        // Reads one packet, whose length is the buffer position used for the copy.
        tun.deviceSide.read(reply);
        return Arrays.copyOf(reply.array(), reply.position());
    }

    @Test
    public void startVpnAsksPermissionThenRunsTheVpnWithTheParkedValues() throws Exception {
        // Permission is not answered yet, so startVpn sends no reply, and the host and SSL port
        // wait on the activity.
        assertEquals("no answer", call(MainActivity.VPN_CHANNEL, "startVpn", startArguments()));
        assertEquals("127.0.0.1", host.activity.pendingHost);
        assertEquals(8443, host.activity.pendingSslPort);
        // true means a permission request was pending; granting it lets the start go on.
        assertTrue(host.answerVpnPermission(true));
        host.deliverServiceIntents();
        waitFor(() -> OneVpnService.isRunning);

        ShadowVpnBuilder tun = ShadowVpnBuilder.last;
        // The TUN gets one /32 address, the DNS server from the arguments and a default route for
        // all IPv4 traffic.
        assertEquals(Arrays.asList("10.0.0.2/32"), tun.addresses);
        assertEquals(Arrays.asList("127.0.0.53"), tun.dnsServers);
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.routes);
        assertFalse(tun.metered);
        OneVpnService service = host.service.get();
        assertEquals("127.0.0.1", service.httpProxy.host);
        // The HTTP proxy talks to proxySSLPort (8443), not proxyPort.
        assertEquals(8443, service.httpProxy.port);
        assertEquals("secret", service.httpProxy.password);
        assertTrue(service.httpProxy.running.get());
        // Byte 20, the first after the 20-byte IPv4 header, is the ICMP type; 0 is an echo reply,
        // so packets flow through the TUN.
        assertEquals(0, ping(tun)[20]);

        NotificationChannel channel = service.getSystemService(NotificationManager.class).getNotificationChannel(OneVpnService.CHANNEL_ID);
        assertEquals("Example VPN Service", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text carries serverTitle "Home" from the arguments.
        assertEquals("VPN 已连接到 Home", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(true, call(MainActivity.VPN_CHANNEL, "isVpnConnected", null));
        Map<?, ?> server = (Map<?, ?>) call(MainActivity.VPN_CHANNEL, "getCurrentServer", null);
        assertEquals("127.0.0.1", server.get("host"));
        assertEquals(8080, server.get("port"));
        // getCurrentServer reports proxyPort and a host:port title, while the notification uses
        // serverTitle.
        assertEquals("127.0.0.1:8080", server.get("title"));
        ProxyStats.activeConnections.set(2);
        assertEquals(2, call(MainActivity.VPN_CHANNEL, "getActiveConnectionCount", null));
        // The counter is static, so it is put back to 0 for later tests, including TunDevice's
        // wait for zero connections.
        ProxyStats.activeConnections.set(0);
    }

    @Test
    public void startVpnAnswersFalseWhenRefusedAndStartsAtOnceWhenAllowed() throws Exception {
        AtomicReference<Object> refused = new AtomicReference<>();
        // This call keeps its own reply holder, so the false answer, which only comes after the
        // refusal, can be read.
        host.activity.messenger.invoke(MainActivity.VPN_CHANNEL, "startVpn", startArguments(), new CallResult() {
            @Override
            public void success(Object result) {
                refused.set(result);
            }

            @Override
            public void notImplemented() {
            }
        });
        // Refusing answers the pending call with false and starts no service.
        assertTrue(host.answerVpnPermission(false));
        assertEquals(false, refused.get());
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedService());

        // With prepare returning null, permission counts as already granted: startVpn answers true
        // at once and no request is left to answer.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call(MainActivity.VPN_CHANNEL, "startVpn", startArguments()));
        assertFalse(host.answerVpnPermission(true));
        host.deliverServiceIntents();
        waitFor(() -> OneVpnService.isRunning);
        // serverName is taken from serverTitle.
        assertEquals("Home", OneVpnService.serverName);
        assertEquals("VPN 已连接到 Home", shadowOf(host.service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopVpnStopsTheServiceAndClosesTheTun() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        call(MainActivity.VPN_CHANNEL, "startVpn", startArguments());
        host.deliverServiceIntents();
        waitFor(() -> OneVpnService.isRunning);
        OneVpnService service = host.service.get();
        // The processor and proxy are captured before stopping, so their running flags can be
        // checked once the service is gone.
        app.proxy.TunPacketProcessor processor = service.processor;
        app.proxy.HttpProxyManager proxy = service.httpProxy;

        assertEquals(true, call(MainActivity.VPN_CHANNEL, "stopVpn", null));
        host.deliverServiceIntents();
        // reapService is retried until the host has finished with the stopped service.
        waitFor(() -> !OneVpnService.isRunning && host.reapService());
        assertFalse(processor.running.get());
        assertFalse(proxy.running.get());
        assertNull(service.tunInterface);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(false, call(MainActivity.VPN_CHANNEL, "isVpnConnected", null));
        // With no VPN, the current server's title is a fixed placeholder text.
        assertEquals("尚未启动服务", ((Map<?, ?>) call(MainActivity.VPN_CHANNEL, "getCurrentServer", null)).get("title"));
    }

    @Test
    public void unknownOrMissingMethodsAreNotImplemented() {
        // Unknown and null method names both get notImplemented, on both channels.
        assertEquals("notImplemented", call(MainActivity.VPN_CHANNEL, "reboot", null));
        assertEquals("notImplemented", call(MainActivity.VPN_CHANNEL, null, null));
        assertEquals("notImplemented", call(MainActivity.STATS_CHANNEL, "reboot", null));
        assertEquals("notImplemented", call(MainActivity.STATS_CHANNEL, null, null));
    }

    @Test
    public void statsChannelSetsAndReturnsTheCounters() {
        Map<String, Object> counters = new HashMap<>();
        counters.put("bytesSent", 120);
        // Missing counters default to 0, and getStats lists bytesSent before bytesReceived.
        assertEquals(true, call(MainActivity.STATS_CHANNEL, "updateStats", counters));
        Map<?, ?> stats = (Map<?, ?>) call(MainActivity.STATS_CHANNEL, "getStats", null);
        assertEquals(120, stats.get("bytesSent"));
        assertEquals(0, stats.get("bytesReceived"));
        assertEquals(Arrays.asList("bytesSent", "bytesReceived"), Arrays.asList(stats.keySet().toArray()));
    }

    @Test
    public void keyEventReplyCompletesWithTheHandledFlag() throws Exception {
        AtomicReference<Boolean> completed = new AtomicReference<>();
        VpnChannelHandler reply = new VpnChannelHandler(new VpnChannelHandler((embedding.KeyEventResponse) completed::set));
        // A boolean handled value is passed on to the callback as it is.
        reply.reply(new JSONObject("{\"handled\":true}"));
        assertEquals(true, completed.get());
        // A non-boolean handled value counts as false.
        reply.reply(new JSONObject("{\"handled\":\"yes\"}"));
        assertEquals(false, completed.get());
        // Set to true first, so the null reply is seen to write false instead of leaving the value
        // untouched.
        completed.set(true);
        reply.reply(null);
        assertEquals(false, completed.get());
    }

    @Test
    public void routesLoadFromTheAssetAndBadRoutesAreRejected() {
        IpPacketRouter routes = new IpPacketRouter(host.activity);
        // The bundled route asset loads into one stored route.
        assertTrue(routes.loadRoutes());
        assertEquals(1, ((java.util.List<?>) routes.store).size());
        // An octet over 255, three octets, a prefix over 32 and a missing prefix must each throw
        // IllegalArgumentException.
        for (String bad : new String[]{"10.0.0.256/8", "10.0.0/8", "10.0.0.1/33", "10.0.0.1"}) {
            try {
                IpPacketRouter.parseRoute(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A valid route splits into the address string and the prefix length as an int.
        Pair route = IpPacketRouter.parseRoute("192.168.0.0/16");
        assertEquals("192.168.0.0", route.getFirst());
        assertEquals(16, route.getSecond());
    }
}
