/*
 * Serves one launcher call per instance, picked by caseIndex at construction. Case 0 asks whether
 * a URL can be launched, 1 opens it through an external VIEW intent, 2 opens it in the app, and 3
 * checks support. Any other index broadcasts a close intent. Every reply is an ArrayList whose
 * index 0 holds the result. A Throwable inside the try blocks replaces that list with
 * CompatBase.wrapError.
 */
package app.ralbedor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import base.CompatBase;

import browser.UrlLauncher;

import channel.MessageHandler;

import embedding.HostActivity;

import engine.CallBundle;

import java.util.ArrayList;
import java.util.Map;

public final class UrlLaunchHandler implements MessageHandler {
    // Selects which launcher call this handler serves.
    public final int caseIndex;
    public final UrlLauncher launcher;

    public UrlLaunchHandler(UrlLauncher launcher, int launchMode) {
        this.caseIndex = launchMode;
        this.launcher = launcher;
    }

    @Override
    public final void onMessage(Object args, CallBundle result) {
        switch (this.caseIndex) {
            case 0:
                UrlLauncher launcher = (UrlLauncher) this.launcher;
                ArrayList canLaunchReply = new ArrayList();
                // The args cast and get(0) run outside the try, so a wrong argument type or an
                // empty list throws to the caller instead of producing an error reply.
                ArrayList list = (ArrayList) args;
                String url = (String) list.get(0);
                try {
                    canLaunchReply.add(0, launcher.canLaunch(url));
                } catch (Throwable th) {
                    canLaunchReply = CompatBase.wrapError(th);
                }
                result.reply(canLaunchReply);
                return;
            case 1:
                UrlLauncher viewLauncher = (UrlLauncher) this.launcher;
                ArrayList viewReply = new ArrayList();
                ArrayList viewArgs = (ArrayList) args;
                String viewUrl = (String) viewArgs.get(0);
                // Index 1 must be the header map; it is read outside the try, like the URL.
                Map map = (Map) viewArgs.get(1);
                try {
                    HostActivity activity = (HostActivity) viewLauncher.activity;
                    // The activity is present only while RalbeDorPlugin is attached to one;
                    // without it the exception is caught below and sent as an error reply.
                    if (activity == null) {
                        throw new ActivityMissingException();
                    }
                    // The header map is converted to a Bundle and sent with the intent as an extra
                    // under that key.
                    Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse(viewUrl)).putExtra("com.android.browser.headers", UrlLauncher.headersToBundle(map));
                    boolean launched = false;
                    // ActivityNotFoundException is caught here, so a URL no app can open replies
                    // false rather than an error; any other exception from startActivity reaches
                    // the outer catch.
                    try {
                        activity.startActivity(intent);
                        launched = true;
                    } catch (ActivityNotFoundException notFound) {
                        // no app can handle the URL
                    }
                    viewReply.add(0, Boolean.valueOf(launched));
                } catch (Throwable th) {
                    viewReply = CompatBase.wrapError(th);
                }
                result.reply(viewReply);
                return;
            case 2:
                UrlLauncher inAppLauncher = (UrlLauncher) this.launcher;
                ArrayList inAppReply = new ArrayList();
                ArrayList inAppArgs = (ArrayList) args;
                String inAppUrl = (String) inAppArgs.get(0);
                // The four positional arguments are read and cast before the try, so a wrong type
                // at any index throws out of onMessage.
                Boolean inAppFlag = (Boolean) inAppArgs.get(1);
                WebViewOptions webViewOptions = (WebViewOptions) inAppArgs.get(2);
                BrowserOptions browserOptions = (BrowserOptions) inAppArgs.get(3);
                try {
                    inAppReply.add(0, inAppLauncher.openInApp(inAppUrl, inAppFlag, webViewOptions, browserOptions));
                } catch (Throwable th) {
                    inAppReply = CompatBase.wrapError(th);
                }
                result.reply(inAppReply);
                return;
            case 3:
                UrlLauncher supportLauncher = (UrlLauncher) this.launcher;
                ArrayList supportReply = new ArrayList();
                try {
                    supportReply.add(0, supportLauncher.checkSupport());
                } catch (Throwable th) {
                    supportReply = CompatBase.wrapError(th);
                }
                result.reply(supportReply);
                return;
            default:
                // Any caseIndex other than 0 to 3, including negative values, ends here.
                UrlLauncher closeLauncher = (UrlLauncher) this.launcher;
                ArrayList closeReply = new ArrayList();
                try {
                    // getClass() throws NullPointerException when launcher is null, and the catch
                    // turns that into an error reply.
                    closeLauncher.getClass();
                    Intent closeIntent = new Intent("close action");
                    ((Context) closeLauncher.context).sendBroadcast(closeIntent);
                    // A success reply holds null at index 0, since closing returns no value.
                    closeReply.add(0, null);
                } catch (Throwable th) {
                    closeReply = CompatBase.wrapError(th);
                }
                result.reply(closeReply);
                return;
        }
    }
}
