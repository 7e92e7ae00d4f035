/*
 * Keeps the state of a device of type AEROPLUS_WRG in plain fields and exposes it through getter
 * and setter overrides of AcsDevice, together with the type constant and the string and drawable
 * resource ids that name and show it. Every setter stores its argument unchanged and every getter
 * returns the last value stored, so nothing is clamped or validated: a position of -5 or a limit
 * of 1000 is kept as given. Fields start at false or 0 until a caller sets them, and no call order
 * is required.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class AeroplusWrgDevice extends AcsDevice {
    /**
     * Nine fields, one per getter and setter pair; none depends on another, so setting target does
     * not move position or level.
     */
    private boolean locked;
    private int position;
    private int level;
    private int target;
    private int speed;
    private int offset;
    private int limit;
    private boolean active;
    private boolean inverted;

    public AeroplusWrgDevice(Context context) {
        super(context);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public void setLocked(boolean value) {
        locked = value;
    }

    @Override
    public void setActive(boolean value) {
        active = value;
    }

    @Override
    public void setInverted(boolean value) {
        inverted = value;
    }

    @Override
    public void setPosition(int value) {
        position = value;
    }

    @Override
    public void setLevel(int value) {
        level = value;
    }

    @Override
    public void setTarget(int value) {
        target = value;
    }

    @Override
    public void setSpeed(int value) {
        speed = value;
    }

    @Override
    public void setOffset(int value) {
        offset = value;
    }

    @Override
    public void setLimit(int value) {
        limit = value;
    }

    /**
     * Code that keys on DeviceType sees this instance as AEROPLUS_WRG through this constant.
     */
    @Override
    public DeviceType getType() {
        return DeviceType.AEROPLUS_WRG;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_aeroplus_wrg;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_other_aeroplus_wrg_white_24dp;
    }
}
