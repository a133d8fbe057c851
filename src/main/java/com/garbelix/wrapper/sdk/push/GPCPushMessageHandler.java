/*
 * Posts an incoming FCM message as a system notification. handleMessage first drops the message
 * when the app's process is in the foreground and the subclass hook says in-game notifications are
 * off. Otherwise it picks the text and push id, turns the whole data map into JSON, and resolves
 * the package's launch activity. generateNotification then builds and posts the notification,
 * filling in the title, icons and id from the abstract hooks. The Context given at construction
 * serves for every service lookup, so one handler can serve many messages.
 */
package com.garbelix.wrapper.sdk.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Turns an FCM message into a notification. The app supplies the title, icons, id and the in-game
 * rule through the hooks.
 */
public abstract class GPCPushMessageHandler {
    private static final String TAG = "GPCPushMessageHandler";
    /**
     * On API 26+ the channel with this id is created again before every post, under the current
     * title as its name. Android leaves an existing channel in place apart from updating its name.
     */
    private static final String CHANNEL_ID = "gpc_push";
    /**
     * Extra keys on the tap intent; the launch activity reads the push id and the raw JSON data
     * under these names.
     */
    public static final String EXTRA_PUSH_ID = "pushId";
    public static final String EXTRA_RAW_DATA = "rawData";

    private final Context context;

    public GPCPushMessageHandler(Context context) {
        this.context = context;
    }

    protected abstract String notificationTitle();

    protected abstract int notificationLargeIcon();

    protected abstract int notificationSmallIcon();

    protected abstract int notificationId();

    protected abstract boolean areNotificationsEnabledInGame();

    public void handleMessage(RemoteMessage remoteMessage) {
        // The hook is only consulted in the foreground, so a backgrounded or cached app always
        // gets the notification.
        if (isAppInForeground() && !areNotificationsEnabledInGame()) {
            Log.i(TAG, "In game, notification not shown");
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Text from the notification payload wins. A data-only message falls back to data
        // "message", for example "Your energy is full", and that value may be null when the key is
        // absent.
        String msg = notification != null && notification.getBody() != null
                ? notification.getBody() : data.get("message");
        // Without a "pushId" data key, the FCM message id is used, so a message built with id
        // "m-1" yields pushId "m-1".
        String pushId = data.containsKey("pushId") ? data.get("pushId") : remoteMessage.getMessageId();
        // Serialises the full data map, so {message=Your energy is full} becomes {"message":"Your
        // energy is full"}.
        String rawData = new JSONObject(data).toString();
        Class<?> mainActivityClass = null;
        // The tap target is whatever activity the launcher intent names. If there is none, or its
        // class fails to load, mainActivityClass stays null and the notification is posted without
        // a tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            try {
                mainActivityClass = Class.forName(launch.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "launch activity not found", e);
            }
        }
        generateNotification(context, msg, pushId, rawData, mainActivityClass);
    }

    /**
     * Finds the process entry named exactly after the package and counts only
     * IMPORTANCE_FOREGROUND as foreground. A null list, or no matching entry, gives false, so the
     * notification is shown.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Always returns true once notify is called; it is protected so a subclass can replace how the
     * notification is built.
     */
    protected boolean generateNotification(Context context, String msg, String pushId, String rawData, Class<?> mainActivityClass) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = notificationTitle();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(notificationSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationLargeIcon()))
                .setAutoCancel(true);
        if (mainActivityClass != null) {
            Intent intent = new Intent(context, mainActivityClass)
                    .putExtra(EXTRA_PUSH_ID, pushId)
                    .putExtra(EXTRA_RAW_DATA, rawData)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, so the extras from the latest push replace the earlier ones.
            // FLAG_IMMUTABLE is required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting under the same id replaces the earlier notification with that id instead of
        // adding another.
        manager.notify(notificationId(), builder.build());
        return true;
    }
}
