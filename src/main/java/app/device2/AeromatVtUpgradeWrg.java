/*
 * Keeps one device's settings in memory with no checks or side effects: each setter stores its
 * argument in a private field, and the matching getter returns it unchanged. The mode is kept in
 * the field named level. getType always reports AEROMAT_VT_UPGRADE_WRG, isSupported always returns
 * true, and the name and icon ids are constants.
 */
package app.device2;

import android.content.Context;

import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DeviceType;

public class AeromatVtUpgradeWrg extends AcsDevice {

    /**
     * Backs both getMode and setMode, and any int is stored without a range check.
     */
    private int level;

    private int speed;

    private int target;

    private int offset;

    /**
     * Starts false, and only setPending changes it.
     */
    private boolean pending;

    private boolean boost;

    private boolean heating;

    private boolean cooling;

    public AeromatVtUpgradeWrg(Context context) {
        super(context);
    }

    @Override
    public void setBoost(boolean boost) {
        this.boost = boost;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setHeating(boolean heating) {
        this.heating = heating;
    }

    @Override
    public void setCooling(boolean cooling) {
        this.cooling = cooling;
    }

    @Override
    public int getNameRes() {
        // Every instance returns this same value, and the icon id below works the same way.
        return 2131821598;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public boolean isBoost() {
        return boost;
    }

    @Override
    public boolean isHeating() {
        return heating;
    }

    @Override
    public boolean isCooling() {
        return cooling;
    }

    @Override
    public void setTarget(int target) {
        this.target = target;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.AEROMAT_VT_UPGRADE_WRG;
    }

    @Override
    public int getMode() {
        return level;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public void setMode(int level) {
        this.level = level;
    }

    @Override
    public int getIconRes() {
        return 2131230853;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public int getOffset() {
        return offset;
    }
}
