/*
 * Uses no assertions and only prints what each step produced. The Robolectric activity must be set
 * as UnityPlayer.currentActivity before the native utils or fetchToken are called. GlobalToast
 * must be initialised before show. The sign-in flow must be advanced by hand, because Robolectric
 * only records started activities. The FCM part forces pushInGameForQa on so that the notification
 * is posted whatever the foreground state.
 */
package com.garbelix.sdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/**
 * The start: plays the Unity game that loads the plug-in, calls each entry point as Unity does and
 * prints what came of it. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come first, since showToast, openBrowser and fetchToken all work through this
        // activity.
        UnityPlayer.currentActivity = game;

        GPCNativeUtils.showToast("Welcome back!");
        // Flushes main-thread work so the toast text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showToast -> toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        GPCNativeUtils.openBrowser("https://example.com/news");
        Intent browser = shadowOf(game).getNextStartedActivity();
        System.out.println("openBrowser -> started " + browser.getAction() + " " + browser.getDataString());

        // Without init, show would display nothing (see GlobalToastTest).
        GlobalToast.sharedInstance().init(app);
        GlobalToast.sharedInstance().show("Saved");
        System.out.println("GlobalToast -> toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        GetGoogleAccountTokenProxyActivity.fetchToken((resultCode, token) ->
                System.out.println("fetchToken -> listener got resultCode " + resultCode + ", token " + token));
        // fetchToken only records the start request, so the proxy is built from that intent by
        // hand.
        Intent proxyIntent = shadowOf(game).getNextStartedActivityForResult().intent;
        System.out.println("fetchToken -> started " + proxyIntent);
        Activity proxy = Robolectric.buildActivity(GetGoogleAccountTokenProxyActivity.class, proxyIntent).setup().get();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        System.out.println("proxy -> started Google sign-in " + signIn);
        // Google's sign-in screen, a service not run here, answers with a signed-in account.
        Intent answer = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa("42", "id-token-from-google",
                        "player@example.com", null, null, null, null, 0L, "42", new HashSet<>()));
        // The listener prints once the proxy has handled this answer, which carries an id token.
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, answer);

        // Firebase creates the service from the manifest, then hands it messages and new tokens.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Set to true so the message is posted even if the game counts as the foreground app.
        MyFirebaseMessagingService.pushInGameForQa = true;
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setMessageId("m-1").addData("message", "Your energy is full").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) assumes this is the only notification posted during the run.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("FCM message -> notification \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\": \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
        service.onNewToken("fcm-token-1");
        // Prints null if nothing was stored under afUninstallToken.
        System.out.println("new FCM token -> AppsFlyer holds " + app.getSharedPreferences("appsflyer-data",
                Context.MODE_PRIVATE).getString("afUninstallToken", null));
    }
}
