/*
 * Handles the alarm broadcasts scheduled by NotifyHelper.start and posts the Notification they
 * carry under their id. Intents without a notification extra, or whose id no longer has its
 * pending key because of cancel, are ignored.
 */
package com.telredex.notifylib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null)
            return;

        if (!intent.hasExtra(NotifyHelper.KEY_NOTIFICATION))
            return;

        // A missing id yields -1, and start never writes the key "KEY_NOTIFY_ID-1", so such an
        // intent returns at the check below.
        int counter = intent.getIntExtra(NotifyHelper.KEY_NOTIFY_ID, -1);
        Log.i("NotifyLib", "onReceive " + counter);

        if (!NotifyHelper.getPrefs(context).contains(NotifyHelper.KEY_NOTIFY_ID + counter)) {
            Log.i("NotifyLib", "was canceled " + counter);
            return;
        }

        // The key is removed before posting, so a repeated delivery of the same broadcast finds no
        // key and posts nothing.
        NotifyHelper.getPrefs(context).edit().remove(NotifyHelper.KEY_NOTIFY_ID + counter).apply();

        Notification notification = intent.getParcelableExtra(NotifyHelper.KEY_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notification != null)
            notificationManager.notify(counter, notification);

    }

}
