package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garreno.si_comfort.backend.Device;
import com.google.android.material.navigation.NavigationView;

import command.DeviceCommands;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import standin.DeviceStandIn;

/** The list screen, its licence, drawer and login, and the legal page it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();

    @Test
    public void decliningTheLicenceEndsTheAppAndStoresNothing() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Intent eulaIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
        eula.findViewById(R.id.button_cancel).performClick();
        assertTrue(eula.isFinishing());

        shadowOf(list).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);
        StartApp.idle(1);

        assertTrue(list.isFinishing());
        assertFalse(app.getSettingsStore().isEulaAccepted());
        assertTrue(app.getSharedPreferences("pref_main", 0).getAll().isEmpty());
    }

    @Test
    public void drawerSectionsSwitchBetweenLocalIgnoredAndDemoDevices() {
        app.getSettingsStore().getDevices().add(device("SI0000011", "Terrace roller shutter", 1));
        app.getSettingsStore().getIgnoredDevices().add(device("SI0000012", "Cellar window", 1));
        DeviceListActivity list = acceptedList();
        String demoName = app.getString(R.string.demo_device_1_name);

        String local = screenTexts(list);
        assertTrue(local, local.contains("Terrace roller shutter"));
        assertFalse(local, local.contains("Cellar window") || local.contains(demoName));

        String ignored = pickSection(list, R.id.nav_hec);
        assertTrue(ignored, ignored.contains("Cellar window") && ignored.contains(app.getString(R.string.section_ignored)));
        assertFalse(ignored, ignored.contains("Terrace roller shutter") || ignored.contains(demoName));

        String demo = pickSection(list, R.id.nav_acs);
        assertTrue(demo, demo.contains(demoName));
        assertFalse(demo, demo.contains("Cellar window") || demo.contains("Terrace roller shutter"));

        String back = pickSection(list, R.id.nav_shs);
        assertTrue(back, back.contains("Terrace roller shutter"));
        assertFalse(back, back.contains(demoName));
    }

    @Test
    public void loggingInToADeviceNotSetUpAsksItsVariantAndOpensItsWiFiSetup() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000021", 8, 0)) {
            standIn.setPassword("admin", "Garden-gate7");
            standIn.changeState(new JSONObject().put("devicestatus", 10).put("devicename", "Terrace roller shutter"));
            app.getSettingsStore().getDevices().add(device("SI0000021", "Terrace roller shutter", standIn.getPort()));
            DeviceListActivity list = acceptedList();
            Device device = (Device) app.getLocalBackend().getDevices().get(0);
            StartApp.waitFor(20, () -> device.getSession() != null);
            StartApp.idle(1);

            logIn(list, "admin", "garden-gate7");
            StartApp.waitFor(20, () -> shownDialog(app.getString(R.string.login_error_title)) != null);
            assertNull(shadowOf(list).getNextStartedActivity());

            logIn(list, "admin", "Garden-gate7");
            StartApp.waitFor(20, () -> shownDialog(app.getString(R.string.variant_title)) != null);
            shownDialog(app.getString(R.string.variant_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] started = new Intent[1];
            StartApp.waitFor(20, () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null
                    && WiFiWizardActivity.class.getName().equals(started[0].getComponent().getClassName()));
            assertTrue(device.getConnection().authorized);
            assertTrue(started[0].getBooleanExtra("init", false));
            assertEquals("SI0000021", Device.fromJson(app, started[0].getStringExtra("item")).getSerial());
            StartApp.waitFor(20, () -> standIn.getState().optInt("devicestatus") == 1);
            assertEquals(0, standIn.getState().getInt("variant"));
        }
    }

    @Test
    public void aSetUpDeviceOffersItsButtonAndOpensItsDetailScreenWhoseLoginKeepsItConnected() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000022", 8, 0)) {
            standIn.setPassword("user", "Garden-gate7");
            standIn.changeState(new JSONObject().put("configured", true).put("button_action", 1).put("devicename", "Terrace roller shutter"));
            app.getSettingsStore().getDevices().add(device("SI0000022", "Terrace roller shutter", standIn.getPort()));
            DeviceListActivity list = acceptedList();
            Device device = (Device) app.getLocalBackend().getDevices().get(0);
            StartApp.waitFor(20, () -> device.isFlagS() && device.isHighlighted());
            StartApp.idle(1);
            assertTrue(rowOf(list, "Terrace roller shutter").findViewById(R.id.layout_click).isClickable());

            rowOf(list, "Terrace roller shutter").performClick();
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(DeviceDetailActivity.class.getName(), open.getComponent().getClassName());
            DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, open).setup().get();
            StartApp.idle(1);
            AlertDialog login = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager()
                    .findFragmentByTag("login_u")).getDialog();
            ((EditText) login.findViewById(R.id.edit_password)).setText("Garden-gate7");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.waitFor(20, () -> device.getConnection().authorized);
            StartApp.idle(1);
            app.getLocalBackend().sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "devicelocation", "Terrace").payload);
            StartApp.waitFor(20, () -> "Terrace".equals(standIn.getState().optString("devicelocation")));
        }
    }

    @Test
    public void legalPageFromTheDrawerShowsTheLegalText() throws Exception {
        DeviceListActivity list = acceptedList();
        pickSection(list, R.id.nav_legal);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        String url = shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_res/raw/legal.html", url);
        int raw = app.getResources().getIdentifier("legal", "raw", app.getPackageName());
        try (InputStream in = app.getResources().openRawResource(raw)) {
            String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(text.contains("Legal information"));
        }
    }

    /** A device as the list stores it, reached on loopback at the given port. */
    static Device device(String serial, String name, int port) {
        Device device = Device.create(RuntimeEnvironment.getApplication(), 8, 0, new Device.ConnectionInfo());
        device.setSerial(serial);
        device.setName(name);
        device.setAddress("localhost", port);
        return device;
    }

    /** The list of a person who accepted the licence earlier. */
    static DeviceListActivity acceptedList() {
        ((Application_SI) RuntimeEnvironment.getApplication()).getSettingsStore().setEulaAccepted(true);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        StartApp.idle(2);
        return list;
    }

    private static String pickSection(DeviceListActivity list, int itemId) {
        Menu menu = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu();
        list.onNavigationItemSelected(menu.findItem(itemId));
        StartApp.idle(2);
        return screenTexts(list);
    }

    private static String screenTexts(DeviceListActivity list) {
        return String.join("\n", StartApp.visibleTexts(list.getWindow().getDecorView()));
    }

    /** Opens the row's login through the list's prompt and submits the credentials. */
    private static void logIn(DeviceListActivity list, String user, String password) {
        rowOf(list, "Terrace roller shutter").performClick();
        StartApp.idle(1);
        shownDialog(list.getString(R.string.login_prompt_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(1);
        AlertDialog login = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("login_a")).getDialog();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog on the screen that shows the text. */
    private static AlertDialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && StartApp.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The list row that shows the text. */
    private static View rowOf(DeviceListActivity list, String text) {
        View view = find(list.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
