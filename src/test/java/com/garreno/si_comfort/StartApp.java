package com.garreno.si_comfort;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceConnectionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does and shows its first screen: Robolectric plays the phone,
 * this class the person in front of it. A device stand-in on loopback answers the app's discovery.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn("SI0000001", 8, 0)) {
            device.changeState(new JSONObject().put("devicename", "Terrace roller shutter"));
            device.answerDiscovery();
            DeviceListActivity list = launch().get();
            idle(8);
            // The app asks whether to take the device it found on the network: the person says yes.
            Fragment prompt = list.getSupportFragmentManager().findFragmentByTag("new_device");
            if (prompt != null) {
                AlertDialog dialog = (AlertDialog) ((DialogFragment) prompt).getDialog();
                System.out.println("Prompt: " + visibleTexts(dialog.getWindow().getDecorView()));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle(4);
            }
            System.out.println("Screen texts:");
            for (String text : visibleTexts(list.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            System.out.println("Picture: " + savePicture(list, "target/start-screen.png"));
        }
    }

    /** Starts the launcher activity, accepts the licence on the screen it opens, and returns the list's controller. */
    public static ActivityController<DeviceListActivity> launch() {
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Intent eulaIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        if (eulaIntent != null) {
            Activity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
            eula.findViewById(R.id.button_ok).performClick();
            shadowOf(controller.get()).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);
            shadowOf(controller.get()).clearNextStartedActivities(); // the licence screen, done with
            idle(1);
        }
        return controller;
    }

    /** Lets the main looper run what the given seconds of a phone's time would run. */
    public static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(int seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(1);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The person takes the device the app found on the network and logs in as admin; returns it once logged in. */
    public static Device connect(DeviceStandIn standIn, int type) {
        Device device = add(standIn, type);
        ((Application_SI) RuntimeEnvironment.getApplication()).getLocalBackend().sendRequest(device, "admin", "admin");
        waitFor(10, () -> device.getConnection().authorized);
        return device;
    }

    /** The person takes the device the app found on the network; returns it once connected, not logged in. */
    static Device add(DeviceStandIn standIn, int type) {
        Application_SI app = (Application_SI) RuntimeEnvironment.getApplication();
        DeviceConnectionManager local = (DeviceConnectionManager) app.getLocalBackend();
        Device found = Device.create(app, type, 0, new Device.ConnectionInfo());
        found.setSerial(standIn.getSerial());
        found.setAddress("localhost", standIn.getPort());
        local.setDeviceActive(true, found);
        Device device = local.getDevice(found);
        waitFor(10, () -> device.getConnection().connected);
        return device;
    }

    /** Opens a screen with the intent the app starts it with for the device (io 0: local backend, 1: cloud). */
    static <T extends Activity> T open(Class<T> screen, Device device, int io) {
        return start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("item", device.toString()).putExtra("io", io));
    }

    /** Opens the screen the app started last, which must be the given one. */
    static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /** Starts the screen the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the detail screen's own dialog as a person does, with remember as given. */
    static void logIn(DeviceDetailActivity detail, String user, String password, boolean remember) {
        AlertDialog login = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("login_u")).getDialog();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ((CompoundButton) login.findViewById(R.id.checkbox)).setChecked(remember);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog on the screen that shows the text. */
    static AlertDialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static String savePicture(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }
}
