package browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ralbedor.ActivityMissingException;
import app.ralbedor.BrowserOptions;
import app.ralbedor.WebViewOptions;

import embedding.HostActivity;

import java.util.Map;

/**
 * Opens URLs for the launcher's calls: in another app, in a custom tab, or in the app's own web
 * view.
 */
public final class UrlLauncher {
    static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";
    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    static final String EXTRA_TITLE_VISIBILITY = "android.support.customtabs.extra.TITLE_VISIBILITY";

    public final Context context;
    public HostActivity activity;

    public UrlLauncher(Context context) {
        this.context = context;
    }

    /** Whether an installed app handles a VIEW intent for the URL. */
    public Boolean canLaunch(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the page inside the app: as a custom tab when asked and served, else in the web view. */
    public Boolean openInApp(String url, Boolean useCustomTab, WebViewOptions webViewOptions, BrowserOptions browserOptions) {
        if (activity == null) {
            throw new ActivityMissingException();
        }
        Bundle headers = headersToBundle(webViewOptions.headers);
        Intent intent;
        if (useCustomTab && checkSupport()) {
            Bundle session = new Bundle();
            session.putBinder(EXTRA_SESSION, null);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtras(session)
                    .putExtra(EXTRA_TITLE_VISIBILITY, browserOptions.showTitle ? 1 : 0)
                    .putExtra("com.android.browser.headers", headers);
        } else {
            intent = new Intent(activity, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, url)
                    .putExtra(WebViewActivity.EXTRA_JAVASCRIPT, webViewOptions.enableJavaScript)
                    .putExtra(WebViewActivity.EXTRA_DOM_STORAGE, webViewOptions.enableDomStorage)
                    .putExtra(WebViewActivity.EXTRA_HEADERS, headers);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Whether an installed app serves custom tabs. */
    public Boolean checkSupport() {
        return !context.getPackageManager().queryIntentServices(new Intent(CUSTOM_TABS_SERVICE), 0).isEmpty();
    }

    public static Bundle headersToBundle(Map<String, String> headers) {
        Bundle bundle = new Bundle();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                bundle.putString(header.getKey(), header.getValue());
            }
        }
        return bundle;
    }
}
