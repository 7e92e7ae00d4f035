/*
 * Describes one device kind as a Device subclass. It returns fixed type, resource and capability
 * values and keeps timing, angle, power and step settings in plain fields behind setters and
 * getters. Its feature flags come from bits of the variant and from the inherited hardware and
 * software version checks. percentToValue scales a percentage onto the stored maximum power, using
 * getMaxDuration as full scale, so it yields 0 until setMaxPower has stored a nonzero power.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

public class BasicDeviceConfig extends Device {
  private int openAngle;

  private int closeAngle;

  private int tiltAngle;

  private int slatAngle;

  private int maxPower;

  private int upTime;

  private int downTime;

  private int stepCount;
  
  private boolean forceRefresh;
  
  private int sensorValue;

  public BasicDeviceConfig(Context ctx, String name, String id, int order, String realName,
                           int viewOrder, int variant, Device.ConnectionInfo opts) {
    super(ctx, name, id, order, realName, viewOrder, variant, opts);
  }

  @Override
  public int getDeviceType() {
    return 2;
  }

  @Override
  public int getIconRes() {
    return 2131230854;
  }

  @Override
  public int getImageRes() {
    return 2131230853;
  }

  @Override
  public int type_name() {
    return 2131821597;
  }

  @Override
  public boolean hasExtendedSetup() {
    return true;
  }

  @Override
  public int getColorRes() {
    return 2131099805;
  }

  @Override
  public int getMaxDuration() {
    return 100;
  }

  @Override
  public int getDefaultMode() {
    return 2;
  }

  @Override
  public boolean isExtended() {
    return true;
  }

  @Override
  public boolean hasSensorFeature() {
    return true;
  }

  @Override
  public float percentToValue(int percents) {
    // Full scale is getMaxDuration, 100 here, so 40 percent gives 0.4, and with maxPower 250 the
    // result is 100.0. The float casts keep the division from truncating to 0.
    final float value = (float) percents / (float) getMaxDuration();

    return (float) getMaxPower() * value;
  }

  @Override
  public boolean hasSlatControl() {
    // Either tilt bit of the variant is enough: variant 2 or 4 gives true, and variant 1 alone
    // gives false.
    return hasTiltControl() || hasTiltOptions();
  }

  @Override
  public boolean hasBrightness() {
    // Both versions must be below their limits, hardware below 1.4 and software below 1.4.5.
    // Either one at or above its limit turns brightness off.
    return !isHardwareVersionAtLeast("1.4") && !isSoftwareVersionAtLeast("1.4.5");
  }

  @Override
  public boolean hasTiltOptions() {
    // Each variant bit switches one feature: 4 tilt options, 2 tilt control and 1 the extended
    // flag. A variant of 6 therefore has both tilt features but not the extended flag.
    return ((getVariant() & 4) != 0);
  }

  @Override
  public boolean hasTiltControl() {
    return ((getVariant() & 2) != 0);
  }

  @Override
  public boolean hasExtendedFlag() {
    return (getVariant() & 1) != 0;
  }

  @Override
  public boolean hasTiltSupport() {
    // Uses the same version gate as hasBrightness plus tilt-options bit 4. A variant of 4 on older
    // hardware and software gives true, while a variant of 2 gives false.
    return !isHardwareVersionAtLeast("1.4") && !isSoftwareVersionAtLeast("1.4.5") && (getVariant() & 4) != 0;
  }

  @Override
  public int getSettingsCount() {
    return 21;
  }

  @Override
  public boolean isForceRefresh() {
    return forceRefresh;
  }

  @Override
  public void setForceRefresh(boolean value) {
    this.forceRefresh = value;
  }

  @Override
  public int getSensorValue() {
    return sensorValue;
  }

  @Override
  public void setSensorValue(int sensorValue) {
    this.sensorValue = sensorValue;
  }

  @Override
  public void setUpTime(int upTime) {
    this.upTime = upTime;
  }

  @Override
  public void setDownTime(int downTime) {
    this.downTime = downTime;
  }

  @Override
  public void setMaxPower(int maxPower) {
    this.maxPower = maxPower;
  }

  @Override
  public void setOpenAngle(int openAngle) {
    this.openAngle = openAngle;
  }

  @Override
  public void setCloseAngle(int closeAngle) {
    this.closeAngle = closeAngle;
  }

  @Override
  public void setSlatAngle(int slatAngle) {
    this.slatAngle = slatAngle;
  }

  @Override
  public void setTiltAngle(int tiltAngle) {
    this.tiltAngle = tiltAngle;
  }

  @Override
  public void setStepCount(int stepCount) {
    this.stepCount = stepCount;
  }

  @Override
  public int getUpTime() {
    return this.upTime;
  }

  @Override
  public int getDownTime() {
    return this.downTime;
  }

  @Override
  public int getMaxPower() {
    return this.maxPower;
  }

  @Override
  public int getOpenAngle() {
    return this.openAngle;
  }

  @Override
  public int getCloseAngle() {
    return this.closeAngle;
  }

  @Override
  public int getSlatAngle() {
    return this.slatAngle;
  }

  @Override
  public int getTiltAngle() {
    return this.tiltAngle;
  }

  @Override
  public int getStepCount() {
    return this.stepCount;
  }
}
