/*
 * Specializes DeviceLog for the FINGERPRINT_SCANNER type by supplying only its type constant and
 * the string and drawable resource ids used to name and show it; everything else is inherited from
 * DeviceLog.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.DeviceType;

public class FingerprintScannerDevice extends DeviceLog {
    public FingerprintScannerDevice(Context context) {
        super(context);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.FINGERPRINT_SCANNER;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_fingerprint_scanner;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_fingerprint_scanner_white_24dp;
    }
}
