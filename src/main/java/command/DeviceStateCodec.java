/*
 * Converts between Base64 device frames and named settings for the device types listed in
 * DeviceType. decodeStatus Base64-decodes a status frame, reads its fields in order from a
 * ByteBuffer according to that type's layout, and returns them as a JSONObject. encodeSettings
 * builds a settings frame whose length depends on the type, fills it with 0xFF, writes only the
 * key/value pairs it is given at fixed offsets, and returns the frame as unwrapped Base64. The two
 * methods share the static extendedFrame flag: the frame length for a DRIVE_CL encode comes from
 * the most recent DRIVE_CL decode, so decoding must happen first.
 */
package command;

import android.util.Base64;

import keyless.ByteUtils;
import com.garreno.si_comfort.backend.DeviceType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
public abstract class DeviceStateCodec {

    // Set while decoding a DRIVE_CL status; selects the frame length used when encoding.
    private static boolean extendedFrame = false;

    /**
     * Reads fields from consecutive offsets in a fixed order, so one skipped read shifts every
     * later field. ByteBuffer defaults to big-endian, so getShort and getInt read the high byte
     * first. A type with no case here returns an empty object. A frame shorter than its layout
     * makes a relative get throw BufferUnderflowException, which is not caught here. Single-byte
     * values are signed Java bytes, so a raw 0xC8 comes out as -56.
     */
    public static JSONObject decodeStatus(String data, DeviceType type) {
        final byte[] decoded = Base64.decode(data, Base64.DEFAULT);
        final ByteBuffer buffer = ByteBuffer.wrap(decoded);
        // These locals are reused by every case, so a value from one field never carries over into
        // another.
        byte booltmp, byte0, byte1;
        int int0;

        JSONObject res = new JSONObject();

        try {
            switch (type) {
                case DRIVE_CL:
                    // DRIVE_CL layout: offset 0 analogios, 1 volume, 2 ds_signal_sounds, then
                    // skipped bytes, 10 ds_speed, 11 ds_tilt_func, 13 ds_auto_lock, then an
                    // optional window_type and finally clamp7level.
                    byte x = buffer.get();
                    res.put("analogios", x==1);
                    x = buffer.get();
                    res.put("volume", x);
                    x = buffer.get();
                    res.put("ds_signal_sounds", x);
                    // Offsets 3 to 5 and the two shorts at 6 to 9 are read and discarded only to
                    // move the position to offset 10.
                    buffer.get();
                    buffer.get();
                    buffer.get();
                    buffer.getShort();
                    buffer.getShort();

                    byte y = buffer.get();
                    res.put("ds_speed", y);
                    x = buffer.get();
                    res.put("ds_tilt_func", x);
                    // Offset 12 is skipped, so ds_auto_lock comes from offset 13.
                    buffer.get();
                    x = buffer.get();
                    res.put("ds_auto_lock", x==1);

                    //Check if we have the longer version of the data frame, which encodes the window type.
                    if (decoded.length > 15) {
                        // encodeSettings reads this flag later to pick a 16-byte DRIVE_CL frame
                        // instead of a 15-byte one. It is a single static value, so the last
                        // DRIVE_CL frame decoded sets it for every later encode. Example: a
                        // 16-byte frame gives window_type from offset 14 and clamp7level from 15;
                        // a 15-byte frame has no window_type and gives clamp7level from 14.
                        extendedFrame = true;
                        x = buffer.get();
                        res.put("window_type", x);
                    } else extendedFrame = false;

                    x = buffer.get();
                    res.put("clamp7level", x==1);
                    break;

                // Layout for all five GENIUS types: 0 analogios, 1 state, 2 daymode, 3 volume, 4
                // clamp4, 5 clamp7mode, 6 clamp7level, 7 clamp1mode, 8 togglefunct, 9 silentmode,
                // 10 impulse, then a 4-byte impulseduration, 15 bytes in all.
                case GENIUS_2_2_A:
                case GENIUS_2_2_B:
                case GENIUS_2_2_12051:
                case GENIUS_2_2_PANIK_B:
                case GENIUS_2_2_PANIK_E:
                    byte0 = buffer.get();
                    res.put("analogios", byte0==1);
                    byte0 = buffer.get();
                    String state;
                    // Only 0, 1 and 2 get a named state; any other value, including a negative
                    // signed byte, is reported as RESET.
                    switch (byte0) {
                        case 0:
                            state = "OPEN";
                            break;
                        case 1:
                            state = "CLOSED_NOT_LOCKED";
                            break;
                        case 2:
                            state = "CLOSED";
                            break;
                        default:
                            state = "RESET";
                            break;
                    }
                    res.put("state", state);

                    booltmp = buffer.get();
                    res.put("daymode", booltmp==1);

                    byte0 = buffer.get();
                    res.put("volume", (int)byte0);

                    booltmp = buffer.get();
                    res.put("clamp4", booltmp==1);

                    byte0 = buffer.get();
                    // The raw byte is reduced by one before it is stored, so raw 1 becomes 0 and
                    // raw 0 becomes -1. encodeSettings writes clamp7mode, clamp1mode and
                    // togglefunct exactly as given, with no matching increment.
                    res.put("clamp7mode", byte0-1);

                    booltmp = buffer.get();
                    res.put("clamp7level", booltmp==1);

                    byte0 = buffer.get();
                    res.put("clamp1mode", byte0-1);

                    byte0 = buffer.get();
                    res.put("togglefunct", byte0-1);

                    byte0 = buffer.get();
                    res.put("silentmode", (int)byte0);

                    booltmp = buffer.get();
                    res.put("impulse", booltmp==1);

                    // Reads offsets 11 to 14 as one big-endian int, so bytes 00 00 01 F4 give 500.
                    int0 = buffer.getInt();
                    res.put("impulseduration", int0);
                    break;

                // Layout for the three reader types: 0 to 2 the LED colour bytes, 3 ledbrightness,
                // 4 issensormode, 5 skipped, 6 isbeepontouch.
                case KEYPAD:
                case RFID_READER:
                case FINGERPRINT_SCANNER:
                    // The colour bytes are collected first and converted to text only after the
                    // remaining fields have been read.
                    byte[] rgb = new byte[3];

                    rgb[0] = buffer.get();
                    rgb[1] = buffer.get();
                    rgb[2] = buffer.get();

                    byte0 = buffer.get();
                    res.put("ledbrightness", (int)byte0);

                    booltmp = buffer.get();
                    res.put("issensormode", booltmp==1);

                    buffer.get();

                    byte0 = buffer.get();
                    res.put("isbeepontouch", (int)byte0);

                    String str = ByteUtils.toHex(rgb);
                    // Spaces are removed from the hex text so that ledcolor is a single unbroken
                    // string. encodeSettings passes the same key back through ByteUtils.fromHex.
                    str = str.replace(" ", "");
                    res.put("ledcolor", str);
                    break;

                // A_OPENER_2_2 layout: 0 analogios, 1 volume, 2 clamp4, 3 impulse, then a 4-byte
                // impulseduration, 8 bytes in all.
                case A_OPENER_2_2:
                    byte0 = buffer.get();
                    res.put("analogios", byte0==1);
                    byte1 = buffer.get();
                    res.put("volume", (int)byte1);
                    byte0 = buffer.get();
                    res.put("clamp4", byte0==1);
                    byte0 = buffer.get();
                    res.put("impulse", byte0==1);

                    // Impulse duration is a big-endian 32-bit value.
                    int0 = (buffer.get() & 0xFF) << 24;
                    // Masking with 0xFF stops a negative byte from sign-extending over the higher
                    // bits. Shifts bind more tightly than the bitwise or, so each byte is shifted
                    // before it is combined. Example: 00 00 01 F4 gives 0 | 0 | 256 | 244 = 500.
                    int0 = int0 | (buffer.get() & 0xFF) << 16;
                    int0 = int0 | (buffer.get() & 0xFF) << 8;
                    int0 = int0 | (buffer.get() & 0xFF);

                    res.put("impulseduration", int0);
                    break;

                case IO_MODULE_2_2:
                    // Any length other than 14 returns the still-empty object instead of throwing,
                    // unlike the other types, which fail on short input.
                    if(decoded.length != 14)
                        return res;

                    // Fourteen single-byte fields in order, offsets 0 to 13, with no gaps.
                    byte0 = buffer.get();
                    res.put("analogios", byte0==1);

                    byte0 = buffer.get();
                    res.put("volume", (int)byte0);

                    byte0 = buffer.get();
                    res.put("relay1mode", (int)byte0);
                    byte0 = buffer.get();
                    res.put("relay2mode", (int)byte0);
                    byte0 = buffer.get();
                    res.put("relay3mode", (int)byte0);
                    byte0 = buffer.get();
                    res.put("testmode", byte0==1);

                    byte0 = buffer.get();
                    // Relay states are stored as raw integers, while encodeSettings writes them as
                    // 2 for true and 1 for false.
                    res.put("relay1state", (int)byte0);
                    byte0 = buffer.get();
                    res.put("relay2state", (int)byte0);
                    byte0 = buffer.get();
                    res.put("relay3state", (int)byte0);

                    byte0 = buffer.get();
                    res.put("activehigh", byte0==1);
                    byte0 = buffer.get();
                    res.put("input1mode", (int)byte0);
                    byte0 = buffer.get();
                    res.put("input2mode", (int)byte0);

                    byte0 = buffer.get();
                    res.put("input1state", (int)byte0);
                    byte0 = buffer.get();
                    res.put("input2state", (int)byte0);
                    break;

                // Layout for all AEROMAT_VT_UPGRADE types: 0 analogios, 1 deviceactive, 15 volume,
                // then 16 to 22 for the LED and control fields. The frame needs at least 23 bytes.
                case AEROMAT_VT_UPGRADE_A1:
                case AEROMAT_VT_UPGRADE_A2:
                case AEROMAT_VT_UPGRADE_Z1:
                case AEROMAT_VT_UPGRADE_Z2:
                case AEROMAT_VT_UPGRADE_A1_Z1:
                case AEROMAT_VT_UPGRADE_WRG:
                case AEROMAT_VT_UPGRADE_WRG_PLUS:
                case AEROMAT_VT_UPGRADE_WRG_D1:
                case AEROMAT_VT_UPGRADE_WRG_D2:
                case AEROMAT_VT_UPGRADE_WRG_D3:
                case AEROMAT_VT_UPGRADE_WRG_PLUS_D1:
                case AEROMAT_VT_UPGRADE_WRG_PLUS_D2:
                case AEROMAT_VT_UPGRADE_WRG_PLUS_D3:
                case AEROMAT_VT_UPGRADE_WRG_A1_D1:
                case AEROMAT_VT_UPGRADE_WRG_A1_D2:
                case AEROMAT_VT_UPGRADE_WRG_A1_D3:
                case AEROMAT_VT_UPGRADE_WRG_Z1_D1:
                case AEROMAT_VT_UPGRADE_WRG_Z1_D2:
                case AEROMAT_VT_UPGRADE_WRG_Z1_D3:
                    byte0 = buffer.get();
                    res.put("analogios", byte0==1);

                    byte0 = buffer.get();
                    res.put("deviceactive", byte0==1);

                    // An absolute get reads offset 15 without moving the position, which is still
                    // 2 after the two relative reads.
                    byte0 = buffer.get(15);
                    res.put("volume", (int)byte0);

                    ((Buffer) buffer).position(16);
                    byte0 = buffer.get();
                    res.put("ledbrightness", (int)byte0);
                    byte0 = buffer.get();
                    res.put("ds_ledtimeout", (int)byte0);

                    byte0 = buffer.get();
                    res.put("ds_lock_control_panel", byte0==1);
                    byte0 = buffer.get();
                    res.put("bathcontroloverruntime", (int) byte0);
                    byte0 = buffer.get();
                    res.put("ds_preheating_register", byte0==1);
                    byte0 = buffer.get();
                    res.put("ds_sensor_warmup", byte0==1);
                    byte0 = buffer.get();
                    res.put("ds_acoustic_error_signal", byte0 == 1);

                    break;

                // AEROPLUS_WRG follows the AEROMAT layout up to offset 19, but offset 20 is
                // filter_runtimer and offset 21 is ds_acoustic_error_signal. Offsets 22 to 72 are
                // ignored.
                case AEROPLUS_WRG:
                    byte0 = buffer.get();
                    res.put("analogios", byte0==1);

                    byte0 = buffer.get();
                    res.put("deviceactive", byte0==1);

                    byte0 = buffer.get(15);
                    res.put("volume", (int)byte0);

                    ((Buffer) buffer).position(16);
                    byte0 = buffer.get();
                    res.put("ledbrightness", (int)byte0);
                    byte0 = buffer.get();
                    res.put("ds_ledtimeout", (int)byte0);

                    byte0 = buffer.get();
                    res.put("ds_lock_control_panel", byte0==1);
                    byte0 = buffer.get();
                    res.put("bathcontroloverruntime", (int) byte0);
                    byte0 = buffer.get();
                    res.put("filter_runtimer", (int)byte0);
                    byte0 = buffer.get();
                    res.put("ds_acoustic_error_signal", byte0 == 1);

                    ((Buffer) buffer).position(73);
                    byte0 = buffer.get();
                    res.put("bathcontrolfanpower", (int)byte0);
                    break;
            }


        } catch (JSONException jsonexception) {
            // A JSON failure is only logged, and the caller receives whatever fields were added
            // before it.
            jsonexception.printStackTrace();
        }

        return res;
    }

    /**
     * params alternate key and value: each even index must be a String and the next entry a
     * Boolean or Integer, depending on the key, or the cast throws ClassCastException. An odd
     * count makes params[pos+1] run past the end of the array. Unknown keys are ignored. A
     * repeated key overwrites the earlier one, because pairs are applied in order. A type with no
     * length case leaves length at 0 and produces an empty frame.
     */
    public static String encodeSettings(DeviceType type, Object... params) {
        int length = 0;
        int pos;

        switch (type) {
            case GENIUS_2_2_A:
            case GENIUS_2_2_B:
            case GENIUS_2_2_12051:
            case GENIUS_2_2_PANIK_B:
            case GENIUS_2_2_PANIK_E:
                length = 17;
                break;

            case KEYPAD:
            case RFID_READER:
            case FINGERPRINT_SCANNER:
                length = 56;
                break;

            case A_OPENER_2_2:
                length = 9;
                break;

            case DRIVE_CL:
                // If no DRIVE_CL frame has been decoded yet, the flag is still false, so the frame
                // is 15 bytes long.
                if (extendedFrame) length = 16;
                else length = 15;
                break;

            case IO_MODULE_2_2:
                length = 13;
                break;

            case AEROMAT_VT_UPGRADE_A1:
            case AEROMAT_VT_UPGRADE_A2:
            case AEROMAT_VT_UPGRADE_Z1:
            case AEROMAT_VT_UPGRADE_Z2:
            case AEROMAT_VT_UPGRADE_A1_Z1:
            case AEROMAT_VT_UPGRADE_WRG:
            case AEROMAT_VT_UPGRADE_WRG_PLUS:
            case AEROMAT_VT_UPGRADE_WRG_D1:
            case AEROMAT_VT_UPGRADE_WRG_D2:
            case AEROMAT_VT_UPGRADE_WRG_D3:
            case AEROMAT_VT_UPGRADE_WRG_PLUS_D1:
            case AEROMAT_VT_UPGRADE_WRG_PLUS_D2:
            case AEROMAT_VT_UPGRADE_WRG_PLUS_D3:
            case AEROMAT_VT_UPGRADE_WRG_A1_D1:
            case AEROMAT_VT_UPGRADE_WRG_A1_D2:
            case AEROMAT_VT_UPGRADE_WRG_A1_D3:
            case AEROMAT_VT_UPGRADE_WRG_Z1_D1:
            case AEROMAT_VT_UPGRADE_WRG_Z1_D2:
            case AEROMAT_VT_UPGRADE_WRG_Z1_D3:
                length = 35;
                break;

            case AEROPLUS_WRG:
                length = 42;
                break;
        }

        byte[] payload = new byte[length];
        // Every byte that no key writes stays 0xFF, so a call with a single pair sets only the
        // byte or bytes belonging to that pair.
        Arrays.fill(payload, (byte)0xFF);

        // Steps by two so that pos always points at a key and pos+1 at its value.
        for (pos = 0; pos < params.length; pos += 2) {
            String key = (String)params[pos];
            Object value = params[pos+1];

            switch (type) {
                case DRIVE_CL:
                    // The DRIVE_CL settings offsets differ from the status layout: volume goes to
                    // 1, ds_signal_sounds to 4, ds_speed to 7, ds_tilt_func to 8, ds_auto_lock to
                    // 10.
                    switch(key) {
                        case "analogios":
                            payload[0] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "volume":
                            payload[1] = ((Integer)value).byteValue();
                            break;

                        case "ds_signal_sounds":
                            payload[4] = ((Integer)value).byteValue();
                            break;

                        case "ds_speed":
                            payload[7] = ((Integer)value).byteValue();
                            break;

                        case "ds_tilt_func":
                            payload[8] = ((Integer)value).byteValue();
                            break;

                        case "window_type":
                            // window_type is always written at 11. In a 15-byte frame
                            // ds_active_level also uses 11, so whichever of the two pairs comes
                            // later in params decides that byte.
                            payload[11] = ((Integer)value).byteValue();
                            break;

                        case "ds_active_level":
                            boolean adsl = (Boolean)value;
                            // The last four DRIVE_CL keys move up by one byte in the longer frame.
                            // With length 15, ds_active_level, teachtraversepath, adjusthallsensor
                            // and defaults go to 11, 12, 13 and 14; with length 16 they go to 12,
                            // 13, 14 and 15.
                            if (length < 16) { payload[11] = (byte)(adsl ? 1 : 0); }
                            else payload[12] = (byte)(adsl ? 1 : 0);
                            break;

                        case "ds_auto_lock":
                            payload[10] = (byte)((Boolean)value ? 1: 0);
                            break;

                        case "defaults":
                            if (length < 16)
                                payload[14] = (byte)((Boolean)value ? 1 : 0);
                            else
                                payload[15] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "adjusthallsensor":
                            boolean ahs = (Boolean)value;
                            if (length < 16) { payload[13] = (byte)(ahs ? 1 : 0); }
                            else payload[14] = (byte)(ahs ? 1 : 0);
                            break;

                        case "teachtraversepath":
                            boolean ttp = (Boolean)value;
                            if (length < 16) { payload[12] = (byte)(ttp ? 1 : 0); }
                            else payload[13] = (byte)(ttp ? 1 : 0);
                            break;
                    }
                    break;

                case GENIUS_2_2_A:
                case GENIUS_2_2_B:
                case GENIUS_2_2_12051:
                case GENIUS_2_2_PANIK_B:
                case GENIUS_2_2_PANIK_E:
                    // The 17-byte GENIUS settings frame uses offsets 0, 3 to 8 and 14 to 16;
                    // offsets 1, 2 and 9 to 13 are never written and stay 0xFF.
                    switch(key) {
                        case "analogios":
                            payload[0] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "volume":
                            // volume goes to offset 3 here as well as in the status layout, but
                            // the later fields are not at their status offsets: clamp7mode, for
                            // example, goes to 4, not 5.
                            payload[3] = ((Integer)value).byteValue();
                            break;

                        case "clamp7mode":
                            payload[4] = ((Integer)value).byteValue();
                            break;

                        case "clamp7level":
                            payload[5] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "clamp1mode":
                            payload[6] = ((Integer)value).byteValue();
                            break;

                        case "togglefunct":
                            payload[7] = ((Integer)value).byteValue();
                            break;

                        case "silentmode":
                            payload[8] = ((Integer)value).byteValue();
                            break;

                        case "adjusthallsensor":
                            payload[15] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "teachtraversepath":
                            payload[14] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "defaults":
                            payload[16] = (byte)((Boolean)value ? 1 : 0);
                            break;
                    }
                    break;

                case A_OPENER_2_2:
                    // Only offsets 0, 2 and 8 of the 9-byte frame can be written; the other bytes
                    // stay 0xFF.
                    switch(key) {
                        case "analogios":
                            payload[0] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "volume":
                            payload[2] = ((Integer)value).byteValue();
                            break;

                        case "defaults":
                            payload[8] = (byte)((Boolean)value ? 1 : 0);
                            break;
                    }
                    break;

                case IO_MODULE_2_2:
                    switch(key) {
                        case "analogios":
                            payload[0] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "volume":
                            payload[1] = ((Integer)value).byteValue();
                            break;

                        case "relay1mode":
                            payload[2] = ((Integer)value).byteValue();
                            break;

                        case "relay2mode":
                            payload[3] = ((Integer)value).byteValue();
                            break;

                        case "relay3mode":
                            payload[4] = ((Integer)value).byteValue();
                            break;

                        case "testmode":
                            payload[5] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "relay1state":
                            // A relay state is written as 2 for true and 1 for false, so these
                            // bytes are never 0 and never keep the 0xFF fill once the key is
                            // given.
                            payload[6] = (byte)((Boolean)value ? 2 : 1);
                            break;

                        case "relay2state":
                            payload[7] = (byte)((Boolean)value ? 2 : 1);
                            break;

                        case "relay3state":
                            payload[8] = (byte)((Boolean)value ? 2 : 1);
                            break;

                        case "activehigh":
                            payload[9] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "input1mode":
                            payload[10] = ((Integer)value).byteValue();
                            break;

                        case "input2mode":
                            payload[11] = ((Integer)value).byteValue();
                            break;

                        case "defaults":
                            payload[12] = (byte)((Boolean)value ? 1 : 0);
                            break;
                    }
                    break;

                case AEROMAT_VT_UPGRADE_A1:
                case AEROMAT_VT_UPGRADE_A2:
                case AEROMAT_VT_UPGRADE_Z1:
                case AEROMAT_VT_UPGRADE_Z2:
                case AEROMAT_VT_UPGRADE_A1_Z1:
                case AEROMAT_VT_UPGRADE_WRG:
                case AEROMAT_VT_UPGRADE_WRG_PLUS:
                case AEROMAT_VT_UPGRADE_WRG_D1:
                case AEROMAT_VT_UPGRADE_WRG_D2:
                case AEROMAT_VT_UPGRADE_WRG_D3:
                case AEROMAT_VT_UPGRADE_WRG_PLUS_D1:
                case AEROMAT_VT_UPGRADE_WRG_PLUS_D2:
                case AEROMAT_VT_UPGRADE_WRG_PLUS_D3:
                case AEROMAT_VT_UPGRADE_WRG_A1_D1:
                case AEROMAT_VT_UPGRADE_WRG_A1_D2:
                case AEROMAT_VT_UPGRADE_WRG_A1_D3:
                case AEROMAT_VT_UPGRADE_WRG_Z1_D1:
                case AEROMAT_VT_UPGRADE_WRG_Z1_D2:
                case AEROMAT_VT_UPGRADE_WRG_Z1_D3:
                    // The 35-byte AEROMAT settings frame uses offset 0 and offsets 7 to 15; the
                    // other bytes always stay 0xFF.
                    switch(key) {
                        case "analogios":
                            payload[0] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "volume":
                            payload[7] = ((Integer)value).byteValue();
                            break;

                        case "ledbrightness":
                            payload[8] = ((Integer)value).byteValue();
                            break;

                        case "ds_ledtimeout":
                            payload[9] = ((Integer)value).byteValue();
                            break;

                        case "ds_lock_control_panel":
                            payload[10] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "bathcontroloverruntime":
                            payload[11] = ((Integer) value).byteValue();
                            break;

                        case "ds_preheating_register":
                            payload[12] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "ds_sensor_warmup":
                            payload[13] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "defaults":
                            payload[14] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "ds_acoustic_error_signal":
                            payload[15] = (byte)((Boolean)value ? 1 : 0);
                            break;
                    }
                    break;

                case AEROPLUS_WRG:
                    // The 42-byte AEROPLUS_WRG frame is shifted one byte later than the AEROMAT
                    // frame for volume up to bathcontroloverruntime, from 8 to 12, and shares
                    // offsets 14 and 15 with it. Offset 34 holds bathcontrolfanpower.
                    switch(key) {
                        case "analogios":
                            payload[0] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "volume":
                            payload[8] = ((Integer)value).byteValue();
                            break;

                        case "ledbrightness":
                            payload[9] = ((Integer)value).byteValue();
                            break;

                        case "ds_ledtimeout":
                            payload[10] = ((Integer)value).byteValue();
                            break;

                        case "ds_lock_control_panel":
                            payload[11] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "bathcontroloverruntime":
                            payload[12] = ((Integer)value).byteValue();
                            break;

                        case "filter_runtimer":
                            payload[13] = ((Integer)value).byteValue();
                            break;

                        case "defaults":
                            payload[14] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "ds_acoustic_error_signal":
                            payload[15] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "bathcontrolfanpower":
                            payload[34] = ((Integer)value).byteValue();
                            break;
                    }
                    break;

                case KEYPAD:
                case RFID_READER:
                case FINGERPRINT_SCANNER:
                    switch(key) {
                        case "ledcolor":
                            // Colour text must decode to at least three bytes or the rgb reads
                            // throw ArrayIndexOutOfBoundsException; any extra bytes are ignored.
                            byte[] rgb = ByteUtils.fromHex((String)value);
                            // Offset 0 is set to 1 whenever a colour is supplied, and offset 4
                            // plays the same part for brightness. When that key is absent, the
                            // byte keeps the 0xFF fill.
                            payload[0] = 1;
                            payload[1] = rgb[0];
                            payload[2] = rgb[1];
                            payload[3] = rgb[2];
                            break;

                        case "ledbrightness":
                            payload[4] = 1;
                            payload[5] = ((Integer)value).byteValue();
                            break;

                        case "issensormode":
                            payload[6] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "issoundon":
                            // issoundon and iskeylessenabled can be encoded, but decodeStatus does
                            // not report them. Only offsets 0 to 9 of this 56-byte frame are ever
                            // written.
                            payload[7] = (byte)((Boolean)value ? 1 : 0);
                            break;

                        case "isbeepontouch":
                            payload[8] = ((Integer)value).byteValue();
                            break;

                        case "iskeylessenabled":
                            payload[9] = (byte)((Boolean)value ? 1 : 0);
                            break;
                    }
            }
        }

        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

}
