/*
 * BaseTimer variant whose only feature is a button action, kept in one int. copy transfers state
 * through BaseTimer.copyTo.
 */
package com.garreno.si_comfort.backend;

public class ToggleSetting extends BaseTimer {
    private int value;

    @Override
    public boolean hasButtonAction() {
        return true;
    }

    @Override
    public BaseTimer copy() {
        ToggleSetting other = new ToggleSetting();
        super.copyTo(other);
        return other;
    }

    @Override
    public int getButtonAction() {
        return value;
    }

    @Override
    public void setButtonAction(int value) {
        this.value = value;
    }
}
