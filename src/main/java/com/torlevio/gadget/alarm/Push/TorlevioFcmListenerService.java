/*
 * Forwards each incoming Firebase Cloud Messaging message to the notification handler, which posts
 * a notification from its data.
 */
package com.torlevio.gadget.alarm.Push;

import com.torlevio.gadget.alarm.Notifications.ServerGeneratedNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class TorlevioFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ServerGeneratedNotification.handleNotification(getApplicationContext(), remoteMessage);
    }
}
