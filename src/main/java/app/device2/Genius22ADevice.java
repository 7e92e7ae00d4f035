/*
 * Keeps the state of a device of type GENIUS_2_2_A in plain fields behind getter and setter
 * overrides of AcsDevice, and reports its type, its name and icon resource ids and four capability
 * flags. Setters copy their argument into the matching field without validation, so count,
 * timeout, interval, cycles and target keep whatever int they are given, and getters return the
 * last stored value or the default 0 or false. The capability flags are constant true and
 * independent of the fields.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.R;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class Genius22ADevice extends AcsDevice {
    /**
     * Each field is written by exactly one setter; setting one never changes another.
     */
    private boolean paired;
    private boolean ready;
    private int count;
    private boolean locked;
    private int timeout;
    private int interval;
    private int cycles;
    private int target;

    public Genius22ADevice(Context context) {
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
    public int getCount() {
        return count;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public int getCycles() {
        return cycles;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public void setPaired(boolean value) {
        paired = value;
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
    public void setCount(int value) {
        count = value;
    }

    @Override
    public void setTimeout(int value) {
        timeout = value;
    }

    @Override
    public void setInterval(int value) {
        interval = value;
    }

    @Override
    public void setCycles(int value) {
        cycles = value;
    }

    @Override
    public void setTarget(int value) {
        target = value;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.GENIUS_2_2_A;
    }

    @Override
    public int getNameRes() {
        return R.string.device_type_genius_2_2_a;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_devices_other_genius_22a_white_24dp;
    }

    /**
     * Fixed at true and not derived from any field, so the answer is the same before and after the
     * setters run.
     */
    @Override
    public boolean supportsPairing() {
        return true;
    }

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
