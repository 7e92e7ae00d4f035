package com.garreno.si_comfort;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the devices' push messages and shows each one in PushDialogActivity with its title and
 * text. Notification messages carry them in the notification part, data messages as "title" and
 * "body".
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title = message.getData().get("title");
        String text = message.getData().get("body");
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            text = message.getNotification().getBody();
        }

        PushDialogActivity.titleKey = "title";
        PushDialogActivity.messageKey = "message";
        Intent intent = new Intent(this, PushDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PushDialogActivity.titleKey, title);
        intent.putExtra(PushDialogActivity.messageKey, text);
        startActivity(intent);
    }
}
