/*
 * Stand-in for Firebase Cloud Messaging's servers and the Play services client that passes their
 * messages on, which can't be reached here: it hands a data message to the app's messaging service
 * in the form the client delivers it (a com.google.android.c2dm.intent.RECEIVE intent whose extras
 * are the message's data). Used by whatever plays the host (tests, the start example).
 */
package standin;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public final class PushServer {

    private PushServer() {
    }

    public static void send(FirebaseMessagingService service, String title, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("google.message_id", UUID.randomUUID().toString());
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        service.handleIntent(intent);
    }
}
