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
    private int id;
    private String name = "";
    private boolean virtual;
    private boolean disabled;
    private boolean busMaster;
    private boolean comMaster;
    private String hardwareVersion;
    private String softwareVersion = "n/a";
    private String softwareRevision = "n/a";
    private String serialNumber;
    private int clamp1Mode;
    private boolean clamp7Level;
    private int clamp7Mode;
    private int toggleFunction;
    private int volume;
    private int silentMode;
    private boolean analogIos;
    private int errorStatus;
    private boolean testMode;
    private int relay1Mode;
    private int relay2Mode;
    private int relay3Mode;
    private int relay1State;
    private int relay2State;
    private int relay3State;
    private boolean activeHigh;
    private int input1Mode;
    private int input2Mode;
    private int input1State;
    private int input2State;
    private int ledBrightness;
    private boolean sensorMode;
    private int beepOnTouch;
    private int signalSounds;
    private boolean autoLock;
    private int tiltFunc;
    private int ledTimeout;
    private boolean lockControlPanel;
    private int bathOverrunTime;
    private int bathFanPower;
    private int filterRuntime;
    private boolean preheatingRegister;
    private boolean acousticErrorSignal;
    private String eventLog;
    private String logData;
    private String versionInfo;
    private boolean active;
    private boolean armed;
    private boolean boost;
    private int channel1Mode;
    private int channel1Value;
    private int channel2Mode;
    private int channel2Value;
    private int channel3Mode;
    private int channel3Value;
    private int channel4Mode;
    private int channel4Value;
    private int channel5Mode;
    private int channel5Value;
    private boolean cooling;
    private int count;
    private int cycles;
    private int delay;
    private int duration;
    private boolean enabled;
    private boolean heating;
    private int interval;
    private boolean inverted;
    private int level;
    private int limit;
    private boolean locked;
    private int mode;
    private int offset;
    private boolean pending;
    private int position;
    private boolean ready;
    private boolean reversed;
    private int speed;
    private int target;
    private int timeout;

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

    public int getId() { return id; }
    public void setId(int value) { id = value; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public void setVirtual(boolean value) { virtual = value; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean value) { disabled = value; }
    public boolean isBusMaster() { return busMaster; }
    public void setBusMaster(boolean value) { busMaster = value; }
    public boolean isComMaster() { return comMaster; }
    public void setComMaster(boolean value) { comMaster = value; }
    public void setHardwareVersion(String value) { hardwareVersion = value; }
    public String getSoftwareVersion() { return softwareVersion; }
    public void setSoftwareVersion(String value) { softwareVersion = value; }
    public String getSoftwareRevision() { return softwareRevision; }
    public void setSoftwareRevision(String value) { softwareRevision = value; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String value) { serialNumber = value; }
    public boolean isVirtual() { return virtual; }
    public String getHardwareVersion() { return hardwareVersion; }
    // Reachable on the bus: a real (not virtual) device that is not switched off.
    public boolean isOnline() { return !virtual && !disabled; }
    // A sub-device reporting an error status is shown as faulty.
    public boolean isInvalid() { return errorStatus != 0; }
    // The access log (protocol type 1) is kept by the communication master.
    public boolean hasProtocol() { return isComMaster(); }
    // Whether this sub-device raises push events; the kinds that do override it.
    public boolean isPushCapable() { return false; }

    // The software version as four bytes ("0001A2B3"); "n/a" and other forms give 0.0.0.0.
    public IpAddress getVersion() {
        return new IpAddress(softwareVersion);
    }

    // Settings and states the device reports in its details ("devicespecific" included).
    public int getClamp1Mode() { return clamp1Mode; }
    public void setClamp1Mode(int value) { clamp1Mode = value; }
    public void setClamp4(boolean value) {}
    public boolean isClamp7Level() { return clamp7Level; }
    public void setClamp7Level(boolean value) { clamp7Level = value; }
    public int getClamp7Mode() { return clamp7Mode; }
    public void setClamp7Mode(int value) { clamp7Mode = value; }
    public int getToggleFunction() { return toggleFunction; }
    public void setToggleFunction(int value) { toggleFunction = value; }
    public int getVolume() { return volume; }
    public void setVolume(int value) { volume = value; }
    public int getSilentMode() { return silentMode; }
    public void setSilentMode(int value) { silentMode = value; }
    public boolean isAnalogIos() { return analogIos; }
    public void setAnalogIos(boolean value) { analogIos = value; }
    public void setErrorStatus(int value) { errorStatus = value; }
    public boolean isTestMode() { return testMode; }
    public void setTestMode(boolean value) { testMode = value; }
    public int getRelay1Mode() { return relay1Mode; }
    public void setRelay1Mode(int value) { relay1Mode = value; }
    public int getRelay2Mode() { return relay2Mode; }
    public void setRelay2Mode(int value) { relay2Mode = value; }
    public int getRelay3Mode() { return relay3Mode; }
    public void setRelay3Mode(int value) { relay3Mode = value; }
    public int getRelay1State() { return relay1State; }
    public void setRelay1State(int value) { relay1State = value; }
    public int getRelay2State() { return relay2State; }
    public void setRelay2State(int value) { relay2State = value; }
    public int getRelay3State() { return relay3State; }
    public void setRelay3State(int value) { relay3State = value; }
    public boolean isActiveHigh() { return activeHigh; }
    public void setActiveHigh(boolean value) { activeHigh = value; }
    public int getInput1Mode() { return input1Mode; }
    public void setInput1Mode(int value) { input1Mode = value; }
    public int getInput2Mode() { return input2Mode; }
    public void setInput2Mode(int value) { input2Mode = value; }
    public int getInput1State() { return input1State; }
    public void setInput1State(int value) { input1State = value; }
    public int getInput2State() { return input2State; }
    public void setInput2State(int value) { input2State = value; }
    public void setLedColor(String value) {}
    public int getLedBrightness() { return ledBrightness; }
    public void setLedBrightness(int value) { ledBrightness = value; }
    public void setSoundOn(boolean value) {}
    public boolean isSensorMode() { return sensorMode; }
    public void setSensorMode(boolean value) { sensorMode = value; }
    public int getBeepOnTouch() { return beepOnTouch; }
    public void setBeepOnTouch(int value) { beepOnTouch = value; }
    public int getSignalSounds() { return signalSounds; }
    public void setSignalSounds(int value) { signalSounds = value; }
    public boolean isAutoLock() { return autoLock; }
    public void setAutoLock(boolean value) { autoLock = value; }
    public int getTiltFunc() { return tiltFunc; }
    public void setTiltFunc(int value) { tiltFunc = value; }
    public int getLedTimeout() { return ledTimeout; }
    public void setLedTimeout(int value) { ledTimeout = value; }
    public boolean isControlPanelLocked() { return lockControlPanel; }
    public void setLockControlPanel(boolean value) { lockControlPanel = value; }
    public int getBathOverrunTime() { return bathOverrunTime; }
    public void setBathOverrunTime(int value) { bathOverrunTime = value; }
    public int getBathFanPower() { return bathFanPower; }
    public void setBathFanPower(int value) { bathFanPower = value; }
    public int getFilterRuntime() { return filterRuntime; }
    public void setFilterRuntime(int value) { filterRuntime = value; }
    public boolean isPreheatingRegister() { return preheatingRegister; }
    public void setPreheatingRegister(boolean value) { preheatingRegister = value; }
    public boolean isAcousticErrorSignal() { return acousticErrorSignal; }
    public void setAcousticErrorSignal(boolean value) { acousticErrorSignal = value; }

    // Protocol data as received (protocoltype 0, 1, 2), handed to the parsers. The base keeps the
    // data as it came; DeviceLog turns it into readable text.
    public void setProtocolData0(String data) {
        parseEventLog(data);
    }

    // users: the device's user lists by id, so log entries can name their user.
    public void setProtocolData1(String data, HashMap users) {
        parseLogData(data, users);
    }

    public void setProtocolData2(String data) {
        parseVersionInfo(data);
    }

    public void parseEventLog(String base64RawData) { eventLog = base64RawData; }
    public void parseLogData(String base64RawData, HashMap timeZoneMap) { logData = base64RawData; }
    public void parseVersionInfo(String base64RawData) { versionInfo = base64RawData; }
    public String getEventLog() { return eventLog; }
    public String getLogData() { return logData; }
    public String getVersionInfo() { return versionInfo; }

    // Members the sub-device kinds override; the base keeps the value, or answers false.
    public boolean isActive() { return active; }
    public void setActive(boolean value) { active = value; }
    public boolean isArmed() { return armed; }
    public void setArmed(boolean value) { armed = value; }
    public boolean isAvailable() { return false; }
    public boolean isBoost() { return boost; }
    public void setBoost(boolean value) { boost = value; }
    public int getChannel1Mode() { return channel1Mode; }
    public void setChannel1Mode(int value) { channel1Mode = value; }
    public int getChannel1Value() { return channel1Value; }
    public void setChannel1Value(int value) { channel1Value = value; }
    public int getChannel2Mode() { return channel2Mode; }
    public void setChannel2Mode(int value) { channel2Mode = value; }
    public int getChannel2Value() { return channel2Value; }
    public void setChannel2Value(int value) { channel2Value = value; }
    public int getChannel3Mode() { return channel3Mode; }
    public void setChannel3Mode(int value) { channel3Mode = value; }
    public int getChannel3Value() { return channel3Value; }
    public void setChannel3Value(int value) { channel3Value = value; }
    public int getChannel4Mode() { return channel4Mode; }
    public void setChannel4Mode(int value) { channel4Mode = value; }
    public int getChannel4Value() { return channel4Value; }
    public void setChannel4Value(int value) { channel4Value = value; }
    public int getChannel5Mode() { return channel5Mode; }
    public void setChannel5Mode(int value) { channel5Mode = value; }
    public int getChannel5Value() { return channel5Value; }
    public void setChannel5Value(int value) { channel5Value = value; }
    public void setCode(String code) {}
    public boolean isCooling() { return cooling; }
    public void setCooling(boolean value) { cooling = value; }
    public int getCount() { return count; }
    public void setCount(int value) { count = value; }
    public int getCycles() { return cycles; }
    public void setCycles(int value) { cycles = value; }
    public int getDelay() { return delay; }
    public void setDelay(int value) { delay = value; }
    public int getDuration() { return duration; }
    public void setDuration(int value) { duration = value; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean value) { enabled = value; }
    public boolean isHeating() { return heating; }
    public void setHeating(boolean value) { heating = value; }
    public int getInterval() { return interval; }
    public void setInterval(int value) { interval = value; }
    public boolean isInverted() { return inverted; }
    public void setInverted(boolean value) { inverted = value; }
    public int getLevel() { return level; }
    public void setLevel(int value) { level = value; }
    public boolean supportsLevel() { return false; }
    public int getLimit() { return limit; }
    public void setLimit(int value) { limit = value; }
    public boolean supportsLimit() { return false; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean value) { locked = value; }
    public int getMode() { return mode; }
    public void setMode(int value) { mode = value; }
    public int getOffset() { return offset; }
    public void setOffset(int value) { offset = value; }
    public void setPaired(boolean value) {}
    public boolean supportsPairing() { return false; }
    public boolean isPending() { return pending; }
    public void setPending(boolean value) { pending = value; }
    public int getPosition() { return position; }
    public void setPosition(int value) { position = value; }
    public boolean isReady() { return ready; }
    public void setReady(boolean value) { ready = value; }
    public boolean isRequired() { return false; }
    public boolean isReversed() { return reversed; }
    public void setReversed(boolean value) { reversed = value; }
    public int getSpeed() { return speed; }
    public void setSpeed(int value) { speed = value; }
    public boolean isSupported() { return false; }
    public int getTarget() { return target; }
    public void setTarget(int value) { target = value; }
    public boolean supportsTarget() { return false; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int value) { timeout = value; }
}
