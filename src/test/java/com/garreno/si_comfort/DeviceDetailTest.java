package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.SettingsStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

/** The device detail screen, opened for the demo devices the way the list opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    private Application_SI app;

    @Before
    public void showDemoDevices() {
        app = (Application_SI) RuntimeEnvironment.getApplication();
        DeviceListActivity list = StartApp.launch().get();
        list.selectNavItem(R.id.nav_acs);
        StartApp.idle(2);
    }

    private Device demoDevice(int nameRes) {
        for (Object device : app.getCloudBackend().getDevices()) {
            if (((Device) device).getName2().equals(app.getString(nameRes))) return (Device) device;
        }
        throw new AssertionError("no demo device " + app.getString(nameRes));
    }

    /** The intent DeviceListActivity starts for a device of the demo section. */
    private DeviceDetailActivity open(Device device) {
        Intent intent = new Intent(app, DeviceDetailActivity.class);
        intent.putExtra("item", device.toString());
        intent.putExtra("io", 1);
        intent.putExtra("nav_sect", R.id.nav_acs);
        DeviceDetailActivity detail = StartApp.start(intent);
        StartApp.idle(1);
        return detail;
    }

    private static String texts(Activity activity) {
        return String.join("\n", StartApp.visibleTexts(activity.getWindow().getDecorView()));
    }

    @Test
    public void everyKindOfTheDemoOpensItsScreen() {
        for (Object device : app.getCloudBackend().getDevices()) {
            String name = ((Device) device).getName2();
            DeviceDetailActivity screen = open((Device) device);
            assertTrue(name, texts(screen).contains(name));
            // A lock system offers its user management, a ventilation unit does not.
            if (name.endsWith("(GENIUS B)") || name.equals("Ventilation unit")) {
                assertEquals(name, name.endsWith(")"), screen.findViewById(R.id.user_management_row).isShown());
            }
        }
    }

    /** A drive at home (the device stand-in): the screen shows what it reports and follows a lock. */
    @Test
    public void driveScreenShowsTheReportedStateAndFollowsTheLock() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000201", 8, 0)) {
            Device drive = StartApp.connect(standIn, 8);
            standIn.changeState(new JSONObject("{\"state\":\"OPEN\",\"locked\":false,\"auto_lock\":true,\"remote_active\":false,"
                    + "\"alarm_tone\":true,\"alarm_lock\":true,\"fanmode\":\"IN_OUT_WRG\",\"holidaymode\":false}"));
            StartApp.waitFor(10, drive::hasAlarm);
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, drive, 0);
            StartApp.idle(3);
            String shown = texts(detail);
            assertTrue(shown, shown.contains("Display: Open") && shown.contains("Window: Open"));
            assertTrue(detail.findViewById(R.id.remote_row).isShown());
            assertEquals("the screen sends no fan mode of its own", "IN_OUT_WRG", standIn.getState().getString("fanmode"));
            assertTrue(((CompoundButton) detail.findViewById(R.id.alarm_lock_switch)).isChecked());
            ((CompoundButton) detail.findViewById(R.id.alarm_tone_switch)).toggle();
            StartApp.waitFor(10, () -> !standIn.getState().optBoolean("alarm_tone"));
            ((CompoundButton) detail.findViewById(R.id.inhibit_switch)).toggle();
            StartApp.waitFor(10, () -> standIn.getState().optBoolean("holidaymode"));

            TextView lock = detail.findViewById(R.id.lock_status_text);
            assertEquals("Unlocked", lock.getText().toString());
            detail.findViewById(R.id.lock_device_button).performClick();
            StartApp.waitFor(10, () -> "Locked".equals(lock.getText().toString()));
        }
    }

    /**
     * The first screen under the header shows the name, then place and floor; each shown button has
     * a word and each row a finger's height; the name row's dialog renames the device in the backend.
     */
    @Test
    public void nameComesFirstWithPlaceAndFloorAndButtonsAndRowsCanBeTappedAndTheNameRowRenames() {
        Device window = demoDevice(R.string.demo_device_7_name);
        DeviceDetailActivity detail = open(window);
        List<String> texts = StartApp.visibleTexts(detail.getWindow().getDecorView());
        assertEquals(Arrays.asList(app.getString(R.string.name_title), window.getName2()), texts.subList(0, 2));
        assertTrue(texts.toString(), texts.toString().contains(window.getPlace()) && texts.toString().contains(window.getFloor()));
        View nameRow = detail.findViewById(R.id.name_row);
        int[] at = new int[2];
        nameRow.getLocationInWindow(at);
        assertTrue(at[1] + nameRow.getHeight() <= detail.getWindow().getDecorView().getHeight());
        float finger = 48 * app.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.name_row, R.id.open_button, R.id.stop_button, R.id.device_info_row}) {
            View view = detail.findViewById(id);
            assertTrue(view.isShown() && view.getHeight() >= finger && view.getWidth() > 0);
        }
        assertTrue(texts.containsAll(Arrays.asList(app.getString(R.string.command_open),
                app.getString(R.string.command_stop), app.getString(R.string.device_info_title))));

        nameRow.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Hall window");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1);
        assertEquals("Hall window", window.getName2());
        assertTrue(texts(detail).contains("Hall window"));
    }

    /** The detail screen's login keeps the name My access settings shows and a multi-user rename logs in with. */
    @Test
    public void aSystemLoginNameShowsOnMyAccessSettingsAndARenamedUserStaysLoggedIn() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000207", 7, 0)) {
            standIn.answer("{\"command\":\"setMultiUser\",\"params\":{\"userid\":0,\"username\":\"admin\"}}");
            standIn.setPassword("chief", "admin"); // the device keeps a renamed user's password
            Device system = StartApp.add(standIn, 7);
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, system, 0);
            StartApp.idle(1);
            StartApp.logIn(detail, "admin", "admin", true);
            StartApp.waitFor(10, () -> system.getConnection().adminAccess);
            Intent intent = new Intent(app, AcsUserSettingsActivity.class).putExtra("device", system.toString()).putExtra("io_type", 0);
            assertEquals("admin", ((TextView) StartApp.start(intent).findViewById(R.id.user_name_text)).getText().toString());

            app.getLocalBackend().sendCommand(system, "getMultiUsers");
            StartApp.waitFor(10, () -> system.getEntryMap().size() == 1);
            StartApp.start(intent.setClass(app, MultiUserDetailActivity.class).putExtra("user_id", 0)).findViewById(R.id.usernameRow).performClick();
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.edit_text)).setText("chief");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(10, () -> "chief".equals(system.getConnection().username));
        }
    }

    /**
     * The detail screen's admin login, asked for by Device management in a remembered user's
     * session, shows its name on My access settings and leaves the user's stored login, with which
     * the screen opens again, also after a restart.
     */
    @Test
    public void theAdminLoginOfTheDetailScreenShowsItsNameOnMyAccessSettingsAndKeepsTheStoredLogin() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000209", 7, 0)) {
            standIn.setPassword("erika", "Garden-gate7");
            Device system = StartApp.add(standIn, 7);
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, system, 0);
            StartApp.idle(1);
            StartApp.logIn(detail, "erika", "Garden-gate7", true);
            StartApp.waitFor(10, () -> system.getConnection().authorized);
            detail.findViewById(R.id.acs_device_management_row).performClick();
            StartApp.idle(1);
            AlertDialog login = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("login_a")).getDialog();
            ((EditText) login.findViewById(R.id.edit_password)).setText("admin");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(10, () -> system.getConnection().adminAccess);
            Intent intent = new Intent(app, AcsUserSettingsActivity.class).putExtra("device", system.toString()).putExtra("io_type", 0);
            assertEquals("admin", ((TextView) StartApp.start(intent).findViewById(R.id.user_name_text)).getText().toString());

            app.getSettingsStore().save();
            SettingsStore restarted = new SettingsStore(app);
            restarted.load();
            Device stored = (Device) restarted.getDevices().get(0);
            assertEquals(Arrays.asList("erika", "Garden-gate7"), Arrays.asList(stored.getUsername(), stored.getPassword()));
            app.getLocalBackend().refreshDevice(system); // the session ends
            StartApp.waitFor(10, () -> !system.getConnection().authorized && system.getConnection().connected);
            StartApp.open(DeviceDetailActivity.class, system, 0);
            StartApp.waitFor(10, () -> "erika".equals(system.getConnection().username));
        }
    }

    /** An IO-module system with a keypad, logged in as admin from the list, offers user management on its detail screen's first open. */
    @Test
    public void anIoModuleSystemOffersUserManagementOnTheFirstOpenAfterAnAdminLogin() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000208", 7, 0)) {
            standIn.answer("{\"command\":\"setAdminDeviceParams\",\"params\":{\"adddevice\":true}}"); // a keypad on its bus
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, StartApp.connect(standIn, 7), 0);
            StartApp.waitFor(10, () -> detail.findViewById(R.id.user_management_row).isShown());
        }
    }

    /** A window-drive system (variant 4) offers user management once its bus reports a reader. */
    @Test
    public void userManagementRowShowsWhenADriveSystemReportsAReader() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000210", 7, 4)) {
            JSONObject taught = new JSONObject(standIn.answer("{\"command\":\"setAdminDeviceParams\",\"params\":{\"adddevice\":true}}"));
            Device system = StartApp.connect(standIn, 7);
            system.setVariant(4); // as the device's discovery answer tells it
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, system, 0);
            View row = detail.findViewById(R.id.user_management_row);
            assertFalse(row.isShown());
            standIn.changeState(new JSONObject().put("acsdevices", taught.get("acsdevices")));
            StartApp.waitFor(10, row::isShown);
        }
    }

    /** Type 9 has no class of its own; its detail screen opens with the header of a generic device. */
    @Test
    public void aDeviceOfTypeNineOpensItsDetailScreen() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000109", 9, 0)) {
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, StartApp.connect(standIn, 9), 0);
            assertTrue(texts(detail).contains(app.getString(R.string.name_title)));
        }
    }

    @Test
    public void fanLevelSetOnTheScreenReachesTheBackend() {
        Device unit = demoDevice(R.string.demo_device_12_name);
        DeviceDetailActivity detail = open(unit);
        SeekBar fanLevel = detail.findViewById(R.id.fan_level_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(fanLevel).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(fanLevel);
        fanLevel.setProgress(2);
        drag.onStopTrackingTouch(fanLevel);
        StartApp.idle(1);
        assertEquals(unit.getFanLevelCount() > 7 ? 2 : 3, unit.getFanLevel());
    }

    @Test
    public void headerPhotoIsCroppedIntoTheCropFile() throws Exception {
        Device window = demoDevice(R.string.demo_device_7_name);
        DeviceDetailActivity detail = open(window);
        File pictures = detail.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, window.getSerial() + ".jpg"))) {
            Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        detail.onContextItemSelected(new RoboMenuItem(R.id.context_edit));
        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        Activity cropScreen = StartApp.start(crop.intent);
        shadowOf(detail).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        StartApp.idle(1);

        assertTrue(new File(pictures, window.getSerial() + "_crop.jpg").exists());
        assertTrue(new File(pictures, window.getSerial() + "_thumb.jpg").exists());
    }

    @Test
    public void driveCommandsReachTheBackendAndTheScreenFollowsTheState() {
        Device window = demoDevice(R.string.demo_device_7_name);
        DeviceDetailActivity detail = open(window);
        android.widget.Button openButton = detail.findViewById(R.id.open_button);
        assertTrue(openButton.isShown());
        assertTrue(openButton.isEnabled());
        assertFalse(window.isOpen());

        openButton.performClick();
        StartApp.idle(1);
        assertEquals(3, window.getLockState());
        assertFalse(openButton.isEnabled());

        detail.findViewById(R.id.stop_button).performClick();
        StartApp.idle(1);
        assertEquals(4, window.getLockState());
        assertTrue(openButton.isEnabled());
    }
}

