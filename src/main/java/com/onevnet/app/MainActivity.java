/*
 * Registers the VPN and stats call handlers and the URL launcher plug-in on the engine's
 * messenger, and starts OneVpnService with the connection settings. onActivityResult handles only
 * the VPN permission request code. On RESULT_OK it starts the service with the pending fields, and
 * otherwise it answers false. answerPending replies to the stored CallResult and then clears it,
 * so each stored call gets at most one answer.
 */
package com.onevnet.app;

import android.content.Intent;

import app.compat.window.StatsChannelHandler;
import app.ralbedor.RalbeDorPlugin;
import app.ralbedor.VpnChannelHandler;

import callback.CallResult;

import channel.Messenger;

import embedding.HostActivity;

/**
 * The app's activity: serves the Dart UI's VPN and stats channels, adds the URL launcher plug-in,
 * and asks for the VPN permission before starting the VPN service.
 */
public class MainActivity extends HostActivity {
    public static final String VPN_CHANNEL = "com.onevnet.app/vpn";
    public static final String STATS_CHANNEL = "com.onevnet.app/stats";

    public final int vpnPermissionRequestCode = 1;
    public CallResult pendingResult;
    public String pendingHost;
    public int pendingPort;
    public int pendingSslPort;
    public String pendingUsername;
    public String pendingPassword;
    public String pendingDnsServer;
    public int pendingDnsPort;
    public String pendingServerTitle;

    @Override
    public void configureEngine(Messenger messenger) {
        messenger.setCallHandler(VPN_CHANNEL, new VpnChannelHandler(this));
        messenger.setCallHandler(STATS_CHANNEL, new StatsChannelHandler());
        addPlugin(new RalbeDorPlugin());
    }

    /** Starts the VPN service with the given values and answers the pending call. */
    public void startVpnService(String host, int port, int sslPort, String username, String password, String dnsServer, int dnsPort, String serverTitle) {
        // These extra keys must match the ones OneVpnService.onStartCommand reads, for example
        // proxySSLPort for the SSL port and serverTitle for the title.
        Intent intent = new Intent(this, OneVpnService.class)
                .putExtra("proxyHost", host)
                .putExtra("proxyPort", port)
                .putExtra("proxySSLPort", sslPort)
                .putExtra("username", username)
                .putExtra("password", password)
                .putExtra("dnsServer", dnsServer)
                .putExtra("dnsPort", dnsPort)
                .putExtra("serverTitle", serverTitle);
        startService(intent);
        // The call is answered true once the start request has been sent, not once the tunnel is
        // up.
        answerPending(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass call above.
        if (requestCode != vpnPermissionRequestCode) {
            return;
        }
        if (resultCode == RESULT_OK) {
            startVpnService(pendingHost, pendingPort, pendingSslPort, pendingUsername, pendingPassword, pendingDnsServer, pendingDnsPort, pendingServerTitle);
        } else {
            answerPending(false);
        }
    }

    private void answerPending(boolean started) {
        // With no pending call nothing is answered, and clearing the field makes a repeated answer
        // a no-op.
        if (pendingResult != null) {
            pendingResult.success(started);
            pendingResult = null;
        }
    }
}
