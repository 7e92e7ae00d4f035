/*
 * Models a motorized venetian blind whose behaviour and resources switch on getVariant. Variants 3
 * and 4 count as tilt variants, and variant 4 alone is advanced. Variant 0 falls back to the
 * stored manual override flag or to a hardware version check. The remaining members store mode,
 * positions A and B, motor timing, and the enabled, reversed and manual override flags in plain
 * fields.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

public class VenetianBlindDrive extends Device {
    private boolean enabled;
    private boolean reversed;
    private boolean manualOverride;

    public VenetianBlindDrive(Context context, String host, String name, int id, String host2, int port, int channelNumber, Device.ConnectionInfo deviceOptions) {
        super(context, host, name, id, host2, port, channelNumber, deviceOptions);
    }

    @Override
    public int getDeviceType() {
        return 3;
    }

    @Override
    public boolean isMotorized() {
        return true;
    }

    /**
     * This returns the stored mode as set by setMode; nothing is computed.
     */
    @Override
    public int getMode() {
        return this.mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean isAdvancedMode() {
        return getVariant() == 4;
    }

    @Override
    public boolean isLegacyHardwareMode() {
        // Only variant 0 can be in legacy hardware mode. It is legacy when
        // isHardwareVersionAtLeast("1.1") fails.
        if (getVariant() != 0) {
            return false;
        }
        return !isHardwareVersionAtLeast("1.1");
    }

    @Override
    public boolean supportsReversal() {
        return true;
    }

    @Override
    public boolean isTiltMode() {
        int variant = getVariant();
        return variant == 3 || variant == 4;
    }

    @Override
    public boolean isTiltEnabled() {
        int variant = getVariant();
        // Variant 0 follows the flag set by setManualOverride. Variants 3 and 4 give true, and any
        // other variant gives false whatever the flag holds.
        if (variant != 0) {
            return variant == 3 || variant == 4;
        }
        return this.manualOverride;
    }

    @Override
    public boolean canAdjustTilt() {
        int variant = getVariant();
        // For variant 0 this gives the same answer as isLegacyHardwareMode. For example, variant 0
        // on hardware below 1.1 gives true, variant 1 gives false and variant 4 gives true.
        if (variant != 0) {
            return variant == 3 || variant == 4;
        }
        return !isHardwareVersionAtLeast("1.1");
    }

    @Override
    public boolean supportsManualOverride() {
        return true;
    }

    @Override
    public boolean isReversed() {
        return this.reversed;
    }

    @Override
    public int getPositionA() {
        return this.positionA;
    }

    @Override
    public int getPositionB() {
        return this.positionB;
    }

    @Override
    public int getMotorRunTime() {
        return this.motorRunTime;
    }

    @Override
    public int getMotorStopTime() {
        return this.motorStopTime;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    @Override
    public void setPositionA(int i) {
        this.positionA = i;
    }

    @Override
    public void setPositionB(int i) {
        this.positionB = i;
    }

    @Override
    public void setMotorRunTime(int i) {
        this.motorRunTime = i;
    }

    @Override
    public void setMotorStopTime(int i) {
        this.motorStopTime = i;
    }

    @Override
    public void setManualOverride(boolean z) {
        this.manualOverride = z;
    }

    @Override
    public void setReversed(boolean z) {
        this.reversed = z;
    }

    @Override
    public int getColorRes() {
        return 2131099809;
    }

    @Override
    public int getIconRes() {
        // Variants 3 and 4 share one icon; all others use the second. getImageRes splits the
        // same way.
        int variant = getVariant();
        if (variant != 3 && variant != 4) {
            return 2131230864;
        }
        return 2131230870;
    }

    @Override
    public int type_name() {
        // This is a three-way split. Variant 0 has its own label, variants 3 and 4 share a second
        // one, and every other variant uses the third.
        int variant = getVariant();
        if (variant != 0) {
            if (variant == 3 || variant == 4) {
                return 2131821629;
            }
            return 2131821721;
        }
        return 2131821626;
    }
    @Override
    public int getPresetCount() {
        return 3;
    }
    @Override
    public int getImageRes() {
        int variant = getVariant();
        if (variant != 3 && variant != 4) {
            return 2131230863;
        }
        return 2131230869;
    }

    @Override
    public int getPreviewRes() {
        return 2131231030;
    }

    @Override
    public boolean supportsSetup() {
        return true;
    }

    @Override
    public boolean supportsDeviceList() {
        return true;
    }

    @Override
    public boolean supportsPresetSaving() {
        return true;
    }

    private int mode;
    private int positionA;
    private int positionB;
    private int motorRunTime;
    private int motorStopTime;
}
