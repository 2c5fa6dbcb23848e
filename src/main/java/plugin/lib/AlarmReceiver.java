/*
 * Schedules one daily local notification from Lua and posts it when the alarm fires. Lua calls
 * scheduleNotification through the wrapper from getNamedClass. That method makes sure the channel
 * exists, builds the notification and packs it into a broadcast intent aimed at this receiver. It
 * then arms a repeating alarm, first cancelling the alarm held in the static prevPendingIntent.
 * When the alarm fires, onReceive reads the notification back out of the intent and posts it,
 * using the extra keys held in the static NOTIFICATION_ID and NOTIFICATION fields.
 */
package plugin.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";
    /**
     * Last broadcast PendingIntent scheduled, cancelled by the next scheduleNotification call; as
     * a static field it is null again after the process restarts.
     */
    public static PendingIntent prevPendingIntent = null;

    public static AlarmReceiver alarmReceiver = null;

    /**
     * On API 26 and later, this must run before anything is posted to the channel id used in
     * scheduleNotification(LuaState), or those notifications are not shown.
     */
    public static void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = "DrawNGuess";
            String name = appName + "APP";
            String description = "For local notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The first argument is the channel id. It must equal the channel id given to the
            // builder in scheduleNotification(LuaState).
            NotificationChannel channel = new NotificationChannel(appName, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = CoronaEnvironment.getCoronaActivity().getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists is allowed, so it can run before every
            // schedule, and an existing channel keeps its importance.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static AlarmReceiver getInstance() {
        if( alarmReceiver == null ) {
            alarmReceiver = new AlarmReceiver();
        }
        return alarmReceiver;
    }

    public NamedJavaFunction getNamedClass() {
        return new ScheduleNotificationWrapper();
    }

    /**
     * Reads message, title, hour and minute from Lua arguments 1 to 4, where checkString and
     * checkInteger raise a Lua error on a missing or mistyped argument, and returns 0 so the Lua
     * call yields nothing.
     */
    public int scheduleNotification(LuaState L) {
        String message = L.checkString(1);
        String title = L.checkString(2);
        int hour = L.checkInteger(3);
        int minute = L.checkInteger(4);
        createNotificationChannel();
        System.out.println("scheduling for hour ");
        System.out.println(hour);
        System.out.println(minute);
        Context context = CoronaEnvironment.getApplicationContext();
        // Notification Channel id.
        String channelId = "DrawNGuess";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.corona)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent intentNotification = new Intent(context, CoronaActivity.class);
        int notifyId = 100;
        PendingIntent contextIntent = PendingIntent.getActivity(context, notifyId, intentNotification, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contextIntent);

        // Notification
        Notification notification = builder.build();
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, notifyId);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, notification);

        // Request code 100 and the same target class make every call build an equal PendingIntent,
        // so FLAG_CANCEL_CURRENT voids the earlier one before this one replaces it.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, notifyId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling the stored alarm first leaves only one daily alarm armed.
        if(AlarmReceiver.prevPendingIntent!= null && alarmManager != null) {
            alarmManager.cancel(AlarmReceiver.prevPendingIntent);
            AlarmReceiver.prevPendingIntent = null;
        }

        // Set Notification Time
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Interval
        AlarmReceiver.prevPendingIntent = alarmPendingIntent;
        // A time already past today moves to tomorrow: at 14:30 with hour 9 and minute 0, the
        // trigger 09:00 today becomes 09:00 tomorrow, while hour 18 stays at 18:00 today.
        if( System.currentTimeMillis() > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        }

        // Set repeating task
        if (alarmManager != null) {
            // RTC_WAKEUP fires at wall-clock time even while the device sleeps, then repeats every
            // 24 hours from the first trigger.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmPendingIntent);
        }
        return 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(AlarmReceiver.NOTIFICATION);
        // Falls back to id 0 when the intent carries no id extra.
        int notificationId = intent.getIntExtra(AlarmReceiver.NOTIFICATION_ID, 0);
        if( notificationManager != null ) {
            try {
                // Removes whatever is showing under id 100 before posting, and any exception from
                // either call is swallowed.
                notificationManager.cancel(100);
                notificationManager.notify(notificationId , notification);
            } catch (Exception ignored){}
        }
    }

    /**
     * Exposed to Lua as scheduleNotification and forwards to scheduleNotification(LuaState).
     */
    class ScheduleNotificationWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "scheduleNotification";
        }

        @Override
        public int invoke(LuaState L) {
            return scheduleNotification(L);
        }
    }
}
