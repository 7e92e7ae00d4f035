/*
 * A concrete EnOcean sensor that fixes its variant at 2 and returns constant resource ids. Its
 * icon and its image use the same resource.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

public class EnOceanSensor extends EnOceanDevice {

    public EnOceanSensor(Context context, String str, String str2, int id, String host, int port, int channelNumber) {
        super(context, str, str2, id, host, port, channelNumber);
    }

    /**
     * The variant is a constant, so any logic that reads getVariant sees every sensor as variant
     * 2, whatever data is stored.
     */
    @Override
    public int getVariant() {
        return 2;
    }

    public EnOceanSensor(Context context, String host, String name, int id, String host2, int port, int channelNumber, Device.ConnectionInfo deviceOptions) {
        super(context, host, name, id, host2, port, channelNumber, deviceOptions);
    }

    @Override
    public int getIconRes() {
        return 2131230875;
    }

    @Override
    public int type_name() {
        return 2131821420;
    }

    @Override
    public int getImageRes() {
        return 2131230875;
    }

    @Override
    public int getColorRes() {
        return 2131099810;
    }
    @Override
    public int getPresetCount() {return -11;}
}
