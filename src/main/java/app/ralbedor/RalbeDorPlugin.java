/*
 * Manages the lifecycle of one shared UrlLauncher. Attaching to the engine creates it from the
 * binding's context and registers it with StringFormats on the binding's messenger, and detaching
 * registers null and drops it. Activity callbacks set or clear the launcher's activity, with
 * reattach and config-change detach delegating to the plain methods. Activity callbacks that
 * arrive while no launcher exists only log.
 */
package app.ralbedor;

import activityaware.ActivityPlugin;

import android.content.Context;
import android.util.Log;

import browser.StringFormats;
import browser.UrlLauncher;

import channel.Messenger;

import embedding.HostActivity;

import engine.CallBundle;

import plugin.EnginePlugin;

import support.ActivityBinding;

public final class RalbeDorPlugin implements EnginePlugin, ActivityPlugin {
    public UrlLauncher ralbeDor;

    @Override
    public final void attachToEngine(CallBundle binding) {
        // The binding's first element must be a Context and its second a Messenger; both casts
        // throw on any other type.
        UrlLauncher launcher = new UrlLauncher((Context) binding.first);
        this.ralbeDor = launcher;
        StringFormats.setUp((Messenger) binding.second, launcher);
    }

    @Override
    public final void detachFromEngine(CallBundle binding) {
        // A second detach finds the field already null and only logs, so StringFormats.setUp is
        // not called twice with null.
        if (this.ralbeDor != null) {
            StringFormats.setUp((Messenger) binding.second, null);
            this.ralbeDor = null;
        } else {
            Log.wtf("RalbeDorPlugin", "Already detached from the engine.");
        }
    }

    @Override
    public final void attachToActivity(ActivityBinding binding) {
        UrlLauncher launcher = this.ralbeDor;
        if (launcher != null) {
            // This is the activity that UrlLaunchHandler reads when opening a URL externally;
            // while it is null that call replies with an ActivityMissingException error.
            launcher.activity = (HostActivity) binding.activity;
        } else {
            Log.wtf("RalbeDorPlugin", "ralbeDor was never set.");
        }
    }

    @Override
    public final void reattachToActivity(ActivityBinding binding) {
        attachToActivity(binding);
    }

    @Override
    public final void detachFromActivity() {
        UrlLauncher launcher = this.ralbeDor;
        if (launcher != null) {
            launcher.activity = null;
        } else {
            Log.wtf("RalbeDorPlugin", "ralbeDor was never set.");
        }
    }

    @Override
    public final void detachForConfigChanges() {
        detachFromActivity();
    }
}
