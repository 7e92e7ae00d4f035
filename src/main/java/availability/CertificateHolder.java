package availability;

import android.os.RemoteException;
import android.util.Log;

import common.ICertificate;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import common.RemoteStub;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class CertificateHolder extends RemoteStub {
    private final int hash;

    protected CertificateHolder(byte[] sigbytes) {
        // Exactly 25 bytes are required. The hash is taken from these bytes once and never
        // changes.
        Preconditions.checkArgument(sigbytes.length == 25);
        this.hash = Arrays.hashCode(sigbytes);
    }

    protected static byte[] getBytesLatin1(String value) {
        try {
            // ISO-8859-1 support is required of every Java runtime, so this catch should not be
            // reached.
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final IObjectWrapper asObjectWrapper() {
        return ObjectWrapper.wrap(getCertificateBytes());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof ICertificate)) {
            try {
                ICertificate certificate = (ICertificate) obj;
                // The stored hash is compared first as a cheap filter; a subclass must make
                // getCertificateBytes consistent with the bytes passed to the constructor.
                if (certificate.getHash() != hashCode()) {
                    return false;
                }
                IObjectWrapper otherWrapper = certificate.asObjectWrapper();
                if (otherWrapper == null) {
                    return false;
                }
                return Arrays.equals(getCertificateBytes(), (byte[]) ObjectWrapper.unwrap(otherWrapper));
            } catch (RemoteException e) {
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
    public final int getHash() {
        return this.hash;
    }

    abstract byte[] getCertificateBytes();
}
