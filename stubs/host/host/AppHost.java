// Stand-in for Android hosting the app (not rebuilt here): Robolectric creates MainActivity as
// Android would, and standard input plays the Dart UI. Each line is one call:
//   vpn METHOD [key=value ...]      stats METHOD [key=value ...]
//   launcher canLaunch URL          launcher launch URL [Header=value ...]
//   launcher openInApp URL CUSTOM_TAB [js=true] [dom=true] [title=true] [Header=value ...]
//   launcher checkSupport           launcher close
// Each reply is printed on its own line. The VPN permission is granted unless -Dvpn.permission=refuse;
// the service is started and stopped as Android would, and the TUN stand-in's ports are printed.
// At the end of input the activity and the service are destroyed and the process ends.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.ralbedor.BrowserOptions;
import app.ralbedor.WebViewOptions;

import callback.CallResult;

import com.onevnet.app.MainActivity;
import com.onevnet.app.OneVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // Unlike Android, where the user answers the VPN consent dialog each time it is shown, the
        // answer here is fixed for the whole run: any vpn.permission value other than refuse, or
        // none at all, grants it.
        boolean grant = !"refuse".equals(System.getProperty("vpn.permission"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                continue;
            }
            try {
                boolean wasRunning = OneVpnService.isRunning;
                if (words[0].equals("launcher")) {
                    launcher(host, words);
                } else {
                    String channel = words[0].equals("stats") ? MainActivity.STATS_CHANNEL : MainActivity.VPN_CHANNEL;
                    host.activity.messenger.invoke(channel, words[1], arguments(words, 2), new CallResult() {
                        @Override
                        public void success(Object result) {
                            System.out.println("success: " + result);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("notImplemented");
                        }
                    });
                }
                ShadowActivity.IntentForResult request = shadowOf(host.activity).peekNextStartedActivityForResult();
                if (request != null && request.requestCode == host.activity.vpnPermissionRequestCode) {
                    System.out.println("permission: " + (grant ? "granted" : "refused"));
                    host.answerVpnPermission(grant);
                }
                runActivities(host);
                host.deliverServiceIntents();
                waitForVpn(host, wasRunning);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
        }
        host.activityController.pause().stop().destroy();
        if (host.service != null) {
            host.service.destroy();
        }
        System.out.println("stopped");
    }

    /** Starts the app's own activities that were asked for, and destroys those that finished. */
    private void runActivities(AndroidHost host) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(host.activity).getNextStartedActivity()) != null) {
            // Unlike Android, which resolves an intent without a component to a matching activity
            // such as a browser, such intents are dropped here without being started or reported.
            if (intent.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                opened.add(Robolectric.buildActivity(type, intent).setup());
                System.out.println("activity started: " + type.getSimpleName());
            }
        }
        opened.removeIf(controller -> {
            boolean finished = controller.get().isFinishing();
            if (finished) {
                controller.pause().stop().destroy();
                System.out.println("activity finished: " + controller.get().getClass().getSimpleName());
            }
            return finished;
        });
    }

    /** Waits for a started or stopped VPN to settle, then reports it. */
    private static void waitForVpn(AndroidHost host, boolean wasRunning) throws InterruptedException {
        if (host.service == null) {
            return;
        }
        for (int tries = 0; tries < 100 && OneVpnService.isRunning == wasRunning; tries++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (OneVpnService.isRunning && !wasRunning) {
            ShadowVpnBuilder tun = ShadowVpnBuilder.last;
            System.out.println("tun: app port " + tun.appSide.socket().getLocalPort() + ", device port " + tun.deviceAddress.getPort());
        } else if (!OneVpnService.isRunning && host.reapService()) {
            System.out.println("vpn service: stopped");
        }
    }

    private static void launcher(AndroidHost host, String[] words) {
        List<Object> message = new ArrayList<>();
        int call = Arrays.asList("canLaunch", "launch", "openInApp", "checkSupport", "close").indexOf(words[1]);
        if (call < 0) {
            System.out.println("unknown launcher call: " + words[1]);
            return;
        }
        if (words.length > 2) {
            message.add(words[2]);
        }
        if (call == 1) {
            message.add(arguments(words, 3));
        } else if (call == 2) {
            Map<String, Object> options = arguments(words, 4);
            WebViewOptions webViewOptions = new WebViewOptions();
            webViewOptions.enableJavaScript = Boolean.TRUE.equals(options.remove("js"));
            webViewOptions.enableDomStorage = Boolean.TRUE.equals(options.remove("dom"));
            BrowserOptions browserOptions = new BrowserOptions();
            browserOptions.showTitle = Boolean.TRUE.equals(options.remove("title"));
            Map<String, String> headers = new HashMap<>();
            options.forEach((key, value) -> headers.put(key, String.valueOf(value)));
            webViewOptions.headers = headers;
            message.addAll(Arrays.asList(words.length > 3 && Boolean.parseBoolean(words[3]), webViewOptions, browserOptions));
        }
        host.activity.messenger.send(browser.StringFormats.CHANNELS[call], message, reply -> {
            List<?> values = (List<?>) reply;
            System.out.println(values.size() == 1 ? "reply: " + values.get(0) : "error: " + values.get(0) + ": " + values.get(1));
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** key=value words from the given index: whole numbers as Integer, true/false as Boolean. */
    private static Map<String, Object> arguments(String[] words, int from) {
        Map<String, Object> arguments = new HashMap<>();
        for (int index = from; index < words.length; index++) {
            String[] pair = words[index].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            arguments.put(pair[0], value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        return arguments;
    }
}
