/*
 * Holds no instance state: every method works only from its arguments and the clientVersion
 * constant. createPendingIntent builds on createResolutionIntent and returns null for any error
 * code that has no resolution intent.
 */
package availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import common.IntentFactory;
import flags.PendingIntentFlags;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;

/**
 * Resolves availability error codes into store or wear intents and PendingIntents, and forwards
 * status queries to GooglePlayServicesUtilLight.
 */
public class AvailabilityChecker {
    public static final int clientVersion = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    private static final AvailabilityChecker INSTANCE = new AvailabilityChecker();

    /**
     * Codes 1 and 2 build a details intent carrying four dash-separated parts: gcore_ with
     * clientVersion, the suffix, the caller's package name and its versionCode. Missing parts stay
     * empty but keep their dashes, so a null context with an empty suffix gives gcore_ and the
     * version followed by three dashes. On a wearable without the store these codes yield the wear
     * intent instead; code 3 yields the store intent; every other code yields null.
     */
    public Intent createResolutionIntent(Context context, int errorCode, String suffix) {
        switch (errorCode) {
            case 1:
            case 2:
                if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
                    return IntentFactory.wearIntent();
                }
                StringBuilder packageUri = new StringBuilder();
                packageUri.append("gcore_");
                packageUri.append(clientVersion);
                packageUri.append("-");
                if (!TextUtils.isEmpty(suffix)) {
                    packageUri.append(suffix);
                }
                packageUri.append("-");
                if (context != null) {
                    packageUri.append(context.getPackageName());
                }
                packageUri.append("-");
                if (context != null) {
                    try {
                        // If the package manager cannot find the caller's own package, the version
                        // part is left empty instead of failing.
                        packageUri.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
                return IntentFactory.detailIntent("com.google.android.gms", packageUri.toString());
            case 3:
                return IntentFactory.marketIntent("com.google.android.gms");
        }
        return null;
    }

    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode) {
        // Passes no suffix, so the suffix part of the details string stays empty.
        return createPendingIntent(context, errorCode, requestCode, null);
    }

    public PendingIntent createPendingIntent(Context context, int errorCode, int requestCode, String suffix) {
        Intent resolutionIntent = createResolutionIntent(context, errorCode, suffix);
        if (resolutionIntent == null) {
            return null;
        }
        return PendingIntent.getActivity(context, requestCode, resolutionIntent, PendingIntentFlags.flags | 0x8000000);
    }

    public String getErrorString(int errorCode) {
        return GooglePlayServicesUtilLight.getErrorString(errorCode);
    }

    public int getPlayServicesStatus(Context context) {
        return getVerifiedStatus(context, clientVersion);
    }

    /**
     * The parameter hides the static field of the same name, so the caller chooses the version
     * checked; when the util reports a possible update in progress, 18 is returned whatever status
     * the check gave.
     */
    public int getVerifiedStatus(Context context, int clientVersion) {
        int status = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, clientVersion);
        return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, status) ? 18 : status;
    }

    public boolean isPackageAvailable(Context context, String packageName) {
        return PlayServicesUtil.isPackageAvailable(context, packageName);
    }

    public boolean isUserRecoverableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }

    /**
     * Package-private, so instances can be created only inside this package.
     */
    AvailabilityChecker() {
    }
}
