/*
 * Specializes DeviceLog for the RFID_READER type by supplying just its type constant and the
 * string and drawable resource ids used to name and show it; all other behaviour is inherited.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.DeviceType;

public class RfidReaderDevice extends DeviceLog {
    public RfidReaderDevice(Context context) {
        super(context);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RFID_READER;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_rfid_reader;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_rfid_reader_white_24dp;
    }
}
