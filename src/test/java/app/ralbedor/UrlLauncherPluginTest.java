/*
 * Exercises a plugin that answers calls on the channels in StringFormats.CHANNELS, each call
 * picked by its index. 0 asks whether a URL can be launched, 1 launches it with headers, 2 opens
 * it in the web view activity or a custom tab, 3 reports custom tab support, and 4 closes the web
 * view. Calls go through a Messenger as the Dart side sends them. Every reply is a list: one
 * element on success, or three (error class name, message, details) on failure. Installed browsers
 * are registered on Robolectric's package manager, and the activity a call starts is read back
 * from the shadow activity.
 */
package app.ralbedor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import browser.StringFormats;
import browser.WebViewActivity;

import channel.Messenger;

import embedding.HostActivity;

import engine.CallBundle;

import host.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import support.ActivityBinding;

@RunWith(RobolectricTestRunner.class)
public class UrlLauncherPluginTest {
    private static final String URL = "https://example.com/page";
    private static final String BROWSER = "com.example.browser";
    private static final Map<String, String> HEADERS = Collections.singletonMap("Referer", "https://example.com/");
    /**
     * Success replies are one-element lists, so these are compared with whole replies.
     */
    private static final List<Boolean> YES = Arrays.asList(true);
    private static final List<Boolean> NO = Arrays.asList(false);

    /** Sends a call as the Dart side does and returns its one reply. */
    private static List<?> send(Messenger messenger, int call, Object... args) {
        // Replies are gathered synchronously, and exactly one must have arrived by the time send
        // returns.
        List<Object> replies = new ArrayList<>();
        // send returns false when no handler is registered for the channel, which fails here.
        assertTrue(messenger.send(StringFormats.CHANNELS[call], new ArrayList<>(Arrays.asList(args)), replies::add));
        assertEquals(1, replies.size());
        return (List<?>) replies.get(0);
    }

    /** Installs a browser that views https pages and, when asked, serves custom tabs. */
    private static void installBrowser(boolean customTabs) throws Exception {
        // The filters added here are what the plugin's package manager queries resolve against.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(BROWSER, BROWSER + ".Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        // The IfNotPresent calls let a test install twice, first without the custom tabs service
        // and then with it.
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, view);
        if (customTabs) {
            ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".Tabs");
            pm.addServiceIfNotPresent(tabs);
            // A service with this action is what marks the browser as serving custom tabs.
            pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    /**
     * JavaScript, DOM storage and headers are all set, so the web view test can check that each
     * one reached the WebView.
     */
    private static WebViewOptions webViewOptions() {
        WebViewOptions options = new WebViewOptions();
        options.enableJavaScript = true;
        options.enableDomStorage = true;
        options.headers = HEADERS;
        return options;
    }

    private static BrowserOptions browserOptions(boolean showTitle) {
        BrowserOptions options = new BrowserOptions();
        options.showTitle = showTitle;
        return options;
    }

    private static Intent openInApp(HostActivity activity, boolean customTab, boolean showTitle) {
        // Asserts that the call succeeded, then returns the intent it started, or null if none was
        // started.
        assertEquals(YES, send(activity.messenger, 2, URL, customTab, webViewOptions(), browserOptions(showTitle)));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebView webViewOf(Activity activity) {
        // The web view is expected as the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void appRegistersCallsUntilDestroyed() {
        AndroidHost host = new AndroidHost();
        // With no browser installed, call 3 answers false, which shows the activity's plugin is
        // registered.
        assertEquals(NO, send(host.activity.messenger, 3));
        // After destroy no channel has a handler: send returns false and the reply callback must
        // never run.
        host.activityController.destroy();
        for (String channel : StringFormats.CHANNELS) {
            assertFalse(channel, host.activity.messenger.send(channel, new ArrayList<>(), reply -> fail()));
        }
    }

    @Test
    public void lifecycleOutOfOrderOnlyLogsAndTracksActivity() {
        Activity activity = new AndroidHost().activity;
        ActivityBinding binding = new ActivityBinding(activity);
        Messenger messenger = new Messenger();
        CallBundle engine = new CallBundle(RuntimeEnvironment.getApplication(), messenger);
        RalbeDorPlugin plugin = new RalbeDorPlugin();
        // Each lifecycle call made before attachToEngine only logs, one entry each, for five in
        // all.
        plugin.attachToActivity(binding);
        plugin.reattachToActivity(binding);
        plugin.detachFromActivity();
        plugin.detachForConfigChanges();
        plugin.detachFromEngine(engine);
        assertEquals(5, ShadowLog.getLogsForTag("RalbeDorPlugin").size());

        // Once attached, the tracked activity follows attach, config-change detach, reattach and
        // detach.
        plugin.attachToEngine(engine);
        plugin.attachToActivity(binding);
        assertSame(activity, plugin.ralbeDor.activity);
        plugin.detachForConfigChanges();
        assertNull(plugin.ralbeDor.activity);
        plugin.reattachToActivity(binding);
        assertSame(activity, plugin.ralbeDor.activity);
        plugin.detachFromActivity();
        assertNull(plugin.ralbeDor.activity);

        // A second plugin on the same engine must keep answering after the first, already detached
        // plugin detaches again; send still gets a reply, so a handler remains.
        plugin.detachFromEngine(engine);
        new RalbeDorPlugin().attachToEngine(engine);
        plugin.detachFromEngine(engine);
        assertEquals(NO, send(messenger, 3));
    }

    @Test
    public void canLaunchAsksPackageManager() throws Exception {
        Messenger messenger = new AndroidHost().activity.messenger;
        // Without a resolvable https viewer the answer is false.
        assertEquals(NO, send(messenger, 0, URL));
        installBrowser(false);
        assertEquals(YES, send(messenger, 0, URL));
    }

    @Test
    public void launchStartsViewWithHeaders() throws Exception {
        AndroidHost host = new AndroidHost();
        installBrowser(false);
        // Call 1 takes the URL and headers; the headers travel as a Bundle under the browser
        // headers extra.
        assertEquals(YES, send(host.activity.messenger, 1, URL, HEADERS));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(URL, started.getDataString());
        assertEquals("https://example.com/", started.getBundleExtra("com.android.browser.headers").getString("Referer"));
    }

    @Test
    public void launchWithoutAppRepliesFalse() {
        AndroidHost host = new AndroidHost();
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, and
        // the plugin turns that failure into a false reply.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals(NO, send(host.activity.messenger, 1, URL, HEADERS));
    }

    @Test
    public void openInAppLoadsWebViewWithOptions() {
        AndroidHost host = new AndroidHost();
        // WebViewActivity belongs to the app, so it resolves even with activity checking on.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        Intent started = openInApp(host.activity, false, true);
        // The started intent is replayed into a real WebViewActivity to see what its web view
        // loaded.
        WebView webView = webViewOf(Robolectric.buildActivity(WebViewActivity.class, started).setup().get());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(HEADERS, shadow.getLastAdditionalHttpHeaders());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void openInAppUsesCustomTabOnlyWhenAskedAndServed() throws Exception {
        AndroidHost host = new AndroidHost();
        installBrowser(false);
        // A custom tab is asked for, but no browser serves one, so the web view activity opens.
        assertEquals(WebViewActivity.class.getName(), openInApp(host.activity, true, true).getComponent().getClassName());
        installBrowser(true);
        // A browser now serves custom tabs, but none is asked for, so the web view activity still
        // opens.
        assertEquals(WebViewActivity.class.getName(), openInApp(host.activity, false, true).getComponent().getClassName());
        // Both showTitle values: the title visibility extra is 1 when shown and 0 when not.
        for (int title = 0; title <= 1; title++) {
            Intent tab = openInApp(host.activity, true, title == 1);
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(URL, tab.getDataString());
            assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
            assertEquals(title, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", -1));
        }
    }

    @Test
    public void checkSupportAsksPackageManager() throws Exception {
        Messenger messenger = new AndroidHost().activity.messenger;
        installBrowser(false);
        // A viewer alone is not enough; support also needs the custom tabs service.
        assertEquals(NO, send(messenger, 3));
        installBrowser(true);
        assertEquals(YES, send(messenger, 3));
    }

    @Test
    public void closeFinishesWebView() {
        AndroidHost host = new AndroidHost();
        Activity webView = Robolectric.buildActivity(WebViewActivity.class, openInApp(host.activity, false, true)).setup().get();
        assertFalse(webView.isFinishing());
        // Close replies with a list that holds one null: success with no value.
        assertEquals(Collections.singletonList(null), send(host.activity.messenger, 4));
        // Finishing only shows once the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.isFinishing());
    }

    @Test
    public void errorsReplyWithWrapErrorList() {
        // A null URL fails inside the handler and comes back as a three-element error list, not as
        // an exception.
        List<?> error = send(new AndroidHost().activity.messenger, 0, (Object) null);
        assertEquals(3, error.size());
        assertEquals("NullPointerException", error.get(0));
        Messenger messenger = new Messenger();
        // This plugin has an engine but no activity, so calls 1 and 2, which need an activity,
        // fail with ActivityMissingException.
        new RalbeDorPlugin().attachToEngine(new CallBundle(RuntimeEnvironment.getApplication(), messenger));
        for (List<?> reply : Arrays.asList(send(messenger, 1, URL, HEADERS),
                send(messenger, 2, URL, false, webViewOptions(), browserOptions(true)))) {
            assertEquals("ActivityMissingException", reply.get(0));
            assertEquals(new ActivityMissingException().getMessage(), reply.get(1));
            // The details string must contain the exception's class name, and it also serves as
            // the assertion message.
            assertTrue((String) reply.get(2), ((String) reply.get(2)).contains("ActivityMissingException"));
        }
    }
}
