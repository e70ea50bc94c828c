// Stand-in for the Flutter engine: the host activity handed to an activity-aware plug-in.
package support;

import android.app.Activity;

public final class ActivityBinding {
    public final Activity activity;

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }
}
