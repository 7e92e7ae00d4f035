/*
 * Models a motorized roller drive whose settings live in plain fields, with setters that store
 * values unchecked. Labels and variant checks depend on getVariant: type_name picks one of three
 * strings, and isVariantTwo and isVariantTwoMode are true only for variant 2. Unlike the awning,
 * it keeps a child device list and a schedule list supplied by the caller, holding them by
 * reference. Presets are created lazily as five MultiValueSetting entries. getTravelForPosition
 * scales the travel range by the position over a maximum of 100.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.MultiValueSetting;

import java.util.ArrayList;
import java.util.List;

public class RollerDrive extends Device {

    public RollerDrive(Context context, String host, String name, int id, String host2, int port, int channelNumber, Device.ConnectionInfo deviceOptions) {
        super(context, host, name, id, host2, port, channelNumber, deviceOptions);
    }

    @Override
    public int getDeviceType() {
        return 8;
    }

    @Override
    public boolean isMotorized() {
        return true;
    }

    /**
     * Both variant checks test the same condition, so for this class they always return the same
     * answer.
     */
    @Override
    public boolean isVariantTwo() {
        return getVariant() == 2;
    }

    @Override
    public boolean isVariantTwoMode() {
        return getVariant() == 2;
    }

    @Override
    public int getPresetCount() {
        return 8;
    }

    @Override
    public List createDefaultPresets() {
        // Clearing the existing list instead of making a new one keeps earlier references from
        // getPresets valid; they see the refreshed defaults.
        if (this.presets == null) {
            this.presets = new ArrayList();
        } else {
            this.presets.clear();
        }
        // Ids run from 1 to 5, so five unchained entries are built. The count comes from this
        // loop, not from getPresetCount.
        for (int id = 1; id <= 5; id++) {
            MultiValueSetting preset = new MultiValueSetting();
            preset.setId(id);
            preset.setChained(false);
            this.presets.add(preset);
        }
        return this.presets;
    }

    @Override
    public List getPresets() {
        // On the first call this builds the default list, so the result is never null. Later calls
        // return that same object.
        if (this.presets == null) {
            return createDefaultPresets();
        }
        return this.presets;
    }

    @Override
    public void setPresetIndex(int i) {
        // The index is stored as given, without any check against the list size or getPresetCount.
        this.presetIndex = i;
    }

    @Override
    public int getPresetIndex() {
        return this.presetIndex;
    }

    @Override
    public boolean supportsTiltSteps() {
        return true;
    }

    @Override
    public int getTiltSteps() {
        return 15;
    }

    @Override
    public boolean supportsPresets() {
        return true;
    }

    @Override
    public boolean supportsLightSensor() {
        return true;
    }

    @Override
    public boolean supportsMotorTiming() {
        return true;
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
    public int getLowerLimit() {
        return this.lowerLimit;
    }

    @Override
    public int getUpperLimit() {
        return this.upperLimit;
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
     * All five timers are overwritten together. To change one, pass the current values of the
     * other four back in.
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
    public void setUpperLimit(int i) {
        this.upperLimit = i;
    }

    @Override
    public void setLowerLimit(int i) {
        this.lowerLimit = i;
    }


    @Override
    public void setCalibrated(boolean z) {
        this.calibrated = z;
    }

    @Override
    public int getColorRes() {
        return 2131099807;
    }

    @Override
    public int getIconRes() {
        return 2131230860;
    }

    @Override
    public int type_name() {
        // The nested checks map variant 1 to one label and variant 2 to another. Every other
        // value, including 0 and negative numbers, falls through to the default label.
        int variant = getVariant();
        if (variant != 1) {
            if (variant != 2) {
                return 2131821601;
            }
            return 2131821153;
        }
        return 2131821644;
    }

    @Override
    public int getImageRes() {
        return 2131230859;
    }

    @Override
    public boolean supportsCalibration() {
        return true;
    }

    @Override
    public boolean isCalibrated() {
        return this.calibrated;
    }

    @Override
    public int getTravelRange() {
        return this.travelRange;
    }

    @Override
    public boolean supportsVentilation() {
        return true;
    }

    @Override
    public int getVentPosition() {
        return this.ventPosition;
    }

    @Override
    public int getTiltPosition() {
        return this.tiltPosition;
    }

    @Override
    public int getMaxPosition() {
        return 100;
    }

    @Override
    public boolean supportsPosition() {
        return true;
    }

    @Override
    public int getSunProtection() {
        return this.sunProtection;
    }

    @Override
    public int getLightThreshold() {
        return this.lightThreshold;
    }


    @Override
    public boolean isInverted() {
        return this.inverted;
    }

    @Override
    public boolean supportsTilt() {
        return true;
    }

    /**
     * Float division keeps fractions. With travelRange 1200 and position 50, 50 / 100f = 0.5 gives
     * 600.0. Integer division would give 0 for any position below 100. Positions are not clamped.
     */
    @Override
    public float getTravelForPosition(int position) {
        return getTravelRange() * (position / (float) getMaxPosition());
    }

    @Override
    public boolean supportsSchedules() {
        return true;
    }

    /**
     * This returns the list last passed to setSchedules, or null before that; no default list is
     * ever created.
     */
    @Override
    public List getSchedules() {
        return this.schedules;
    }


    @Override
    public void setSchedules(List list) {
        // The caller's list object is kept, not copied, so any later change the caller makes to it
        // is visible here.
        this.schedules = list;
    }

    @Override
    public boolean supportsChildDevices() {
        return true;
    }

    @Override
    public List getChildDevices() {
        return this.childDevices;
    }

    @Override
    public boolean hasChildDevices() {
        // This is null-safe. It returns false both before setChildDevices has run and after an
        // empty list has been set.
        return getChildDevices() != null && getChildDevices().size() > 0;
    }

    @Override
    public void setChildDevices(List childDevices) {
        // The reference is stored as given, null included. hasChildDevices copes with null, but
        // getChildDevices returns it unchanged.
        this.childDevices = childDevices;
    }

    @Override
    public void setTravelRange(int i) {
        this.travelRange = i;
    }

    @Override
    public void setVentPosition(int i) {
        this.ventPosition = i;
    }

    @Override
    public void setTiltPosition(int i) {
        this.tiltPosition = i;
    }

    @Override
    public void setStatusFlags(int i) {
        this.statusFlags = i;
    }

    @Override
    public int getRollerSpeed() {
        return this.rollerSpeed;
    }


    @Override
    public int getStatusFlags() {
        return this.statusFlags;
    }

    @Override
    public int getAlarmFlags() {
        return this.alarmFlags;
    }

    @Override
    public boolean isLegacyFirmwareMode() {
        // The result is true only when both isSoftwareVersionAtLeast("1.3.3") and
        // isHardwareVersionAtLeast("1.2") fail. isLegacyFirmware below runs the same test, so the
        // two always agree.
        return !isSoftwareVersionAtLeast("1.3.3") && !isHardwareVersionAtLeast("1.2");
    }

    @Override
    public boolean isLegacyFirmware() {
        return !isSoftwareVersionAtLeast("1.3.3") && !isHardwareVersionAtLeast("1.2");
    }

    @Override
    public void setAlarmFlags(int i) {
        this.alarmFlags = i;
    }

    @Override
    public void setRollerSpeed(int i) {
        this.rollerSpeed = i;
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
    public void setLockMode(int i) {
        this.lockMode = i;
    }

    @Override
    public int getLockMode() {
        return this.lockMode;
    }

    @Override
    public void setSafetyMode(int i) {
        this.safetyMode = i;
    }

    @Override
    public int getSafetyMode() {
        return this.safetyMode;
    }


    @Override
    public int getClosePosition() {
        return this.closePosition;
    }

    @Override
    public int getOpenPosition() {
        return this.openPosition;
    }

    @Override
    public void setClosePosition(int i) {
        this.closePosition = i;
    }

    @Override
    public void setOpenPosition(int i) {
        this.openPosition = i;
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
    public void setOffsetD(int i) {
        this.offsetD = i;
    }

    @Override
    public void setOffsetE(int i) {
        this.offsetE = i;
    }

    @Override
    public boolean supportsAutoMode() {
        return true;
    }

    @Override
    public boolean isAutoMode() {
        return this.autoMode;
    }


    @Override
    public void setAutoMode(boolean z) {
        this.autoMode = z;
    }

    /**
     * schedules and childDevices start out null and change only through their setters. presets is
     * built lazily on the first call to getPresets.
     */
    private List schedules;
    private List childDevices;
    private int offsetA;
    private int offsetB;
    private int offsetC;
    private int offsetD;
    private int offsetE;
    private int ventPosition;
    private int tiltPosition;
    private int travelRange;
    private int sunProtection;
    private int lightThreshold;
    private boolean inverted;
    private int rollerSpeed;
    private int upperLimit;
    private int lowerLimit;
    private int closePosition;
    private int openPosition;
    private int lockMode;
    private int safetyMode;
    private int statusFlags;
    private int alarmFlags;
    private int presetIndex;
    private boolean calibrated;
    private boolean autoMode;
    private int motorRunTime;
    private int motorStopTime;
    private int timerA;
    private int timerB;
    private int timerC;
    private int timerD;
    private int timerE;
    private List presets;
}
