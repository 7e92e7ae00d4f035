package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.backend.AcsDevice;
import com.garreno.si_comfort.backend.DemoBackend;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.DeviceType;
import com.garreno.si_comfort.backend.SlotGroup;
import com.garreno.si_comfort.backend.UserCodeList;

import command.DeviceStateCodec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The access-control screens on the demo ZKS system of the cloud backend. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {

    /** The cloud backend Application_SI creates, which also keeps the requests the screens send. */
    static class RecordingBackend extends DemoBackend {
        final List<JSONObject> sent = new ArrayList<>();

        RecordingBackend(Application_SI app) {
            super(app);
        }

        @Override
        public int sendJson(Device device, JSONObject json) {
            sent.add(json);
            return super.sendJson(device, json);
        }

        /** The system acknowledges the request the screens sent last. */
        void acknowledge(Device device) {
            for (Object listener : getUpdateListeners()) {
                ((DeviceManager.UpdateListener) listener).onUpdate(device, "ok", 0);
            }
        }

        boolean hears(Object listener) {
            return getUpdateListeners().contains(listener);
        }

        JSONObject last(String command) {
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (command.equals(sent.get(i).optString("command"))) return sent.get(i);
            }
            throw new AssertionError("not sent: " + command + " in " + sent);
        }
    }

    private Application_SI app;
    private RecordingBackend backend;
    private Device zks;

    @Before
    public void setUp() throws Exception {
        app = (Application_SI) RuntimeEnvironment.getApplication();
        backend = new RecordingBackend(app);
        Field field = Application_SI.class.getDeclaredField("cloudBackend");
        field.setAccessible(true);
        field.set(app, backend);
        // The device list hands the demo devices to the backend (DeviceListAdapter.attachCollection).
        backend.startSync();
        backend.stopSync();
        for (Device device : (List<Device>) backend.getDevices()) {
            if (device.getName2().endsWith("(GENIUS B)")) zks = device;
        }
        assertNotNull(zks);
    }

    /** Settings go out only to a system at home (io_type 0): the demo system stands in for it. */
    private void standInForHome() throws Exception {
        Field local = Application_SI.class.getDeclaredField("localBackend");
        local.setAccessible(true);
        local.set(app, backend);
    }

    private Intent intent(Class<? extends Activity> screen) {
        return new Intent(app, screen).putExtra("device", zks.toString()).putExtra("io_type", 1);
    }

    private static String texts(Activity activity) {
        StartApp.idle(1);
        return String.join("\n", StartApp.visibleTexts(activity.getWindow().getDecorView()));
    }

    /** Types a text into the field of the dialog the screen opened last (the dialogs focus it) and presses OK. */
    private static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userManagementListsTheUsersAndAddsOne() throws Exception {
        zks.getConnection().adminAccess = true; // logged in as admin
        Activity list = StartApp.start(intent(AcsUserManagementActivity.class));
        String shown = texts(list);
        assertTrue(shown, shown.contains("Max Mustermann") && shown.contains("Sabine Leutheusser-Schnarrenberg"));

        list.findViewById(R.id.fabBotton).performClick();
        Activity add = StartApp.next(AcsUserAddActivity.class);
        add.findViewById(R.id.username_row).performClick();
        enter("Erika Musterfrau");
        add.findViewById(R.id.password_row).performClick();
        enter("Garden door");
        add.findViewById(R.id.save_button).performClick();
        JSONObject params = backend.last("createUser").getJSONObject("params");
        assertEquals("Erika Musterfrau", params.getString("username"));
        assertEquals(86400, params.getLong("duration"));
        assertTrue(add.isFinishing());

        // The system answers the read-back with the new user's id and then its details.
        StartApp.idle(1);
        backend.last("getUserIds");
        backend.applyDeviceJson(zks, new JSONObject("{\"userids\":[0,1,2,7]}"), false);
        backend.applyDeviceJson(zks, new JSONObject("{\"userdetails\":{\"userid\":7,\"username\":\"Erika Musterfrau\",\"usertype\":2,\"isdisabled\":true}}"), false);
        StartApp.idle(1);
        RecyclerView rows = list.findViewById(R.id.userlistView);
        UserListAdapter users = (UserListAdapter) rows.getAdapter();
        assertEquals(4, users.getItemCount());
        assertEquals("Erika Musterfrau", users.getItem(3).getName());
        // Max is enabled and shown as permanent; Erika is disabled.
        for (int i : new int[]{0, 3}) {
            UserListAdapter.UserViewHolder row = users.onCreateViewHolder(rows, 0);
            users.onBindViewHolder(row, i);
            assertEquals(users.getItem(i).getName(), i == 0, row.statusText.getText().toString().contains("Permanently"));
        }

        // A system that answers with no user ids asks for no user and leaves the screen up.
        backend.applyDeviceJson(zks, new JSONObject("{\"userids\":[]}"), false);
        StartApp.idle(1);
        assertFalse(list.isFinishing());
    }

    /** A drive's new name and its active level are read back from the system and shown. */
    @Test
    public void driveScreenShowsTheNameReadBackFromTheSystem() throws Exception {
        standInForHome();
        Device drives = null;
        for (Device device : (List<Device>) backend.getDevices()) {
            if (device.isSystemDrive()) drives = device;
        }
        Activity drive = StartApp.start(new Intent(app, AcsDriveClDetailActivity.class)
                .putExtra("device_id", 0).putExtra("io_type", 0).putExtra("device", drives.toString()));
        StartApp.idle(1);
        backend.sent.clear();
        drive.findViewById(R.id.name_row).performClick();
        enter("Hall window");
        StartApp.idle(1);
        assertEquals(0, backend.last("getAcsDeviceDetails").getJSONObject("params").getInt("deviceid"));
        backend.applyDeviceJson(drives, new JSONObject("{\"acsdevicedetails\":{\"deviceid\":0,\"devicename\":\"Hall window\",\"clamp7level\":true}}"), false);
        assertTrue(texts(drive).contains("Hall window"));
        assertTrue(((CompoundButton) drive.findViewById(R.id.adjust_active_sw)).isChecked());
    }

    /** The ventilation unit's LED brightness goes out once; the screen showing what the system reports sends nothing. */
    @Test
    public void aeromatBrightnessGoesOutOncePerChoice() throws Exception {
        standInForHome();
        Device unit = null;
        for (Device device : (List<Device>) backend.getDevices()) {
            if (device.getName2().equals(app.getString(R.string.demo_device_12_name))) unit = device;
        }
        Activity aeromat = StartApp.start(new Intent(app, AcsAeromatVTUpgradeDetailActivity.class)
                .putExtra("device_id", 0).putExtra("io_type", 0).putExtra("device", unit.toString()));
        StartApp.idle(1);
        backend.sent.clear();
        ((Spinner) aeromat.findViewById(R.id.spinner_aeromat_vt_upgrade_led_brightness)).setSelection(2);
        backend.applyDeviceJson(unit, new JSONObject("{\"acsdevicedetails\":{\"deviceid\":0,\"ledbrightness\":2}}"), false);
        StartApp.idle(1);
        assertEquals(backend.sent.toString(), 1, backend.sent.size());
    }

    /** Picks a date and a time in the pickers a row opens. */
    private static void pick(View row, int year, int month, int day, int hour, int minute) {
        row.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userDetailSendsDisablingAndTheTimeWindow() throws Exception {
        Activity detail = StartApp.start(intent(AcsUserDetailActivity.class).putExtra("user_id", 1));
        StartApp.idle(1);
        CompoundButton disabled = detail.findViewById(R.id.user_enabled_status);
        disabled.toggle();
        JSONObject params = backend.last("setUser").getJSONObject("params");
        assertEquals(1, params.getInt("userid"));
        assertEquals(disabled.isChecked(), params.getBoolean("isdisabled"));

        pick(detail.findViewById(R.id.acs_entry_end_row), 2030, 0, 20, 12, 0);
        pick(detail.findViewById(R.id.acs_entry_start_row), 2030, 0, 15, 8, 30);
        params = backend.last("setUser").getJSONObject("params");
        assertEquals(params.toString(), (5 * 24 + 3.5) * 3600, params.getLong("duration"), 0);
    }

    @Test
    public void codeRulesOfUsers() {
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        TextView field = new TextView(context);
        String[] pins = {"5827", "0123", "58a7", "583", "58270000"};
        boolean[] pinOk = {true, false, false, false, false};
        for (int i = 0; i < pins.length; i++) {
            field.setText(pins[i]);
            assertEquals(pins[i], pinOk[i], UserCodeList.validatePin(context, field, 4));
            assertEquals(pins[i], pinOk[i], field.getError() == null);
        }
        field.setText("0A1b2C3d");
        assertTrue(UserCodeList.validateHexCode(context, field));
        field.setText("0A1b2C3g");
        assertFalse(UserCodeList.validateHexCode(context, field));
        field.setText("0A1b2C3");
        assertFalse(UserCodeList.validateHexCode(context, field));
        field.setText("E");
        assertFalse(UserCodeList.validateName(context, field));
        assertEquals("The name has at least 2 characters.", field.getError().toString());
        field.setText("Ed");
        assertTrue(UserCodeList.validateName(context, field));
        field.setText("Edward Alexander Fitzgerald Smith");
        assertFalse(UserCodeList.validateName(context, field));

        // (context, end text, end layout, start layout, start, end) as the screens call it.
        TextInputLayout startLayout = new TextInputLayout(context);
        TextInputLayout endLayout = new TextInputLayout(context);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR, -1);
        assertFalse(UserCodeList.validateTimeWindow(context, field, endLayout, startLayout, start, end));
        assertEquals(app.getString(R.string.time_end_before_start), field.getError().toString());
        start.add(Calendar.DAY_OF_MONTH, -1);
        end.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(UserCodeList.validateTimeWindow(context, field, endLayout, startLayout, start, end));
        assertNotNull("a start in the past marks the start", startLayout.getError());
        assertEquals(null, endLayout.getError());
    }

    @Test
    public void subDeviceSettingsAndProtocol() throws Exception {
        standInForHome();
        Activity devices = StartApp.start(intent(AcsDeviceManagementActivity.class).putExtra("io_type", 0));
        String shown = texts(devices);
        assertTrue(shown, shown.contains("Master (GENIUS B)") && shown.contains("Innen"));
        RecyclerView rows = devices.findViewById(R.id.lstDevices);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (StartApp.visibleTexts(rows.getChildAt(i)).toString().contains("GENIUS B")) {
                rows.getChildAt(i).findViewById(R.id.view_container).performClick();
            }
        }
        Activity detail = StartApp.next(AcsGeniusDetailActivity.class);
        StartApp.idle(1);
        AcsDevice genius = zks.getSubDevice(0);

        CompoundButton clamp7 = detail.findViewById(R.id.switch_clamp7level);
        clamp7.toggle();
        JSONObject params = backend.last("setAcsDeviceDetails").getJSONObject("params");
        assertEquals(0, params.getInt("deviceid"));
        assertEquals(DeviceStateCodec.encodeSettings(genius.getDeviceType(), "clamp7level", clamp7.isChecked()),
                params.getString("devicespecific"));

        detail.findViewById(R.id.button_protocol_zero).performClick();
        assertEquals(0, backend.last("getProtocolData").getJSONObject("params").getInt("protocoltype"));
        backend.applyDeviceJson(zks, new JSONObject().put("deviceid", 0).put("protocoltype", 0)
                .put("protocoldata", "Door opened by Max Mustermann"), false);
        StartApp.idle(1);
        shown = StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Door opened by Max Mustermann"));
    }

    /** Clicks the row that shows the given title. */
    private static void click(Activity screen, String title) {
        ArrayList<View> rows = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
    }

    @Test
    public void everySubDeviceScreenShowsItsRowsAndTakesANewName() throws Exception {
        standInForHome();
        Set<String> screens = new HashSet<>();
        for (Device system : (List<Device>) backend.getDevices()) {
            if (system.getSubDevices() == null) continue;
            Activity devices = StartApp.start(new Intent(app, AcsDeviceManagementActivity.class)
                    .putExtra("device", system.toString()).putExtra("io_type", 0));
            RecyclerView rows = devices.findViewById(R.id.lstDevices);
            for (int i = 0; i < rows.getChildCount(); i++) {
                rows.getChildAt(i).findViewById(R.id.view_container).performClick();
                Intent intent = shadowOf(devices).getNextStartedActivity();
                if (!screens.add(intent.getComponent().getClassName())) continue;
                Activity screen = StartApp.start(intent);
                String shown = texts(screen);
                assertTrue(shown, shown.contains("Disabled") && shown.contains("Restart"));
                click(screen, "Rename");
                enter("Door " + i);
                assertEquals("Door " + i, backend.last("setAcsDeviceDetails").getJSONObject("params").getString("devicename"));
            }
        }
        assertEquals(6, screens.size());
    }

    @Test
    public void userSettingsRegisterThePhoneForKeyless() throws Exception {
        standInForHome();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<AcsUserSettingsActivity> screen =
                Robolectric.buildActivity(AcsUserSettingsActivity.class, intent(AcsUserSettingsActivity.class).putExtra("io_type", 0)).setup();
        Activity settings = screen.get();
        String shown = texts(settings);
        assertTrue(shown, shown.contains("Max Mustermann") && shown.contains("Log out"));
        click(settings, app.getString(R.string.keyless_registration));
        enter("0A1B2C3D");
        assertEquals("0A1B2C3D", backend.last("registerKeylessDevice").getJSONObject("params").getString("keylessregcode"));

        // Closed, the screen no longer hears the answers to requests.
        screen.pause().stop().destroy();
        assertFalse(backend.hears(settings));
    }

    @Test
    public void accessPropertiesListTheCodesByGroupAndEnrolANewOne() throws Exception {
        zks.getConnection().adminAccess = true; // logged in as admin
        Activity list = StartApp.start(intent(AcsAccessPropertyActivity.class).putExtra("user_id", 1).putExtra("ap_grp", SlotGroup.FINGERPRINT_GRP));
        StartApp.idle(1);
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount());

        list.findViewById(R.id.fab).performClick();
        AcsAccessPropertyAddActivity add = StartApp.next(AcsAccessPropertyAddActivity.class);
        add.findViewById(R.id.acs_access_property_add_confirm_button).performClick();
        JSONObject params = backend.last("createAccessProperty").getJSONObject("params");
        assertEquals(1, params.getInt("userid"));
        backend.acknowledge(zks);
        StartApp.idle(1);
        Fragment sync = add.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(sync instanceof SyncDialogFragment);
        backend.applyDeviceJson(zks, new JSONObject().put("enrollmentstate", "FINISH"), false);
        StartApp.idle(1);
        assertFalse(sync.isAdded());
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(AcsAccessPropertyActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.hasExtra("no_success"));
    }

    @Test
    public void advancedSystemSettingsReachTheSystem() throws Exception {
        standInForHome();
        AcsDevice reader = AcsDevice.create(app, DeviceType.RFID_READER);
        reader.setId(12);
        reader.setName("Gate");
        zks.addSubDevice(reader);
        Activity settings = StartApp.start(intent(AcsAdvSysSettingsActivity.class).putExtra("io_type", 0));
        // (Before the spinners take listeners: Robolectric reports every setSelection as a choice.)
        CompoundButton keyless = settings.findViewById(R.id.keyless_button);
        keyless.toggle();
        JSONObject params = backend.last("setAdminDeviceParams").getJSONObject("params");
        assertTrue(params.getBoolean("iskeylessenabled"));

        // A reader with a two-digit bus id chosen as master goes out with that id.
        StartApp.idle(1);
        Spinner master = settings.findViewById(R.id.acs_master_spinner);
        for (int i = 0; i < master.getCount(); i++) {
            if (master.getItemAtPosition(i).toString().equals("Gate - ID: 12")) master.setSelection(i);
        }
        StartApp.idle(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1);
        assertEquals(12, backend.last("setAdminDeviceParams").getJSONObject("params").getInt("commaster"));
    }

    @Test
    public void multiUserManagementListsTheEntries() throws Exception {
        Device relay = null;
        for (Device device : (List<Device>) backend.getDevices()) {
            if (relay == null && device.isMultiUser() && device.getEntryMap().size() == 2) relay = device;
        }
        Activity users = StartApp.start(new Intent(app, MultiUserManagementActivity.class).putExtra("device", relay.toString()).putExtra("io_type", 1));
        String shown = texts(users);
        assertTrue(shown, shown.contains("Administrator") && shown.contains("Max Mustermann"));
        relay.getConnection().adminAccess = true; // logged in as admin
        Activity user = StartApp.start(new Intent(app, MultiUserDetailActivity.class)
                .putExtra("device", relay.toString()).putExtra("io_type", 1).putExtra("user_id", 1));
        user.findViewById(R.id.usernameRow).performClick();
        enter("Erika Musterfrau");
        assertEquals("Erika Musterfrau", backend.last("setMultiUser").getJSONObject("params").getString("username"));
    }
}
