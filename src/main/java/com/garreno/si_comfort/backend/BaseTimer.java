/*
 * Common base for device timers. Every timer keeps an id, an enabled flag, a power-on time, a
 * weekday bitmask and a chained flag. Duration, second duration, fan and button action are
 * optional features. Each feature is announced by a has... method that returns false here, and its
 * accessors throw UnsupportedOperationException, so a subclass that supports a feature must
 * override both. copyTo moves state to another timer using those flags, and copy is left to
 * subclasses.
 */
package com.garreno.si_comfort.backend;

public abstract class BaseTimer {
    private int id;
    /**
     * New timers start enabled.
     */
    private boolean enabled = true;

    /**
     * Bitmask with one bit per day, from Monday (0x01) to Sunday (0x40). The is... day methods
     * read it.
     */
    private int poweronWeekday;
    private int poweronHour;
    private int poweronMinute;

    private boolean chained;

    public int getButtonAction() {
        throw new UnsupportedOperationException("No button actions are supported by this timer.");
    }

    public int getDurationHour() {
        throw new UnsupportedOperationException("No duration implemented by this timer.");
    }

    public int getDurationMinute() {
        throw new UnsupportedOperationException("No duration implemented by this timer.");
    }

    public int getFanMode() {
        throw new UnsupportedOperationException("No fan operations are supported by this timer.");
    }

    public int getFanPower() {
        throw new UnsupportedOperationException("No fan operations are supported by this timer.");
    }

    public int getId() {
        return id;
    }

    public int getSecondDurationHour() {
        throw new UnsupportedOperationException("No duration implemented by this timer.");
    }

    public int getSecondDurationMinute() {
        throw new UnsupportedOperationException("No duration implemented by this timer.");
    }

    public int getPoweronHour() {
        return poweronHour;
    }

    public int getPoweronMinute() {
        return poweronMinute;
    }

    public int getPoweronWeekday() {
        return poweronWeekday;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWednesday() {
        // Example: a weekday value of 0x15 sets Monday (0x01), Wednesday (0x04) and Friday (0x10).
        // For that value this returns true and isTuesday returns false.
        return (getPoweronWeekday() & 0x04) != 0;
    }

    public boolean isSunday() {
        return (getPoweronWeekday() & 0x40) != 0;
    }

    public boolean isTuesday() {
        return (getPoweronWeekday() & 0x02) != 0;
    }

    public boolean isMonday() {
        return (getPoweronWeekday() & 0x01) != 0;
    }

    public boolean isThursday() {
        return (getPoweronWeekday() & 0x08) != 0;
    }

    public boolean isSaturday() {
        return (getPoweronWeekday() & 0x20) != 0;
    }

    public boolean isFriday() {
        return (getPoweronWeekday() & 0x10) != 0;
    }

    public boolean hasButtonAction() {
        return false;
    }

    public boolean hasDuration() {
        return false;
    }

    public boolean hasFan() {
        return false;
    }

    public boolean hasSecondDuration() {
        return false;
    }

    public boolean isChained() {
        return chained;
    }

    public void setButtonAction(int buttonAction) {
        throw new UnsupportedOperationException("No button actions are supported by this timer.");
    }

    public void setDuration(int hour, int minute) {
        throw new UnsupportedOperationException("No duration implemented by this timer.");
    }

    public void setFanMode(int mode) {
        throw new UnsupportedOperationException("No fan operations are supported by this timer.");
    }

    public void setFanPower(int power) {
        throw new UnsupportedOperationException("No fan operations are supported by this timer.");
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSecondDuration(int hour, int minute) {
        throw new UnsupportedOperationException("No duration implemented by this timer.");
    }

    public void setPoweronTime(int hour, int minute) {
        // Stored as given, with no range check on hour or minute.
        poweronHour = hour;
        poweronMinute = minute;
    }

    public void setChained(boolean chained) {
        this.chained = chained;
    }

    public void setPoweronWeekday(int weekday) {
        poweronWeekday = weekday;
    }

    /**
     * Always copies the shared fields, and copies each optional feature only when this timer
     * reports it. The target must support every feature the source has. Otherwise the target's
     * default setter throws UnsupportedOperationException partway through, leaving the target
     * partly updated.
     */
    protected void copyTo(BaseTimer other) {
        other.setId(this.getId());
        other.setEnabled(this.isEnabled());
        other.setPoweronTime(this.getPoweronHour(), this.getPoweronMinute());

        if (this.hasDuration()) {
            other.setDuration(this.getDurationHour(), this.getDurationMinute());
        }

        if (this.hasFan()) {
            // Fan power is set before fan mode.
            other.setFanPower(this.getFanPower());
            other.setFanMode(this.getFanMode());
        }

        if (this.hasSecondDuration()) {
            other.setSecondDuration(this.getSecondDurationHour(), this.getSecondDurationMinute());
        }

        other.setPoweronWeekday(this.getPoweronWeekday());
        other.setChained(this.isChained());

        if (this.hasButtonAction()) {
            other.setButtonAction(this.getButtonAction());
        }
    }

    public abstract BaseTimer copy();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
