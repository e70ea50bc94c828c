/*
 * Shows one WebView that loads the URL from the launching intent. Boolean extras switch JavaScript
 * and DOM storage on or off, and a Bundle extra supplies the request headers. onCreate registers a
 * receiver for the "close action" broadcast that finishes the activity, and onDestroy unregisters
 * it.
 */
package browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's in-app web view: loads one URL and closes on the launcher's close broadcast.
 */
public final class WebViewActivity extends Activity {
    static final String EXTRA_URL = "url";
    static final String EXTRA_JAVASCRIPT = "enableJavaScript";
    static final String EXTRA_DOM_STORAGE = "enableDomStorage";
    static final String EXTRA_HEADERS = "headers";

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WebView webView = new WebView(this);
        // Both settings stay off when the intent carries no such extra.
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra(EXTRA_JAVASCRIPT, false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra(EXTRA_DOM_STORAGE, false));
        Map<String, String> headers = new HashMap<>();
        // Each header arrives as a string value in the Bundle. Without a bundle the map stays
        // empty, so loadUrl adds no headers.
        Bundle headerBundle = intent.getBundleExtra(EXTRA_HEADERS);
        if (headerBundle != null) {
            for (String key : headerBundle.keySet()) {
                headers.put(key, headerBundle.getString(key));
            }
        }
        webView.loadUrl(intent.getStringExtra(EXTRA_URL), headers);
        setContentView(webView);
        IntentFilter filter = new IntentFilter("close action");
        // API 33 added the export flag for receivers; RECEIVER_NOT_EXPORTED limits this one to
        // broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
