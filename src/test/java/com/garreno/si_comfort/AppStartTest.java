package com.garreno.si_comfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsThroughTheLicence() {
        Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();
        assertNotNull(app.getLocalBackend());
        assertNotNull(app.getCloudBackend());
        assertFalse(app.getSettingsStore().isEulaAccepted());

        assertFalse(StartApp.launch().get().isFinishing());
        assertTrue(app.getSettingsStore().isEulaAccepted());
        // The notice on older Android versions shows once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
