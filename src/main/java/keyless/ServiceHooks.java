package keyless;

/**
 * Callbacks of the application's beacon monitoring to the keyless service.
 */
public interface ServiceHooks {
    /**
     * Scanning in the region ran out (180 s) before the lock was close enough to connect.
     */
    void onScanTimeout();

    /**
     * The phone left the beacon region.
     */
    void onRegionExit();
}
