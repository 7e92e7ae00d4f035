package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

/**
 * Generic device. Its alternate icon, colour and title ids match the fallback ids ChannelDevice uses
 * for unknown variants.
 */
public class BasicDevice extends Device {

    public BasicDevice(Context context, String deviceId, String ipAddress, int port, String deviceName, int action, int deviceState, Device.ConnectionInfo deviceOptions) {
        super(context, deviceId, ipAddress, port, deviceName, action, deviceState, deviceOptions);
    }

    @Override
    public int getImageRes() {
        return 2131230992;
    }

    @Override
    public int getColorRes() {
        return 2131099812;
    }

    @Override
    public int type_name() {
        return 2131821721;
    }
}
