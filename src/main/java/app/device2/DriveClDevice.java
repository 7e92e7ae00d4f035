/*
 * Keeps the state of a device of type DRIVE_CL in plain fields behind getter and setter overrides
 * of AcsDevice, and reports its type, its name and icon resource ids and three capability flags.
 * Setters store values unchanged with no range check, so a negative timeout, delay or duration is
 * kept as is, and getters return the last stored value or the default false or 0. The supports
 * methods return constant true and do not look at the stored fields.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class DriveClDevice extends AcsDevice {
    /**
     * Eight independent fields; mode is a plain int that this class never interprets, so any value
     * is accepted and returned as stored.
     */
    private boolean ready;
    private boolean locked;
    private int timeout;
    private int target;
    private int delay;
    private int duration;
    private boolean reversed;
    private int mode;

    public DriveClDevice(Context context) {
        super(context);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setReady(boolean value) {
        ready = value;
    }

    @Override
    public void setLocked(boolean value) {
        locked = value;
    }

    @Override
    public void setReversed(boolean value) {
        reversed = value;
    }

    @Override
    public void setTimeout(int value) {
        timeout = value;
    }

    @Override
    public void setTarget(int value) {
        target = value;
    }

    @Override
    public void setDelay(int value) {
        delay = value;
    }

    @Override
    public void setDuration(int value) {
        duration = value;
    }

    @Override
    public void setMode(int value) {
        mode = value;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.DRIVE_CL;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_drive_cl;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_drive_cl_white_24dp;
    }

    /**
     * These capability answers are fixed at true and hold even before any state has been set.
     */
    @Override
    public boolean supportsTarget() {
        return true;
    }

    @Override
    public boolean supportsLimit() {
        return true;
    }

    @Override
    public boolean supportsLevel() {
        return true;
    }
}
