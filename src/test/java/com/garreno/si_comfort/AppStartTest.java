package com.garreno.si_comfort;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsThroughTheLicenceAndListsTheDemoDevices() {
        Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();
        assertNotNull(app.getLocalBackend());
        assertNotNull(app.getCloudBackend());
        assertFalse(app.getSettingsStore().isEulaAccepted());

        DeviceListActivity list = (DeviceListActivity) StartApp.launch();
        assertTrue(app.getSettingsStore().isEulaAccepted());

        list.selectNavItem(R.id.nav_acs);
        StartApp.idle(2);
        String texts = String.join("\n", StartApp.visibleTexts(list.getWindow().getDecorView()));
        assertTrue(texts, texts.contains(app.getString(R.string.demo_device_1_name)));
    }
}
