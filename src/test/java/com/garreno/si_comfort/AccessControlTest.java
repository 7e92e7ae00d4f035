package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.backend.DemoBackend;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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

    private Intent intent(Class<? extends Activity> screen) {
        return new Intent(app, screen).putExtra("device", zks.toString()).putExtra("io_type", 1);
    }

    private static String texts(Activity activity) {
        StartApp.idle(1);
        return String.join("\n", StartApp.visibleTexts(activity.getWindow().getDecorView()));
    }

    /** Types a text into the edit-text dialog the screen opened last and presses OK. */
    private static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userManagementListsTheUsersAndAddsOne() throws Exception {
        Activity list = Robolectric.buildActivity(AcsUserManagementActivity.class, intent(AcsUserManagementActivity.class)).setup().get();
        String shown = texts(list);
        assertTrue(shown, shown.contains("Max Mustermann") && shown.contains("Sabine Leutheusser-Schnarrenberg"));

        // The add button's intent (Device.canAddUser() reads a user limit nothing sets yet).
        Activity add = Robolectric.buildActivity(AcsUserAddActivity.class, intent(AcsUserAddActivity.class)).setup().get();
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
        backend.applyDeviceJson(zks, new JSONObject("{\"userdetails\":{\"userid\":7,\"username\":\"Erika Musterfrau\",\"usertype\":2}}"), false);
        StartApp.idle(1);
        UserListAdapter users = (UserListAdapter) ((RecyclerView) list.findViewById(R.id.userlistView)).getAdapter();
        assertEquals(4, users.getItemCount());
        assertEquals("Erika Musterfrau", users.getItem(3).getName());
    }
}

