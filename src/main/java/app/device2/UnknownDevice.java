/*
 * Represents the UNKNOWN_TYPE constant as an AcsDevice with no fields of its own, supplying only
 * the type and the string and drawable resource ids for its name and icon; everything else is
 * inherited.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class UnknownDevice extends AcsDevice {
    public UnknownDevice(Context context) {
        super(context);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.UNKNOWN_TYPE;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_unknown;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_unknown_white_24dp;
    }
}
