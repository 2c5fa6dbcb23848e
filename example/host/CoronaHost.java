// The start. Corona (Solar2D), the host program that loads these plug-ins, is not served by any
// registry, so this plays its part under Robolectric: it builds the CoronaActivity stand-in, runs a
// Lua file that requires the plug-ins, tells the runtime listeners of the lifecycle, and plays
// Android's alarm service, the permission dialog and Apptutti's proxy application.
// Run it with: mvn test -Dtest=CoronaHost [-Dlua=path/to/main.lua]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Date;

import plugin2.lib.GameAppication;

@RunWith(RobolectricTestRunner.class)
public class CoronaHost {

    /**
     * Builds and shows the CoronaActivity, whose runtime requires the plug-ins; Android's log goes
     * to stdout.
     */
    public static ActivityController<CoronaActivity> start() {
        ShadowLog.stream = System.out;
        return Robolectric.buildActivity(CoronaActivity.class).setup();
    }

    /**
     * Runs the tasks queued on the main looper, so that events reach the Lua listeners.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays Android's alarm service: each scheduled alarm fires once.
     */
    public static void fireAlarms(AlarmManager alarmManager) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            System.out.println("host: the alarm set for " + new Date(alarm.triggerAtTime) + " fires");
            alarm.operation.send();
        }
        idle();
    }

    @Test
    public void main() throws Exception {
        ShadowLog.stream = System.out;
        // Apptutti's proxy application is told of the process start before any activity exists.
        GameAppication application = new GameAppication();
        application.onProxyAttachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        application.onProxyCreate();
        ActivityController<CoronaActivity> controller = start();
        CoronaActivity activity = controller.get();
        CoronaRuntime runtime = activity.getRuntime();

        runtime.getLuaState().getGlobals().loadfile(System.getProperty("lua", "example/main.lua")).call();
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onLoaded(runtime);
            listener.onStarted(runtime);
        }

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("host: the user grants " + Arrays.toString(request.requestedPermissions));
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("host: activity started " + started);
        }
        idle();

        application.onProxyConfigurationChanged(activity.getResources().getConfiguration());

        fireAlarms(activity.getSystemService(AlarmManager.class));
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("host: notification on channel " + notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("host: the user taps it");
            controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        }
        idle();

        application.onTerminate();
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onSuspended(runtime);
            listener.onResumed(runtime);
            listener.onExiting(runtime);
        }
    }
}
