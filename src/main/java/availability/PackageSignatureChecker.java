/*
 * Checks whether a package's single signing certificate matches the known genuine signatures, and
 * provides a lazily created shared instance that holds the application context.
 */
package availability;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;

public class PackageSignatureChecker {
    private final Context appContext;
    private static PackageSignatureChecker instance;

    public PackageSignatureChecker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static PackageSignatureChecker getInstance(Context context) {
        Preconditions.checkNotNull(context);
        // The class lock ensures this path creates one instance and runs
        // ContextInitializer.initialize before storing it.
        synchronized (PackageSignatureChecker.class) {
            if (instance == null) {
                ContextInitializer.initialize(context);
                instance = new PackageSignatureChecker(context);
            }
        }
        return instance;
    }

    static final CertificateHolder matchSignature(PackageInfo packageInfo, CertificateHolder... signatures) {
        if (packageInfo.signatures == null) {
            return null;
        }
        // Any count other than one, zero included, is rejected with the same warning.
        if (packageInfo.signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        // Each candidate's equals compares its hash and bytes with this wrapper, and the first
        // match is returned.
        SignatureBytes packageSignatureBytes = new SignatureBytes(packageInfo.signatures[0].toByteArray());
        for (int i = 0; i < signatures.length; i++) {
            if (signatures[i].equals(packageSignatureBytes)) {
                return signatures[i];
            }
        }
        return null;
    }

    public static final boolean isGoogleSignedPackage(PackageInfo packageInfo, boolean requireGoogleFlags) {
        // Passes unchanged for any package other than the store and services packages; for those
        // two it becomes whether applicationInfo.flags has any bit of mask 129 set.
        boolean hasGoogleFlags = requireGoogleFlags;
        if (hasGoogleFlags && packageInfo != null) {
            if ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName)) {
                hasGoogleFlags = packageInfo.applicationInfo != null && (packageInfo.applicationInfo.flags & 129) != 0;
            }
        }
        // A true flag result checks every genuine signature, a false one only the first, so
        // requireGoogleFlags false tests against genuine[0] alone; null packageInfo or missing
        // signatures give false.
        return packageInfo != null && packageInfo.signatures != null && (hasGoogleFlags ? matchSignature(packageInfo, KnownSignatures.genuine) : matchSignature(packageInfo, KnownSignatures.genuine[0])) != null;
    }
}
