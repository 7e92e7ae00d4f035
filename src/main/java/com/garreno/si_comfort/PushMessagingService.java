package com.garreno.si_comfort;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import command.DeviceCommands;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives the devices' push messages and shows each one in PushDialogActivity with its title and
 * text. Notification messages carry them in the notification part, data messages as "title" and
 * "body". The push token goes to the devices that have push switched on.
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

    /**
     * A new token goes to every device of both backends whose push is switched on.
     */
    @Override
    public void onNewToken(String token) {
        Application_SI app = (Application_SI) getApplication();
        for (DeviceManager backend : new DeviceManager[]{app.getLocalBackend(), app.getCloudBackend()}) {
            for (Object device : new ArrayList<Object>(backend.getDevices())) {
                if (((Device) device).isPushEnabled()) {
                    sendPushToken(backend, (Device) device);
                }
            }
        }
    }

    /**
     * Sends the push token with the installation id to the device through the backend.
     */
    static void sendPushToken(DeviceManager client, Device target) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> onPushTokenResult(client, target, tokenTask));
    }

    /**
     * The push token and the installation id are fetched one after the other, because both must go
     * out in a single setPushToken message. If either lookup yields nothing, nothing is sent.
     */
    private static void sendPushToken(DeviceManager client, Device target, Task tokenTask, Task idTask) {
        if (!idTask.isSuccessful()) {
            return;
        }
        if (idTask.getResult() != null) {
            client.sendJson(target, DeviceCommands.paramCommand("setPushToken",
                    "pushtoken", tokenTask.getResult(),
                    "deviceid", idTask.getResult(),
                    "platform", "android",
                    "language", Locale.getDefault().getLanguage()).payload);
        }
    }

    private static void onPushTokenResult(DeviceManager client, Device target, Task tokenTask) {
        if (!tokenTask.isSuccessful()) {
            return;
        }
        if (tokenTask.getResult() != null) {
            FirebaseInstallations.getInstance().getId()
                    .addOnCompleteListener(idTask -> sendPushToken(client, target, tokenTask, idTask));
        }
    }
}
