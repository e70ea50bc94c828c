// Stand-in for the Flutter engine's host activity: it owns the engine's messenger, lets the app
// configure channels and plug-ins when created, and detaches the plug-ins when destroyed.
package embedding;

import activityaware.ActivityPlugin;

import android.app.Activity;
import android.os.Bundle;

import channel.Messenger;

import engine.CallBundle;

import java.util.ArrayList;
import java.util.List;

import plugin.EnginePlugin;

import support.ActivityBinding;

public class HostActivity extends Activity {
    public final Messenger messenger = new Messenger();
    private final List<EnginePlugin> plugins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureEngine(messenger);
    }

    /** Where the app registers its channels and plug-ins. */
    public void configureEngine(Messenger messenger) {
    }

    public void addPlugin(EnginePlugin plugin) {
        plugins.add(plugin);
        plugin.attachToEngine(new CallBundle(getApplicationContext(), messenger));
        if (plugin instanceof ActivityPlugin) {
            ((ActivityPlugin) plugin).attachToActivity(new ActivityBinding(this));
        }
    }

    @Override
    protected void onDestroy() {
        for (EnginePlugin plugin : plugins) {
            if (plugin instanceof ActivityPlugin) {
                ((ActivityPlugin) plugin).detachFromActivity();
            }
            plugin.detachFromEngine(new CallBundle(getApplicationContext(), messenger));
        }
        plugins.clear();
        super.onDestroy();
    }
}
