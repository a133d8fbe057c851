/*
 * Tests MyFirebaseMessagingService under Robolectric. A new FCM token must end up in AppsFlyer's
 * preferences. A message received while the app is in the background must post a notification with
 * the app's title, icons and a tap intent. In the foreground, posting depends on the static
 * pushInGameForQa flag. setAppImportance fakes the process list that the handler's foreground
 * check reads.
 */
package com.garbelix.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * A data-only message, so the text comes from data "message" and the push id falls back to the
     * message id "m-1".
     */
    private final RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
            .setMessageId("m-1").addData("message", "Your energy is full").build();

    /**
     * Installs a single process entry named after the package, the only entry the foreground check
     * matches on.
     */
    private void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void newTokenGoesToAppsFlyerAsUninstallToken() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        String stored = app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                .getString("afUninstallToken", "");
        // Checks only that the stored value contains the token, not that it equals it.
        assertTrue(stored, stored.contains("fcm-token-1"));
    }

    @Test
    public void messagePostsNotificationThatOpensLaunchActivity() {
        // A cached process does not count as foreground, so the in-game flag is never consulted
        // here.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        ComponentName launcher = new ComponentName(app, android.app.Activity.class);
        // Registers an activity with a MAIN/LAUNCHER filter so that the handler's launch-intent
        // lookup resolves. Without it the notification would have no contentIntent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        StatusBarNotification posted = shadowOf(notifications).getActiveNotifications()[0];
        Notification notification = posted.getNotification();
        assertEquals("Garbelix", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("notification_small_icon", "drawable",
                app.getPackageName()), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Only a range is asserted for the notification id: 0 up to 49999.
        assertTrue(posted.getId() >= 0 && posted.getId() < 50000);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        assertEquals("m-1", tap.getStringExtra("pushId"));
        // rawData carries the JSON of the whole data map.
        assertEquals("{\"message\":\"Your energy is full\"}", tap.getStringExtra("rawData"));
    }

    @Test
    public void inGameMessagePostsOnlyWhenPushInGameForQa() {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The flag is static, so it is set explicitly here rather than relying on its state from
        // another test.
        MyFirebaseMessagingService.pushInGameForQa = false;
        service.onMessageReceived(message);
        // Foreground with the flag off: the message is dropped and nothing is posted.
        assertEquals(0, shadowOf(notifications).size());

        MyFirebaseMessagingService.pushInGameForQa = true;
        service.onMessageReceived(message);
        // Foreground with the flag on: exactly one notification is posted.
        assertEquals(1, shadowOf(notifications).size());
    }
}
