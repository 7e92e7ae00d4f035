/*
 * Base for certificate values identified by the hash of a 25-byte array given at construction.
 * Comparison with any zzz instance checks that hash first, then the full byte content from
 * getCertificateBytes; zzd exposes those bytes wrapped for the other side.
 */
package availability;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzy;
import com.google.android.gms.common.internal.zzz;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHolder extends zzy {
    private final int hash;

    protected CertificateHolder(byte[] sigbytes) {
        // Any array whose length is not exactly 25 makes checkArgument throw; the bytes are hashed
        // here and not stored.
        Preconditions.checkArgument(sigbytes.length == 25);
        this.hash = Arrays.hashCode(sigbytes);
    }

    protected static byte[] getBytesLatin1(String value) {
        try {
            // Every Java platform must support ISO-8859-1, so this exception cannot occur and is
            // rethrown as an AssertionError.
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final IObjectWrapper zzd() {
        return ObjectWrapper.wrap(getCertificateBytes());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof zzz)) {
            try {
                zzz certificate = (zzz) obj;
                // The hash comparison rejects most unequal certificates before the remote byte
                // fetch.
                if (certificate.zzc() != hashCode()) {
                    return false;
                }
                IObjectWrapper otherWrapper = certificate.zzd();
                if (otherWrapper == null) {
                    return false;
                }
                return Arrays.equals(getCertificateBytes(), (byte[]) ObjectWrapper.unwrap(otherWrapper));
            } catch (RemoteException e) {
                // A failed remote call is logged and counts as not equal.
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final int zzc() {
        return this.hash;
    }

    abstract byte[] getCertificateBytes();
}
