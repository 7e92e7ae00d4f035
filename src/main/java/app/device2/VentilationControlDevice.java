/*
 * Represents the VENTILATION_CONTROL type as an AcsDevice with no fields of its own, supplying its
 * type constant and name and icon resource ids, and overriding isRequired to report true.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class VentilationControlDevice extends AcsDevice {
    public VentilationControlDevice(Context context) {
        super(context);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.VENTILATION_CONTROL;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_ventilation_control;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_ventilation_control_white_24dp;
    }

    /**
     * Answers true unconditionally; the other device classes here leave isRequired to AcsDevice.
     */
    @Override
    public boolean isRequired() {
        return true;
    }
}
