/*
 * Models a motorized awning as a Device that answers a fixed set of capability questions and keeps
 * its settings in plain fields. The capability and resource getters return constants. Each setter
 * stores its value without range checks, and the matching getter hands it back unchanged. Presets
 * are built lazily: getPresets creates five default entries on the first call, and
 * createDefaultPresets refills that same list. getTravelForPosition scales the stored travel range
 * by a position over the fixed maximum of 100.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.MultiValueSetting;

import java.util.ArrayList;
import java.util.List;

public class AwningDrive extends Device {
    /**
     * These settings fields start at 0 or false until a setter runs. None of the setters checks
     * its argument, so any int or flag passed in is read back as is.
     */
    private int openDelay;
    private int closeDelay;
    private boolean inverted;
    private boolean calibrated;
    private boolean autoMode;

    public AwningDrive(Context context, String host, String name, int id, String host2, int port, int channelNumber, Device.ConnectionInfo deviceOptions) {
        super(context, host, name, id, host2, port, channelNumber, deviceOptions);
    }

    @Override
    public int getDeviceType() {
        return 5;
    }

    @Override
    public boolean isMotorized() {
        return true;
    }

    @Override
    public int type_name() {
        return 2131821602;
    }
    @Override
    public int getIconRes() {
        return 2131230862;
    }
    @Override
    public int getImageRes() {
        return 2131230861;
    }
    @Override
    public int getColorRes() {
        return 2131099808;
    }

    @Override
    public boolean supportsPresets() {
        return true;
    }
    @Override
    public boolean supportsTilt() {
        return true;
    }
    @Override
    public boolean supportsTiltSteps() {
        return true;
    }
    @Override
    public int getTiltSteps() {
        // This is a fixed count of 15 that does not depend on the variant or on any stored
        // setting. supportsTiltSteps above returns true to go with it.
        return 15;
    }

    @Override
    public List getPresets() {
        // The first call with no list builds the defaults, so this never returns null. Later calls
        // return the same list object, including any changes callers made to its entries.
        if (this.presets == null) {
            return createDefaultPresets();
        }
        return this.presets;
    }

    @Override
    public void setPresetIndex(int i) {
        // The index is stored as given. Nothing here checks it against getPresetCount or against
        // the size of the preset list.
        this.presetIndex = i;
    }

    @Override
    public List createDefaultPresets() {
        // Clearing and reusing the existing list, rather than replacing it, keeps any reference a
        // caller got from getPresets pointing at the refreshed defaults.
        if (this.presets == null) {
            this.presets = new ArrayList();
        } else {
            this.presets.clear();
        }

        // Ids run from 1 through 5, giving five entries. Each one has only its id and an unchained
        // flag set here.
        for (int id = 1; id <= 5; id++) {
            MultiValueSetting preset = new MultiValueSetting();
            preset.setId(id);
            preset.setChained(false);
            this.presets.add(preset);
        }
        return this.presets;
    }
    @Override
    public int getPresetIndex() {
        return this.presetIndex;
    }

    @Override
    public int getPresetCount() {
        return 5;
    }

    @Override
    public boolean supportsLightSensor() {return true;}
    @Override
    public boolean supportsMotorTiming() {
        return true;
    }
    @Override
    public boolean supportsPosition() {return true;}
    @Override
    public boolean supportsVentilation() {return true;}
    @Override
    public boolean supportsSchedules() { return true; }
    @Override
    public boolean supportsAutoMode() { return true; }
    @Override
    public boolean supportsOpenDelay() { return true; }
    @Override
    public boolean supportsCloseDelay() { return true; }

    /**
     * This maximum of 100 is the divisor that getTravelForPosition uses.
     */
    @Override
    public int getMaxPosition() {
        return 100;
    }

    @Override
    public int getLightThreshold() {
        return this.lightThreshold;
    }

    @Override
    public int getSunProtection() {
        return this.sunProtection;
    }

    @Override
    public boolean isInverted() {
        return this.inverted;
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
    public int getTimerA() {
        return this.timerA;
    }

    @Override
    public int getTimerB() {
        return this.timerB;
    }

    @Override
    public int getTimerC() {
        return this.timerC;
    }

    @Override
    public int getTimerD() {
        return this.timerD;
    }

    @Override
    public int getTimerE() {
        return this.timerE;
    }

    @Override
    public int getOffsetA() {
        return this.offsetA;
    }

    @Override
    public int getOffsetB() {
        return this.offsetB;
    }

    @Override
    public int getOffsetC() {
        return this.offsetC;
    }

    @Override
    public int getOffsetD() {
        return this.offsetD;
    }

    @Override
    public int getOffsetE() {
        return this.offsetE;
    }

    @Override
    public int getOpenDelay() {return this.openDelay;}

    @Override
    public int getCloseDelay() {return this.closeDelay;}

    @Override
    public int getTravelRange() {
        return this.travelRange;
    }

    @Override
    public int getRollerSpeed() {
        return this.rollerSpeed;
    }


    @Override
    public void setMotorRunTime(int i) {
        this.motorRunTime = i;
    }

    @Override
    public void setMotorStopTime(int i) {
        this.motorStopTime = i;
    }

    /**
     * All five timers are replaced in one call. There is no setter for a single timer, so changing
     * one means passing the other four current values back in.
     */
    @Override
    public void setTimers(int a, int b, int c, int d, int e) {
        this.timerA = a;
        this.timerB = b;
        this.timerC = c;
        this.timerD = d;
        this.timerE = e;
    }

    @Override
    public void setOffsetA(int i) {
        this.offsetA = i;
    }

    @Override
    public void setOffsetB(int i) {
        this.offsetB = i;
    }

    @Override
    public void setOffsetC(int i) {
        this.offsetC = i;
    }

    @Override
    public void setOffsetD(int i) {
        this.offsetD = i;
    }

    @Override
    public void setOffsetE(int i) {
        this.offsetE = i;
    }

    @Override
    public void setOpenDelay(int i) {
        this.openDelay = i;
    }

    @Override
    public void setCloseDelay(int i) {
        this.closeDelay = i;
    }

    @Override
    public void setLightThreshold(int i) {
        this.lightThreshold = i;
    }

    @Override
    public void setInverted(boolean z) {
        this.inverted = z;
    }

    @Override
    public void setSunProtection(int i) {
        this.sunProtection = i;
    }

    @Override
    public void setTravelRange(int i) {
        this.travelRange = i;
    }

    /**
     * Float division keeps fractions. With travelRange 2000 and position 25, 25 / 100f = 0.25 and
     * the result is 500.0, where integer division would have given 0. Nothing clamps the position,
     * so a position of 150 gives 3000.0.
     */
    @Override
    public float getTravelForPosition(int position) { return getTravelRange() * (position / (float) getMaxPosition()); }

    @Override
    public void setRollerSpeed(int i) {
        this.rollerSpeed = i;
    }

    @Override
    public void setCalibrated(boolean z) {
        this.calibrated = z;
    }

    @Override
    public boolean isCalibrated() {
        return this.calibrated;
    }

    @Override
    public void setAutoMode(boolean z) {
        this.autoMode = z;
    }

    @Override
    public boolean isAutoMode() {
        return this.autoMode;
    }

    @Override
    public boolean isLegacyFirmware() {
        // The result is true only when both isSoftwareVersionAtLeast("1.4.1") and
        // isHardwareVersionAtLeast("1.10") fail. If either check passes, the device is not treated
        // as legacy.
        return !isSoftwareVersionAtLeast("1.4.1") && !isHardwareVersionAtLeast("1.10");
    }

    @Override
    public boolean isVariantTwo() {
        return true;
    }

    @Override
    public boolean isVariantTwoMode() {
        // isVariantTwo is always true for this class, but this method looks at the variant.
        // Variants 1 and 2 give true, and any other value, such as 0 or 3, gives false.
        return getVariant() == 1 || getVariant() == 2;
    }

    /**
     * The lower and upper limits are stored independently of each other, and nothing keeps the
     * lower one below the upper one.
     */
    @Override
    public int getLowerLimit() {
        return this.lowerLimit;
    }

    @Override
    public void setLowerLimit(int i) {
        this.lowerLimit = i;
    }

    @Override
    public int getUpperLimit() {
        return this.upperLimit;
    }

    @Override
    public void setUpperLimit(int i) {
        this.upperLimit = i;
    }

    @Override
    public int getStatusFlags() {
        return this.statusFlags;
    }

    @Override
    public void setStatusFlags(int i) {
        this.statusFlags = i;
    }

    @Override
    public int getAlarmFlags() {
        return this.alarmFlags;
    }

    @Override
    public void setAlarmFlags(int i) {
        this.alarmFlags = i;
    }

    private int offsetA;
    private int offsetB;
    private int offsetC;
    private int offsetD;
    private int offsetE;
    private int travelRange;
    private int rollerSpeed;
    private int timerA;
    private int timerB;
    private int timerC;
    private int timerD;
    private int timerE;
    private int sunProtection;
    private int lightThreshold;
    private int lowerLimit;
    private int upperLimit;
    private int statusFlags;
    private int alarmFlags;
    private int motorRunTime;
    private int motorStopTime;
    private int presetIndex;
    /**
     * This is null until the first call to getPresets or createDefaultPresets. After that, the
     * same list object is kept and is only cleared and refilled.
     */
    private List presets;
}
