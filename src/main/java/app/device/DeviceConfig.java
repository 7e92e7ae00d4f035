/*
 * Models a system of several bus devices. It owns a map of AcsDevice sub-devices keyed by id and a
 * map of UserCodeList entries keyed by index, alongside many plain settings fields. addSubDevice
 * registers a device and, when that device reports itself as com or bus master, records its id so
 * that getMasterDevice and getPrimaryDevice can resolve it from the map. The firmware and pairing
 * checks then read the master device's version. The variant numbers choose resources, default
 * mode, limits and feature flags through switch statements, and subvariant bits refine variants 97
 * and 66.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.AccessEntry;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.BaseTimer;
import com.garreno.si_comfort.backend.DefaultCodeEntry;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceType;
import com.garreno.si_comfort.backend.IpAddress;
import com.garreno.si_comfort.backend.MultiValueSetting;
import com.garreno.si_comfort.backend.UserCodeList;

import keyless.PrefsStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DeviceConfig extends Device {
	/**
	 * These are parsed once as IpAddress. VERSION_A is turned back into dotted form for the
	 * software check of variants 2 and 4, while the MIN_ constants are compared against the master
	 * device's version.
	 */
	private static final IpAddress VERSION_A = new IpAddress("01048001");
	private static final IpAddress FIRMWARE_VERSION = new IpAddress("1.6.7.0");
	private static final IpAddress MIN_DEVICE_VERSION = new IpAddress("01048001");
	private static final IpAddress MIN_SCHEDULE_VERSION = new IpAddress("01048001");

	/**
	 * Sub-devices keyed by their boxed id. getSubDevices copies the values, but getAcsDevices
	 * hands out this map itself, so callers can change it directly.
	 */
	private HashMap devices;
	/**
	 * Holds UserCodeList values keyed by getIndex. Access entries and default codes are also
	 * routed into addUserCodeList, so everything here is a UserCodeList unless a caller writes
	 * through getUsers.
	 */
	private HashMap sensors;
	/**
	 * Stays null until getEntries or createEntryList first runs, then the same list instance is
	 * reused.
	 */
	private List entryList;

	private boolean autoMode;
	private boolean calibrated;
	private boolean paired;
	private boolean ready;
	private boolean notify;
	private boolean blocked;
	private boolean serviceMode;
	private boolean heating;
	private boolean forceRefresh;

	private int openAngle;
	private int closeAngle;
	private int tiltAngle;
	private int maxPower;
	private int upTime;
	private int downTime;
	private int stepCount;
	private int limit;
	private int speedLimit;
	private int maxPosition;
	private int minPosition;
	private int homePosition;
	private int lockDelay;
	private int tiltDelay;
	private int slatDelay;
	private long timestamp;
	private int maxCount;

	private int delay;

	private int lightThreshold;
	/**
	 * Nothing in this class clears it once setLightThreshold has run; isVariantFourB depends on
	 * it.
	 */
	private boolean thresholdSet;

	private String timeZone;

	private Integer primaryId;
	private Integer selectedId;
	private int pulse;
	private boolean ready2;
	private int sequence;
	/**
	 * Obtained in the constructor; isSettingsEnabled asks it whether the service is running.
	 */
	private PrefsStore prefs;

	public DeviceConfig(Context context, String name, String id, int order, String realName, int viewOrder, int variant, Device.ConnectionInfo options) {
		super(context, name, id, order, realName, viewOrder, variant, options);
		// Both maps must exist before any add or lookup, because every sub-device and entry method
		// dereferences them without a null check.
		devices = new HashMap();
		sensors = new HashMap();
		// Both ids start at boxed 0, so the selected and primary lookups use key 0 until a flagged
		// device is added. getMasterId unboxes selectedId, so it must not be set to null.
		primaryId = selectedId = 0;
		maxCount = 0;
		notify = false;

		prefs = PrefsStore.getInstance(context);
	}

	@Override
	public int getDeviceType() {
		// Device.create records which of its types 7, 12, 13 and 14 it is; one built directly is the
		// access-control system, type 7.
		return super.getDeviceType() != 0 ? super.getDeviceType() : 7;
	}

	@Override
	public boolean isMotorized() {
		return isWindowDrive() || isDoor();
	}

	/**
	 * Every other variant falls back to the default icon. getImageRes, type_name and
	 * getDefaultMode split the variants the same way.
	 */
	@Override
	public int getIconRes() {
		switch (getVariant()) {
			case 2:
				return 2131230885;
			case 4:
				return 2131230872;
			case 66:
				return 2131230858;
			case 97:
				return 2131230854;
			default:
				return 2131230898;
		}
	}

	@Override
	public void setCurrentPosition(int i) {
		currentPosition = i;
	}

	@Override
	public boolean isBasicVariant() {
		int variant = getVariant();
		// Only 4, 66 and 97 are excluded, so 1, 2, 3 and any unknown variant count as basic.
		return variant != 4 && variant != 66 && variant != 97;
	}

	@Override
	public boolean isExtended() {
		return getVariant() == 97 || getVariant() == 66;
	}

	@Override
	public void setAutoMode(boolean flag) {
		autoMode = flag;
	}

	@Override
	public boolean isSimpleVariant() {
		return getVariant() == 2;
	}

	/**
	 * A system's variant is the kind of its master: 1 a GENIUS lock (subvariants 0 to 4, as
	 * isSupportedVariant), 3 an A-Opener. So a lock or opener system is known before its bus
	 * devices are read.
	 */
	@Override
	public boolean isLock() {
		return getVariant() == 1 || super.isLock();
	}

	@Override
	public boolean isOpener() {
		return getVariant() == 3 || super.isOpener();
	}

	/**
	 * Every system but the window drive and ventilation variants (4, 66, 97, see isBasicVariant)
	 * controls access, whatever its master: a lock, an IO module or an opener.
	 */
	@Override
	public boolean isAccessControl() {
		return isBasicVariant() || super.isAccessControl();
	}

	@Override
	public boolean hasExtendedFlag() {
		// && binds tighter than ||, so this reads as (97 with subvariant bit 0x20) or 66. Variant
		// 66 needs no bit at all.
		return getVariant() == 97 && (getSubvariant() & 0x20) != 0 || getVariant() == 66;
	}

	@Override
	public int getTiltAngle() {
		return tiltAngle;
	}

	@Override
	public boolean hasPowerOptions() {
		return getVariant() == 97 || getVariant() == 66;
	}

	@Override
	public boolean hasFlag16() {
		// Requires variant 97 with bit 0x10. Unlike the neighbouring checks, 66 does not qualify
		// here.
		return getVariant() == 97 && (getSubvariant() & 0x10) != 0;
	}

	@Override
	public int getCloseAngle() {
		return closeAngle;
	}

	@Override
	public void setSensorValue(int i) {
		sensorValue = i;
	}

	@Override
	public boolean hasRequiredFirmware() {
		// Variants 1 (subvariants 0 to 4) and 3 pass when a master device exists whose version is
		// not below MIN_DEVICE_VERSION. Variants 2 and 4 compare the software version with
		// VERSION_A, and 66 and 97 always pass. Everything else fails, including variant 1 with
		// subvariant 5.
		boolean flag = false;
		switch (getVariant()) {
		case 1:
			switch (getSubvariant()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// getMasterDevice looks up selectedId, which is 0 until a com master is added.
				// Without a device under that key the result is null, and the check yields false.
				if (getMasterDevice() != null && !getMasterDevice().getVersion().isLessThan(MIN_DEVICE_VERSION))
					flag = true;
				break;

			default:
				break;
			}
			break;

		case 2:
		case 4:
			flag = isSoftwareVersionAtLeast(VERSION_A.toDottedString());
			break;

		case 3:
			if (getMasterDevice() != null && !getMasterDevice().getVersion().isLessThan(MIN_DEVICE_VERSION))
				flag = true;
			break;

		case 66:
		case 97:
			flag = true;
			break;

		default:
			break;
		}
		return flag;
	}

	@Override
	public int getImageRes() {
		int altIconRes;
		switch (getVariant()) {
			case 2:
				altIconRes = 2131230884;
				break;
			case 4:
				altIconRes = 2131230871;
				break;
			case 66:
				altIconRes = 2131230857;
				break;
			case 97:
				altIconRes = 2131230853;
				break;
			default:
				altIconRes = 2131230897;
				break;
		}

		return altIconRes;
	}

	@Override
	public boolean usesAlternateTimers() {
		return true;
	}

	@Override
	public List getEntries() {

		// The first call builds the five default entries; later calls return the same list, so a
		// caller's edits to it persist.
		if (entryList == null)
			return createEntryList();
		else
			return entryList;
	}

	@Override
	public boolean supportsSchedule() {
		return true;
	}

	@Override
	public void setSpeedLimit(int value) {
		speedLimit = value;
	}

	@Override
	public void setOpenAngle(int angle) {
		openAngle = angle;
	}

	@Override
	public boolean supportsTimers() {
		return true;
	}

	@Override
	public boolean hasSlatControl() {
		return (getVariant() == 97 || getVariant() == 66) && (hasTiltControl() || hasTiltOptions());
	}

	@Override
	public boolean needsPairing() {
		// Variants 1 and 3 depend on the master's version against MIN_SCHEDULE_VERSION and give
		// false while no master is known. Variants 2, 4, 66 and 97 need pairing regardless of
		// version.
		switch (getVariant()) {
			case 1:
			case 3:
				return getMasterDevice() != null && !getMasterDevice().getVersion().isLessThan(MIN_SCHEDULE_VERSION);
			case 2:
			case 4:
			case 66:
			case 97:
				return true;
			default:
				return false;
		}
	}

	@Override
	public int getMaxCount() {
		return maxCount;
	}

	@Override
	public int getPulse() {
		return pulse;
	}

	@Override
	public void setDelay(int value) {
		delay = value;
	}

	@Override
	public boolean hasBrightness() {
		// Uses the same 97-or-66 test as hasPowerOptions, hasExtendedSetup and hasSensorFeature;
		// changing only one of them splits the feature set.
		return getVariant() == 97 || getVariant() == 66;
	}

	@Override
	public int getSlatAngle() {
		return slatAngle;
	}

	@Override
	public boolean hasTiltSupport() {
		// Either subvariant bit 2 or bit 4 is enough, so subvariant 6 passes and subvariant 1 does
		// not. hasTiltOptions makes exactly the same test.
		return (getVariant() == 97 || getVariant() == 66) && ((getSubvariant() & 2) != 0 || (getSubvariant() & 4) != 0);
	}

	@Override
	public int getTravelTime() {
		return travelTime;
	}

	@Override
	public boolean isBlocked() {
		return blocked;
	}

	@Override
	public int getLockDelay() {
		return lockDelay;
	}

	@Override
	public int getTiltDelay() {
		return tiltDelay;
	}

	@Override
	public int getLedLevel() {
		return ledLevel;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void setStepCount(int value) {
		stepCount = value;
	}

	@Override
	public boolean isVariantFour() {
		return getVariant() == 4;
	}

	@Override
	public boolean isPendingUpdate() {
		return pendingUpdate;
	}

	@Override
	public int getSlatDelay() {
		return slatDelay;
	}

	@Override
	public boolean isServiceMode() {
		return serviceMode;
	}

	@Override
	public boolean isVariantFourB() {
		// The flag is tested, not the value, so a threshold of 0 set through setLightThreshold
		// still makes this true on a variant 4 system.
		return getVariant() == 4 && thresholdSet;
	}

	@Override
	public int getHintRes() {
		int hintRes;
		if (getVariant() == 4) {
			hintRes = 2131231030;
		} else {
			hintRes = 0;
		}
		return hintRes;
	}

	@Override
	public String getTimeZoneName() {
		// Looks up the display name that belongs to the stored zone id
		if (timeZone != null) {
			// The two arrays are paired by position: the name at index idx belongs to the id at
			// index idx, so both must keep the same order. A null or unmatched id falls through to
			// UTC.
			String[] timeZones = getContext().getResources().getStringArray(2130903068);
			String[] timeZoneNames = getContext().getResources().getStringArray(2130903067);

			for (int idx = 0; idx < timeZones.length; ++idx) {
				if (timeZone.equals(timeZones[idx])) {
					return timeZoneNames[idx];
				}
			}
		}
		return "UTC";
	}

	@Override
	public boolean isCalibrating() {
		return calibrating;
	}

	@Override
	public void setBrightness(int value) {
		brightness = value;
	}

	@Override
	public String getTimeZoneId() {
		return timeZone;
	}

	@Override
	public List createEntryList() {
		// The existing list instance is reused when present, so lists already handed out by
		// getEntries see the reset contents.
		if (entryList == null) {
			entryList = new ArrayList();
		} else {
			entryList.clear();
		}

		// Ids run from 1 to 5, and each entry starts unchained.
		for (int counter = 1; counter <= 5; ++counter) {
			BaseTimer entry = new MultiValueSetting();

			entry.setId(counter);
			entry.setChained(false);
			entryList.add(entry);
		}

		return entryList;
	}

	@Override
	public boolean hasTiltOptions() {
		return (getVariant() == 97 || getVariant() == 66) && ((getSubvariant() & 2) != 0 || (getSubvariant() & 4) != 0);
	}

	@Override
	public AcsDevice getMasterDevice() {
		// selectedId starts at 0, so a device added with id 0 becomes the master even without the
		// com master flag; with no such key the result is null.
		return (AcsDevice)devices.get(selectedId);
	}

	@Override
	public int getLabelRes() {
		int labelRes;
		if (getVariant() == 4) {
			labelRes = 2131231026;
		} else {
			labelRes = 0;
		}
		return labelRes;
	}

	@Override
	public int getDefaultMode() {
		int defaultMode;
		switch (getVariant()) {
			case 4:
				defaultMode = 13;
				break;
			case 66:
				defaultMode = 14;
				break;
			case 97:
				defaultMode = 12;
				break;
			default:
				defaultMode = 7;
				break;
		}
		return defaultMode;
	}

	@Override
	public void removeSubDevice(Integer id) {
		devices.remove(id);
	}

	@Override
	public boolean isCalibrationPending() {
		boolean flag = false;
		// Only variant 1 with subvariants 1 to 4 reports true; subvariant 0 and every other
		// variant give false.
		if (getVariant() == 1) {
			int variant = getSubvariant();
			switch (variant) {
				case 0:
				default:
					flag = false;
					break;

				case 1:
				case 2:
				case 3:
				case 4:
					flag = true;
					break;
			}
		}
		return flag;
	}

	@Override
	public boolean isPaired() {
		return paired;
	}

	@Override
	public void removeUserCodeList(Integer id) {
		sensors.remove(id);
	}

	@Override
	public int type_name() {
		int titleRes;
		switch (getVariant()) {
			case 4:
				titleRes = 2131821630;
				break;
			case 66:
				titleRes = 2131821600;
				break;
			case 97:
				titleRes = 2131821598;
				break;
			default:
				titleRes = 2131821594;
				break;
		}
		return titleRes;
	}

	@Override
	public void removeAccessEntry(Integer id) {
		// Access entries share the code-list map, so this removes under the same key that
		// addAccessEntry stored under, the entry's index.
		removeUserCodeList(id);
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setBusMaster(int value) {
		// Only the id is recorded here. An id that is absent from the map makes getPrimaryDevice
		// return null until a device with that id is added.
		primaryId = value;
	}

	@Override
	public boolean isReady2() {
		return ready2;
	}

	@Override
	public AccessEntry getAccessEntry(Integer id) {
		return getUserCodeList(id);
	}

	@Override
	public void setComMaster(int value) {
		selectedId = value;
	}

	@Override
	public boolean isHeating() {
		return heating;
	}

	@Override
	public void setSensorId(int value) {
		sensorId = value;
	}

	@Override
	public int getLimit() {
		int limit;
		// Only variants 1 and 4 report the stored limit; every other variant reports 8 whatever
		// setLimit stored.
		if (getVariant() == 1 || getVariant() == 4) {
			limit = this.limit;
		} else {
			limit = 8;
		}
		return limit;
	}

	@Override
	public int getFrameDelay() {
		return frameDelay;
	}

	@Override
	public boolean hasExtendedSetup() {
		return getVariant() == 97 || getVariant() == 66;
	}

	@Override
	public int getMaxDuration() {
		return 60;
	}

	@Override
	public void setCloseAngle(int value) {
		closeAngle = value;
	}

	@Override
	public int getMaxPower() {
		return maxPower;
	}

	@Override
	public void setNotify(boolean value) {
		notify = value;
	}

	@Override
	public boolean isSpecialVariant() {
		return getVariant() == 66;
	}

	@Override
	public void setForceRefresh(boolean value) {
		forceRefresh = value;
	}

	@Override
	public void setTiltAngle(int value) {
		tiltAngle = value;
	}

	@Override
	public boolean isSpecialVariantB() {
		return getVariant() == 66;
	}

	@Override
	public int getSettingsCount() {
		return 14;
	}

	@Override
	public int getLightThreshold() {
		return lightThreshold;
	}

	@Override
	public void setUpTime(int value) {
		upTime = value;
	}

	@Override
	public boolean hasSensorFeature() {
		return getVariant() == 97 || getVariant() == 66;
	}

	@Override
	public void addSubDevice(AcsDevice value) {
		// A later device with the same id replaces the earlier one. If several devices claim com
		// or bus master, the last one added decides the id.
		devices.put(value.getId(), value);

		// A device flagged as selected or primary becomes the current one
		if (value.isComMaster()) {
			setComMaster(value.getId());
			value.setComMaster(true);
		}

		if (value.isBusMaster()) {
			setBusMaster(value.getId());
			value.setBusMaster(true);
		}
	}

	@Override
	public boolean hasDeviceType(DeviceType deviceType) {
		boolean flag = false;
		// The scan stops at the first device of the requested type, and an empty map gives false.
		Collection values = devices.values();

		for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
			AcsDevice entry = (AcsDevice)iterator.next();

			if (entry.getType() == deviceType) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public void setDownTime(int i) {
		downTime = i;
	}

	@Override
	public void setBlocked(boolean flag) {
		blocked = flag;
	}

	@Override
	public void addUserCodeList(UserCodeList value) {
		// A second list with the same index replaces the first.
		sensors.put(value.getIndex(), value);
	}

	@Override
	public int getSpeedLimit() {
		return speedLimit;
	}

	@Override
	public int getMaxPosition() {
		return maxPosition;
	}

	@Override
	public void setCalibrated(boolean flag) {
		calibrated = flag;
	}

	@Override
	public void setTravelTime(int i) {
		travelTime = i;
	}

	@Override
	public void addDefaultCode(DefaultCodeEntry value) {
		// The default code is wrapped so that it is stored and found through getUserCodeList like
		// any other code list.
		addUserCodeList(new UserCodeList(value));
	}

	@Override
	public int getMinPosition() {
		return minPosition;
	}

	@Override
	public void setPulse(int i) {
		pulse = i;
	}

	@Override
	public void setTiltDelay(int value) {
		tiltDelay = value;
	}

	@Override
	public void addAccessEntry(AccessEntry entry) {
        // A code list is stored as it is, while any other entry is wrapped in a new UserCodeList.
        // getAccessEntry then returns that wrapper, not the object that was passed in.
        if (entry instanceof UserCodeList) {
            addUserCodeList((UserCodeList) entry);
        } else {
            addUserCodeList(new UserCodeList(entry));
        }
    }

	@Override
	public int getHomePosition() {
		return homePosition;
	}

	@Override
	public boolean supportsPosition() {
		return true;
	}

	@Override
	public void setLedLevel(int value) {
		ledLevel = value;
	}

	@Override
	public boolean isSupportedVariant() {
		// Only variant 1 with subvariant 0 to 4, plus variant 3, are supported. Variants 2, 4, 66
		// and 97 return false here, even though hasRequiredFirmware passes them.
		boolean flag = false;
		switch (getVariant()) {
		case 1:
			switch (getSubvariant()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				flag = true;
				break;

			default:
				break;
			}
			break;

		case 3:
			flag = true;
			break;

		default:
			break;
		}
		return flag;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public void setLocked(boolean flag) {
		locked = flag;
	}

	@Override
	public void setSlatDelay(int i) {
		slatDelay = i;
	}

	@Override
	public boolean hasTiltControl() {
		// By operator precedence this reads as (97 with subvariant bit 1) or 66.
		return getVariant() == 97 && (getSubvariant() & 1) != 0 || getVariant() == 66;
	}

	@Override
	public int getTargetPosition() {
		return targetPosition;
	}

	@Override
	public boolean isSpecialVariantC() {
		return getVariant() == 66;
	}

	@Override
	public void setTimeZoneId(String value) {
		timeZone = value;
	}

	@Override
	public boolean needsLock() {
		return isLocked();
	}

	@Override
	public void clearDevices() {
		devices.clear();
	}

	@Override
	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	public boolean isVariant97() {
		return getVariant() == 97;
	}

	@Override
	public void setTimestamp(long value) {
		timestamp = value;
	}

	@Override
	public void setMaxCount(int value) {
		maxCount = value;
	}

	@Override
	public void setPendingUpdate(boolean flag) {
		pendingUpdate = flag;
	}

	@Override
	public void setSequence(int value) {
		sequence = value;
	}

	@Override
	public boolean isNotSpecialVariant() {
		return getVariant() != 97 && getVariant() != 66;
	}

	@Override
	public int getSensorValue() {
		return sensorValue;
	}

	@Override
	public boolean isForceRefresh() {
		return forceRefresh;
	}

	@Override
	public void setPaired(boolean flag) {
		paired = flag;
	}

	@Override
	public int getOpenAngle() {
		return openAngle;
	}

	@Override
	public void setSlatAngle(int i) {
		slatAngle = i;
	}

	@Override
	public boolean isVariantFourC() {
		return getVariant() == 4;
	}

	@Override
	public AcsDevice getPrimaryDevice() {
		return (AcsDevice)devices.get(primaryId);
	}

	@Override
	public int getStepCount() {
		return stepCount;
	}

	@Override
	public boolean isEnabledBase() {
		return super.isEnabledBase();
	}

	@Override
	public void setLockDelay(int value) {
		lockDelay = value;
	}

	@Override
	public boolean isVariantFourD() {
		return getVariant() == 4;
	}

	@Override
	public int getMasterId() {
		// The value is unboxed from selectedId. Before any com master is added it returns 0, which
		// is indistinguishable from a real device whose id is 0.
		return selectedId;
	}

	@Override
	public int getDelay() {
		return delay;
	}

	@Override
	public boolean isVariantFourE() {
		return getVariant() == 4;
	}

	@Override
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public boolean isNotSimpleVariant() {
		return getVariant() != 2;
	}

	@Override
	public AcsDevice getSubDevice(Integer value) {
		return (AcsDevice)devices.get(value);
	}

	@Override
	public List getSubDevices() {
		// A new ArrayList is built on each call, so changing it leaves the map alone. Its order
		// follows HashMap iteration, not insertion.
		return new ArrayList(devices.values());
	}

	@Override
	public int getBrightness() {
		return brightness;
	}

	@Override
	public void setHeating(boolean flag) {
		heating = flag;
	}

	@Override
	public HashMap getAcsDevices() {
		// The live map is returned, so entries put through it skip the master bookkeeping done in
		// addSubDevice.
		return devices;
	}

	@Override
	public float percentToValue(int percent) {
		// Uses a fixed scale of 100 rather than getMaxDuration's 60: 50 percent with maxPower 80
		// gives 40.0.
		return (float) getMaxPower() * ((float) percent / 100F);
	}

	@Override
	public void setLimit(int i) {
		limit = i;
	}

	@Override
	public void setServiceMode(boolean flag) {
		serviceMode = flag;
	}

	@Override
	public int getSensorId() {
		return sensorId;
	}

	@Override
	public void setCalibrating(boolean flag) {
		calibrating = flag;
	}

	@Override
	public boolean isVariantFive() {
		return getVariant() == 4;
	}

	@Override
	public UserCodeList getUserCodeList(Integer id) {
		// The cast holds only while the map contains UserCodeList values. getUsers exposes the raw
		// map, and any other value stored through it throws ClassCastException here.
		return (UserCodeList)sensors.get(id);
	}

	@Override
	public void setReady2(boolean flag) {
		ready2 = flag;
	}

	@Override
	public void setFrameDelay(int i) {
		frameDelay = i;
	}

	@Override
	public HashMap getUsers() {
		return sensors;
	}

	@Override
	public boolean isNotify() {
		return notify;
	}

	@Override
	public boolean isCalibrated() {
		return calibrated;
	}

	@Override
	public void setMaxPower(int i) {
		maxPower = i;
	}

	@Override
	public void setLightThreshold(int value) {
		// The flag is set before the value is stored. Nothing here clears it, so isVariantFourB
		// stays true once any threshold has been written.
		thresholdSet = true;
		lightThreshold = value;
	}

	@Override
	public boolean isVariantFourF() {
		return getVariant() == 4;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setInvertedFlag(boolean flag) {
		invertedFlag = flag;
	}

	@Override
	public boolean isVariantFourG() {
		return getVariant() == 4;
	}

	@Override
	public boolean isSettingsEnabled() {
		// The answer comes from the preferences store, not from this system's own fields.
		return prefs.isServiceRunning();
	}

	@Override
	public void setMaxPosition(int value) {
		maxPosition = value;
	}

	@Override
	public void setMinPosition(int value) {
		minPosition = value;
	}

	@Override
	public boolean supportsFirmware() {
		return true;
	}

	@Override
	public boolean isVariantFourH() {
		return getVariant() == 4;
	}

	@Override
	public boolean isInverted() {
		return invertedFlag;
	}

	@Override
	public void setHomePosition(int value) {
		homePosition = value;
	}

	@Override
	public boolean supportsMode() {
		return true;
	}

	@Override
	public int getUpTime() {
		return upTime;
	}

	@Override
	public boolean isAutoMode() {
		return autoMode;
	}

	@Override
	public void setSpeed(int i) {
		speed = i;
	}

	@Override
	public boolean supportsSettings() {
		return true;
	}

	@Override
	public int getDownTime() {
		return downTime;
	}

	@Override
	public int getColorRes() {
		return 2131099804;
	}

	@Override
	public void setTargetPosition(int value) {
		targetPosition = value;
	}

	@Override
	public boolean isStandardVariant() {
		// Covers the same set as isBasicVariant: false only for 4, 66 and 97.
		boolean flag = false;
		switch (getVariant()) {
		case 4:
		case 66:
		case 97:
			break;

		default:
			flag = true;
			break;
		}
		return flag;
	}



	@Override
	public boolean isSpecialVariantD() {
		return getVariant() == 66;
	}

	private boolean pendingUpdate;

	private int travelTime;

	private int targetPosition;

	private int currentPosition;

	private int speed;

	private int brightness;

	private int frameDelay;

	private boolean locked;

	private int slatAngle;

	private boolean calibrating;

	private int ledLevel;

	private int sensorValue;

	private int sensorId;

	private boolean invertedFlag;
}
