/*
 * Models a relay device whose behaviour flags, icons and title are chosen by its variant code, and
 * keeps per-relay code entries in one HashMap keyed by entry index. getRelayOnCommand and
 * getRelayOffCommand build setDeviceParams requests through DeviceCommands, choosing relais1 or
 * relais2 and a Boolean value according to the variant. Only variant 6 turns on the second-relay,
 * extra-relay and extra-control flags. getLevel replaces the stored level for every variant except
 * 3, and the setters store their values without checks.
 */
package app.device;

import android.content.Context;

import com.garreno.si_comfort.backend.AccessEntry;
import com.garreno.si_comfort.backend.DefaultCodeEntry;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.Device.ConnectionInfo;

import command.DeviceCommands;

import java.util.HashMap;

public class RelayDevice extends Device {
    private boolean relay1On;
    private boolean relay2On;
    private boolean locked;
    private int delay;
    private int level;
    private int minValue;
    private int maxValue;
    private int stepSize;
    private int defaultValue;

    @Override
    public int getExtra() { return extra; }

    private int extra;

    @Override
    public boolean isRelay1On() {
        return relay1On;
    }

    @Override
    public boolean isRelay2On() {
        return relay2On;
    }

    /**
     * Variants 1 to 3 send relais1 set to FALSE, and variant 6 sends relais1 set to TRUE. Every
     * other variant, including 0, 4 and 5, sends relais2 set to TRUE. Example: variant 5 produces
     * a request setting relais2 to TRUE.
     */
    public DeviceCommands.Request getRelayOnCommand() {
        switch (getVariant()) {
            case 1:
            case 2:
            case 3:
                return DeviceCommands.paramCommand("setDeviceParams", "relais1", Boolean.FALSE);
            case 6:
                return DeviceCommands.paramCommand("setDeviceParams", "relais1", Boolean.TRUE);
            default:
                return DeviceCommands.paramCommand("setDeviceParams", "relais2", Boolean.TRUE);
        }
    }

    /**
     * Only variant 6 sends relais2 set to FALSE, and every other variant sends relais1 set to
     * TRUE. For variants 1 to 3, that is the opposite value from the one getRelayOnCommand sends
     * them.
     */
    public DeviceCommands.Request getRelayOffCommand() {
        switch (getVariant()) {
            case 6:
                return DeviceCommands.paramCommand("setDeviceParams", "relais2", Boolean.FALSE);
            default:
                return DeviceCommands.paramCommand("setDeviceParams", "relais1", Boolean.TRUE);
        }
    }

    @Override
    public int getMinValue() {
        return minValue;
    }

    @Override
    public int getMaxValue() {
        return maxValue;
    }

    /**
     * False only for variants 4, 5 and 6. isPulseCapable shares variants 4 and 5 with that set and
     * adds variant 0.
     */
    @Override
    public boolean isMultiState() {
        return !(getVariant() == 5 || getVariant() == 4 || getVariant() == 6);
    }

    @Override
    public boolean isPulseCapable() {
        return getVariant() == 0 || getVariant() == 4 || getVariant() == 5;
    }

    @Override
    public boolean hasSecondRelayOnly() {
        return getVariant() == 6;
    }

    @Override
    public boolean isMode3() {
        return getVariant() == 3;
    }

    @Override
    public boolean isMode6() {
        return getVariant() == 6;
    }

    @Override
    public boolean hasExtraRelay() {
        return getVariant() == 6;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * Variant 3 returns the stored level, and variant 6 returns 3 when the stored level is 3.
     * Every other case returns 8. Example: variant 6 with level 5 gives 8, and variant 0 always
     * gives 8 whatever setLevel stored.
     */
    @Override
    public int getLevel() {
        return (getVariant() == 3) ? level :
                (getVariant() == 6 && level == 3) ? 3 : 8;
    }

    @Override
    public int getStepSize() {
        return stepSize;
    }

    @Override
    public HashMap getEntryMap() {
        return relays;
    }

    @Override
    public boolean hasExtraControl() {
        return getVariant() == 6;
    }

    @Override
    public int getDeviceType() {
        return 10;
    }

    @Override
    public HashMap getCodeEntryMap() {
        return relays;
    }

    /**
     * This is the live map that both getEntryMap and getCodeEntryMap return. Entries are keyed by
     * getIndex, and a duplicate index replaces the older entry.
     */
    private HashMap relays = new HashMap();

    @Override
    public void setRelay1On(boolean relay1On) {
        this.relay1On = relay1On;
    }

    /**
     * Variants 1 to 3 share one icon and variant 4 has its own. Any other variant, including 0, 5
     * and 6, gets the default icon.
     */
    @Override
    public int getIconRes() {
        switch (getVariant()) {
            case 1:
            case 2:
            case 3:
                return 2131230898;
            case 4:
                return 2131230874;
            default:
                return 2131230900;
        }
    }

    /**
     * Uses the same variant grouping as getIconRes, with a parallel set of ids.
     */
    @Override
    public int getImageRes() {
        switch (getVariant()) {
            case 1:
            case 2:
            case 3:
                return 2131230897;
            case 4:
                return 2131230873;
            default:
                return 2131230899;
        }
    }

    @Override
    public boolean isAvailableInMode() {
        return true;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public AccessEntry getAccessEntry(Integer relay) {
        return getRelay(relay);
    }

    @Override
    public boolean hasBattery() {
        return true;
    }

    @Override
    public void setRanges(int minValue, int maxValue, int stepSize, int defaultValue, int extra) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = stepSize;
        this.defaultValue = defaultValue;
        this.extra = extra;
    }

    @Override
    public boolean usesLegacyFirmware() {
        return isLegacyFirmware();
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setRelay2On(boolean relay2On) {
        this.relay2On = relay2On;
    }

    /**
     * Each of variants 1 to 6 has its own title, while variant 0 and any unknown variant share the
     * default title.
     */
    @Override
    public int type_name() {
        switch (getVariant()) {
            case 1:
                return 2131821715;
            case 2:
                return 2131821718;
            case 3:
                return 2131821719;
            case 4:
                return 2131821720;
            case 5:
                return 2131821716;
            case 6:
                return 2131821717;
            default:
                return 2131821714;
        }
    }

    @Override
    public int getColorRes() {
        return 2131099814;
    }

    @Override
    public void removeAccessEntry(Integer relay) {
        relays.remove(relay);
    }

    @Override
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Treated as legacy below software version 1.4.9, the same threshold ChannelDevice uses, and
     * usesLegacyFirmware returns this answer.
     */
    @Override
    public boolean isLegacyFirmware() {
        return !isSoftwareVersionAtLeast("1.4.9");
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void addCodeEntry(DefaultCodeEntry entry) {
        relays.put(entry.getIndex(), entry);
    }

    @Override
    public void addAccessEntry(AccessEntry entry) {
        // Throws ClassCastException if the entry is not a DefaultCodeEntry.
        addCodeEntry((DefaultCodeEntry) entry);
    }

    /**
     * Returns null when no relay has been added under that key.
     */
    public DefaultCodeEntry getRelay(Integer relay) {
        return (DefaultCodeEntry) relays.get(relay);
    }

    public RelayDevice(Context context, String deviceId, String ipAddress, int port, String password, int mode, int option, ConnectionInfo advancedOptions) {
        super(context, deviceId, ipAddress, port, password, mode, option, advancedOptions);
    }

    @Override
    public boolean supportsRelay() {
        return true;
    }

    /**
     * True exactly for variants 3 and 6, so it agrees with isMode3 or isMode6.
     */
    @Override
    public boolean isMotorized() {
        // Variant 3 opens and closes through its relay, variant 6 also gap-vents through relais2.
        return isMode3() || isMode6();
    }
}
