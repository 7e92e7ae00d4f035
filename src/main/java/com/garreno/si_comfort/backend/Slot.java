/*
 * Lists the credential slots a device can hold. Each slot has a numeric index, a SlotGroup, and
 * string resource ids for a label and a description, where 0 means no description.
 */
package com.garreno.si_comfort.backend;

import com.garreno.si_comfort.R;

/**
 * Declaration order matters because SlotGroup.getSlots builds each group with EnumSet.range
 * between its first and last constants. A group's constants must therefore stay contiguous and in
 * order, and any constant placed between them would join that group's set.
 */
public enum Slot {
    /**
     * The index does not follow the ordinal and steps by ten per group: RFID_TAG_1 has ordinal 4
     * but index 10. Lookups by index must therefore compare getIndex rather than use ordinal().
     */
    FP_FINGER_1(0,
            SlotGroup.FINGERPRINT_GRP,
            R.string.fingerprint,
            R.string.right_thumb),
    FP_FINGER_2(1,
            SlotGroup.FINGERPRINT_GRP,
            R.string.fingerprint,
            R.string.right_index_finger),
    FP_FINGER_3(2,
            SlotGroup.FINGERPRINT_GRP,
            R.string.fingerprint,
            R.string.right_middle_finger),
    FP_FINGER_4(3,
            SlotGroup.FINGERPRINT_GRP,
            R.string.fingerprint,
            R.string.right_little_finger),
    RFID_TAG_1(10,
            SlotGroup.RFID_TAG_GRP,
            R.string.rfid_tag,
            R.string.right_thumb),
    RFID_TAG_2(11,
            SlotGroup.RFID_TAG_GRP,
            R.string.rfid_tag,
            R.string.right_index_finger),
    RFID_TAG_3(12,
            SlotGroup.RFID_TAG_GRP,
            R.string.rfid_tag,
            R.string.right_middle_finger),
    /**
     * A description of 0 makes SlotEntry.toString print the label alone.
     */
    PIN_CODE_1(20,
            SlotGroup.PIN_CODE_GRP,
            R.string.pin_code,
            0),
    BT_DEVICE_1(30,
            SlotGroup.BT_DEVICE_GRP,
            R.string.phone,
            R.string.right_thumb),
    BT_DEVICE_2(31,
            SlotGroup.BT_DEVICE_GRP,
            R.string.phone,
            R.string.right_index_finger),
    BT_DEVICE_3(32,
            SlotGroup.BT_DEVICE_GRP,
            R.string.phone,
            R.string.right_middle_finger),
    BT_CODE_1(40,
            SlotGroup.BT_DEVICE_CODE_GRP,
            R.string.pincode,
            R.string.right_thumb),
    BT_CODE_2(41,
            SlotGroup.BT_DEVICE_CODE_GRP,
            R.string.pincode,
            R.string.right_index_finger),
    BT_CODE_3(42,
            SlotGroup.BT_DEVICE_CODE_GRP,
            R.string.pincode,
            R.string.right_middle_finger),
    BT_TRANSMITTER_1(50,
            SlotGroup.BT_TRANSMITTER_GRP,
            R.string.bluetooth_transmitter_n,
            R.string.right_thumb),
    BT_TRANSMITTER_2(51,
            SlotGroup.BT_TRANSMITTER_GRP,
            R.string.bluetooth_transmitter_n,
            R.string.right_thumb),
    BT_TRANSMITTER_3(52,
            SlotGroup.BT_TRANSMITTER_GRP,
            R.string.bluetooth_transmitter_n,
            R.string.right_thumb),
    APP(60,
            SlotGroup.APP_GRP,
            R.string.app_group,
            0);

    private final SlotGroup group;
    private final int index;
    private final int labelRes;
    private final int descriptionRes;

    public SlotGroup getGroup() {
        return group;
    }

    public int getIndex() {
        return index;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    private Slot(int index, SlotGroup group, int labelRes, int descriptionRes) {
        this.index = index;
        this.group = group;
        this.labelRes = labelRes;
        this.descriptionRes = descriptionRes;
    }
}
