/*
 * Models one controllable unit as an abstract base whose kinds are chosen by a type number. The
 * kinds override the many members that answer 0, false or null here. create() builds the kind
 * through newDevice() and only afterwards stores the type. fromJson, toJson and toString move
 * identity, addresses, credentials and certificate bytes to and from JSON text. Most feature
 * setters also add a key to the shared reported set, and the has*, is* and supports* answers test
 * those keys, the access-control map, the session record or the lists the backends fill.
 * ConnectionInfo is one mutable connection and session record, shared by reference and persisted
 * as a colon-separated string.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.AwningDrive;
import app.device.BasicDevice;
import app.device.BasicDeviceConfig;
import app.device.ChannelDevice;
import app.device.CompactDeviceConfig;
import app.device.DeviceChain;
import app.device.DeviceConfig;
import app.device.EnOceanSensor;
import app.device.GroupDevice;
import app.device.ListHistoryDevice;
import app.device.RelayDevice;
import app.device.RollerDrive;
import app.device.SortedHistoryDevice;
import app.device.VenetianBlindDrive;

import command.DeviceCommands;

/**
 * Base for all device kinds. It holds the identity, addresses, credentials and session data every
 * kind shares. Values the backends set are kept and read back by the screens; the long run of
 * feature getters and setters the kinds override returns 0, false or null, or does nothing,
 * unless a subclass overrides them.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class Device extends Verdict {

    // The Android context given at construction. getTypeName, hasCertificateFile and
    // getCertificateDigest resolve resource strings and the app's files directory through it, so
    // it has to outlive the device object.
    private final Context context;
    // Final and shared by reference. setConnection, setConnectionMode and updateState change its
    // fields in place and never replace it, so the caller that passed it to the constructor sees
    // every change as well.
    private final ConnectionInfo connection;

    // Both are -1 until setIndex or setSlot assigns a position. This class only stores and returns
    // them and never reads them itself.
    private int index = -1;
    private int slot = -1;
    private int userId;
    private String username;
    // Persisted by toJson and toString and restored by fromJson only when the key is present.
    // hasPassword treats null and the empty string alike as having no password.
    private String password;
    // Kept as opaque strings under "crypt_admin" and "crypt_iv". Nothing in this class reads or
    // interprets them beyond persisting them.
    private String cryptAdmin;
    private String cryptIv;
    // The parsed certificate and its encoded bytes are held apart. setCertificate changes only
    // this field. setCertBytes and setEncodedCertificate change only certBytes. parseCertificate
    // builds a new object from the bytes without storing it here. clearCertificate resets both
    // fields and the digest cache.
    private X509Certificate certificate;
    private byte[] certBytes;
    private String serial;
    // Starts as the subType that newDevice passes in the variant position of the constructor.
    // fromJson and setVariant can overwrite it afterwards.
    private int variant;
    private int subvariant;
    private int hardwareVersionWifi;
    // Has no getter under its own name. getMacAddress returns it.
    private String hardwareVersionText;
    // Both versions start as a parsed "0.0", so the getters and the version comparisons never meet
    // a null object. The setters replace the object and never change it in place.
    private VersionNumber softwareVersion = new VersionNumber("0.0");
    private VersionNumber hardwareVersion = new VersionNumber("0.0");
    // Start as empty strings rather than null, so toJson writes these keys from the start.
    // fromJson overwrites all three with required values.
    private String name = "";
    private String place = "";
    private String floor = "";
    // Separate from ip and from connection.host, and set only through setHost. Neither toJson nor
    // toString persists it.
    private String host;
    private String ip;
    private int port;
    private String extIp;
    // The external address sits beside ip and port. toJson and toString write a null extIp as "",
    // and fromJson turns "" back into null.
    private int extPort;
    private boolean setupDone = false;
    // Plain flags with a getter and a setter each. No other member of this class reads them.
    private boolean flagT = false;
    private boolean flagU = false;
    private boolean flagV = false;
    private boolean flagW;
    private boolean connecting;
    // Returned by getItems. setItems in this class does nothing, so the list created here stays
    // the one returned unless a kind overrides both members.
    private List items = new ArrayList();
    // Only stored for callers. This class neither schedules nor cancels the task.
    private ScheduledFuture pollTask;
    // Any value above 0 means an update is on offer: hasBadge, isVersionInfoVisible and
    // getAvailableUpdate all test > 0. fromJson restores it only from toString output, because
    // toJson leaves it out.
    private int firmwareUpdate = 0;
    // Also read back through isPushEnabled, so changing it also changes what the push screen
    // reports.
    private boolean updating = false;
    private Object userData;
    // One PushEvents instance per device, created with it and never replaced. getStore hands out
    // this same object.
    private final PushEvents store = new PushEvents();
    // The status the device reports (see state_state); ready until it reports another.
    private int state = 1;
    // The type number create() made this device with.
    private int deviceType;
    private int airQuality;
    // setTimeOfDay changes this object in place, and getSchedule returns it, so a caller holding
    // it sees later updates.
    private final Schedule schedule = new Schedule();
    // Tri-state. needsConfirmation treats only an explicit FALSE as opting out; null and TRUE both
    // leave confirmation on unless skipConfirmation is set.
    private Boolean confirmPreference;
    private final Components components = new Components();
    // The multi-user entries of a device that keeps no map of its own, by user id.
    private final HashMap entryMap = new HashMap();
    // Holds year, month, day, hour and minute in that order, the order setClock writes. All five
    // are 0 until the first setClock, and getYear through getMinute index it directly.
    private int[] clock = new int[5];
    // A final list handed out by getSecureButtons. Callers fill and clear it in place.
    private final List secureButtons = new ArrayList();
    // Names of the values the device has reported. Setters add a key and nothing in this class
    // removes one, so a feature stays visible once it has been seen. Each has* or is* test repeats
    // the literal key its setter adds. A spelling mismatch between the two leaves the feature
    // hidden without any error.
    private final java.util.Set<String> reported = new java.util.HashSet<>();
    private int ledBrightness;
    private int lockState;
    private boolean locked;
    private int timeZone;
    private int userCount;
    private int signalStrength;
    private int fanLevel;
    private int operatingHours;
    private boolean remoteAccessEnabled;
    private int acsMasterType;
    private boolean active;
    private int activeTimer;
    private int airFilterRemainingTerm;
    private boolean alarmLock;
    private int alarmSensitivity;
    private boolean alarmTone;
    private int alarmType;
    // Null until setAlerts. hasWindowAlerts checks for both null and empty before answering true.
    private List alerts;
    private boolean alertsUpdated;
    private boolean autoClose;
    private boolean autoLock;
    private int autoModeCo2Sensitivity;
    private int autoModeMaxAirflow;
    private boolean available;
    private int bathActiveMode;
    private int bathPassiveMode;
    private int bathFanMode;
    private int bathFanPower;
    private int bathOverrunTime;
    private int battery;
    private int buttonAction;
    private int capacity;
    private int co2Value;
    private int colorScheme;
    // Starts as an empty list, whereas externalDevices below starts as null. hasExternalDevices
    // and hasExternalDeviceDetails rely on that null.
    private List connectedDevices = new ArrayList();
    private boolean dayMode;
    private int durationHour;
    private int durationMinute;
    private int ecoStartHour;
    private int ecoStartMinute;
    private int ecoEndHour;
    private int ecoEndMinute;
    private int ecoMaxAirflow;
    private boolean ecoMode;
    private boolean ecoTimer;
    private int enrollmentState;
    private List externalDevices;
    private int fanMirror;
    private int fanMode;
    private boolean handleLed;
    private int handleOrientation;
    private int handleState;
    private boolean hasExternalConnections;
    private boolean holidayMode;
    private boolean impulse;
    private int impulseDuration;
    private int indoorHumidity;
    private int indoorTemperature;
    private boolean keylessEnabled;
    private boolean leds;
    private int maxFanPower;
    private int maxStopover;
    private int modelNumber;
    private boolean multiAdminPwInit;
    private boolean nightCooling;
    private int nightCoolingStartHour;
    private int nightCoolingStartMinute;
    private int nightCoolingEndHour;
    private int nightCoolingEndMinute;
    private int nightCoolingFanMode;
    private int nightCoolingMaxAirflow;
    private boolean nightCoolingTimer;
    private int outdoorHumidity;
    private int outdoorTemperature;
    private int pinLength;
    private int poweronHour;
    private int poweronMinute;
    private int radioType;
    private boolean reachable;
    private boolean reedState;
    private boolean relais1;
    private boolean relais2;
    private boolean released;
    private int remainingHour;
    private int remainingMinute;
    private boolean remoteActive;
    // Stored and returned as given. It is not part of the JSON that toJson or toString writes.
    private String remotePassword;
    private int rssi;
    private int secondaryState;
    private int security;
    private boolean silentState;
    private boolean skipConfirmation;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private int stopover;
    private int tiltAllowed;
    private int tiltFunc;
    private boolean timerEnabled;
    private boolean vdsEnabled;
    private int windowType;
    private boolean toggleMode;
    private boolean confirmed;
    private boolean highlighted;
    private boolean checked;
    // Starts empty and is replaced only in the constructor, and only with a non-null list, so this
    // field is never null. hasSchedules and hasTimerList call isEmpty on it without a null check.
    private List timers = new ArrayList();
    // Final lists the backends fill through getSensors and getWindows. hasExtensions, hasHandles,
    // getHandleDetails and the extension getters read these same live lists.
    private final List<Device> sensors = new ArrayList<>();
    private final List<Device> windows = new ArrayList<>();
    // The open connection object, replaced by setSession and updateState. This class never calls
    // close on it.
    private Session session;
    // The current native end-to-end channel or null. setDeviceE2E keeps it in step with that
    // channel's close notice.
    private NativeSI.DeviceE2E deviceE2E = null;

    // The token as last set. hasSessionToken counts null and "" alike as no token.
    private String sessionToken = null;
    // A cache filled on first use by getCertificateDigest and dropped by clearCertificateDigest or
    // clearCertificate. Until it is dropped, later changes to the serial or the certificate file
    // do not change what is returned.
    private String certificateDigest = null;
    private boolean sessionOpen = false;

    private String label = "";

    // The string resource id of the kind's display name. getTypeName resolves it through the
    // stored context on each call.
    public abstract int type_name();

    // The drawable resource id each kind supplies for its image.
    public abstract int getImageRes();

    // In the device list only the group headers (MessageVerdict) count as valid; a device never.
    @Override
    public boolean isValid() {
        // A device row in the device list is never valid, whatever state the device is in.
        return false;
    }

    // The device's status: 0 starting up (it cannot be opened yet), 1 ready, 10 waiting for its
    // variant to be chosen.
    public int state_state() {
        return state;
    }

    // Resolves the subclass's resource id each time it is called; the text is not cached.
    public String getTypeName() {
        return getContext().getString(type_name());
    }

    public ConnectionInfo getConnection() {
        return connection;
    }

    // Maps status codes 1 to 21 to string resource ids. Zero, negative numbers and codes above 21
    // fall to the default, which is the same id describeStatus returns as its generic text.
    public static int getMessageResId(int status) {
        switch (status) {
            case 1:
                return 2131822049;
            case 2:
                return 2131821847;
            case 3:
                return 2131821819;
            case 4:
                return 2131822074;
            case 5:
                return 2131822176;
            case 6:
                return 2131821848;
            case 7:
                return 2131822040;
            case 8:
                return 2131821342;
            case 9:
                return 2131821824;
            case 10:
                return 2131821870;
            case 11:
                return 2131822053;
            case 12:
                return 2131821857;
            case 13:
                return 2131821343;
            case 14:
                return 2131822086;
            case 15:
                return 2131821902;
            case 16:
                return 2131822052;
            case 17:
                return 2131821931;
            case 18:
                return 2131820544;
            case 19:
                return 2131821901;
            case 20:
                return 2131822069;
            case 21:
                return 2131821013;
            default:
                return 2131822100;
        }
    }

    public static String describeStatus(Context context, Device product, int status) {
        // Codes from 500000 up carry a sub-device number and a function code. status - 500000 is
        // split into whole thousands, the sub-device number, and the remainder, the function code.
        // For 502205 that gives a raw value of 2205, index 2 and index_sub 205.
        int status_raw = status - 500000;
        int index = status_raw / 1000;
        int index_sub = status_raw - index * 1000;
        // Codes below 500000, a null product, or a sub-device number the product cannot resolve
        // all give the generic text. The base getSubDevice always returns null, so only kinds that
        // override it get past this check.
        if (status < 500000 || product == null || product.getSubDevice(index) == null) {
            return context.getString(2131822100);
        }
        // The lookup is repeated here after the null check. An override has to return the same
        // object both times for the name and type below to belong to the checked sub-device.
        AcsDevice device = product.getSubDevice(index);
        final String product_name = context.getString(device.getNameRes());

        String[] func;
        // Function codes below 200 are read from a list chosen by the sub-device's type. Codes
        // from 200 up use one shared list offset by 200, so 205 reads that list's entry 5.
        if (index_sub < 200) {
            switch (device.getDeviceType()) {
                case UNKNOWN_TYPE:
                    return context.getString(2131822100);
                // Every Genius variant named here shares one function list. Reader types have
                // their own list below.
                case GENIUS_2_2_A:
                case GENIUS_2_2_B:
                case GENIUS_2_2_PANIK_B:
                case GENIUS_2_2_PANIK_E:
                case GENIUS_2_2_12051:
                    func = context.getResources().getStringArray(2130903061);
                    break;
                case A_OPENER_2_2:
                    func = context.getResources().getStringArray(2130903042);
                    break;
                case IO_MODULE_2_2:
                    func = context.getResources().getStringArray(2130903064);
                    break;
                case FINGERPRINT_SCANNER:
                case RFID_READER:
                case KEYPAD:
                    func = context.getResources().getStringArray(2130903044);
                    // Reader function codes are counted from 1, so the code moves down one: code 3
                    // reads entry 2 of the array.
                    index_sub--;
                    // Each entry's "%1$s" placeholder is replaced with the sub-device number, so
                    // sub-device 2 shows "2" wherever the text holds that placeholder.
                    for (int j = 0; j < func.length; j++) {
                        func[j] = func[j].replace("%1$s", String.valueOf(index));
                    }
                    break;
                default:
                    // Any type not listed above falls back to the generic text.
                    return context.getString(2131822100);
            }
        }
        else {
            // The shared list for codes of 200 and above, used whatever the sub-device's type.
            func = context.getResources().getStringArray(2130903057);
            index_sub = index_sub - 200;
        }

        // The prefix is a formatted resource string with the sub-device number. The result reads
        // "<sub-device name>: <prefix><function text>". index_sub has to be a valid position in
        // the chosen array at this point.
        final String index_text = context.getString(2131821016, String.valueOf(index));
        return product_name + ": " + index_text + func[index_sub];
    }

    // Builds the kind for the type number and only then stores the type. While the constructor
    // runs, getDeviceType() therefore still returns 0, and isAwningDevice, isAcsDevice and the
    // other type tests answer false.
    public static Device create(Context context, int type, int subType, ConnectionInfo connection) {
        Device device = newDevice(context, type, subType, connection);
        device.deviceType = type;
        return device;
    }

    // Type -11 picks among the history and sensor kinds by subType; every other type picks by type
    // alone. Each kind gets null serial and addresses, port 0 and the subType as its first
    // variant. Type 9, and any number not listed, gives BasicDevice.
    private static Device newDevice(Context context, int type, int subType, ConnectionInfo connection) {
        if (type == -11) {
            switch (subType) {
                case 1:
                    // subType 1 and 2 select special kinds; every other subType, including 0,
                    // gives ListHistoryDevice.
                    return new SortedHistoryDevice(context, null, null, 0, null, 0, subType, connection);
                case 2:
                    return new EnOceanSensor(context, null, null, 0, null, 0, subType, connection);
                default:
                    return new ListHistoryDevice(context, null, null, 0, null, 0, subType, connection);
            }
        }
        switch (type) {
            case 1:
                return new CompactDeviceConfig(context, null, null, 0, null, 0, subType, connection);
            case 2:
                return new BasicDeviceConfig(context, null, null, 0, null, 0, subType, connection);
            case 3:
                return new VenetianBlindDrive(context, null, null, 0, null, 0, subType, connection);
            case 4:
                return new GroupDevice(context, null, null, 0, null, 0, subType, connection);
            case 5:
                return new AwningDrive(context, null, null, 0, null, 0, subType, connection);
            case 6:
                return new ChannelDevice(context, null, null, 0, null, 0, subType, connection);
            case 8:
                return new RollerDrive(context, null, null, 0, null, 0, subType, connection);
            case 10:
                return new RelayDevice(context, null, null, 0, null, 0, subType, connection);
            case 11:
                return new DeviceChain(context, null, null, 0, null, 0, subType, connection);
            // The four access-control type numbers share DeviceConfig, and isAcsDevice tests the
            // same four numbers.
            case 7:
            case 12:
            case 13:
            case 14:
                return new DeviceConfig(context, null, null, 0, null, 0, subType, connection);
            default:
                return new BasicDevice(context, null, null, 0, null, 0, subType, connection);
        }
    }

    // Variant without an external address: extIp stays null and extPort 0.
    public Device(Context context, String serial, String ip, int port, int variant) {
        this(context, serial, ip, port, null, 0, variant);
    }

    // Creates a fresh ConnectionInfo, whose createdAt is then the construction time of this
    // device.
    public Device(Context context, String serial, String ip, int port, String extIp, int extPort, int variant) {
        this(context, serial,ip,port,extIp, extPort, variant,
                new ConnectionInfo());
    }

    // Order matters here. connection is still null while the overridable setters run. The timer
    // step then calls overridable methods from inside the base constructor, so a subclass override
    // runs before that subclass's own field initializers and sees its fields at their defaults.
    public Device(Context context, String serial, String ip, int port, String extIp, int extPort, int variant,ConnectionInfo connection) {
        this.context = context;
        setSerial(serial);
        setAddress(ip, port);
        setExternalAddress(extIp, extPort);
        setVariant(variant);
        this.connection = connection;
        // Kinds with timer slots make them here: drives and chains their presets, controllers
        // their entries.
        List slots = usesAlternateTimers() ? createEntryList() : createDefaultPresets();
        // A kind that builds no slots returns null and keeps the empty list from the field
        // initializer.
        if (slots != null) timers = slots;
    }

    // The base always answers 0 here. The stored type number is read through getDeviceType
    // instead.
    public int getType() {
        return 0;
    }

    // Holds the number create() was given, or 0 for a device made directly through a constructor.
    public int getDeviceType() {
        return deviceType;
    }


    // Restores a device from the JSON that toJson or toString produce. type, serial, name, place,
    // floor, ip, port, ext_ip and ext_port are required: if one is missing, the JSONException is
    // caught, printed and null is returned, so callers have to handle null. Every other key is
    // applied only when present and otherwise keeps the constructor's default.
    public static Device fromJson(Context context, String json) {
        try {
            JSONObject o = new JSONObject(json);
            // The stored variant also serves as the subType that selects the kind for type -11,
            // with 0 when absent. "connection" appears only in toString output; without it
            // ConnectionInfo.parse(null) returns a fresh default record.
            Device device = Device.create(context,o.getInt("type"), o.optInt("variant", 0),
                    ConnectionInfo.parse(o.has("connection") ? o.getString("connection") : null));
            // The variant is applied again after construction, which matters only when a kind's
            // constructor changed the value it was given.
            if (o.has("variant")) {
                device.setVariant(o.getInt("variant"));
            }
            if (o.has("subvariant")) {
                device.setSubvariant(o.getInt("subvariant"));
            }
            if (o.has("hardwareversion_wifi")) {
                device.setHardwareVersionWifi(o.getInt("hardwareversion_wifi"));
            }
            if (o.has("hardwareversion")) {
                device.setHardwareVersion(o.getString("hardwareversion"));
            }
            if (o.has("softwareversion")) {
                device.setSoftwareVersion(o.getString("softwareversion"));
            }
            // The serial is required. A device restored this way has its equality and hash code
            // from this value.
            device.setSerial(o.getString("serial"));
            device.setName(o.getString("name"));
            device.setPlace(o.getString("place"));
            device.setFloor(o.getString("floor"));
            if (o.has("firmware_update")) {
                device.setFirmwareUpdate(o.getInt("firmware_update"));
            }
            device.setAddress(o.getString("ip"), o.getInt("port"));
            // toJson and toString write a null external IP as "", and "" is turned back into null
            // here.
            device.setExternalAddress(o.getString("ext_ip").isEmpty() ? null : o.getString("ext_ip"), o.getInt("ext_port"));
            if (o.has("password")) {
                device.setPassword(o.getString("password"));
            }
            if (o.has("username")) {
                device.setUsername(o.getString("username"));
            }
            if (o.has("userid")) {
                device.setUserId(o.getInt("userid"));
            }

            if (o.has("crypt_admin")) {
                device.setCryptAdmin(o.getString("crypt_admin"));
            }
            if (o.has("crypt_iv")) {
                device.setCryptIv(o.getString("crypt_iv"));
            }
            if (o.has("cert")) {
                // JSON holds the certificate as Base64 text and raw bytes come back here. Only
                // certBytes is set; the parsed certificate field stays null until setCertificate
                // is called.
                device.setCertBytes(Base64.decode(o.getString("cert"), Base64.DEFAULT));
            }
            return device;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Devices are equal by serial alone, whatever their kind, and hashCode follows the same
        // rule. A null serial makes both throw. Changing the serial of a device already used as a
        // hash key leaves it under its old hash.
        return obj instanceof Device && getSerial().equals(((Device) obj).getSerial());
    }

    @Override
    public int hashCode() {
        return getSerial().hashCode();
    }

    public boolean hasRequiredFirmware() {
        // Uses the same expression as hasValidSW: the software is at least 1.4.3.
        return isSoftwareVersionAtLeast("1.4.3");
    }

    // Persists identity, addresses and credentials, but leaves out firmware_update and connection,
    // which only toString writes. org.json drops a key whose value is null, so an unset password,
    // username or crypt field is simply absent. fromJson's has() checks then leave it null.
    public String toJson() {
        try {
            JSONObject o = new JSONObject()
                    .put("type", getDeviceType())
                    .put("variant", getVariant())
                    .put("subvariant", getSubvariant())
                    .put("serial", getSerial())
                    .put("hardwareversion_wifi", getHardwareVersionWifi())
                    .put("hardwareversion", getHardwareVersion())
                    .put("softwareversion", getSoftwareVersion())
                    .put("name", getName2())
                    .put("place", getPlace())
                    .put("floor", getFloor())
                    .put("ip", getIp() == null ? "" : getIp())
                    .put("port", getPort())
                    .put("ext_ip", getExtIp() != null ? getExtIp() : "")
                    .put("ext_port", getExtPort())
                    .put("password", getPassword())
                    .put("username", getUsername())
                    .put("userid", getUserId())
                    .put("crypt_admin", getCryptAdmin())
                    .put("crypt_iv", getCryptIv());
            // Written only when bytes exist. fromJson reads "cert" only when present, so a device
            // without a certificate comes back with certBytes null.
            if(getCertBytes() != null) {
                o.put("cert", Base64.encodeToString(getCertBytes(), Base64.DEFAULT));
            }
            return o.toString();
        } catch (JSONException e) {
            // A JSONException is printed and the method then returns null, so callers have to
            // handle null here as well.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        try {
            // The same keys as toJson plus firmware_update and the connection string, but without
            // username and userid. fromJson accepts this output too and rebuilds the connection
            // through ConnectionInfo.parse.
            JSONObject o = new JSONObject()
                    .put("type", getDeviceType())
                    .put("variant", getVariant())
                    .put("subvariant", getSubvariant())
                    .put("serial", getSerial())
                    .put("hardwareversion_wifi", getHardwareVersionWifi())
                    .put("hardwareversion", getHardwareVersion())
                    .put("softwareversion", getSoftwareVersion())
                    .put("name", getName2())
                    .put("place", getPlace())
                    .put("floor", getFloor())
                    .put("firmware_update", getFirmwareUpdate())
                    .put("connection", getConnection().toString())
                    .put("ip", getIp() == null ? "" : getIp())
                    .put("port", getPort())
                    .put("ext_ip", getExtIp() != null ? getExtIp() : "")
                    .put("ext_port", getExtPort())
                    .put("password", getPassword())
                    .put("crypt_admin",getCryptAdmin())
                    .put("crypt_iv", getCryptIv());
            if(getCertBytes() != null) {
                o.put("cert", Base64.encodeToString(getCertBytes(), Base64.DEFAULT));
            }

            return o.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCryptAdmin() {
        return cryptAdmin;
    }

    public void setCryptAdmin(String cryptAdmin) {
        this.cryptAdmin = cryptAdmin;
    }

    public String getCryptIv() {
        return cryptIv;
    }

    public void setCryptIv(String cryptIv) {
        this.cryptIv = cryptIv;
    }

    // Builds a new certificate from certBytes on every call and does not store it in the
    // certificate field. Returns null when no bytes are held, and also when the bytes do not parse
    // as X.509; in that case the error is printed first.
    public X509Certificate parseCertificate() {
        if (certBytes == null) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(getCertBytes()));
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }
    public boolean hasCertificateFile() {
        // Looks in the app's files directory for a file named exactly "<serial>.pem". The loop
        // keeps going after a match. A null listing, which listFiles returns when the directory
        // cannot be read, counts as not found.
        File certDir = new File(String.valueOf(getContext().getFilesDir()));
        File[] fileList = certDir.listFiles();
        boolean certFileFound = false;
        if(fileList != null) {
            for (File f : fileList) {
                if(f.getName().equals(getSerial() + ".pem")){
                    certFileFound = true;
                }
            }
        }
        return certFileFound;
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public byte[] getCertBytes() {
        return certBytes;
    }

    // Stores only the encoded bytes; the certificate field keeps whatever it held before. If
    // encoding fails, the error is printed and the previous bytes stay in place.
    public void setEncodedCertificate(X509Certificate certificate) {
        try {
            this.certBytes = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setCertBytes(byte[] cert) {
        this.certBytes = cert;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getVariant() {
        return variant;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public int getSubvariant() {
        return subvariant;
    }

    public void setSubvariant(int subvariant) {
        this.subvariant = subvariant;
    }

    public int getHardwareVersionWifi() {
        return hardwareVersionWifi;
    }

    public void setHardwareVersionWifi(int hardwareVersionWifi) {
        this.hardwareVersionWifi = hardwareVersionWifi;
    }

    // The version is parsed when set and formatted again when read, and toJson writes this
    // formatted text.
    public String getHardwareVersion() {
        return hardwareVersion.format();
    }

    public void setHardwareVersion(String hw_version) {
        this.hardwareVersion = new VersionNumber(hw_version);
    }


    public String getSoftwareVersion() {
        return softwareVersion.format();
    }

    public void setSoftwareVersion(String sw_version) {
        this.softwareVersion = new VersionNumber(sw_version);
    }

    public boolean isSoftwareVersionAtLeast(String versionNumber) {
        VersionNumber requiredVersion = new VersionNumber(versionNumber);
        // True when the software version is not older than the argument, so an equal version
        // passes: with software 1.4.3, both "1.4.3" and "1.4" give true. The device's own version
        // starts as "0.0".
        return !softwareVersion.isOlderThan(requiredVersion);
    }

    public boolean isHardwareVersionAtLeast(String versionNumber) {
        VersionNumber requiredVersion = new VersionNumber(versionNumber);
        // The same test against the hardware version, which also starts as "0.0" until
        // setHardwareVersion.
        return !hardwareVersion.isOlderThan(requiredVersion);
    }

    public String getName2() {
        // The device name as setName stores it. toJson and toString write it under "name", and
        // fromJson requires that key.
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public int getNumber() {
        // The base has no number and answers -1. Kinds that carry one override this.
        return -1;
    }

    public String getIp() {
        return ip;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getExtIp() {
        return extIp;
    }

    public int getExtPort() {
        return extPort;
    }

    public void setHost(String host){
        this.host = host;
    }

    // ip and port are always replaced together, and a null ip is allowed. toJson and toString
    // write a null ip as "".
    public void setAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    // The constructors pass null and 0 here when no external address is known.
    public void setExternalAddress(String ip, int port) {
        this.extIp = ip;
        this.extPort = port;
    }

    // Mutates the ConnectionInfo held by this device in place, so the change is seen through
    // getConnection and by every holder of that same object.
    public void setConnection(String host,int port,boolean secure,String token){
        this.connection.host = host;
        this.connection.port = port;
        this.connection.secure = secure;
        this.connection.token = token;
    }

    // Host and port are left as they were.
    public void setConnectionMode(boolean direct, boolean secure, String token) {
        this.connection.direct = direct;
        this.connection.secure = secure;
        this.connection.token = token;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void setSetupDone(boolean setupDone) {
        this.setupDone = setupDone;
    }

    public boolean isFlagT() {
        return flagT;
    }

    public void setFlagT(boolean flagT) {
        this.flagT = flagT;
    }

    public boolean isFlagU() {
        return flagU;
    }

    public void setFlagU(boolean flagU) {
        this.flagU = flagU;
    }

    public boolean isFlagV() {
        return flagV;
    }

    public void setFlagV(boolean flagV) {
        this.flagV = flagV;
    }

    public boolean isFlagW() {
        return flagW;
    }

    public void setFlagW(boolean flagW) {
        this.flagW = flagW;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public List getItems() {
        return items;
    }
    public AcsDevice getSubDevice(Integer number) {
        // Null in the base. describeStatus depends on an override of this method to resolve
        // sub-device numbers into names and types.
        return null;
    }

    public UserCodeList getUserCodeList(Integer number) {return null;}

    public AccessEntry getAccessEntry(Integer number) {return null;}

    public AcsDevice getAcsDevice() { return null;}

    public ScheduledFuture getPollTask() {
        return pollTask;
    }
    public void setPollTask(ScheduledFuture pollTask) {
        this.pollTask = pollTask;
    }

    public int getFirmwareUpdate() {
        return firmwareUpdate;
    }

    public void setFirmwareUpdate(int firmwareUpdate) {
        this.firmwareUpdate = firmwareUpdate;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public int countSubDevices() {

        // The count and lookup members here answer 0 or null in the base. Kinds with sub-devices,
        // code lists or entries override them together.
        return 0;
    }
    public int countUserCodeLists() { return 0; }

    public int countUserCodeItems() {
        return 0;
    }

    public boolean hasNonDefaultState() {
        // State 1, ready, is the default, so any other reported state counts as non-default,
        // including 0, starting up, and 10, waiting for a variant.
        return state_state() != 1;
    }

    public void setHardwareVersionText(String hardwareVersionText) {
        this.hardwareVersionText = hardwareVersionText;
    }


    public void setState(int state) {
        // state_state and getState both return this value.
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public Context getContext() {
        return context;
    }

    public boolean hasValidSW() {
        // Same result as hasRequiredFirmware; changing one without the other makes them disagree.
        return isSoftwareVersionAtLeast("1.4.3");
    }

    public PushEvents getStore() {
        return store;
    }

    public NativeSI.DeviceE2E getDeviceE2E() {
        return deviceE2E;
    }

    public void setDeviceE2E(NativeSI.DeviceE2E deviceE2E) {
        // Replacing a channel installs a listener on the new one only. A replaced channel keeps
        // its old listener, which is why onClosed compares against the current field before
        // clearing it.
        this.deviceE2E = deviceE2E;
        if (deviceE2E != null) {
            // Drop the reference once the native channel reports it was closed
            deviceE2E.setStatusListener(new NativeSI.DeviceE2E.StatusListener() {
                @Override
                public void onClosed() {
                    // Clears only when the closing channel is still the current one, so a late
                    // close from a replaced channel leaves the newer one in place. The nested call
                    // passes null and therefore registers no listener.
                    if (Device.this.deviceE2E == deviceE2E) {
                        Device.this.setDeviceE2E(null);
                    }
                }
            });
        }
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean hasSessionToken() {
        // The field is read into a local once, so the null check and the isEmpty check look at the
        // same value.
        String token = sessionToken;
        return token != null && !token.isEmpty();
    }

    public boolean isSessionOpen() {
        return sessionOpen;
    }

    public void setSessionOpen(boolean sessionOpen) {
        this.sessionOpen = sessionOpen;
    }

    public String getCertificateDigest() {
        if (certificateDigest == null) {
            // Computed once by NativeSI from the path "<files dir>/<serial>", written without the
            // ".pem" that hasCertificateFile looks for, and then cached. Later changes to the
            // serial or the file keep returning the old digest until clearCertificateDigest or
            // clearCertificate runs.
            certificateDigest = NativeSI.certificateDigest(getContext().getFilesDir().getAbsolutePath() + File.separatorChar + getSerial());
        }
        return certificateDigest;
    }

    public void clearCertificateDigest() {
        certificateDigest = null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public JSONObject buildActiveRequest(boolean active) {
        // Passes the command name, the two key names and the flag to
        // DeviceCommands.nestedParamCommand and returns only the payload of the result. Nothing is
        // sent from here.
        return DeviceCommands.nestedParamCommand("setDeviceParams", "devicestate", "deviceactive", active).payload;
    }


    // The base ignores every addition and removal of sub-devices, code lists, entries, codes and
    // schedules, and its list and map getters return null. Kinds that keep such collections
    // override these members.
    public void addSubDevice(AcsDevice device) {}

    public void addUserCodeList(UserCodeList list) {}

    public void addAccessEntry(AccessEntry entry) {}


    public void refresh() {}

    public void setTimeProgram(int day, int startHour, int startMinute, int endHour, int endMinute) {}

    // The sensor, timing and firmware-name members from here on are stubs in the base; the setters
    // store nothing.
    public float getSensorValue(int channel) {
        return 0.0F;
    }

    public Date getLastUpdate() {
        return null;
    }

    public void setLastUpdate(Date date) {}

    public long getRunTime() {
        return 0L;
    }

    public void setRunTime(long runTime) {}

    // The MAC address is stored through setHardwareVersionText.
    public String getMacAddress() {
        return hardwareVersionText;
    }

    public String getFirmwareName() {
        return null;
    }

    public void setFirmwareName(String firmwareName) {}

    // These list getters return null rather than an empty list, so callers have to check for null
    // before iterating.
    public List getSubDevices() {
        return null;
    }

    public List getUserCodeLists() {
        return null;
    }

    public List getAccessEntries() {
        return null;
    }

    public List getSchedules() {
        return null;
    }

    public List getGroups() {
        return null;
    }

    // The window sensors below this device.
    public List<Device> getSensors() {
        return sensors;
    }

    // The window handles below this device.
    public List<Device> getWindows() {
        return windows;
    }

    public List getEvents() {
        return null;
    }

    public List getUserCodes() {
        return null;
    }

    public List getHistory() {
        return null;
    }

    public void setSubDevices(List list) {}

    public void setUserCodeLists(List list) {}

    public void setAccessEntries(List list) {}

    public void setSchedules(List list) {}

    // These map getters also return null in the base.
    public HashMap getParameters() {
        return null;
    }

    public HashMap getSettings() {
        return null;
    }

    public HashMap getStatusValues() {
        return null;
    }

    public HashMap getErrorMessages() {
        return null;
    }

    public void removeSubDevice(Integer number) {}

    public void removeUserCodeList(Integer number) {}

    public void removeAccessEntry(Integer number) {}

    public void removeUserCode(Integer number) {}

    public void removeSchedule(Integer number) {}

    public int getOpeningWidth() {
        return 0;
    }

    public int getOpeningPosition() {
        return 0;
    }

    public int getTiltPosition() {
        return 0;
    }

    public int getFanLevel() {
        // Backed by a field, unlike most of its neighbours. setFanLevel also marks "fanLevel",
        // which hasFanLevel tests.
        return fanLevel;
    }

    public int getFanSpeed() {
        return 0;
    }

    public int getVentilationMode() {
        return 0;
    }

    // The ventilation mode lists are ordered by fan mode (1 in .. 7 normal).
    public int getVentilationLevel() {
        return getFanMode();
    }

    public int getTemperature() {
        return 0;
    }

    public int getTargetTemperature() {
        return 0;
    }

    public int getOutsideTemperature() {
        return 0;
    }

    public int getHumidity() {
        return 0;
    }

    public int getTargetHumidity() {
        return 0;
    }

    public int getCo2Level() {
        return 0;
    }

    // The air-quality (VOC) reading the device reports.
    public int getAirQuality() {
        return airQuality;
    }

    public void setAirQuality(int value) {
        // Also marks "airQuality" for hasAirQuality. setAirQualityOrigin marks the same key
        // without storing a value.
        airQuality = value;
        reported.add("airQuality");
    }

    public int getFilterState() {
        return 0;
    }

    public int getFilterDays() {
        return 0;
    }

    public int getBatteryLevel() {
        return 0;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public int getErrorCode() {
        return 0;
    }

    public int getWarningCode() {
        return 0;
    }

    public int getOperatingMode() {
        return 0;
    }

    public int getProgramNumber() {
        return 0;
    }

    public int getTimerMinutes() {
        return 0;
    }

    public int getBoostDuration() {
        return 0;
    }

    public int getNightModeLevel() {
        return 0;
    }

    public int getLedBrightness() {
        // Backed by a field. setLedBrightness stores the value but marks no key.
        return ledBrightness;
    }

    public int getLockState() {
        // The raw lock state as last set. getWindowState, isOpen and isLockEnabled read it, and
        // setLockState marks "lockState", the key that hasGapVent, hasOpen, hasStop, supportsStop,
        // hasSlideControl, hasLockStatus and isWindowDrive test.
        return lockState;
    }

    public int getDoorState() {
        return 0;
    }

    // The drive's state (getLockState, 0..19) as the state texts of the detail screen number
    // them: 0 closed, 1 ventilation gap, 2 open, 3 tilted, 4 partly open (stopped, stop-over),
    // 6 locked, 8 moving (no text), 15 wing opened, 18 blocked; -1 unknown.
    private static final int[] WINDOW_STATES = {-1, 2, 0, 8, 4, 1, 4, 0, -1, 2, 0, 0, -1, -1, 6, 15, 3, -1, 18, 8};

    public int getWindowState() {
        // A table lookup by lock state: lockState 1 gives 2 (open), 14 gives 6 (locked), 15 gives
        // 15 (wing opened). Any value below 0 or above 19 gives -1.
        return getLockState() >= 0 && getLockState() < WINDOW_STATES.length ? WINDOW_STATES[getLockState()] : -1;
    }

    public int getAlarmState() {
        return 0;
    }

    public int getSensorState() {
        return 0;
    }

    public int getContactState() {
        return 0;
    }

    public int getRelayState() {
        return 0;
    }

    public int getInputState() {
        return 0;
    }

    public int getOutputState() {
        return 0;
    }

    public int getMotorState() {
        return 0;
    }

    public int getMinimumLevel() {
        // The base minimum is 1, not 0, and getBathMinFanPower reports it unchanged.
        return 1;
    }

    public int getMaximumLevel() {
        // A maximum of 0 makes toPercent return levels unchanged.
        return 0;
    }

    public int getStepCount() {
        return 0;
    }

    public int getUserCount() {
        // Backed by a field and set by setUserCount; no key is marked.
        return userCount;
    }

    public int getMaxUsers() {
        return 0;
    }

    public int getCodeCount() {
        return 0;
    }

    public int getMaxCodes() {
        return 0;
    }

    public int getScheduleCount() {
        return 0;
    }

    public int getTimeZone() {
        // Backed by a field. setTimeZone stores the value and marks no key, so no has* test
        // follows it.
        return timeZone;
    }

    public int getDaylightSavingMode() {
        return 0;
    }

    public int getLanguage() {
        return 0;
    }

    public int getWifiChannel() {
        return 0;
    }

    public int getUpdateProgress() {
        return 0;
    }

    public int getUpdateState() {
        return 0;
    }

    public int getOperatingHours() {
        // Backed by a field and set by setOperatingHours.
        return operatingHours;
    }

    public int getCycleCount() {
        return 0;
    }

    public int getClosingForce() {
        return 0;
    }

    public int getAutoCloseDelay() {
        return 0;
    }

    public int getRainState() {
        return 0;
    }

    public int getWindSpeed() {
        return 0;
    }

    public int getBrightnessLevel() {
        return 0;
    }

    public int getSummerMode() {
        return 0;
    }

    public int getChildLockState() {
        return 0;
    }

    public int getButtonLockState() {
        return 0;
    }

    public int getPanicState() {
        return 0;
    }

    public int getAccessMode() {
        return 0;
    }

    public int getReleaseTime() {
        return 0;
    }

    public int getHoldTime() {
        return 0;
    }

    public int getPartialOpening() {
        return 0;
    }

    public void setOpeningWidth(int value) {}

    public void setOpeningPosition(int value) {}

    public void setTiltPosition(int value) {}

    public void setFanLevel(int value) {
        // Marks "fanLevel" so hasFanLevel turns true even for a value of 0.
        fanLevel = value;
        reported.add("fanLevel");
    }

    public void setFanSpeed(int value) {}

    public void setVentilationMode(int value) {}

    public void setVentilationLevel(int value) {}

    public void setTargetTemperature(int value) {}

    public void setTargetHumidity(int value) {}

    public void setOperatingMode(int value) {}

    public void setProgramNumber(int value) {}

    public void setTimerMinutes(int value) {}

    public void setBoostDuration(int value) {}

    public void setNightModeLevel(int value) {}

    public void setLedBrightness(int value) {
        ledBrightness = value;
    }

    public void setLockState(int value) {
        lockState = value;
        // Marks "lockState", the key that several window and lock tests share.
        reported.add("lockState");
    }

    public void setClosingForce(int value) {}

    public void setAutoCloseDelay(int value) {}

    public void setTimeZone(int value) {
        timeZone = value;
    }

    public void setDaylightSavingMode(int value) {}

    public void setLanguage(int value) {}

    public void setWifiChannel(int value) {}

    public void setPartialOpening(int value) {}

    public void setReleaseTime(int value) {}

    public void setHoldTime(int value) {}

    public void setAccessMode(int value) {}

    public void setSummerMode(int value) {}

    public void setRelayState(int value) {}

    public void setOutputState(int value) {}

    public void setMinimumLevel(int value) {}

    public void setMaximumLevel(int value) {}

    public void setStepCount(int value) {}

    public void setMaxUsers(int value) {}

    public void setMaxCodes(int value) {}

    public void setUserCount(int value) {
        userCount = value;
    }

    public void setCodeCount(int value) {}

    public void setScheduleCount(int value) {}

    public void setUpdateState(int value) {}

    public void setUpdateProgress(int value) {}

    public void setChildLockState(int value) {}

    public void setButtonLockState(int value) {}

    public void setAlarmState(int value) {}

    public void setPanicState(int value) {}

    public void setMotorState(int value) {}

    public void setWindowState(int value) {}

    public void setDoorState(int value) {}

    public void setErrorCode(int value) {}

    public void setWarningCode(int value) {}

    public void setBatteryLevel(int value) {}

    public void setSignalStrength(int value) {
        // Stored without marking a key; the reading itself is not checked against any range.
        signalStrength = value;
    }

    public void setCycleCount(int value) {}

    public void setOperatingHours(int value) {
        operatingHours = value;
    }

    public void setFilterDays(int value) {}

    public void setFilterState(int value) {}

    public void setRainState(int value) {}

    public void setWindSpeed(int value) {}

    public void setNightModeActive(boolean enabled) {}

    public void setBoostActive(boolean enabled) {}

    public void setTimerActive(boolean enabled) {}

    public void setScheduleActive(boolean enabled) {}

    public void setSummerModeActive(boolean enabled) {}

    public void setWinterModeActive(boolean enabled) {}

    public void setChildLockActive(boolean enabled) {}

    public void setButtonLockActive(boolean enabled) {}

    public void setLedOn(boolean enabled) {}

    public void setVacationModeActive(boolean enabled) {}

    public void setPresenceSimulationActive(boolean enabled) {}

    public void setManualMode(boolean enabled) {}

    public void setAutomaticMode(boolean enabled) {}

    public void setServiceMode(boolean enabled) {}

    public void setDemoMode(boolean enabled) {}

    public void setLearningMode(boolean enabled) {}

    public void setPairingMode(boolean enabled) {}

    public void setStandby(boolean enabled) {}

    public void setMuted(boolean enabled) {}


    public void setCloudEnabled(boolean enabled) {}

    public boolean isRemoteAccessEnabled() {
        // A plain flag. supportsRemoteAccess does not read it; it tests the "remoteActive" report
        // instead.
        return remoteAccessEnabled;
    }

    public void setRemoteAccessEnabled(boolean enabled) {
        remoteAccessEnabled = enabled;
    }

    public void setEncryptionEnabled(boolean enabled) {}

    public void setTimeSyncEnabled(boolean enabled) {}

    public void setDaylightSavingEnabled(boolean enabled) {}

    public void setAutoCloseEnabled(boolean enabled) {}

    public boolean supportsVentilation() {
        return false;
    }

    public boolean supportsFanControl() {
        return false;
    }

    public boolean supportsTilt() {
        return false;
    }

    public boolean supportsTimer() {
        return false;
    }

    public boolean supportsSchedules() {
        return false;
    }

    public boolean supportsNightMode() {
        return false;
    }

    public boolean supportsBoost() {
        return false;
    }

    public boolean supportsHumidityControl() {
        return false;
    }

    public boolean supportsTemperatureControl() {
        return false;
    }

    public boolean supportsCo2Sensor() {
        return false;
    }

    public boolean supportsFilterMonitoring() {
        return false;
    }

    public boolean supportsRainSensor() {
        return false;
    }

    public boolean supportsWindSensor() {
        return false;
    }

    public boolean supportsBrightnessSensor() {
        return false;
    }

    public boolean supportsBatteryStatus() {
        return false;
    }

    public boolean supportsPartialOpening() {
        return false;
    }

    public boolean supportsClosingForce() {
        return false;
    }

    public boolean supportsAutoClose() {
        return false;
    }

    public boolean supportsChildLock() {
        return false;
    }

    public boolean supportsButtonLock() {
        return false;
    }

    public boolean supportsLedControl() {
        return false;
    }

    // An access-control system (a lock, IO module or opener system), or a reader on its bus.
    public boolean supportsUserManagement() {
        return isSystem() && (isAccessControl() || hasAccessControl());
    }

    public boolean supportsCodeLists() {
        return false;
    }

    public boolean supportsAccessEntries() {
        return false;
    }

    public boolean hasError() {
        return false;
    }

    public boolean hasWarning() {
        return false;
    }

    // The device reports its alarm tone or alarm lock.
    public boolean hasAlarm() {
        return reported.contains("alarmTone");
    }

    public boolean hasPanic() {
        return false;
    }

    public boolean isLocked() {
        return locked;
    }

    // The drive reports its sash open ("OPEN").
    public boolean isOpen() {
        return getLockState() == 1;
    }

    public boolean isClosed() {
        return false;
    }

    public boolean isTilted() {
        return false;
    }

    public boolean isMoving() {
        return false;
    }

    public boolean isCalibrated() {
        return false;
    }

    public boolean isRaining() {
        return false;
    }

    public boolean isWindy() {
        return false;
    }

    public boolean isDark() {
        return false;
    }

    public boolean isNightModeActive() {
        return false;
    }

    public boolean isBoostActive() {
        return false;
    }

    public boolean isTimerActive() {
        return false;
    }

    public boolean isScheduleActive() {
        return false;
    }

    public boolean isSummerModeActive() {
        return false;
    }

    public boolean isWinterModeActive() {
        return false;
    }

    public boolean isChildLockActive() {
        return false;
    }

    public boolean isButtonLockActive() {
        return false;
    }

    public boolean isLedOn() {
        return false;
    }

    public boolean isFilterDue() {
        return false;
    }

    public boolean isBatteryLow() {
        return false;
    }

    public boolean isSignalWeak() {
        return false;
    }

    public boolean isUpdateAvailable() {
        return false;
    }

    public boolean isUpdateRunning() {
        return false;
    }

    public boolean isRebootRequired() {
        return false;
    }

    public boolean isConfigured() {
        return false;
    }

    public boolean isPaired() {
        return false;
    }

    // External devices and sensors report being online as active ("online", or any update).
    public boolean isOnline() {
        return isActive();
    }

    // The device reports whether it is reachable through the relay ("remote_active").
    public boolean supportsRemoteAccess() {
        return hasRemoteSettings();
    }

    public boolean supportsCloud() {
        return false;
    }

    public boolean supportsPush() {
        return false;
    }

    public boolean supportsHistory() {
        return false;
    }

    public boolean supportsEnOcean() {
        return false;
    }

    public boolean supportsRelay() {
        return false;
    }

    public boolean supportsInputs() {
        return false;
    }

    public boolean supportsOutputs() {
        return false;
    }

    public boolean supportsSensors() {
        return false;
    }

    public boolean supportsGroups() {
        return false;
    }

    public boolean supportsScenes() {
        return false;
    }

    public boolean supportsVacationMode() {
        return false;
    }

    public boolean isVacationModeActive() {
        return false;
    }

    public boolean supportsPresenceSimulation() {
        return false;
    }

    public boolean supportsRename() {
        // The one supports* answer in the base that defaults to true, so every kind can be renamed
        // unless it overrides this.
        return true;
    }

    public boolean supportsCalibration() {
        return false;
    }

    public boolean supportsReset() {
        return false;
    }

    public boolean supportsFactoryReset() {
        return false;
    }

    public boolean supportsWifiSetup() {
        return false;
    }

    public boolean supportsTimeSync() {
        return false;
    }

    public boolean supportsDaylightSaving() {
        return false;
    }

    public boolean supportsLanguage() {
        return false;
    }

    public boolean supportsFirmwareUpdate() {
        return false;
    }

    public boolean supportsCertificate() {
        return false;
    }

    public boolean supportsEncryption() {
        return false;
    }

    public boolean supportsAdminCode() {
        return false;
    }

    public boolean hasAdminCode() {
        return false;
    }

    public boolean hasMasterCode() {
        return false;
    }

    public boolean hasUserCodes() {
        return false;
    }

    // The timers screen is for devices that keep timer slots.
    public boolean hasSchedules() {
        return !getTimers().isEmpty();
    }

    public boolean hasTimers() {
        return false;
    }

    public boolean hasGroups() {
        return false;
    }

    public boolean hasSensors() {
        return false;
    }

    public boolean hasSubDevices() {
        return false;
    }

    public boolean hasAccessEntries() {
        return false;
    }

    public boolean hasHistory() {
        return false;
    }

    public boolean hasEvents() {
        return false;
    }

    public boolean isMotorized() {
        return false;
    }

    public boolean isManualMode() {
        return false;
    }

    public boolean isAutomaticMode() {
        return false;
    }

    public boolean isServiceMode() {
        return false;
    }

    public boolean isDemoMode() {
        return false;
    }

    public boolean isLearningMode() {
        return false;
    }

    public boolean isPairingMode() {
        return false;
    }

    public boolean isStandby() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }

    // State the backends set and the screens read back.
    public int getAcsMasterType() { return acsMasterType; }
    // Read by isAcsMaster (value 1), isAcsOnly (value 2) and isAcsType (any non-zero value).
    public void setAcsMasterType(int value) { acsMasterType = value; }
    public boolean isActive() { return active; }
    public void setActive(boolean value) { active = value; }
    public int getActiveTimer() { return activeTimer; }
    public void setActiveTimer(int value) { activeTimer = value; }
    public int getAirFilterRemainingTerm() { return airFilterRemainingTerm; }
    public void setAirFilterRemainingTerm(int value) { airFilterRemainingTerm = value; }
    // Marks "airQuality" as reported without storing a reading. The boolean argument itself is
    // ignored.
    public void setAirQualityOrigin(boolean value) { reported.add("airQuality"); }
    public void setAlarmEnabled(boolean value) {}
    public boolean isAlarmLock() { return alarmLock; }
    // Shares the "alarmTone" key with setAlarmTone, so hasAlarm turns true after either setter.
    public void setAlarmLock(boolean value) { alarmLock = value; reported.add("alarmTone"); }
    public int getAlarmSensitivity() { return alarmSensitivity; }
    public void setAlarmSensitivity(int value) { alarmSensitivity = value; }
    public void setAlarmThreshold(int value) {}
    public boolean getAlarmTone() { return alarmTone; }
    public void setAlarmTone(boolean value) { alarmTone = value; reported.add("alarmTone"); }
    public int getAlarmType() { return alarmType; }
    public void setAlarmType(int value) { alarmType = value; }
    public List getAlerts() { return alerts; }
    public void setAlerts(List value) { alerts = value; }
    // Read back through isWarningsSet.
    public void setAlertsUpdated(boolean value) { alertsUpdated = value; }
    public void setAutoCalibrate(boolean value) {}
    public boolean isAutoClose() { return autoClose; }
    public boolean isAutoLock() { return autoLock; }
    // The "autoLock" key is tested by both hasLock and hasCloseWithoutLock.
    public void setAutoLock(boolean value) { autoLock = value; reported.add("autoLock"); }
    public int getAutoModeCo2Sensitivity() { return autoModeCo2Sensitivity; }
    // The marked key is tested by hasCo2Sensitivity.
    public void setAutoModeCo2Sensitivity(int value) { autoModeCo2Sensitivity = value;reported.add("autoModeCo2Sensitivity"); }
    public int getAutoModeMaxAirflow() { return autoModeMaxAirflow; }
    // getAuxLevel returns this value, and hasAutoMaxAirflow tests the key.
    public void setAutoModeMaxAirflow(int value) { autoModeMaxAirflow = value;reported.add("autoModeMaxAirflow"); }
    public boolean isAvailable() { return available; }
    public void setAvailable(boolean value) { available = value; }
    public int getBathActiveMode() { return bathActiveMode; }
    // bathActiveMode's key drives hasBathData. setBathPassiveMode, setBathFanMode and
    // setBathOverrunTime mark nothing.
    public void setBathActiveMode(int value) { bathActiveMode = value;reported.add("bathActiveMode"); }
    public int getBathPassiveMode() { return bathPassiveMode; }
    public void setBathPassiveMode(int value) { bathPassiveMode = value; }
    // Read by getBathControlMode and getDurationOption; any non-zero value makes getDurationOption
    // answer 1.
    public void setBathFanMode(int value) { bathFanMode = value; }
    public int getBathFanPower() { return bathFanPower; }
    // The "bathFanPower" key drives hasBathControl and through it hasExtendedModes, hasManualMode,
    // hasVentilationVariants and usesExtendedModes.
    public void setBathFanPower(int value) { bathFanPower = value;reported.add("bathFanPower"); }
    public int getBathOverrunTime() { return bathOverrunTime; }
    public void setBathOverrunTime(int value) { bathOverrunTime = value; }
    public int getBattery() { return battery; }
    public void setBattery(int value) { battery = value; }
    public int getButtonAction() { return buttonAction; }
    // getButtonMode returns this value, and hasButtonAction tests the key.
    public void setButtonAction(int value) { buttonAction = value;reported.add("buttonAction"); }
    public void setCalibrationEnabled(boolean value) {}
    public void setCalibrationMode(int value) {}
    // Read back as getMaxExternalDevices. A positive capacity on its own makes hasExternalDevices
    // true.
    public void setCapacity(int value) { capacity = value; }
    public void setChainEnabled(boolean value) {}
    public void setChannelCount(int value) {}
    public void setCn(String value) {}
    public int getCo2Value() { return co2Value; }
    // The key drives hasCo2Sensor.
    public void setCo2Value(int value) { co2Value = value;reported.add("co2Value"); }
    public int getColorScheme() { return colorScheme; }
    public void setColorScheme(int value) { colorScheme = value; }
    public List getConnectedDevices() { return connectedDevices; }
    public void setConnectedDevices(List value) { connectedDevices = value; }
    public boolean isDayMode() { return dayMode; }
    // The key drives hasDayMode, hasModeSetting and hasNightMode; the value drives hasModeOverride
    // and isModeEnabled.
    public void setDayMode(boolean value) { dayMode = value;reported.add("dayMode"); }
    public int getDurationHour() { return durationHour; }
    public void setDurationHour(int value) { durationHour = value; }
    public int getDurationMinute() { return durationMinute; }
    public void setDurationMinute(int value) { durationMinute = value; }
    public int getEcoStartHour() { return ecoStartHour; }
    public void setEcoStartHour(int value) { ecoStartHour = value; }
    public int getEcoStartMinute() { return ecoStartMinute; }
    public void setEcoStartMinute(int value) { ecoStartMinute = value; }
    public int getEcoEndHour() { return ecoEndHour; }
    public void setEcoEndHour(int value) { ecoEndHour = value; }
    public int getEcoEndMinute() { return ecoEndMinute; }
    public void setEcoEndMinute(int value) { ecoEndMinute = value; }
    public int getEcoMaxAirflow() { return ecoMaxAirflow; }
    public void setEcoMaxAirflow(int value) { ecoMaxAirflow = value; }
    public boolean isEcoMode() { return ecoMode; }
    // The key drives hasEcoMode. The eco timer and times below mark nothing.
    public void setEcoMode(boolean value) { ecoMode = value;reported.add("ecoMode"); }
    public boolean isEcoTimer() { return ecoTimer; }
    public void setEcoTimer(boolean value) { ecoTimer = value; }
    public int getEnrollmentState() { return enrollmentState; }
    public void setEnrollmentState(int value) { enrollmentState = value; }
    public List getExternalDevices() { return externalDevices; }
    public void setExternalDevices(List value) { externalDevices = value; }
    // Read by getPartnerStatusMode. The "fanMirror" key makes hasPartner and isCoupled true.
    public void setFanMirror(int value) { fanMirror = value; reported.add("fanMirror"); }
    public int getFanMode() { return fanMode; }
    // The fan mode is read by getStatusMode, getModeLevel, getActiveScene, getVentilationLevel and
    // getAutoModeType. The key drives hasFanMode and hasVentilationModes.
    public void setFanMode(int value) { fanMode = value;reported.add("fanMode"); }
    public void setGroupId(int value) {}
    public boolean isHandleLed() { return handleLed; }
    // The key drives hasHandleLed.
    public void setHandleLed(boolean value) { handleLed = value;reported.add("handleLed"); }
    public int getHandleOrientation() { return handleOrientation; }
    public void setHandleOrientation(int value) { handleOrientation = value; }
    public int getHandleState() { return handleState; }
    public void setHandleState(int value) { handleState = value; }
    public boolean hasExternalConnections() { return hasExternalConnections; }
    public void setHasExternalConnections(boolean value) { hasExternalConnections = value; }
    public void setHeartbeat(int value) {}
    // The key drives hasInhibit; the value drives isInhibited and the holiday answer of
    // getDurationOption.
    public void setHolidayMode(boolean value) { holidayMode = value; reported.add("holidayMode"); }
    public void setHumMax(int value) {}
    public void setHumMin(int value) {}
    public boolean isImpulse() { return impulse; }
    // The key drives hasImpulse and hasParallelVent; the value drives isParallelVentEnabled.
    public void setImpulse(boolean value) { impulse = value;reported.add("impulse"); }
    public int getImpulseDuration() { return impulseDuration; }
    public void setImpulseDuration(int value) { impulseDuration = value; }
    public int getIndoorHumidity() { return indoorHumidity; }
    public void setIndoorHumidity(int value) { indoorHumidity = value; }
    public int getIndoorTemperature() { return indoorTemperature; }
    // Only the temperature marks a key. hasIndoorClimate is therefore true after this setter even
    // if no humidity was ever set.
    public void setIndoorTemperature(int value) { indoorTemperature = value;reported.add("indoorTemperature"); }
    public boolean isKeylessEnabled() { return keylessEnabled; }
    // The key drives supportsEntry and through it hasBluetoothAccess.
    public void setKeylessEnabled(boolean value) { keylessEnabled = value; reported.add("keylessEnabled"); }
    public void setLastStateChange(Date value) {}
    public boolean isLeds() { return leds; }
    // The key drives hasLeds and hasAmbianceControl; the value drives isAmbianceOn.
    public void setLeds(boolean value) { leds = value;reported.add("leds"); }
    public void setLightLevel(int value) {}
    public void setLightMin(int value) {}
    public void setLoaded(boolean value) {}
    public void setMaintenance(boolean value) {}
    public int getMaxFanPower() { return maxFanPower; }
    // Also marks "maxFanPower", which makes isPercentFanDevice true even when the value is 0.
    // toFanPercent, getAirflow and getFanLevelCount test the value, not the key, so with 0 they
    // still fall back.
    public void setMaxFanPower(int value) { maxFanPower = value; reported.add("maxFanPower"); }
    public int getMaxStopover() { return maxStopover; }
    // The value drives hasMaxStopover and isFullyOpenable; the key drives hasStopOverSetting.
    public void setMaxStopover(int value) { maxStopover = value;reported.add("maxStopover"); }
    public int getModelNumber() { return modelNumber; }
    public void setModelNumber(int value) { modelNumber = value; }
    public void setMoveSpeed(int value) {}
    // The flag only counts once its key is present: getSetupState answers 1 only when it was
    // reported and is false.
    public void setMultiAdminPwInit(boolean value) { multiAdminPwInit = value; reported.add("multiAdminPwInit"); }
    public boolean isNightCooling() { return nightCooling; }
    // The key drives hasNightCooling and showsOptionalRow. The night cooling times and levels
    // below mark nothing.
    public void setNightCooling(boolean value) { nightCooling = value;reported.add("nightCooling"); }
    public int getNightCoolingStartHour() { return nightCoolingStartHour; }
    public void setNightCoolingStartHour(int value) { nightCoolingStartHour = value; }
    public int getNightCoolingStartMinute() { return nightCoolingStartMinute; }
    public void setNightCoolingStartMinute(int value) { nightCoolingStartMinute = value; }
    public int getNightCoolingEndHour() { return nightCoolingEndHour; }
    public void setNightCoolingEndHour(int value) { nightCoolingEndHour = value; }
    public int getNightCoolingEndMinute() { return nightCoolingEndMinute; }
    public void setNightCoolingEndMinute(int value) { nightCoolingEndMinute = value; }
    public int getNightCoolingFanMode() { return nightCoolingFanMode; }
    public void setNightCoolingFanMode(int value) { nightCoolingFanMode = value; }
    public int getNightCoolingMaxAirflow() { return nightCoolingMaxAirflow; }
    public void setNightCoolingMaxAirflow(int value) { nightCoolingMaxAirflow = value; }
    public boolean isNightCoolingTimer() { return nightCoolingTimer; }
    public void setNightCoolingTimer(boolean value) { nightCoolingTimer = value; }
    public void setOpeningEnabled(boolean value) {}
    public int getOutdoorHumidity() { return outdoorHumidity; }
    public void setOutdoorHumidity(int value) { outdoorHumidity = value; }
    public int getOutdoorTemperature() { return outdoorTemperature; }
    // Only the outdoor temperature marks a key, and hasOutdoorClimate and isClimateAlwaysShown
    // follow it.
    public void setOutdoorTemperature(int value) { outdoorTemperature = value;reported.add("outdoorTemperature"); }
    public void setPeriod(int value) {}
    public void setPinEnabled(boolean value) {}
    public int getPinLength() { return pinLength; }
    public void setPinLength(int value) { pinLength = value; }
    public int getPoweronHour() { return poweronHour; }
    public void setPoweronHour(int value) { poweronHour = value; }
    public int getPoweronMinute() { return poweronMinute; }
    public void setPoweronMinute(int value) { poweronMinute = value; }
    public void setPressureMax(int value) {}
    public void setPressureMin(int value) {}
    // Push is switched on for the device on its push settings screen (setUpdating).
    public boolean isPushEnabled() { return isUpdating(); }
    public void setRadioChannel(int value) {}
    // Read back as getEnoceanMode; there is no getter under its own name.
    public void setRadioType(int value) { radioType = value; }
    public void setRangeA(int value) {}
    public void setRangeB(int value) {}
    public boolean isReachable() { return reachable; }
    public void setReachable(boolean value) { reachable = value; }
    public void setReedState(boolean value) { reedState = value; reported.add("reedState"); }
    public boolean getRelais1() { return relais1; }
    // Only relay 1 marks a key, so isSwitchable and isPrimaryIcon follow relay 1 alone, while isOn
    // reads both relays.
    public void setRelais1(boolean value) { relais1 = value; reported.add("relais1"); }
    public boolean getRelais2() { return relais2; }
    public void setRelais2(boolean value) { relais2 = value; }
    public boolean isReleased() { return released; }
    public void setReleased(boolean value) { released = value; }
    public int getRemainingHour() { return remainingHour; }
    // Marks "remainingTime", not a name matching the field; hasCountdownTimer tests that key.
    // setRemainingMinute marks nothing.
    public void setRemainingHour(int value) { remainingHour = value; reported.add("remainingTime"); }
    public int getRemainingMinute() { return remainingMinute; }
    public void setRemainingMinute(int value) { remainingMinute = value; }
    public boolean isRemoteActive() { return remoteActive; }
    // The value drives hasCloudLink and isRemoteAccessible; the key drives hasRemoteSettings,
    // supportsRemoteAccess and isLocalOnly.
    public void setRemoteActive(boolean value) { remoteActive = value;reported.add("remoteActive"); }
    public String getRemotePassword() { return remotePassword; }
    public void setRemotePassword(String value) { remotePassword = value; }
    public void setRetries(int value) {}
    public void setRouting(int value) {}
    public int getRssi() { return rssi; }
    public void setRssi(int value) { rssi = value; }
    public void setSashState(int value) {}
    public int getSecondaryState() { return secondaryState; }
    // The key drives hasTwoSashes and every sash test built on it.
    public void setSecondaryState(int value) { secondaryState = value; reported.add("secondaryState"); }
    public int getSecurity() { return security; }
    public void setSecurity(int value) { security = value; }
    public void setSignalQuality(int value) {}
    public boolean isSilentState() { return silentState; }
    // isKeyToneEnabled is the negation of this value; the key drives hasSilentMode.
    public void setSilentState(boolean value) { silentState = value;reported.add("silentState"); }
    // Read by needsConfirmation and isConfirmationDisabled.
    public void setSkipConfirmation(boolean value) { skipConfirmation = value; }
    // These four times are stored without getters in this class.
    public void setStartHour(int value) { startHour = value; }
    public void setStartMinute(int value) { startMinute = value; }
    public void setEndHour(int value) { endHour = value; }
    public void setEndMinute(int value) { endMinute = value; }
    public void setStatistics(List value) {}
    public int getStopover() { return stopover; }
    public void setStopover(int value) { stopover = value; }
    public void setTempMax(int value) {}
    public void setTempMin(int value) {}
    // isDirectionRestricted is true while this is 0, including before it is ever set.
    public void setTiltAllowed(int value) { tiltAllowed = value; }
    public int getTiltFunc() { return tiltFunc; }
    // The key drives hasExtendedTilt and through it hasOpenToTurn.
    public void setTiltFunc(int value) { tiltFunc = value; reported.add("tiltFunc"); }
    public void setTiltSpeed(int value) {}
    public boolean isTimerEnabled() { return timerEnabled; }
    // Read by isScheduleTimeEnabled, isSwitchOffActive and the calendar answer of
    // getDurationOption.
    public void setTimerEnabled(boolean value) { timerEnabled = value; }
    public void setTimerRepeat(boolean value) {}
    public boolean isVdsEnabled() { return vdsEnabled; }
    public void setVdsEnabled(boolean value) { vdsEnabled = value; }
    public void setVdsStatus(boolean value) {}
    public void setWindowFlag(boolean value) {}
    public void setWindowFlagA(boolean value) {}
    public int getWindowType() { return windowType; }
    public void setWindowType(int value) { windowType = value; }
    public boolean isToggleMode() { return toggleMode; }
    public boolean isConfirmed() { return confirmed; }
    public void setConfirmed(boolean value) { confirmed = value; }
    public boolean isHighlighted() { return highlighted; }
    public void setHighlighted(boolean value) { highlighted = value; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean value) { checked = value; }
    // These compare getDeviceType with the numbers newDevice switches on, so they are all false
    // while the constructor runs, before create stores the type.
    public boolean isAwningDevice() { return getDeviceType() == 5; }
    public boolean isRollerDevice() { return getDeviceType() == 8; }
    public boolean isAcsDevice() { return getDeviceType() == 7 || getDeviceType() == 12 || getDeviceType() == 13 || getDeviceType() == 14; }
    public boolean isBridge() { return getDeviceType() == 11; }
    // These three follow the value from setAcsMasterType.
    public boolean isAcsMaster() { return getAcsMasterType() == 1; }
    public boolean isAcsOnly() { return getAcsMasterType() == 2; }
    public boolean isAcsType() { return getAcsMasterType() != 0; }
    // The base hasDeviceType always answers false, so this is false unless a kind overrides it.
    public boolean hasComponent(DeviceType type) { return hasDeviceType(type); }
    // Adding users is for an admin: the logged-in user's own entry is an admin, or the session has admin access.
    public boolean canAddUser() { return isInstaller() || canEditUsers(); }
    public int getMaxCount() { return 0; }
    public void setMaxCount(int value) {}
    // An empty map counts as no users, the same as null.
    public boolean hasUsers() { return getUsers() != null && !getUsers().isEmpty(); }
    // Tests getCodeEntryMap, which the base returns as null, and not getEntryMap, which the base
    // never returns as null. In the base, a device is therefore never multi-user.
    public boolean isMultiUser() { return getCodeEntryMap() != null; }
    public boolean hasPassword() { return getPassword() != null && !getPassword().isEmpty(); }
    public boolean hasCertificate() { return getCertBytes() != null; }
    // Clears the bytes, the parsed certificate and the digest cache, so the next
    // getCertificateDigest computes afresh. The ".pem" file that hasCertificateFile looks for
    // stays on disk.
    public void clearCertificate() { setCertBytes(null); setCertificate(null); clearCertificateDigest(); }
    public boolean hasMaxStopover() { return getMaxStopover() > 0; }
    public boolean hasWindowType() { return getWindowType() != 0; }
    // Never null in the base, because the timers field is only replaced with a non-null list.
    public List getTimers() { return timers; }
    // The constructor uses this to choose between createEntryList and createDefaultPresets.
    public boolean usesAlternateTimers() { return false; }

    // Each of these tests one key its setter adds. The two climate tests follow only the
    // temperature setters.
    public boolean hasIndoorClimate() { return reported.contains("indoorTemperature"); }
    public boolean hasOutdoorClimate() { return reported.contains("outdoorTemperature"); }
    public boolean hasCo2Sensor() { return reported.contains("co2Value"); }
    public boolean hasNightCooling() { return reported.contains("nightCooling"); }
    public boolean hasEcoMode() { return reported.contains("ecoMode"); }
    public boolean hasImpulse() { return reported.contains("impulse"); }
    public boolean hasLeds() { return reported.contains("leds"); }
    public boolean hasDayMode() { return reported.contains("dayMode"); }
    public boolean hasButtonAction() { return reported.contains("buttonAction"); }
    public boolean hasCo2Sensitivity() { return reported.contains("autoModeCo2Sensitivity"); }
    public boolean hasAutoMaxAirflow() { return reported.contains("autoModeMaxAirflow"); }
    public boolean hasBathControl() { return reported.contains("bathFanPower"); }
    public boolean hasBathData() { return reported.contains("bathActiveMode"); }
    public boolean hasHandleLed() { return reported.contains("handleLed"); }
    public boolean hasSilentMode() { return reported.contains("silentState"); }
    public boolean hasFanMode() { return reported.contains("fanMode"); }
    public boolean hasStopOverSetting() { return reported.contains("maxStopover"); }
    public boolean hasRemoteSettings() { return reported.contains("remoteActive"); }
    // Writes straight into the shared connection, so every check built on connected or authorized
    // changes at once. adminAccess and username keep their old values.
    public void updateState(boolean connected, boolean authorized, Session session) { getConnection().connected = connected; getConnection().authorized = authorized; setSession(session); }
    // Arguments come in hour-first but are stored year-first: setClock(h, m, y, mo, d) stores {y,
    // mo, d, h, m}. It also marks "clock" for hasClock.
    public void setClock(int hour, int minute, int year, int month, int day) { clock = new int[]{year, month, day, hour, minute}; reported.add("clock"); }
    public int getYear() { return clock[0]; }
    public int getMonth() { return clock[1]; }
    public int getDay() { return clock[2]; }
    public int getHour() { return clock[3]; }
    public int getMinute() { return clock[4]; }
    // The live list itself, not a copy.
    public List getSecureButtons() { return secureButtons; }
    public boolean hasWindowAlerts() { return getAlerts() != null && !getAlerts().isEmpty(); }
    public boolean hasHandles() { return !getWindows().isEmpty(); }
    // && binds tighter than ||, so this is true for a non-empty device list or for any positive
    // capacity, even with the list null.
    public boolean hasExternalDevices() { return getExternalDevices() != null && !getExternalDevices().isEmpty() || getMaxExternalDevices() > 0; }
    // Parses the formatted software version again and compares. checkFirmwareVersion below is its
    // negation.
    public boolean isFirmwareBefore(String version) { return new VersionNumber(getSoftwareVersion()).isOlderThan(new VersionNumber(version)); }
    public boolean checkFirmwareVersion(String version) { return !isFirmwareBefore(version); }
    // Without a reported maximum the power is a percentage already (as toPercent treats levels).
    public float toFanPercent(int power) { return getMaxFanPower() == 0 ? power : power * 100F / getMaxFanPower(); }
    // The same scaling as toFanPercent: with maxfanpower 6, power 3 gives 50.0; without a maximum,
    // power 3 stays 3.0.
    public float getBathFanSpeed(int power) { return toFanPercent(power); }
    // With the base maximum of 0, the level comes back unchanged. A kind reporting maximum 4 turns
    // level 1 into 25.0.
    public float toPercent(int level) { return getMaximumLevel() <= 0 ? level : level * 100F / getMaximumLevel(); }
    // Percent-fan units report and take their level in percent; the seek bar runs in fan power steps.
    public float scaleFanLevel(int level) { return usesFanPower() ? level * getFanPowerSteps() / 100F : level; }
    // The airflow of a level in percent of the highest fan power the device reports ("maxfanpower").
    public float getAirflow(int level) { return level * getMaxFanPower() / 100F; }

    // Features the screens ask about. Each answer comes from what the device reported (the JSON
    // sections whose setters mark reported), from the access-control devices on its bus
    // (getAcsDevices, filled from "acsdevices"), from its session or from the lists the backends fill.
    private boolean hasAcsKind(String kindPrefix) {
        // Matches on the start of the enum constant's name, so "GENIUS" covers every GENIUS_2_2_
        // type and "RFID" covers RFID_READER. Map values have to be AcsDevice objects for the
        // cast. A null map or a null kind counts as no match.
        HashMap devices = getAcsDevices();
        if (devices == null) return false;
        for (Object value : devices.values()) {
            DeviceType kind = ((AcsDevice) value).getDeviceType();
            if (kind != null && kind.name().startsWith(kindPrefix)) return true;
        }
        return false;
    }
    // The multi-user entry of the logged-in user, matched by name; null when there is none.
    private AccessEntry getOwnEntry() {
        // The base map is empty, which gives null. HashMap order is unspecified, so with two
        // entries of the same name either may be returned.
        HashMap entries = getEntryMap();
        if (entries == null || getConnection().username == null) return null;
        for (Object value : entries.values()) {
            if (getConnection().username.equals(((AccessEntry) value).getName())) return (AccessEntry) value;
        }
        return null;
    }
    // Admin rights come from the session record alone, not from the user's own entry.
    public boolean canEditUsers() { return getConnection().adminAccess; }
    // The running timer's time left ("remainingtime").
    public int getActiveHour() { return getRemainingHour(); }
    public int getActiveMinute() { return getRemainingMinute(); }
    // The scene is the fan mode itself.
    public int getActiveScene() { return getFanMode(); }
    // -1 while the device cannot be reached, 1 while it runs, 2 while idle.
    public int getActivityState() { return !isReachable() ? -1 : isActive() ? 1 : 2; }
    // 0 unless auto mode is on, and then the fan mode. The base isAutoMode always answers false,
    // so the base always returns 0.
    public int getAutoModeType() { return isAutoMode() ? getFanMode() : 0; }
    public int getAuxLevel() { return getAutoModeMaxAirflow(); }
    // The update number as text, for example 3 gives "3". Zero or a negative number gives null.
    public String getAvailableUpdate() { return getFirmwareUpdate() > 0 ? String.valueOf(getFirmwareUpdate()) : null; }
    // 0 normal, 1 bath active, 2 bath passive, 3 bath active overrun, 4 bath passive overrun ("fanmode").
    public int getBathControlMode() { return bathFanMode; }
    // The base minimum level is 1.
    public int getBathMinFanPower() { return getMinimumLevel(); }
    public int getButtonMode() { return getButtonAction(); }
    // 1 when the device is reached through the relay, 0 on the home network.
    public int getConnectionType() { return getConnection().remote ? 1 : 0; }
    // The same table lookup as getWindowState: lockState 3 shows 8 (moving).
    public int getDisplayState() { return getWindowState(); }
    // The special mode the fan runs in, as the mode list names them: 1 bath control, 3 calendar
    // (its timer runs), 4 holiday, 0 none.
    public int getDurationOption() { return bathFanMode != 0 ? 1 : isTimerEnabled() ? 3 : holidayMode ? 4 : 0; }
    public int getEnoceanMode() { return radioType; }
    // The fan runs in levels up to the highest fan power the device reports ("maxfanpower"), else
    // up to the kind's own maximum.
    public int getFanLevelCount() { return getMaxFanPower() > 0 ? getMaxFanPower() : getMaxDuration(); }
    // Both of these are the same count as getFanLevelCount under another name.
    public int getFanPowerSteps() { return getFanLevelCount(); }
    public int getFanStepCount() { return getFanLevelCount(); }
    public int getFirstStepIcon() { return 0; }
    // The window handles' names, one a line.
    public String getHandleDetails() {
        StringBuilder text = new StringBuilder();
        // Names are joined with a newline between them and none at the end. Handles named
        // "Kitchen" and "Hall" give "Kitchen\nHall"; no handles give "".
        for (Device handle : getWindows()) text.append(text.length() == 0 ? "" : "\n").append(handle.getName2());
        return text.toString();
    }
    public int getHandleMode() { return getHandleState(); }
    // The capacity as set by setCapacity, 0 until then.
    public int getMaxExternalDevices() { return capacity; }
    public int getModeLevel() { return getFanMode(); }
    public int getOrientationState() { return getHandleOrientation(); }
    // The fan mode of the coupled unit ("fanmirror").
    public int getPartnerStatusMode() { return fanMirror; }
    public int getPositionIcon1() { return 0; }
    public int getPositionIcon2() { return 0; }
    public int getPositionIcon3() { return 0; }
    // Returns the live sensor list; getSecondaryExtensions below returns the live handle list.
    public List getPrimaryExtensions() { return getSensors(); }
    // Turns the orientation into degrees in steps of 90: orientation 2 gives 180.
    public int getRotation() { return getHandleOrientation() * 90; }
    public int getSecondStepIcon() { return 0; }
    public List getSecondaryExtensions() { return getWindows(); }
    public int getSecondaryLevel() { return getBathFanPower(); }
    // 1 while the admin password the device asks for on first use is still unset ("multiadminpwinit").
    public int getSetupState() { return reported.contains("multiAdminPwInit") && !multiAdminPwInit ? 1 : 0; }
    public List getSlotLabels() {
        List labels = new ArrayList();
        // One label per user id, written as text, in HashMap order. It is an empty list when
        // getUsers is null, as in the base.
        if (getUsers() != null) for (Object id : getUsers().keySet()) labels.add(String.valueOf(id));
        return labels;
    }
    // The fan mode: 1 in, 2 out, 3 in and out, 4 with heat recovery, 5 auto, 6 off, 7 normal.
    public int getStatusMode() { return getFanMode(); }
    public int getThirdStepIcon() { return 0; }
    // 1 for multi-user devices, which the base never is.
    public int getUserMode() { return isMultiUser() ? 1 : 0; }
    public int getVentilationVariant() { return getVariant(); }
    // Readers on the bus: fingerprint, RFID or keypad.
    public boolean hasAccessControl() { return hasAcsKind("FINGERPRINT") || hasAcsKind("RFID") || hasAcsKind("KEYPAD"); }
    // Any non-null map counts, including an empty one; isAcsGateway below needs at least one
    // device.
    public boolean hasAcsDeviceManagement() { return getAcsDevices() != null; }
    public boolean hasAcsUserSettings() { return getUsers() != null; }
    // Needs a bus system and admin rights from the session.
    public boolean hasAdvSysSettings() { return isSystem() && getConnection().adminAccess; }
    public boolean hasAdvancedSettings() { return hasExtendedSetup(); }
    public boolean hasAirQuality() { return reported.contains("airQuality"); }
    public boolean hasAmbianceControl() { return hasLeds(); }
    public boolean hasAutoMode() { return supportsAutoMode(); }
    // The badge shows for any update number above 0.
    public boolean hasBadge() { return getFirmwareUpdate() > 0; }
    public boolean hasBluetoothAccess() { return supportsEntry(); }
    public boolean hasClock() { return reported.contains("clock"); }
    public boolean hasCloseWithoutLock() { return reported.contains("autoLock"); }
    public boolean hasCloudLink() { return isRemoteActive(); }
    public boolean hasControlDetail() { return isAutoMode(); }
    public boolean hasCountdownTimer() { return reported.contains("remainingTime"); }
    public boolean hasDisplay() { return isWindowDrive(); }
    public boolean hasExtendedModes() { return hasBathControl(); }
    public boolean hasExtendedTilt() { return reported.contains("tiltFunc"); }
    // True when either the sensor list or the handle list has at least one member.
    public boolean hasExtensions() { return !getSensors().isEmpty() || !getWindows().isEmpty(); }
    public boolean hasExternalDeviceDetails() { return getExternalDevices() != null; }
    public boolean hasFanLevel() { return reported.contains("fanLevel"); }
    // These tests all follow the "lockState" key, so one lock state report switches on every
    // control built on them.
    public boolean hasGapVent() { return reported.contains("lockState"); }
    public boolean hasHandleDetails() { return hasHandles(); }
    public boolean hasHandleInfo() { return hasHandles(); }
    public boolean hasHandleMode() { return hasHandles(); }
    public boolean hasInhibit() { return reported.contains("holidayMode"); }
    public boolean hasInputSettings() { return hasAcsKind("IO_MODULE"); }
    public boolean hasLastUser() { return hasUsers(); }
    public boolean hasLock() { return reported.contains("autoLock"); }
    public boolean hasLockControl() { return isLock(); }
    public boolean hasLockStatus() { return reported.contains("lockState"); }
    public boolean hasManualMode() { return hasBathControl(); }
    // hasModeOverride reads the day-mode value, while hasModeSetting tests only that it was
    // reported.
    public boolean hasModeOverride() { return isDayMode(); }
    public boolean hasModeSetting() { return hasDayMode(); }
    public boolean hasNightMode() { return hasDayMode(); }
    public boolean hasOpen() { return reported.contains("lockState"); }
    public boolean hasOpenToTurn() { return hasExtendedTilt(); }
    public boolean hasOutputSettings() { return hasAcsKind("IO_MODULE"); }
    public boolean hasParallelVent() { return hasImpulse(); }
    public boolean hasPartner() { return reported.contains("fanMirror"); }
    // Follows getSetupState, and so needs the admin password flag to have been reported as unset.
    public boolean hasPendingSetup() { return getSetupState() == 1; }
    public boolean hasSashSelection() { return hasTwoSashes(); }
    public boolean hasSensorSettings() { return isSensorHub(); }
    public boolean hasSimpleModes() { return usesAltModes(); }
    public boolean hasSlideControl() { return reported.contains("lockState"); }
    public boolean hasStop() { return reported.contains("lockState"); }
    public boolean hasStopOver() { return hasStopOverSetting(); }
    public boolean hasSysInfo() { return isSystem(); }
    // Equal to hasSchedules: both test that the timer list is non-empty.
    public boolean hasTimerList() { return !getTimers().isEmpty(); }
    // The device reports a state for each of two sashes ("states").
    public boolean hasTwoSashes() { return reported.contains("secondaryState"); }
    // A username on the session counts as a user account, whatever its content.
    public boolean hasUserAccount() { return getConnection().username != null; }
    public boolean hasVentilationModes() { return hasFanMode(); }
    public boolean hasVentilationVariants() { return hasBathControl(); }
    public boolean isAccessControl() { return isLock() || isOpener(); }
    // Unlike isSystem, an empty access-control map does not count here.
    public boolean isAcsGateway() { return getAcsDevices() != null && !getAcsDevices().isEmpty(); }
    public boolean isAcsHub() { return isAcsMaster(); }
    // A multi-user device tells an admin login from a user login.
    public boolean isAdminCapable() { return isMultiUser(); }
    public boolean isAmbianceOn() { return isLeds(); }
    // Any non-null serial counts, including an empty one.
    public boolean isAssociated() { return getSerial() != null; }
    public boolean isAutoModeOn() { return isAutoMode(); }
    public boolean isCardUser() { return hasAcsKind("RFID"); }
    public boolean isClimateAlwaysShown() { return hasOutdoorClimate(); }
    // Reached through the relay and not on the device's own access point.
    public boolean isCloudOnly() { return isRemoteOnly() && !isDirectlyConnected(); }
    public boolean isCompactVentilationUnit() { return hasAcsKind("AEROPLUS"); }
    public boolean isConfirmationDisabled() { return skipConfirmation; }
    // Coupled to a second unit that reports its fan mode as "fanmirror".
    public boolean isCoupled() { return hasPartner(); }
    public boolean isDeviceInfoVisible() { return hasError(); }
    // 0 is also the default before any report, so a new device counts as restricted.
    public boolean isDirectionRestricted() { return tiltAllowed == 0; }
    public boolean isDirectlyConnected() { return getConnection().direct; }
    public boolean isDoor() { return isLock() || isOpener(); }
    public boolean isDoubleSash() { return hasTwoSashes(); }
    public boolean isDualState() { return hasTwoSashes(); }
    public boolean isEnoceanEnabled() { return hasExternalConnections(); }
    // Fan control follows the login state, not admin rights.
    public boolean isFanControlEnabled() { return getConnection().authorized; }
    // A maximum stop-over of 0, the default, counts as fully openable.
    public boolean isFullyOpenable() { return !hasMaxStopover(); }
    public boolean isGateway() { return isBridge(); }
    public boolean isInhibited() { return holidayMode; }
    // Needs the user's own entry, found by name, to be marked admin. getOwnEntry runs twice, so it
    // has to return the same entry both times.
    public boolean isInstaller() { return getOwnEntry() != null && getOwnEntry().isAdmin(); }
    // Key tones count as on while the silent state is false, including before any report.
    public boolean isKeyToneEnabled() { return !isSilentState(); }
    // isLocal and isRemoteOnly are opposite readings of the same remote flag.
    public boolean isLocal() { return !getConnection().remote; }
    // Reached on the device's own access point (see isDirectlyConnected).
    public boolean isLocalAccess() { return isDirectlyConnected(); }
    public boolean isLocalOnly() { return !hasRemoteSettings(); }
    // A Genius lock on the bus (a system also by its variant, DeviceConfig).
    public boolean isLock() { return hasAcsKind("GENIUS"); }
    public boolean isLockType() { return isLock(); }
    public boolean isModeEnabled() { return isDayMode(); }
    // On when either relay is on.
    public boolean isOn() { return getRelais1() || getRelais2(); }
    public boolean isOpener() { return hasAcsKind("A_OPENER"); }
    // Compares the session's username with the stored username. Both null gives false, because the
    // session name is checked first.
    public boolean isOwner() { return getConnection().username != null && getConnection().username.equals(getUsername()); }
    public boolean isParallelVentEnabled() { return isImpulse(); }
    // Follows the "maxFanPower" key, not its value, so a reported maximum of 0 still counts.
    public boolean isPercentFanDevice() { return reported.contains("maxFanPower"); }
    public boolean isPercentFanSystem() { return hasAcsKind("VENTILATION_CONTROL"); }
    public boolean isPrimaryIcon() { return reported.contains("relais1"); }
    public boolean isPrimaryVentilation() { return isVentilationUnit(); }
    // The opposite of the session's admin flag, as needsAdminLogin is too.
    public boolean isProtocolRestricted() { return !getConnection().adminAccess; }
    // Logged in without admin rights: settings can be read, not changed.
    public boolean isReadOnly() { return getConnection().authorized && !getConnection().adminAccess; }
    public boolean isRelayOn() { return getRelais1(); }
    public boolean isRemoteAccessible() { return isRemoteActive(); }
    public boolean isRemoteOnly() { return getConnection().remote; }
    public boolean isScheduleTimeEnabled() { return isTimerEnabled(); }
    public boolean isSelectable() { return isReachable(); }
    // An IO module on the bus.
    public boolean isSensorHub() { return hasAcsKind("IO_MODULE"); }
    public boolean isSetupPending() { return hasPendingSetup(); }
    // These two step tests read getFanLevelCount: 6 levels make a six-step fan, 3 levels a
    // three-step fan.
    public boolean isSixStepFan() { return getFanLevelCount() == 6; }
    public boolean isStateIndicator() { return reported.contains("reedState"); }
    // A switch-off timer is running ("timer" "enabled").
    public boolean isSwitchOffActive() { return isTimerEnabled(); }
    public boolean isSwitchable() { return reported.contains("relais1"); }
    // A bus system: it holds access-control devices and keeps its name under "systemname".
    public boolean isSystem() { return getAcsDevices() != null; }
    public boolean isSystemDrive() { return hasAcsKind("DRIVE_CL"); }
    public boolean isThreeStepFan() { return getFanLevelCount() == 3; }
    // Follows the window type: 0, the default, disallows ventilation.
    public boolean isVentilationAllowed() { return getWindowType() != 0; }
    public boolean isVentilationUnit() { return hasAcsKind("AEROMAT"); }
    public boolean isVersionInfoVisible() { return getFirmwareUpdate() > 0; }
    // Reported warnings are added to the ones already listed while alerts are being updated.
    public boolean isWarningsSet() { return alertsUpdated; }
    // A window drive: it reports window states, or a drive sits on its bus.
    public boolean isWindowDrive() { return reported.contains("lockState") || hasAcsKind("DRIVE_CL"); }
    public boolean needsAdminLogin() { return !getConnection().adminAccess; }
    // True with skipConfirmation false and a preference of null or TRUE. Only an explicit FALSE
    // preference or skipConfirmation true turns confirmation off.
    public boolean needsConfirmation() { return !skipConfirmation && !Boolean.FALSE.equals(getConfirmPreference()); }
    // These two give the same answer: no login on the session yet.
    public boolean needsUserLogin() { return !getConnection().authorized; }
    public boolean requiresLogin() { return !getConnection().authorized; }
    // A login is asked on the device's own access point only while the session is not authorized.
    public boolean requiresWifiLogin() { return isDirectlyConnected() && !getConnection().authorized; }
    // Advanced rows follow admin rights alone, not the login state.
    public boolean showsAdvancedRows() { return getConnection().adminAccess; }
    public boolean showsOptionalRow() { return hasNightCooling(); }
    public boolean supportsBoostMode() { return hasAcsKind("AEROMAT"); }
    public boolean supportsEntry() { return reported.contains("keylessEnabled"); }
    public boolean supportsPreheating() { return hasAcsKind("AEROMAT"); }
    public boolean supportsStop() { return reported.contains("lockState"); }
    // The same test as usesFanPower below: a reported maxfanpower or a ventilation controller on
    // the bus.
    public boolean usesAirflowIcon() { return isPercentFanDevice() || isPercentFanSystem(); }
    public boolean usesAltArrows() { return hasTwoSashes(); }
    public boolean usesAltModes() { return isPercentFanDevice(); }
    public boolean usesExtendedModes() { return hasBathControl(); }
    public boolean usesFanPower() { return isPercentFanDevice() || isPercentFanSystem(); }
    // Chains switch their members on and off, so their timers are toggle timers (as DemoBackend makes them).
    public boolean usesToggleTimers() { return supportsChainControl(); }
    // Bus systems keep their time as a UTC timestamp.
    public boolean usesUtcClock() { return isSystem(); }

    // Members the device kinds override; the base answers 0, false or null, or does nothing.
    public HashMap getAcsDevices() { return null; }
    public List getActiveDevices() { return null; }
    public boolean hasActiveDevices() { return false; }
    public void addCodeEntry(DefaultCodeEntry entry) {}
    public void addDefaultCode(DefaultCodeEntry value) {}
    public boolean isAdjustable() { return false; }
    public boolean isAdvanced() { return false; }
    public boolean isAdvancedMode() { return false; }
    public int getAlarmFlags() { return 0; }
    public void setAlarmFlags(int i) {}
    public boolean allDevicesReady() { return false; }
    public int getAngle() { return 0; }
    public void setAngle(int angle) {}
    public boolean isAutoMode() { return false; }
    public void setAutoMode(boolean z) {}
    public boolean supportsAutoMode() { return false; }
    public boolean isAvailableInMode() { return false; }
    public boolean isBasicVariant() { return false; }
    public boolean hasBattery() { return false; }
    public boolean isBlocked() { return false; }
    public void setBlocked(boolean flag) {}
    public int getBrightness() { return 0; }
    public boolean hasBrightness() { return false; }
    public void setBrightness(int value) {}
    public boolean isBusy() { return false; }
    public void setBusy(boolean z) {}
    public boolean supportsBusyState() { return false; }
    public void setCalibrated(boolean z) {}
    public boolean isCalibrating() { return false; }
    public void setCalibrating(boolean flag) {}
    public boolean isCalibrationPending() { return false; }
    public boolean canAdjustTilt() { return false; }
    // usesToggleTimers follows this value.
    public boolean supportsChainControl() { return false; }
    public int getChannel() { return 0; }
    public void setChannel(int channel) {}
    public int getChannelAngle() { return 0; }
    public void setChannelAngle(int angle) {}
    public int getChannelOffset() { return 0; }
    public void setChannelOffset(int offset) {}
    public List getChildDevices() { return null; }
    public boolean hasChildDevices() { return false; }
    public void setChildDevices(List list) {}
    public boolean supportsChildDevices() { return false; }
    public void clearDevices() {}
    public int getCloseAngle() { return 0; }
    public void setCloseAngle(int closeAngle) {}
    public int getCloseDelay() { return 0; }
    public void setCloseDelay(int i) {}
    public boolean supportsCloseDelay() { return false; }
    public int getClosePosition() { return 0; }
    public void setClosePosition(int i) {}
    public int getCloseTime() { return 0; }
    public void setCloseTime(int value) {}
    // Null here keeps isMultiUser and getUserMode false.
    public HashMap getCodeEntryMap() { return null; }
    public int getColorRes() { return 0; }
    public boolean isControllable() { return false; }
    public int getCount() { return 0; }
    public void setCount(int count) {}
    // The constructor calls these two before the subclass has initialized its own fields. A null
    // answer keeps the empty timer list.
    public List createDefaultPresets() { return null; }
    public List createEntryList() { return null; }
    public int getCurrentPosition() { return 0; }
    public void setCurrentPosition(int i) {}
    public Date getDate() { return null; }
    public void setDate(Date date) {}
    public int getDefaultMode() { return 0; }
    public int getDefaultValue() { return 0; }
    public int getDelay() { return 0; }
    public void setDelay(int value) {}
    public boolean supportsDeviceList() { return false; }
    public List getDevices() { return null; }
    public CalibrationStep getDeviceState() { return null; }
    // hasComponent calls this method.
    public boolean hasDeviceType(DeviceType deviceType) { return false; }
    public boolean isDimmable() { return false; }
    public boolean supportsDirectControl() { return false; }
    public int getDownTime() { return 0; }
    public void setDownTime(int downTime) {}
    public boolean isEnabled() { return false; }
    public void setEnabled(boolean enabled) {}
    public boolean isEnabledBase() { return false; }
    public List getEntries() { return null; }
    public void setEntries(List entries) {}
    // Unlike its neighbours, this returns a real map, empty until a kind fills it. getOwnEntry
    // searches it.
    public HashMap getEntryMap() { return entryMap; }
    public boolean isExtended() { return false; }
    public boolean hasExtendedFlag() { return false; }
    public boolean hasExtendedSetup() { return false; }
    public int getExtra() { return 0; }
    public boolean hasExtraControl() { return false; }
    public boolean hasExtraRelay() { return false; }
    public boolean supportsFirmware() { return false; }
    public int getFlag() { return 0; }
    public void setFlag(int flag) {}
    public boolean hasFlag16() { return false; }
    public boolean isFlagged() { return false; }
    public void setFlagged(boolean flagged) {}
    public boolean isForceRefresh() { return false; }
    public void setForceRefresh(boolean value) {}
    public int getFrameDelay() { return 0; }
    public void setFrameDelay(int i) {}
    public boolean isGroupEnabled() { return false; }
    public void setGroupEnabled(boolean enabled) {}
    public boolean supportsGroupSettings() { return false; }
    public boolean isHeating() { return false; }
    public void setHeating(boolean flag) {}
    public int getHintRes() { return 0; }
    public int getHomePosition() { return 0; }
    public void setHomePosition(int value) {}
    public int getIconRes() { return 0; }
    public boolean isInverted() { return false; }
    public void setInverted(boolean z) {}
    public void setInvertedFlag(boolean flag) {}
    // Does nothing in the base, so getItems keeps returning the list the field was created with.
    public void setItems(List items) {}
    public List getItems2() { return null; }
    public int getLabelRes() { return 0; }
    public int getLedLevel() { return 0; }
    public void setLedLevel(int value) {}
    public boolean isLegacyFirmware() { return false; }
    public boolean isLegacyFirmwareMode() { return false; }
    public boolean isLegacyHardwareMode() { return false; }
    public int getLevel() { return 0; }
    public void setLevel(int level) {}
    public boolean supportsLightSensor() { return false; }
    public int getLightThreshold() { return 0; }
    public void setLightThreshold(int i) {}
    public int getLimit() { return 0; }
    public void setLimit(int i) {}
    public boolean supportsListing() { return false; }
    public int getLockDelay() { return 0; }
    public void setLockDelay(int value) {}
    // One of the few setters in this block that stores a value: isLocked reads it.
    public void setLocked(boolean z) { locked = z; }
    public int getLockMode() { return 0; }
    public void setLockMode(int i) {}
    public int getLowerLimit() { return 0; }
    public void setLowerLimit(int i) {}
    public void setManualOverride(boolean z) {}
    public boolean supportsManualOverride() { return false; }
    public int getMaxChildDevices() { return 0; }
    // getFanLevelCount falls back to this when no fan maximum was reported; the base gives 0.
    public int getMaxDuration() { return 0; }
    public int getMaxMembers() { return 0; }
    public int getMaxPosition() { return 0; }
    public void setMaxPosition(int value) {}
    public int getMaxPower() { return 0; }
    public void setMaxPower(int maxPower) {}
    public int getMaxValue() { return 0; }
    public List getMembers() { return null; }
    public void setMembers(List members) {}
    public boolean supportsMembers() { return false; }
    public int getMinPosition() { return 0; }
    public void setMinPosition(int value) {}
    public int getMinValue() { return 0; }
    public int getMode() { return 0; }
    public void setMode(int mode) {}
    public boolean supportsMode() { return false; }
    public boolean isMode3() { return false; }
    public boolean isMode6() { return false; }
    public int getMotorRunTime() { return 0; }
    public void setMotorRunTime(int i) {}
    public int getMotorStopTime() { return 0; }
    public void setMotorStopTime(int i) {}
    public boolean supportsMotorTiming() { return false; }
    public boolean isMultiChannel() { return false; }
    public boolean isMultiMode() { return false; }
    public boolean isMultiState() { return false; }
    public boolean needsHardwareUpgrade() { return false; }
    public boolean needsLock() { return false; }
    public boolean needsPairing() { return false; }
    public boolean isNotify() { return false; }
    public void setNotify(boolean value) {}
    public boolean isNotSimpleVariant() { return false; }
    public boolean isNotSpecialVariant() { return false; }
    public int getOffset() { return 0; }
    public void setOffset(int offset) {}
    public int getOffsetA() { return 0; }
    public void setOffsetA(int i) {}
    public int getOffsetAlt() { return 0; }
    public int getOffsetAlt2() { return 0; }
    public int getOffsetAlt3() { return 0; }
    public int getOffsetB() { return 0; }
    public void setOffsetB(int i) {}
    public int getOffsetC() { return 0; }
    public void setOffsetC(int i) {}
    public int getOffsetD() { return 0; }
    public void setOffsetD(int i) {}
    public int getOffsetE() { return 0; }
    public void setOffsetE(int i) {}
    public int getOpenAngle() { return 0; }
    public void setOpenAngle(int openAngle) {}
    public int getOpenDelay() { return 0; }
    public void setOpenDelay(int i) {}
    public boolean supportsOpenDelay() { return false; }
    public int getOpenPosition() { return 0; }
    public void setOpenPosition(int i) {}
    public int getOpenTime() { return 0; }
    public void setOpenTime(int value) {}
    public int getOrder() { return 0; }
    public void setOrder(int order) {}
    public int getOrientation() { return 0; }
    public void setPaired(boolean flag) {}
    public List getPendingDevices() { return null; }
    public boolean isPendingDevicesPresent() { return false; }
    public boolean isPendingUpdate() { return false; }
    public void setPendingUpdate(boolean flag) {}
    public float percentToValue(int percents) { return 0.0F; }
    public int getPosition() { return 0; }
    public boolean hasPosition() { return false; }
    public void setPosition(int position) {}
    public boolean supportsPosition() { return false; }
    public int getPositionA() { return 0; }
    public void setPositionA(int i) {}
    public int getPositionB() { return 0; }
    public void setPositionB(int i) {}
    public void setPositions(int a, int b, int c, int d, int e) {}
    public boolean hasPowerOptions() { return false; }
    public int getPresetCount() { return 0; }
    public int getPresetIndex() { return 0; }
    public void setPresetIndex(int i) {}
    public List getPresets() { return null; }
    public boolean supportsPresets() { return false; }
    public boolean supportsPresetSaving() { return false; }
    public int getPreviewRes() { return 0; }
    public boolean isPrimary() { return false; }
    public AcsDevice getPrimaryDevice() { return null; }
    public void setBusMaster(int value) {}
    public int getPulse() { return 0; }
    public void setPulse(int i) {}
    public boolean isPulseCapable() { return false; }
    public boolean hasRange() { return false; }
    public void setRanges(int minValue, int maxValue, int stepSize, int defaultValue, int extra) {}
    public boolean isReady() { return false; }
    public void setReady(boolean ready) {}
    public boolean isReady2() { return false; }
    public void setReady2(boolean flag) {}
    public boolean isRelay1On() { return false; }
    public void setRelay1On(boolean relay1On) {}
    public boolean isRelay2On() { return false; }
    public void setRelay2On(boolean relay2On) {}
    public boolean supportsRepeater() { return false; }
    public boolean supportsReversal() { return false; }
    public boolean isReversed() { return false; }
    public void setReversed(boolean z) {}
    public int getRollerSpeed() { return 0; }
    public void setRollerSpeed(int i) {}
    public int getSafetyMode() { return 0; }
    public void setSafetyMode(int i) {}
    public boolean isSchedulable() { return false; }
    public boolean supportsSchedule() { return false; }
    public boolean hasSecondRelayOnly() { return false; }
    public int getMasterId() { return 0; }
    public AcsDevice getMasterDevice() { return null; }
    public void setComMaster(int value) {}
    public boolean hasSensorFeature() { return false; }
    public int getSensorId() { return 0; }
    public void setSensorId(int value) {}
    public int getSensorValue() { return 0; }
    public void setSensorValue(int sensorValue) {}
    public void setSequence(int value) {}
    public boolean supportsSettings() { return false; }
    public int getSettingsCount() { return 0; }
    public boolean isSettingsEnabled() { return false; }
    public boolean supportsSetup() { return false; }
    public boolean isSimpleVariant() { return false; }
    public int getSlatAngle() { return 0; }
    public void setSlatAngle(int slatAngle) {}
    public boolean hasSlatControl() { return false; }
    public int getSlatDelay() { return 0; }
    public void setSlatDelay(int value) {}
    public boolean supportsSorting() { return false; }
    public boolean isSpecialVariant() { return false; }
    public boolean isSpecialVariantB() { return false; }
    public boolean isSpecialVariantC() { return false; }
    public boolean isSpecialVariantD() { return false; }
    public int getSpeed() { return 0; }
    public void setSpeed(int speed) {}
    public int getSpeedLimit() { return 0; }
    public void setSpeedLimit(int value) {}
    public boolean isStandardVariant() { return false; }
    public int getStateIndex() { return 0; }
    public void setStateIndex(int i) {}
    public int getStatus() { return 0; }
    public void setStatus(int status) {}
    public int getStatusFlags() { return 0; }
    public void setStatusFlags(int i) {}
    public boolean supportsStepControl() { return false; }
    public int getStepIndex() { return 0; }
    public void setStepIndex(int stepIndex) {}
    public boolean hasSteps() { return false; }
    public int getStepSize() { return 0; }
    public int getSunProtection() { return 0; }
    public void setSunProtection(int i) {}
    public boolean isSupportedVariant() { return false; }
    public int getTargetPosition() { return 0; }
    public void setTargetPosition(int value) {}
    public boolean supportsTeachIn() { return false; }
    public boolean supportsTelegramSend() { return false; }
    public int getThreshold() { return 0; }
    public void setThreshold(int threshold) {}
    public int getTiltAngle() { return 0; }
    public void setTiltAngle(int tiltAngle) {}
    public boolean hasTiltControl() { return false; }
    public int getTiltDelay() { return 0; }
    public void setTiltDelay(int value) {}
    public boolean isTiltEnabled() { return false; }
    public boolean isTiltMode() { return false; }
    public boolean hasTiltOptions() { return false; }
    public int getTiltSteps() { return 0; }
    public boolean supportsTiltSteps() { return false; }
    public boolean hasTiltSupport() { return false; }
    public int getTimeout() { return 0; }
    public boolean hasTimeout() { return false; }
    public void setTimeout(int timeout) {}
    public int getTimerA() { return 0; }
    public int getTimerB() { return 0; }
    public int getTimerC() { return 0; }
    public int getTimerD() { return 0; }
    public int getTimerE() { return 0; }
    public void setTimers(int a, int b, int c, int d, int e) {}
    public boolean supportsTimers() { return false; }
    public boolean supportsTimerSettings() { return false; }
    public long getTimestamp() { return 0L; }
    public void setTimestamp(long value) {}
    public String getTimeZoneId() { return null; }
    public void setTimeZoneId(String value) {}
    public String getTimeZoneName() { return null; }
    public boolean isTogglable() { return false; }
    public float getTravelForPosition(int position) { return 0.0F; }
    public int getTravelRange() { return 0; }
    public void setTravelRange(int i) {}
    public int getTravelTime() { return 0; }
    public void setTravelTime(int value) {}
    public void setType(int type) {}
    public int getUpperLimit() { return 0; }
    public void setUpperLimit(int i) {}
    public int getUpTime() { return 0; }
    public void setUpTime(int upTime) {}
    // Null here makes hasUsers, hasLastUser and hasAcsUserSettings false and gives getSlotLabels
    // an empty list.
    public HashMap getUsers() { return null; }
    public boolean usesLegacyFirmware() { return false; }
    public boolean isVariant97() { return false; }
    public boolean isVariantFive() { return false; }
    public boolean isVariantFour() { return false; }
    public boolean isVariantFourB() { return false; }
    public boolean isVariantFourC() { return false; }
    public boolean isVariantFourD() { return false; }
    public boolean isVariantFourE() { return false; }
    public boolean isVariantFourF() { return false; }
    public boolean isVariantFourG() { return false; }
    public boolean isVariantFourH() { return false; }
    public boolean isVariantTwo() { return false; }
    public boolean isVariantTwoMode() { return false; }
    public int getVentPosition() { return 0; }
    public void setVentPosition(int i) {}
    public boolean isVisible() { return false; }
    public void setVisible(boolean visible) {}

    public Components getComponents() {
        // The same instance for the device's whole life; callers change its flags in place.
        return components;
    }

    // The kinds of access-control sub-devices found below this device.
    public static class Components {
        public boolean aOpener;
        public boolean accessReader;
        public boolean drive;
        public boolean genius;
        public boolean geniusB;
        public boolean ioModule;
        public boolean ioModuleSmart;

        /**
         * Each enable method only sets its flag to true; none of them clears one.
         */
        public void enableAOpener() { aOpener = true; }
        public void enableAccessReader() { accessReader = true; }
        public void enableDrive() { drive = true; }
        public void enableGenius() { genius = true; }
        public void enableGeniusB() { geniusB = true; }
        public void enableIoModule() { ioModule = true; }
        public void enableIoModuleSmart() { ioModuleSmart = true; }
    }

    // The time-of-day window of this device (a controller hands its own to its sensors).
    public static class Schedule {
        public int timeOfDayMode;
        public int timeOfDayStart;
        public int timeOfDayEnd;
    }

    public Schedule getSchedule() {
        // The same object setTimeOfDay writes into, so a reader holding it sees later updates.
        return schedule;
    }

    public void setTimeOfDay(int mode, int start, int end) {
        // All three values are replaced together in the shared object.
        schedule.timeOfDayMode = mode;
        schedule.timeOfDayStart = start;
        schedule.timeOfDayEnd = end;
    }

    // null until the user chose whether commands are confirmed.
    public Boolean getConfirmPreference() {
        return confirmPreference;
    }

    // The lock is in use once the device reports a lock state.
    public boolean isLockEnabled() {
        return getLockState() != 0;
    }

    // An open connection to the device, closed when the device is removed.
    public interface Session {
        /**
         * Implementations close their own connection. This class never calls close itself.
         */
        void close();
    }

    // A plain mutable record shared by reference between the device and whoever created it. Only
    // host, port, direct, remote and token survive toString and parse. createdAt, secure and the
    // session fields start fresh in the record that parse returns.
    public static class ConnectionInfo {
        public String host = null;
        public int port = 0;
        public boolean direct = false;
        public boolean remote = false;
        public String token = null;
        /**
         * System.nanoTime counts from an arbitrary origin, so this value only means something
         * compared with another nanoTime taken in the same run.
         */
        public long createdAt = 0L;
        // Session state: set while connected, after login, and whether that login has admin rights.
        public boolean connected = false;
        /**
         * updateState writes connected and authorized. Nothing in this class writes adminAccess or
         * username; they keep whatever the record's holders set.
         */
        public boolean authorized = false;
        public boolean adminAccess = false;
        public String username = null;
        public boolean secure = false;

        // Parses the "host:port:direct:remote:token" form written by toString()
        public static ConnectionInfo parse(String s) {
            // A null string gives a default record. Otherwise the text needs at least five
            // colon-separated parts, or indexing the array throws.
            ConnectionInfo info = new ConnectionInfo();
            if (s != null) {
                // Fields are read back by position, so neither host nor token may contain ':'.
                // The limit of -1 keeps trailing empty strings, so "host:80:true:false:" yields
                // five parts with an empty token.
                String[] parts = s.split(":", -1);
                info.host = "null".equals(parts[0]) ? null : parts[0];
                // A non-numeric port throws NumberFormatException. fromJson catches only
                // JSONException, so this error reaches its caller.
                info.port = Integer.parseInt(parts[1]);
                // Boolean.parseBoolean gives true only for "true" in any case, so any other text,
                // an empty one included, reads as false.
                info.direct = Boolean.parseBoolean(parts[2]);
                info.remote = Boolean.parseBoolean(parts[3]);
                // toString writes a null host or token as the text "null", and it is turned back
                // into null here.
                info.token = "null".equals(parts[4]) ? null : parts[4];
            }
            return info;
        }

        public ConnectionInfo() {
            // Each record, including every one parse returns, gets its own construction time.
            createdAt = System.nanoTime();
        }

        @Override
        public boolean equals(Object o) {
            // Compares host, with null equal to null, and port only. Direct, remote, token, secure
            // and the session fields are ignored, so two records for the same address with
            // different tokens still count as equal.
            boolean isInfo = o instanceof ConnectionInfo;
            boolean same = false;
            if (isInfo) {
                ConnectionInfo other = (ConnectionInfo) o;
                String ownHost = host;
                if ((ownHost == null && other.host == null || ownHost != null && ownHost.equals(other.host)) && port == other.port) {
                    same = true;
                }
            }
            return same;
        }

        @Override
        public String toString() {
            // A default record prints "null:0:false:false:null", which parse turns back into host
            // null, port 0, both flags false and token null.
            return host + ":" + port + ":" + Boolean.toString(direct) + ":" + Boolean.toString(remote) + ":" + token;
        }
    }
}
