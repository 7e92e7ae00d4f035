/*
 * BaseTimer variant that supports duration, fan and second duration, all held in six int slots.
 * valueA and valueB hold the duration hour and minute, valueC the fan power, valueD the fan mode,
 * and valueE and valueF the second duration.
 */
package com.garreno.si_comfort.backend;

public class MultiValueSetting extends BaseTimer {
    private int valueA;
    private int valueB;
    private int valueC;
    private int valueD;
    private int valueE;
    private int valueF;

    @Override
    public void setFanPower(int value) {
        this.valueC = value;
    }

    @Override
    public void setSecondDuration(int h, int m) {
        valueE = h;
        valueF = m;
    }

    @Override
    public boolean hasDuration() {
        return true;
    }

    @Override
    public boolean hasFan() {
        return true;
    }

    @Override
    public boolean hasSecondDuration() {
        return true;
    }

    /**
     * Fills the new instance only through BaseTimer.copyTo. Whether the six values carry over
     * depends on that method using the overridden accessors.
     */
    @Override
    public BaseTimer copy() {
        MultiValueSetting other = new MultiValueSetting();
        super.copyTo(other);
        return other;
    }

    @Override
    public int getDurationHour() {
        return valueA;
    }

    @Override
    public int getDurationMinute() {
        return valueB;
    }

    @Override
    public int getFanMode() {
        return valueD;
    }

    @Override
    public int getFanPower() {
        return valueC;
    }

    @Override
    public int getSecondDurationHour() {
        return valueE;
    }

    @Override
    public int getSecondDurationMinute() {
        return valueF;
    }

    @Override
    public void setDuration(int h, int m) {
        this.valueA = h;
        this.valueB = m;
    }

    @Override
    public void setFanMode(int value) {
        this.valueD = value;
    }
}
