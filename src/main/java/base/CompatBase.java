package base;

import android.util.Log;

import java.util.ArrayList;

/**
 * Bar appearance calls that do nothing unless a platform version overrides them, and the error
 * reply of the launcher's calls.
 */
public class CompatBase {
    public void setLightStatusBars(boolean enabled) {
    }

    public void setLightNavigationBars(boolean enabled) {
    }

    /** The error reply: error class, message and details. */
    public static ArrayList wrapError(Throwable error) {
        ArrayList reply = new ArrayList(3);
        reply.add(error.getClass().getSimpleName());
        reply.add(error.getMessage());
        reply.add(Log.getStackTraceString(error));
        return reply;
    }
}
