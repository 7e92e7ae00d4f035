/*
 * Keeps two counts in one long: each unconfined use adds 2^32 and lands in the upper 32 bits, and
 * each other use adds 1 in the lower bits. isUnconfined reads the upper part.
 */
package app.coroutines;

public abstract class EventLoop extends CoroutineDispatcher {

    private boolean unconfinedFlag;
    private long useCount;


    private final long useCountDelta(boolean unconfined) {
        // One unconfined use plus two plain uses give 4294967296 + 2 = 4294967298.
        return unconfined ? 4294967296L : 1L;
    }

    // Bit 0 of the mask selects the default value false for the argument
    public static void incrementUseCountDefault(EventLoop eventLoop, boolean unconfined, int mask, Object marker) {
        // A non-null marker means a super call, which this default-argument bridge rejects.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: incrementUseCount");
        }
        eventLoop.incrementUseCount((mask & 1) != 0 ? false : unconfined);
    }

    public final boolean isUnconfined() {
        // Three plain uses give 3, which is below 4294967296, so the result is false; a single
        // unconfined use reaches the threshold and makes it true.
        return useCount >= useCountDelta(true);
    }

    public final void incrementUseCount(boolean unconfined) {
        useCount += useCountDelta(unconfined);
        if (!unconfined) {
            unconfinedFlag = true;
        }
    }

    public final boolean isEmpty() {
        return false;
    }

    protected long getMaxUseCount() {
        return Long.MAX_VALUE;
    }
}
