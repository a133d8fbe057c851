/*
 * Firebase messaging service that looks up notification resources by name when it is created and
 * hands them to the wrapper's push handler. onCreate finds the small and large icon drawables and,
 * through one indirection, the title string; a lookup yields 0 when the resource is missing, which
 * is only logged. New FCM tokens go to AppsFlyer's uninstall token update. The handler returned by
 * getGPCPushMessageHandler supplies the title, icons, a random notification id and the in-game
 * flag.
 */
package com.garbelix.sdk.unity;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.garbelix.wrapper.sdk.push.GPCFCMMessagingService;
import com.garbelix.wrapper.sdk.push.GPCPushMessageHandler;

import java.util.Random;

public class MyFirebaseMessagingService extends GPCFCMMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    public static final String ACTION_TSH_NOTIFICATION = "ACTION_TSH_NOTIFICATION";

    private int notificationSmallIconResourceId;
    private int notificationLargeIconResourceId;
    private int notificationTitleResourceId;

    /**
     * Public and static, so any code in the process can set it; the handler returns it as its
     * in-game notifications flag.
     */
    public static boolean pushInGameForQa;

    public MyFirebaseMessagingService() {
        super();
        Log.e(TAG,"MyFirebaseMessagingService");
    }

    @Override
    public void onCreate() {
        Log.e(TAG,"MyFirebaseMessagingService onCreate");

        String packageName = getBaseContext().getPackageName();
        Resources resources = getBaseContext().getResources();
        this.notificationSmallIconResourceId = resources.getIdentifier("notification_small_icon", "drawable", packageName);
        this.notificationLargeIconResourceId = resources.getIdentifier("notification_large_icon", "drawable", packageName);
        // Two-step lookup: the string named gpc_sdk_app_name_key holds the name of another string
        // resource, and that resource's id becomes the title. If the first is missing, the title
        // id stays 0.
        int appNameId = resources.getIdentifier("gpc_sdk_app_name_key", "string", packageName);
        if(appNameId == 0)
        {
            Log.e(TAG, "app name resource id no found!");
        }
        else
        {
            String appName = getApplicationContext().getResources().getString(appNameId);
            this.notificationTitleResourceId = resources.getIdentifier(appName, "string", packageName);
        }

        if(this.notificationLargeIconResourceId == 0)
            Log.e(TAG, "notification large resource id no found!");
        if(this.notificationSmallIconResourceId == 0)
            Log.e(TAG, "notification small resource id no found!");
        if(this.notificationTitleResourceId == 0)
            Log.e(TAG, "notification title resource id no found!");
    }

    @Override
    public void onNewToken(String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

    }

    @Override
    protected GPCPushMessageHandler getGPCPushMessageHandler() {
        return new GPCPushMessageHandler(getApplicationContext()) {

            private int randomIntValue(){
                // A new id from 0 to 49999 for each call, so notifications mostly get different
                // ids, though two can draw the same one.
                int randomId = new Random().nextInt(50000);
                Log.i(TAG, "randomIntValue:" + randomId);
                return randomId;
            }

            @Override
            protected String notificationTitle() {
                // Uses the id found in onCreate; if that stayed 0, getString throws
                // Resources.NotFoundException.
                return MyFirebaseMessagingService.this.getApplicationContext().getResources().getString(notificationTitleResourceId);
            }

            @Override
            protected int notificationLargeIcon() {
                return notificationLargeIconResourceId;
            }

            @Override
            protected int notificationSmallIcon() {
                return notificationSmallIconResourceId;
            }

            @Override
            protected int notificationId() {
                return randomIntValue();
            }

            @Override
            protected boolean areNotificationsEnabledInGame() {
                return pushInGameForQa;
            }

            @Override
            protected boolean generateNotification(Context context, String msg, String pushId, String rawData, Class<?> mainActivityClass) {
                return super.generateNotification(context, msg, pushId, rawData, mainActivityClass);
            }
        };
    }
}
