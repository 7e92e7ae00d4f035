package com.garreno.si_comfort.backend;

import android.content.Context;

import java.util.HashMap;

import app.device2.AeromatVtUpgradeWrg;
import app.device2.AeroplusWrgDevice;
import app.device2.DriveClDevice;
import app.device2.FingerprintScannerDevice;
import app.device2.Genius22ADevice;
import app.device2.Genius22BDevice;
import app.device2.IoModuleDevice;
import app.device2.KeypadDevice;
import app.device2.RfidReaderDevice;
import app.device2.UnknownDevice;
import app.device2.VentilationControlDevice;

/**
 * An access-control sub-device of a device (lock, opener, reader, IO module, ventilation unit).
 * create picks the class by type; the type it was made with is kept, also for types that share
 * a class.
 */
public abstract class AcsDevice {
    protected final Context context;
    private DeviceType deviceType = DeviceType.UNKNOWN_TYPE;

    public AcsDevice(Context context) {
        this.context = context;
    }

    public static AcsDevice create(Context context, DeviceType type) {
        AcsDevice device;
        switch (type) {
            case GENIUS_2_2_A:
                device = new Genius22ADevice(context);
                break;
            case GENIUS_2_2_B:
            case GENIUS_2_2_12051:
            case GENIUS_2_2_PANIK_B:
            case GENIUS_2_2_PANIK_E:
                device = new Genius22BDevice(context);
                break;
            case IO_MODULE_2_2:
            case IO_MODULE_2_2_SMART:
                device = new IoModuleDevice(context);
                break;
            case DRIVE_CL:
                device = new DriveClDevice(context);
                break;
            case FINGERPRINT_SCANNER:
                device = new FingerprintScannerDevice(context);
                break;
            case RFID_READER:
                device = new RfidReaderDevice(context);
                break;
            case KEYPAD:
                device = new KeypadDevice(context);
                break;
            case AEROPLUS_WRG:
                device = new AeroplusWrgDevice(context);
                break;
            case VENTILATION_CONTROL:
                device = new VentilationControlDevice(context);
                break;
            default:
                if (type.name().startsWith("AEROMAT_VT_UPGRADE_")) {
                    device = new AeromatVtUpgradeWrg(context);
                } else {
                    device = new UnknownDevice(context);
                }
                break;
        }
        device.deviceType = type;
        return device;
    }

    public Context getContext() {
        return context;
    }

    // The type the device was made with; getType gives the kind of its class.
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public DeviceType getType() {
        return deviceType;
    }

    public abstract int getNameRes();

    public abstract int getIconRes();

    // Members the sub-device kinds override; the base answers 0, false or null, or does nothing.
    public boolean isActive() { return false; }
    public void setActive(boolean value) {}
    public boolean isArmed() { return false; }
    public void setArmed(boolean value) {}
    public boolean isAvailable() { return false; }
    public boolean isBoost() { return false; }
    public void setBoost(boolean boost) {}
    public int getChannel1Mode() { return 0; }
    public void setChannel1Mode(int value) {}
    public int getChannel1Value() { return 0; }
    public void setChannel1Value(int value) {}
    public int getChannel2Mode() { return 0; }
    public void setChannel2Mode(int value) {}
    public int getChannel2Value() { return 0; }
    public void setChannel2Value(int value) {}
    public int getChannel3Mode() { return 0; }
    public void setChannel3Mode(int value) {}
    public int getChannel3Value() { return 0; }
    public void setChannel3Value(int value) {}
    public int getChannel4Mode() { return 0; }
    public void setChannel4Mode(int value) {}
    public int getChannel4Value() { return 0; }
    public void setChannel4Value(int value) {}
    public int getChannel5Mode() { return 0; }
    public void setChannel5Mode(int value) {}
    public int getChannel5Value() { return 0; }
    public void setChannel5Value(int value) {}
    public void setCode(String code) {}
    public boolean isCooling() { return false; }
    public void setCooling(boolean cooling) {}
    public int getCount() { return 0; }
    public void setCount(int value) {}
    public int getCycles() { return 0; }
    public void setCycles(int value) {}
    public int getDelay() { return 0; }
    public void setDelay(int value) {}
    public int getDuration() { return 0; }
    public void setDuration(int value) {}
    public boolean isEnabled() { return false; }
    public void setEnabled(boolean isEnabled) {}
    public String getEventLog() { return null; }
    public boolean isHeating() { return false; }
    public void setHeating(boolean heating) {}
    public int getInterval() { return 0; }
    public void setInterval(int interval) {}
    public boolean isInverted() { return false; }
    public void setInverted(boolean value) {}
    public int getLevel() { return 0; }
    public void setLevel(int value) {}
    public boolean supportsLevel() { return false; }
    public int getLimit() { return 0; }
    public void setLimit(int value) {}
    public boolean supportsLimit() { return false; }
    public boolean isLocked() { return false; }
    public void setLocked(boolean value) {}
    public String getLogData() { return null; }
    public int getMode() { return 0; }
    public void setMode(int level) {}
    public int getOffset() { return 0; }
    public void setOffset(int offset) {}
    public void setPaired(boolean value) {}
    public boolean supportsPairing() { return false; }
    public void parseEventLog(String base64RawData) {}
    public void parseLogData(String base64RawData, HashMap timeZoneMap) {}
    public void parseVersionInfo(String base64RawData) {}
    public boolean isPending() { return false; }
    public void setPending(boolean pending) {}
    public int getPosition() { return 0; }
    public void setPosition(int value) {}
    public boolean isReady() { return false; }
    public void setReady(boolean value) {}
    public boolean isRequired() { return false; }
    public boolean isReversed() { return false; }
    public void setReversed(boolean value) {}
    public int getSpeed() { return 0; }
    public void setSpeed(int speed) {}
    public boolean isSupported() { return false; }
    public int getTarget() { return 0; }
    public void setTarget(int target) {}
    public boolean supportsTarget() { return false; }
    public int getTimeout() { return 0; }
    public void setTimeout(int value) {}
    public String getVersionInfo() { return null; }
}
