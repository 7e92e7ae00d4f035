// Stand-in for the token part of Firebase Cloud Messaging: the real getToken asks Google's servers,
// which can't be reached here. It hands out one token per app process, made on this machine.
// The served firebase-messaging AAR still provides FirebaseMessagingService and RemoteMessage.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
