/*
 * Tests the first plug-in module through Lua, with each test starting a fresh host from
 * LuaTestBase. It covers the setters' return values, how logEvent turns a Lua table into a Bundle,
 * argument errors, and the single daily alarm that scheduleNotification sets and that posts a
 * notification when fired. Bundle contents are read through a Robolectric shadow that records the
 * last Bundle constructed.
 */
package plugin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import org.junit.Test;
import org.luaj.vm2.Varargs;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

import host.CoronaHost;
import host.LuaTestBase;

/**
 * Installing BundleRecorder for the class routes every Bundle built during these tests through it,
 * including any the plug-in makes.
 */
@Config(shadows = LibTest.BundleRecorder.class)
public class LibTest extends LuaTestBase {
    /**
     * Keeps the last Bundle made, so that the one logEvent fills can be read.
     */
    @Implements(Bundle.class)
    public static class BundleRecorder {
        /**
         * Static and overwritten on every construction, so it holds whichever Bundle was made most
         * recently and must be read straight after the call that builds the wanted one.
         */
        static Bundle last;
        /**
         * Robolectric injects the Bundle instance this shadow belongs to.
         */
        @RealObject
        Bundle bundle;

        /**
         * Replaces Bundle's no-argument constructor. invokeConstructor then runs the real one,
         * without which the recorded Bundle would never be initialised.
         */
        @Implementation
        protected void __constructor__() {
            last = bundle;
            Shadow.invokeConstructor(Bundle.class, bundle);
        }
    }

    private AlarmManager alarmManager() {
        return activity.getSystemService(AlarmManager.class);
    }

    @Test
    public void initReturnsTrueAndTheOthersReturnNothing() {
        // select('#', ...) counts a call's results, so a summed count of 0 means none of the three
        // setters returns anything, while init must return the boolean true.
        Varargs results = lua("local lib = require 'plugin.lib'\n"
                + "return lib.init(), select('#', lib.setUserProperties('plan', 'free')),"
                + " select('#', lib.setUserId('u1')), select('#', lib.setCurrentScreen('menu', 'Menu'))");
        assertTrue(results.arg(1).checkboolean());
        assertEquals(0, results.arg(2).toint() + results.arg(3).toint() + results.arg(4).toint());
    }

    @Test
    public void logEventReadsTheTableIntoABundle() {
        // Expected mapping: the integral 3 becomes Long 3, 2.5 stays Double, the numeric string
        // '12' becomes Long 12, strings and booleans keep their types, and the positional 'first'
        // at index 1 is kept.
        lua("require('plugin.lib').logEvent('level_up', {whole = 3, fraction = 2.5, digits = '12', word = 'fox',"
                + " won = true, nested = {}, 'first'})");
        Bundle bundle = BundleRecorder.last;
        assertEquals(3L, bundle.get("whole"));
        assertEquals(2.5, bundle.get("fraction"));
        assertEquals(12L, bundle.get("digits"));
        assertEquals("fox", bundle.get("word"));
        assertEquals(true, bundle.get("won"));
        // The array element is keyed by its index written as a double, '1.0', not '1'.
        assertEquals("first", bundle.get("1.0"));
        // Seven fields were passed but only six are expected, so the empty nested table must be
        // left out.
        assertEquals(6, bundle.size());
    }

    @Test
    public void badArgumentsRaiseLuaErrors() {
        // Each pcall must fail: a non-table parameter table, a table where the event name belongs,
        // and scheduleNotification without hour and minute. A failing assert raises inside lua and
        // fails the test.
        lua("local lib = require 'plugin.lib'\n"
                + "assert(not pcall(lib.logEvent, 'level_up', 'not a table'))\n"
                + "assert(not pcall(lib.logEvent, {}, {}))\n"
                + "assert(not pcall(lib.scheduleNotification, 'message', 'title'))");
    }

    @Test
    public void aSecondScheduleReplacesTheFirstAndTheAlarmPostsTheNotification() throws Exception {
        lua("local lib = require 'plugin.lib'\n"
                + "lib.scheduleNotification('first text', 'First', 9, 30)\n"
                + "lib.scheduleNotification('second text', 'Second', 18, 45)");
        List<ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // One alarm after two calls means the second schedule replaced the first. RTC_WAKEUP with
        // INTERVAL_DAY is a wall-clock alarm repeating daily.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);

        // fireAlarms sends each alarm's PendingIntent and then idles the main looper, so the
        // notification is posted before the checks below.
        CoronaHost.fireAlarms(alarmManager());
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("DrawNGuess"));
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("DrawNGuess", notification.getChannelId());
        // Title and text come from the second call, confirming the replacement carried the new
        // content.
        assertEquals("Second", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("second text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * The first alarm is at the next occurrence of the time: today while it is ahead, else tomorrow.
     */
    @Test
    public void theAlarmIsAtTheNextOccurrenceOfTheTime() {
        // Runs twice. With now at 14:20, -1 asks for 13:20, which must land tomorrow, about 23
        // hours ahead, and +1 asks for 15:20, which must land today.
        for (int hours : new int[]{-1, 1}) {
            long now = System.currentTimeMillis();
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(now + hours * AlarmManager.INTERVAL_HOUR);
            int hour = time.get(Calendar.HOUR_OF_DAY);
            int minute = time.get(Calendar.MINUTE);
            lua("require('plugin.lib').scheduleNotification('text', 'title', " + hour + ", " + minute + ")");
            // get(0) relies on the earlier pass's alarm having been replaced, not added to.
            long at = shadowOf(alarmManager()).getScheduledAlarms().get(0).triggerAtTime;
            assertTrue(at > now && at <= now + AlarmManager.INTERVAL_DAY);
            time.setTimeInMillis(at);
            // Compares minutes of the day, so the seconds dropped from the request do not matter.
            assertEquals(hour * 60 + minute, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
        }
    }

    @Test
    public void logEvent1PrintsAndReturnsZero() {
        // Calls the Java method directly rather than through Lua.
        assertEquals(0, new LuaLoader().logEvent1("x"));
    }
}
