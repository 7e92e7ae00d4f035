package com.garreno.si_comfort;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.HighlightAdapter;
import command.DeviceCommands;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.BaseTimer;
import com.garreno.si_comfort.backend.Device;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsFragment extends Fragment implements DeviceManager.StatusListener, DeviceManager.DeviceListener, DeviceManager.ConnectionListener {
    private View fanPanel;
    private TextView extensionsCountText;
    private TintableImageView swSlideDown;
    private TextView scheduleEndTime;
    private View fanHeaderRow;
    private View extensionsIcon;
    private TextView scheduleTitle;
    private View fanStepsRow;
    private View extensionsDividerTop;
    private ProgSwitch scheduleSwitch;
    private View fanBoostRow;
    private LinearLayout primaryExtensionsLayout;
    private View commandRowTop;
    private SeekBar scheduleLevelSeekBar;
    private View fanAutoRow;
    private View extensionsDividerBottom;
    private View commandRowBottom;
    private TextView scheduleLevelLabel;
    private LinearLayout fanLevelTicks;
    private View fanInfoRow;
    private LinearLayout secondaryExtensionsLayout;
    private View slideRow;
    private View scheduleLevelRow;
    private View fanFooterRow;
    private View extensionsFooter;
    private View slideUpRow;
    private View scheduleLevelIcon;
    private TextView fanLevelLabel;
    private View timerRow;
    private View slideDownRow;
    private Spinner scheduleModeSpinner;
    private TintableImageView fanModeIcon;
    private View timerIcon;
    private View slideDivider;
    private View manualModeRow;
    private ProgSwitch timerSwitch;
    private TintableImageView tiltIcon;
    private ProgSwitch scheduleRepeatSwitch;
    private View manualModeIcon;
    private View timerStartRow;
    private TintableImageView openIcon;
    private View scheduleModeRow;
    private View enoceanModeRow;
    private View manualModeLabel;
    private View timerStartIcon;
    private TextView scheduleModeLabel;
    private View enoceanModeIcon;
    private ProgSwitch manualModeSwitch;
    private TextView timerStartTime;
    private TextView scheduleStartLabel;
    private Spinner enoceanModeSpinner;
    private View manualModeDivider;
    private View switchOffRow;
    private View commandDivider;
    private TextView scheduleEndLabel;
    /**
     * This iterator walks the user ids still to be fetched. It is set by "acs_got_user_ids" and
     * advanced by "acs_got_user".
     */
    private Iterator pendingActions;
    private View fanDivider;
    private View switchOffIcon;
    private TextView scheduleInfoLabel;
    private View enoceanRow;
    /**
     * Holds the user id most recently requested from the iterator.
     */
    private int pendingActionCount;
    private View auxLevelRow;
    private View switchOffDivider;
    private TextView scheduleModeTitle;
    private TextView enoceanCountText;
    private Runnable pendingAction;
    private SeekBar auxLevelSeekBar;
    private ProgSwitch switchOffSwitch;
    private View lockHeaderRow;
    private TintableImageView scheduleStartIcon;
    private TextView enoceanLastDateText;
    private int loginId;
    private TextView auxLevelLabel;
    private TextView switchOffRemainingText;
    private TintableImageView scheduleEndIcon;
    private View auxLevelIcon;
    private View switchOffDurationRow;
    private View lockFooterRow;
    private View extensionEventsRow;
    private View switchOffDurationIcon;
    private View lockDivider;
    private TextView extensionEventsLabel;
    private View secondaryLevelRow;
    private TextView switchOffDurationText;
    private TextView extensionEventsDate;
    private SeekBar secondaryLevelSeekBar;
    private View warningsRow;
    private View unlockRow;
    private ProgSwitch inhibitSwitch;
    private TextView secondaryLevelLabel;
    private View warningsIcon;
    private View lockRow;
    private HighlightAdapter variantModeAdapter;
    private View ventilationModeRow;
    private TextView warningsCountText;
    private RadioGroup lockModeGroup;
    private HighlightAdapter modeAdapter;
    private View ventilationModeIcon;
    private TextView warningsText;
    private Spinner buttonModeSpinner;
    private View ventilationModeLabel;
    private View alarmIndicator;
    Host listener;
    private Spinner modeSpinner;
    Device device;
    private Spinner simpleModeSpinner;
    private ProgSwitch impulseSwitch;
    private View ecoRow;
    DeviceManager client;
    private Spinner variantModeSpinner;
    private View deviceInfoRow;
    private View ecoIconRow;
    private ScheduledExecutorService executor;
    private View ventilationInfoRow;
    private View deviceInfoIcon;
    private TextView impulseDurationText;
    private View ecoDivider;
    private Handler handler;
    private View ventilationInfoIcon;
    private View deviceInfoDivider;
    private View impulseRow;
    private View ecoStartRow;
    private ProgSwitch nightModeSwitch;
    private View ecoEndRow;
    private ProgSwitch alarmToneSwitch;
    private DateFormat timeFormat;
    private View ventilationInfoDivider;
    private View timerListRow;
    private View impulseIcon;
    private TextView ecoStartTime;
    private ScheduledFuture pollTask;
    private TextView ventilationInfoLabel;
    private View timerListIcon;
    private View impulseDivider;
    private TextView ecoEndTime;
    private View airQualityRow;
    private View timerListDivider;
    private View delayRow;
    private TextView ecoModeLabel;
    private ProgSwitch keyToneSwitch;
    /**
     * This is the scheduled fan refresh, or null when none is waiting. Each new fan event cancels
     * and replaces it.
     */
    private ScheduledFuture pendingDelay;
    private TextView airQualityLabel;
    private TextView activeTimerText;
    private View delayIcon;
    private ProgSwitch ecoModeSwitch;
    private View remoteHeader;
    private Runnable refreshTask;
    private TextView indoorClimateLabel;
    private View userActionsRow;
    private View delayDivider;
    private ProgSwitch ecoScheduleSwitch;
    private View remoteRow;
    /**
     * Selects which sash state drives the double-sash buttons: 0 for both, 1 for the first and 2
     * for the second.
     */
    private int lastSelectedCommand;
    private View outdoorClimateRow;
    private View timerListFooter;
    private View countdownRow;
    private SeekBar ecoLevelSeekBar;
    private View remoteIcon;
    private View headerView;
    private View indoorClimateRow;
    private View countdownIcon;
    private TextView ecoTitle;
    private View remoteLabel;
    private View nameRow;
    private View indoorClimateIcon;
    private TextView timerListTitle;
    private TextView countdownText;
    private TextView ecoStartLabel;
    private ProgSwitch remoteSwitch;
    private TextView indoorTemperatureText;
    private View countdownDivider;
    private TextView ecoEndLabel;
    private View remoteDivider;
    private View nameIcon;
    private TextView outdoorTemperatureText;
    private Button swGotoStart;
    private View delayFooter;
    private TextView ecoLevelTitle;
    private TextView nameText;
    private TextView indoorHumidityText;
    private Button swGotoEnd;
    private TextView delayText;
    private TextView ecoScheduleTitle;
    private TextView outdoorHumidityText;
    private Button swClose;
    private ImageView ecoStartIcon;
    private View placeRow;
    private AirQualityView airQualityView;
    private Button swTilt;
    private View scheduleDivider;
    private ImageView ecoEndIcon;
    private View placeIcon;
    private TextView airQualityTitle;
    private Button swOpen;
    private TextView placeText;
    private Button swToggleLock;
    private ProgSwitch parallelVentSwitch;
    private View toneDivider;
    private View floorRow;
    private Button swFixDegree;
    private View scheduleRow;
    private View floorIcon;
    private Button swToPosition;
    private View scheduleHeader;
    private TextView floorText;
    private ProgSwitch ledSwitch;
    private Button timerButton;
    private View scheduleStartRow;
    private View fanLevelRow;
    private Button swAux;
    private View scheduleEndRow;
    private View toneRow;
    private SeekBar fanLevelSeekBar;
    private View extensionsRow;
    private TintableImageView swSlideUp;
    private TextView scheduleStartTime;
    private TextView ecoInfoText;
    private View toneIcon;
    /**
     * The spinner index chosen by the last fan refresh.
     */
    int selectedModeIndex = 0;
    private boolean pollingEnabled = true;

    /**
     * This receives property changes for devices. Events from other devices are ignored, and UI
     * changes are posted to the handler.
     */
    @Override
    public void dispatch(Device source, String propertyName, Object value) {
        // For product type -11 the device is matched by address, and the stored reference is
        // replaced by the incoming object so later reads see it. For all other types the event
        // must come from an equal device.
        if (device.getProductType() == -11 && device.getAddress().equals(source.getAddress())) {
            device = source;
        } else if (!device.equals(source)) {
            // Ignore events of other devices.
            return;
        }

        ((DrawerActivity) listener).handleDeviceEvent(propertyName);

        // Every case that breaks assigns both h and r. Cases that post their own work, or that
        // have nothing to show, return before the single post at the end.
        Handler h;
        Runnable r;
        switch (propertyName) {
            case "enocean":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        // The value carries the changed extension. Its view is looked up by tag in
                        // the layout for its variant, 0 or 1. Other variants have no view and are
                        // skipped.
                        if (device.hasExtensions() && value instanceof Device) {
                            View extensionView;
                            if (((Device) value).getProductVariant() == 0) {
                                extensionView = primaryExtensionsLayout.findViewWithTag(value);
                            } else if (((Device) value).getProductVariant() == 1) {
                                extensionView = secondaryExtensionsLayout.findViewWithTag(value);
                            } else {
                                extensionView = null;
                            }
                            if (extensionView != null) {
                                bindExtensionView(extensionView, (Device) value);
                            }
                        }
                        if (device.hasInputSettings()) {
                            updateInputSettings();
                        }
                        if (device.hasOutputSettings()) {
                            updateOutputSettings();
                        }
                        nameText.setText(device.getName2());
                        placeText.setText(device.getPlace());
                        floorText.setText(device.getFloor());
                        if (device.hasSensorSettings()) {
                            updateSensorSettings();
                        }
                        lockRow.setEnabled(!device.isLocked());
                        unlockRow.setEnabled(device.isLocked());
                        updateAirQualityView();
                        updateEnoceanView();
                        // A null event list counts as zero events.
                        enoceanCountText.setText(getString(2131821396,
                                device.getEventDates() != null ? device.getEventDates().size() : 0));
                        boolean hasEvents = device.getEventDates() != null && !device.getEventDates().isEmpty();
                        // The date shown is element 0 of the event list, formatted with DateUtils.
                        // With no events the text is cleared.
                        enoceanLastDateText.setText(hasEvents
                                ? DateUtils.formatDateTime(getContext(),
                                ((Date) device.getEventDates().get(0)).getTime(), 131093)
                                : null);
                        enoceanCountText.setEnabled(hasEvents);
                        enoceanLastDateText.setEnabled(hasEvents);
                        enoceanRow.setEnabled(hasEvents);
                        enoceanModeRow.setEnabled(device.isEnoceanEnabled());
                        enoceanModeIcon.setEnabled(device.isEnoceanEnabled());
                        enoceanModeSpinner.setEnabled(device.isEnoceanEnabled());
                        enoceanModeSpinner.setSelection(device.getEnoceanMode());
                        if (device.hasRemoteSettings()) {
                            updateRemoteSettings();
                        }
                    }
                };
                break;
            case "devicefloor":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        floorText.setText(device.getFloor());
                    }
                };
                break;
            case "deviceplace":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        placeText.setText(device.getPlace());
                    }
                };
                break;
            case "button":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        buttonModeSpinner.setSelection(device.getButtonMode());
                    }
                };
                break;
            case "bruteforce":
                // The dialog is posted directly and dismissing it closes the screen. The case
                // returns, so the final post is skipped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                .setTitle(2131821158)
                                .setMessage(getString(2131821157, source.getName2(), source.getAddress()))
                                .setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        listener.onDone();
                                    }
                                })
                                .show();
                    }
                });
                return;
            case "night_cooling":
                h = handler;
                r = () -> updateNightCooling();
                break;
            case "airbase":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        // Readings above 40 are shown as "--" instead of the number.
                        indoorTemperatureText.setText(device.getIndoorTemperature() > 40
                                ? getString(2131822071, "--")
                                : getString(2131822071, Integer.toString(device.getIndoorTemperature())));
                        outdoorTemperatureText.setText(device.getOutdoorTemperature() > 40
                                ? getString(2131822071, "--")
                                : getString(2131822071, Integer.toString(device.getOutdoorTemperature())));
                        indoorHumidityText.setText(getString(2131821867, device.getIndoorHumidity()));
                        outdoorHumidityText.setText(getString(2131821867, device.getOutdoorHumidity()));
                    }
                };
                break;
            case "alarm_tone":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        alarmToneSwitch.setSilentChecked(device.isAlarmToneEnabled());
                        keyToneSwitch.setSilentChecked(device.isKeyToneEnabled());
                    }
                };
                break;
            case "acs_got_user":
                // User records are fetched one at a time. Each reply requests the next id from the
                // iterator started by "acs_got_user_ids", until the iterator is exhausted.
                // pendingActionCount holds the id currently being requested.
                if (pendingActions != null && pendingActions.hasNext()) {
                    int userId = pendingActionCount = (Integer) pendingActions.next();
                    client.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", userId).json);
                }
                // Users with full access keep the user row and the slide buttons. All other users
                // have them hidden or disabled and their click listeners removed.
                if (device.getUser(device.getUserId()).hasFullAccess()) {
                    return;
                }
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        userActionsRow.setVisibility(View.GONE);
                        swSlideDown.setOnClickListener(null);
                        swSlideDown.setEnabled(false);
                        swSlideUp.setOnClickListener(null);
                        swSlideUp.setEnabled(false);
                    }
                };
                break;
            case "cn":
                // The certificate is requested 100 ms later. The case then falls through so the
                // remote rows are refreshed at once as well.
                handler.postDelayed(() -> requestRemoteCertificate(), 100L);
                // Falls through: the remote views are refreshed as well.
            case "remote":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        remoteRow.setEnabled(device.isRemoteAvailable());
                        remoteIcon.setEnabled(device.isRemoteAvailable());
                        remoteLabel.setEnabled(device.isRemoteAvailable());
                        remoteSwitch.setEnabled(device.isRemoteAvailable());
                        remoteSwitch.setSilentChecked(device.isRemoteEnabled());
                    }
                };
                break;
            case "fw_update":
                // Only firmware update states 2 and 3 close the screen. All other states are
                // ignored here.
                if (device.getFirmwareUpdate() != 2 && device.getFirmwareUpdate() != 3) {
                    return;
                }
                listener.onDone();
                return;
            case "deviceactive":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemSelected2(device);
                        nameRow.setEnabled(true);
                        nameIcon.setEnabled(true);
                        nameText.setEnabled(true);
                        placeRow.setEnabled(true);
                        placeIcon.setEnabled(true);
                        placeText.setEnabled(true);
                        floorRow.setEnabled(true);
                        floorIcon.setEnabled(true);
                        floorText.setEnabled(true);
                        // Warning 11 blocks most of the controls.
                        Integer blockingWarning = 11;
                        boolean controllable = device.canControl();
                        // A blocking warning counts only when the device can be controlled at all.
                        boolean blocked = controllable && device.getItems().contains(blockingWarning);
                        boolean manual = device.isManualMode();
                        // Indoor climate and air quality are shown when the device always shows
                        // climate, or when the ventilation level is not 1.
                        boolean showClimate = device.isClimateAlwaysShown() || device.getVentilationLevel() != 1;
                        boolean ecoSchedule = controllable && device.isEcoScheduleEnabled();
                        boolean scheduleTimes = controllable && device.isScheduleTimeEnabled();
                        boolean switchOffActive = device.isSwitchOffActive();

                        fanLevelRow.setEnabled(controllable && !manual && !blocked);
                        fanLevelLabel.setEnabled(controllable && !manual && !blocked);
                        fanLevelSeekBar.setEnabled(controllable && !manual && !blocked);
                        fanModeIcon.setEnabled(controllable);
                        fanPanel.setEnabled(controllable);
                        fanHeaderRow.setEnabled(controllable);
                        fanStepsRow.setEnabled(controllable);
                        fanBoostRow.setEnabled(controllable);
                        fanAutoRow.setEnabled(controllable);
                        fanInfoRow.setEnabled(controllable);
                        fanFooterRow.setEnabled(controllable);
                        manualModeIcon.setEnabled(controllable && !blocked);
                        manualModeLabel.setEnabled(controllable && !blocked);
                        manualModeSwitch.setEnabled(controllable && !blocked);
                        auxLevelRow.setEnabled(controllable && !blocked);
                        auxLevelLabel.setEnabled(controllable && !blocked);
                        auxLevelSeekBar.setEnabled(controllable && !blocked);
                        secondaryLevelRow.setEnabled(controllable && !blocked);
                        secondaryLevelLabel.setEnabled(controllable && !blocked);
                        secondaryLevelSeekBar.setEnabled(controllable && !blocked);
                        airQualityLabel.setEnabled(controllable && !blocked && showClimate);
                        // Mode selectors stay enabled in manual mode even when the device is
                        // blocked or not controllable. Their alpha of 0.5 follows the same
                        // condition.
                        ventilationModeRow.setEnabled(manual || controllable && !blocked);
                        ventilationModeLabel.setEnabled(manual || controllable && !blocked);
                        modeSpinner.setEnabled(manual || controllable && !blocked);
                        simpleModeSpinner.setEnabled(manual || controllable && !blocked);
                        variantModeSpinner.setEnabled(manual || controllable && !blocked);
                        modeSpinner.setAlpha(!manual && (!controllable || blocked) ? 0.5F : 1.0F);
                        simpleModeSpinner.setAlpha(!manual && (!controllable || blocked) ? 0.5F : 1.0F);
                        variantModeSpinner.setAlpha(!manual && (!controllable || blocked) ? 0.5F : 1.0F);
                        ventilationInfoRow.setEnabled(controllable);
                        ventilationInfoIcon.setEnabled(controllable);
                        ventilationInfoDivider.setEnabled(controllable);
                        ventilationInfoLabel.setEnabled(controllable);
                        ecoTitle.setEnabled(controllable);
                        ecoLevelTitle.setEnabled(controllable);
                        ecoRow.setEnabled(controllable);
                        ecoIconRow.setEnabled(controllable);
                        ecoDivider.setEnabled(controllable);
                        ecoScheduleTitle.setEnabled(controllable);
                        ecoModeLabel.setEnabled(controllable);
                        ecoModeSwitch.setEnabled(controllable);
                        ecoScheduleSwitch.setEnabled(controllable);
                        ecoLevelSeekBar.setEnabled(controllable);
                        ecoStartLabel.setEnabled(ecoSchedule);
                        ecoEndLabel.setEnabled(ecoSchedule);
                        ecoStartIcon.setEnabled(ecoSchedule);
                        ecoEndIcon.setEnabled(ecoSchedule);
                        ecoStartRow.setEnabled(ecoSchedule);
                        ecoEndRow.setEnabled(ecoSchedule);
                        ecoStartTime.setEnabled(ecoSchedule);
                        ecoEndTime.setEnabled(ecoSchedule);
                        scheduleLevelLabel.setEnabled(controllable);
                        scheduleInfoLabel.setEnabled(controllable);
                        scheduleHeader.setEnabled(controllable);
                        scheduleRow.setEnabled(controllable);
                        scheduleModeRow.setEnabled(controllable);
                        scheduleModeLabel.setEnabled(controllable);
                        scheduleTitle.setEnabled(controllable);
                        scheduleSwitch.setEnabled(controllable);
                        scheduleRepeatSwitch.setEnabled(controllable);
                        scheduleLevelSeekBar.setEnabled(controllable);
                        scheduleLevelRow.setEnabled(controllable);
                        scheduleLevelIcon.setEnabled(controllable);
                        scheduleModeTitle.setEnabled(controllable);
                        scheduleModeSpinner.setEnabled(controllable);
                        scheduleModeSpinner.setAlpha(controllable && !blocked ? 1.0F : 0.5F);
                        scheduleStartLabel.setEnabled(scheduleTimes);
                        scheduleEndLabel.setEnabled(scheduleTimes);
                        scheduleStartIcon.setEnabled(scheduleTimes);
                        scheduleEndIcon.setEnabled(scheduleTimes);
                        scheduleStartRow.setEnabled(scheduleTimes);
                        scheduleEndRow.setEnabled(scheduleTimes);
                        scheduleStartTime.setEnabled(scheduleTimes);
                        scheduleEndTime.setEnabled(scheduleTimes);
                        airQualityTitle.setAlpha(!controllable || blocked ? 0.5F : 1.0F);
                        airQualityView.setEnabled(controllable && !blocked && showClimate);
                        indoorClimateLabel.setEnabled(controllable && showClimate);
                        outdoorClimateRow.setEnabled(controllable);
                        indoorClimateRow.setEnabled(controllable && showClimate);
                        indoorClimateIcon.setEnabled(controllable && showClimate);
                        indoorTemperatureText.setEnabled(controllable && showClimate);
                        outdoorTemperatureText.setEnabled(controllable);
                        indoorHumidityText.setEnabled(controllable && showClimate);
                        outdoorHumidityText.setEnabled(controllable);
                        extensionsRow.setEnabled(controllable);
                        extensionsIcon.setEnabled(controllable);
                        extensionsCountText.setEnabled(controllable);
                        timerRow.setEnabled(controllable);
                        timerIcon.setEnabled(controllable);
                        timerSwitch.setEnabled(controllable);
                        timerStartRow.setEnabled(controllable);
                        timerStartIcon.setEnabled(controllable);
                        timerStartTime.setEnabled(controllable);
                        switchOffRow.setEnabled(controllable);
                        switchOffIcon.setEnabled(controllable);
                        switchOffDivider.setEnabled(controllable);
                        switchOffSwitch.setEnabled(controllable);
                        switchOffDurationRow.setEnabled(controllable);
                        switchOffDurationIcon.setEnabled(controllable);
                        switchOffDurationText.setEnabled(controllable);
                        switchOffRemainingText.setEnabled(controllable && switchOffActive);
                        // The timer list and device info rows are enabled regardless of control
                        // rights.
                        timerListRow.setEnabled(true);
                        timerListIcon.setEnabled(true);
                        timerListDivider.setEnabled(true);
                        activeTimerText.setEnabled(true);
                        // The countdown controls are disabled while a switch-off is running.
                        countdownRow.setEnabled(controllable && !switchOffActive);
                        countdownIcon.setEnabled(controllable && !switchOffActive);
                        countdownText.setEnabled(controllable && !switchOffActive);
                        deviceInfoRow.setEnabled(true);
                        deviceInfoIcon.setEnabled(true);
                        deviceInfoDivider.setEnabled(true);
                    }
                };
                break;
            case "battery":
                updateAirQualityView();
                return;
            case "co2":
                h = handler;
                r = () -> updateCo2();
                break;
            case "ext": {
                // Extension views are inflated without attaching them and collected in lists. One
                // posted runnable then replaces the layout contents, so the UI is cleared and
                // refilled in a single pass.
                List<View> primaryViews = new LinkedList<>();
                List<View> secondaryViews = new LinkedList<>();
                if (device.hasExtensions()) {
                    // The event count sums the event lists of both extension groups. The newest
                    // date is kept by comparing with after(). Example: 2 primary events and 3
                    // secondary events give 5.
                    int eventCount = 0;
                    Date latestEvent = null;
                    for (Device extension : (List<Device>) device.getPrimaryExtensions()) {
                        View view = LayoutInflater.from(getContext()).inflate(2131492957, primaryExtensionsLayout, false);
                        bindExtensionView(view, extension);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
                                intent.putExtra("item", extension.toString());
                                intent.putExtra("parent", device.toString());
                                // The "io" extra is 2 when the client is the local backend and 3
                                // otherwise.
                                intent.putExtra("io", (client == ((Application_SI) getActivity().getApplication()).getLocalBackend() ? 0 : 1) + 2);
                                startActivity(intent);
                            }
                        });
                        primaryViews.add(view);
                        if (extension.getEventDates() != null) {
                            eventCount += extension.getEventDates().size();
                            for (Date eventDate : (List<Date>) extension.getEventDates()) {
                                if (latestEvent == null || eventDate.after(latestEvent)) {
                                    latestEvent = eventDate;
                                }
                            }
                        }
                    }
                    for (Device extension : (List<Device>) device.getSecondaryExtensions()) {
                        View view = LayoutInflater.from(getContext()).inflate(2131492957, secondaryExtensionsLayout, false);
                        // This child view toggles the extension's lock. It sends the opposite of
                        // the current lock flag, wrapped for the extension by buildCommand and
                        // sent through the parent device. A JSON failure is only printed.
                        view.findViewById(2131297018).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                try {
                                    client.sendJson(device, (JSONObject) DeviceDelegate.buildCommand(extension,
                                            DeviceCommands.paramCommand("setDeviceParams", "locked", !extension.isLocked()).json).second);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        bindExtensionView(view, extension);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
                                intent.putExtra("item", extension.toString());
                                intent.putExtra("parent", device.toString());
                                intent.putExtra("io", (client == ((Application_SI) getActivity().getApplication()).getLocalBackend() ? 0 : 1) + 2);
                                startActivity(intent);
                            }
                        });
                        secondaryViews.add(view);
                        if (extension.getEventDates() != null) {
                            eventCount += extension.getEventDates().size();
                            for (Date eventDate : (List<Date>) extension.getEventDates()) {
                                if (latestEvent == null || eventDate.after(latestEvent)) {
                                    latestEvent = eventDate;
                                }
                            }
                        }
                    }
                    final int totalEvents = eventCount;
                    final Date newestEvent = latestEvent;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            extensionsCountText.setText(getString(2131821370, source.getExtensionList().size()));
                            primaryExtensionsLayout.removeAllViews();
                            for (View view : primaryViews) {
                                primaryExtensionsLayout.addView(view);
                            }
                            secondaryExtensionsLayout.removeAllViews();
                            for (View view : secondaryViews) {
                                secondaryExtensionsLayout.addView(view);
                            }
                            // The dividers are shown only when both extension groups have views.
                            if (!primaryViews.isEmpty() && !secondaryViews.isEmpty()) {
                                extensionsDividerTop.setVisibility(View.VISIBLE);
                                extensionsDividerBottom.setVisibility(View.VISIBLE);
                            } else {
                                extensionsDividerTop.setVisibility(View.GONE);
                                extensionsDividerBottom.setVisibility(View.GONE);
                            }
                            extensionEventsRow.setEnabled(totalEvents > 0);
                            extensionEventsLabel.setEnabled(totalEvents > 0);
                            extensionEventsDate.setEnabled(totalEvents > 0);
                            extensionEventsLabel.setText(totalEvents > 0 ? 2131821442 : 2131821439);
                            extensionEventsDate.setText(newestEvent != null
                                    ? DateUtils.formatDateTime(getContext(), newestEvent.getTime(), 131093)
                                    : null);
                        }
                    });
                } else {
                    // Devices without extension support only update the count. With a null
                    // extension list nothing is posted.
                    if (source.getExtensionList() == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            extensionsCountText.setText(getString(2131821370, source.getExtensionList().size()));
                        }
                    });
                }
                return;
            }
            // Fan events are debounced. Each event cancels the refresh still waiting and schedules
            // a new one 1500 ms later, so a burst of fan updates produces one refresh, built from
            // the values present once the burst has ended. cancel(false) does not interrupt a
            // refresh that has already started.
            case "fan":
                if (pendingDelay != null) {
                    pendingDelay.cancel(false);
                }
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both fields are cleared first, on the UI thread, so the next fan
                                // event finds nothing left to cancel. They are cleared even when
                                // the fragment is hidden and nothing is drawn.
                                pendingDelay = null;
                                refreshTask = null;
                                if (!isVisible()) {
                                    return;
                                }

                                // With more than 7 fan levels, levels map to seek bar positions
                                // directly and the range is 0..stepCount. Otherwise levels start
                                // at 1, so they shift down by one into 0..stepCount-1. Example
                                // without ventilation-unit scaling: stepCount 5 and level 3 give
                                // max 4 and progress 2.
                                boolean manyLevels = device.getFanLevelCount() > 7;
                                pollingEnabled = false;
                                if (device.isVentilationUnit() || device.isCompactVentilationUnit()) {
                                    fanLevelSeekBar.setMax(manyLevels ? device.getFanStepCount() : device.getFanStepCount() - 1);
                                    // The tick row's weight sum is always stepCount - 1, whether
                                    // or not the level count exceeds 7.
                                    fanLevelTicks.setWeightSum(device.getFanStepCount() - 1);
                                }

                                if (device.hasManualMode()) {
                                    manualModeSwitch.setSilentChecked(device.isManualMode());
                                    auxLevelSeekBar.setProgress(device.getAuxLevel());
                                    if (device.isVentilationUnit() || device.isCompactVentilationUnit()) {
                                        secondaryLevelSeekBar.setMax(manyLevels ? device.getFanStepCount() : device.getFanStepCount() - 1);
                                        // On ventilation units the shifted level goes through
                                        // scaleFanLevel and is rounded to the nearest int before
                                        // it becomes the progress. Other devices use the shifted
                                        // level as is.
                                        secondaryLevelSeekBar.setProgress(Math.round(device.scaleFanLevel(manyLevels
                                                ? device.getSecondaryLevel() : device.getSecondaryLevel() - 1)));
                                        fanLevelSeekBar.setProgress(Math.round(device.scaleFanLevel(manyLevels
                                                ? device.getFanLevel() : device.getFanLevel() - 1)));
                                    } else {
                                        secondaryLevelSeekBar.setProgress(manyLevels
                                                ? device.getSecondaryLevel() : device.getSecondaryLevel() - 1);
                                        fanLevelSeekBar.setProgress(manyLevels
                                                ? device.getFanLevel() : device.getFanLevel() - 1);
                                    }
                                } else if (device.isVentilationUnit() || device.isCompactVentilationUnit()) {
                                    fanLevelSeekBar.setProgress(Math.round(device.scaleFanLevel(manyLevels
                                            ? device.getFanLevel() : device.getFanLevel() - 1)));
                                } else {
                                    fanLevelSeekBar.setProgress(manyLevels
                                            ? device.getFanLevel() : device.getFanLevel() - 1);
                                }

                                if (device.hasVentilationModes()) {
                                    if (!device.hasVentilationVariants()) {
                                        if (device.hasSimpleModes()) {
                                            modeSpinner.setVisibility(View.GONE);
                                            variantModeSpinner.setVisibility(View.GONE);
                                            simpleModeSpinner.setVisibility(View.VISIBLE);
                                            // Simple modes use index = ventilation level - 1.
                                            // Index 1 hides the outdoor climate row and its texts,
                                            // and any other index shows them.
                                            selectedModeIndex = device.getVentilationLevel() - 1;
                                            simpleModeSpinner.setSelection(selectedModeIndex, true);
                                            outdoorTemperatureText.setVisibility(selectedModeIndex == 1 ? View.GONE : View.VISIBLE);
                                            outdoorHumidityText.setVisibility(selectedModeIndex == 1 ? View.GONE : View.VISIBLE);
                                            outdoorClimateRow.setVisibility(selectedModeIndex == 1 ? View.GONE : View.VISIBLE);
                                        } else {
                                            simpleModeSpinner.setVisibility(View.GONE);
                                            variantModeSpinner.setVisibility(View.GONE);
                                            modeSpinner.setVisibility(View.VISIBLE);
                                            // Duration options 1 to 4 each append one label to the
                                            // adapter on every such refresh. The selection is then
                                            // the last adapter entry, so the added label is shown.
                                            // Any other non-zero option selects whatever entry is
                                            // currently last.
                                            if (device.getDurationOption() != 0) {
                                                switch (device.getDurationOption()) {
                                                    case 1:
                                                        modeAdapter.add(getString(2131821913));
                                                        break;
                                                    case 2:
                                                        modeAdapter.add(getString(2131821915));
                                                        break;
                                                    case 3:
                                                        modeAdapter.add(getString(2131821914));
                                                        break;
                                                    case 4:
                                                        modeAdapter.add(getString(2131821916));
                                                        break;
                                                }
                                                selectedModeIndex = modeAdapter.getCount() - 1;
                                            } else {
                                                selectedModeIndex = device.getVentilationLevel() - 1;
                                            }
                                            modeSpinner.setSelection(selectedModeIndex, true);
                                        }
                                    } else {
                                        variantModeSpinner.setVisibility(View.VISIBLE);
                                        simpleModeSpinner.setVisibility(View.GONE);
                                        modeSpinner.setVisibility(View.GONE);
                                        if (device.getDurationOption() != 0) {
                                            switch (device.getDurationOption()) {
                                                case 1:
                                                    variantModeAdapter.add(getString(2131821913));
                                                    break;
                                                case 2:
                                                    variantModeAdapter.add(getString(2131821915));
                                                    break;
                                                case 3:
                                                    variantModeAdapter.add(getString(2131821914));
                                                    break;
                                                case 4:
                                                    variantModeAdapter.add(getString(2131821916));
                                                    break;
                                            }
                                            selectedModeIndex = variantModeAdapter.getCount() - 1;
                                        } else {
                                            // Variant mode lists hold two entries per ventilation
                                            // level. Variant 2 selects the second entry, but only
                                            // for levels 1 and 2. Examples: level 2 with variant 2
                                            // gives (2-1)*2+1 = 3, and level 3 with variant 2
                                            // gives 4.
                                            selectedModeIndex = (device.getVentilationLevel() - 1) * 2;
                                            if (device.getVentilationVariant() == 2 && device.getVentilationLevel() < 3) {
                                                ++selectedModeIndex;
                                            }
                                        }
                                        variantModeSpinner.setSelection(selectedModeIndex, true);
                                    }

                                    boolean showClimate = device.isClimateAlwaysShown() || device.getVentilationLevel() != 1;
                                    indoorClimateRow.setEnabled(showClimate && device.canControl());
                                    indoorClimateLabel.setEnabled(showClimate && device.canControl());
                                    indoorTemperatureText.setEnabled(showClimate && device.canControl());
                                    indoorClimateIcon.setEnabled(showClimate && device.canControl());
                                    indoorHumidityText.setEnabled(showClimate && device.canControl());
                                    airQualityView.setEnabled(showClimate && device.canControl());
                                    airQualityLabel.setEnabled(showClimate && device.canControl());

                                    if (!showClimate) {
                                        indoorTemperatureText.setText(null);
                                        indoorHumidityText.setText(null);
                                    } else {
                                        indoorTemperatureText.setText(device.getIndoorTemperature() > 40
                                                ? getString(2131822071, "--")
                                                : getString(2131822071, Integer.toString(device.getIndoorTemperature())));
                                        indoorHumidityText.setText(getString(2131821867, device.getIndoorHumidity()));
                                    }
                                }
                            }
                        });
                    }
                };
                // The refresh is scheduled only while the executor still runs. After shutdown the
                // task object is kept, but no refresh happens for this event.
                if (!executor.isShutdown()) {
                    pendingDelay = executor.schedule(refreshTask, 1500L, TimeUnit.MILLISECONDS);
                }
                return;
            case "leds":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        ledSwitch.setSilentChecked(device.areLedsEnabled());
                    }
                };
                break;
            case "lock":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (device.isDoubleSash()) {
                            // For double sashes the buttons depend on lastSelectedCommand. Value 0
                            // combines both lock states, value 1 uses the first lock state only,
                            // and value 2 uses the second lock state only. In combined mode every
                            // command needs slide control and neither state equal to 0.
                            if (lastSelectedCommand == 0) {
                                boolean enableCommands = device.hasSlideControl()
                                        && device.getLockState() != 0
                                        && device.getSecondLockState() != 0;
                                // In combined mode, close, tilt and open stay enabled until both
                                // sashes are in the target state. Fix-degree and to-position are
                                // disabled as soon as either sash is in state 6 or 5 respectively.
                                swClose.setEnabled((device.getLockState() != 1 || device.getSecondLockState() != 1) && enableCommands);
                                swTilt.setEnabled((device.getLockState() != 7 || device.getSecondLockState() != 7) && enableCommands);
                                swOpen.setEnabled((device.getLockState() != 2 || device.getSecondLockState() != 2) && enableCommands);
                                swFixDegree.setEnabled(device.getLockState() != 6 && device.getSecondLockState() != 6 && enableCommands);
                                swToPosition.setEnabled(device.getLockState() != 5 && device.getSecondLockState() != 5 && enableCommands);
                                swSlideUp.setEnabled(enableCommands);
                                swSlideDown.setEnabled(enableCommands);
                                swToggleLock.setEnabled(enableCommands);
                                timerButton.setEnabled(enableCommands);
                            } else if (lastSelectedCommand == 1) {
                                int state = device.getLockState();
                                swClose.setEnabled(state != 1 && state != 0);
                                // The tilt target state is 7 on devices with extended tilt and 2
                                // otherwise. Tilt is disabled once the sash is already there.
                                swTilt.setEnabled(state != (device.hasExtendedTilt() ? 7 : 2) && state != 0);
                                swOpen.setEnabled(state != 2 && state != 0);
                                swFixDegree.setEnabled(state != 6 && state != 0);
                                swToPosition.setEnabled(state != 5 && state != 0);
                                swSlideUp.setEnabled(device.hasSlideControl() && state != 1 && state != 0);
                                swSlideDown.setEnabled(device.hasSlideControl() && state != 2 && state != 0);
                                swToggleLock.setEnabled(state != 0);
                                timerButton.setEnabled(state != 0);
                            } else if (lastSelectedCommand == 2) {
                                int state = device.getSecondLockState();
                                swClose.setEnabled(state != 1 && state != 0);
                                swTilt.setEnabled(state != (device.hasExtendedTilt() ? 7 : 2) && state != 0);
                                swOpen.setEnabled(state != 2 && state != 0);
                                // Fix-degree and to-position are never offered for the second sash
                                // alone.
                                swFixDegree.setEnabled(false);
                                swToPosition.setEnabled(false);
                                swSlideUp.setEnabled(device.hasSlideControl() && state != 1 && state != 0);
                                swSlideDown.setEnabled(device.hasSlideControl() && state != 2 && state != 0);
                                swToggleLock.setEnabled(state != 0);
                                timerButton.setEnabled(state != 0);
                            }
                        } else {
                            int state = device.getLockState();
                            // Close ignores the lock state for access-control devices and for
                            // product type 10 variants 2 and 3. For all other devices it is
                            // blocked in states 1, 0 and 13.
                            swClose.setEnabled(device.isAccessControl()
                                    || device.getProductType() == 10
                                    && (device.getProductVariant() == 2 || device.getProductVariant() == 3)
                                    || state != 1 && state != 0 && state != 13);
                            // For single sashes the tilt target is state 2, unless extended tilt
                            // is present without parallel vent, in which case it is 7.
                            // Access-control devices also block tilt in state 2, and all other
                            // devices block it in state 11.
                            swTilt.setEnabled(state != (!device.hasExtendedTilt() || device.hasParallelVent() ? 2 : 7)
                                    && state != 9
                                    && state != (device.isAccessControl() ? 2 : 11)
                                    && state != 12 && state != 0 && state != 13);
                            swOpen.setEnabled(state != 9 && state != 12 && state != 0 && state != 13);
                            swFixDegree.setEnabled(state != 6 && state != 0 && state != 13);
                            swToPosition.setEnabled(state != 5 && state != 0 && state != 13);
                            // Access-control variant 2 always gets both slide buttons, whatever
                            // the state and whether or not slide control exists.
                            swSlideUp.setEnabled(device.hasSlideControl() && state != 1 && state != 12 && state != 0 && state != 13
                                    || device.isAccessControl() && device.getProductVariant() == 2);
                            swSlideDown.setEnabled(device.hasSlideControl() && state != 2 && state != 12 && state != 0 && state != 13
                                    || device.isAccessControl() && device.getProductVariant() == 2);
                            swToggleLock.setEnabled(state != 0);
                            timerButton.setEnabled(state != 9 && state != 12 && state != 0 && state != 13);
                            swGotoStart.setEnabled(state != 1 && state != 9 && state != 12 && state != 0 && state != 13);
                            // Go-to-end needs either product type 10 variant 6 or ventilation
                            // allowed, on top of the state checks.
                            swGotoEnd.setEnabled(state != 9 && state != 10 && state != 1 && state != 12
                                    && (device.getProductType() == 10 && device.getProductVariant() == 6
                                    || device.isVentilationAllowed())
                                    && state != 0 && state != 13);
                            // For window drives, most command buttons are recomputed from
                            // CommandMatrix, and these results override the state checks above.
                            // The lock state is used directly as the row index. Columns 0 to 6
                            // feed go-to-start, go-to-end, to-position, open, tilt, toggle-lock
                            // and timer in that order.
                            if (device.isWindowDrive()) {
                                int systemMode = getSystemModeIndex();
                                byte[][] matrix = CommandMatrix.STATES;
                                // System mode bits gate the movement commands: bit 4 gates
                                // go-to-start, bit 2 gates go-to-end and bit 1 gates to-position.
                                // Operation mode 1 blocks go-to-start and to-position unless there
                                // is a mode override. Inhibit blocks all three.
                                swGotoStart.setEnabled(CommandMatrix.isEnabled(matrix[state][0])
                                        && (device.getOperationMode() != 1 || device.hasModeOverride())
                                        && !device.isInhibited()
                                        && (systemMode & 4) != 0);
                                swGotoEnd.setEnabled(CommandMatrix.isEnabled(matrix[state][1])
                                        && !device.isInhibited()
                                        && (systemMode & 2) != 0);
                                // Operation modes 1 and 6 need the mode override to allow
                                // positioning. Mode 5 allows it only without the override.
                                swToPosition.setEnabled(CommandMatrix.isEnabled(matrix[state][2])
                                        && (device.getOperationMode() != 1 || device.hasModeOverride())
                                        && (device.getOperationMode() != 6 || device.hasModeOverride())
                                        && (device.getOperationMode() != 5 || !device.hasModeOverride())
                                        && !device.isInhibited()
                                        && (systemMode & 1) != 0);
                                swOpen.setEnabled(CommandMatrix.isEnabled(matrix[state][3]));
                                // When direction is restricted, tilt is also refused in state 10,
                                // even if the matrix allows it.
                                swTilt.setEnabled(CommandMatrix.isEnabled(matrix[state][4])
                                        && (!device.isDirectionRestricted() || state != 10));
                                swToggleLock.setEnabled(CommandMatrix.isEnabled(matrix[state][5]));
                                boolean timerEnabled;
                                if (CommandMatrix.isEnabled(matrix[state][6]) && !device.isInhibited()) {
                                    // The timer is allowed when bit 2 is clear, or when bits 2 and
                                    // 4 are both set. Examples: systemMode 0, 4 or 6 enable it,
                                    // and systemMode 2 disables it.
                                    int modeTwo = systemMode & 2;
                                    timerEnabled = modeTwo == 0 || (systemMode & 4) != 0 && modeTwo != 0;
                                } else {
                                    timerEnabled = false;
                                }
                                timerButton.setEnabled(timerEnabled);
                            }
                            if (device.hasParallelVent()) {
                                parallelVentSwitch.setSilentChecked(device.isParallelVentEnabled());
                            }
                            if (device.hasInhibit()) {
                                inhibitSwitch.setSilentChecked(device.isInhibited());
                            }
                            if (device.hasOutputSettings()) {
                                selectTab(state);
                            }
                        }
                        // While a switch-off is running, the animated drawable is set on the left
                        // and started. Otherwise the static icons are used.
                        if (device.isSwitchOffActive()) {
                            AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(), 2131230993);
                            timerButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                                    ContextCompat.getDrawable(getContext(), 2131231137), null);
                            if (drawable != null) {
                                drawable.start();
                            }
                        } else {
                            timerButton.setCompoundDrawablesWithIntrinsicBounds(2131230995, 0, 2131231137, 0);
                        }
                        refreshModeUi();
                        // The unit string is appended after a literal "0" that follows the delay
                        // digits. Example: delay 3 shows "30 " followed by the unit.
                        delayText.setText(device.getDelay() + "0 " + getString(2131822063));
                        if (device.hasNightMode() && !device.isAccessControl()) {
                            // The switch shows the inverse of night mode, so it is checked when
                            // night mode is off.
                            nightModeSwitch.setSilentChecked(!device.isNightMode());
                        }
                    }
                };
                break;
            case "warn":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (device.getItems().size() > 0) {
                            warningsRow.setEnabled(true);
                            warningsIcon.setEnabled(true);
                            warningsCountText.setEnabled(true);
                            warningsText.setEnabled(true);
                            warningsText.setVisibility(View.VISIBLE);
                            StringBuilder sb = new StringBuilder();
                            boolean alarm = false;
                            boolean blocking = false;
                            // Only the first three warnings are examined. Warning 1 turns on the
                            // alarm indicator and adds no text. Warning 11 adds its text and
                            // blocks the controls. Codes of 500000 and above are described from
                            // the device status, and all others map to a message resource. The
                            // count text below still shows the size of the full list.
                            for (int i = 0; i < 3 && i < device.getItems().size(); i++) {
                                int warning = (Integer) device.getItems().get(i);
                                if (warning == 1) {
                                    alarm = true;
                                } else if (warning == 11) {
                                    sb.append(getString(Device.getMessageResId(warning)));
                                    sb.append("\n");
                                    blocking = true;
                                } else {
                                    sb.append(warning >= 500000
                                            ? Device.describeStatus(getContext(), device,
                                            ((Integer) device.getItems().get(i)).intValue())
                                            : getString(Device.getMessageResId(warning)));
                                    sb.append("\n");
                                }
                            }
                            warningsText.setText(sb.toString());
                            alarmIndicator.setVisibility(alarm ? View.VISIBLE : View.GONE);
                            // Controls are enabled only when no blocking warning 11 is among the
                            // first three items and the device can be controlled.
                            boolean enabled = !blocking && device.canControl();
                            fanLevelRow.setEnabled(enabled);
                            fanLevelLabel.setEnabled(enabled);
                            fanLevelSeekBar.setEnabled(enabled);
                            ventilationModeRow.setEnabled(enabled);
                            ventilationInfoRow.setEnabled(enabled);
                            ventilationModeLabel.setEnabled(enabled);
                            modeSpinner.setEnabled(enabled);
                            simpleModeSpinner.setEnabled(enabled);
                            variantModeSpinner.setEnabled(enabled);
                            ventilationModeIcon.setEnabled(enabled);
                            manualModeRow.setEnabled(enabled);
                            manualModeIcon.setEnabled(enabled);
                            auxLevelIcon.setEnabled(enabled);
                            manualModeDivider.setEnabled(enabled);
                            manualModeLabel.setEnabled(enabled);
                            secondaryLevelRow.setEnabled(enabled);
                            auxLevelRow.setEnabled(enabled);
                            secondaryLevelLabel.setEnabled(enabled);
                            auxLevelLabel.setEnabled(enabled);
                            manualModeSwitch.setEnabled(enabled);
                            secondaryLevelSeekBar.setEnabled(enabled);
                            auxLevelSeekBar.setEnabled(enabled);
                            airQualityRow.setEnabled(enabled);
                            airQualityLabel.setEnabled(enabled);
                            airQualityView.setEnabled(enabled);
                        } else {
                            warningsRow.setEnabled(false);
                            warningsIcon.setEnabled(false);
                            warningsCountText.setEnabled(false);
                            warningsText.setEnabled(false);
                            warningsText.setVisibility(View.GONE);
                            warningsText.setText(null);
                        }
                        // The count is shown in both branches, so an empty list shows zero.
                        warningsCountText.setText(getString(2131822177, device.getItems().size()));
                    }
                };
                break;
            case "remote_auth_error":
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                .setTitle(2131821230)
                                .setMessage(2131821229)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        remoteSwitch.setSilentChecked(false);
                    }
                });
                // Remote credentials are cleared on the executor, not on the UI thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PasswordRules.clearRemoteCredentials(getContext(), device);
                    }
                });
                return;
            case "clock": {
                if (!device.hasClock() && !device.usesUtcClock()) {
                    return;
                }
                // Device time and phone time are each written as year-month-day-hour-minute
                // strings and parsed with one pattern. The comparison therefore works at minute
                // precision. Calendar months start at 0, hence the + 1.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.ROOT);
                String ds = source.getYear() + "-"
                        + source.getMonth() + "-"
                        + source.getDay() + "-"
                        + source.getHour() + "-"
                        + source.getMinute();
                // The phone time is taken in UTC for devices with a UTC clock, and in the default
                // zone otherwise.
                Calendar cal = Calendar.getInstance(device.usesUtcClock()
                        ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
                String ls = cal.get(Calendar.YEAR) + "-"
                        + (cal.get(Calendar.MONTH) + 1) + "-"
                        + cal.get(Calendar.DAY_OF_MONTH) + "-"
                        + cal.get(Calendar.HOUR_OF_DAY) + "-"
                        + cal.get(Calendar.MINUTE);
                Date d = null;
                Date ld = null;
                try {
                    d = df.parse(ds);
                    ld = df.parse(ls);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The time-confirmation prompt is posted only when the clocks differ by more than
                // one minute and the device has no E2E object. Example: device 12:00 with phone
                // 12:02 prompts, and 12:01 does not.
                if (TimeUnit.MILLISECONDS.toMinutes(Math.abs(d.getTime() - ld.getTime())) > 1L
                        && device.getDeviceE2E() == null) {
                    h = handler;
                    r = new ConfirmTimeRunnable(this, cal);
                    break;
                }
                return;
            }
            case "error":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                .setTitle(2131821609)
                                .setMessage(2131821607)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                };
                break;
            case "login":
                // A failed login shows a dialog, and dismissing it closes the screen through
                // onDone. Nothing else from this event is processed.
                if (!source.getLocalState().loggedIn) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                    .setTitle(2131821653)
                                    .setMessage(getString(2131821192, source.getName2(), source.getAddress())
                                            + getString(2131821652))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            listener.onDone();
                                        }
                                    })
                                    .show();
                        }
                    });
                    return;
                }
                // The value is a login id. When it matches this fragment's loginId without
                // privilege, a dialog is shown. With privilege, any stored pending action is run
                // on the main thread.
                if (((Integer) value).intValue() == loginId && !source.getLocalState().privileged) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                    .setTitle(2131821653)
                                    .setMessage(2131821070)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                } else if (source.getLocalState().privileged && pendingAction != null) {
                    new Handler(Looper.getMainLooper()).post(pendingAction);
                }
                // State and parameter requests are scheduled after every successful login,
                // whichever branch ran above.
                client.scheduleStateRequest(device);
                client.scheduleParamsRequest(device);
                // Access-control devices that are not window drives or ventilation units are
                // handled here. With privilege, the ACS device ids and a user list are requested,
                // with getMultiUsers when the user mode is 1 and getUserIds otherwise. Without
                // privilege, only the record of the logged-in user is requested.
                if (device.isAccessControl() && !device.isWindowDrive()
                        && !device.isVentilationUnit() && !device.isCompactVentilationUnit()) {
                    if (device.getLocalState().privileged) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                client.sendCommand(device, "getAcsDeviceIds");
                            }
                        });
                        if (!device.isWindowDrive() || !device.isVentilationUnit() || !device.isCompactVentilationUnit()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    client.sendCommand(device, device.getUserMode() == 1
                                            ? "getMultiUsers"
                                            : "getUserIds");
                                }
                            });
                        }
                    } else if (!device.isWindowDrive() || !device.isVentilationUnit() || !device.isCompactVentilationUnit()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                client.sendJson(device, DeviceCommands.paramCommand("getUser",
                                        "userid", device.getUserId()).json);
                            }
                        });
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            client.sendCommand(device, "getDeviceDetails");
                        }
                    });
                }
                // The firmware-update warning is shown only for update state 1. The device must
                // also either not be remote-only and not be a plain access-control device, or be
                // logged in with privilege.
                if (device.getFirmwareUpdate() == 1
                        && (!device.isRemoteOnly()
                        && (!device.isAccessControl() || device.isWindowDrive()
                        || device.isVentilationUnit() || device.isCompactVentilationUnit())
                        || device.getLocalState().privileged)) {
                    showRemoteWarningDeferred();
                }
                return;
            case "timer":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (device.hasCountdownTimer()) {
                            if (device.isSwitchOffActive()) {
                                AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(), 2131230993);
                                timerButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                                        ContextCompat.getDrawable(getContext(), 2131231137), null);
                                if (drawable != null) {
                                    drawable.start();
                                }
                                // While a switch-off is running, the button shows the remaining
                                // time, and setting a new countdown is disabled.
                                timerButton.setText(getString(2131821898, device.getRemainingHours(), device.getRemainingMinutes()));
                                countdownRow.setEnabled(false);
                                countdownIcon.setEnabled(false);
                                countdownText.setEnabled(false);
                            } else {
                                timerButton.setCompoundDrawablesWithIntrinsicBounds(2131230995, 0, 2131231137, 0);
                                timerButton.setText(2131822075);
                                countdownRow.setEnabled(device.canControl());
                                countdownIcon.setEnabled(device.canControl());
                                countdownText.setEnabled(device.canControl());
                            }
                            countdownText.setText(getString(2131821499, device.getSwitchOffHours(), device.getSwitchOffMinutes()));
                        } else if (device.hasTimerList()) {
                            BaseTimer activeTimer = null;
                            // A non-positive active timer id means no timer is running. An id not
                            // found in the list also clears the text.
                            if (device.getActiveTimerId() > 0) {
                                Iterator timers = device.getTimers().iterator();
                                while (timers.hasNext()) {
                                    BaseTimer timer = (BaseTimer) timers.next();
                                    if (timer.getId() == device.getActiveTimerId()) {
                                        activeTimer = timer;
                                        break;
                                    }
                                }
                            }
                            if (activeTimer == null) {
                                activeTimerText.setText(null);
                                return;
                            }
                            activeTimerText.setText(getString(2131821486,
                                    activeTimer.getPoweronHour(),
                                    activeTimer.getPoweronMinute(),
                                    device.getRemainingHours(), device.getRemainingMinutes()));
                        } else {
                            timerSwitch.setSilentChecked(device.isTimerEnabled());
                            String startTime = null;
                            // The start time is shown only for a valid hour below 24 and minute
                            // below 60. Otherwise the text is cleared.
                            if (device.getTimerStartHour() < 24 && device.getTimerStartMinute() < 60) {
                                Date start = null;
                                try {
                                    start = new SimpleDateFormat("H-m", Locale.ROOT).parse(
                                            device.getTimerStartHour() + "-" + device.getTimerStartMinute());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                startTime = android.text.format.DateFormat.getTimeFormat(getContext()).format(start);
                            }
                            timerStartTime.setText(startTime);
                            switchOffSwitch.setSilentChecked(device.isSwitchOffActive());
                            switchOffDurationText.setText(getString(2131822085, device.getSwitchOffHours()));
                            switchOffRemainingText.setEnabled(device.isSwitchOffActive());
                            switchOffRemainingText.setText(getString(2131822081, device.getRemainingHours(), device.getRemainingMinutes()));
                        }
                    }
                };
                break;
            case "user_disabled":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                .setTitle(2131821194)
                                .setMessage(getString(2131821251, device.getName2()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Confirming the dialog finishes the hosting activity.
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                };
                break;
            case "devicename":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        nameText.setText(device.getName2());
                    }
                };
                break;
            case "eco_mode":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (device.hasEcoMode()) {
                            ecoModeSwitch.setSilentChecked(device.isEcoModeEnabled());
                            ecoScheduleSwitch.setSilentChecked(device.isEcoScheduleEnabled());
                            ecoStartRow.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoEndRow.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoStartLabel.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoEndLabel.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoStartIcon.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoEndIcon.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoStartTime.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoEndTime.setEnabled(device.isEcoScheduleEnabled() && device.canControl());
                            ecoStartTime.setText(getString(2131821499, device.getEcoStartHour(), device.getEcoStartMinute()));
                            ecoEndTime.setText(getString(2131821499, device.getEcoEndHour(), device.getEcoEndMinute()));
                            ecoLevelSeekBar.setProgress(device.getEcoLevel());
                        }
                    }
                };
                break;
            case "fw_dl_fail":
                showError(false);
                return;
            case "fw_il_fail":
                showError(true);
                return;
            case "acs_daymode":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        nightModeSwitch.setSilentChecked(!device.isAcsNightMode());
                    }
                };
                break;
            case "impulse":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        impulseSwitch.setSilentChecked(device.isImpulseMode());
                        // The impulse duration is formatted as elapsed seconds. Example: 90 shows
                        // "01:30".
                        impulseDurationText.setText(DateUtils.formatElapsedTime(device.getImpulseDuration()));
                        if (device.isImpulseMode()) {
                            // The close and tilt labels change with impulse mode.
                            swClose.setText(2131821884);
                            swTilt.setText(2131821876);
                        } else {
                            swClose.setText(2131821886);
                            swTilt.setText(2131821885);
                        }
                    }
                };
                break;
            case "acs_timestamp_set": {
                long now = new Date().getTime();
                // The device timestamp is in seconds and the phone time is in milliseconds. When
                // they differ by more than 30 minutes (1800000 ms), the device is set to the phone
                // time in whole seconds. Example: a device 40 minutes behind is reset. The device
                // parameters are read back 500 ms later so the new value is reflected.
                if (Math.abs(device.getTimestamp() * 1000L - now) > 1800000L) {
                    client.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams",
                            "timestamp", now / 1000L).json);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            client.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").json);
                        }
                    }, 500L);
                }
                return;
            }
            case "acs_got_device":
                // Device records are handled on the main looper.
                new Handler(Looper.getMainLooper()).post(() -> handleAcsDevice(source, value));
                return;
            case "acs_got_user_ids": {
                // The user map must hold at least one id here, because next() on an empty iterator
                // throws. Only the first id is requested here; the following ids are requested
                // from "acs_got_user".
                pendingActions = device.getUserMap().keySet().iterator();
                int userId = pendingActionCount = (Integer) pendingActions.next();
                client.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", userId).json);
                return;
            }
            default:
                return;
        }

        // All cases that break end here with exactly one post of their runnable.
        h.post(r);
    }
}
