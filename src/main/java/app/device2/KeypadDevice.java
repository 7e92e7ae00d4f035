/*
 * Specializes DeviceLog for the KEYPAD type, adding only the type constant and the string and
 * drawable resource ids for its name and icon; everything else is inherited.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.DeviceType;

public class KeypadDevice extends DeviceLog {
    public KeypadDevice(Context context) {
        super(context);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.KEYPAD;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_keypad;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_keypad_white_24dp;
    }
}
