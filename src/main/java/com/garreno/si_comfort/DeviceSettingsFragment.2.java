package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import command.DeviceCommands;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garreno.si_comfort.backend.BiometricAuthHelper;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SubDevice;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Settings screen for one device. It listens for device, status and connection events and sends
 * every change to the device as a JSON command through the current backend client.
 */
public class DeviceSettingsFragment extends Fragment implements DeviceManager.StatusListener, DeviceManager.DeviceListener, DeviceManager.ConnectionListener {

    private ScheduledExecutorService executor;
    private ScheduledFuture pollTask;
    private boolean initialized = false, dialogShown = false;
    private DateFormat timeFormat;
    Host listener;
    Device device;
    DeviceManager client;
    private int pollDelay;
    private Runnable refreshTask;
    private Toast toast;
    private ScheduledFuture pendingDelay;
    private AirQualityView airQualityView;
    private TextView humidityLabel;
    private TextView labelOne;
    private TextView labelTwo;
    private TextView airQualityLabel;
    private TextView sectionLabelAs;
    private TextView ipText;
    private TextView nameLabel;
    private TextView infoLabel;
    private TextView airQualityValue;
    private TextView ecoTimerEndLabel;
    private TextView ecoHintText;
    private TextView maxAirflowValue;
    private View bottomRow;
    private View automodeSpinnerRow;
    private View nameRowFrame;
    private View footerRow;
    private View maxAirflowValueRow;
    private View locationRowFrame;
    private View autoModeRowLabel;
    private View actionRow;
    private int lastSelectedCommand = 0;
    private View headerRow;
    private Pair<Integer, Boolean> deviceActionQueue = null;
    private ProgSwitch autoModeSwitch;
    private TextView statusLabel;
    private View automodeFrame;
    private View acsInfoRow;
    private Spinner modeSpinner;
    private View acsSettingsRow;
    private TextView ppmText;
    private View closeRow;
    private View actionView;
    private Button actionButtonF;
    private View dividerView;
    private View buttonRow;
    private Button actionButtonB;
    private Button actionButtonA;
    private Button actionButtonC;
    private Button actionButtonD;
    private Button actionButtonE;
    private Button actionButtonH;
    private Button actionButtonG;
    private View airflowFrame;
    private View daymodeIconFrame;
    private View daymodeFrame;
    private View maxAirflowValueFrame;
    private TextView fanLevelLabel;
    private TintableImageView airflowIcon;
    private TintableImageView coolingIcon;
    private TextView ecoTimerLabel;
    private SeekBar brightnessSeekBar;
    private Spinner automodeSpinner;
    private View fanStepFrame;
    private View fanStepRow;
    private View acsInfoMenuItem;
    private View optionsMenuItem;
    private View acsOptionsMenuItem;
    private TextView co2Label;
    private View ecoStartRow;
    private View nameRow;
    private View timerRow;
    private View scheduleRow;
    private TextView co2ValueLabel;
    private TextView ecoTimerStartLabel;
    private ProgSwitch optionSwitch;
    private SeekBar levelSeekBar;
    private ProgSwitch maxAirflowSwitch;
    private ProgSwitch nightCoolingSwitch;
    private View disabledOverlay;
    private TintableImageView deviceIcon;
    private View ecoEndRow;
    private Runnable pendingAction;
    private ProgSwitch alarmLockSwitch;

    private static final String STATUS_OK = "ok";

    private void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    private void toggleSilentMode(View view) {
        maxAirflowSwitch.setChecked(!maxAirflowSwitch.isChecked());
    }

    private void allowOpenAction(DialogInterface dialogInterface, int i) {
        device.setReleased(true);
    }

    /**
     * The listeners are registered before the request goes out, so a fast reply is not missed. The
     * action waits in pendingAction until admin access has been granted.
     */
    private void authorizeAdmin(Runnable action, String secret) {
        client.registerResultListener(this);
        client.registerDeviceListener(this);
        pendingAction = action;
        client.sendRequest(device, secret, "admin");
    }

    private void onHolidayModeChanged(CompoundButton compoundButton, boolean isChecked) {
        // Without this guard, setting the switch while the screen is being filled in would send a
        // holidaymode command the user never asked for.
        if (!initialized) {
            return;
        }
        client.sendJson(device, DeviceCommands.setDeviceParam("holidaymode", isChecked, device.isCoupled())
                .json);
    }


    /**
     * Openers get OPEN straight away. Everything else needs a confirmation dialog.
     */
    private void onOpenCloseClicked(View view) {
        if (device.isOpener()) {
            client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN")
                    .json);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2131886093);
            builder.s(2131821072)
                    .g(2131820862)
                    .o(2131820861, (dialog, which) -> sendOpenCommand(dialog, which))
                    .i(2131821274, null);
            // With no E2E key, a device already released opens without asking. Otherwise the
            // dialog gets an extra button that marks it released, so later taps skip the dialog.
            if (device.getDeviceE2E() == null) {
                if (device.isReleased()) {
                    client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN")
                            .json);
                    // Returning before builder.v() means the prepared dialog is never shown.
                    return;
                }

                builder.k(2131820741, (dialog, which) -> allowOpenAction(dialog, which));
            }
            builder.v();
        }
    }

    private void sendOpenCommand(DialogInterface dialogInterface, int i) {
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN")
                .json);
    }

    private void toggleAutoMode(View view) {
        autoModeSwitch.setChecked(!autoModeSwitch.isChecked());
    }

    private void requestIdsAndOpenAdvSettings(Intent intent) {
        client.sendCommand(device, "getAcsDeviceIds");
        startActivity(intent);
    }

    private void openAdvSysSettings(Application_SI app, View view) {
        final Intent intent = new Intent(getActivity(), AcsAdvSysSettingsActivity.class);
        intent.putExtra("device", device.toString());
        // io_type is 0 when the client is the local backend and 1 for any other backend.
        intent.putExtra("io_type", client == (app.getLocalBackend())
                ? 0
                : 1);

        // Openers, locks and sensor hubs need their ACS device ids requested before the settings
        // screen opens. Without admin access they must authenticate first. Other device types only
        // get an information dialog.
        if (device.getConnection().adminAccess) {
            if (device.isOpener()
                    || device.isLock()
                    || device.isSensorHub()) {
                client.sendCommand(device, "getAcsDeviceIds");
            }

            startActivity(intent);
        } else {
            if (device.isOpener()
                    || device.isLock()
                    || device.isSensorHub()) {
                runAfterAuth(() -> requestIdsAndOpenAdvSettings(intent));
            } else {
                new AlertDialog.Builder(getContext(), 2131886093)
                        .s(2131821095)
                        .g(2131821094)
                        .o(2131821290, null)
                        .v();
            }
        }
    }

    private void requestIdsAndOpenSysInfo(Intent intent) {
        client.sendCommand(device, "getAcsDeviceIds");
        startActivity(intent);
    }

    private void openSysInfo(Application_SI app, View view) {
        final Intent intent = new Intent(getActivity(), AcsSysInfoActivity.class);
        intent.putExtra("device", device.toString());
        intent.putExtra("io_type", client == (app.getLocalBackend())
                ? 0
                : 1);

        // Same access rules as openAdvSysSettings.
        if (device.getConnection().adminAccess) {
            if (device.isOpener()
                    || device.isLock()
                    || device.isSensorHub()) {
                client.sendCommand(device, "getAcsDeviceIds");
            }

            startActivity(intent);
        } else {
            if (device.isOpener()
                    || device.isLock()
                    || device.isSensorHub()) {
                runAfterAuth(() -> requestIdsAndOpenSysInfo(intent));
            } else {
                new AlertDialog.Builder(getContext(), 2131886093)
                        .s(2131821095)
                        .g(2131821094)
                        .o(2131821290, null)
                        .v();
            }
        }
    }

    /**
     * Minute choices are quarter hours: "0", "15", "30", "45".
     */
    private View.OnClickListener createMinuteOptionsListener(final boolean isStartTime) {
        ArrayList<String> minuteOptions = new ArrayList<>();
        for (int minute = 0; minute <= 3; minute++)
            minuteOptions.add(Integer.toString(15 * minute));

        return v -> showNightCoolingTimePicker(minuteOptions, isStartTime, v);
    }

    /**
     * The minute picker works with indexes 0..3, which stand for 0, 15, 30 and 45 minutes. The
     * value sent to the device counts quarter hours since midnight.
     */
    private View.OnClickListener createEcoModeTimeListener(final Bundle bundle, final boolean isStartTime) {
        ArrayList<String> minuteOptions = new ArrayList<>();
        for (int minute = 0; minute <= 3; minute++)
            minuteOptions.add(Integer.toString(15 * minute));

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View timePickerLayout = LayoutInflater.from(getContext()).inflate(2131492971, null, false);
                SizedNumberPicker hourPicker = timePickerLayout.findViewById(R.id.dialog_time_hour);
                SizedNumberPicker minPicker = timePickerLayout.findViewById(R.id.dialog_time_min);

                hourPicker.setMaxValue(23);
                minPicker.setMaxValue(3);
                minPicker.setDisplayedValues(minuteOptions.toArray(new String[0]));
                minPicker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return String.format(Locale.getDefault(), "%02d", value);
                    }
                });

                int initialValue;
                if (isStartTime) {
                    hourPicker.setValue(device.getEcoStartHour());
                    initialValue = device.getEcoStartMinute();
                } else {
                    hourPicker.setValue(device.getEcoEndHour());
                    initialValue = device.getEcoEndMinute();
                }

                // Stored minutes become a picker index. For example, 45 gives 3, and a minute that
                // is not a multiple of 15, such as 20, truncates to 1.
                minPicker.setValue(initialValue / 15);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), 2131886093);
                dialogBuilder.s((isStartTime ? 2131821814 : 2131821812));
                dialogBuilder.u(timePickerLayout);
                dialogBuilder.o(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Quarter-hour slot 0..95. For example, 13:30 gives 4*13 + 2 = 54.
                        int value = 4 * hourPicker.getValue() + minPicker.getValue();
                        client.sendJson(device, DeviceCommands.paramCommand(
                                "setDeviceParams",
                                (isStartTime ? "ecomode_start" : "ecomode_end"),
                                value)
                                .json);
                    }
                });
                dialogBuilder.i(android.R.string.cancel, null);
                dialogBuilder.v();
            }
        };
    }

    /**
     * Calendar.MONTH is zero-based, so January goes out as 1.
     */
    final void sendClock(Calendar calendar) {
        client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "clock",
                "year", calendar.get(Calendar.YEAR),
                "month", calendar.get(Calendar.MONTH) + 1,
                "day", calendar.get(Calendar.DAY_OF_MONTH),
                "hour", calendar.get(Calendar.HOUR_OF_DAY),
                "minute", calendar.get(Calendar.MINUTE)).json);
    }

    private void openTimeSpinner(View view) {
        modeSpinner.performClick();
    }

    private void requestRemoteCertificate() {
        if (device.isRemoteCapable() && device.hasCertificate()) {
            // The remote status is queried with the certificate digest only when the device is
            // remote-capable and has a certificate. Otherwise the password rules are shown.
            client.sendJson(device, DeviceCommands.paramCommand("getRemoteActive", "cert", device.getCertificateDigest()).json);
        } else {
            PasswordRules.show(getContext(), device);
        }
    }

    /**
     * The push token and the installation id are fetched one after the other, because both must go
     * out in a single setPushToken message. If either lookup yields nothing, nothing is sent.
     */
    private void sendPushToken(Device target, Task tokenTask, Task idTask) {
        if (!idTask.n()) {
            return;
        }
        if (idTask.j() != null) {
            client.sendJson(target, DeviceCommands.paramCommand("setPushToken",
                    "pushtoken", tokenTask.j(),
                    "deviceid", idTask.j(),
                    "platform", "android",
                    "language", Locale.getDefault().getLanguage()).json);
        }
    }

    private void onPushTokenResult(Device target, Task tokenTask) {
        if (!tokenTask.n()) {
            return;
        }
        if (tokenTask.j() != null) {
            FirebaseInstallations.getInstance().getId()
                    .addOnCompleteListener(idTask -> sendPushToken(target, tokenTask, idTask));
        }
    }

    /**
     * index arrives as an Object and must hold an Integer. Push registration starts only when both
     * the sub-device and the device allow it.
     */
    private void onSubDeviceReported(Device target, Object index) {
        SubDevice subDevice = target.getSubDevice((Integer) index);
        if (subDevice.isPushCapable() && target.isPushEnabled()) {
            FirebaseMessaging.l().o().addOnCompleteListener(tokenTask -> onPushTokenResult(target, tokenTask));
        }
        switch (subDevice.getType()) {
            case A_OPENER_2_2:
                target.getComponents().enableAOpener();
                break;
            case GENIUS_2_2_B:
            case GENIUS_2_2_PANIK_E:
            case GENIUS_2_2_PANIK_B:
                target.getComponents().enableGeniusB();
                // falls through: these also count as a Genius
            case GENIUS_2_2_A:
            case GENIUS_2_2_12051:
                target.getComponents().enableGenius();
                break;
            case DRIVE_CL:
                target.getComponents().enableDrive();
                break;
            case IO_MODULE_2_2_SMART:
                target.getComponents().enableIoModuleSmart();
                // falls through: a smart module is also an IO module
            case IO_MODULE_2_2:
                target.getComponents().enableIoModule();
                break;
            case KEYPAD:
            case RFID_READER:
            case FINGERPRINT_SCANNER:
                target.getComponents().enableAccessReader();
                break;
            default:
                break;
        }
    }

    private void runAutoUpgrade() {
        client.sendCommand(device, "systemAutoUpgrade");
    }

    private void onAutoUpgradeConfirmed(DialogInterface dialogInterface, int i) {
        Runnable upgrade = () -> runAutoUpgrade();
        // An admin session is only reused for local or direct connections. Every other path
        // authenticates first.
        if ((device.isLocal() || device.isDirectlyConnected()) && device.getConnection().adminAccess) {
            new Handler(Looper.getMainLooper()).post(upgrade);
        } else {
            runAfterAuth(upgrade);
        }
    }

    private void acknowledgeRemoteWarning(DialogInterface dialog, int which) {
        // The set from getStringSet is copied, because Android forbids changing the returned
        // instance. Each serial is recorded so this device does not get the remote warning again.
        // apply() writes in the background.
        SharedPreferences warnings = getContext().getSharedPreferences("ZksWarningSet", Context.MODE_PRIVATE);
        Set<String> seenSerials = new HashSet<>(warnings.getStringSet("ZksWarningRemote", new HashSet<String>()));
        seenSerials.add(device.getSerial());

        SharedPreferences.Editor editor = warnings.edit();
        editor.putStringSet("ZksWarningRemote", seenSerials);
        editor.apply();

        dialog.dismiss();
    }

    /**
     * Same per-serial bookkeeping as above, under the update warning key.
     */
    private void acknowledgeUpdateWarning(DialogInterface dialog, int which) {
        SharedPreferences warnings = getContext().getSharedPreferences("ZksWarningSet", Context.MODE_PRIVATE);
        Set<String> seenSerials = new HashSet<>(warnings.getStringSet("ZksWarningUpdate", new HashSet<String>()));
        seenSerials.add(device.getSerial());

        SharedPreferences.Editor editor = warnings.edit();
        editor.putStringSet("ZksWarningUpdate", seenSerials);
        editor.apply();

        dialog.dismiss();
    }

    /**
     * Devices without extended modes always map to 7. Level 1 maps to 7, 2 to 2, 3 to 5, and any
     * other level to 0.
     */
    private int resolveModeState() {
        if (!device.hasExtendedModes()) {
            return 7;
        }
        switch (device.getModeLevel()) {
            case 1:
                return 7;
            case 2:
                return 2;
            case 3:
                return 5;
            default:
                return 0;
        }
    }

    private void refreshEcoModeUi() {
        if (!device.hasEcoMode()) {
            return;
        }

        nightCoolingSwitch.setSilentChecked(device.isNightCooling());
        autoModeSwitch.setSilentChecked(device.isEcoModeActive());

        // The time-range rows, labels and icons are enabled only while eco mode is active and its
        // timer is enabled.
        ecoStartRow.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());
        ecoEndRow.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());
        co2Label.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());
        co2ValueLabel.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());
        airflowIcon.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());
        coolingIcon.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());

        ecoTimerStartLabel.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());
        ecoTimerEndLabel.setEnabled(device.isEcoModeActive() && device.isEcoTimeEnabled());

        ecoTimerStartLabel.setText(getString(2131821499,
                device.getFirstRangeStart(), device.getFirstRangeEnd()));
        ecoTimerEndLabel.setText(getString(2131821499,
                device.getSecondRangeStart(), device.getSecondRangeEnd()));

        brightnessSeekBar.setProgress(device.getEcoLevel());

        // The spinner is zero-based while eco modes start at 1, so eco mode 1 selects entry 0. The
        // index is also kept in lastSelectedCommand.
        int index = (lastSelectedCommand = device.getEcoMode() - 1);
        modeSpinner.setSelection(index, true);
    }

    private void refreshAirQualityUi() {
        airQualityView.setState(device.getAirQuality());

        // The ppm reading appears for CO2 sensors and sensor hubs. The value label text is
        // replaced only when a CO2 sensor is present.
        if (device.hasCo2Sensor() || device.isSensorHub()) {
            airQualityLabel.setText(getString(2131821344));
            ppmText.setText(device.getCo2Ppm() + " ppm");
            ppmText.setVisibility(View.VISIBLE);

            if (device.hasCo2Sensor()) {
                airQualityValue.setText(getString(2131822051));
            }
        }
    }

    private void runWithoutAuth(Runnable action, int id) {
        login(action);
    }

    private void onRestartConfirmed(DialogInterface dialog, int which) {
        showConfirmation();
    }

    /**
     * Debounce: each call cancels the pending run, so refreshTask runs once, 1.5 s after the last
     * call. cancel(false) lets a run already in progress finish. The task runs on the executor
     * thread, not the UI thread.
     */
    final void scheduleDelayedAction() {
        if (pendingDelay != null) {
            pendingDelay.cancel(false);
        }

        pendingDelay = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // refreshTask is read when the timer fires, not when it is scheduled, and may be
                // null by then.
                if (refreshTask != null) {
                    refreshTask.run();
                }
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Posting to the main looper lets this be called from any thread.
     */
    public void showRemoteWarningDeferred() {
        new Handler(Looper.getMainLooper()).post(() -> showRemoteWarning());
    }

    private void showRemoteWarning() {
        if (dialogShown) {
            return; // Don't show again.
        }

        if (device.hasRemoteSettings()) {
            new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                    .s(2131821990)
                    .g(2131821247)
                    .o(2131821300, (dialog, which) -> {
                        onRestartConfirmed(dialog, which);
                    })
                    .v();
        } else {
            showConfirmation();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * When boost is not supported, 7 is treated as 2. That remapped value only feeds the status 8
     * check at the end.
     */
    public void refreshModeUi() {
        int status = device.getStatusMode();
        if (!device.supportsBoostMode() && status == 7) {
            status = 2;
        }

        if (device.isCoupled()) {
            // When the two coupled devices report different modes, one mode is picked in priority
            // order: 3, then 6, then 5, then 0. If none of these appears, 7 is used. Matching
            // modes are shown as they are.
            if (device.hasPartner()) {
                int findModeStatus = 7;
                if (device.getStatusMode() == device.getPartnerStatusMode()) {
                    findModeStatus = device.getStatusMode();
                } else if (device.getStatusMode() == 3 || device.getPartnerStatusMode() == 3) {
                    findModeStatus = 3;
                } else if (device.getStatusMode() == 6 || device.getPartnerStatusMode() == 6) {
                    findModeStatus = 6;
                } else if (device.getStatusMode() == 5 || device.getPartnerStatusMode() == 5) {
                    findModeStatus = 5;
                } else if (device.getStatusMode() == 0 || device.getPartnerStatusMode() == 0) {
                    findModeStatus = 0;
                }

                status = findModeStatus;
                applyModeStyle(status);
            } else {
                applyModeStyle(device.getStatusMode());
            }
        } else {
            applyModeStyle(device.getStatusMode());
        }

        // Status 8 hides the humidity and both value labels.
        if (status == 8) {
            labelOne.setVisibility(View.GONE);
            labelTwo.setVisibility(View.GONE);
            humidityLabel.setVisibility(View.GONE);
        }
    }

    /**
     * With an admin key, API 28 and later use the biometric helper, while older versions fall back
     * to the fingerprint dialog. Without an admin key, a plain login is used.
     */
    public void runAfterAuth(Runnable runnable) {
        if (device.getCryptAdmin() != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                BiometricAuthHelper helper = new BiometricAuthHelper(null, device,
                        (Application_SI) getActivity().getApplication());
                helper.setOnSecretListener(secret -> authorizeAdmin(runnable, secret));
                helper.setOnFallbackListener(code -> runWithoutAuth(runnable, code));
                helper.setOnErrorListener(code -> runWhenReady(runnable, code));
                helper.authenticate(getContext());
            } else {
                FingerprintDialog dialog = FingerprintDialog.newInstance(device);
                dialog.setOnSecretListener(secret -> authorizeAdminFromDialog(runnable, secret));
                dialog.setOnButtonListener((dialogInterface, which) -> runOnConfirm(runnable, dialogInterface, which));
                dialog.B(getParentFragmentManager(), "finger_d");
            }
        } else {
            login(runnable);
        }
    }

    @Override
    public Context getHostContext() {
        return getActivity();
    }

    @Override
    public void onDeviceDisconnected(Device device) {

    }

    @Override
    public void onDeviceUpdated(Device device) {
        // The incoming object replaces the stored one, so later reads see fresh data. Views are
        // touched only on the UI thread.
        if (this.device.equals(device)) {
            this.device = device;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nameLabel.setText(DeviceSettingsFragment.this.device.getName2());
                    ipText.setText(DeviceSettingsFragment.this.device.getPlace());
                    sectionLabelAs.setText(DeviceSettingsFragment.this.device.getFloor());

                    if (DeviceSettingsFragment.this.device.getConnection().connected) {
                        listener.onItemSelected2(DeviceSettingsFragment.this.device);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceConnected(Device device) {

    }

    @Override
    public void onCommandStatus(Device device, String status, int id) {
        if (this.device.equals(device)) {
            // A queued switch change is applied only when the "ok" status carries the id of the
            // queued request. Any other status leaves the queue untouched.
            if (deviceActionQueue != null && deviceActionQueue.first == id) {
                switch (status) {
                    case STATUS_OK:
                        this.device.setSwitchState(deviceActionQueue.second);
                        deviceActionQueue = null;
                        return;
                }
            }
        }
    }
}
