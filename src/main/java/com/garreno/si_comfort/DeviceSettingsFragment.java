package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import command.DeviceCommands;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import app.ui.HighlightAdapter;

public class DeviceSettingsFragment extends Fragment implements DeviceManager.StatusListener, DeviceManager.DeviceListener, DeviceManager.ConnectionListener {

    public interface Host {
        void setBusy(boolean busy);

        /**
         * login is a boxed Boolean, so callers may pass null. Implementations must check it before
         * unboxing.
         */
        void onResult(boolean success, Boolean login);

        void onItemSelected(Device device);

        Context getHostContext();

        void onDone();

        void onItemChanged(Device device);
    }
    private View row1;
    private TextView label1;
    private TintableImageView icon1;
    private TextView label2;
    private View row2;
    private View row3;
    private View row4;
    private View row5;
    private View row6;
    private TextView label3;
    private View row7;
    private View row8;
    private View row9;
    private View row10;
    private View row11;
    private ProgSwitch nightCoolingSwitch;
    private ImageView image1;
    private View row12;
    private View row13;
    private LinearLayout layout1;
    private View row14;
    private SeekBar slider1;
    private TextView label4;
    private View row15;
    private View row16;
    private View row17;
    private View row18;
    private TextView label5;
    private View row19;
    private LinearLayout layout2;
    private View row20;
    private LinearLayout layout3;
    private View row21;
    private View row22;
    private View row23;
    private View row24;
    private View row25;
    private View row26;
    private View row27;
    private TextView lastUpdateText;
    private TextView label6;
    private View row28;
    private View row29;
    private Spinner picker1;
    private View row30;
    private TintableImageView icon2;
    private View row31;
    private View row32;
    private HighlightAdapter highlight1;
    private View row33;
    private View row34;
    private ProgSwitch toggle1;
    private TintableImageView icon3;
    private ProgSwitch toggle2;
    private ProgSwitch toggle3;
    private View row35;
    private View row36;
    private TintableImageView icon4;
    private View row37;
    private View row38;
    private View row39;
    private View row40;
    private TintableImageView icon5;
    private TextView label7;
    private View row41;
    private ProgSwitch toggle4;
    private TextView label8;
    private View row42;
    private TextView label9;
    private Spinner picker2;
    private View row43;
    private View row44;
    private View secondModeRow;
    private TextView label10;
    private View row45;
    private Iterator pendingIterator;
    private View row46;
    private View row47;
    private View firstModeRow;
    private TextView label11;
    private View row48;
    private int pendingActionCount;
    private View row49;
    private View row50;
    private View advancedRow;
    private TextView label12;
    private TextView label13;
    private Runnable pendingAction;
    private SeekBar slider2;
    private ProgSwitch toggle5;
    private View row51;
    private TintableImageView icon6;
    private TextView label14;
    private int pollDelay;
    private TextView label15;
    private TextView label16;
    private View row52;
    private TintableImageView icon7;
    private View row53;
    private View row54;
    private View row55;
    private View row56;
    private View row57;
    private View row58;
    private View row59;
    private View row60;
    private View row61;
    private View row62;
    private TextView label17;
    private View row63;
    private TextView label18;
    private View row64;
    private View row65;
    private TextView label19;
    private SeekBar slider3;
    private View row66;
    private View row67;
    private ProgSwitch toggle6;
    private View optionalRow;
    private TextView label20;
    private View row68;
    private View row69;
    private HighlightAdapter highlight2;
    private View row70;
    private View row71;
    private TextView label21;
    private RadioGroup modeGroup;
    private HighlightAdapter highlight3;
    private View row72;
    private View row73;
    private TextView label22;
    private View row74;
    private HighlightAdapter highlight4;
    private Spinner picker3;
    private View row75;
    private View row76;
    private View row77;
    private HighlightAdapter highlight5;
    private View row78;
    Host listener;
    private Spinner picker4;
    private Button button1;
    private View row79;
    private Spinner picker5;
    private View row80;
    Device device;
    private Spinner picker6;
    private Button button2;
    private ProgSwitch toggle7;
    private View row81;
    private View row82;
    DeviceManager client;
    private Spinner picker7;
    private View row83;
    private View row84;
    private View row85;
    private View row86;
    private ScheduledExecutorService executor;
    private View row87;
    private View row88;
    private TextView label23;
    private View row89;
    private View row90;
    private Handler handler;
    private View row91;
    private View row92;
    private View row93;
    private View row94;
    private View row95;
    private Toast toast;
    private View row96;
    private View row97;
    private ProgSwitch toggle8;
    private View row98;
    private ProgSwitch toggle9;
    private DateFormat dateFormat;
    private View row99;
    private View row100;
    private View row101;
    private TextView label24;
    private View alarmRowFrame;
    private ScheduledFuture pollTask;
    private TextView label25;
    private View row102;
    private View row103;
    private TextView label26;
    private View row104;
    private View row105;
    private View row106;
    private View row107;
    private TextView label27;
    private ProgSwitch toggle10;
    private ScheduledFuture pendingDelay;
    private TextView label28;
    private TextView label29;
    private View row108;
    private ProgSwitch toggle11;
    private View controlDetailRow;
    private Runnable refreshTask;
    private TextView label30;
    private View row109;
    private View row110;
    private ProgSwitch toggle12;
    private View row111;
    private int pollCount;
    private View row112;
    private View row113;
    private View row114;
    private SeekBar slider4;
    private View row115;
    private View row116;
    private View row117;
    private TextView label31;
    private View row118;
    private TextView label32;
    private View row119;
    private View row120;
    private View row121;
    private TextView label33;
    private TextView label34;
    private TextView label35;
    private ProgSwitch toggle13;
    private TextView label36;
    private TextView label37;
    private View row122;
    private TextView label38;
    private View row123;
    private View row124;
    private TextView label39;
    private Button button3;
    private View row125;
    private TextView label40;
    private View row126;
    private TextView label41;
    private TextView label42;
    private Button button4;
    private TextView label43;
    private TextView label44;
    private View row127;
    private TextView label45;
    private Button button5;
    private View row128;
    private ImageView image2;
    private View row129;
    private View row130;
    private AirQualityView airQualityView;
    private Button button6;
    private View row131;
    private ImageView image3;
    private View row132;
    private View row133;
    private TextView label46;
    private Button button7;
    private View row134;
    private View row135;
    private View row136;
    private TextView label47;
    private View row137;
    private Button button8;
    private ProgSwitch toggle14;
    private TextView label48;
    private View row138;
    private View row139;
    private View row140;
    private Button button9;
    private View row141;
    private TintableImageView icon8;
    private View row142;
    private View row143;
    private View row144;
    private Button button10;
    private View row145;
    private TintableImageView icon9;
    private View row146;
    private TextView label49;
    private ProgSwitch toggle15;
    private Button button11;
    private View row147;
    private View row148;
    private View row149;
    private View row150;
    private View row151;
    private Button button12;
    private View row152;
    private ImageView airQualityIcon;
    private View row153;
    private SeekBar slider5;
    private View row154;
    private TintableImageView icon10;
    private TextView label50;
    private TextView airQualityText;
    private View row155;
    private boolean initialized = false;
    private boolean dialogShown = false;
    int tapCount = 0;
    private int retryAttempts = 0;
    private boolean pollingActive = false;
    private int lastSelectedCommand = 0;
    private boolean pollingEnabled = true;
    /**
     * Cached theme resource for the row ripple; 0 means not yet resolved.
     */
    private int selectableBackgroundRes = 0;
    private androidx.core.util.d_2 deviceActionQueue = null;

    private void runWhenReady(Runnable action, int messageResId) {
        login(action);
    }

    /**
     * Both listeners are registered and the action is stored before the request goes out. This way
     * a reply arriving straight away still finds the listeners and the pending action in place.
     */
    private void authorizeAdmin(Runnable action, String password) {
        client.addEventListener(this);
        client.addUpdateListener(this);
        pendingAction = action;
        client.sendRequest(device, password, "admin");
    }

    private void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.s(2131821663);
        builder.g(2131821019);
        builder.o(2131821290, DeviceSettingsFragment::dismissDialog);
        builder.i(2131821282, this::acknowledgeRemoteWarning);
        builder.a().show();
    }

    /**
     * The dialog arguments are ignored; the signature only matches the dialog's click callback
     * shape.
     */
    private void runOnConfirm(Runnable runnable, DialogInterface dialog, int which) {
        login(runnable);
    }

    private void showFactoryResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.s(2131821663);
        builder.g(2131821017);
        builder.o(2131821290, DeviceSettingsFragment::closeDialog);
        builder.i(2131821281, this::acknowledgeUpdateWarning);
        builder.a().show();
    }

    /**
     * Pads to at least two digits in the default locale, so 5 becomes "05". Values of 100 or more
     * print in full.
     */
    private static String formatTwoDigits(int value) {
        return String.format(Locale.getDefault(), "%02d", Integer.valueOf(value));
    }

    /**
     * The thresholds are strict "greater than", so a boundary value falls into the lower band. For
     * example, 95 gets the same icon as 86, and 10 gets the lowest icon.
     */
    private void updateAirQualityView() {
        int percent = device.getAirQuality();
        airQualityText.setText(getString(2131821417, Integer.valueOf(percent)));
        // The default colour covers every value above 25. Only 11 to 25 and 10 or below switch to
        // their own colours.
        int colorRes = 2131099716;
        int iconRes;
        if (percent > 95) {
            iconRes = 2131230938;
        } else if (percent > 85) {
            iconRes = 2131230935;
        } else if (percent > 75) {
            iconRes = 2131230934;
        } else if (percent > 55) {
            iconRes = 2131230933;
        } else if (percent > 45) {
            iconRes = 2131230932;
        } else if (percent > 25) {
            iconRes = 2131230931;
        } else if (percent > 10) {
            iconRes = 2131230930;
            colorRes = 2131099718;
        } else {
            iconRes = 2131230936;
            colorRes = 2131099717;
        }
        airQualityIcon.setImageResource(iconRes);
        airQualityIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    /**
     * Stores the chosen time as a count of quarter-hour slots since midnight. For example, 21:45
     * is hour 21 and quarter slot 3, so 21 * 4 + 3 = 87 is sent; the range is 0 (00:00) to 95
     * (23:45).
     */
    private void saveNightCoolingTime(SizedNumberPicker hourPicker, SizedNumberPicker quarterPicker,
            boolean isStartTime, DialogInterface dialog, int which) {
        // The device stores the time as quarter-hour slots since midnight
        int quarterHours = hourPicker.getValue() * 4 + quarterPicker.getValue();
        String key = isStartTime ? "night_cooling_start" : "night_cooling_end";
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", key, quarterHours).payload);
    }

    private void refreshOptionalRow() {
        int visibility = device.showsOptionalRow() ? View.VISIBLE : View.GONE;
        optionalRow.setVisibility(visibility);
    }

    private void showNightCoolingTimePicker(ArrayList<String> minuteLabels, boolean isStartTime, View anchor) {
        View dialogView = LayoutInflater.from(getContext()).inflate(2131492971, null, false);
        SizedNumberPicker hourpicker = (SizedNumberPicker) dialogView.findViewById(2131297855);
        SizedNumberPicker minpicker = (SizedNumberPicker) dialogView.findViewById(2131297857);
        hourpicker.setMaxValue(23);
        // The minute picker holds slot indexes 0 to 3, not minutes. The displayed labels replace
        // the numbers, so minuteLabels is expected to hold one label per slot.
        minpicker.setMaxValue(3);
        minpicker.setDisplayedValues(minuteLabels.toArray(new String[0]));
        minpicker.setFormatter(DeviceSettingsFragment::formatTwoDigits);
        if (isStartTime) {
            hourpicker.setValue(device.getNightCoolingStartHour());
            // Stored minutes are divided down to a quarter slot with integer division, so 45 gives
            // slot 3 and 50 also gives slot 3. Minutes that are not a multiple of 15 are shown
            // rounded down.
            minpicker.setValue(device.getNightCoolingStartMinute() / 15);
        } else {
            hourpicker.setValue(device.getNightCoolingEndHour());
            minpicker.setValue(device.getNightCoolingEndMinute() / 15);
        }
        int timeLabelRes = isStartTime ? 2131821814 : 2131821812;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2131886093);
        builder.s(timeLabelRes)
                .u(dialogView)
                .o(android.R.string.ok, (dialog, which) -> saveNightCoolingTime(hourpicker, minpicker, isStartTime, dialog, which))
                .i(android.R.string.cancel, null)
                .v();
    }

    private void selectTab(int index) {
        View showView;
        View hideView;
        // Only index 2 selects the second mode row; every other index, including unexpected ones,
        // selects the first.
        if (index == 2) {
            showView = secondModeRow;
            hideView = firstModeRow;
        } else {
            showView = firstModeRow;
            hideView = secondModeRow;
        }
        // The other row is always hidden first. The chosen row then appears only while the device
        // is both connected and configured, so otherwise both rows end up hidden.
        hideView.setVisibility(View.GONE);
        showView.setVisibility(device.isConnected() && device.isConfigured() ? View.VISIBLE : View.GONE);
    }

    private void onNightCoolingToggled(CompoundButton button, boolean isChecked) {
        // Only the command is sent here. The displayed state is not updated locally from this
        // call.
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling", isChecked).payload);
    }

    private void bindDeviceRow(View row, Device device) {
        // The row carries its device as a tag, so the same row view can be rebound to another
        // device.
        row.setTag(device);
        // Set up device thumbnail
        ImageView thumbnail = (ImageView) row.findViewById(com.yalantis.ucrop.R.id.icon);
        // The thumbnail file is looked up per serial number in the app's external pictures folder.
        // When the file is absent, the device's built-in image is used.
        File imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.getSerialNumber() + "_thumb.jpg");
        if (imageFile.exists()) {
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
        } else {
            thumbnail.setImageResource(device.getImageRes());
        }
        // Display device name, subtitle, and type
        String displayName = device.getName().isEmpty() ? device.getSerialNumber() : device.getName();
        String subtitle = device.getSubtitle();
        String type = device.getTypeName();
        // The dash appears only when both parts are present. "A" with "B" gives "A - B", while a
        // lone "A" or "B" is shown without a dash.
        String separator = (subtitle.isEmpty() || type.isEmpty()) ? "" : " - ";
        TextView nameLabel = (TextView) row.findViewById(2131297750);
        nameLabel.setText(displayName);
        TextView detailLabel = (TextView) row.findViewById(2131297753);
        detailLabel.setText(getString(2131821683, subtitle, separator, type));

        View clickArea = row.findViewById(2131297018);
        ImageView iconA = (ImageView) row.findViewById(2131297197);
        ImageView iconB = (ImageView) row.findViewById(2131297194);
        // With variant 1 the second icon is shown instead. iconA is re-pointed at it so that the
        // orientation image below lands on the visible view.
        if (device.getVariant() == 1) {
            iconA.setVisibility(View.GONE);
            iconB.setVisibility(View.VISIBLE);
            iconA = iconB;
        } else {
            iconA.setVisibility(View.VISIBLE);
            iconB.setVisibility(View.GONE);
        }
        int orientationRes;

        // Only rotations 0, 90 and 180 have an icon. Any other value, such as 270, leaves the
        // view's current image untouched, so a reused row keeps the image it had before.
        switch (device.getRotation()) {
            case 0:
                orientationRes = 2131230988;
                break;
            case 90:
                orientationRes = 2131230990;
                break;
            case 180:
                orientationRes = 2131230989;
                break;
            default:
                orientationRes = View.NO_ID;
        }

        if (orientationRes != View.NO_ID) {
            iconA.setImageResource(orientationRes);
        }
        if (device.isSelectable()) {
            ((ImageView) row.findViewById(2131296787)).setVisibility(device.hasBadge() ? View.VISIBLE : View.GONE);
            // Resolve the borderless ripple background once and reuse it
            if (selectableBackgroundRes == 0) {
                TypedValue typedValue = new TypedValue();
                clickArea.getContext().getTheme()
                        .resolveAttribute(com.yalantis.ucrop.R.attr.selectableItemBackgroundBorderless, typedValue, true);
                selectableBackgroundRes = typedValue.resourceId;
            }
            clickArea.setBackgroundResource(selectableBackgroundRes);
            clickArea.setClickable(true);
            clickArea.setFocusable(true);
        } else {
            clickArea.setClickable(false);
            clickArea.setFocusable(false);
        }
        TextView statusLabel = (TextView) row.findViewById(2131297781);
        // A pending update takes precedence over errors, and only the first error code is shown.
        // Null and empty lists are both treated as nothing to report, and setText(null) clears any
        // text from an earlier bind.
        if (device.getAvailableUpdate() != null && !device.getAvailableUpdate().isEmpty()) {
            statusLabel.setText(2131821395);
        } else if (device.getErrorCodes() != null && !device.getErrorCodes().isEmpty()) {
            statusLabel.setText(Device.getErrorTextRes((Integer) device.getErrorCodes().get(0)));
        } else {
            statusLabel.setText(null);
        }
    }

    /**
     * Lets a tap anywhere on the row flip the night cooling switch.
     */
    private void onRowClicked(View view) {
        nightCoolingSwitch.setChecked(!nightCoolingSwitch.isChecked());
    }

    /**
     * The three rows share a single visibility flag, so they always appear or disappear together.
     */
    private void updateRowsVisibility() {
        int visibility = device.showsAdvancedRows() ? View.VISIBLE : View.GONE;
        advancedRow.setVisibility(visibility);
        alarmRowFrame.setVisibility(visibility);
        controlDetailRow.setVisibility(visibility);
    }

    private void requestDeviceParams() {
        client.sendCommand(device, "getDeviceParams");
    }

    private void updateLastUpdateText() {
        // A missing timestamp clears the text rather than leaving an old value on screen.
        if (device.getLastUpdate() != null) {
            lastUpdateText.setText(dateFormat.format(device.getLastUpdate()));
        } else {
            lastUpdateText.setText(null);
        }
    }

    private void confirmOpen(DialogInterface dialog, int which) {
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
        // The parameters are re-read 1.5 s after the open command so that the screen picks up the
        // state the device reports afterwards.
        handler.postDelayed(this::requestDeviceParams, 1500L);
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        device.setConfirmed(true);
    }
}
