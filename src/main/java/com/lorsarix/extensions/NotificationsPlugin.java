/*
 * Schedules local notifications with AlarmManager and posts them when the alarm fires. show and
 * cancel build a broadcast PendingIntent aimed back at this class that carries the message and a
 * tag, and they rely on the Activity passed to the one-argument constructor. When the alarm fires,
 * the system creates the receiver through the no-argument constructor, and onReceive posts a
 * notification that reopens AppActivity unless a stored flag says the app is in the foreground.
 */
package com.lorsarix.extensions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;

public class NotificationsPlugin extends BroadcastReceiver
{
    private static Activity app;

    // Request codes
    public static final int REQUEST_CODE = 0;
    private static final String CHANNEL_ID = "notifications";

    public NotificationsPlugin(Activity a)
    {
        app = a;
    }

    /**
     * Used when the system instantiates the receiver for a broadcast; it leaves the static app
     * unset.
     */
    public NotificationsPlugin() { }

    /**
     * A missing preference counts as foreground, so nothing is posted until something stores false
     * under that key.
     */
    protected boolean isAppInForeground(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(
                "com.stereo7games.syndicate3", Context.MODE_PRIVATE);
        return pref.getBoolean(
                context.getString(com.stereo7games.syndicate3.R.string.app_in_foreground), true);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!isAppInForeground(context))
        {
            // The tag also serves as the notification id, so a newer notification with the same
            // tag replaces one still shown.
            int tag = intent.getIntExtra("tag", 0);
            String message = intent.getStringExtra("message");

            Intent intentToStart = new Intent(context, AppActivity.class);
            intentToStart.setAction(Intent.ACTION_MAIN);
            intentToStart.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so all of them
            // share one PendingIntent that opens the launcher activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, REQUEST_CODE, intentToStart, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = context.getString(com.stereo7games.syndicate3.R.string.app_name);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // Channels exist from Android 8.0 (API 26); creating the same channel id again does
            // not add a second channel, so this runs on every receive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(com.stereo7games.syndicate3.R.drawable.icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            manager.notify(tag, builder.build());
        }
    }

	static public void show(String message, int delay, int tag)
	{
		PendingIntent pendingIntent = getNotificationIntent(message, tag);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Delay is in seconds: a delay of 3600 sets the alarm one hour from now. On newer Android,
		// set lets the system batch alarms, so delivery time is not exact.
		calendar.add(Calendar.SECOND, delay);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	static public void cancel(int tag)
	{
		// The message can be null because extras do not take part in PendingIntent matching; only
		// the target class and the tag used as request code have to match.
		PendingIntent pendingIntent = getNotificationIntent(null, tag);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	static private PendingIntent getNotificationIntent(String message, int tag)
	{
		Intent intent = new Intent(app, NotificationsPlugin.class);
		intent.putExtra("tag", tag);
		intent.putExtra("message", message);
		// The tag is the request code, so each tag is its own PendingIntent and a new alarm
		// replaces the old one. FLAG_UPDATE_CURRENT gives an existing PendingIntent for a tag the
		// new message.
		return PendingIntent.getBroadcast(app, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
