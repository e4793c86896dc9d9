/*
 * Exercises NotifyHelper under Robolectric by scheduling notifications and checking what gets
 * posted. Each test schedules through a helper call, then finds the resulting alarm by matching
 * its notify-id extra against the returned id. It fires that alarm by sending its PendingIntent
 * and draining the main looper so the receiver runs, then reads the posted notification back from
 * the shadow NotificationManager under the same numeric id. The ids given to alarm and fire must
 * parse as ints, and fire returns null when nothing was posted.
 */
package com.telredex.notifylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotifyHelperTest {

    /**
     * The Robolectric application backs every system service used here, so alarms and
     * notifications from one test are read back through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);

    private ScheduledAlarm alarm(String id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Application.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The default of -1 means an alarm whose intent lacks the id extra never matches; a
            // non-numeric id throws NumberFormatException here.
            if (intent.getIntExtra(NotifyHelper.KEY_NOTIFY_ID, -1) == Integer.parseInt(id))
                return alarm;
        }
        // Throwing instead of returning null makes a test fail at the lookup when no alarm carries
        // that id.
        throw new AssertionError("no alarm " + id);
    }

    /** Fires the alarm as the system would: its broadcast goes to the manifest's receiver. */
    private Notification fire(String id) throws Exception {
        alarm(id).operation.send();
        // Sending only queues the broadcast; idling the main looper runs the receiver before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notificationManager).getNotification(Integer.parseInt(id));
    }

    private Intent tap() {
        return new Intent("com.telredex.notifylib.OPEN");
    }

    @Test
    public void startAfterSetsAlarmSecondsAheadAndPostsTheNotification() throws Exception {
        // Current time is read on both sides of the call, so the expected trigger is a window:
        // before + 30000 to after + 30000 ms.
        long before = System.currentTimeMillis();
        String id = NotifyHelper.startAfter(context, "30", "Main", tap().putExtra("n", 1), "", "FFB400", "Hello", "World");
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarm(id);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000 && alarm.getTriggerAtMs() <= after + 30_000);

        Notification notification = fire(id);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f060018, notification.getSmallIcon().getResId());
        // "FFB400" parses to 0xFFB400; the platform makes the colour opaque.
        assertEquals(0xFFFFB400, notification.color);
        assertEquals("chanel_05", notification.getChannelId());
        assertEquals("com.telredex.notifylib.OPEN",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());

        // A second tap intent that differs only in extras keeps its own extras, and so does the first.
        String next = NotifyHelper.startAfter(context, "30", "Main", tap().putExtra("n", 2), "", "FFB400", "Hello", "Again");
        assertEquals(2, shadowOf(fire(next).contentIntent).getSavedIntent().getIntExtra("n", 0));
        // This checks the first notification's content intent after the second one was scheduled.
        assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("n", 0));
    }

    @Test
    public void startAtTimeSetsThatTimeAndFindsTheNamedIcon() throws Exception {
        // Here the time is absolute epoch milliseconds and the icon is given by drawable name.
        String id = NotifyHelper.start(context, "1900000000000", "Main", tap(), "ic_default", "00FF00", "At", "Time");

        assertEquals(1900000000000L, alarm(id).getTriggerAtMs());
        Notification notification = fire(id);
        assertEquals(R.drawable.ic_default, notification.getSmallIcon().getResId());
    }

    @Test
    public void readyNotificationsGetRisingIdsAndAlarmsOfTheirOwn() {
        // One Notification instance is scheduled twice; ids start at "1" and each call gets its
        // own alarm.
        Notification ready = new Notification();
        assertEquals("1", NotifyHelper.start(context, 1000L, "Main", ready));
        assertEquals("2", NotifyHelper.start(context, 2000L, "Main", ready));

        assertEquals(1000L, alarm("1").getTriggerAtMs());
        assertEquals(2000L, alarm("2").getTriggerAtMs());
    }

    @Test
    public void receiverPostsOnceAndIgnoresAnIntentWithoutNotification() throws Exception {
        String id = NotifyHelper.start(context, 1000L, "Main", new Notification());

        // The broadcast carries id 1 but no notification, so nothing is posted.
        context.sendBroadcast(new Intent(context, NotifyReceiver.class).putExtra(NotifyHelper.KEY_NOTIFY_ID, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager).size());

        assertNotNull(fire(id));
        notificationManager.cancelAll();
        // Firing the same alarm again after cancelAll posts nothing, so the receiver posts only
        // once per alarm.
        assertNull(fire(id));
    }

    @Test
    public void cancelStopsAPendingAlarmAndRemovesAShownOne() throws Exception {
        String pending = NotifyHelper.start(context, 1000L, "Main", new Notification());
        String shown = NotifyHelper.start(context, 2000L, "Main", new Notification());

        NotifyHelper.cancel(context, pending);
        // Firing an id cancelled before its time posts nothing.
        assertNull(fire(pending));

        assertNotNull(fire(shown));
        NotifyHelper.cancel(context, shown);
        assertEquals(0, shadowOf(notificationManager).size());

        // A non-numeric id fails with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> NotifyHelper.cancel(context, "abc"));
    }

    @Test
    public void colourAbove7FFFFFFFIsRefused() {
        // FFFFB400 is 4294947840, above 7FFFFFFF (2147483647), the largest signed int, so the
        // colour is refused; the six-digit FFB400 used elsewhere fits.
        assertThrows(NumberFormatException.class,
                () -> NotifyHelper.startAfter(context, "30", "Main", tap(), "", "FFFFB400", "T", "T"));
    }

    @Test
    public void createChannelRegistersTheChannel() {
        // createChannel returns the channel id it was given.
        assertEquals("news", NotifyHelper.createChannel(context, "news", "News", "Daily news"));

        NotificationChannel channel = notificationManager.getNotificationChannel("news");
        assertEquals("News", channel.getName());
        assertEquals("Daily news", channel.getDescription());
    }

    @Test
    public void sampleSchedulesTitleAndTextTenSecondsAhead() throws Exception {
        long before = System.currentTimeMillis();
        String id = NotifyHelper.test(context, "Main", tap());

        // The sample call schedules about 10 seconds ahead; the 9000 to 11000 ms window allows for
        // timing slack.
        long delay = alarm(id).getTriggerAtMs() - before;
        assertTrue(delay >= 9_000 && delay <= 11_000);
        Notification notification = fire(id);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
