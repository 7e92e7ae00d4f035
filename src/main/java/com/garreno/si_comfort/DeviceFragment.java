package com.garreno.si_comfort;

import app.device.RelayDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import command.DeviceCommands;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Shows one device's mode, state, orientation, scene and signal strength, and sends its open and
 * settings commands. It receives device, status and connection events from DeviceManager.
 */
public class DeviceFragment extends Fragment implements DeviceManager.DeviceListener, DeviceManager.StatusListener, DeviceManager.ConnectionListener {
    private TintableImageView modeIcon;
    private View            controlDetailRow;
    private View            fanStepFrame9;
    private ImageView       nightCoolingIcon;
    private View            fanStepFrame12;
    private TextView        nightCoolingValueLabel;
    private View            fanStepFrame16;
    private View            fanStepFrame19;
    private View            autoModeFrame2;
    private View            disabledOverlay;
    private Iterator        pendingActions;
    private int             pendingActionCount;
    private View            headerRow;
    private Runnable        pendingAction;
    private int             loginId;
    private View            buttonRow;
    Device                  device;
    DeviceManager           client;
    private ScheduledExecutorService executor;
    private Handler         handler;
    private View            daymodeFrame;
    private DateFormat      timeFormat;
    private View            locationRowFrame;
    private ScheduledFuture<?> pollTask;
    private View            footerRow;
    private Runnable        refreshTask;
    /**
     * Passed as the last argument of every setLockMode open request built here.
     */
    private int             lastSelectedCommand;
    private View            daymodePanelContainer;
    private View            airflowDisplayFrame;
    private SeekBar         brightnessSeekBar;
    private View            detailRow;
    private View            mainSection;
    private TextView        labelOne;
    private View            stepIndicatorRow;
    private TextView        labelTwo;
    private TextView        humidityLabel;
    private View            airflowDetailRow;
    private View            containerView;
    private View            actionRow;
    private TextView        sectionLabelAr;
    private View            modeDetailRow;
    private TintableImageView orientationIcon;
    private TintableImageView secondaryIcon;
    private View            closeRow;
    private Button          actionButton;
    private TintableImageView sectionIconM;
    private boolean dialogShown = false;
    private int retryAttempts = 0;
    private boolean pollingEnabled = true;
    private int pollCount = 0;
    private androidx.core.util.d_2 deviceActionQueue = null;

    // Colours the mode icons and the fan step bars for the given mode and sets the state texts.
    private void applyModeStyle(int mode) {
        // Colours are resolved against the activity theme, so this must only run while the
        // fragment is attached; getActivity() is null otherwise.
        int colorAccent = this.getResources().getColor(2131099830, getActivity().getTheme());
        int colorOn = this.getResources().getColor(2131099828, getActivity().getTheme());
        int colorOff = this.getResources().getColor(2131099831, getActivity().getTheme());
        int colorDefault = this.getResources().getColor(2131099829, getActivity().getTheme());
        // Sets the base section icon before the switch, because modes 1, 16 and 2 may replace it
        // with the airflow icon when the device asks for it.
        this.sectionIconM.setImageResource(this.device.isLockType() ? 2131231025 : 2131231023);
        switch (mode) {
            case 0:
            case 17:
                this.modeIcon.setColorFilter(colorDefault);
                this.sectionIconM.setColorFilter(colorDefault);

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 1:
            case 16:
                if (this.device.usesAirflowIcon()) {
                    this.sectionIconM.setImageResource(R.drawable.ic_airflow);
                    this.sectionIconM.setColorFilter(colorAccent);
                } else {
                    this.sectionIconM.setColorFilter(colorOff);
                }

                this.modeIcon.setColorFilter(colorOn);
                this.fanStepFrame9.setBackgroundColor(colorOn);
                this.fanStepFrame12.setBackgroundColor(colorOn);
                this.fanStepFrame16.setBackgroundColor(colorOn);
                this.fanStepFrame19.setBackgroundColor(colorOn);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 2:
                if (this.device.usesAirflowIcon()) {
                    this.sectionIconM.setImageResource(R.drawable.ic_airflow);
                }

                this.modeIcon.setColorFilter(colorAccent);
                this.sectionIconM.setColorFilter(colorOn);

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 4:
            case 11:
            case 15:
            case 18:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 3:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);
                if (!this.device.isAcsDevice()) {
                    this.autoModeFrame2.setVisibility(View.VISIBLE);
                    this.controlDetailRow.setVisibility(this.device.hasControlDetail() ? View.VISIBLE : View.GONE);
                } else {
                    this.autoModeFrame2.setVisibility(View.VISIBLE);
                    this.controlDetailRow.setVisibility(View.GONE);
                }
                break;
            case 5:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);
                // The step bars fill up to the first step whose icon is ic_off: first step gives
                // one bar, second gives two, third gives three. If none of the three matches,
                // fanStepFrame9, 12 and 16 keep whatever colours the previous call left on them.
                if (this.device.getFirstStepIcon() == R.drawable.ic_off) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorDefault);
                    this.fanStepFrame16.setBackgroundColor(colorDefault);
                } else if (this.device.getSecondStepIcon() == R.drawable.ic_off) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorOn);
                    this.fanStepFrame16.setBackgroundColor(colorDefault);
                } else if (this.device.getThirdStepIcon() == R.drawable.ic_off) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorOn);
                    this.fanStepFrame16.setBackgroundColor(colorOn);
                }
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 6:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);
                if (this.device.getFirstStepIcon() == R.drawable.ic_heat_step1) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorDefault);
                    this.fanStepFrame16.setBackgroundColor(colorDefault);
                } else if (this.device.getSecondStepIcon() == R.drawable.ic_heat_step1) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorOn);
                    this.fanStepFrame16.setBackgroundColor(colorDefault);
                } else if (this.device.getThirdStepIcon() == R.drawable.ic_heat_step1) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorOn);
                    this.fanStepFrame16.setBackgroundColor(colorOn);
                }
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 7:
                // Only auto mode type 3 gets the accent/on pair; any other type is styled like a
                // plain active mode.
                if (this.device.getAutoModeType() == 3) {
                    this.modeIcon.setColorFilter(colorAccent);
                    this.sectionIconM.setColorFilter(colorOn);
                } else {
                    this.modeIcon.setColorFilter(colorOn);
                    this.sectionIconM.setColorFilter(colorOff);
                }

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 8:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOn);

                this.fanStepFrame9.setBackgroundColor(colorOn);
                this.fanStepFrame12.setBackgroundColor(colorOn);
                this.fanStepFrame16.setBackgroundColor(colorOn);
                this.fanStepFrame19.setBackgroundColor(colorOn);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 9:
            case 10:
            case 12:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);
                if (this.device.getFirstStepIcon() == R.drawable.ic_cool_step1) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorDefault);
                    this.fanStepFrame16.setBackgroundColor(colorDefault);
                } else if (this.device.getSecondStepIcon() == R.drawable.ic_cool_step1) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorOn);
                    this.fanStepFrame16.setBackgroundColor(colorDefault);
                } else if (this.device.getThirdStepIcon() == R.drawable.ic_cool_step1) {
                    this.fanStepFrame9.setBackgroundColor(colorOn);
                    this.fanStepFrame12.setBackgroundColor(colorOn);
                    this.fanStepFrame16.setBackgroundColor(colorOn);
                }
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 14:
                this.modeIcon.setColorFilter(colorAccent);
                this.sectionIconM.setColorFilter(colorDefault);

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                break;
            case 19:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);

                // Mode 19 shows both auto rows and does not touch the fan step bars, so they keep
                // their previous colours. Mode 3 likewise leaves the bars unchanged.
                this.autoModeFrame2.setVisibility(View.VISIBLE);
                this.controlDetailRow.setVisibility(View.VISIBLE);
                break;
            default:
                this.modeIcon.setColorFilter(colorDefault);
                this.sectionIconM.setColorFilter(colorDefault);

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                // Only the fallback branch sets actionButton's background; every listed mode
                // leaves it as it was.
                this.actionButton.setBackgroundColor(colorOn);
                break;
        }

        String stateText;
        switch (this.device.getWindowState()) {
            case 0:
                stateText = this.getString(R.string.closed);
                break;
            case 1:
                if (this.device.isPrimaryVentilation()) {
                    stateText = this.getString(2131822277);
                } else {
                    stateText = this.getString(2131821892);
                }
                break;
            case 2:
                if (!this.device.isFullyOpenable() && !this.device.isDoor()) {
                    stateText = this.getString(R.string.ventilating);
                } else {
                    stateText = this.getString(R.string.open);
                }
                break;
            case 3:
            // Window states 3 and 19 share the tilt text.
            case 19:
                stateText = this.getString(R.string.tilt_vent);
                break;
            case 4:
                stateText = this.getString(R.string.partial_breeze);
                break;
            case 5:
                stateText = this.getString(R.string.call_for_ventilation);
                break;
            case 6:
                stateText = this.getString(R.string.locked);
                break;
            case 7:
                stateText = this.getString(R.string.autocollective_active);
                break;
            case 8:
                // Window state 8 shows a fixed placeholder that is not a string resource.
                stateText = "---";
                break;
            case 9:
                stateText = this.getString(R.string.automatic_airflow);
                break;
            case 10:
                stateText = this.getString(R.string.automatic_heating);
                break;
            case 11:
                if (this.device.isDoor()) {
                    stateText = this.getString(R.string.lift);
                } else {
                    stateText = this.getString(R.string.trickle);
                }
                break;
            case 12:
                stateText = this.getString(R.string.call_for_ventilation_night_cooling);
                break;
            case 14:
                stateText = this.getString(R.string.open);
                break;
            case 15:
                stateText = this.getString(2131822270);
                break;
            case 16:
                stateText = this.getString(2131822277);
                break;
            case 17:
                stateText = this.getString(R.string.regulation);
                break;
            case 18:
                stateText = this.getString(2131822276);
                break;
            default:
                stateText = this.getString(R.string.undefined_state);
                break;
        }

        String format;

        // With access control and a known last user, the label adds whether that user came in by
        // card or PIN. Otherwise only the state is shown, in the display format when the device
        // has a display.
        if (this.device.hasAccessControl() && this.device.hasLastUser()) {
            int acsUserType = this.device.isCardUser() ?
                    R.string.acs_card : R.string.acs_pin;

            String text = this.getString(acsUserType);
            format = this.getString(R.string.state_x_user_y, stateText, text);
        } else {
            int stateFormat = this.device.hasDisplay() ?
                    2131821724 : R.string.state_x;

            format = this.getString(stateFormat, stateText);
        }
        this.labelOne.setText(format);

        // labelTwo always gets the state without the user part, even when labelOne carries it.
        this.labelTwo.setText(this.getString(this.device.hasDisplay() ? 2131821724 : R.string.state_x, stateText));
        // Stays "---" for display state 8, which has an empty case.
        String string = "---";
        if (this.device.hasDisplay()) {
            switch (this.device.getDisplayState()) {
                case 0:
                    string = this.getString(R.string.closed);
                    break;
                case 1:
                    string = this.getString(2131821892);
                    break;
                case 2:
                    string = this.device.isFullyOpenable() ? this.getString(R.string.open) : this.getString(R.string.ventilating);
                    break;
                case 3:
                    string = this.getString(R.string.tilt_vent);
                    break;
                case 4:
                    string = this.getString(R.string.partial_breeze);
                    break;
                case 5:
                    string = this.getString(R.string.call_for_ventilation);
                    break;
                case 6:
                    string = this.getString(R.string.locked);
                    break;
                case 7:
                    string = this.getString(R.string.autocollective_active);
                    break;
                case 8:
                    break;
                default:
                    string = this.getString(R.string.undefined_state);
            }

            // humidityLabel is only written for devices with a display; for others it keeps its
            // previous text.
            this.humidityLabel.setText(this.getString(2131821726, string));
        }

    }

    /**
     * Asks the device for a fresh parameter set, for example after an open command so the state
     * labels can catch up.
     */
    private void requestDeviceParams() {
        this.client.sendCommand(this.device, "getDeviceParams");
    }

    private void updateOrientationIcons() {
        int orientationDrawable;
        // Only 0, 90 and 180 have their own drawables. Any other orientation falls back to the
        // same drawable that lock-type devices use as their section icon.
        switch (this.device.getOrientation()) {
            case 0:
                orientationDrawable = R.drawable.ic_housetop0;
                break;
            case 90:
                orientationDrawable = R.drawable.ic_housetop90;
                break;
            case 180:
                orientationDrawable = R.drawable.ic_housetop180;
                break;
            default:
                orientationDrawable = 2131231025;
        }

        int orientationLabel;
        switch (this.device.getOrientationState()) {
            case 1:
                orientationLabel = 2131821448;
                break;
            case 2:
                orientationLabel = 2131821447;
                break;
            case 3:
                orientationLabel = 2131821449;
                break;
            default:
                orientationLabel = R.string.undefined_state;
        }

        // These defaults only matter when the device has scenes. Scene 1 keeps the default label,
        // and scene values other than 1 to 3 keep the default drawable with the undefined label.
        int sceneDrawable = 2131231025;
        int sceneLabel = 2131821448;
        int iconColor = 2131099829;
        int sceneColor;
        if (this.device.hasScenes()) {
            switch (this.device.getActiveScene()) {
                case 1:
                    sceneDrawable = R.drawable.ic_scene1;
                    break;
                case 2:
                    sceneLabel = 2131821447;
                    sceneDrawable = R.drawable.ic_scene0;
                    break;
                case 3:
                    sceneLabel = 2131821449;
                    sceneDrawable = R.drawable.ic_scene2;
                    break;
                default:
                    sceneLabel = R.string.undefined_state;
            }
            sceneColor = 0;
        } else if (this.device.hasAmbianceControl()) {
            if (this.device.isAmbianceOn()) {
                sceneLabel = R.string.status_on;
                sceneColor = 2131099828;
            } else {
                sceneLabel = R.string.status_off;
                sceneColor = 2131099829;
            }
            sceneDrawable = R.drawable.ic_ambiance_control;
        } else {
            // Zero here makes the status line below fall back to the idle text.
            sceneLabel = 0;
            sceneColor = 0;
        }

        // orientationLabel always ends up non-zero, because its fallback is undefined_state. So
        // only a sceneLabel of 0 (no scenes and no ambiance control) yields the idle text.
        String statusText = orientationLabel != 0 && sceneLabel != 0 ? this.getString(R.string.state_x_ventilation_active_y, this.getString(orientationLabel), this.getString(sceneLabel)) : this.getString(R.string.state_idle);
        // Activity state -1 keeps the default icon colour and the combined status text. State 2
        // replaces the text with idle. Every other value only changes the colour.
        switch (this.device.getActivityState()) {
            case -1:
                break;
            case 1:
                iconColor = 2131099830;
                break;
            case 2:
                statusText = this.getString(R.string.state_idle);
                iconColor = 2131099831;
                break;
            default:
                iconColor = 2131099831;
        }

        // A non-zero sceneColor (ambiance on or off) wins over the activity colour for the second
        // icon. Zero is a usable "not set" marker because resource ids are never 0.
        int sceneTint = sceneColor == 0 ? iconColor : sceneColor;
        this.orientationIcon.setImageResource(orientationDrawable);
        this.secondaryIcon.setImageResource(sceneDrawable);
        this.orientationIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this.getContext(), iconColor)));
        this.secondaryIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this.getContext(), sceneTint)));
        this.sectionLabelAr.setText(statusText);
    }

    private void onOpenCloseClicked(View view) {
        if (this.device.getDeviceType() == 10) {
            // Device type 10 is cast to RelayDevice without a check, so every device reporting
            // type 10 must be a RelayDevice instance or this throws ClassCastException. For it the
            // relay's off command goes out in place of an open command.
            this.client.sendJson(this.device, ((RelayDevice) this.device).getRelayOffCommand().json);
            return;
        }
        if (this.device.isDoor() && !this.device.isAcsDevice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.Dialog);
            builder.setTitle(R.string.open_lock).setMessage(R.string.command_full_open).setPositiveButton(R.string.yes, (dialog, which) -> {
                this.sendOpenCommand(dialog, which);
            }).setNegativeButton(R.string.no, null);
            // With no stored confirm preference, a device that has confirmation disabled gets the
            // open command at once, with no dialog. Otherwise the dialog gains a "don't remind me"
            // button. With a stored preference the dialog shows with yes/no only.
            if (this.device.getConfirmPreference() == null) {
                if (this.device.isConfirmationDisabled()) {
                    this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").json);
                    // Reads the parameters back 1.5 s after sending so the shown state follows the
                    // device. This needs handler to be set before any click can arrive.
                    this.handler.postDelayed(() -> {
                        this.requestDeviceParams();
                    }, 1500L);
                    return;
                }
                builder.setNeutralButton(R.string.dont_remind_me_again, (dialog, which) -> {
                    this.onDialogConfirmed(dialog, which);
                });
            }
            builder.show();
            return;
        }
        // ACS devices send nothing from this button. ACS doors never reach the dialog above,
        // because it excludes them.
        if (this.device.isAcsDevice()) {
            return;
        }
        // Non-door, non-ACS devices open at once with no confirmation. The device's open mode and
        // lastSelectedCommand go along with the request.
        this.client.sendJson(this.device, DeviceCommands.setLockMode("openclose", "OPEN", this.device.getOpenMode(), this.lastSelectedCommand).json);
    }

    /**
     * Shows the RSSI value in dBm and picks a wifi icon and colour by strength band.
     */
    private void updateSignalStrength() {
        int rssi = this.device.getRssi();
        this.nightCoolingValueLabel.setText(this.getString(R.string.RSSI, rssi));
        int icon;
        int color;
        // Thresholds are strict. -70 dBm shows half, -85 shows low and -100 shows none; -69 is the
        // weakest value that still shows full. Low and none share one colour.
        if (rssi > -70) {
            icon = R.drawable.ic_wifi_full;
            color = 2131099716;
        } else if (rssi > -85) {
            icon = R.drawable.ic_wifi_half;
            color = 2131099718;
        } else {
            if (rssi > -100) {
                icon = R.drawable.ic_wifi_low;
            } else {
                icon = R.drawable.ic_wifi_none;
            }

            color = 2131099717;
        }

        this.nightCoolingIcon.setImageResource(icon);
        this.nightCoolingIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this.getContext(), color)));
    }

    private void confirmOpenClose(DialogInterface dialog, int which) {
        this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").json);
    }

    private void acceptPrompt(DialogInterface dialog, int which) {
        this.device.setSkipConfirmation(true);
    }

    /**
     * This follows the same flow as onOpenCloseClicked, but a direct send is not followed by a
     * parameter read-back. The dialog buttons go to confirmOpenClose and acceptPrompt.
     */
    private void onOpenCloseWithoutDelay(View view) {
        if (this.device.getDeviceType() == 10) {
            this.client.sendJson(this.device, ((RelayDevice) this.device).getRelayOffCommand().json);
            return;
        }
        if (this.device.isDoor() && !this.device.isAcsDevice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.Dialog);
            builder.setTitle(R.string.open_lock).setMessage(R.string.command_full_open).setPositiveButton(R.string.yes, (dialog, which) -> {
                this.confirmOpenClose(dialog, which);
            }).setNegativeButton(R.string.no, null);
            if (this.device.getConfirmPreference() == null) {
                if (this.device.isConfirmationDisabled()) {
                    this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").json);
                    return;
                }

                builder.setNeutralButton(R.string.dont_remind_me_again, (dialog, which) -> {
                    // Choosing "don't remind me" here only stores the skip flag on the device. No
                    // open command is sent for this click.
                    this.acceptPrompt(dialog, which);
                });
            }

            builder.show();
            return;
        }
        if (this.device.isAcsDevice()) {
            return;
        }
        this.client.sendJson(this.device, DeviceCommands.setLockMode("openclose", "OPEN", this.device.getOpenMode(), this.lastSelectedCommand).json);
    }

    private void onSettingsClicked(View view) {
        Intent intent;
        // A DeviceDelegate client opens the EnOcean settings and passes its parent device as well.
        // "io" is 0 when the delegate's parent, or else the client itself, is the local backend,
        // and 1 otherwise.
        if (this.client instanceof DeviceDelegate) {
            intent = new Intent(this.getActivity(), EnOceanSettingsActivity.class);
            intent.putExtra("io", ((DeviceDelegate) this.client).getParent() == ((Application_SI) this.getActivity().getApplication()).getLocalBackend() ? 0 : 1);
            intent.putExtra("parent", ((DeviceDelegate) this.client).getDevice().toString());
        } else {
            intent = new Intent(this.getActivity(), MoreSettingsActivity.class);
            intent.putExtra("io", this.client == ((Application_SI) this.getActivity().getApplication()).getLocalBackend() ? 0 : 1);
        }

        // Devices are handed over as their toString() value, so the receiving activity has to look
        // the device up from that string.
        intent.putExtra("item", this.device.toString());
        this.getActivity().startActivity(intent);
    }

    private void onAcsUserSettingsClicked(Application_SI app, View view) {
        Intent intent = new Intent(this.getActivity(), AcsUserSettingsActivity.class);
        intent.putExtra("device", this.device.toString());
        // A user id is only passed for the local backend; remote access always sends 0.
        intent.putExtra("user_id", this.client == app.getLocalBackend() ? this.device.getUserId() : 0);
        intent.putExtra("io_type", this.client != app.getLocalBackend() ? 1 : 0);
        this.startActivity(intent);
    }

    private void onNightCoolingTimerChanged(CompoundButton button, boolean checked) {
        // Each call sends the new value. If this is the checked-change listener, a programmatic
        // setChecked also triggers a send.
        this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_timer", checked).json);
    }

    private void onUserManagementClicked(Application_SI app, View view) {
        // Only admins may open user management; other users get a dialog and no activity starts.
        if (this.device.getUserRights().admin) {
            Intent intent = new Intent(this.getActivity(), AcsUserManagementActivity.class);
            intent.putExtra("device", this.device.toString());
            intent.putExtra("io_type", this.client == app.getLocalBackend() ? 0 : 1);
            this.startActivity(intent);
        } else {
            (new AlertDialog.Builder(this.getContext(), R.style.Dialog)).setTitle(R.string.user_management).setMessage(R.string.not_for_guest).setPositiveButton(R.string.ok, null).show();
        }

    }

    private void requestAcsIdsAndOpen(Intent intent) {
        // The activity starts right after the request goes out, without waiting for a reply, so
        // the ids may arrive after it is open.
        this.client.sendCommand(this.device, "getAcsDeviceIds");
        this.startActivity(intent);
    }

    private void onAcsDeviceManagementClicked(Application_SI app, View view) {
        Intent intent = new Intent(this.getActivity(), AcsDeviceManagementActivity.class);
        intent.putExtra("device", this.device.toString());
        intent.putExtra("io_type", this.client == app.getLocalBackend() ? 0 : 1);
        // Admins open device management directly, and the ids are requested first only for ACS
        // devices, hubs and gateways. Non-admins on those device kinds go through runAfterAuth
        // before the same request and start. Non-admins on any other device only see the guest
        // dialog.
        if (this.device.getUserRights().admin) {
            if (this.device.isAcsDevice() || this.device.isAcsHub() || this.device.isAcsGateway()) {
                this.client.sendCommand(this.device, "getAcsDeviceIds");
            }

            this.startActivity(intent);
        } else if (!this.device.isAcsDevice() && !this.device.isAcsHub() && !this.device.isAcsGateway()) {
            (new AlertDialog.Builder(this.getContext(), R.style.Dialog)).setTitle(R.string.user_management).setMessage(R.string.not_for_guest).setPositiveButton(R.string.ok, null).show();
        } else {
            this.runAfterAuth(() -> this.requestAcsIdsAndOpen(intent));
        }

    }
}
