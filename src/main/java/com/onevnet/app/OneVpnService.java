/*
 * Runs a VpnService that reads its connection settings from the start intent and starts a
 * VpnStartTask on a new thread, with case 0 for a start and case 1 for a "disconnect" request.
 * createTunInterface builds the interface with one /32 address, the DNS server and any loaded
 * routes. initProtocolStack reads tunInterface, so that field must be set first. It then
 * configures the HTTPS proxy manager and the packet processor and starts a loop that feeds every
 * TUN packet to the processor. stopVpn stops the processor, then the proxy, then closes the TUN,
 * and clears all three.
 */
package com.onevnet.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.compat.window.WindowCompatHelper;
import app.proxy.HttpProxyManager;
import app.proxy.IpPacketRouter;
import app.proxy.IpPacketUtilsKt;
import app.proxy.TunPacketProcessor;
import app.proxy.VpnStartTask;

import java.io.IOException;
import java.util.Arrays;

import ui.compat.UiCompat;

/**
 * The VPN: a TUN interface whose packets the processor answers, TCP flows going out through the
 * HTTPS proxy. The "disconnect" action stops it.
 */
public class OneVpnService extends VpnService {
    public static volatile boolean isRunning;
    public static volatile String sharedProxyHost;
    public static volatile int sharedProxyPort;
    public static volatile String serverTitle;
    public static volatile String serverName;

    /**
     * The interface gets this single address with a /32 prefix; 1500 is the usual Ethernet MTU.
     */
    static final String VPN_ADDRESS = "10.0.0.2";
    static final int MTU = 1500;
    static final String CHANNEL_ID = "vpn_service";
    static final int NOTIFICATION_ID = 1;

    public final String tag = "OneVpnService";
    public String proxyHost;
    public int proxyPort;
    public int proxySslPort;
    public String username;
    public String password;
    public String dnsHost;
    public int dnsPort;
    public ParcelFileDescriptor tunInterface;
    public HttpProxyManager httpProxy;
    public TunPacketProcessor processor;
    private boolean routesApplied;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; with no settings to read, it
        // returns without starting anything.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // A disconnect stops the VPN on its own thread and leaves the stored settings untouched.
        if ("disconnect".equals(intent.getStringExtra("action"))) {
            new Thread(new VpnStartTask(this, 1), "VpnStop").start();
            return START_NOT_STICKY;
        }
        proxyHost = intent.getStringExtra("proxyHost");
        // Missing ports fall back to 0, except the DNS port, which falls back to 53.
        proxyPort = intent.getIntExtra("proxyPort", 0);
        proxySslPort = intent.getIntExtra("proxySSLPort", 0);
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        dnsHost = intent.getStringExtra("dnsServer");
        dnsPort = intent.getIntExtra("dnsPort", 53);
        serverName = intent.getStringExtra("serverTitle");
        new Thread(new VpnStartTask(this, 0), "VpnStart").start();
        // START_STICKY asks the system to recreate the service if it is killed; that restart
        // brings the null intent handled above.
        return START_STICKY;
    }

    /** The TUN interface, with the routes of data/vpn.route applied before it is established. */
    public ParcelFileDescriptor createTunInterface() {
        // Builder.addDnsServer rejects an invalid address, so dnsHost must hold a numeric IP.
        Builder builder = new Builder().setSession(tag).setMtu(MTU).addAddress(VPN_ADDRESS, 32).addDnsServer(dnsHost);
        IpPacketRouter routes = new IpPacketRouter(this);
        // The outcome is kept for setupRoutes. When loading fails, no routes are added and the
        // interface is still built.
        routesApplied = routes.loadRoutes();
        if (routesApplied) {
            routes.applyRoutes(builder);
        }
        WindowCompatHelper.setNotMetered(builder);
        // establish returns null when the app has not been granted VPN permission, and that null
        // is passed back to the caller.
        return builder.establish();
    }

    /** Whether the routes were loaded and applied to the interface. */
    public boolean setupRoutes() {
        return routesApplied;
    }

    public void initProtocolStack() {
        HttpProxyManager proxy = new HttpProxyManager(this);
        // The proxy is set up with proxySslPort and the credentials from the start intent.
        proxy.configure(proxyHost, proxySslPort, username, password);
        // Both running flags are set before the read loop starts, because the loop exits as soon
        // as the processor's flag reads false.
        proxy.running.set(true);
        httpProxy = proxy;
        TunPacketProcessor tunProcessor = new TunPacketProcessor(tunInterface.getFileDescriptor());
        tunProcessor.vpnService = this;
        tunProcessor.running.set(true);
        processor = tunProcessor;
        tunProcessor.executor.execute(() -> readTun(tunProcessor));
    }

    /** Hands each packet read from the TUN, one per read, to the processor until it stops. */
    private void readTun(TunPacketProcessor tunProcessor) {
        // 65535 bytes is the largest IPv4 total length, so a single read holds any packet whole.
        byte[] buffer = new byte[65535];
        while (tunProcessor.running.get()) {
            try {
                int length = tunProcessor.tunInput.read(buffer);
                if (length < 0) {
                    return;
                }
                // The buffer is reused on every read, so the processor gets a copy of just the
                // bytes read, which the next read cannot overwrite.
                tunProcessor.handlePacket(Arrays.copyOf(buffer, length));
            } catch (Exception e) {
                // After a stop, an exception such as one from the closed descriptor ends the loop
                // quietly. While running, the error is logged and the loop reads on.
                if (!tunProcessor.running.get()) {
                    return;
                }
                IpPacketUtilsKt.logError(tag, "处理TUN数据包失败: " + e);
            }
        }
    }

    /** Shows the status as the text of the foreground notification. */
    public void updateStatus(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates it, so this runs on every status
        // change.
        manager.createNotificationChannel(UiCompat.createVpnNotificationChannel(CHANNEL_ID));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
        WindowCompatHelper.startForegroundCompat(this, NOTIFICATION_ID, notification);
    }

    /** Android stops the service: the VPN goes down with it. */
    @Override
    public void onDestroy() {
        // stopVpn clears processor, so a service already stopped through stopVpn skips the
        // teardown here.
        if (processor != null) {
            stopVpn();
        }
        super.onDestroy();
    }

    public void stopVpn() {
        try {
            if (processor != null) {
                processor.stop();
            }
            if (httpProxy != null) {
                httpProxy.stop();
            }
            if (tunInterface != null) {
                tunInterface.close();
            }
        } catch (IOException e) {
            // An IOException from any step is logged and skips the rest of the try block, but the
            // references below are still cleared and the service still stops.
            Log.w(tag, "关闭VPN时出错: " + e.getMessage());
        }
        processor = null;
        httpProxy = null;
        tunInterface = null;
        IpPacketUtilsKt.setVpnStatus(0, null, false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // stopSelf ends the service after the foreground notification has been removed.
        stopSelf();
    }
}
