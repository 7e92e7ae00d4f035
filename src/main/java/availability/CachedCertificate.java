/*
 * Computes certificate bytes lazily through computeBytes and caches them behind a weak reference,
 * recomputing them only after the garbage collector clears the cached array.
 */
package availability;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends CertificateHolder {
    private static final WeakReference EMPTY_REF = new WeakReference<>(null);
    private WeakReference cachedBytes = EMPTY_REF;

    CachedCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getCertificateBytes() {
        byte[] bytes;
        // Locking the instance lets concurrent callers share one computation.
        synchronized (this) {
            bytes = (byte[]) this.cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                this.cachedBytes = new WeakReference(bytes);
            }
        }
        return bytes;
    }

    protected abstract byte[] computeBytes();
}
