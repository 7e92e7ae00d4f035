/*
 * Holds one user's codes (SlotEntry objects) with a running count per code group, together with
 * flags and the data copied from the user's AccessEntry, and offers static form-input checks.
 * addCode and removeCode keep the counters in step with the list. Each validate method inspects a
 * TextView: on failure it requests focus, sets an error from a string resource and returns false;
 * on success it clears the error and returns true.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserCodeList extends AccessEntry {
    /**
     * Entries count as duplicates by SlotEntry's equals and hashCode, because addCode deduplicates
     * through a HashSet.
     */
    private List codes = new ArrayList();
    /**
     * Each counter changes only in addCode and removeCode. Groups outside the four handled cases
     * are stored but not counted.
     */
    private int fingerprintCount = 0;
    private boolean flag = false;
    private int rfidCount = 0;
    private int pinCount = 0;
    private int btCount = 0;
    private boolean enabled = false;
    private boolean disabled = false;

    public int getFingerprintCount() {
        return fingerprintCount;
    }

    public int getRfidCount() {
        return rfidCount;
    }

    public int getBtCount() {
        return btCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // The user is switched off on the system ("isdisabled"); an active user may use its codes.
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean z) {
        this.disabled = z;
    }

    @Override
    public boolean isActive() {
        return !disabled;
    }

    public boolean isInterval() {
        return getType() == AccessEntry.UserType.INTERVAL;
    }

    public boolean isFlag() {
        return flag;
    }

    public boolean isOneTime() {
        return getType() == AccessEntry.UserType.ONETIME;
    }

    /**
     * Drops every entry whose index matches, not just the first, and decrements the matching group
     * counter for each one removed.
     */
    public void removeCode(Integer num) {
        Iterator it = this.codes.iterator();
        while (it.hasNext()) {
            SlotEntry entry = (SlotEntry) it.next();
            if (entry.getIndex() == num.intValue()) {
                switch (entry.getGroup()) {
                    case FINGERPRINT_GRP:
                        this.fingerprintCount--;
                        break;
                    case PIN_CODE_GRP:
                        this.pinCount--;
                        break;
                    case RFID_TAG_GRP:
                        this.rfidCount--;
                        break;
                    case BT_DEVICE_GRP:
                        this.btCount--;
                        break;
                }
                it.remove();
            }
        }
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public void setFlag(boolean z) {
        this.flag = z;
    }

    public void addCode(SlotEntry code) {
        this.codes.add(code);
        int sizeBefore = this.codes.size();
        // Rebuilding the list through a HashSet removes the duplicate but also leaves the entries
        // in hash order rather than insertion order. The field also receives a new list object
        // each time.
        this.codes = new ArrayList(new HashSet(this.codes));
        // only count the code if it was not already present
        if (sizeBefore == this.codes.size()) {
            switch (code.getGroup()) {
                case FINGERPRINT_GRP:
                    this.fingerprintCount++;
                    return;
                case PIN_CODE_GRP:
                    this.pinCount++;
                    return;
                case RFID_TAG_GRP:
                    this.rfidCount++;
                    return;
                case BT_DEVICE_GRP:
                    this.btCount++;
                    return;
            }
        }
    }

    public SlotEntry findCode(Integer num) {
        for (SlotEntry code : (List<SlotEntry>) this.codes) {
            if (code.getIndex() == num.intValue()) {
                return code;
            }
        }
        return null;
    }

    public Set getCodeIds() {
        HashSet hashSet = new HashSet();
        for (SlotEntry code : (List<SlotEntry>) this.codes) {
            hashSet.add(Integer.valueOf(code.getIndex()));
        }
        return hashSet;
    }

    /**
     * Returns the live internal list. Changes made through it bypass the counters, and after a
     * later addCode it is no longer the list the user holds.
     */
    public List getCodes() {
        return this.codes;
    }

    public int getPinCount() {
        return this.pinCount;
    }

    public UserCodeList(AccessEntry userEntry) {
        super(userEntry.getIndex());
        setName(userEntry.getName());
        setDescription(userEntry.getDescription());
        setStartTime(userEntry.getStartTime());
        setEndTime(userEntry.getEndTime());
        // An access entry keeps the user's "isdisabled" as its active flag.
        setDisabled(userEntry.isActive());
        setType(userEntry.getType());
    }

    public UserCodeList(int i) {
        super(i);
    }

    /**
     * The checks run in order and the first failure decides the message: at least min_length
     * characters, at most 10, digits only, no run of four consecutive ascending or descending
     * digits, and no digit four times in a row. For example, "1234" stops at the run check,
     * "55551" at the repeat check, and "5550" passes. Empty text passes when min_length is 0,
     * because "[0-9]*" matches an empty string.
     */
    public static boolean validatePin(Context context, TextView textView, int min_length) {
        String string;

        if (textView.length() < min_length) {
            textView.requestFocus();
            string = context.getString(2131820871, min_length);
        } else if (textView.length() > 10) {
            textView.requestFocus();
            string = context.getString(2131820870, 10);
        } else if (!textView.getText().toString().matches("[0-9]*")) {
            textView.requestFocus();
            string = context.getString(2131820575);
        } else if (textView.getText().toString().matches("[0-9]*(0123|1234|2345|3456|4567|5678|6789|9876|8765|7654|6543|5432|4321|3210)[0-9]*")) {
            textView.requestFocus();
            string = context.getString(2131820874);
        } else if (!textView.getText().toString().matches("[0-9]*(0000|1111|2222|3333|4444|5555|6666|7777|8888|9999)[0-9]*")) {
            textView.setError(null);
            return true;
        } else {
            textView.requestFocus();
            string = context.getString(2131820873);
        }
        textView.setError(string);
        return false;
    }

    /**
     * Accepts exactly eight characters, all hexadecimal digits in either case.
     */
    public static boolean validateHexCode(Context context, TextView textView) {
        String string;

        if (textView.length() < 8 || textView.length() > 8) {
            textView.requestFocus();
            string = context.getString(2131820792, 8);
        } else if (textView.getText().toString().matches("[a-fA-F0-9]*")) {
            textView.setError(null);
            return true;
        } else {
            textView.requestFocus();
            string = context.getString(2131820791);
        }
        textView.setError(string);
        return false;
    }

    /**
     * Accepts 4 to 32 characters, checking length only.
     */
    public static boolean validateDescription(Context context, TextView textView) {
        String string;

        if (textView.length() < 4) {
            textView.requestFocus();
            string = context.getString(2131820876, 4);
        } else if (textView.length() > 32) {
            textView.requestFocus();
            string = context.getString(2131820875, 32);
        } else {
            textView.setError(null);
            return true;
        }
        textView.setError(string);
        return false;
    }

    /**
     * Accepts 2 to 32 characters, checking length only.
     */
    public static boolean validateName(Context context, TextView textView) {
        String string;

        if (textView.length() < 2) {
            textView.requestFocus();
            string = context.getString(2131820945, 2);
        } else if (textView.length() > 32) {
            textView.requestFocus();
            string = context.getString(2131820944, 32);
        } else {
            textView.setError(null);
            return true;
        }
        textView.setError(string);
        return false;
    }

    /**
     * Fails only when calendar2 lies before calendar. A time in the past merely marks a layout
     * with an error, and the method still returns true.
     */
    public static boolean validateTimeWindow(Context context, TextView textView,
                                             TextInputLayout textInputLayout, TextInputLayout textInputLayout2, Calendar calendar,
                                             Calendar calendar2) {
        String string;

        if (calendar2.before(calendar)) {
            textView.requestFocus();
            string = context.getString(2131821011);
        } else {
            // The reference is the current time minus three minutes. For example, at 10:00 it is
            // 09:57, so 09:58 is not flagged but 09:56 is. before() compares instants, so the time
            // zone does not affect the result. A past calendar2 marks textInputLayout and a past
            // calendar marks textInputLayout2; both can be marked.
            Calendar instance = Calendar.getInstance();
            instance.setTimeZone(calendar2.getTimeZone());
            instance.add(Calendar.MINUTE, -3);
            if (calendar2.before(instance)) {
                textInputLayout.requestFocus();
                textInputLayout.setError(context.getString(2131821012));
            }
            if (calendar.before(instance)) {
                textInputLayout2.requestFocus();
                textInputLayout2.setError(context.getString(2131821012));
            }
            textView.setError(null);
            return true;
        }
        textView.setError(string);
        return false;
    }
}
