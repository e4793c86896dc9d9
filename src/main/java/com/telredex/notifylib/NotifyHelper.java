/*
 * Schedules local notifications to appear at a chosen time and lets callers withdraw them by id.
 * The string-taking start overloads turn a delay or epoch time, a drawable name and a hex color
 * into numbers; the int overload builds a Notification with a tap intent; the Notification
 * overload wraps it in a broadcast to NotifyReceiver and hands that to AlarmManager. The default
 * SharedPreferences hold a running counter that supplies each id, plus one key per id marking it
 * pending. cancel removes that key, and NotifyReceiver posts only while the key still exists.
 */
package com.telredex.notifylib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class NotifyHelper {

    public static final String KEY_NOTIFY_ID = "KEY_NOTIFY_ID";
    public static final String KEY_NOTIFICATION = "KEY_NOTIFICATION";
    private static final String PREF_COUNTER = "PREF_COUNTER";


    /**
     * Removing the pending key makes NotifyReceiver skip the alarm when it fires, and the
     * NotificationManager call removes a notification already shown under that id. The id must be
     * a decimal string such as the one start returns, or parseInt throws NumberFormatException.
     */
    public static void cancel(Context context, String id) {

        if (getPrefs(context).contains(KEY_NOTIFY_ID + id))
            getPrefs(context).edit().remove(KEY_NOTIFY_ID + id).apply();

        int counter = Integer.parseInt(id);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(counter);
    }

    /**
     * Turns a relative delay into absolute wall-clock time: seconds "30" at now = 1,000,000 ms
     * gives triggerAt 1,030,000. The color is parsed in base 16, so "FF0000" gives 0xFF0000, while
     * an eight-digit value above 7FFFFFFF exceeds int range and parseInt throws.
     */
    public static String startAfter(Context context, String seconds, String className, Intent intent, String icon, String color, String title, String text) {

        long initialDelay = Long.parseLong(seconds);
        long triggerAt = System.currentTimeMillis() + initialDelay * 1000;

        int iconId = -1;
        if (icon != null && !icon.isEmpty()) {
            iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        }

        int colorValue = Integer.parseInt(color, 16);

        return start(context, triggerAt, className, intent, iconId, colorValue, title, text);
    }

    /**
     * Same conversion as startAfter, except that time is already an epoch-milliseconds string and
     * is passed through unchanged.
     */
    public static String start(Context context, String time, String className, Intent intent, String icon, String color, String title, String text) {

        long triggerAt = Long.parseLong(time);

        int iconId = -1;
        if (icon != null && !icon.isEmpty()) {
            iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        }

        int colorValue = Integer.parseInt(color, 16);

        return start(context, triggerAt, className, intent, iconId, colorValue, title, text);
    }

    public static String start(Context context, long triggerAt, String className, Intent intent, int icon, int color, String title, String text) {

        // If the target activity is already running, the activities above it are cleared and the
        // existing instance receives this intent instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id that start() gives next is the request code, so tap intents that differ only in
        // extras don't share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, getPrefs(context).getInt(PREF_COUNTER, 0) + 1, intent, 0);

        NotificationCompat.Builder notificationBuilder;

        // A negative icon means the caller gave no drawable name, so the library's own default
        // icon is used.
        if (icon < 0)
            icon = R.drawable.ic_default;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On Android O and later a notification needs a channel, so the fixed channel is
            // registered first and its returned id is passed to the builder.
            String channelId = NotifyHelper.createChannel(context, "chanel_05", "chanel", "notify chanel");

            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        notificationBuilder.setSmallIcon(icon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setColor(color)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .setContentText(text);

        return start(context, triggerAt, className, notificationBuilder.build());
    }

    /**
     * The new id is the stored counter plus one, so counter 4 yields id 5 and key
     * "KEY_NOTIFY_ID5". The id serves as the broadcast request code, which gives each alarm its
     * own PendingIntent instead of replacing an earlier one. It is also the notification id the
     * receiver posts under.
     */
    public static String start(Context context, long time, String className, Notification notification) {
        int counter = getPrefs(context).getInt(PREF_COUNTER, 0) + 1;

        Intent alarmIntent = new Intent(context, NotifyReceiver.class);
        alarmIntent.putExtra(NotifyHelper.KEY_NOTIFICATION, notification);
        alarmIntent.putExtra(NotifyHelper.KEY_NOTIFY_ID, counter);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, counter, alarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads time as wall-clock milliseconds and wakes the device. From API 19 on,
        // set lets the system defer delivery somewhat.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

        // The counter is stored only after the alarm is set, and the per-id key written here is
        // what both cancel and NotifyReceiver check.
        getPrefs(context)
                .edit()
                .putInt(PREF_COUNTER, counter)
                .putInt(NotifyHelper.KEY_NOTIFY_ID + counter, counter)
                .apply();

        Log.e("NotifyLib", "Notify Start");

        return Integer.toString(counter);
    }

    /**
     * Sends one copy of the intent to each receiver that PackageManager matches, with the
     * component set explicitly so each copy reaches exactly that receiver.
     */
    private static void sendImplicitBroadcast(Context context, Intent i) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            ComponentName cn =
                    new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name);

            explicit.setComponent(cn);
            context.sendBroadcast(explicit);
        }
    }

    protected static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Creates a default-importance channel with lights and vibration enabled. It returns the same
     * id it was given, so the result can be passed straight to the builder.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createChannel(Context context, String id, String name, String description) {
        // NotificationChannel

        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the channel.
        channel.setDescription(description);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();

        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(channel);

        return id;
    }


    /**
     * Schedules a fixed "Title"/"Text" notification with the default icon ten seconds from now.
     * Its tap intent's request code comes from the same counter that start uses.
     */
    public static String test(Context context, String className, Intent intent) {

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, getPrefs(context).getInt(PREF_COUNTER, 0) + 1, intent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_default)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setColor(0xFFFFB400)
                .setContentTitle("Title")
                .setContentText("Text");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 10);

        return start(context, cal.getTimeInMillis(), className, notificationBuilder.build());
    }

}
