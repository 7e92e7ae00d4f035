/*
 * Describes another device kind whose getVariant answers from its own mode field, seeded by the
 * constructor and replaced by setVariant. Its tilt, slat and brightness checks all read the static
 * active field, which only setVariant writes. Because that field is static, the most recent
 * setVariant call on any instance decides these flags for every instance. The remaining members
 * store opening, closing, travel, delay, LED, slat and position settings in plain fields.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.Device;

public class CompactDeviceConfig extends Device {
  private int stepCount;

  private int positionA;

  private int positionB;

  private boolean enabled;

  private int openTime;

  private int closeTime;

  private boolean blocked;

  private int travelTime;

  private int tiltDelay;

  private int ledLevel;

  private int slatDelay;

  private int slatAngle;

  private int upTime;

  private int downTime;

  private boolean forceRefresh;

  private int mode;
  
  /**
   * Shared by all instances and false until setVariant runs. The constructor does not set it, so a
   * new instance built with variant 1 still reports false.
   */
  public static boolean active;

  public CompactDeviceConfig(Context ctx, String name, String id, int order, String realName,
                             int viewOrder, int variant, Device.ConnectionInfo opts) {
    super(ctx, name, id, order, realName, viewOrder, variant, opts);
    // getVariant is overridden to read mode, so the variant is stored here as well as passed to
    // Device; setVariant later overwrites the same field.
    this.mode = variant;
  }

  @Override
  public int getDeviceType() {
    return 1;
  }

  @Override
  public int getIconRes() {
    return 2131230856;
  }

  @Override
  public int getImageRes() {
    return 2131230855;
  }

  @Override
  public int getVariant() {
    return this.mode;
  }

  @Override
  public int type_name() {
    return 2131821599;
  }

  @Override
  public boolean hasExtendedSetup() {
    return true;
  }

  @Override
  public int getColorRes() {
    return 2131099806;
  }

  @Override
  public int getMaxDuration() {
    return 7;
  }

  @Override
  public int getDefaultMode() {
    return 1;
  }

  @Override
  public boolean isExtended() {
    return true;
  }

  @Override
  public boolean isVariantFour() {
    return true;
  }

  @Override
  public boolean hasTiltOptions() {
    // All four feature checks read the one shared flag, so they always agree with each other and
    // change together.
    return active;
  }

  @Override
  public boolean hasTiltSupport() {
    return active;
  }

  @Override
  public boolean hasSlatControl() {
    return active;
  }

  @Override
  public boolean hasBrightness() {
    return active;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean flag) {
    enabled = flag;
  }

  @Override
  public void setOpenTime(int value) {
    openTime = value;
  }

  @Override
  public void setCloseTime(int value) {
    closeTime = value;
  }

  @Override
  public int getPositionA() {
    return positionA;
  }

  @Override
  public int getPositionB() {
    return positionB;
  }

  /**
   * This is not an override; setPositions reaches it, and getPositionA and getPositionB read back
   * what it stores.
   */
  public void setPosition(int positionA, int positionB) {
    this.positionA = positionA;
    this.positionB = positionB;
  }

  @Override
  public int getOpenTime() {
    return openTime;
  }

  @Override
  public int getCloseTime() {
    return closeTime;
  }

  @Override
  public int getTravelTime() {
    return travelTime;
  }

  @Override
  public void setTravelTime(int value) {
    travelTime = value;
  }

  @Override
  public int getSlatAngle() {
    return slatAngle;
  }

  @Override
  public void setSlatAngle(int value) {
    slatAngle = value;
  }

  @Override
  public int getUpTime() {
    return upTime;
  }

  @Override
  public void setUpTime(int value) {
    upTime = value;
  }

  @Override
  public int getDownTime() {
    return downTime;
  }

  @Override
  public void setDownTime(int value) {
    downTime = value;
  }

  @Override
  public int getLedLevel() {
    return ledLevel;
  }

  @Override
  public void setLedLevel(int value) {
    ledLevel = value;
  }

  @Override
  public boolean isBlocked() {
    return blocked;
  }

  @Override
  public void setBlocked(boolean flag) {
    blocked = flag;
  }

  @Override
  public int getTiltDelay() {
    return tiltDelay;
  }

  @Override
  public void setTiltDelay(int value) {
    tiltDelay = value;
  }

  @Override
  public int getSlatDelay() {
    return slatDelay;
  }

  @Override
  public void setSlatDelay(int value) {
    slatDelay = value;
  }

  @Override
  public int getStepCount() {
    return stepCount;
  }

  @Override
  public void setStepCount(int stepCount) {
    this.stepCount = stepCount;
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
  public void setVariant(int mode) {
    // mode is written first because active is derived from it. Any value other than 1 turns the
    // shared flag off again for all instances.
    this.mode = mode;
    // Variant 1 switches the tilt and slat features on for every instance
    CompactDeviceConfig.active = this.mode == 1;
  }

  @Override
  public void setPositions(int a, int b, int c, int d, int e) {
    // Only the first two values are stored, as positionA and positionB; c, d and e are dropped.
    setPosition(a, b);
  }
}
