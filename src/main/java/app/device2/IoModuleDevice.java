/*
 * Keeps the state of a device of type IO_MODULE_2_2: five numbered channels, each with a mode and
 * a value, plus armed, locked and enabled flags and a target, all exposed through getter and
 * setter overrides of AcsDevice. Every setter stores its int or boolean unchanged and every getter
 * returns the last stored value, so no mode or value range is enforced and the channels are
 * independent of one another. The class also reports its type constant and the string and drawable
 * resource ids for its name and icon.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class IoModuleDevice extends AcsDevice {
    /**
     * Channel state lives in separate fields rather than an array, so each channel has its own
     * accessor pair; adding a channel means adding two fields and four methods.
     */
    private int channel3Value;
    private int channel4Value;
    private int channel5Value;
    private boolean armed;
    private boolean locked;
    private int channel1Mode;
    private int channel2Mode;
    private int channel3Mode;
    private int channel4Mode;
    private int channel5Mode;
    private int target;
    private boolean enabled;
    private int channel1Value;
    private int channel2Value;

    public IoModuleDevice(Context context) {
        super(context);
    }

    @Override
    public boolean isArmed() {
        return armed;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Channel accessors map one to one onto the field with the same number, for example
     * getChannel3Value reads channel3Value and setChannel3Value writes it.
     */
    @Override
    public int getChannel1Mode() {
        return channel1Mode;
    }

    @Override
    public int getChannel1Value() {
        return channel1Value;
    }

    @Override
    public int getChannel2Mode() {
        return channel2Mode;
    }

    @Override
    public int getChannel2Value() {
        return channel2Value;
    }

    @Override
    public int getChannel3Mode() {
        return channel3Mode;
    }

    @Override
    public int getChannel3Value() {
        return channel3Value;
    }

    @Override
    public int getChannel4Mode() {
        return channel4Mode;
    }

    @Override
    public int getChannel4Value() {
        return channel4Value;
    }

    @Override
    public int getChannel5Mode() {
        return channel5Mode;
    }

    @Override
    public int getChannel5Value() {
        return channel5Value;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public void setArmed(boolean value) {
        armed = value;
    }

    @Override
    public void setLocked(boolean value) {
        locked = value;
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Setting a channel mode neither resets nor checks that channel's value; a caller that changes
     * a mode must set the value separately if the two have to match.
     */
    @Override
    public void setChannel1Mode(int value) {
        channel1Mode = value;
    }

    @Override
    public void setChannel1Value(int value) {
        channel1Value = value;
    }

    @Override
    public void setChannel2Mode(int value) {
        channel2Mode = value;
    }

    @Override
    public void setChannel2Value(int value) {
        channel2Value = value;
    }

    @Override
    public void setChannel3Mode(int value) {
        channel3Mode = value;
    }

    @Override
    public void setChannel3Value(int value) {
        channel3Value = value;
    }

    @Override
    public void setChannel4Mode(int value) {
        channel4Mode = value;
    }

    @Override
    public void setChannel4Value(int value) {
        channel4Value = value;
    }

    @Override
    public void setChannel5Mode(int value) {
        channel5Mode = value;
    }

    @Override
    public void setChannel5Value(int value) {
        channel5Value = value;
    }

    @Override
    public void setTarget(int value) {
        target = value;
    }

    /**
     * This class overrides no supports or isRequired method, so those answers come from AcsDevice.
     */
    @Override
    public DeviceType getType() {
        return DeviceType.IO_MODULE_2_2;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_io_module_2_2;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_io_module_white_24dp;
    }
}
