/*
 * Serves two roles, depending on what host holds. As a CallHandler its host is the MainActivity,
 * and it runs the VPN channel methods. startVpn either requests VPN permission or starts the
 * service at once, and the status methods read static fields of OneVpnService and ProxyStats. As a
 * ReplyCallback its host is another VpnChannelHandler whose own host is a KeyEventResponse, and
 * reply completes that response with the event's "handled" flag.
 */
package app.ralbedor;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import app.proxy.ProxyStats;

import callback.CallResult;

import channel.CallHandler;
import channel.ReplyCallback;

import com.onevnet.app.MainActivity;
import com.onevnet.app.OneVpnService;

import embedding.KeyEventResponse;

import engine.CallBundle;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnChannelHandler implements CallHandler, ReplyCallback {
    // The MainActivity for channel calls, or another handler holding the key event response for replies.
    public final Object host;

    public VpnChannelHandler(Object host) {
        this.host = host;
    }

    public void onCall(CallBundle call, CallResult result) {
        // The cast runs before the method name is checked, so any call to onCall needs a
        // MainActivity host, even for unknown or null methods.
        MainActivity mainActivity = (MainActivity) this.host;
        String method = (String) call.first;
        if (method != null) {
            switch (method) {
                case "startVpn":
                    String proxyHostArg = (String) call.argument("proxyHost");
                    String proxyHost = proxyHostArg == null ? "proxy.example" : proxyHostArg;
                    Integer proxyPortArg = (Integer) call.argument("proxyPort");
                    int proxyPort = (proxyPortArg == null ? Integer.valueOf(321) : proxyPortArg).intValue();
                    Integer proxySslPortArg = (Integer) call.argument("proxySSLPort");
                    int proxySslPort = (proxySslPortArg == null ? Integer.valueOf(326) : proxySslPortArg).intValue();
                    String username = (String) call.argument("username");
                    if (username == null) {
                        username = "";
                    }
                    String password = (String) call.argument("password");
                    if (password == null) {
                        password = "";
                    }
                    String dnsServerArg = (String) call.argument("dnsServer");
                    String dnsServer = dnsServerArg == null ? "8.8.8.8" : dnsServerArg;
                    Integer dnsPortArg = (Integer) call.argument("dnsPort");
                    int dnsPort = (dnsPortArg == null ? Integer.valueOf(53) : dnsPortArg).intValue();
                    // serverTitle has no default and stays null when the argument is absent.
                    String serverTitle = (String) call.argument("serverTitle");
                    Log.d("MainActivity", "\u6536\u5230startVpn\u8bf7\u6c42: " + proxyHost + ":" + proxyPort + "(SSL:" + proxySslPort + "), DNS: " + dnsServer);
                    // Both startVpn paths return without replying, and the result stored on the
                    // activity is what is left to answer the call.
                    mainActivity.pendingResult = result;
                    // VpnService.prepare returns null when the app already holds VPN consent, and
                    // otherwise returns the Intent that asks the user for it.
                    Intent permissionIntent = VpnService.prepare(mainActivity);
                    if (permissionIntent != null) {
                        Log.d("MainActivity", "\u9700\u8981VPN\u6743\u9650\uff0c\u8bf7\u6c42\u4e2d...");
                        // All eight values are copied to the activity, because
                        // startActivityForResult returns before the user answers and the local
                        // values are gone after this method returns.
                        mainActivity.pendingHost = proxyHost;
                        mainActivity.pendingPort = proxyPort;
                        mainActivity.pendingSslPort = proxySslPort;
                        mainActivity.pendingUsername = username;
                        mainActivity.pendingPassword = password;
                        mainActivity.pendingDnsServer = dnsServer;
                        mainActivity.pendingDnsPort = dnsPort;
                        mainActivity.pendingServerTitle = serverTitle;
                        mainActivity.startActivityForResult(permissionIntent, mainActivity.vpnPermissionRequestCode);
                        return;
                    }
                    Log.d("MainActivity", "\u5df2\u6709VPN\u6743\u9650\uff0c\u76f4\u63a5\u542f\u52a8\u670d\u52a1");
                    mainActivity.startVpnService(proxyHost, proxyPort, proxySslPort, username, password, dnsServer, dnsPort, serverTitle);
                    return;
                case "stopVpn":
                    Log.d("MainActivity", "\u6536\u5230stopVpn\u8bf7\u6c42");
                    Log.d("MainActivity", "\u505c\u6b62VPN\u670d\u52a1");
                    // The stop request goes to OneVpnService as an explicit intent carrying
                    // action=disconnect, and true is replied at once without waiting for the
                    // service to stop.
                    Intent intent = new Intent(mainActivity, OneVpnService.class);
                    intent.putExtra("action", "disconnect");
                    mainActivity.startService(intent);
                    result.success(Boolean.TRUE);
                    return;
                case "getCurrentServer":
                    // The values are whatever OneVpnService last stored in its static fields, and
                    // the LinkedHashMap keeps them in host, port, title order.
                    Pair[] serverEntries = {new Pair("host", OneVpnService.sharedProxyHost), new Pair("port", OneVpnService.sharedProxyPort), new Pair("title", OneVpnService.serverTitle)};
                    LinkedHashMap serverInfo = new LinkedHashMap<>(MapsKt.mapCapacity(3));
                    MapsKt.putAll(serverInfo, serverEntries);
                    Log.d("MainActivity", "\u83b7\u53d6\u5f53\u524d\u670d\u52a1\u5668: " + serverInfo);
                    result.success(serverInfo);
                    return;
                case "isVpnConnected":
                    // The reply reflects only the static isRunning flag of OneVpnService.
                    boolean vpnConnected = OneVpnService.isRunning;
                    Log.d("MainActivity", "\u68c0\u67e5VPN\u8fde\u63a5\u72b6\u6001: " + vpnConnected);
                    result.success(Boolean.valueOf(vpnConnected));
                    return;
                case "getActiveConnectionCount":
                    boolean serviceConnected = OneVpnService.isRunning;
                    // The count comes from the ProxyStats activeConnections counter alone.
                    int activeCount = ProxyStats.activeConnections.get();
                    Log.d("MainActivity", "\u83b7\u53d6\u6d3b\u8dc3\u8fde\u63a5\u6570: " + activeCount);
                    result.success(Integer.valueOf(activeCount));
                    return;
                default:
                    break;
            }
        }
        // A null method name and an unmatched name both reach here and are reported as not
        // implemented.
        Log.d("MainActivity", "\u672a\u5b9e\u73b0\u7684\u65b9\u6cd5: " + method);
        result.notImplemented();
    }

    /**
     * A null event counts as not handled. A JSONObject without a boolean "handled" value makes
     * getBoolean throw JSONException, which is logged and also gives false. A non-JSONObject event
     * throws ClassCastException, which is not caught.
     */
    public void reply(Object event) {
        boolean handled;
        if (event == null) {
            handled = false;
        } else {
            try {
                handled = ((JSONObject) event).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                handled = false;
            }
        }
        ((KeyEventResponse) ((VpnChannelHandler) this.host).host).complete(handled);
    }
}
