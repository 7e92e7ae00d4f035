package com.garreno.si_comfort.backend;

/**
 * The push-event flags of one device as the device reports them. An event the device never
 * reported is not offered (its visibility is false); a reported one is on or off.
 */
public class PushEvents {

    private Boolean replaceFilter;
    private Boolean insecureState;
    private Boolean insecureStateTimeout;
    private Boolean secureState;
    private Boolean open;
    private Boolean day;
    private Boolean night;
    private Boolean moveOpen;
    private Boolean moveClose;
    private Boolean switch1On;
    private Boolean switch1Off;
    private Boolean switch2On;
    private Boolean switch2Off;
    private Boolean alert;
    private Boolean battery;
    private Boolean inactive;
    private Boolean changeStateOverall;
    private Boolean changeLockStateOverall;
    private Boolean doorOpened;
    private Boolean doorClosed;
    private Boolean doorClosedAndLocked;
    private Boolean accessAuthorized;
    private Boolean accessUnauthorized;
    private Boolean accessOneTimeUser;
    private Boolean blockOccurred;
    private Boolean securityLockActive;
    private Boolean securityLockInactive;
    private Boolean stateChangedOut1;
    private Boolean stateChangedOut2;
    private Boolean stateChangedOut3;

    public void setReplaceFilter(boolean value) { replaceFilter = value; }
    public boolean isReplaceFilter() { return replaceFilter != null && replaceFilter; }
    public boolean replaceFilterVisibility() { return replaceFilter != null; }

    public void setInsecureState(boolean value) { insecureState = value; }
    public boolean isInsecureState() { return insecureState != null && insecureState; }
    public boolean insecureStateVisibility() { return insecureState != null; }

    public void setInsecureStateTimeout(boolean value) { insecureStateTimeout = value; }
    public boolean isInsecureStateTimeout() { return insecureStateTimeout != null && insecureStateTimeout; }
    public boolean insecureStateTimeoutVisibility() { return insecureStateTimeout != null; }

    public void setSecureState(boolean value) { secureState = value; }
    public boolean isSecureState() { return secureState != null && secureState; }
    public boolean secureStateVisibility() { return secureState != null; }

    public void setOpen(boolean value) { open = value; }
    public boolean isOpen() { return open != null && open; }
    public boolean openVisibility() { return open != null; }

    public void setDay(boolean value) { day = value; }
    public boolean isDay() { return day != null && day; }
    public boolean dayVisibility() { return day != null; }

    public void setNight(boolean value) { night = value; }
    public boolean isNight() { return night != null && night; }
    public boolean nightVisibility() { return night != null; }

    public void setMoveOpen(boolean value) { moveOpen = value; }
    public boolean isMoveOpen() { return moveOpen != null && moveOpen; }
    public boolean moveOpenVisibility() { return moveOpen != null; }

    public void setMoveClose(boolean value) { moveClose = value; }
    public boolean isMoveClose() { return moveClose != null && moveClose; }
    public boolean moveCloseVisibility() { return moveClose != null; }

    public void setSwitch1On(boolean value) { switch1On = value; }
    public boolean isSwitch1On() { return switch1On != null && switch1On; }
    public boolean switch1OnVisibility() { return switch1On != null; }

    public void setSwitch1Off(boolean value) { switch1Off = value; }
    public boolean isSwitch1Off() { return switch1Off != null && switch1Off; }
    public boolean switch1OffVisibility() { return switch1Off != null; }

    public void setSwitch2On(boolean value) { switch2On = value; }
    public boolean isSwitch2On() { return switch2On != null && switch2On; }
    public boolean switch2OnVisibility() { return switch2On != null; }

    public void setSwitch2Off(boolean value) { switch2Off = value; }
    public boolean isSwitch2Off() { return switch2Off != null && switch2Off; }
    public boolean switch2OffVisibility() { return switch2Off != null; }

    public void setAlert(boolean value) { alert = value; }
    public boolean isAlert() { return alert != null && alert; }
    public boolean alertVisibility() { return alert != null; }

    public void setBattery(boolean value) { battery = value; }
    public boolean isBattery() { return battery != null && battery; }
    public boolean batteryVisibility() { return battery != null; }

    public void setInactive(boolean value) { inactive = value; }
    public boolean isInactive() { return inactive != null && inactive; }
    public boolean inactiveVisibility() { return inactive != null; }

    public void setChangeStateOverall(boolean value) { changeStateOverall = value; }
    public boolean isChangeStateOverall() { return changeStateOverall != null && changeStateOverall; }
    public boolean changeStateOverallVisibility() { return changeStateOverall != null; }

    public void setChangeLockStateOverall(boolean value) { changeLockStateOverall = value; }
    public boolean isChangeLockStateOverall() { return changeLockStateOverall != null && changeLockStateOverall; }
    public boolean changeLockStateOverallVisibility() { return changeLockStateOverall != null; }

    public void setDoorOpened(boolean value) { doorOpened = value; }
    public boolean isDoorOpened() { return doorOpened != null && doorOpened; }
    public boolean doorOpenedVisibility() { return doorOpened != null; }

    public void setDoorClosed(boolean value) { doorClosed = value; }
    public boolean isDoorClosed() { return doorClosed != null && doorClosed; }
    public boolean doorClosedVisibility() { return doorClosed != null; }

    public void setDoorClosedAndLocked(boolean value) { doorClosedAndLocked = value; }
    public boolean isDoorClosedAndLocked() { return doorClosedAndLocked != null && doorClosedAndLocked; }
    public boolean doorClosedAndLockedVisibility() { return doorClosedAndLocked != null; }

    public void setAccessAuthorized(boolean value) { accessAuthorized = value; }
    public boolean isAccessAuthorized() { return accessAuthorized != null && accessAuthorized; }
    public boolean accessAuthorizedVisibility() { return accessAuthorized != null; }

    public void setAccessUnauthorized(boolean value) { accessUnauthorized = value; }
    public boolean isAccessUnauthorized() { return accessUnauthorized != null && accessUnauthorized; }
    public boolean accessUnauthorizedVisibility() { return accessUnauthorized != null; }

    public void setAccessOneTimeUser(boolean value) { accessOneTimeUser = value; }
    public boolean isAccessOneTimeUser() { return accessOneTimeUser != null && accessOneTimeUser; }
    public boolean accessOneTimeUserVisibility() { return accessOneTimeUser != null; }

    public void setBlockOccurred(boolean value) { blockOccurred = value; }
    public boolean isBlockOccurred() { return blockOccurred != null && blockOccurred; }
    public boolean blockOccurredVisibility() { return blockOccurred != null; }

    public void setSecurityLockActive(boolean value) { securityLockActive = value; }
    public boolean isSecurityLockActive() { return securityLockActive != null && securityLockActive; }
    public boolean securityLockActiveVisibility() { return securityLockActive != null; }

    public void setSecurityLockInactive(boolean value) { securityLockInactive = value; }
    public boolean isSecurityLockInactive() { return securityLockInactive != null && securityLockInactive; }
    public boolean securityLockInactiveVisibility() { return securityLockInactive != null; }

    public void setStateChangedOut1(boolean value) { stateChangedOut1 = value; }
    public boolean isStateChangedOut1() { return stateChangedOut1 != null && stateChangedOut1; }
    public boolean stateChangedOut1Visibility() { return stateChangedOut1 != null; }

    public void setStateChangedOut2(boolean value) { stateChangedOut2 = value; }
    public boolean isStateChangedOut2() { return stateChangedOut2 != null && stateChangedOut2; }
    public boolean stateChangedOut2Visibility() { return stateChangedOut2 != null; }

    public void setStateChangedOut3(boolean value) { stateChangedOut3 = value; }
    public boolean isStateChangedOut3() { return stateChangedOut3 != null && stateChangedOut3; }
    public boolean stateChangedOut3Visibility() { return stateChangedOut3 != null; }
}
