// Stand-in for the Android system around the app (not rebuilt here): under Robolectric it creates
// MainActivity, answers the VPN permission request as a user would, starts the service that the app
// asked for and destroys it once it stopped itself, as Android does.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.onevnet.app.MainActivity;
import com.onevnet.app.OneVpnService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class AndroidHost {
    public final ActivityController<MainActivity> activityController = Robolectric.buildActivity(MainActivity.class);
    public final MainActivity activity = activityController.setup().get();
    public ServiceController<OneVpnService> service;
    private int startId;

    /** Answers the app's pending VPN permission request: granted or refused. */
    public boolean answerVpnPermission(boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || request.requestCode != activity.vpnPermissionRequestCode) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Hands each intent the app started the service with to the service, creating it first. */
    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(OneVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys the service once it has stopped itself; true when none is left running. */
    public boolean reapService() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return service == null;
    }
}
