package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garreno.si_comfort.backend.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import app.setup.ConfirmationFragment;
import app.setup.NetworkSettingsFragment;
import app.setup.PasswordFragment;
import app.setup.AccessPointFragment;
import app.setup.SummaryFragment;
import standin.DeviceStandIn;

/** The Wi-Fi wizard as the list starts it for a stored local device, and the rules of its password steps. */
@RunWith(RobolectricTestRunner.class)
public class WiFiWizardTest {

    private final Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();

    @Test
    public void stationPathSendsTheChosenNetworkAndPassword() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000031", 8, 0)) {
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("Home-Net", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
            WiFiWizardActivity wizard = startWizard(standIn);

            next(wizard);
            StartApp.waitFor(20, () -> HomeScreenTest.find(wizard.getWindow().getDecorView(), "Home-Net") != null);
            HomeScreenTest.find(wizard.getWindow().getDecorView(), "Home-Net").performClick();
            next(wizard);

            assertTrue(step(wizard) instanceof PasswordFragment);
            assertEquals("Home-Net", text(wizard, R.id.input_ssid));
            type(wizard, R.id.input_pw, "short");
            type(wizard, R.id.input_pw_rep, "short");
            next(wizard);
            assertTrue(step(wizard) instanceof PasswordFragment);
            assertNotNull(((EditText) wizard.findViewById(R.id.input_pw)).getError());

            type(wizard, R.id.input_pw, "Sunny-Day-42");
            type(wizard, R.id.input_pw_rep, "Sunny-Day-42");
            next(wizard);
            assertTrue(step(wizard) instanceof NetworkSettingsFragment);
            next(wizard);
            assertTrue(step(wizard) instanceof SummaryFragment);
            assertEquals("Home-Net", text(wizard, R.id.text_ssid));
            next(wizard);

            assertTrue(wizard.isFinishing());
            StartApp.waitFor(20, () -> standIn.getState().has("mode"));
            JSONObject state = standIn.getState();
            assertEquals("station", state.getString("mode"));
            assertEquals("Home-Net", state.getJSONObject("station").getString("ssid"));
            assertEquals("Sunny-Day-42", state.getJSONObject("station").getString("psk"));
            assertTrue(state.getJSONObject("station").getBoolean("dhcp_enabled"));
        }
    }

    @Test
    public void accessPointStepRatesStrengthRefusesForbiddenCharactersAndSendsModeAp() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn("SI0000032", 8, 0)) {
            WiFiWizardActivity wizard = startWizard(standIn);
            wizard.findViewById(R.id.radio_hotspot).performClick();
            next(wizard);
            AccessPointFragment step = (AccessPointFragment) step(wizard);

            type(wizard, R.id.field_password, "sunny");
            assertTrue("a weak password shows no green", step.weakStrengthBar.getVisibility() == View.VISIBLE
                    && step.highStrengthBar.getVisibility() == View.GONE);
            type(wizard, R.id.field_password, "sunnyday42");
            assertTrue(step.hintRow.getVisibility() == View.VISIBLE && step.successRow.getVisibility() == View.GONE);
            type(wizard, R.id.field_password, "Sunny-Day-42");
            assertTrue(step.successRow.getVisibility() == View.VISIBLE && step.hintRow.getVisibility() == View.GONE
                    && step.highStrengthBar.getVisibility() == View.VISIBLE);

            type(wizard, R.id.field_confirm, "Sunny-Day-42");
            type(wizard, R.id.field_name, "Garden'AP");
            assertFalse(step.isValid());
            assertNotNull(((EditText) wizard.findViewById(R.id.field_name)).getError());

            type(wizard, R.id.field_name, "Garden-AP");
            type(wizard, R.id.field_password, "Sunny Day 42");
            type(wizard, R.id.field_confirm, "Sunny Day 42");
            assertFalse(step.isValid());
            assertNotNull(((EditText) wizard.findViewById(R.id.field_password)).getError());

            type(wizard, R.id.field_password, "Sunny-Day-42!");
            type(wizard, R.id.field_confirm, "Sunny-Day-42!");
            next(wizard);
            assertTrue(step(wizard) instanceof ConfirmationFragment);
            next(wizard);

            StartApp.waitFor(20, () -> standIn.getState().has("mode"));
            JSONObject state = standIn.getState();
            assertEquals("ap", state.getString("mode"));
            assertEquals("Garden-AP", state.getJSONObject("ap").getString("ssid"));
            assertEquals("Sunny-Day-42!", state.getJSONObject("ap").getString("psk"));
        }
    }

    /**
     * Lists the stand-in as a stored local device, logs in and starts the wizard for it as the list
     * does: the list pauses while the wizard is open.
     */
    private WiFiWizardActivity startWizard(DeviceStandIn standIn) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<DeviceListActivity> list = HomeScreenTest.launchWith(standIn);
        Device device = (Device) app.getLocalBackend().getDevices().get(0);
        StartApp.waitFor(20, () -> device.getSession() != null);
        app.getLocalBackend().sendRequest(device, "admin", "admin");
        StartApp.waitFor(20, () -> device.getConnection().authorized);
        list.pause();
        Intent intent = new Intent(app, WiFiWizardActivity.class)
                .putExtra("item", device.toString())
                .putExtra("init", true);
        WiFiWizardActivity wizard = StartApp.start(intent);
        StartApp.idle(1);
        return wizard;
    }

    private static void next(WiFiWizardActivity wizard) {
        wizard.findViewById(R.id.button_next).performClick();
        StartApp.idle(1);
    }

    private static Fragment step(WiFiWizardActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_container);
    }

    private static void type(WiFiWizardActivity wizard, int field, String text) {
        ((EditText) wizard.findViewById(field)).setText(text);
    }

    private static String text(WiFiWizardActivity wizard, int view) {
        return ((TextView) wizard.findViewById(view)).getText().toString();
    }
}
