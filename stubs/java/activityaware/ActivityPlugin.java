// Stand-in for the Flutter engine: a plug-in told when the host activity comes and goes.
package activityaware;

import support.ActivityBinding;

public interface ActivityPlugin {
    void attachToActivity(ActivityBinding binding);

    void reattachToActivity(ActivityBinding binding);

    void detachFromActivity();

    void detachForConfigChanges();
}
