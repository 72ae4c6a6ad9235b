/*
 * Builds and posts a status-bar notification when the alarm broadcast set up by
 * ApplicationMain.scheduleNotification arrives, reading ticker, title and text from the intent
 * extras under the same keys that method writes. Tapping the notification opens ActivityMain, and
 * the notification clears itself after the tap.
 */
package com.ralvevo.themepark;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 로컬 노티피케이션 BroadcastReceiver.
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras posts nothing and the receiver returns quietly.
        if (extras != null) {
            String ticker = extras.getString("noti_ticker");
            String title = extras.getString("noti_title");
            String desc = extras.getString("noti_text");

            Context appContext = context.getApplicationContext();

            Object servObj = appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (servObj != null && servObj instanceof NotificationManager) {
                NotificationManager notifyMgr = (NotificationManager) servObj;

                Notification notify = null;
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // receiver's context rather than from an activity.
                Intent i = new Intent(appContext, ActivityMain.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent =
                        PendingIntent.getActivity(appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                notify = new Notification();
                notify.icon = R.drawable.ic_launcher;
                notify.tickerText = ticker;
                notify.when = System.currentTimeMillis();
                notify.setLatestEventInfo(appContext, title, desc, contentIntent);

                notify.flags |= Notification.FLAG_AUTO_CANCEL;
                notify.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131034496");
                notify.defaults |= Notification.DEFAULT_VIBRATE;
                notify.defaults |= Notification.DEFAULT_LIGHTS;

                // The fixed id 52452 makes each alarm replace the previous notification instead of
                // adding another, and cancelAll in ApplicationMain removes it.
                notifyMgr.notify(52452, notify);
            }
        }
    }
}
