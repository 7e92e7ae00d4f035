package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.backend.BaseTimer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garreno.si_comfort.backend.CipherProvider;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceStandIn;
import standin.PushServer;

/**
 * The settings screens, each started with the intent the app uses for it: against a device
 * stand-in on loopback (local backend) or a demo device (cloud backend).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();

    @Test
    public void pushSettingsShowTheirLabelledRowsAndSendTheTokenAndFlagsAndAPushMessageOpensItsDialog() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000101", 8, 0)) {
            standIn.changeState(new JSONObject().put("PUSH_EVENT_OPEN", false));
            Activity screen = StartApp.open(PushSettingsActivity.class, StartApp.connect(standIn, 8), 0);
            StartApp.idle(1);
            screen.findViewById(R.id.rowMainPush).performClick();
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            StartApp.waitFor(10, () -> token.equals(standIn.getState().optString("pushtoken")));
            List<String> texts = StartApp.visibleTexts(screen.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.push_main)) && texts.contains(app.getString(R.string.push_open)));
            assertFalse(texts.toString(), texts.contains(app.getString(R.string.push_alert)));
            screen.findViewById(R.id.openSwitch).performClick();
            StartApp.waitFor(10, () -> standIn.getState().optBoolean("PUSH_EVENT_OPEN"));

            // A new token goes to the devices that have push on.
            standIn.changeState(new JSONObject().put("pushtoken", ""));
            Robolectric.buildService(PushMessagingService.class).create().get().onNewToken(token);
            StartApp.waitFor(10, () -> token.equals(standIn.getState().optString("pushtoken")));
        }

        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        PushServer.send(service, "Window open", "The terrace window is open");
        StartApp.next(PushDialogActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String texts = String.join("\n", StartApp.visibleTexts(dialog.getWindow().getDecorView()));
        assertTrue(texts, texts.contains("Window open") && texts.contains("The terrace window is open"));
    }

    @Test
    public void passwordScreensRejectBadPasswordsShowTheirStrengthAndSendAValidOne() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000102", 8, 0)) {
            Device device = StartApp.connect(standIn, 8);
            Activity screen = StartApp.start(new Intent(app, PasswordChangeActivity.class)
                    .putExtra("admin", false).putExtra("item", device.toString()));
            EditText newPassword = screen.findViewById(R.id.newpassword_field);
            EditText confirm = screen.findViewById(R.id.new_password_confirm_field);

            assertEquals(app.getString(R.string.too_less_password_length), change(screen, "abc", "abc", newPassword));
            assertEquals(app.getString(R.string.not_same_password), change(screen, "abcd1234", "abcd1235", confirm));
            assertEquals(app.getString(R.string.password_not_allowed_chars), change(screen, "abcd 1234", "abcd 1234", newPassword));
            assertNull(standIn.getPassword("user"));

            // The user's password is the default one the screen fills in as the old password.
            standIn.setPassword("user", app.getString(R.string.default_password));
            assertEquals(null, change(screen, "Secret-42", "Secret-42", newPassword));
            StartApp.waitFor(10, () -> "Secret-42".equals(standIn.getPassword("user")));

            // The admin's screen starts from the admin password it is given.
            Activity admin = StartApp.start(new Intent(app, PasswordChangeActivity.class)
                    .putExtra("admin", true).putExtra("pw", "admin-pw").putExtra("item", device.toString()));
            assertEquals("admin-pw", ((EditText) admin.findViewById(R.id.oldpassword_field)).getText().toString());

            // The remote access password needs four characters and shows its strength.
            Activity remote = StartApp.open(RemoteSettingsActivity.class, device, 0);
            EditText password = remote.findViewById(R.id.et_password);
            TextView submit = remote.findViewById(R.id.btn_submit);
            password.setText("abc");
            assertFalse(submit.isEnabled());
            assertTrue(remote.findViewById(R.id.content_password_si_d).isShown());
            password.setText("abcd");
            assertTrue(submit.isEnabled());
            password.setText("abcd1234");
            assertTrue(remote.findViewById(R.id.dynamic_heading_e).isShown());
            password.setText("Abcd-1234-xyz");
            assertTrue(remote.findViewById(R.id.dynamic_heading_f).isShown());

            // The admin stored the user's new password with that user's name; the next open logs in as the user.
            assertEquals("user", device.getUsername());
            app.getLocalBackend().refreshDevice(device);
            StartApp.waitFor(10, () -> !device.getConnection().authorized && device.getConnection().connected);
            StartApp.open(DeviceDetailActivity.class, device, 0);
            StartApp.waitFor(10, () -> "user".equals(device.getConnection().username));
        }
    }

    @Test
    public void cipherProviderGivesBackTheStoredSecret() {
        app.getCloudBackend().stopSync();
        Device device = (Device) app.getCloudBackend().getDevices().get(0);
        CipherProvider writer = new CipherProvider(app, device);
        assertNotNull(writer.initEncryptCipher());
        assertTrue(writer.encrypt("admin-secret"));

        CipherProvider reader = new CipherProvider(app, device);
        assertNotNull(reader.initDecryptCipher());
        assertEquals("admin-secret", reader.decrypt());
    }

    @Test
    public void timersAreListedAddedAndDeletedUnlessUndone() {
        Device device = demoDevice("Office window");
        List<String> events = new CopyOnWriteArrayList<>();
        app.getCloudBackend().addEventListener(new DeviceManager.EventListener() {
            @Override
            public void onEvent(Device d, String event, Object data) {
                if (d.equals(device)) events.add(event);
            }

            @Override
            public Context getContext() {
                return app;
            }
        });
        DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, demoDevice("Terrace awning"), 1);
        assertEquals("a drive with timer slots shows its timers row", View.VISIBLE, detail.findViewById(R.id.schedules_section).getVisibility());
        detail.findViewById(R.id.schedules_row).performClick();
        assertEquals(TimersActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        TimersActivity timers = StartApp.open(TimersActivity.class, device, 1);
        RecyclerView list = timers.findViewById(R.id.timers);
        assertEquals("free slots are not listed", 0, list.getAdapter().getItemCount());

        timers.findViewById(R.id.fab).performClick();
        TimerDetailsActivity details = StartApp.next(TimerDetailsActivity.class);
        assertEquals(-1, details.getIntent().getIntExtra("timer", 0));
        shadowOf(details).clickMenuItem(R.id.action_done);
        assertFalse("a timer without days is not sent", details.isFinishing() || events.contains("timer"));

        assertTrue(StartApp.visibleTexts(details.getWindow().getDecorView()).containsAll(Arrays.asList(
                app.getString(R.string.monday), app.getString(R.string.sunday))));
        ((CompoundButton) details.findViewById(R.id.TiSearchButton)).setChecked(true);
        shadowOf(details).clickMenuItem(R.id.action_done);
        StartApp.idle(1);
        assertTrue(details.isFinishing());
        assertTrue(events.toString(), events.contains("timer"));
        StartApp.waitFor(10, () -> list.getAdapter().getItemCount() == 1);

        events.clear();
        TimerAdapter adapter = (TimerAdapter) list.getAdapter();
        adapter.removeTimer(0);
        StartApp.idle(1);
        timers.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        StartApp.idle(4);
        assertEquals(1, adapter.getItemCount());
        assertTrue("undo sends nothing: " + events, events.isEmpty());

        adapter.removeTimer(0);
        StartApp.idle(4);
        StartApp.waitFor(10, () -> events.contains("timer"));
        for (BaseTimer timer : (List<BaseTimer>) device.getTimers()) assertFalse(timer.isChained());
    }

    @Test
    public void timerRowShowsItsFanLevelAndMode() throws Exception {
        Device unit = demoDevice("Ventilation unit");
        app.getCloudBackend().sendJson(unit, new JSONObject("{\"command\":\"setDeviceParams\",\"params\":{\"timer\":{"
                + "\"poweron_time\":{\"hour\":7,\"minute\":0},\"poweron_weekday\":127,\"duration\":{\"hour\":1,\"minute\":0},"
                + "\"fanmode\":\"NORMAL\",\"fanpower\":60}}}"));
        TimersActivity timers = StartApp.open(TimersActivity.class, unit, 1);
        RecyclerView list = timers.findViewById(R.id.timers);
        StartApp.waitFor(10, () -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 320, 400);
        String row = StartApp.visibleTexts(list).toString();
        assertTrue(row, row.contains("Fan level: 60 %") && row.contains("Mode: Normal"));
    }

    @Test
    public void bathControlModesReachTheBackend() {
        Device device = demoDevice("Ventilation unit");
        Activity screen = StartApp.open(BathControlActivity.class, device, 1);
        // one label a value sent: IN, OUT
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spin_bath_active_mode)).getCount());
        ((Spinner) screen.findViewById(R.id.spin_bath_active_mode)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spin_bath_passive_mode)).setSelection(2);
        StartApp.idle(1);
        assertEquals(2, device.getBathActiveMode());
        assertEquals(3, device.getBathPassiveMode());
    }

    @Test
    public void moreSettingsRowsShowTheirTitles() {
        Activity screen = StartApp.open(MoreSettingsActivity.class, demoDevice("Skylight"), 1);
        List<String> texts = StartApp.visibleTexts(screen.getWindow().getDecorView());
        for (int title : new int[]{R.string.wizard_title, R.string.remote_title, R.string.reboot_title, R.string.remove_device_title}) {
            assertTrue(texts.toString(), texts.contains(app.getString(title)));
        }
        assertTrue(screen.findViewById(R.id.FragmentDeviceSettings_RemoveDeviceRow).getHeight() > 0);
    }

    @Test
    public void afterALogOutTheDeviceIsConnectedAgainAndLoggedOut() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000106", 8, 0)) {
            Device device = StartApp.connect(standIn, 8);
            Object session = device.getSession();
            StartApp.open(MoreSettingsActivity.class, device, 0).findViewById(R.id.FragmentDeviceSettings_LogoutRow).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(10, () -> device.getSession() != null && device.getSession() != session && device.getConnection().connected);
            assertFalse(device.getConnection().authorized);
            // opened again, the drive asks for the login with no error, and the login works
            DeviceDetailActivity detail = StartApp.open(DeviceDetailActivity.class, device, 0);
            StartApp.idle(2);
            assertNull(StartApp.shownDialog(app.getString(R.string.op_error_message)));
            StartApp.logIn(detail, "admin", "admin", false);
            StartApp.waitFor(10, () -> device.getConnection().authorized);
        }
    }

    @Test
    public void theUsersRowListsTheUsersOfADriveAndOfASystem() throws Exception {
        for (int type : new int[]{8, 7}) {
            try (DeviceStandIn standIn = new DeviceStandIn("SI000010" + type, type, 0)) {
                standIn.answer("{\"command\":\"setMultiUser\",\"params\":{\"username\":\"Erika\"}}");
                StartApp.open(MoreSettingsActivity.class, StartApp.connect(standIn, type), 0).findViewById(R.id.FragmentDeviceSettings_MultiUserRow).performClick();
                Activity users = StartApp.next(MultiUserManagementActivity.class);
                StartApp.waitFor(10, () -> StartApp.visibleTexts(users.getWindow().getDecorView()).contains("Erika"));
            }
        }
    }

    @Test
    public void choosingAnAvailableExternalDeviceSendsAddExternalDevice() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000104", 8, 0)) {
            standIn.changeState(new JSONObject().put("devices", new JSONArray().put(new JSONObject()
                    .put("type", 8).put("variant", 0).put("subvariant", 0).put("serialnr", "SI0000999")
                    .put("id", "1").put("name", "Cellar unit")))
                    .put("externaldevices", new JSONObject().put("capacity", 2).put("devices", new JSONArray())));
            Device device = StartApp.connect(standIn, 8);
            StartApp.waitFor(10, () -> device.getMaxExternalDevices() == 2);
            Activity screen = StartApp.start(new Intent(app, ExternalDevicesActivity.class).putExtra("saved", false)
                    .putExtra("item", device.toString()).putExtra("io", 0));
            // Below the device's capacity the add button offers the available devices.
            screen.findViewById(R.id.fab).performClick();
            screen = StartApp.next(ExternalDevicesActivity.class);
            assertTrue(screen.getIntent().getBooleanExtra("saved", false));
            RecyclerView list = screen.findViewById(R.id.deviceList);
            StartApp.waitFor(10, () -> list.getAdapter().getItemCount() == 1);
            // One frame for the list (the looper alone does not lay the row out here).
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 320, 400);
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertTrue("an online device shows its serial", StartApp.visibleTexts(row).toString().contains("SI0000999"));
            row.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.name2)).setText("secret1");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(10, () -> standIn.getState().optJSONObject("externaldevices").optJSONArray("devices").length() > 0);
            JSONObject added = standIn.getState().getJSONObject("externaldevices").getJSONArray("devices").getJSONObject(0);
            assertEquals("SI0000999", added.getString("serialnr"));
            assertEquals("secret1", added.getString("password"));
        }
    }

    /**
     * A sensor the bridge reports opens its screens, reached through the bridge; the bridge's add
     * button opens the menu of the kinds it scans for, and a window sensor added from it walks the
     * calibration steps.
     */
    @Test
    public void bridgeSensorsOpenTheirScreensAndAWindowSensorAddedThroughTheMenuWalksTheCalibrationSteps() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000105", 11, 0)) {
            standIn.changeState(new JSONObject().put("externaldevices", new JSONObject().put("capacity", 2).put("devices", new JSONArray())));
            Device bridge = StartApp.connect(standIn, 11);
            StartApp.waitFor(10, () -> bridge.getMaxExternalDevices() == 2);
            standIn.changeState(new JSONObject().put("windowsensors", new JSONArray().put(new JSONObject().put("serialnr", "S1").put("battery", 80))));
            StartApp.waitFor(10, () -> !bridge.getSensors().isEmpty());
            Intent intent = new Intent(app, EnOceanSettingsActivity.class).putExtra("item", bridge.getSensors().get(0).toString())
                    .putExtra("parent", bridge.toString()).putExtra("io", 0);
            assertFalse(StartApp.start(intent).isFinishing());
            intent.setClass(app, DeviceDetailActivity.class).putExtra("io", 2);
            Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup();

            Activity screen = StartApp.start(new Intent(app, ExternalDevicesActivity.class).putExtra("saved", false)
                    .putExtra("item", bridge.toString()).putExtra("io", 0));
            assertTrue(screen.findViewById(R.id.deviceList).getHeight() > 0);
            screen.findViewById(R.id.fab).performClick();
            StartApp.idle(1);
            List<String> texts = StartApp.visibleTexts(screen.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.enocean_addwindowhandles)));
            screen.findViewById(R.id.type_0_label).performClick();
            Activity add = StartApp.next(EnOceanAddActivity.class);
            assertEquals(0, add.getIntent().getIntExtra("dev_type", -1));
            shadowOf(add).clickMenuItem(R.id.save);
            Activity calibration = StartApp.next(CalibrationActivity.class);
            TextView title = calibration.findViewById(R.id.title);
            TextView message = calibration.findViewById(R.id.message);
            assertEquals(app.getString(R.string.calibration_ui_title_prep), title.getText().toString());

            standIn.changeState(new JSONObject().put("calibration_nextstep", "SASH_CLOSE"));
            StartApp.waitFor(10, () -> app.getString(R.string.calibration_ui_success_finish).equals(message.getText().toString()));
            standIn.changeState(new JSONObject().put("calibration_nextstep", "CALIBRATION_FAILED"));
            StartApp.waitFor(10, () -> app.getString(R.string.calibration_ui_error_msg).equals(message.getText().toString()));
        }
    }

    private Device demoDevice(String name) {
        app.getCloudBackend().stopSync();
        for (Device device : (List<Device>) app.getCloudBackend().getDevices()) {
            if (name.equals(device.getName2())) return device;
        }
        throw new AssertionError(name);
    }

    /** Types both fields, presses change and returns the error the screen shows (null: none). */
    private static String change(Activity screen, String password, String confirmation, EditText errorField) {
        errorField.setError(null);
        ((EditText) screen.findViewById(R.id.newpassword_field)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password_confirm_field)).setText(confirmation);
        screen.findViewById(R.id.change_button).performClick();
        StartApp.idle(1);
        return errorField.getError() == null ? null : errorField.getError().toString();
    }
}
