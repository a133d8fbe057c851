/*
 * Forwards every FCM message Firebase delivers to a handler that the subclass supplies, fetching
 * that handler afresh on each message.
 */
package com.garbelix.wrapper.sdk.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase's messaging service that hands each message to the app's GPCPushMessageHandler.
 */
public abstract class GPCFCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        getGPCPushMessageHandler().handleMessage(remoteMessage);
    }

    protected abstract GPCPushMessageHandler getGPCPushMessageHandler();
}
