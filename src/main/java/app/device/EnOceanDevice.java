/*
 * Abstract base for the EnOcean devices. Each constructor passes its arguments straight to the
 * matching Device constructor. The class fixes three capability answers and keeps a channel number
 * and a state index in plain fields. isUpdating always throws instead of answering.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.CalibrationStep;

import java.util.Comparator;
import java.util.Date;

public abstract class EnOceanDevice extends Device {

    private CalibrationStep deviceState;
    private int channel;
    /**
     * This starts at 1, not 0, and keeps that value until setStateIndex runs.
     */
    private int stateIndex = 1;

    // this comparator sorts by date in descending order (i.e. newest first)
    private static final Comparator<Date> newestFirst = new Comparator<Date>() {
        @Override
        public int compare(Date date0, Date date1) {
            return date1.compareTo(date0);
        }
    };

    /**
     * This is the only constructor without host, port and channel arguments. It forwards uid and
     * id to the matching Device constructor.
     */
    public EnOceanDevice(Context context, String str, String str2, int uid, int id) {
        super(context, str, str2, uid, id);
    }

    public EnOceanDevice(Context context, String str, String str2, int id, String host, int port, int channelNumber) {
        super(context, str, str2, id, host, port, channelNumber);
    }

    public EnOceanDevice(Context context, String str, String str2, int id, String host, int port, int channelNumber, ConnectionInfo deviceOptions) {
        super(context, str, str2, id, host, port, channelNumber, deviceOptions);
    }

    @Override
    public boolean supportsRepeater() {
        return false;
    }

    @Override
    public boolean supportsTelegramSend() {
        return true;
    }

    @Override
    public boolean supportsTeachIn() {
        return false;
    }

    @Override
    public CalibrationStep getDeviceState() {
        return this.deviceState;
    }

    @Override
    public void setChannel(int channel) {
        this.channel = channel;
    }

    @Override
    public int getChannel() {
        return this.channel;
    }

    @Override
    public void setStateIndex(int i) {
        this.stateIndex = i;
    }

    @Override
    public int getStateIndex() {
        return this.stateIndex;
    }

    /**
     * This always throws. Any loop that calls isUpdating on every Device fails on these subclasses
     * unless it catches RuntimeException.
     */
    @Override
    public boolean isUpdating() {
        throw new RuntimeException("For EnOceanDevice, test this on the converter instead.");
    }
}
