/*
 * Turns base64-encoded binary data from a device into readable multi-line text, and also holds a
 * few plain settings (mode, interval, enabled flag, code). Each of the three parse methods decodes
 * its input and reads a ByteBuffer in a fixed field layout. It collects one line per record or
 * field in a list, then joins the list with newline characters into a field that the matching
 * getter returns. Those getters return null until their parse method has run, and each new parse
 * replaces the earlier text. Event and signal labels are fetched as string resources through
 * this.context.
 */
package app.device2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garreno.si_comfort.backend.AcsDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DeviceLog extends AcsDevice {

    /**
     * Defaults to six zeros, and setCode replaces it without any length or format check.
     */
    private String code = "000000";

    private boolean active;

    private boolean enabled;

    /**
     * Stored as given and returned unchanged by getMode; setMode also updates active from it.
     */
    private int mode;

    /**
     * Stored as given by setInterval and returned unchanged by getInterval.
     */
    private int interval;

    private String versionInfo;

    private String eventLog;

    private String logData;

    /**
     * Captured once from the default locale when the object is built, and every date formatter
     * uses it, as does the hex serial line, so a later change of the default locale is not seen.
     */
    private Locale locale = Locale.getDefault();

    public DeviceLog(Context context) {
        super(context);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public void parseLogData(String base64RawData, HashMap timeZoneMap) {
        // This local list shadows the logData field, which is assigned only at the end through
        // this.logData; if a read throws midway, the getter keeps the previous text.
        final ArrayList<String> logData = new ArrayList<>();

        // Formate pro Datum und Zeit
        final DateFormat logDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", locale);
        final DateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy", locale);
        final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss zzzz (z)", locale);

        // Base64-String in ByteBuffer wandeln
        byte[] decodedBytes = Base64.decode(base64RawData, Base64.DEFAULT);
        final ByteBuffer buffer = ByteBuffer.wrap(decodedBytes);
        // Every multi-byte field of a record is read low byte first, and without this call
        // timestamps, codes and ids would come out byte-swapped.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Wenn Byte-Array leer ist, dann ist die Logtabelle auch leer
        if (buffer.array().length == 0) {
            // Empty input yields only this line, with no header.
            logData.add("Keine Einträge");
        } else {
            // The header carries the time of parsing, not of any record. Each record after it
            // takes 11 bytes: a 4-byte timestamp, a 2-byte event code, a 2-byte id, then 3 skipped
            // bytes. If the remaining length is not a multiple of 11, a read throws
            // BufferUnderflowException.
            final Date currentTime = Calendar.getInstance().getTime();
            logData.add(
                    "---------------- Logdaten ZKE von " + dateFormat.format(currentTime) + " um " + timeFormat.format(currentTime) + " ---------------");
            // Leerzeile nach der Überschrift
            logData.add("");

            // Für jede Zeile ...
            while (buffer.hasRemaining()) {
                // Zeit holen
                final long timestamp = buffer.getInt();
                // Event holen
                final short eventCode = buffer.getShort();
                // Parameter zum Event holen
                final short uniqueDeviceId = buffer.getShort();
                // 1 Byte überspringen
                buffer.get();
                // 2 Byte überspringen
                buffer.position(buffer.position() + 2);

                // Zeitzone abhängig von DST
                final TimeZone tz = logDateFormat.getTimeZone();
                // Zeitstempel ab 1.1.2000, daher + 946684800
                final long time = (timestamp + 946684800L) * 1000L;
                // The zone's offset at that instant is subtracted, so formatting in the same zone
                // adds it back and the printed clock time equals the stored seconds read as UTC.
                // For example, raw 86400 gives 946771200000 ms and prints [2000-01-02 00:00:00].
                // Near a daylight-saving switch the two offsets can differ by an hour. getInt
                // sign-extends, so raw values at or above 2^31 land before 2000.
                final long offset = (long) tz.getOffset(time);
                // formatiere die Timestamp [JJJJ-MM-TT HH:MM:SS]
                String outputTime = logDateFormat.format(new Date(time - offset)) + " ";

                String remaining;
                // Codes 16384 to 16402 each pick a resource text, and several share one template
                // resource, differing only in the label and id passed as format arguments. The id
                // is a signed short, so raw values above 32767 print as negative numbers.
                switch (eventCode) {
                    case (short) 16384:
                        remaining = outputTime + this.context.getString(2131820974);
                        break;
                    case (short) 16385:
                        remaining = outputTime + this.context.getString(2131820959, this.context.getString(2131820877), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16386:
                        remaining = outputTime + this.context.getString(2131820959, this.context.getString(2131820656), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16387:
                        remaining = outputTime + this.context.getString(2131820959, this.context.getString(2131820889), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16388:
                        remaining = outputTime + this.context.getString(2131820959, this.context.getString(2131820837), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16389:
                        remaining = outputTime + this.context.getString(2131820959, this.context.getString(2131820795), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16390:
                        remaining = outputTime + this.context.getString(2131820961);
                        break;
                    case (short) 16391:
                        remaining = outputTime + this.context.getString(2131820958, this.context.getString(2131820837), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16392:
                        remaining = outputTime + this.context.getString(2131820958, this.context.getString(2131820795), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16393:
                        remaining = outputTime + this.context.getString(2131820958, this.context.getString(2131820889), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16394:
                        remaining = outputTime + this.context.getString(2131820958, this.context.getString(2131820877), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16395:
                        remaining = outputTime + this.context.getString(2131820958, this.context.getString(2131820656), Integer.toString(uniqueDeviceId));
                        break;
                    case (short) 16396:
                        remaining = outputTime + this.context.getString(2131820956);
                        break;
                    case (short) 16397:
                        remaining = outputTime + this.context.getString(2131820957);
                        break;
                    case (short) 16398:
                        remaining = outputTime + this.context.getString(2131820960, this.context.getString(2131820656));
                        break;
                    case (short) 16399:
                        remaining = outputTime + this.context.getString(2131820960, this.context.getString(2131820889));
                        break;
                    case (short) 16400:
                        remaining = outputTime + this.context.getString(2131820960, this.context.getString(2131820837));
                        break;
                    case (short) 16401:
                        remaining = outputTime + this.context.getString(2131820964);
                        break;
                    case (short) 16402:
                        remaining = outputTime + this.context.getString(2131820963);
                        break;
                    default:
                        // Any other code still produces a line, with the numeric code as the
                        // format argument, so each record adds exactly one line.
                        remaining = outputTime + this.context.getString(2131820987, Integer.toString(eventCode));
                }

                logData.add(remaining);
            }
        }
        // Lines are joined with \n and there is no trailing newline, and the field changes only
        // here, after every record has been read.
        this.logData = TextUtils.join("\n", logData);
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
        // Zero clears active, and any other value, negatives included, sets it.
        active = mode != 0;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Override
    public String getEventLog() {
        return eventLog;
    }

    @Override
    public void parseEventLog(String base64RawData) {
        // Again a local list shadowing the logData field, and only eventLog is assigned, at the
        // end.
        final ArrayList<String> logData = new ArrayList<>();

        // Formate für Datum und Zeit
        final DateFormat logDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", locale);

        // Base64-String in ByteBuffer wandeln
        byte[] decodedBytes = Base64.decode(base64RawData, Base64.DEFAULT);
        final ByteBuffer buffer = ByteBuffer.wrap(decodedBytes);

        // Records are read low byte first. Each is 16 bytes, four 4-byte ints, so a length that is
        // not a multiple of 16 makes a getInt throw BufferUnderflowException, and eventLog then
        // keeps its previous text.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Wenn Byte-Array leer ist, dann ist die Logtabelle auch leer
        if (buffer.array().length == 0) {
            logData.add("Keine Einträge");
        } else {
            // Für jede Zeile ...
            while (buffer.hasRemaining()) {
                // Zeit holen
                final long timestamp = buffer.getInt();
                // Merkmal ID holen
                final int featureId = buffer.getInt();
                // Event Code holen
                final int eventCode = buffer.getInt();
                // Error Type holen
                final int errorType = buffer.getInt();

                // Zeitstempel ab 1.1.2000, daher + 946684800
                String outputTime = logDateFormat.format(new Date((timestamp + 946684800L) * 1000L)) + " ";

                // Unlike parseLogData, no zone offset is subtracted here, so the time prints in
                // the formatter's default zone and the same raw timestamp can show a different
                // clock time than in the log table.
                final String remaining;
                // Codes 4259840 to 4259859 select a resource text. Most also append the feature
                // id, 4259848 appends errorType instead, and 4259845 to 4259847, 4259849 and
                // 4259850 add nothing.
                switch (eventCode) {
                    case 4259840:
                        remaining = outputTime + this.context.getString(2131821028) + " - Merkmal ID " + featureId;
                        break;
                    case 4259841:
                        remaining = outputTime + this.context.getString(2131821030) + " - Merkmal ID " + featureId;
                        break;
                    case 4259842:
                        remaining = outputTime + this.context.getString(2131821032) + " - Merkmal ID " + featureId;
                        break;
                    case 4259843:
                        remaining = outputTime + this.context.getString(2131821034) + " - Merkmal ID " + featureId;
                        break;
                    case 4259844:
                        remaining = outputTime + this.context.getString(2131821036) + " - Merkmal ID " + featureId;
                        break;
                    case 4259845:
                        remaining = outputTime + this.context.getString(2131821038);
                        break;
                    case 4259846:
                        remaining = outputTime + this.context.getString(2131821040);
                        break;
                    case 4259847:
                        remaining = outputTime + this.context.getString(2131821042);
                        break;
                    case 4259848:
                        remaining = outputTime + this.context.getString(2131821044) + " - errorType: " + errorType;
                        break;
                    case 4259849:
                        remaining = outputTime + this.context.getString(2131821046);
                        break;
                    case 4259850:
                        remaining = outputTime + this.context.getString(2131821048);
                        break;
                    case 4259851:
                        remaining = outputTime + this.context.getString(2131821050) + " - Merkmal ID " + featureId;
                        break;
                    case 4259852:
                        remaining = outputTime + this.context.getString(2131821052) + " - Merkmal ID " + featureId;
                        break;
                    case 4259853:
                        remaining = outputTime + this.context.getString(2131821054) + " - Merkmal ID " + featureId;
                        break;
                    case 4259854:
                        remaining = outputTime + this.context.getString(2131821056) + " - Merkmal ID " + featureId;
                        break;
                    case 4259855:
                        remaining = outputTime + this.context.getString(2131821058) + " - Merkmal ID " + featureId;
                        break;
                    case 4259856:
                        remaining = outputTime + this.context.getString(2131821060) + " - Merkmal ID " + featureId;
                        break;
                    case 4259857:
                        remaining = outputTime + this.context.getString(2131821062) + " - Merkmal ID " + featureId;
                        break;
                    case 4259858:
                        remaining = outputTime + this.context.getString(2131821064) + " - Merkmal ID " + featureId;
                        break;
                    case 4259859:
                        remaining = outputTime + this.context.getString(2131821066) + " - Merkmal ID " + featureId;
                        break;
                    default:
                        // Unknown codes get a fixed text, and unlike parseLogData the code value
                        // itself is not printed.
                        remaining = outputTime + "Unbekannter lastFunctionCall";
                }

                logData.add(remaining);
            }
        }
        // Empty input leaves just the single line, because this method writes no header.
        this.eventLog = TextUtils.join("\n", logData);
    }

    @Override
    public String getVersionInfo() {
        return versionInfo;
    }

    @Override
    public void parseVersionInfo(String base64RawData) {
        final ArrayList<String> logData = new ArrayList<>();

        // Formate für Datum und Zeit
        final DateFormat logDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", locale);

        // Base64-String in ByteBuffer wandeln
        byte[] decodedBytes = Base64.decode(base64RawData, Base64.DEFAULT);
        // No order is set on this buffer, so every multi-byte field uses ByteBuffer's default
        // big-endian order, unlike the two log parsers.
        final ByteBuffer buffer = ByteBuffer.wrap(decodedBytes);


        // Wenn Byte-Array leer ist, dann ist die Logtabelle auch leer
        if (buffer.array().length == 0) {
            logData.add("Keine Einträge");
        } else {

            String remaining;

            // Formate für Datum und Zeit
            final DateFormat dateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy", locale);
            final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss zzzz (z)", locale);

            final Date currentTime = Calendar.getInstance().getTime();
            // Like the log table header, this stamps the time of parsing.
            logData.add("---------------- Protokoll ZKE von " + dateFormat.format(currentTime) + " um " + timeFormat.format(currentTime) + " ---------------");

            logData.add("-------------------------  Versionen --------------------------");
            // Variante holen
            final byte variante = buffer.get();
            // The first byte selects the subvariant, and values other than 0, 1 and 2 still
            // produce a line.
            switch (variante) {
                case 0:
                    remaining = "Subvariante: Fingerprint (00)";
                    break;
                case 1:
                    remaining = "Subvariante: Transponder (01)";
                    break;
                case 2:
                    remaining = "Subvariante: Keypad (02)";
                    break;
                default:
                    remaining = "Subvariante: unbekannt";
            }
            logData.add(remaining);

            // Seriennummer (16 Bytes, daher 128 Bit)
            final byte[] snPart1 = new byte[16];
            // Bytes 1 to 16 hold the serial number as text. Every read below follows a fixed
            // layout, so reordering or resizing any read shifts all later fields.
            buffer.get(snPart1, 0, snPart1.length);

            String serialNumber = new String(snPart1, StandardCharsets.UTF_8);

            // Needs at least 16 decoded characters, else substring throws. For "0000123400005678"
            // this gives 00001234_00005678.
            String dezimalSN = serialNumber.substring(0, 8) + "_" + serialNumber.substring(8, 16);
            remaining = "Seriennummer: " + dezimalSN;
            logData.add(remaining);

            // Each half must parse as a decimal int, else NumberFormatException is thrown. The
            // example above prints 0x4D2_0x162E, since %X drops leading zeros.
            remaining = "Seriennummer (Hex): " + String.format(locale, "0x%X_0x%X", Integer.parseInt(serialNumber.substring(0, 8)), Integer.parseInt(serialNumber.substring(8, 16)));
            logData.add(remaining);

            // Applikation-Version holen
            long appVersion = buffer.getLong();
            // The high and low 32-bit words are each printed as eight hex digits with leading
            // zeros, so 0x0105000200000003 prints as 01050002_00000003.
            logData.add("Applikationsversion: " + String.format("%08X", (int) (appVersion >> 32)) + "_" + String.format("%08X", (int) appVersion));

            // Parameterversion holen
            long parameterVersion = buffer.getLong();
            logData.add("Parameterversion: " + String.format("%08X", (int) (parameterVersion >> 32)) + "_" + String.format("%08X", (int) parameterVersion));

            // Bootloaderversion holen
            long bootLoaderVersion = buffer.getLong();
            logData.add("Bootloaderversion: " + String.format("%08X", (int) (bootLoaderVersion >> 32)) + "_" + String.format("%08X", (int) bootLoaderVersion));

            // Hardwareversion holen
            long hardwareVersion = buffer.getLong();
            logData.add("Hardwareversion: " + String.format("%08X", (int) (hardwareVersion >> 32)) + "_" + String.format("%08X", (int) hardwareVersion));

            // ESP-Version nur bei neueren Applikationsversionen (obere 32 Bit)
            if ((int) (appVersion >> 32) >= 17109634) {
                // ESP-Version holen
                long espVersion = buffer.getLong();
                // Read only when the application version's high word, compared as a signed int,
                // reaches the threshold. The same test later decides whether signal entries are
                // read, so the two checks must stay in step.
                logData.add("ESP-Version: " + String.format("%08X", (int) (espVersion >> 32)) + "_" + String.format("%08X", (int) espVersion));
            }

            logData.add("------------------------ Aktuelle Werte -----------------------");

            // Kommunikationsmaster holen
            final byte wifiComMaster = buffer.get();

            // Betriebsdauer in Stunden (Int4)
            long operatingHours = buffer.getInt();
            // The master byte was read just before this, to follow the byte layout, and its text
            // is added only after the WiFi heading. The eight counters are 4-byte ints
            // sign-extended into longs, so raw values at or above 2^31 print as negative.
            logData.add("Betriebsdauer: ca. " + operatingHours + " h");

            // Positive Merkmalserkennungen (Int4)
            long positiveFeatureDetections = buffer.getInt();
            logData.add("Positive Merkmalserkennungen: " + positiveFeatureDetections);

            // Negative Merkmalserkennungen (Int4)
            long negativeFeatureDetections = buffer.getInt();
            logData.add("Negative Merkmalserkennungen: " + negativeFeatureDetections);

            // Positive Keylesserkennungen (Int4)
            long positiveKeylessDetections = buffer.getInt();
            logData.add("Positive Keylesserkennungen: " + positiveKeylessDetections);

            // Negative Keylesserkennungen (Int4)
            long negativeKeylessDetections = buffer.getInt();
            logData.add("Negative Keylesserkennungen: " + negativeKeylessDetections);

            // Anzahl Merkmale (Int4)
            long numberOfFeatures = buffer.getInt();
            logData.add("Anzahl Merkmale: " + numberOfFeatures);

            // Anzahl Keylessgeräte (Int4)
            long numberOfKeylessDevices = buffer.getInt();
            logData.add("Anzahl Keylessgeräte: " + numberOfKeylessDevices);

            // Anzahl Sicherheitsschlüssel (Int4)
            long numberOfSecurityKeys = buffer.getInt();
            logData.add("Anzahl Sicherheitsschlüssel: " + numberOfSecurityKeys);

            logData.add("------------------ Aktuelle WiFi-Einstellungen ----------------");
            // Uses the byte read before the counters, and only 0 and 1 have named states.
            switch (wifiComMaster) {
                case 0:
                    remaining = "Kommunikationsmaster: kein Master (00)";
                    break;
                case 1:
                    remaining = "Kommunikationsmaster: ist Master (01)";
                    break;
                default:
                    remaining = "Kommunikationsmaster: ungültig";
            }
            logData.add(remaining);

            // SSID holen
            final byte[] ssid = new byte[34];
            buffer.get(ssid, 0, ssid.length);
            // All 34 bytes are decoded, so any trailing zero bytes become NUL characters in the
            // line, and the same holds for the 50 server URL bytes below.
            logData.add("SSID: " + new String(ssid, StandardCharsets.UTF_8));

            final byte wifiStateByte = buffer.get();

            String wifiState = null;
            switch (wifiStateByte) {
                case 0:
                    wifiState = "nicht verbunden (00)";
                    break;
                case 1:
                    wifiState = "verbunden (01)";
                    break;
                default:
                    wifiState = "ungültig";
            }
            logData.add("WiFi-Status: " + wifiState);

            // URL des Update-Servers holen
            final byte[] serverURL = new byte[50];
            buffer.get(serverURL, 0, serverURL.length);
            logData.add("Updateserver URL: " + new String(serverURL, StandardCharsets.UTF_8));

            // WLAN-Stärke nur bei neueren Applikationsversionen (obere 32 Bit)
            if ((int) (appVersion >> 32) >= 17109634) {

                // skip until 175 Byte
                buffer.position(175);

                // bis zu 12 Einträge aus Zeitstempel (Int4) und Signalstärke (Byte), Ende bei 0xFFFFFFFF
                boolean isLittleSignalStrength = false;
                // The seek above lands at 175, which is the byte right after the server URL when
                // the ESP field was read: 1+16+40+1+32+34+1+50. Up to 12 entries of 5 bytes each
                // follow, so a full list needs 235 bytes, and a shorter buffer throws
                // BufferUnderflowException.
                for (int i = 1; i < 13; i++) {
                    buffer.position(buffer.position() + 0);
                    final long uniqueId = buffer.getInt();
                    final byte wifiQualityByte = buffer.get();

                    // getInt sign-extends and the literal 0xFFFFFFFF is the int -1, so an all-ones
                    // timestamp matches and ends the list, and its signal byte is read but not
                    // shown.
                    if (uniqueId == 0xFFFFFFFF) {
                        break;
                    }

                    final TimeZone tz = logDateFormat.getTimeZone();
                    final long time = (uniqueId + 946684800L) * 1000L;
                    // Same zone-offset handling as in parseLogData, including the shift near a
                    // daylight-saving switch.
                    final long offset = (long) tz.getOffset(time);

                    // formatiere die Timestamp [JJJJ-MM-TT HH:MM:SS]
                    final String outputTime = logDateFormat.format(new Date(time - offset)) + " ";

                    // mind. -60
                    if (wifiQualityByte >= -60) {
                        // The first matching threshold wins. For example, -70 fails >= -60 and >=
                        // -67, passes >= -78, so it gets the third text and sets the flag; only
                        // values below -67 set it.
                        remaining = outputTime + wifiQualityByte + " " + this.context.getString(2131821024);

                    }
                    // -67 ... -61
                    else if (wifiQualityByte >= -67) {
                        remaining = outputTime + wifiQualityByte + " " + this.context.getString(2131821022);
                    }
                    // -78 ... -68
                    else if (wifiQualityByte >= -78) {
                        remaining = outputTime + wifiQualityByte + " " + this.context.getString(2131821020);
                        isLittleSignalStrength = true;
                    }
                    // -85 ... -79
                    else if (wifiQualityByte >= -85) {
                        remaining = outputTime + wifiQualityByte + " " + this.context.getString(2131821021);
                        isLittleSignalStrength = true;
                    }
                    // kleiner -85
                    else {
                        remaining = outputTime + wifiQualityByte + " " + this.context.getString(2131821023);
                        isLittleSignalStrength = true;
                    }

                    // The heading appears once, before the first real entry. If the first entry is
                    // the terminator, neither the heading nor any entry is written.
                    if (i == 1) {
                        logData.add("WLAN-Stärke (RSSI):");
                    }
                    logData.add(remaining);
                }


                // bei schwachem WLAN-Signal einen Hinweis anhängen
                if (isLittleSignalStrength) {
                    // Appended at most once, after the list, if any entry was below -67.
                    remaining = "WLAN-Signal verstärken - Router versetzen oder Repeater einsetzen";
                    logData.add(remaining);
                }

            }
            // Written whether or not the ESP and signal fields were present, but not for empty
            // input.
            logData.add("----------------------- Protokoll Ende ------------------------");

        }
        // The field is replaced only here, so a failed parse leaves the previous text in place.
        this.versionInfo = TextUtils.join("\n", logData);
    }

    @Override
    public String getLogData() {
        return logData;
    }
}
