/*
 * Answers device commands in-process: the constructor builds a fixed list of device configs, and
 * sendJson turns each JSON command into a reply that it passes to sendState, which applies it to
 * the device through applyDeviceJson. Open and close requests echo MOVING at once and schedule the
 * final state 4 seconds later on getScheduler(), via DelayedStateTask or an inline Runnable; the
 * single pendingFuture field lets a later request or a stop cancel it. applyDeviceJson also runs
 * per-device countdowns kept in userData and edits timer lists, and those countdowns call sendJson
 * again. stopSync hands the list to addDevice.
 */
package com.garreno.si_comfort.backend;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.R;

import app.device.AwningDrive;
import app.device.BasicDeviceConfig;
import app.device.ChannelDevice;
import app.device.CompactDeviceConfig;
import app.device.DeviceChain;
import app.device.DeviceConfig;
import app.device.EnOceanDevice;
import app.device.EnOceanSensor;
import app.device.GroupDevice;
import app.device.ListHistoryDevice;
import app.device.RelayDevice;
import app.device.RollerDrive;
import app.device.SortedHistoryDevice;
import app.device.VenetianBlindDrive;
import command.DeviceCommands;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoBackend extends DeviceManager {

    /**
     * Future of the pending final open/close state. It is one field for the whole backend, not one
     * per device, so a new openclose or stop request on any device cancels whatever final state
     * was still waiting, even one scheduled for another device. It is set to null when cancelled;
     * after the task has run, the finished future stays here, and cancelling it then has no
     * effect.
     */
    private ScheduledFuture pendingFuture;
    /**
     * Raw list of the top-level configs, filled once by createDemoDevices in insertion order and
     * read only by stopSync, which passes each entry to addDevice.
     */
    private final List devices2 = new ArrayList();
    private boolean active = true;
    /**
     * Boxed counter that numbers the configs: each block reads it for the id and address text and
     * bumps it after adding the config, so the first config is DEMO_001 and the chain built last
     * is DEMO_023.
     */
    private Integer demoCounter = 1;
    private final String hardwareVersion;
    private final String softwareVersion;
    private final String bootloaderVersion;
    private final String macAddress;
    private final int variant;
    private final int productId;

    /**
     * Builds the configs and appends the top-level ones to devices2. Most blocks follow the same
     * order: construct with the current demoCounter, set names from string resources, set
     * versions, reachability and type-specific fields, attach sub devices or access entries, add
     * to devices2, then increment the counter. Several objects, such as the three UserCodeList
     * instances and acsDevice6 to acsDevice8, are created once and passed to more than one config,
     * so an edit made through one config may show up on the others.
     */
    private void createDemoDevices() {
        // create the demo devices
        Device.ConnectionInfo deviceOptions = new Device.ConnectionInfo();
        // This single ConnectionInfo, with secure and remote set, is passed to every config
        // constructed with a DEMO_ id below; the history devices and the EnOceanSensor use a
        // constructor without it.
        deviceOptions.secure = true;
        deviceOptions.remote = true;
        // String.format with %03d pads the counter to three digits, so a counter of 1 gives
        // DEMO_001 and 12 gives DEMO_012; the same counter, turned into text with toString, ends
        // the address string, and every config with a DEMO_ id uses port 443.
        Device deviceConfig = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 4, deviceOptions);
        deviceConfig.setSubvariant(0);
        deviceConfig.setName(getContext().getString(R.string.demo_device_1_name));
        deviceConfig.setPlace(getContext().getString(R.string.demo_device_1_place));
        deviceConfig.setFloor(getContext().getString(R.string.demo_device_1_floor));
        deviceConfig.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig.setReachable(true);
        deviceConfig.setAvailable(true);
        deviceConfig.setSoftwareVersion("1.0");
        deviceConfig.setHardwareVersion("1.2");
        deviceConfig.setSignalQuality(10);
        deviceConfig.setMaintenance(false);
        deviceConfig.setLevel(14);
        deviceConfig.setGroupId(1);
        // Sub devices are built through the AcsDevice.create factory with a DeviceType and
        // attached with addSubDevice; within one config their ids differ, as with 9 and 0 here,
        // while the same ids repeat across configs.
        AcsDevice acsDevice = AcsDevice.create(getContext(), DeviceType.IO_MODULE_2_2_SMART);
        acsDevice.setId(9);
        acsDevice.setName("Master (IO Module)");
        acsDevice.setSoftwareVersion("10203040");
        acsDevice.setSoftwareRevision("10101010");
        acsDevice.setSerialNumber("10101010");
        acsDevice.setSerialNumber("f31424");
        acsDevice.setVolume(4);
        acsDevice.setDisabled(false);
        acsDevice.setChannel1Mode(1);
        acsDevice.setChannel2Mode(0);
        acsDevice.setChannel3Mode(1);
        acsDevice.setChannel4Mode(0);
        acsDevice.setChannel5Mode(1);
        deviceConfig.addSubDevice(acsDevice);
        AcsDevice acsDevice2 = AcsDevice.create(getContext(), DeviceType.DRIVE_CL);
        acsDevice2.setId(0);
        acsDevice2.setName("Fensterantrieb DRIVE CL");
        acsDevice2.setSoftwareVersion("10203040");
        acsDevice2.setSoftwareRevision("10101010");
        acsDevice2.setSerialNumber("10101010");
        acsDevice2.setSerialNumber("f31425");
        acsDevice2.setVolume(2);
        acsDevice2.setSignalSounds(1);
        acsDevice2.setInverted(false);
        acsDevice2.setSpeed(1);
        acsDevice2.setTiltFunc(1);
        acsDevice2.setClamp7Level(false);
        deviceConfig.addSubDevice(acsDevice2);

        this.devices2.add(deviceConfig);
        // The counter moves on only after the config is stored, so the id and address read at
        // construction match, and the next block starts from a fresh number.
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig2 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 97, deviceOptions);
        deviceConfig2.setSubvariant(103);
        deviceConfig2.setName(getContext().getString(R.string.demo_device_12_name));
        deviceConfig2.setPlace(getContext().getString(R.string.demo_device_12_place));
        deviceConfig2.setFloor(getContext().getString(R.string.demo_device_12_floor));
        deviceConfig2.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig2.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig2.setReachable(true);
        deviceConfig2.setAvailable(false);
        deviceConfig2.setSoftwareVersion("1.3.2");
        deviceConfig2.setHardwareVersion("1.0.2");
        deviceConfig2.setMotorRunTime(60);
        deviceConfig2.setUpperLimit(100);
        deviceConfig2.setLowerLimit(60);
        deviceConfig2.setRangeA(33);
        deviceConfig2.setRadioChannel(22);
        deviceConfig2.setHeartbeat(10);
        deviceConfig2.setAlarmThreshold(47);
        deviceConfig2.setLightLevel(81);
        deviceConfig2.setCapacity(2);
        AcsDevice acsDevice3 = AcsDevice.create(getContext(), DeviceType.AEROMAT_VT_UPGRADE_WRG);
        acsDevice3.setId(0);
        acsDevice3.setName(getContext().getString(R.string.demo_device_12_name));
        acsDevice3.setSoftwareVersion("1.0.2");
        acsDevice3.setSoftwareRevision("1.3.2");
        acsDevice3.setSerialNumber("10101010");
        acsDevice3.setSerialNumber("be123456");
        acsDevice3.setVolume(4);
        acsDevice3.setAnalogIos(false);
        deviceConfig2.addSubDevice(acsDevice3);
        this.devices2.add(deviceConfig2);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig3 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 66, deviceOptions);
        deviceConfig3.setSubvariant(66);
        deviceConfig3.setName(getContext().getString(R.string.demo_device_19_name));
        deviceConfig3.setPlace(getContext().getString(R.string.demo_device_12_place));
        deviceConfig3.setFloor(getContext().getString(R.string.demo_device_12_floor));
        deviceConfig3.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig3.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig3.setReachable(true);
        deviceConfig3.setAvailable(true);
        deviceConfig3.setSoftwareVersion("1.3.2");
        deviceConfig3.setHardwareVersion("1.0.2");
        deviceConfig3.setMotorRunTime(60);
        deviceConfig3.setUpperLimit(100);
        deviceConfig3.setLowerLimit(60);
        deviceConfig3.setChannelCount(2);
        deviceConfig3.setAutoCalibrate(true);
        deviceConfig3.setCalibrationMode(1);
        deviceConfig3.setTimeout(60);
        deviceConfig3.setAlarmEnabled(false);
        deviceConfig3.setStartHour(5);
        deviceConfig3.setStartMinute(45);
        deviceConfig3.setEndHour(7);
        deviceConfig3.setEndMinute(0);
        deviceConfig3.setRangeA(33);
        deviceConfig3.setRadioChannel(22);
        deviceConfig3.setHeartbeat(10);
        deviceConfig3.setAlarmThreshold(47);
        deviceConfig3.setLightLevel(81);
        deviceConfig3.setCapacity(1);
        AcsDevice acsDevice4 = AcsDevice.create(getContext(), DeviceType.AEROPLUS_WRG);
        acsDevice4.setId(0);
        acsDevice4.setName("Wrg");
        acsDevice4.setSoftwareVersion("1.0.2");
        acsDevice4.setSoftwareRevision("1.3.2");
        acsDevice4.setSerialNumber("10101010");
        acsDevice4.setSerialNumber("be123456");
        acsDevice4.setVolume(4);
        acsDevice4.setLedBrightness(1);
        acsDevice4.setAnalogIos(false);
        deviceConfig3.addSubDevice(acsDevice4);

        this.devices2.add(deviceConfig3);
        this.demoCounter = this.demoCounter + 1;

        // GENIUS B
        Device deviceConfig4 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 1, deviceOptions);
        deviceConfig4.setSubvariant(1);
        deviceConfig4.setName(getContext().getString(R.string.demo_device_2_name) + " (GENIUS B)");
        deviceConfig4.setPlace(getContext().getString(R.string.demo_device_2_place));
        deviceConfig4.setFloor(getContext().getString(R.string.demo_device_2_floor));
        deviceConfig4.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig4.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig4.setReachable(true);
        deviceConfig4.setAvailable(true);
        deviceConfig4.setSoftwareVersion("1.3.2");
        deviceConfig4.setHardwareVersion("1.0.2");
        deviceConfig4.setLevel(2);
        deviceConfig4.setLocked(true);
        deviceConfig4.setMode(1);
        deviceConfig4.setPinEnabled(false);
        deviceConfig4.setUsername("Max Mustermann");
        deviceConfig4.setTimeZoneId("CET-1CEST,M3.5.0/2,M10.5.0/3");
        deviceConfig4.setTimestamp(1580605340L);
        deviceConfig4.setRetries(4);
        // The three UserCodeList objects built here, with ids 0, 1 and 2, each collect SlotEntry
        // codes; they are added to this config and passed again, unchanged, to deviceConfig5,
        // deviceConfig6 and deviceConfig8.
        UserCodeList pinUserCodeList = new UserCodeList(0);
        pinUserCodeList.setType(AccessEntry.UserType.ADMIN);
        pinUserCodeList.setEnabled(true);
        pinUserCodeList.setName("Max Mustermann");
        pinUserCodeList.setDescription("1234");
        pinUserCodeList.setFlag(false);
        // SlotEntry takes the context, a slot number and a Slot constant; no slot number repeats
        // across the three lists, which use 0 to 5, 11 to 17 and 18 to 22.
        pinUserCodeList.addCode(new SlotEntry(getContext(), 0, Slot.FP_FINGER_1));
        pinUserCodeList.addCode(new SlotEntry(getContext(), 1, Slot.FP_FINGER_2));
        pinUserCodeList.addCode(new SlotEntry(getContext(), 3, Slot.RFID_TAG_1));
        pinUserCodeList.addCode(new SlotEntry(getContext(), 4, Slot.PIN_CODE_1));
        pinUserCodeList.addCode(new SlotEntry(getContext(), 5, Slot.APP));
        deviceConfig4.addUserCodeList(pinUserCodeList);
        UserCodeList pinUserCodeList2 = new UserCodeList(1);
        pinUserCodeList2.setType(AccessEntry.UserType.USER);
        pinUserCodeList2.setName("Sabine Leutheusser-Schnarrenberg");
        pinUserCodeList2.setDescription("1234567887654321");
        pinUserCodeList2.setFlag(false);
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 11, Slot.FP_FINGER_1));
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 12, Slot.FP_FINGER_2));
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 13, Slot.FP_FINGER_3));
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 14, Slot.RFID_TAG_2));
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 15, Slot.RFID_TAG_3));
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 16, Slot.APP));
        pinUserCodeList2.addCode(new SlotEntry(getContext(), 17, Slot.PIN_CODE_1));
        deviceConfig4.addUserCodeList(pinUserCodeList2);
        UserCodeList pinUserCodeList3 = new UserCodeList(2);
        pinUserCodeList3.setName("Horst Schlemmer");
        pinUserCodeList3.setDescription("1234567887654321");
        pinUserCodeList3.setFlag(false);
        pinUserCodeList3.addCode(new SlotEntry(getContext(), 18, Slot.FP_FINGER_1));
        pinUserCodeList3.addCode(new SlotEntry(getContext(), 19, Slot.FP_FINGER_2));
        pinUserCodeList3.addCode(new SlotEntry(getContext(), 20, Slot.RFID_TAG_2));
        pinUserCodeList3.addCode(new SlotEntry(getContext(), 21, Slot.APP));
        pinUserCodeList3.addCode(new SlotEntry(getContext(), 22, Slot.PIN_CODE_1));
        pinUserCodeList3.setType(AccessEntry.UserType.ONETIME);
        deviceConfig4.addUserCodeList(pinUserCodeList3);
        AcsDevice acsDevice5 = AcsDevice.create(getContext(), DeviceType.GENIUS_2_2_B);
        acsDevice5.setId(0);
        acsDevice5.setName("Master (GENIUS B)");
        acsDevice5.setSoftwareVersion("1.0.2");
        acsDevice5.setSoftwareRevision("1.3.2");
        acsDevice5.setSerialNumber("10101010");
        acsDevice5.setSerialNumber("be123456");
        acsDevice5.setVolume(4);
        acsDevice5.setDisabled(false);
        acsDevice5.setClamp7Mode(1);
        acsDevice5.setPaired(true);
        acsDevice5.setLevel(2);
        acsDevice5.setClamp7Level(true);
        acsDevice5.setAnalogIos(false);
        acsDevice5.setSilentMode(1);
        deviceConfig4.addSubDevice(acsDevice5);
        // acsDevice6, acsDevice7 and acsDevice8, with ids 1, 3 and 5, are created once here and
        // passed again to deviceConfig5, deviceConfig6 and deviceConfig8, each time beside that
        // config's own master sub device with id 0.
        AcsDevice acsDevice6 = AcsDevice.create(getContext(), DeviceType.FINGERPRINT_SCANNER);
        acsDevice6.setId(1);
        acsDevice6.setSerialNumber("-1106173389");
        acsDevice6.setName("Innen");
        acsDevice6.setSoftwareVersion("1.3.2");
        acsDevice6.setSoftwareRevision("1.0.2");
        acsDevice6.setSerialNumber("10101010");
        acsDevice6.setArmed(false);
        acsDevice6.setBeepOnTouch(0);
        acsDevice6.setLedColor("ff0000");
        acsDevice6.setTimeout(13);
        deviceConfig4.addSubDevice(acsDevice6);
        AcsDevice acsDevice7 = AcsDevice.create(getContext(), DeviceType.KEYPAD);
        acsDevice7.setId(3);
        acsDevice7.setSerialNumber("-1102817946");
        acsDevice7.setName("Innen");
        acsDevice7.setSoftwareVersion("1.3.2");
        acsDevice7.setSoftwareRevision("1.0.2");
        acsDevice7.setSerialNumber("10101010");
        acsDevice7.setArmed(true);
        acsDevice7.setBeepOnTouch(0);
        acsDevice7.setLedColor("00ff00");
        acsDevice7.setTimeout(100);
        acsDevice7.setSoundOn(true);
        deviceConfig4.addSubDevice(acsDevice7);
        AcsDevice acsDevice8 = AcsDevice.create(getContext(), DeviceType.RFID_READER);
        acsDevice8.setId(5);
        acsDevice8.setSerialNumber("-1105054908");
        acsDevice8.setName("Innen");
        acsDevice8.setSoftwareVersion("1.3.2");
        acsDevice8.setSoftwareRevision("1.0.2");
        acsDevice8.setSerialNumber("10101010");
        acsDevice8.setArmed(false);
        acsDevice8.setBeepOnTouch(2);
        acsDevice8.setLedColor("0000ff");
        acsDevice8.setTimeout(0);
        deviceConfig4.addSubDevice(acsDevice8);

        this.devices2.add(deviceConfig4);
        this.demoCounter = this.demoCounter + 1;

        // GENIUS A
        Device deviceConfig5 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 1, deviceOptions);
        deviceConfig5.setSubvariant(0);
        deviceConfig5.setName(getContext().getString(R.string.demo_device_2_name) + " (GENIUS A)");
        deviceConfig5.setPlace(getContext().getString(R.string.demo_device_2_place));
        deviceConfig5.setFloor(getContext().getString(R.string.demo_device_2_floor));
        deviceConfig5.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig5.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig5.setReachable(true);
        deviceConfig5.setAvailable(true);
        deviceConfig5.setSoftwareVersion("1.3.2");
        deviceConfig5.setHardwareVersion("1.0.2");
        deviceConfig5.setLevel(2);
        deviceConfig5.setLocked(true);
        deviceConfig5.setMode(1);
        deviceConfig5.setUsername("Max Mustermann");
        deviceConfig5.setTimeZoneId("CET-1CEST,M3.5.0/2,M10.5.0/3");
        deviceConfig5.setTimestamp(1580605340L);
        deviceConfig5.setRetries(4);
        // These lines pass the same three UserCodeList instances that were built for
        // deviceConfig4.
        deviceConfig5.addUserCodeList(pinUserCodeList);
        deviceConfig5.addUserCodeList(pinUserCodeList2);
        deviceConfig5.addUserCodeList(pinUserCodeList3);
        AcsDevice acsDevice9 = AcsDevice.create(getContext(), DeviceType.GENIUS_2_2_A);
        acsDevice9.setId(0);
        acsDevice9.setName("Master (GENIUS A)");
        acsDevice9.setSoftwareVersion("1.0.2");
        acsDevice9.setSoftwareRevision("1.3.2");
        acsDevice9.setSerialNumber("10101010");
        acsDevice9.setSerialNumber("be123456");
        acsDevice9.setVolume(4);
        acsDevice9.setDisabled(false);
        acsDevice9.setClamp1Mode(1);
        acsDevice9.setAnalogIos(false);
        acsDevice9.setSilentMode(1);
        deviceConfig5.addSubDevice(acsDevice9);
        deviceConfig5.addSubDevice(acsDevice6);
        deviceConfig5.addSubDevice(acsDevice7);
        deviceConfig5.addSubDevice(acsDevice8);

        this.devices2.add(deviceConfig5);
        this.demoCounter = this.demoCounter + 1;

        // IO module
        Device deviceConfig6 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 2, deviceOptions);
        deviceConfig6.setSubvariant(0);
        deviceConfig6.setName(getContext().getString(R.string.demo_device_3_name) + " (IO-Modul)");
        deviceConfig6.setPlace(getContext().getString(R.string.demo_device_2_place));
        deviceConfig6.setFloor(getContext().getString(R.string.demo_device_2_floor));
        deviceConfig6.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig6.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig6.setReachable(true);
        deviceConfig6.setAvailable(true);
        deviceConfig6.setSoftwareVersion("1.3.2");
        deviceConfig6.setHardwareVersion("1.0.2");
        deviceConfig6.setLevel(2);
        deviceConfig6.setUsername("Max Mustermann");
        deviceConfig6.setTimeZoneId("CET-1CEST,M3.5.0/2,M10.5.0/3");
        deviceConfig6.setTimestamp(1580605340L);
        deviceConfig6.setRetries(4);
        deviceConfig6.addUserCodeList(pinUserCodeList);
        deviceConfig6.addUserCodeList(pinUserCodeList2);
        deviceConfig6.addUserCodeList(pinUserCodeList3);
        AcsDevice acsDeviceIo1 = AcsDevice.create(getContext(), DeviceType.IO_MODULE_2_2);
        acsDeviceIo1.setId(0);
        acsDeviceIo1.setName("Master (IO-Modul)");
        acsDeviceIo1.setSoftwareVersion("1.0.2");
        acsDeviceIo1.setSoftwareRevision("1.3.2");
        acsDeviceIo1.setSerialNumber("10101010");
        acsDeviceIo1.setSerialNumber("be123456");
        acsDeviceIo1.setVolume(4);
        acsDeviceIo1.setDisabled(false);
        acsDeviceIo1.setTestMode(false);
        acsDeviceIo1.setChannel1Mode(1);
        acsDeviceIo1.setChannel2Mode(0);
        acsDeviceIo1.setChannel3Mode(1);
        acsDeviceIo1.setChannel4Mode(0);
        acsDeviceIo1.setChannel5Mode(1);
        acsDeviceIo1.setAnalogIos(false);
        acsDeviceIo1.setSilentMode(1);
        deviceConfig6.addSubDevice(acsDeviceIo1);
        deviceConfig6.addSubDevice(acsDevice6);
        deviceConfig6.addSubDevice(acsDevice7);
        deviceConfig6.addSubDevice(acsDevice8);

        this.devices2.add(deviceConfig6);
        this.demoCounter = this.demoCounter + 1;

        // IO module Smart
        Device deviceConfig7 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 2, deviceOptions);
        deviceConfig7.setSubvariant(1);
        deviceConfig7.setName(getContext().getString(R.string.demo_device_2_name) + " (IO-Modul Smart)");
        deviceConfig7.setPlace(getContext().getString(R.string.demo_device_2_place));
        deviceConfig7.setFloor(getContext().getString(R.string.demo_device_2_floor));
        // This config's address is set to a fixed string with port 443 instead of one built from
        // demoCounter, so its id still advances with the counter while its address does not;
        // deviceConfig8 does the same.
        deviceConfig7.setAddress("0.0.0.0", 443);
        deviceConfig7.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig7.setReachable(true);
        deviceConfig7.setAvailable(true);
        deviceConfig7.setSoftwareVersion("1.0");
        deviceConfig7.setHardwareVersion("1.2");
        deviceConfig7.setUsername("Administrator");
        deviceConfig7.setTimeZoneId("CET-1CEST,M3.5.0/2,M10.5.0/3");
        deviceConfig7.setTimestamp(1580605340L);
        deviceConfig7.setRetries(4);
        deviceConfig7.setGroupId(1);
        // Instead of UserCodeList objects, this config gets one DefaultCodeEntry with id 0 and the
        // ADMIN type through addAccessEntry.
        final DefaultCodeEntry codeEntry1 = new DefaultCodeEntry(0);
        codeEntry1.setType(AccessEntry.UserType.ADMIN);
        codeEntry1.setName("Administrator");
        codeEntry1.setDescription("1234");
        deviceConfig7.addAccessEntry(codeEntry1);

        AcsDevice acsDeviceIo2 = AcsDevice.create(getContext(), DeviceType.IO_MODULE_2_2_SMART);
        acsDeviceIo2.setId(9);
        acsDeviceIo2.setName("Master IO-Modul Smart");
        acsDeviceIo2.setSoftwareVersion("1.0.2");
        acsDeviceIo2.setSoftwareRevision("1.3.2 (1.2.3)");
        acsDeviceIo2.setSerialNumber("10101010");
        acsDeviceIo2.setSerialNumber("be123456");
        acsDeviceIo2.setVolume(4);
        acsDeviceIo2.setDisabled(false);
        acsDeviceIo2.setTestMode(false);
        deviceConfig7.addSubDevice(acsDeviceIo2);

        AcsDevice aes = AcsDevice.create(getContext(), DeviceType.A_OPENER_2_2);
        aes.setId(5);
        aes.setName("A-Opener");
        aes.setSoftwareVersion("1.0.2");
        aes.setSoftwareRevision("1.3.2 (1.2.3)");
        aes.setSerialNumber("10101010");
        aes.setSerialNumber("be123456");
        aes.setVolume(4);
        deviceConfig7.addSubDevice(aes);

        this.devices2.add(deviceConfig7);
        this.demoCounter = this.demoCounter + 1;

        // A-Opener
        Device deviceConfig8 = new DeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 3, deviceOptions);
        deviceConfig8.setSubvariant(0);
        deviceConfig8.setName(getContext().getString(R.string.demo_device_3_name) + " (A-Opener)");
        deviceConfig8.setPlace(getContext().getString(R.string.demo_device_2_place));
        deviceConfig8.setFloor(getContext().getString(R.string.demo_device_2_floor));
        deviceConfig8.setAddress("0.0.0.0", 443);
        deviceConfig8.setHardwareVersionText("00:00:00:00:00:00");
        deviceConfig8.setReachable(true);
        deviceConfig8.setAvailable(true);
        deviceConfig8.setSoftwareVersion("1.0");
        deviceConfig8.setHardwareVersion("2.2");
        deviceConfig8.setLevel(2);
        deviceConfig8.setLocked(true);
        deviceConfig8.setMode(1);
        deviceConfig8.setUsername("Administrator");
        deviceConfig8.setTimeZoneId("CET-1CEST,M3.5.0/2,M10.5.0/3");
        deviceConfig8.setTimestamp(1580605340L);
        deviceConfig8.setRetries(4);
        deviceConfig8.addUserCodeList(pinUserCodeList);
        deviceConfig8.addUserCodeList(pinUserCodeList2);
        deviceConfig8.addUserCodeList(pinUserCodeList3);

        AcsDevice acsDeviceAs = AcsDevice.create(getContext(), DeviceType.A_OPENER_2_2);
        acsDeviceAs.setId(0);
        acsDeviceAs.setName("Master (A-Opener)");
        acsDeviceAs.setSoftwareVersion("1.0.2");
        acsDeviceAs.setSoftwareRevision("1.3.2");
        acsDeviceAs.setSerialNumber("10101010");
        acsDeviceAs.setSerialNumber("be123456");
        acsDeviceAs.setVolume(4);
        acsDeviceAs.setDisabled(false);
        acsDeviceAs.setAnalogIos(false);
        deviceConfig8.addSubDevice(acsDeviceAs);
        deviceConfig8.addSubDevice(acsDevice6);
        deviceConfig8.addSubDevice(acsDevice7);
        deviceConfig8.addSubDevice(acsDevice8);

        this.devices2.add(deviceConfig8);
        this.demoCounter = this.demoCounter + 1;

        // The configs from here to the chain use their own classes from app.device and attach no
        // sub devices; where several configs share a class, as ChannelDevice and RelayDevice do,
        // each gets a distinct variant.
        Device deviceConfig9 = new CompactDeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig9.setName(getContext().getString(R.string.demo_device_4_name));
        deviceConfig9.setPlace(getContext().getString(R.string.demo_device_4_place));
        deviceConfig9.setFloor(getContext().getString(R.string.demo_device_4_floor));
        deviceConfig9.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig9.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig9.setReachable(true);
        deviceConfig9.setAvailable(true);
        deviceConfig9.setTiltAllowed(278);
        deviceConfig9.setModelNumber(11);
        deviceConfig9.setSoftwareVersion("10.0.0");
        deviceConfig9.setHardwareVersion("10.0");
        deviceConfig9.setRangeA(2);
        deviceConfig9.setMoveSpeed(2);
        deviceConfig9.setTiltSpeed(6);
        deviceConfig9.setAutoLock(true);

        this.devices2.add(deviceConfig9);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig10 = new BasicDeviceConfig(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig10.setVariant(7);
        deviceConfig10.setName(getContext().getString(R.string.demo_device_13_name));
        deviceConfig10.setPlace(getContext().getString(R.string.demo_device_12_place));
        deviceConfig10.setFloor(getContext().getString(R.string.demo_device_12_floor));
        deviceConfig10.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig10.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig10.setReachable(true);
        deviceConfig10.setAvailable(true);
        deviceConfig10.setTiltAllowed(278);
        deviceConfig10.setModelNumber(11);
        deviceConfig10.setSoftwareVersion("10.0.0");
        deviceConfig10.setHardwareVersion("10.0");
        deviceConfig10.setRangeA(33);
        deviceConfig10.setRadioChannel(22);
        deviceConfig10.setHeartbeat(10);
        deviceConfig10.setAlarmThreshold(47);
        deviceConfig10.setLightLevel(81);
        deviceConfig10.setCapacity(2);

        this.devices2.add(deviceConfig10);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig11 = new VenetianBlindDrive(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig11.setName(getContext().getString(R.string.demo_device_5_name));
        deviceConfig11.setPlace(getContext().getString(R.string.demo_device_5_place));
        deviceConfig11.setFloor(getContext().getString(R.string.demo_device_5_floor));
        deviceConfig11.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig11.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig11.setReachable(true);
        deviceConfig11.setAvailable(true);
        deviceConfig11.setSoftwareVersion("10.0.0");
        deviceConfig11.setHardwareVersion("10.0");
        deviceConfig11.setLevel(2);
        deviceConfig11.setOpeningEnabled(true);
        deviceConfig11.setSignalQuality(10);
        deviceConfig11.setLockState(2);

        this.devices2.add(deviceConfig11);
        this.demoCounter = this.demoCounter + 1;

        // The group config gets a new empty ArrayList as its schedule list and starts disabled.
        Device deviceConfig12 = new GroupDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig12.setName(getContext().getString(R.string.demo_device_8_name));
        deviceConfig12.setPlace(getContext().getString(R.string.demo_device_8_place));
        deviceConfig12.setFloor(getContext().getString(R.string.demo_device_8_floor));
        deviceConfig12.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig12.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig12.setReachable(true);
        deviceConfig12.setAvailable(true);
        deviceConfig12.setSoftwareVersion("10.0.0");
        deviceConfig12.setHardwareVersion("10.0");
        deviceConfig12.setSchedules(new ArrayList());
        deviceConfig12.setEnabled(false);
        deviceConfig12.setCapacity(2);

        this.devices2.add(deviceConfig12);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig13 = new AwningDrive(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig13.setVariant(1);
        deviceConfig13.setName(getContext().getString(R.string.demo_device_14_name));
        deviceConfig13.setPlace(getContext().getString(R.string.demo_device_6_place));
        deviceConfig13.setFloor(getContext().getString(R.string.demo_device_6_floor));
        deviceConfig13.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig13.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig13.setReachable(true);
        deviceConfig13.setAvailable(true);
        deviceConfig13.setSoftwareVersion("10.0.0");
        deviceConfig13.setHardwareVersion("10.0");
        deviceConfig13.setTiltAllowed(278);
        deviceConfig13.setModelNumber(11);
        deviceConfig13.setRangeA(15);
        deviceConfig13.setMotorRunTime(60);
        deviceConfig13.setLowerLimit(100);
        deviceConfig13.setUpperLimit(50);
        deviceConfig13.setRadioChannel(22);
        deviceConfig13.setHeartbeat(10);
        deviceConfig13.setAlarmThreshold(47);
        deviceConfig13.setLightLevel(81);
        deviceConfig13.setCapacity(2);
        deviceConfig13.setWindowFlagA(true);
        deviceConfig13.setCalibrationEnabled(true);
        deviceConfig13.setHumMin(66);
        deviceConfig13.setTempMin(20);
        deviceConfig13.setTempMax(30);
        deviceConfig13.setHumMax(7);
        deviceConfig13.setPeriod(15);
        deviceConfig13.setLockState(2);

        this.devices2.add(deviceConfig13);
        this.demoCounter = this.demoCounter + 1;

        // user codes shared by the following devices
        final DefaultCodeEntry adminEntry = new DefaultCodeEntry(0);
        // The same two entry objects, adminEntry with id 0 and codeEntry2 with id 1, are passed to
        // all three ChannelDevice and all five RelayDevice configs below through addAccessEntry.
        adminEntry.setName("Administrator");
        adminEntry.setDescription("0000");
        adminEntry.setType(AccessEntry.UserType.ADMIN);
        final DefaultCodeEntry codeEntry2 = new DefaultCodeEntry(1);
        codeEntry2.setName("Max Mustermann");
        codeEntry2.setDescription("0000");
        codeEntry2.setType(AccessEntry.UserType.USER);

        // The three ChannelDevice configs are built the same way and differ in their names, in
        // variant 1, 2 or 3, and in subvariant, 1 for the first and 0 for the others.
        Device deviceConfig155 = new ChannelDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig155.setName(getContext().getString(R.string.demo_device_15_name));
        deviceConfig155.setPlace(getContext().getString(R.string.demo_device_15_place));
        deviceConfig155.setFloor(getContext().getString(R.string.demo_device_15_floor));
        deviceConfig155.setVariant(1);
        deviceConfig155.setSubvariant(1);
        deviceConfig155.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig155.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig155.setReachable(true);
        deviceConfig155.setAvailable(true);
        deviceConfig155.setSoftwareVersion("10.0.0");
        deviceConfig155.setHardwareVersion("10.0");
        deviceConfig155.setLevel(2);
        deviceConfig155.setSignalQuality(10);
        deviceConfig155.setLightMin(10);
        deviceConfig155.setDelay(20);
        deviceConfig155.addAccessEntry(adminEntry);
        deviceConfig155.addAccessEntry(codeEntry2);
        deviceConfig155.setLockState(2);

        this.devices2.add(deviceConfig155);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig15 = new ChannelDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig15.setName(getContext().getString(R.string.demo_device_7_name));
        deviceConfig15.setPlace(getContext().getString(R.string.demo_device_7_place));
        deviceConfig15.setFloor(getContext().getString(R.string.demo_device_7_floor));
        deviceConfig15.setVariant(2);
        deviceConfig15.setSubvariant(0);
        deviceConfig15.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig15.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig15.setReachable(true);
        deviceConfig15.setAvailable(true);
        deviceConfig15.setSoftwareVersion("10.0.0");
        deviceConfig15.setHardwareVersion("10.0");
        deviceConfig15.setLevel(2);
        deviceConfig15.setSignalQuality(10);
        deviceConfig15.setLightMin(10);
        deviceConfig15.setDelay(20);
        deviceConfig15.addAccessEntry(adminEntry);
        deviceConfig15.addAccessEntry(codeEntry2);
        deviceConfig15.setLockState(2);

        this.devices2.add(deviceConfig15);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig16 = new ChannelDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig16.setName(getContext().getString(R.string.demo_device_9_name));
        deviceConfig16.setPlace(getContext().getString(R.string.demo_device_9_place));
        deviceConfig16.setFloor(getContext().getString(R.string.demo_device_9_floor));
        deviceConfig16.setVariant(3);
        deviceConfig16.setSubvariant(0);
        deviceConfig16.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig16.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig16.setReachable(true);
        deviceConfig16.setAvailable(true);
        deviceConfig16.setSoftwareVersion("10.0.0");
        deviceConfig16.setHardwareVersion("10.0");
        deviceConfig16.setLevel(2);
        deviceConfig16.setSignalQuality(10);
        deviceConfig16.setLightMin(10);
        deviceConfig16.setDelay(20);
        deviceConfig16.addAccessEntry(adminEntry);
        deviceConfig16.addAccessEntry(codeEntry2);
        deviceConfig16.setLockState(2);

        this.devices2.add(deviceConfig16);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig17 = new RollerDrive(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 2, deviceOptions);
        deviceConfig17.setName(getContext().getString(R.string.demo_device_10_name));
        deviceConfig17.setPlace(getContext().getString(R.string.demo_device_10_place));
        deviceConfig17.setFloor(getContext().getString(R.string.demo_device_10_floor));
        deviceConfig17.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig17.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig17.setReachable(true);
        deviceConfig17.setAvailable(true);
        deviceConfig17.setTiltAllowed(278);
        deviceConfig17.setModelNumber(11);
        deviceConfig17.setSoftwareVersion("10.0.0");
        deviceConfig17.setHardwareVersion("10.0");
        deviceConfig17.setRangeA(15);
        deviceConfig17.setLowerLimit(100);
        deviceConfig17.setUpperLimit(70);
        deviceConfig17.setMotorRunTime(45);
        deviceConfig17.setRadioChannel(22);
        deviceConfig17.setCapacity(1);
        deviceConfig17.setHeartbeat(10);
        deviceConfig17.setAlarmThreshold(47);
        deviceConfig17.setPressureMin(85);
        deviceConfig17.setPressureMax(5);
        deviceConfig17.setRangeB(1);
        deviceConfig17.setCount(3);
        deviceConfig17.setWindowFlagA(true);
        deviceConfig17.setTempMin(21);
        deviceConfig17.setTempMax(45);
        deviceConfig17.setHumMax(6);
        deviceConfig17.setPeriod(15);
        deviceConfig17.setHumMin(50);
        deviceConfig17.setLightLevel(81);
        deviceConfig17.setLockState(2);

        this.devices2.add(deviceConfig17);
        this.demoCounter = this.demoCounter + 1;

        // The five RelayDevice configs differ in variant, 0, 1, 3, 4 and 5, and all take mode 1
        // and the two shared entries; only the variant 3 one also sets a level and a lock state.
        Device deviceConfig18 = new RelayDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig18.setName( getContext().getString(R.string.demo_device_16_name));
        deviceConfig18.setPlace(getContext().getString(R.string.demo_device_16_place));
        deviceConfig18.setFloor(getContext().getString(R.string.demo_device_8_floor));
        deviceConfig18.setVariant(0);
        deviceConfig18.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig18.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig18.setReachable(true);
        deviceConfig18.setAvailable(true);
        deviceConfig18.setSoftwareVersion("10.0.0");
        deviceConfig18.setHardwareVersion("10.0");
        deviceConfig18.setMode(1);
        deviceConfig18.addAccessEntry(adminEntry);
        deviceConfig18.addAccessEntry(codeEntry2);

        this.devices2.add(deviceConfig18);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig19 = new RelayDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig19.setName(getContext().getString(R.string.demo_device_17_name));
        deviceConfig19.setPlace(getContext().getString(R.string.demo_device_17_place));
        deviceConfig19.setFloor(getContext().getString(R.string.demo_device_17_floor));
        deviceConfig19.setVariant(1);
        deviceConfig19.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig19.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig19.setReachable(true);
        deviceConfig19.setAvailable(true);
        deviceConfig19.setSoftwareVersion("10.0.0");
        deviceConfig19.setHardwareVersion("10.0");
        deviceConfig19.setMode(1);
        deviceConfig19.addAccessEntry(adminEntry);
        deviceConfig19.addAccessEntry(codeEntry2);

        this.devices2.add(deviceConfig19);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig20 = new RelayDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig20.setName( getContext().getString(R.string.demo_device_18_name));
        deviceConfig20.setPlace(getContext().getString(R.string.demo_device_2_place));
        deviceConfig20.setFloor(getContext().getString(R.string.demo_device_18_floor));
        deviceConfig20.setVariant(3);
        deviceConfig20.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig20.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig20.setReachable(true);
        deviceConfig20.setAvailable(true);
        deviceConfig20.setLevel(2);
        deviceConfig20.setSoftwareVersion("10.0.0");
        deviceConfig20.setHardwareVersion("10.0");
        deviceConfig20.setMode(1);
        deviceConfig20.addAccessEntry(adminEntry);
        deviceConfig20.addAccessEntry(codeEntry2);
        deviceConfig20.setLockState(2);

        this.devices2.add(deviceConfig20);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig21 = new RelayDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig21.setName(getContext().getString(R.string.demo_device_39_name));
        deviceConfig21.setPlace(getContext().getString(R.string.demo_device_19_place));
        deviceConfig21.setFloor(getContext().getString(R.string.demo_device_19_floor));
        deviceConfig21.setVariant(4);
        deviceConfig21.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig21.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig21.setReachable(true);
        deviceConfig21.setAvailable(true);
        deviceConfig21.setSoftwareVersion("10.0.0");
        deviceConfig21.setHardwareVersion("10.0");
        deviceConfig21.setMode(1);
        deviceConfig21.addAccessEntry(adminEntry);
        deviceConfig21.addAccessEntry(codeEntry2);

        this.devices2.add(deviceConfig21);
        this.demoCounter = this.demoCounter + 1;

        Device deviceConfig22 = new RelayDevice(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        deviceConfig22.setName(getContext().getString(R.string.demo_device_20_name));
        deviceConfig22.setPlace(getContext().getString(R.string.demo_device_20_place));
        deviceConfig22.setFloor(getContext().getString(R.string.demo_device_20_floor));
        deviceConfig22.setVariant(5);
        deviceConfig22.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        deviceConfig22.setHardwareVersionText("be:ef:be:ef:be:ef");
        deviceConfig22.setReachable(true);
        deviceConfig22.setAvailable(true);
        deviceConfig22.setSoftwareVersion("10.0.0");
        deviceConfig22.setHardwareVersion("10.0");
        deviceConfig22.setMode(1);
        deviceConfig22.addAccessEntry(adminEntry);
        deviceConfig22.addAccessEntry(codeEntry2);

        this.devices2.add(deviceConfig22);
        this.demoCounter = this.demoCounter + 1;

        // The two ListHistoryDevice objects use the constructor without ConnectionInfo, take their
        // own fixed id string instead of a DEMO_ one and the text noIP with port 0; they are not
        // put into devices2 themselves but become children of chainConfig at the end.
        Device listHistoryDevice = new ListHistoryDevice(getContext(), "01919a22", "noIP", 0, null, 0, 0);
        listHistoryDevice.setName(getContext().getString(R.string.demo_device_21_name));
        listHistoryDevice.setPlace(getContext().getString(R.string.demo_device_21_place));
        listHistoryDevice.setFloor(getContext().getString(R.string.demo_device_21_floor));
        listHistoryDevice.setRadioType(1);
        listHistoryDevice.setRouting(1);
        listHistoryDevice.setBattery(85);
        listHistoryDevice.setRssi(-75);
        // Both item lists built here contain the value 1, which is the value getDeviceParams in
        // sendJson looks for in getItems() before adding the REPLACE_AIRFILTER warning.
        listHistoryDevice.setItems(Arrays.asList(129, 56, 15, 1, 113, 0, 0, 0, 71));

        // a single alert timestamp
        List timeList = new ArrayList();
        // SimpleDateFormat parses in the default time zone, so the stored instant shifts with the
        // device's zone setting; if parsing fails, the stack trace is printed and the list stays
        // empty but is still set below.
        try {
            timeList.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2018-04-20 14:09:00"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The same timeList object is also handed to chainConfig.setEntries, while
        // listHistoryDevice2 gets no entries here.
        listHistoryDevice.setEntries(timeList);

        Device listHistoryDevice2 = new ListHistoryDevice(getContext(), "01919a44", "noIP", 0, null, 0, 0);
        listHistoryDevice2.setName(getContext().getString(R.string.demo_device_22_name));
        listHistoryDevice2.setPlace(getContext().getString(R.string.demo_device_22_place));
        listHistoryDevice2.setFloor(getContext().getString(R.string.demo_device_22_floor));
        listHistoryDevice2.setRadioType(2);
        listHistoryDevice2.setRouting(2);
        listHistoryDevice2.setBattery(9);
        listHistoryDevice2.setRssi(-52);
        listHistoryDevice2.setItems(Arrays.asList(101, 44, 3, 2, 99, 1, 0, 1, 38));

        // created but not added to any device
        Device sortedHistoryDevice = new SortedHistoryDevice(getContext(), "01919a66", "noIP", 0, null, 0, 0);
        sortedHistoryDevice.setName("test handle");
        sortedHistoryDevice.setPlace("imaginary window");
        sortedHistoryDevice.setFloor("the cloud");
        sortedHistoryDevice.setRouting(2);
        sortedHistoryDevice.setWindowFlag(true);
        sortedHistoryDevice.setBattery(0x18);
        sortedHistoryDevice.setRssi(-81);

        // created but not added to any device
        new EnOceanSensor(getContext(), "01919a99", "noIP", 0, null, 0, 0);

        // The chain is built last and takes the counter value left after the 22 configs before it;
        // its children, the two history devices, are added to the list returned by
        // getChildDevices() rather than through a setter.
        Device chainConfig = new DeviceChain(getContext(), String.format(Locale.getDefault(), "DEMO_%03d", this.demoCounter), "0.0.0." + this.demoCounter.toString(), 443, null, 0, 0, deviceOptions);
        chainConfig.setName(getContext().getString(R.string.demo_device_11_name));
        chainConfig.setPlace(getContext().getString(R.string.demo_device_11_place));
        chainConfig.setFloor(getContext().getString(R.string.demo_device_11_floor));
        chainConfig.setAddress("0.0.0." + this.demoCounter.toString(), 443);
        chainConfig.setHardwareVersionText("be:ef:be:ef:be:ef");
        chainConfig.setSoftwareVersion("10.0.0");
        chainConfig.setHardwareVersion("10.0");
        chainConfig.setReachable(true);
        chainConfig.setAvailable(true);
        chainConfig.getChildDevices().add(listHistoryDevice);
        chainConfig.getChildDevices().add(listHistoryDevice2);
        chainConfig.setEntries(timeList);
        chainConfig.setChainEnabled(true);
        this.devices2.add(chainConfig);
        this.demoCounter = this.demoCounter + 1;
    }

    /**
     * Package-private entry point for replies and delayed states, which applies the JSON to the
     * device through applyDeviceJson with ignoreCache false. DelayedStateTask, the countdowns and
     * sendJson all end here, so any state they produce passes through the timer handling in this
     * class's applyDeviceJson override.
     */
    final void sendState(final Device device, final JSONObject state)
            throws JSONException
    {
        applyDeviceJson(device, state, false);
    }

    /**
     * Rewrites the setDeviceParams params of a getDeviceType() 11 device in place, before they are
     * echoed as the reply. A singular windowsensor or windowhandle object is replaced by its own
     * setdevice value; a plural windowsensors or windowhandles object is replaced by a JSONArray
     * describing the device's EnOceanDevice children, after setdevice changes are applied to the
     * child whose serial matches. If the plural object holds neither setdevice nor removedevices,
     * it becomes an empty array. When both singular and plural keys exist, the singular one wins.
     */
    private void applySetDevice(final Device device, final JSONObject response)
            throws JSONException
    {
        // The tag starts as windowsensor so the first branch can fall through to the final put;
        // the handle branch and the plural branch overwrite it.
        String sensorTag = "windowsensor";

        if(response.has("windowsensor"))
        {
            final JSONObject jsonSensor = response.getJSONObject("windowsensor");
            // A singular object without setdevice leaves the params untouched, because the method
            // returns before the final put.
            if(!jsonSensor.has("setdevice"))
                return;
        }
        else if(response.has("windowhandle"))
        {
            sensorTag = "windowhandle";

            final JSONObject jsonSensor = response.getJSONObject("windowhandle");
            if(!jsonSensor.has("setdevice"))
                return;
        }
        else
        {
            // Null marks that no plural key exists either; in that case the method reaches the
            // final null check and changes nothing.
            sensorTag = null;

            if(response.has("windowsensors"))
                sensorTag = "windowsensors";
            else if(response.has("windowhandles"))
                sensorTag = "windowhandles";

            if(sensorTag != null)
            {
                final JSONObject jsonSensors = response.getJSONObject(sensorTag);
                // If the plural object holds neither setdevice nor removedevices, this array stays
                // empty and still replaces the object below.
                final JSONArray arrResponse = new JSONArray();

                if (jsonSensors.has("setdevice")) {
                    final JSONObject jsonSensor = jsonSensors.getJSONObject("setdevice");

                    // Every EnOceanDevice child is added to the reply, not only the one being
                    // changed; children of other classes are skipped. The serialnr of setdevice is
                    // read once per EnOcean child, so a missing serialnr throws JSONException,
                    // which sendJson catches, and then no reply is sent.
                    for (final Device child : (List<Device>) device.getChildDevices()) {
                        if ((child instanceof EnOceanDevice)) {
                            final EnOceanDevice enOcean = (EnOceanDevice) child;

                            // Only fields present in setdevice are written, each through its
                            // matching setter; absent keys leave the child's value as it was.
                            if (enOcean.getSerial().equals(jsonSensor.getString("serialnr"))) {
                                if (jsonSensor.has("name"))
                                    enOcean.setName(jsonSensor.getString("name"));
                                if (jsonSensor.has("variant"))
                                    enOcean.setVariant(jsonSensor.getInt("variant"));
                                if (jsonSensor.has("devicelocation"))
                                    enOcean.setPlace(jsonSensor.getString("devicelocation"));
                                if (jsonSensor.has("devicefloor"))
                                    enOcean.setFloor(jsonSensor.getString("devicefloor"));
                                if (jsonSensor.has("battery"))
                                    enOcean.setBattery(jsonSensor.getInt("battery"));
                                // signalstrength is stored negated, so a value of 75 becomes
                                // setRssi(-75); the reply negates getSignalStrength() the other
                                // way.
                                if (jsonSensor.has("signalstrength"))
                                    enOcean.setRssi(-jsonSensor.getInt("signalstrength"));
                                if (jsonSensor.has("windowtype"))
                                    enOcean.setWindowType(jsonSensor.getInt("windowtype"));
                                if (jsonSensor.has("alarmtype"))
                                    enOcean.setAlarmType(jsonSensor.getInt("alarmtype"));
                                if (jsonSensor.has("alarmsens"))
                                    enOcean.setAlarmSensitivity(jsonSensor.getInt("alarmsens"));
                            }

                            final JSONArray jsonEntries = new JSONArray();
                            // Alert dates become whole epoch seconds through getTime() / 1000,
                            // dropping the milliseconds; 1500 ms after the epoch gives 1.
                            for (final Date entry : (List<Date>) enOcean.getEntries())
                                jsonEntries.put(entry.getTime() / 1000);

                            arrResponse.put(new JSONObject()
                                    .put("serialnr", enOcean.getSerial())
                                    .put("name", enOcean.getName2())
                                    .put("devicelocation", enOcean.getPlace())
                                    .put("devicefloor", enOcean.getFloor())
                                    .put("battery", enOcean.getBattery())
                                    .put("signalstrength", -enOcean.getSignalStrength())
                                    .put("windowtype", enOcean.getWindowType())
                                    .put("alarmtype", enOcean.getAlarmType())
                                    .put("alarmsens", enOcean.getAlarmSensitivity())
                                    .put("alerts", jsonEntries));
                        }
                    }
                }

                else if(jsonSensors.has("removedevices"))
                {
                    // removedevices is read as an array, but only its first element, taken with
                    // opt(0), is compared; children with that serial are left out of the reply.
                    // With an empty array opt(0) returns null, equals(null) is false, and every
                    // EnOcean child is listed.
                    final JSONArray arrRemove = jsonSensors.getJSONArray("removedevices");

                    for(final Device child : (List<Device>) device.getChildDevices())
                    {
                        if((child instanceof EnOceanDevice) && !child.getSerial().equals(arrRemove.opt(0)))
                        {
                            final EnOceanDevice enOcean = (EnOceanDevice) child;

                            final String handleState;
                            // getHandleState() and getFlag() use the same code mapping: 1 OPEN, 2
                            // CLOSED, 3 VENT, and any other value an empty string, so an unknown
                            // code still yields a string field.
                            switch (child.getHandleState()) {
                                case 1:
                                    handleState = "OPEN";
                                    break;
                                case 2:
                                    handleState = "CLOSED";
                                    break;
                                case 3:
                                    handleState = "VENT";
                                    break;
                                default:
                                    handleState = "";
                                    break;
                            }

                            final String sashState;
                            switch (child.getFlag()) {
                                case 1:
                                    sashState = "OPEN";
                                    break;
                                case 2:
                                    sashState = "CLOSED";
                                    break;
                                case 3:
                                    sashState = "VENT";
                                    break;
                                default:
                                    sashState = "";
                                    break;
                            }

                            final JSONArray jsonEntries = new JSONArray();
                            for (final Date entry : (List<Date>) enOcean.getEntries())
                                jsonEntries.put(entry.getTime() / 1000);

                            // Unlike the setdevice reply, entries here also carry
                            // handleorientation, handlestate and sashstate.
                            arrResponse.put(new JSONObject()
                                    .put("serialnr", enOcean.getSerial())
                                    .put("name", enOcean.getName2())
                                    .put("devicelocation", enOcean.getPlace())
                                    .put("devicefloor", enOcean.getFloor())
                                    .put("battery", enOcean.getBattery())
                                    .put("signalstrength", -enOcean.getSignalStrength())
                                    .put("windowtype", enOcean.getWindowType())
                                    .put("alarmtype", enOcean.getAlarmType())
                                    .put("alarmsens", enOcean.getAlarmSensitivity())
                                    .put("handleorientation", enOcean.getHandleOrientation())
                                    .put("handlestate", handleState)
                                    .put("sashstate", sashState)
                                    .put("alerts", jsonEntries));
                        }
                    }
                }

                // The plural object is replaced by the built array and the method returns, so the
                // final singular put never runs for plural tags.
                response.put(sensorTag, arrResponse);
                return;
            }
        }

        // Reached only from the singular branches with setdevice present, or with sensorTag null;
        // the object under the tag is replaced by its setdevice value, whatever its type.
        if(sensorTag != null)
            response.put(sensorTag, response.getJSONObject(sensorTag).get("setdevice"));
    }

    @Override
    public void refreshDevice(Device device) {
    }

    /**
     * Always returns true and touches no state.
     */
    @Override
    protected boolean pollDevice(Device device) {
        return true;
    }

    @Override
    public void startSync() {
    }

    /**
     * Devices are published here rather than in startSync: each call hands every entry of devices2
     * to addDevice, and a second call hands them all again.
     */
    @Override
    public void stopSync() {
        for (Device nextDevice : (List<Device>) this.devices2) {
            addDevice(nextDevice);
        }
    }

    @Override
    public void setConnected(boolean bIsOnline) {

    }

    @Override
    public int sendRequest(Device device, String commandId, String params) {
        // do nothing
        return 0;
    }

    /**
     * Dispatches on the command string, builds a reply JSONObject and passes it to sendState so it
     * is applied to the device. Most replies are built from the device's own getters; for
     * setDeviceParams the reply is the request's params object after edits. Any JSONException,
     * such as a missing command or params key, prints a stack trace and skips sendState, and the
     * method returns 0 in every case.
     */
    @Override
    public int sendJson(final Device device, JSONObject jsonRequest) {
        try {
            JSONObject response;

            // A switch on a String compares with equals, so command names must match exactly, case
            // included; an unknown command falls to default and is answered with an empty object.
            String command = jsonRequest.getString("command");
            switch (command) {
                case "getDeviceState":
                    response = new JSONObject();
                    response.put("deviceactive", device.isActive());
                    break;
                case "getDeviceParams":
                    response = new JSONObject();
                    response
                            .put("devicename", device.getName2())
                            .put("devicelocation", device.getPlace())
                            .put("devicefloor", device.getFloor());

                    // contains(1) boxes 1 to Integer, so it matches an Integer 1 in the item list;
                    // a match adds the single warning REPLACE_AIRFILTER.
                    if (device.getItems().contains(1))
                        response.put("warnings", new JSONArray().put("REPLACE_AIRFILTER"));

                    // Extra fields depend on getDeviceType. Unlisted mode types get only name,
                    // location and floor.
                    switch (device.getDeviceType()) {
                        // Type 1 reports the fan level and a remaining time of zero hours and zero
                        // minutes formatted by DeviceCommands.timeOfDay.
                        case 1:
                            response.put("fanlevel", device.getFanLevel())
                                    .put("timer", new JSONObject().put("remainingtime", DeviceCommands.timeOfDay(0, 0)));
                            break;
                        case 3:
                        case 6:
                        case 13: {
                            final String state;
                            // Lock state codes map to names; codes not listed, such as 0, 8, 13,
                            // 17, 18 or anything above 19, become RESET. For example,
                            // getLockState() of 14 gives LOCKED_WING_CLOSED, while 13 gives RESET.
                            switch (device.getLockState()) {
                                case 1:
                                    state = "OPEN";
                                    break;
                                case 2:
                                    state = "CLOSED";
                                    break;
                                case 3:
                                    state = "MOVING";
                                    break;
                                case 4:
                                    state = "STOPPED";
                                    break;
                                case 5:
                                    state = "GAP_VENT";
                                    break;
                                case 6:
                                    state = "STOP_OVER";
                                    break;
                                case 7:
                                    state = "CLOSED_WO_LOCK";
                                    break;
                                case 9:
                                    state = "TURN_POS_OPENED";
                                    break;
                                case 10:
                                    state = "TURN_POS_CLOSED";
                                    break;
                                case 11:
                                    state = "CLOSED_NOT_LOCKED";
                                    break;
                                case 12:
                                    state = "MANUAL";
                                    break;
                                case 14:
                                    state = "LOCKED_WING_CLOSED";
                                    break;
                                case 15:
                                    state = "LOCKED_WING_OPENED";
                                    break;
                                case 16:
                                    state = "TILT_POS";
                                    break;
                                case 19:
                                    state = "MOVING_STOPPABLE";
                                    break;
                                default:
                                    state = "RESET";
                                    break;
                            }

                            // A dual-state device reports the one computed state under both keys 0
                            // and 1 of states; other devices get a single state key.
                            if (device.isDualState())
                                response.put("states", new JSONObject().put("0", state).put("1", state));
                            else
                                response.put("state", state);

                            // duration is built from getDurationHour() and getDurationMinute();
                            // max_stopover and stopover are added only when hasMaxStopover() is
                            // true.
                            response.put("timer", new JSONObject().put("duration", DeviceCommands.timeOfDay(device.getDurationHour(), device.getDurationMinute())));
                            if (device.hasMaxStopover()) {
                                response.put("max_stopover", device.getMaxStopover());
                                response.put("stopover", device.getStopover());
                            }
                            break;
                        }
                        case 5:
                        case 8:
                            // Types 5 and 8 share one reply: fan power, auto-mode settings, indoor
                            // and outdoor temperature and humidity nested under airbase, air
                            // quality, and an externaldevices.devices array that is always empty.
                            response.put("fanpower", device.getFanLevel())
                                    .put("automode_maxairflow", device.getAutoModeMaxAirflow())
                                    .put("automode_co2sensity", device.getAutoModeCo2Sensitivity())
                                    .put("airbase", new JSONObject()
                                            .put("temperature", new JSONObject().put("indoor", device.getIndoorTemperature()).put("outdoor", device.getOutdoorTemperature()))
                                            .put("humidity", new JSONObject().put("indoor", device.getIndoorHumidity()).put("outdoor", device.getOutdoorHumidity())))
                                    .put("airquality", device.getAirQuality())
                                    .put("externaldevices", new JSONObject().put("devices", new JSONArray()));
                            // timer_valid is set to 128 only when the timer list is non-empty;
                            // with no timers the key is absent.
                            if (device.getTimers().size() > 0)
                                response.put("timer_valid", 128);
                            break;
                        case 7: {
                            final int stateCode = device.getLockState();
                            // Only codes 1 and 2 have names here; for example 5, which the mapping
                            // for types 3, 6 and 13 calls GAP_VENT, becomes RESET for type 7.
                            response.put("state", stateCode == 1 ? "OPEN" : stateCode == 2 ? "CLOSED" : "RESET");
                            response.put("impulseduration", device.getImpulseDuration());
                            response.put("impulse", device.isImpulse());
                            response.put("daymode", device.isDayMode());
                            break;
                        }
                        // Type 10 reports both relay values with the impulse flag and the impulse
                        // duration, which DelayedStateTask treats as seconds.
                        case 10:
                            response.put("relais1", device.getRelais1())
                                    .put("relais2", device.getRelais2())
                                    .put("impulse", device.isImpulse())
                                    .put("impulseduration", device.getImpulseDuration());
                            break;
                        case 11:
                            JSONArray modules, sensors, secureButtons;

                            modules = new JSONArray();
                            sensors = new JSONArray();
                            secureButtons = new JSONArray();

                            // Children are split by getVariant(): 2 goes to securebuttons with
                            // only its serial, 0 to windowsensors, 1 to windowhandles, and any
                            // other variant is left out. All three arrays are put even when empty,
                            // followed by alarm_tone and alarm_lock from the device getters.
                            for(final Device child : (List<Device>) device.getChildDevices())
                            {
                                if(child.getVariant() == 2)
                                {
                                    secureButtons.put(new JSONObject().put("serialnr", child.getSerial()));
                                }
                                else
                                {
                                    // Every child whose variant is not 2 is cast here, so any such
                                    // child must be an EnOceanDevice for the cast to succeed.
                                    EnOceanDevice enOcean = (EnOceanDevice) child;

                                    // Same code mapping as in applySetDevice: 1 OPEN, 2 CLOSED, 3
                                    // VENT, any other value an empty string.
                                    final String handleState;
                                    switch (child.getHandleState()) {
                                        case 1:
                                            handleState = "OPEN";
                                            break;
                                        case 2:
                                            handleState = "CLOSED";
                                            break;
                                        case 3:
                                            handleState = "VENT";
                                            break;
                                        default:
                                            handleState = "";
                                            break;
                                    }

                                    final String sashState;
                                    switch (child.getFlag()) {
                                        case 1:
                                            sashState = "OPEN";
                                            break;
                                        case 2:
                                            sashState = "CLOSED";
                                            break;
                                        case 3:
                                            sashState = "VENT";
                                            break;
                                        default:
                                            sashState = "";
                                            break;
                                    }

                                    switch (child.getVariant())
                                    {
                                        case 0:
                                            sensors.put(new JSONObject()
                                                    .put("serialnr", enOcean.getSerial())
                                                    .put("name", enOcean.getName2())
                                                    .put("devicelocation", enOcean.getPlace())
                                                    .put("devicefloor", enOcean.getFloor())
                                                    .put("battery", enOcean.getBattery())
                                                    .put("signalstrength", -enOcean.getSignalStrength())
                                                    .put("windowtype", enOcean.getWindowType())
                                                    .put("alarmtype", enOcean.getAlarmType())
                                                    .put("alarmsens", enOcean.getAlarmSensitivity())
                                                    .put("handleorientation", enOcean.getHandleOrientation())
                                                    .put("handlestate", handleState)
                                                    .put("sashstate", sashState));
                                            break;
                                        case 1:
                                            modules.put(new JSONObject()
                                                    .put("serialnr", enOcean.getSerial())
                                                    .put("name", enOcean.getName2())
                                                    .put("devicelocation", enOcean.getPlace())
                                                    .put("devicefloor", enOcean.getFloor())
                                                    .put("battery", enOcean.getBattery())
                                                    .put("signalstrength", -enOcean.getSignalStrength())
                                                    .put("windowtype", enOcean.getWindowType())
                                                    .put("alarmtype", enOcean.getAlarmType())
                                                    .put("alarmsens", enOcean.getAlarmSensitivity())
                                                    .put("handleorientation", enOcean.getHandleOrientation())
                                                    .put("handlestate", handleState)
                                                    .put("sashstate", sashState));
                                            break;
                                    }
                                }
                            }

                            response.put("windowsensors", sensors);
                            response.put("windowhandles", modules);
                            response.put("securebuttons", secureButtons);

                            response.put("alarm_tone", device.getAlarmTone());
                            response.put("alarm_lock", device.isAlarmLock());
                            break;
                        default:
                            break;
                    }
                    break;
                // The request's params object itself becomes the reply, so every key put into
                // jsonParams below is echoed back through sendState. Order matters: relay mapping
                // first, then applySetDevice, then openclose scheduling, then stop, so a stop in
                // the same request cancels the openclose just scheduled.
                case "setDeviceParams":
                    JSONObject jsonParams = jsonRequest.getJSONObject("params");

                    // map the relay switch to open/close
                    if (device.getDeviceType() == 10 && device.getVariant() == 3)
                    {
                        // relais1 true becomes openclose OPEN and false becomes CLOSE, so the
                        // relay goes through the same delayed-state path below; relais1 itself
                        // stays in the params and is echoed too. getBoolean throws unless the
                        // value is a boolean or a true or false string.
                        if (jsonParams.has("relais1"))
                            jsonParams.put("openclose", jsonParams.getBoolean("relais1") ? "OPEN" : "CLOSE");
                        jsonParams.has("relais2");
                    }

                    // For type 11 the params are rewritten in place before any open/close
                    // handling, so the echoed reply holds the arrays built by applySetDevice.
                    if(device.getDeviceType() == 11)
                        applySetDevice(device, jsonParams);

                    if (jsonParams.has("openclose"))
                    {
                        // Any earlier pending final state is cancelled first, whichever device
                        // scheduled it; cancel(false) lets a task that is already running finish.
                        if (this.pendingFuture != null)
                        {
                            this.pendingFuture.cancel(false);
                            this.pendingFuture = null;
                        }

                        // open/close
                        Runnable task;

                        // devices with two separately moving parts
                        if (device.isDualState()) {
                            // For dual-state devices openclose must be an object keyed 0 and 1; a
                            // plain string makes getJSONObject throw, and then no reply is sent.
                            JSONObject openClose = jsonParams.getJSONObject("openclose");

                            // extract targeted states
                            String up = null;
                            // CLOSE and CLOSE_WO_LOCK are turned into state names; any other
                            // action, such as OPEN or STOP, passes through unchanged as the target
                            // state. Key 1 below is handled the same way.
                            if (openClose.has("0")) {
                                up = openClose.getString("0");
                                switch (up) {
                                    case "CLOSE":
                                        up = "CLOSED";
                                        break;
                                    case "CLOSE_WO_LOCK":
                                        up = "CLOSED_WO_LOCK";
                                        break;
                                }
                            }

                            String down = null;
                            if (openClose.has("1")) {
                                down = openClose.getString("1");
                                switch (down) {
                                    case "CLOSE":
                                        down = "CLOSED";
                                        break;
                                    case "CLOSE_WO_LOCK":
                                        down = "CLOSED_WO_LOCK";
                                        break;
                                }
                            }

                            // set movement
                            final JSONObject pendingState = new JSONObject();
                            // Only the parts named in the request move: openclose with 0 set to
                            // CLOSE gives states with 0 MOVING now and 0 CLOSED after 4 seconds,
                            // leaving part 1 out of both objects.
                            JSONObject targetState = new JSONObject();
                            if (up != null) {
                                targetState.put("0", "MOVING");
                                pendingState.put("0", up);
                            }
                            if (down != null) {
                                targetState.put("1", "MOVING");
                                pendingState.put("1", down);
                            }
                            jsonParams.put("states", targetState);

                            // schedule final state
                            task = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // isDualState() is read again when the task runs, and it
                                        // picks states or state as the key for the pending object.
                                        sendState(device, new JSONObject().put((device.isDualState()) ? "states" : "state", pendingState));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        } else {
                            // get targeted state
                            String state = jsonParams.getString("openclose");

                            // translate actions
                            if (device.supportsTilt()) {
                                // actions for tiltable devices
                                switch (state) {
                                    // Tilt-capable devices map actions to positions: OPEN becomes
                                    // TILT_POS, CLOSE LOCKED_WING_CLOSED, OPEN_TO_TURN
                                    // TURN_POS_CLOSED and STOP STOPPED; any other string, such as
                                    // CLOSE_WO_LOCK, is kept as it is.
                                    case "OPEN":
                                        state = "TILT_POS";
                                        break;
                                    case "CLOSE":
                                        state = "LOCKED_WING_CLOSED";
                                        break;
                                    case "OPEN_TO_TURN":
                                        state = "TURN_POS_CLOSED";
                                        break;
                                    case "STOP":
                                        state = "STOPPED";
                                        break;
                                }
                            } else {
                                // standard actions for most devices
                                switch (state) {
                                    // Without tilt, OPEN and STOP stay as they are, CLOSE and
                                    // CLOSE_WO_LOCK become CLOSED and CLOSED_WO_LOCK, and
                                    // OPEN_TO_TURN becomes TURN_POS_CLOSED.
                                    case "CLOSE":
                                        state = "CLOSED";
                                        break;
                                    case "CLOSE_WO_LOCK":
                                        state = "CLOSED_WO_LOCK";
                                        break;
                                    case "OPEN_TO_TURN":
                                        state = "TURN_POS_CLOSED";
                                        break;
                                }
                            }

                            // set movement
                            final String pendingState = state;
                            // The echoed reply shows MOVING at once; DelayedStateTask then sends
                            // the translated state 4 seconds later on getScheduler() and, for
                            // auto-close impulse devices, posts a follow-up close.
                            jsonParams.put("state", "MOVING");

                            // schedule final state
                            task = new DelayedStateTask(this, device, pendingState);
                        }

                        // dispatch delayed task
                        this.pendingFuture = getScheduler().schedule(task, 4L, TimeUnit.SECONDS);
                    }

                    // stop is handled after openclose, so a request holding both schedules a final
                    // state and then cancels it at once. The pending future is cancelled even when
                    // stop is false.
                    if (jsonParams.has("stop"))
                    {
                        // cancel target state
                        if (this.pendingFuture != null)
                        {
                            this.pendingFuture.cancel(false);
                            this.pendingFuture = null;
                        }

                        final JSONObject stopState;
                        // Dual-state devices get both parts STOPPED whatever the stop value is;
                        // single-state devices get STOPPED only when stop is true. This state is
                        // sent before the params echo below, which is then applied after it.
                        if(device.isDualState()) {
                            stopState = new JSONObject().put("states", new JSONObject().put("0", "STOPPED").put("1", "STOPPED"));
                            sendState(device, stopState);
                        } else if (jsonParams.getBoolean("stop")) {
                            stopState = new JSONObject().put("state", "STOPPED");
                            sendState(device, stopState);
                        }
                    }

                    response = jsonParams;

                    break;
                case "getDeviceDetails":
                    response = new JSONObject();
                    response.put("airfilterremainingterm", device.getAirFilterRemainingTerm());
                    response.put("mac", device.getMacAddress());
                    response.put("operatinghours", device.getOperatingHours());
                    response.put("softwareversion", device.getSoftwareVersion());
                    response.put("hardwareversion", device.getHardwareVersion());
                    break;
                case "resetFilterRemainingTerm":
                    response = new JSONObject();
                    // The reply only reports a remaining term of 0; the device changes only as
                    // that reply is applied by sendState.
                    response.put("airfilterremainingterm", 0);
                    break;
                case "resetWindowAlerts":
                    // getJSONObject and getString throw if params or serialnr is missing, and in
                    // that case no reply is sent.
                    String serialNumber = jsonRequest.getJSONObject("params").getString("serialnr");

                    String windowTag;
                    windowTag = "windowsensor";
                    // The loop stops at the first child whose serial matches, and that child
                    // decides the tag: windowhandle for variant 1, windowsensor otherwise. With no
                    // match the tag stays windowsensor.
                    for(final Device loopDevice : (List<Device>) device.getChildDevices())
                    {
                        if(!loopDevice.getSerial().equals(serialNumber))
                            continue;
                        else if(loopDevice.getVariant() == 1)
                            windowTag = "windowhandle";

                        break;
                    }

                    response = new JSONObject();
                    response.put(windowTag, new JSONArray().put(new JSONObject().put("serialnr", serialNumber).put("alerts", new JSONArray())));

                    break;
                case "addWindowSensor":
                    // The params are captured for both delayed Runnables below. Both Handlers use
                    // Looper.myLooper(), the calling thread's looper, so this command must arrive
                    // on a thread that has one; the first post fires after 6000 ms and the second
                    // after 12000 ms, 6 seconds apart.
                    final JSONObject jsonRequestParams = jsonRequest.getJSONObject("params");

                    // simulate sash close step after 6 seconds
                    new Handler(Looper.myLooper()).postDelayed(new Runnable(){

                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        try
                                                                        {
                                                                            // Each step sends only calibration_nextstep plus,
                                                                            // when a serial was given, a windowsensors array
                                                                            // holding that serial.
                                                                            JSONObject response = new JSONObject().put("calibration_nextstep", "SASH_CLOSE");
                                                                            if(jsonRequestParams.has("serialnr"))
                                                                                response.put("windowsensors", new JSONArray().put(new JSONObject().put("serialnr", jsonRequestParams.getString("serialnr"))));

                                                                            sendState(device, response);
                                                                        }
                                                                        catch(JSONException e ) { e.printStackTrace();}
                                                                    }
                                                                }

                    , 6000L);

                    // simulate failure after additional 6 seconds
                    new Handler(Looper.myLooper()).postDelayed(new Runnable(){

                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        try
                                                                        {
                                                                            JSONObject response = new JSONObject().put("calibration_nextstep", "CALIBRATION_FAILED");
                                                                            if(jsonRequestParams.has("serialnr"))
                                                                                response.put("windowsensors", new JSONArray().put(new JSONObject().put("serialnr", jsonRequestParams.getString("serialnr"))));

                                                                            sendState(device, response);
                                                                        }
                                                                        catch(JSONException e ) { e.printStackTrace();}
                                                                    }
                                                                }

                            , 12000L);

                    // just acknowledge without any data
                    response = new JSONObject();
                    break;
                default:
                    response = new JSONObject();
                    break;
            }

            // The reply goes through sendState, and so into applyDeviceJson, on the thread that
            // called sendJson; it is skipped whenever a JSONException was thrown above.
            sendState(device, response);
        }
        catch(JSONException e ) { e.printStackTrace();}

        // The return value is 0 whether the command succeeded or failed.
        return 0;
    }

    @Override
    public void sendAcsCommand(String cmd, int acsId) {
    }

    /**
     * Runs the superclass handling first, then adds timer behaviour. For devices without
     * schedules, a timer object carrying enabled cancels the countdown kept in userData and, if
     * the device then reports its timer enabled, starts a new one. For devices with schedules,
     * timer objects delete, acknowledge or create entries in getTimers(), and a timer notice is
     * dispatched.
     */
    @Override
    public void applyDeviceJson(final Device device, JSONObject state, boolean ignoreCache)
            throws JSONException
    {
        // The superclass runs before the timer code, so getters read below, such as
        // isTimerEnabled() and isToggleMode(), see whatever that call changed from this state.
        super.applyDeviceJson(device, state, ignoreCache);

        // The running countdown is managed only for devices without timer slots. For devices
        // with slots, the else branch edits the timer list instead.
        if ((state.has("timer")) && (!device.hasSchedules()))
        {
            final JSONObject timer = state.getJSONObject("timer");
            // Only a timer object carrying enabled touches the countdown; a remainingtime update,
            // as sent by the countdowns themselves, skips this block, so a countdown does not
            // cancel itself.
            if (timer.has("enabled"))
            {
                // stop current timer tasks
                if ((device.getUserData() != null) && ((device.getUserData() instanceof ScheduledFuture)))
                {
                    // userData may hold any object; only a ScheduledFuture is cancelled, with
                    // cancel(false) so a run in progress completes.
                    ScheduledFuture t = (ScheduledFuture)device.getUserData();
                    t.cancel(false);
                }

                // enable new timer task
                if (device.isTimerEnabled())
                {
                    // Toggle mode opens the device first, then counts down and closes it; the
                    // other mode only counts down and then sends deviceactive false.
                    if (device.isToggleMode()) {

                        // open device
                        JSONObject out = null;
                        if(device.isDualState())
                            out = new JSONObject().put("command", "setDeviceParams").put("params", new JSONObject().put("openclose", new JSONObject().put("0","OPEN").put("1","OPEN")));
                        else
                            out = new JSONObject().put("command", "setDeviceParams").put("params", new JSONObject().put("openclose", "OPEN"));
                        // Opening goes through sendJson like any request, so it also cancels the
                        // backend's pendingFuture and echoes MOVING before the final state
                        // arrives.
                        sendJson(device, out);

                        // schedule overall timer
                        device.setUserData(getScheduler().scheduleAtFixedRate(new Runnable()
                        {
                            // The duration is counted in whole minutes, e.g. 1 h 30 gives 90; each
                            // run, every 1900 ms, removes one minute, so the countdown moves much
                            // faster than real time.
                            private long minutesLeft = TimeUnit.HOURS.toMinutes(device.getDurationHour()) + device.getDurationMinute();
                            private int lastHours;
                            private int lastMinutes;

                            {
                                lastHours = 0;
                                lastMinutes = 0;
                            }

                            @Override
                            public void run()
                            {
                                // The first run starts at once, with delay 0, so the count drops
                                // before anything is shown.
                                this.minutesLeft -= 1L;

                                // The close fires on the run after minutesLeft reaches 0. For a
                                // duration of 0:02 the runs go 2 to 1 (shows 0:02), 1 to 0 (shows
                                // 0:01), then 0 to -1, which closes; at 1900 ms per run that is
                                // about 3.8 s after the start.
                                if (this.minutesLeft < 0L)
                                {
                                    // stop tasks
                                    ((ScheduledFuture)device.getUserData()).cancel(false);

                                    // close device
                                    try {
                                        // The close carries timer enabled false, so when its echo
                                        // comes back through sendState into this method, the
                                        // enabled branch runs again and cancels the stored future
                                        // once more; only a timer the superclass then reports as
                                        // enabled would start a new countdown.
                                        if (device.isDualState())
                                            sendJson(device, new JSONObject().put("command", "setDeviceParams").put("params", new JSONObject().put("openclose", new JSONObject().put("0","CLOSE").put("1","CLOSE")).put("timer", new JSONObject().put("enabled", false))));
                                        else
                                            sendJson(device, new JSONObject().put("command", "setDeviceParams").put("params", new JSONObject().put("openclose", "CLOSE").put("timer", new JSONObject().put("enabled", false))));
                                    } catch (JSONException e) {
                                        // ignore
                                    }
                                }
                                else
                                {
                                    // calculate remaining time
                                    // One is added so the shown minute includes the current one,
                                    // e.g. 89 minutes left shows 1:30.
                                    final long shownMinutes = this.minutesLeft + 1L;
                                    // Hours are the whole hours in shownMinutes and minutes the
                                    // rest, e.g. 125 gives 2 and 5.
                                    final int hours = (int)TimeUnit.MINUTES.toHours(shownMinutes);
                                    final int minutes = (int)(shownMinutes - TimeUnit.HOURS.toMinutes(hours));

                                    // update view
                                    if (this.lastHours != hours || this.lastMinutes != minutes)
                                    {
                                        // A new remainingtime is sent only when hours or minutes
                                        // differ from the last values sent; both start at 0, but
                                        // shownMinutes is at least 1 here, so the first run always
                                        // sends.
                                        try {
                                            sendState(device, new JSONObject().put("timer", new JSONObject().put("remainingtime", DeviceCommands.timeOfDay(hours, minutes))));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        this.lastHours = hours;
                                        this.lastMinutes = minutes;
                                    }
                                }
                            }
                        }, 0L, 1900L, TimeUnit.MILLISECONDS));

                    } else
                        // schedule overall timer
                        device.setUserData(getScheduler().scheduleAtFixedRate(new Runnable() {
                            // Same count as the toggle version, but it runs every 500 ms and shows
                            // minutesLeft without adding one.
                            private long minutesLeft = TimeUnit.HOURS.toMinutes(device.getDurationHour()) + device.getDurationMinute();
                            private int lastHours;
                            private int lastMinutes;

                            {
                                lastHours = 0;
                                lastMinutes = 0;
                            }

                            @Override
                            public void run() {
                                this.minutesLeft -= 1L;

                                if (this.minutesLeft < 0L) {
                                    // stop tasks
                                    ((ScheduledFuture) device.getUserData()).cancel(false);

                                    // stop device
                                    try {
                                        // When the count ends the device is stopped with
                                        // deviceactive false, again with timer enabled false so
                                        // the echo cancels the stored future.
                                        sendJson(device, new JSONObject().put("command", "setDeviceParams").put("params", new JSONObject().put("deviceactive", false).put("timer", new JSONObject().put("enabled", false))));
                                    } catch (JSONException e) {
                                        // ignore
                                    }
                                } else {
                                    // calculate remaining time
                                    final int hours = (int) TimeUnit.MINUTES.toHours(this.minutesLeft);
                                    // Here 89 minutes left shows 1:29, and a duration of 0:01
                                    // shows nothing: the first run leaves 0, giving 0:00, which
                                    // equals the starting last values, so no remainingtime is sent
                                    // before the stop.
                                    final int minutes = (int) (this.minutesLeft - TimeUnit.HOURS.toMinutes(hours));

                                    // update view
                                    if (this.lastHours != hours || this.lastMinutes != minutes) {
                                        try {
                                            sendState(device, new JSONObject().put("timer", new JSONObject().put("remainingtime", DeviceCommands.timeOfDay(hours, minutes))));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        this.lastHours = hours;
                                        this.lastMinutes = minutes;
                                    }
                                }
                            }
                        }, 0L, 500L, TimeUnit.MILLISECONDS));
                }
            }
        }
        else if (state.has("timer"))
        {
            // Reached only for devices with timer slots. The timer list is edited locally, and
            // observers are told via dispatch.
            final JSONObject jsonTimer = state.getJSONObject("timer");
            // timer_delete removes the first timer whose getId() equals the given id and then
            // stops; an unknown id removes nothing, and dispatch still runs below.
            if(jsonTimer.has("timer_delete"))
            {
                // remove existing timer
                final int id = jsonTimer.getInt("timer_delete");

                for (int i=0; i<device.getTimers().size(); i++)
                {
                    if(((BaseTimer) device.getTimers().get(i)).getId() == id)
                    {
                        device.getTimers().remove(i);
                        break;
                    }
                }
            }
            else if(jsonTimer.has("timer_id"))
            {
                // existing timers are only acknowledged with a notice
                if((jsonTimer.has("enabled")) && (jsonTimer.getBoolean("enabled")))
                    Toast.makeText(getContext(), R.string.demo_only_local_user_data, Toast.LENGTH_LONG).show();
            }
            else
            {
                // create new timer
                final BaseTimer newTimer;
                // supportsChainControl() picks ToggleSetting, otherwise MultiValueSetting;
                // TimerJsonParser.readTimer fills it from the same timer JSON.
                if(device.supportsChainControl()) {
                    newTimer = new ToggleSetting();
                } else {
                    newTimer = new MultiValueSetting();
                }
                TimerJsonParser.readTimer(newTimer, jsonTimer);
                // setChained(true) and the setEnabled(false) below run after readTimer, so a new
                // timer always ends up chained and disabled whatever the JSON held for those
                // values.
                newTimer.setChained(true);
                // Ids are 1-based like the parser's timer_id, e.g. a third timer gets id 3.
                newTimer.setId(device.getTimers().size() + 1);
                newTimer.setEnabled(false);
                device.getTimers().add(newTimer);
            }
            // dispatch runs after every timer object on a device with schedules, including an
            // ignored timer_id or a timer_delete that matched nothing, with the key timer and 0.
            dispatch(device, "timer", 0);
        }
    }

    /**
     * The version, MAC, variant and product fields are set before createDemoDevices, which runs
     * last; it calls getContext() for every config, so it comes after super(application).
     */
    public DemoBackend(final Application_SI application) {
        super(application);

        this.hardwareVersion = "10.0.0";
        this.softwareVersion = "10.0.0";
        this.bootloaderVersion = "10.0";
        this.macAddress = "be:ef:be:ef:be:ef";
        this.variant = 11;
        this.productId = 278;
        createDemoDevices();
    }
}
