// Stand-in for the Flutter engine: a plug-in the engine attaches; the binding holds the
// application context (first) and the messenger (second).
package plugin;

import engine.CallBundle;

public interface EnginePlugin {
    void attachToEngine(CallBundle binding);

    void detachFromEngine(CallBundle binding);
}
