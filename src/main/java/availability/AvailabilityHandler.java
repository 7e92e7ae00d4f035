/*
 * Handles message 1 by asking GoogleApiAvailability for the Play services status and posting its
 * error notification when that status is user-resolvable; any other message is only logged as a
 * warning.
 */
package availability;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

final class AvailabilityHandler extends Handler {
    final GoogleApiAvailability availability;
    private final Context appContext;

    public AvailabilityHandler(GoogleApiAvailability availability, Context context) {
        // Binds to the constructing thread's looper, or to the main looper when that thread has
        // none, so messages always have a looper to run on.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.availability = availability;
        // Keeps only the application context, so the handler holds no reference to a passed-in
        // activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                int status = availability.isGooglePlayServicesAvailable(this.appContext);
                if (availability.isUserResolvableError(status)) {
                    availability.showErrorNotification(this.appContext, status);
                }
                break;
            default:
                Log.w("GoogleApiAvailability", new StringBuilder(50).append("Don't know how to handle this message: ").append(msg.what).toString());
                break;
        }
    }
}
