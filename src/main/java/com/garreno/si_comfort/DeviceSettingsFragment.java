/*
 * Shows and edits the settings of one device. onCreate picks the backend from the "io" argument
 * (local, cloud, or a DeviceDelegate over a parent chain) and resolves the device from the "item"
 * JSON. onCreateView binds the views, shows only the sections the device's capability flags allow,
 * and seeds them from the cached device state. It then wires listeners that send setDeviceParams
 * commands through client. Device changes come back through onEvent, which posts UI refreshes to
 * the main-looper handler. A single-thread executor repeats seek-bar sends while a bar is dragged
 * and delays device-driven fan refreshes until input pauses; the initialized flag keeps switch
 * listeners quiet until onResume has run.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import app.device.RelayDevice;
import app.ui.HighlightAdapter;
import com.garreno.si_comfort.backend.BaseTimer;
import com.garreno.si_comfort.backend.BiometricAuthHelper;
import com.garreno.si_comfort.backend.Device;

import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.NativeSI;
import com.garreno.si_comfort.backend.SettingsStore;
import com.garreno.si_comfort.backend.AcsDevice;

import command.DeviceCommands;
import app.device.DeviceChain;
import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment receives changes, property events and request results from the DeviceManager.
 * onResume adds all three listeners and onPause removes them. The login paths add the event
 * listener again once credentials succeed, and onDetach removes the change and event listeners
 * once more.
 */
public class DeviceSettingsFragment extends Fragment implements DeviceManager.DeviceChangeListener, DeviceManager.EventListener, DeviceManager.UpdateListener {

    /**
     * Callbacks the hosting activity provides. onCreate casts the activity to this type, so any
     * activity hosting the fragment must implement it; onEvent additionally casts the same object
     * to DrawerActivity.
     */
    public interface Host {
        /**
         * Called with true in onCreate when io is 0 or 1, that is, when the local or cloud backend
         * is used directly rather than through a delegate.
         */
        void setBusy(boolean busy);

        /**
         * Receives whether the device has advanced settings right after the view is built; the
         * login argument is passed as null there.
         */
        void onResult(boolean success, Boolean login);

        /**
         * Called once the device is usable: after authorization in onCreateView, on deviceactive
         * events, and when a connected device is replaced.
         */
        void onItemSelected2(Device device);

        /**
         * Context for the dialogs built in event handlers, the filter-reset prompt and the
         * auto-upgrade prompts, which do not use the fragment's own context.
         */
        Context getHostContext();

        /**
         * Asks the host to leave the screen. It is called when the login dialog is cancelled, when
         * a brute-force or failed-login notice is dismissed, and for firmware update states 2 and
         * 3.
         */
        void onDone();

        /**
         * Called at the end of onCreateView with the device the screen shows, whether or not a
         * login is still pending.
         */
        void onItemChanged(Device device);
    }
	private View fanStepLabel1;
	private TextView externalDevicesCountText;
	private TintableImageView closeArrow;
	private TextView nightCoolingEndText;
	private View handleDetailDivider;
	private View acsDeviceManagementTitle;
	private View fanStepLabel2;
	private View externalDevicesIcon;
	private View stopArrow;
	private TextView nightCoolingAirflowText;
	private View handleDetailRow;
	private View sysInfoRow;
	private View fanStepLabel3;
	private View externalDevicesDetailsTitle;
	private View positionRow1;
	private ProgSwitch nightCoolingSwitch;
	private ImageView handleDetailIcon;
	private View sysInfoIcon;
	private View fanStepLabel4;
	private LinearLayout externalDevicesDetails;
	private View positionRow2;
	private SeekBar nightCoolingSeekBar;
	private TextView handleDetailText;
	private View sysInfoTitle;
	private View fanStepLabel5;
	private View externalDevicesListTitle;
	private View positionRow3;
	private TextView nightCoolingTitle;
	private View handleModeDivider;
	private LinearLayout fanStepLabels;
	private View fanStepLabel6;
	private LinearLayout externalDevicesList;
	private View positionRow4;
	private View nightCoolingAirflowRow;
	private View handleModeRow;
	private View fanStepLabel7;
	private View timerSection;
	private View positionItem1;
	private View nightCoolingModeRow;
	private TextView handleModeText;
	private TextView airflowText;
	private View timerRepeatRow;
	private View positionItem2;
	private Spinner nightCoolingModeSpinner;
	private View handleLedSection;
	private TintableImageView fanLevelIcon;
	private View timerRepeatTitle;
	private View positionItem3;
	private HighlightAdapter nightCoolingModeAdapter;
	private View handleLedRow;
	private View autoModeSection;
	private ProgSwitch timerRepeatSwitch;
	private TintableImageView positionIcon1;
	private ProgSwitch nightCoolingTimerSwitch;
	private ProgSwitch handleLedSwitch;
	private View autoModeRow;
	private View timerStartRow;
	private TintableImageView positionIcon2;
	private View nightCoolingTimerRow;
	private View colorSchemeRow;
	private View autoModeDetail;
	private View timerStartTitle;
	private TintableImageView positionIcon3;
	private TextView nightCoolingTimerTitle;
	private View colorSchemeTitle;
	private ProgSwitch autoModeSwitch;
	private TextView timerStartText;
	private View driveDivider;
	private TextView nightCoolingStartTitle;
	private Spinner colorSchemeSpinner;
	private View co2Row;
	private View timerIcon;
	private View handlesIcon;
	private TextView nightCoolingEndTitle;
	private View windowAlertsSection;
	private View co2Divider;
	private View timerEnabledRow;
	private View handlesIcon2;
	private TextView nightCoolingAirflowTitle;
	private View windowAlertsRow;
	private View co2Title;
	private View timerEnabledTitle;
	private View handlesSection;
	private TextView nightCoolingModeTitle;
	private TextView windowAlertsCountText;
	/**
	 * Action to run after an admin login succeeds. login and authorizeAdmin set it, and the login
	 * event posts it to the main thread when the source reports admin access.
	 */
	private Runnable pendingAction;
	private SeekBar co2SeekBar;
	private ProgSwitch timerEnabledSwitch;
	private View unlockAllButton;
	private TintableImageView nightCoolingIcon;
	private TextView windowAlertsLastText;
	private int statusCounter;
	private TextView co2Text;
	private TextView timerEnabledText;
	private View lockAllButton;
	private TintableImageView nightCoolingTimerIcon;
	private View alarmInfoSection;
	private View maxAirflowRow;
	private View timerDurationRow;
	private View loadConfigButton;
	private View relaySection;
	private View alarmInfoIcon;
	private View maxAirflowDivider;
	private View timerDurationTitle;
	private View saveConfigButton;
	private View relayRow;
	private TextView alarmInfoTitle;
	private View maxAirflowTitle;
	private TextView timerDurationText;
	private View lockSection;
	private View relayTitle;
	private TextView alarmInfoText;
	private SeekBar maxAirflowSeekBar;
	private View messagesRow;
	private View unlockDeviceButton;
	private ProgSwitch relaySwitch;
	private View buttonActionSection;
	private TextView maxAirflowText;
	private View messagesIcon;
	private View lockDeviceButton;
	private HighlightAdapter extendedModeAdapter;
	private View buttonActionRow;
	private View fanModeSection;
	private TextView messagesTitle;
	private RadioGroup sashGroup;
	private HighlightAdapter fanModeAdapter;
	private View buttonActionTitle;
	private View fanModeRow;
	private TextView messagesText;
	private View dayModeSection;
	private HighlightAdapter altFanModeAdapter;
	private Spinner buttonActionSpinner;
	private View fanModeLabel;
	private View filterActions;
	private View impulseSection;
	private HighlightAdapter activeModeAdapter;
	private View scheduleButtonDivider;
	/**
	 * The hosting activity, cast to Host in onCreate; onEvent also casts the same object to
	 * DrawerActivity.
	 */
	Host listener;
	private Spinner fanModeSpinner;
	private Button filterShopButton;
	private View impulseRow;
	private Spinner activeModeSpinner;
	private View scheduleButtonRow;
	/**
	 * The device this screen shows. onCreate resolves it through the client, and onDeviceReplaced
	 * (and, for device type -11, onEvent) may replace it. Listeners read the field when they run,
	 * not when they are created, so they see the current instance.
	 */
	Device device;
	private Spinner altFanModeSpinner;
	private Button filterResetButton;
	private ProgSwitch impulseSwitch;
	private View ecoSection;
	private View scheduleButtonTitle;
	/**
	 * Backend that sends commands and delivers events. It is the local or cloud DeviceManager, or
	 * a DeviceDelegate for devices reached through a parent (io 2 or 3). It stays null when no io
	 * argument is given.
	 */
	DeviceManager client;
	private Spinner extendedModeSpinner;
	private View deviceInfoRow;
	private View impulseDurationRow;
	private View ecoModeRow;
	private View scheduleButtonIcon;
	/**
	 * Single background thread for the repeating seek-bar sends, the delayed fan refresh, and
	 * certificate generation and deletion. onPause shuts it down and onResume creates a new one.
	 */
	private ScheduledExecutorService executor;
	private View bathControlRow;
	private View deviceInfoIcon;
	private TextView impulseDurationText;
	private View ecoTimerRow;
	private View alarmSection;
	/**
	 * Handler on the main looper that moves work onto the UI thread; onDestroy removes everything
	 * still queued on it.
	 */
	private Handler handler;
	private View bathControlDivider;
	private View deviceInfoTitle;
	private View dayModeRow;
	private View ecoStartRow;
	private View alarmToneRow;
	/**
	 * One toast reused by showToast, so each new message replaces the text of the previous one
	 * rather than stacking another toast.
	 */
	private Toast toast;
	private View climateSection;
	private View schedulesSection;
	private ProgSwitch dayModeSwitch;
	private View ecoEndRow;
	private ProgSwitch alarmToneSwitch;
	private DateFormat timeFormat;
	private View bathControlIcon;
	private View schedulesRow;
	private View dayIcon;
	private TextView ecoStartText;
	private View alarmLockRow;
	/**
	 * Repeating task that resends a seek bar's value every second while the bar is dragged. The
	 * fan, CO2 and max-airflow bars share this one field; each onStopTrackingTouch cancels the
	 * task and clears the field.
	 */
	private ScheduledFuture pollTask;
	private TextView bathControlText;
	private View schedulesIcon;
	private View nightIcon;
	private TextView ecoEndText;
	private View alarmLockTitle;
	private View airQualitySection;
	private View schedulesTitle;
	private View dayLabel;
	private TextView ecoMaxAirflowText;
	private ProgSwitch alarmLockSwitch;
	private TextView climateTitle;
	private TextView schedulesText;
	private View nightLabel;
	private ProgSwitch ecoModeSwitch;
	private View alarmDivider;
	/**
	 * Refresh built by the fan event. It runs when the scheduleDelayedAction or fan-event timer
	 * fires, and clears itself and pendingDelay once it reaches the UI thread.
	 */
	private Runnable refreshTask;
	private TextView indoorLabel;
	private View driveSection;
	private View durationSection;
	private ProgSwitch ecoTimerSwitch;
	private View remoteRow;
	/**
	 * Sash the drive commands address: 0 both, 1 first, 2 second. The sash radio group sets it,
	 * and two-sash devices without a selector fix it at 1.
	 */
	private int selectedSash;
	private View outdoorLabel;
	private View driveHeader;
	private View durationRow;
	private SeekBar ecoMaxAirflowSeekBar;
	private View remoteIcon;
	private TintableImageView modeIcon;
	private View climateRow1;
	private TextView driveTitle;
	private View durationTitle;
	private TextView ecoModeTitle;
	private View remoteTitle;
	private View nameRow;
	private View climateRow2;
	private TextView sash1Title;
	private TextView durationText;
	private TextView ecoStartTitle;
	private ProgSwitch remoteSwitch;
	private TextView indoorTemperatureText;
	private TextView sash2Title;
	private View stopOverSection;
	private TextView ecoEndTitle;
	private View advSysSettingsRow;
	private View nameDetail;
	private TextView outdoorTemperatureText;
	private Button openButton;
	private View stopOverRow;
	private TextView ecoTimerTitle;
	private View advSysSettingsIcon;
	private TextView nameText;
	private TextView indoorHumidityText;
	private Button openToTurnButton;
	private TextView stopOverText;
	private TextView ecoMaxAirflowTitle;
	private View advSysSettingsTitle;
	private TextView outdoorHumidityText;
	private Button tiltButton;
	private View silentSection;
	private ImageView ecoIcon;
	private View locationRow;
	private View nightCoolingSection;
	private View nightCoolingRow;
	private View nightCoolingStartRow;
	private View nightCoolingEndRow;
	private TextView nightCoolingStartText;
	/**
	 * Zero-based spinner index of the night-cooling fan mode last applied from the device. The
	 * spinner listener ignores any selection equal to it, so programmatic selections send nothing.
	 */
	private int nightCoolingModeIndex;
	private View locationDetail;
	private TextView locationText;
	private View floorDetail;
	private View fanLevelTitle;
	private ImageView ecoTimerIcon;
	private View ledSection;
	private View ledRow;
	private View ledTitle;
	private View externalDevicesSection;
	private View externalDevicesRow;
	private TintableImageView openArrow;
	private Button closeButton;
	private Button closeAndLockButton;
	private Button stopButton;
	private Button stopOverButton;
	private Button gapVentButton;
	private Button lockControlButton;
	private View silentRow;
	private View silentTitle;
	private ProgSwitch silentSwitch;
	private View lockStatusSection;
	private TextView lockStatusText;
	private TintableImageView lockStatusIcon;
	private TintableImageView lockToggleIcon;
	private View handleSection;
	private ImageView handleIcon;
	private TextView handleText;
	private View acsUserSettingsRow;
	private View acsUserSettingsIcon;
	private View acsUserSettingsTitle;
	private View systemDivider;
	private View userManagementRow;
	private View userManagementDivider;
	private View userManagementIcon;
	private View userManagementTitle;
	private View acsDeviceManagementRow;
	private View acsDeviceManagementIcon;

    /**
     * False while the views are bound. The switch listeners that check it ignore changes until
     * onResume finishes and sets it to true.
     */
    private boolean initialized = false;
    /**
     * Request id of the credential login started by login(); the login event compares the value it
     * receives with this id.
     */
    private int loginId;
    private Button actionButton;
    /**
     * Set once the auto-upgrade prompt has been shown. After that, showConfirmation and
     * showRemoteWarning do nothing for the rest of the fragment's life.
     */
    private boolean dialogShown = false;

    private View lockButton;
    private View remoteRowFrame3;
    private View refreshFrame4;
    private SeekBar brightnessSeekBar;
    private ProgSwitch remoteAccessSwitch;
    private TextView lastUpdateText;
    private View secondModeRow;
    private View firstModeRow;
    /**
     * User id of the latest getUser request sent while walking the user list.
     */
    private int pendingActionCount;
    private View advancedRow;
    private View optionalRow;
    private DateFormat dateFormat;
    private View alarmRowFrame;
    /**
     * Pending delayed refresh on the executor. Each scheduleDelayedAction call and each fan event
     * cancels it and replaces it with a new one.
     */
    private ScheduledFuture pendingDelay;
    private View controlDetailRow;
    /**
     * Last button action sent to or read from the device. The button-action spinner sends only
     * when its selection differs from this value.
     */
    private int pollCount;
    private AirQualityView airQualityView;
    private ImageView airQualityIcon;
    private TextView airQualityText;
    /**
     * Zero-based index of the fan mode selected at creation, that is, the fan mode minus one.
     */
    int tapCount = 0;
    /**
     * Sash selector the lock-state refresh uses for double-sash devices (0 both, 1, 2), also
     * carried by the open commands. No shown code changes it from 0.
     */
    private int lastSelectedCommand = 0;
    /**
     * Guards the eco-mode clamp of the fan seek bar. The fan refresh sets it false before moving
     * the bar, so a device-set level above the eco limit is shown instead of being snapped back;
     * onProgressChanged sets it to true again.
     */
    private boolean pollingEnabled = true;
    /**
     * Cached theme resource for the borderless ripple background of extension rows; 0 means it has
     * not been resolved yet.
     */
    private int selectableBackgroundRes = 0;
    /**
     * Pending remote-access change: the request id of the setRemoteActive call and the state to
     * store once onUpdate reports that request as ok.
     */
    private Pair<Integer, Boolean> deviceActionQueue = null;
    private TextView humidityLabel;
    private TextView labelOne;
    private TextView labelTwo;
    private TextView airQualityValue;
    private TextView ecoTimerEndLabel;
    private TextView statusLabel;
    private Spinner modeSpinner;
    private TextView ppmText;
    private TextView fanLevelLabel;
    private TintableImageView airflowIcon;
    private TintableImageView coolingIcon;
    private TextView co2Label;
    private View timerRow;
    private View scheduleRow;
    private TextView co2ValueLabel;
    private TextView ecoTimerStartLabel;
    private ProgSwitch maxAirflowSwitch;

    /**
     * Status string onUpdate treats as success for the queued remote-access request.
     */
    private static final String STATUS_OK = "ok";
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
    private SeekBar scheduleLevelSeekBar;
    private View fanAutoRow;
    private View extensionsDividerBottom;
    private TextView scheduleLevelLabel;
    private LinearLayout fanLevelTicks;
    private View fanInfoRow;
    private LinearLayout secondaryExtensionsLayout;
    private View scheduleLevelRow;
    private View fanFooterRow;
    private View scheduleLevelIcon;
    private Spinner scheduleModeSpinner;
    private TintableImageView fanModeIcon;
    private View manualModeRow;
    private ProgSwitch scheduleRepeatSwitch;
    private View manualModeIcon;
    private View scheduleModeRow;
    private View enoceanModeRow;
    private View manualModeLabel;
    private View timerStartIcon;
    private TextView scheduleModeLabel;
    private View enoceanModeIcon;
    private ProgSwitch manualModeSwitch;
    private TextView scheduleStartLabel;
    private Spinner enoceanModeSpinner;
    private View manualModeDivider;
    private View switchOffRow;
    private TextView scheduleEndLabel;
    /**
     * Iterator over the user ids being fetched, one getUser request at a time. Each acs_got_user
     * event requests the next id.
     */
    private Iterator pendingActions;
    private View switchOffIcon;
    private TextView scheduleInfoLabel;
    private View enoceanRow;
    private View auxLevelRow;
    private View switchOffDivider;
    private TextView scheduleModeTitle;
    private TextView enoceanCountText;
    private SeekBar auxLevelSeekBar;
    private ProgSwitch switchOffSwitch;
    private TintableImageView scheduleStartIcon;
    private TextView enoceanLastDateText;
    private TextView auxLevelLabel;
    private TextView switchOffRemainingText;
    private TintableImageView scheduleEndIcon;
    private View auxLevelIcon;
    private View switchOffDurationRow;
    private View extensionEventsRow;
    private View switchOffDurationIcon;
    private TextView extensionEventsLabel;
    private View secondaryLevelRow;
    private TextView switchOffDurationText;
    private TextView extensionEventsDate;
    private SeekBar secondaryLevelSeekBar;
    private View unlockRow;
    private ProgSwitch inhibitSwitch;
    private TextView secondaryLevelLabel;
    private View lockRow;
    private View ventilationModeRow;
    private View ventilationModeIcon;
    private Spinner buttonModeSpinner;
    private View ventilationModeLabel;
    private View alarmIndicator;
    private View ecoRow;
    private View ecoIconRow;
    private View ventilationInfoRow;
    private View ecoDivider;
    private View ventilationInfoIcon;
    private View deviceInfoDivider;
    private ProgSwitch nightModeSwitch;
    private View ventilationInfoDivider;
    private View timerListRow;
    private TextView ventilationInfoLabel;
    private View timerListIcon;
    private View airQualityRow;
    private View timerListDivider;
    private TextView ecoModeLabel;
    private ProgSwitch keyToneSwitch;
    private TextView activeTimerText;
    private TextView indoorClimateLabel;
    private View userActionsRow;
    private View outdoorClimateRow;
    private View countdownRow;
    private View indoorClimateRow;
    private View countdownIcon;
    private TextView ecoTitle;
    private View remoteLabel;
    private View indoorClimateIcon;
    private TextView countdownText;
    private TextView ecoStartLabel;
    private TextView ecoEndLabel;
    private View nameIcon;
    private Button swGotoStart;
    private TextView ecoLevelTitle;
    private Button swGotoEnd;
    private TextView delayText;
    private TextView ecoScheduleTitle;
    private ImageView ecoStartIcon;
    private View placeRow;
    private ImageView ecoEndIcon;
    private View placeIcon;
    private TextView airQualityTitle;
    private Button swToggleLock;
    private ProgSwitch parallelVentSwitch;
    private View floorRow;
    private Button swFixDegree;
    private View floorIcon;
    private Button swToPosition;
    private View scheduleHeader;
    private TextView floorText;
    private ProgSwitch ledSwitch;
    private Button timerButton;
    private View scheduleStartRow;
    private View fanLevelRow;
    private View scheduleEndRow;
    private SeekBar fanLevelSeekBar;
    private View extensionsRow;
    private TintableImageView swSlideUp;
    private TextView scheduleStartTime;
    /**
     * Zero-based selection the fan refresh computes for whichever mode spinner is visible.
     */
    int selectedModeIndex = 0;
    private View            fanStepFrame9;
    private View            fanStepFrame12;
    private TextView        nightCoolingValueLabel;
    private View            fanStepFrame16;
    private View            fanStepFrame19;
    private View            autoModeFrame2;
    private TextView        sectionLabelAr;
    private TintableImageView orientationIcon;
    private TintableImageView secondaryIcon;
    private TintableImageView sectionIconM;

	/**
	 * Builds the whole settings screen: inflates the layout, finds each view, shows only the
	 * sections the device supports, seeds them from cached values and attaches listeners that send
	 * commands through client. It ends by logging in (with stored credentials or a dialog) or,
	 * when the device is already authorized, by registering listeners and starting polling.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset so that listeners checking initialized ignore the programmatic state set below;
		// onResume sets it to true once the view exists.
		initialized = false;
		// Inflated with attachToRoot false; the fragment framework attaches the returned view
		// itself.
		final View view = inflater.inflate(2131492955, container, false);

		// Views the event handlers and the helpers below update.
		actionButton = view.findViewById(R.id.action_button);
		lockButton = view.findViewById(R.id.lock_button);
		remoteRowFrame3 = view.findViewById(R.id.remote_row_frame3);
		refreshFrame4 = view.findViewById(R.id.refresh_frame4);
		brightnessSeekBar = view.findViewById(R.id.brightness_seek_bar);
		remoteAccessSwitch = view.findViewById(R.id.remote_access_switch);
		lastUpdateText = view.findViewById(R.id.last_update_text);
		secondModeRow = view.findViewById(R.id.second_mode_row);
		firstModeRow = view.findViewById(R.id.first_mode_row);
		advancedRow = view.findViewById(R.id.advanced_row);
		optionalRow = view.findViewById(R.id.optional_row);
		alarmRowFrame = view.findViewById(R.id.alarm_row_frame);
		controlDetailRow = view.findViewById(R.id.control_detail_row);
		airQualityIcon = view.findViewById(R.id.air_quality_icon);
		airQualityText = view.findViewById(R.id.air_quality_text);
		humidityLabel = view.findViewById(R.id.humidity_label);
		labelOne = view.findViewById(R.id.label_one);
		labelTwo = view.findViewById(R.id.label_two);
		airQualityValue = view.findViewById(R.id.air_quality_value);
		ecoTimerEndLabel = view.findViewById(R.id.eco_timer_end_label);
		modeSpinner = view.findViewById(R.id.mode_spinner);
		ppmText = view.findViewById(R.id.ppm_text);
		fanLevelLabel = view.findViewById(R.id.fan_level_label);
		airflowIcon = view.findViewById(R.id.airflow_icon);
		coolingIcon = view.findViewById(R.id.cooling_icon);
		co2Label = view.findViewById(R.id.co2_label);
		timerRow = view.findViewById(R.id.timer_row);
		scheduleRow = view.findViewById(R.id.schedule_row);
		co2ValueLabel = view.findViewById(R.id.co2_value_label);
		ecoTimerStartLabel = view.findViewById(R.id.eco_timer_start_label);
		maxAirflowSwitch = view.findViewById(R.id.max_airflow_switch);
		fanPanel = view.findViewById(R.id.fan_panel);
		extensionsCountText = view.findViewById(R.id.extensions_count_text);
		swSlideDown = view.findViewById(R.id.sw_slide_down);
		scheduleEndTime = view.findViewById(R.id.schedule_end_time);
		fanHeaderRow = view.findViewById(R.id.fan_header_row);
		extensionsIcon = view.findViewById(R.id.extensions_icon);
		scheduleTitle = view.findViewById(R.id.schedule_title);
		fanStepsRow = view.findViewById(R.id.fan_steps_row);
		extensionsDividerTop = view.findViewById(R.id.extensions_divider_top);
		scheduleSwitch = view.findViewById(R.id.schedule_switch);
		fanBoostRow = view.findViewById(R.id.fan_boost_row);
		primaryExtensionsLayout = view.findViewById(R.id.primary_extensions_layout);
		scheduleLevelSeekBar = view.findViewById(R.id.schedule_level_seek_bar);
		fanAutoRow = view.findViewById(R.id.fan_auto_row);
		extensionsDividerBottom = view.findViewById(R.id.extensions_divider_bottom);
		scheduleLevelLabel = view.findViewById(R.id.schedule_level_label);
		fanLevelTicks = view.findViewById(R.id.fan_level_ticks);
		fanInfoRow = view.findViewById(R.id.fan_info_row);
		secondaryExtensionsLayout = view.findViewById(R.id.secondary_extensions_layout);
		scheduleLevelRow = view.findViewById(R.id.schedule_level_row);
		fanFooterRow = view.findViewById(R.id.fan_footer_row);
		scheduleLevelIcon = view.findViewById(R.id.schedule_level_icon);
		scheduleModeSpinner = view.findViewById(R.id.schedule_mode_spinner);
		fanModeIcon = view.findViewById(R.id.fan_mode_icon);
		manualModeRow = view.findViewById(R.id.manual_mode_row);
		scheduleRepeatSwitch = view.findViewById(R.id.schedule_repeat_switch);
		manualModeIcon = view.findViewById(R.id.manual_mode_icon);
		scheduleModeRow = view.findViewById(R.id.schedule_mode_row);
		enoceanModeRow = view.findViewById(R.id.enocean_mode_row);
		manualModeLabel = view.findViewById(R.id.manual_mode_label);
		timerStartIcon = view.findViewById(R.id.timer_start_icon);
		scheduleModeLabel = view.findViewById(R.id.schedule_mode_label);
		enoceanModeIcon = view.findViewById(R.id.enocean_mode_icon);
		manualModeSwitch = view.findViewById(R.id.manual_mode_switch);
		scheduleStartLabel = view.findViewById(R.id.schedule_start_label);
		enoceanModeSpinner = view.findViewById(R.id.enocean_mode_spinner);
		manualModeDivider = view.findViewById(R.id.manual_mode_divider);
		switchOffRow = view.findViewById(R.id.switch_off_row);
		scheduleEndLabel = view.findViewById(R.id.schedule_end_label);
		switchOffIcon = view.findViewById(R.id.switch_off_icon);
		scheduleInfoLabel = view.findViewById(R.id.schedule_info_label);
		enoceanRow = view.findViewById(R.id.enocean_row);
		auxLevelRow = view.findViewById(R.id.aux_level_row);
		switchOffDivider = view.findViewById(R.id.switch_off_divider);
		scheduleModeTitle = view.findViewById(R.id.schedule_mode_title);
		enoceanCountText = view.findViewById(R.id.enocean_count_text);
		auxLevelSeekBar = view.findViewById(R.id.aux_level_seek_bar);
		switchOffSwitch = view.findViewById(R.id.switch_off_switch);
		scheduleStartIcon = view.findViewById(R.id.schedule_start_icon);
		enoceanLastDateText = view.findViewById(R.id.enocean_last_date_text);
		auxLevelLabel = view.findViewById(R.id.aux_level_label);
		switchOffRemainingText = view.findViewById(R.id.switch_off_remaining_text);
		scheduleEndIcon = view.findViewById(R.id.schedule_end_icon);
		auxLevelIcon = view.findViewById(R.id.aux_level_icon);
		switchOffDurationRow = view.findViewById(R.id.switch_off_duration_row);
		extensionEventsRow = view.findViewById(R.id.extension_events_row);
		switchOffDurationIcon = view.findViewById(R.id.switch_off_duration_icon);
		extensionEventsLabel = view.findViewById(R.id.extension_events_label);
		secondaryLevelRow = view.findViewById(R.id.secondary_level_row);
		switchOffDurationText = view.findViewById(R.id.switch_off_duration_text);
		extensionEventsDate = view.findViewById(R.id.extension_events_date);
		secondaryLevelSeekBar = view.findViewById(R.id.secondary_level_seek_bar);
		unlockRow = view.findViewById(R.id.unlock_row);
		inhibitSwitch = view.findViewById(R.id.inhibit_switch);
		// Delegates to onHolidayModeChanged, which sends holidaymode only after initialized is
		// set.
		inhibitSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onHolidayModeChanged(buttonView, isChecked));
		secondaryLevelLabel = view.findViewById(R.id.secondary_level_label);
		lockRow = view.findViewById(R.id.lock_row);
		ventilationModeRow = view.findViewById(R.id.ventilation_mode_row);
		ventilationModeIcon = view.findViewById(R.id.ventilation_mode_icon);
		buttonModeSpinner = view.findViewById(R.id.button_mode_spinner);
		ventilationModeLabel = view.findViewById(R.id.ventilation_mode_label);
		alarmIndicator = view.findViewById(R.id.alarm_indicator);
		ecoRow = view.findViewById(R.id.eco_row);
		ecoIconRow = view.findViewById(R.id.eco_icon_row);
		ventilationInfoRow = view.findViewById(R.id.ventilation_info_row);
		ecoDivider = view.findViewById(R.id.eco_divider);
		ventilationInfoIcon = view.findViewById(R.id.ventilation_info_icon);
		deviceInfoDivider = view.findViewById(R.id.device_info_divider);
		nightModeSwitch = view.findViewById(R.id.night_mode_switch);
		ventilationInfoDivider = view.findViewById(R.id.ventilation_info_divider);
		timerListRow = view.findViewById(R.id.timer_list_row);
		ventilationInfoLabel = view.findViewById(R.id.ventilation_info_label);
		timerListIcon = view.findViewById(R.id.timer_list_icon);
		airQualityRow = view.findViewById(R.id.air_quality_row);
		timerListDivider = view.findViewById(R.id.timer_list_divider);
		ecoModeLabel = view.findViewById(R.id.eco_mode_label);
		keyToneSwitch = view.findViewById(R.id.key_tone_switch);
		activeTimerText = view.findViewById(R.id.active_timer_text);
		indoorClimateLabel = view.findViewById(R.id.indoor_climate_label);
		userActionsRow = view.findViewById(R.id.user_actions_row);
		outdoorClimateRow = view.findViewById(R.id.outdoor_climate_row);
		countdownRow = view.findViewById(R.id.countdown_row);
		indoorClimateRow = view.findViewById(R.id.indoor_climate_row);
		countdownIcon = view.findViewById(R.id.countdown_icon);
		ecoTitle = view.findViewById(R.id.eco_title);
		remoteLabel = view.findViewById(R.id.remote_label);
		indoorClimateIcon = view.findViewById(R.id.indoor_climate_icon);
		countdownText = view.findViewById(R.id.countdown_text);
		ecoStartLabel = view.findViewById(R.id.eco_start_label);
		ecoEndLabel = view.findViewById(R.id.eco_end_label);
		nameIcon = view.findViewById(R.id.name_icon);
		swGotoStart = view.findViewById(R.id.sw_goto_start);
		ecoLevelTitle = view.findViewById(R.id.eco_level_title);
		swGotoEnd = view.findViewById(R.id.sw_goto_end);
		delayText = view.findViewById(R.id.delay_text);
		ecoScheduleTitle = view.findViewById(R.id.eco_schedule_title);
		ecoStartIcon = view.findViewById(R.id.eco_start_icon);
		placeRow = view.findViewById(R.id.place_row);
		ecoEndIcon = view.findViewById(R.id.eco_end_icon);
		placeIcon = view.findViewById(R.id.place_icon);
		swToggleLock = view.findViewById(R.id.sw_toggle_lock);
		parallelVentSwitch = view.findViewById(R.id.parallel_vent_switch);
		swFixDegree = view.findViewById(R.id.sw_fix_degree);
		floorIcon = view.findViewById(R.id.floor_icon);
		swToPosition = view.findViewById(R.id.sw_to_position);
		scheduleHeader = view.findViewById(R.id.schedule_header);
		scheduleStartRow = view.findViewById(R.id.schedule_start_row);
		fanLevelRow = view.findViewById(R.id.fan_level_row);
		scheduleEndRow = view.findViewById(R.id.schedule_end_row);
		extensionsRow = view.findViewById(R.id.extensions_row);
		swSlideUp = view.findViewById(R.id.sw_slide_up);
		scheduleStartTime = view.findViewById(R.id.schedule_start_time);
		fanStepFrame9 = view.findViewById(R.id.fan_step_frame9);
		fanStepFrame12 = view.findViewById(R.id.fan_step_frame12);
		nightCoolingValueLabel = view.findViewById(R.id.night_cooling_value_label);
		fanStepFrame16 = view.findViewById(R.id.fan_step_frame16);
		fanStepFrame19 = view.findViewById(R.id.fan_step_frame19);
		autoModeFrame2 = view.findViewById(R.id.auto_mode_frame2);
		sectionLabelAr = view.findViewById(R.id.section_label_ar);
		orientationIcon = view.findViewById(R.id.orientation_icon);
		secondaryIcon = view.findViewById(R.id.secondary_icon);
		sectionIconM = view.findViewById(R.id.section_icon_m);

		// Without a device (no item argument in onCreate) the bare layout is returned, since every
		// step below reads device.
		if (device == null) return view;

		// Created once here and reused by showToast.
		toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
		// Lets the host adapt to whether advanced settings exist; modeIcon below uses the same
		// flag.
		listener.onResult(device.hasAdvancedSettings(), null);

		modeIcon = view.findViewById(2131297428);
		modeIcon.setVisibility(device.hasAdvancedSettings() ? View.VISIBLE : View.GONE);

		nameRow = view.findViewById(2131297087);
		// Name editing. The dialog is prefilled with the current name and the cursor placed at its
		// end. OK sends systemname for systems or devicename otherwise, and for systems requests
		// getDeviceParams 500 ms later so the new value is read back. getName2 must return a
		// non-null string, since its length is taken.
		nameRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				final View popupView = LayoutInflater.from(getContext()).inflate(2131492965, null);
				final EditText editText = (EditText) popupView.findViewById(2131296814);
				String currentName = device.getName2();
				editText.setText(currentName);
				editText.setSelection(currentName.length());

				final AlertDialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
						.setTitle(2131821703)
						.setView(popupView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String name = editText.getText().toString();
								client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", device.isSystem() ? "systemname" : "devicename", name).payload);
								if (device.isSystem()) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											client.sendCommand(device, "getDeviceParams");
										}
									}, 500);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
				// Resizes the dialog window instead of letting the soft keyboard cover the input
				// field.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				// The keyboard's Done action clicks the positive button, so it takes the same
				// sending path as OK. Other actions return false and keep their default handling.
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
				// Focus goes to the field after the dialog is shown.
				editText.requestFocus();
			}
		});

		locationRow = view.findViewById(2131297095);
		// Same dialog as the name row, for the place: OK sends systemlocation or devicelocation,
		// and systems reread their parameters after 500 ms.
		locationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				final View popupView = LayoutInflater.from(getContext()).inflate(2131492965, null);
				final EditText editText = (EditText) popupView.findViewById(2131296814);
				String currentName = device.getPlace();
				editText.setText(currentName);
				editText.setSelection(currentName.length());

				final AlertDialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
						.setTitle(2131821706)
						.setView(popupView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String name = editText.getText().toString();
								client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", device.isSystem() ? "systemlocation" : "devicelocation", name).payload);
								if (device.isSystem()) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											client.sendCommand(device, "getDeviceParams");
										}
									}, 500);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
				editText.requestFocus();
			}
		});

		floorRow = view.findViewById(2131297049);
		// Same dialog again for the floor: OK sends systemfloor or devicefloor, with the same
		// delayed reread for systems.
		floorRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				final View popupView = LayoutInflater.from(getContext()).inflate(2131492965, null);
				final EditText editText = (EditText) popupView.findViewById(2131296814);
				String currentName = device.getFloor();
				editText.setText(currentName);
				editText.setSelection(currentName.length());

				final AlertDialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
						.setTitle(2131821636)
						.setView(popupView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String name = editText.getText().toString();
								client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", device.isSystem() ? "systemfloor" : "devicefloor", name).payload);

								if (device.isSystem()) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											client.sendCommand(device, "getDeviceParams");
										}
									}, 500);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
				editText.requestFocus();
			}
		});

		// The three texts start from the cached device. onDeviceReplaced and the enocean,
		// devicefloor, deviceplace and devicename events refresh them later.
		nameDetail = view.findViewById(2131298010);
		nameText = (TextView) view.findViewById(2131297750);
		nameText.setText(device.getName2());
		locationDetail = view.findViewById(2131298016);
		locationText = (TextView) view.findViewById(2131297753);
		locationText.setText(device.getPlace());
		floorDetail = view.findViewById(2131297999);
		floorText = (TextView) view.findViewById(2131297726);
		floorText.setText(device.getFloor());

		// Manual fan level
		fanLevelTitle = view.findViewById(2131297996);
		View fanLevelSection = view.findViewById(2131297045);
		airflowText = (TextView) view.findViewById(2131297725);
		fanLevelIcon = (TintableImageView) view.findViewById(2131296798);
		fanLevelSeekBar = (SeekBar) view.findViewById(2131297390);
		fanStepLabel1 = view.findViewById(2131297399);
		fanStepLabel2 = view.findViewById(2131297400);
		fanStepLabel3 = view.findViewById(2131297401);
		fanStepLabel4 = view.findViewById(2131297402);
		fanStepLabel5 = view.findViewById(2131297403);
		fanStepLabel6 = view.findViewById(2131297404);
		fanStepLabel7 = view.findViewById(2131297405);
		final View fanStepGap1 = view.findViewById(2131297394);
		final View fanStepGap2 = view.findViewById(2131297395);
		final View fanStepGap3 = view.findViewById(2131297396);
		final View fanStepGap4 = view.findViewById(2131297397);
		final View fanStepGap5 = view.findViewById(2131297398);
		fanStepLabels = (LinearLayout) view.findViewById(2131297392);
		// More than 7 levels: the seek bar starts at level 0 instead of level 1
		final boolean includeCross = device.getFanLevelCount() > 7;
		// Fan level section. The seek bar's range, the label weighting and the initial progress
		// depend on the level count and on whether the device works in percent.
		if (device.hasFanLevel()) {
			fanLevelSection.setVisibility(View.VISIBLE);

			if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
				// Level devices: with 5 levels the bar runs 0..4; with includeCross, 9 levels give
				// 0..9. The label row's weight sum is the number of gaps between labels.
				fanLevelSeekBar.setMax(!includeCross ? device.getFanLevelCount() - 1 : device.getFanLevelCount());
				fanStepLabels.setWeightSum(device.getFanLevelCount() - 1);
			} else {
				// Percent devices size the bar by fan power steps instead of levels, with the same
				// includeCross rule.
				fanLevelSeekBar.setMax(!includeCross ? device.getFanPowerSteps() - 1 : device.getFanPowerSteps());
				fanStepLabels.setWeightSum(device.getFanPowerSteps() - 1);
			}

			// Levels are 1-based and seek progress is 0-based, so level 1 maps to progress 0. With
			// includeCross, levels map to positions directly.
			fanLevelSeekBar.setProgress(includeCross ? device.getFanLevel() : device.getFanLevel() - 1);
			// The cases fall through on purpose, so each level count hides every label and gap
			// above it. Count 4 enters case 4 and hides labels 5-7 and gaps 3-5; count 2 hides
			// labels 3-7 and all five gaps. Count 7 hides nothing, and with more than 7 levels the
			// whole label row is hidden.
			switch (device.getFanLevelCount()) {
				case 2:
					fanStepLabel3.setVisibility(View.GONE);
					fanStepGap1.setVisibility(View.GONE);
				case 3:
					fanStepLabel4.setVisibility(View.GONE);
					fanStepGap2.setVisibility(View.GONE);
				case 4:
					fanStepLabel5.setVisibility(View.GONE);
					fanStepGap3.setVisibility(View.GONE);
				case 5:
					fanStepLabel6.setVisibility(View.GONE);
					fanStepGap4.setVisibility(View.GONE);
				case 6:
					fanStepLabel7.setVisibility(View.GONE);
					fanStepGap5.setVisibility(View.GONE);
					break;
				default:
					if (includeCross) {
						fanStepLabels.setVisibility(View.GONE);
					}
			}
		} else {
			fanLevelSection.setVisibility(View.GONE);
		}

		// Devices that report fan power show the airflow of the current level next to the bar;
		// others hide that text.
		if (device.usesFanPower()) {
			airflowText.setVisibility(View.VISIBLE);
			airflowText.setText(getString(2131821829, Math.round(device.getAirflow(device.getFanLevel()))));
		} else {
			airflowText.setVisibility(View.GONE);
		}

		// Sends the chosen fan value while the bar is dragged and again on release. It clamps the
		// value to the device minimum and the eco-mode limit, and keeps the airflow text and the
		// extra level icon current.
		fanLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Converts the current progress to the value sent: fanpower when the device uses fan
			// power, fanlevel otherwise. Percent devices scale progress by fan power steps to
			// 0..100, so 4 of 10 steps gives 40, sent as 41 unless includeCross; level devices
			// send progress plus one unless includeCross. Runs on the executor every second while
			// dragging and postpones the delayed refresh each time.
			private void applyProgress(SeekBar seekBar, boolean includeCross) {
				if (device.usesFanPower()) {
					if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
						float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !includeCross ? level + 1.0F : level).payload);
					} else {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !includeCross ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
					}
				} else if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
					float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !includeCross ? level + 1.0F : level).payload);
				} else {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !includeCross ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
				}
				scheduleDelayedAction();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (device.usesFanPower()) {
					if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
						// Below the device minimum the bar is pushed back up to it.
						if (progress < device.getMinimumLevel()) {
							fanLevelSeekBar.setProgress(device.getMinimumLevel());
						} else if (!device.isEcoMode() || progress <= device.getEcoMaxAirflow() || !pollingEnabled) {
							// The text updates when eco mode is off, when the progress is within
							// the eco limit, or when pollingEnabled is false because a refresh
							// moved the bar. In every other case the bar snaps back to the eco
							// limit with a toast.
							airflowText.setText(getString(2131821829,
									Integer.valueOf(Math.round(device.getAirflow(includeCross ? progress : progress + 1)))));
						} else {
							// Eco mode limits the airflow
							fanLevelSeekBar.setProgress(device.getEcoMaxAirflow());
							showToast(getString(2131822057));
						}
					} else {
						// Percent devices keep the minimum in percent, so it is converted to steps
						// first: a minimum of 20 with 10 steps gives progress 2.
						int minProgress = Math.round(device.getMinimumLevel() / 100.0F * device.getFanPowerSteps());
						if (progress < minProgress) {
							fanLevelSeekBar.setProgress(minProgress);
						} else if (!device.isEcoMode() || progress <= device.getEcoMaxAirflow() || !pollingEnabled) {
							// Airflow is looked up by percent: progress 4 of 10 steps gives 40,
							// looked up as 41 unless includeCross.
							int level = Math.round((float) progress / device.getFanPowerSteps() * 100.0F);
							airflowText.setText(getString(2131821829,
									Integer.valueOf(Math.round(device.getAirflow(!includeCross ? level + 1 : level)))));
						} else {
							fanLevelSeekBar.setProgress(device.getEcoMaxAirflow());
							showToast(getString(2131822057));
						}
					}
				}
				// Re-arms the eco clamp after any refresh-driven change.
				pollingEnabled = true;
				// Seven-level devices show an extra icon for levels 3, 6 and 7
				if (device.getFanLevelCount() == 7) {
					// progress + 1 turns the 0-based position into the level; all other levels
					// hide the icon.
					switch (progress + 1) {
						case 3:
							fanLevelIcon.setVisibility(View.VISIBLE);
							fanLevelIcon.setImageResource(2131230916);
							break;
						case 6:
							fanLevelIcon.setVisibility(View.VISIBLE);
							fanLevelIcon.setImageResource(2131230986);
							break;
						case 7:
							fanLevelIcon.setVisibility(View.VISIBLE);
							fanLevelIcon.setImageResource(2131230987);
							break;
						default:
							fanLevelIcon.setVisibility(View.GONE);
							break;
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Starts resending the dragged value every second, the first time after one
				// second. It also pushes back any pending refresh so device state does not move
				// the bar during the drag.
				pollTask = executor.scheduleAtFixedRate(() -> applyProgress(seekBar, includeCross), 1L, 1L, TimeUnit.SECONDS);
				scheduleDelayedAction();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Stops the repeating send; cancel(false) lets a send that is already running
				// finish.
				if (pollTask != null) {
					pollTask.cancel(false);
					pollTask = null;
				}
				// Same test as includeCross; the final value is sent with the same mapping
				// applyProgress uses.
				boolean crossLevel = device.getFanLevelCount() > 7;
				if (device.usesFanPower()) {
					if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
						float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !crossLevel ? level + 1.0F : level).payload);
					} else {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !crossLevel ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
					}
				} else if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
					float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !crossLevel ? level + 1.0F : level).payload);
				} else {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !crossLevel ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
				}
				// The delayed refresh now runs 1.5 s after this final send.
				scheduleDelayedAction();
			}
		});

		// Automatic mode
		autoModeSection = view.findViewById(2131297037);
		autoModeRow = view.findViewById(2131297039);
		autoModeDetail = view.findViewById(2131297990);
		autoModeSwitch = (ProgSwitch) view.findViewById(2131297544);
		co2Row = view.findViewById(2131297040);
		co2Divider = view.findViewById(2131296536);
		co2Title = view.findViewById(2131297992);
		co2SeekBar = (SeekBar) view.findViewById(2131297388);
		co2Text = (TextView) view.findViewById(2131297722);
		maxAirflowRow = view.findViewById(2131297038);
		maxAirflowDivider = view.findViewById(2131296535);
		maxAirflowTitle = view.findViewById(2131297991);
		maxAirflowSeekBar = (SeekBar) view.findViewById(2131297387);
		maxAirflowText = (TextView) view.findViewById(2131297721);
		View maxAirflowScale = view.findViewById(2131296369);
		View airflowStepLabel1 = view.findViewById(2131296378);
		View airflowStepLabel2 = view.findViewById(2131296379);
		View airflowStepLabel3 = view.findViewById(2131296380);
		View airflowStepLabel4 = view.findViewById(2131296381);
		View airflowStepLabel5 = view.findViewById(2131296382);
		View airflowStepGap1 = view.findViewById(2131296371);
		View airflowStepGap2 = view.findViewById(2131296372);
		View airflowStepGap3 = view.findViewById(2131296373);
		View airflowStepGap4 = view.findViewById(2131296374);
		View airflowStepGap5 = view.findViewById(2131296375);
		fanModeSection = view.findViewById(2131297046);
		fanModeRow = view.findViewById(2131297047);
		fanModeSpinner = (Spinner) view.findViewById(2131297460);
		altFanModeSpinner = (Spinner) view.findViewById(2131297461);
		extendedModeSpinner = (Spinner) view.findViewById(2131297462);
		fanModeLabel = view.findViewById(2131297997);
		bathControlRow = view.findViewById(2131297026);
		bathControlDivider = view.findViewById(2131296532);
		bathControlIcon = view.findViewById(2131296761);
		bathControlText = (TextView) view.findViewById(2131297983);

		// Bath control opens its own activity, passing the device as JSON and io 0 when this
		// fragment uses the local backend, 1 otherwise.
		if (device.hasBathControl()) {
			bathControlRow.setVisibility(View.VISIBLE);
			bathControlDivider.setVisibility(View.VISIBLE);
			bathControlRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					final Intent intent = new Intent(getActivity(), BathControlActivity.class);
					intent.putExtra("item", device.toString());
					// The io extra tells the new activity which backend to use.
					intent.putExtra("io", client == ((Application_SI) getActivity().getApplication()).getLocalBackend() ? 0 : 1);
					getActivity().startActivity(intent);
				}
			});
		} else {
			bathControlRow.setVisibility(View.GONE);
			bathControlDivider.setVisibility(View.GONE);
		}

		// Automatic mode. The max-airflow and CO2 rows and their dividers appear only where the
		// device supports them, and the numeric max-airflow text starts hidden.
		if (device.hasAutoMode()) {
			autoModeSection.setVisibility(View.VISIBLE);
			maxAirflowRow.setVisibility(device.hasAutoMaxAirflow() ? View.VISIBLE : View.GONE);
			maxAirflowDivider.setVisibility(device.hasAutoMaxAirflow() ? View.VISIBLE : View.GONE);
			co2Row.setVisibility(device.hasCo2Sensitivity() ? View.VISIBLE : View.GONE);
			co2Divider.setVisibility(device.hasCo2Sensitivity() ? View.VISIBLE : View.GONE);
			maxAirflowText.setVisibility(View.GONE);
			// The step scale under the max-airflow bar exists only for up to 7 levels.
			maxAirflowScale.setVisibility(device.getFanLevelCount() < 8 ? View.VISIBLE : View.GONE);

			// Same fall-through scheme as the fan labels: count 3 hides airflow labels 2-5 and
			// gaps 2-5. With more than 7 levels the numeric text replaces the scale.
			switch (device.getFanLevelCount()) {
				case 2:
					airflowStepLabel1.setVisibility(View.GONE);
					airflowStepGap1.setVisibility(View.GONE);
				case 3:
					airflowStepLabel2.setVisibility(View.GONE);
					airflowStepGap2.setVisibility(View.GONE);
				case 4:
					airflowStepLabel3.setVisibility(View.GONE);
					airflowStepGap3.setVisibility(View.GONE);
				case 5:
					airflowStepLabel4.setVisibility(View.GONE);
					airflowStepGap4.setVisibility(View.GONE);
				case 6:
					airflowStepLabel5.setVisibility(View.GONE);
					airflowStepGap5.setVisibility(View.GONE);
					break;
				default:
					if (includeCross) {
						maxAirflowText.setVisibility(View.VISIBLE);
					}
			}

			// Registered through setOnSilentCheckedChangeListener. It only updates enabling and
			// sends nothing, and it also requires isFanControlEnabled, which the listener below
			// does not check.
			autoModeSwitch.setOnSilentCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					fanLevelSeekBar.setEnabled(!isChecked && device.isFanControlEnabled());
					fanLevelTitle.setEnabled(!isChecked && device.isFanControlEnabled());
					airflowText.setEnabled(!isChecked && device.isFanControlEnabled());
					fanModeRow.setEnabled(!isChecked && device.isFanControlEnabled());
					fanModeLabel.setEnabled(!isChecked && device.isFanControlEnabled());
					fanModeSpinner.setEnabled(!isChecked && device.isFanControlEnabled());
					fanModeSpinner.setAlpha(!isChecked && device.isFanControlEnabled() ? 1.0f : 0.6f);
					altFanModeSpinner.setEnabled(!isChecked && device.isFanControlEnabled());
					altFanModeSpinner.setAlpha(!isChecked && device.isFanControlEnabled() ? 1.0f : 0.6f);
					extendedModeSpinner.setEnabled(!isChecked && device.isFanControlEnabled());
					extendedModeSpinner.setAlpha(!isChecked && device.isFanControlEnabled() ? 1.0f : 0.6f);
				}
			});

			// User toggle. It is ignored until initialized; after that it disables the manual fan
			// controls while auto mode is on, sends automode and postpones the refresh.
			autoModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!initialized) return;

					fanLevelSeekBar.setEnabled(!isChecked);
					fanLevelTitle.setEnabled(!isChecked);
					airflowText.setEnabled(!isChecked);
					fanModeRow.setEnabled(!isChecked);
					fanModeLabel.setEnabled(!isChecked);
					fanModeSpinner.setEnabled(!isChecked);
					altFanModeSpinner.setEnabled(!isChecked);
					extendedModeSpinner.setEnabled(!isChecked);
					fanModeSpinner.setAlpha(!isChecked ? 1.0f : 0.6f);
					altFanModeSpinner.setAlpha(!isChecked ? 1.0f : 0.6f);
					extendedModeSpinner.setAlpha(!isChecked ? 1.0f : 0.6f);

					if (isChecked) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode", Boolean.TRUE).payload);
					} else {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode", Boolean.FALSE).payload);
					}

					scheduleDelayedAction();
				}
			});

			// setChecked goes through the listener above, so a row click sends automode just as a
			// switch tap does.
			autoModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggle switch on content area click
					autoModeSwitch.setChecked(!autoModeSwitch.isChecked());
				}
			});

			// Initial state, applied silently.
			autoModeSwitch.setSilentChecked(device.isAutoModeOn());

			// CO2 sensitivity. The label follows the bar; dragging sends automode_co2sensity every
			// second from the executor and once more on release.
			co2SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					co2Text.setText(getString(2131821258, Integer.valueOf(progress)));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					pollTask = executor.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode_co2sensity", seekBar.getProgress()).payload);
							scheduleDelayedAction();
						}
					}, 1L, 1L, TimeUnit.SECONDS);
					scheduleDelayedAction();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (pollTask != null) {
						pollTask.cancel(false);
						pollTask = null;
					}

					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode_co2sensity", seekBar.getProgress()).payload);
					scheduleDelayedAction();
				}
			});
			// Set after the listener is attached, so the label shows the device value.
			co2SeekBar.setProgress(device.getAutoModeCo2Sensitivity());

			// Level devices with fewer than 8 levels use 0..count-1; with 8 or more, the layout's
			// own maximum stays. Percent devices use fan power steps, with the includeCross rule.
			if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
				if (device.getFanLevelCount() < 8) {
					maxAirflowSeekBar.setMax(device.getFanLevelCount() - 1);
				}
			} else {
				maxAirflowSeekBar.setMax(!includeCross ? device.getFanPowerSteps() - 1 : device.getFanPowerSteps());
			}

			// Clamped to the device minimum like the fan bar, but the airflow is looked up with
			// the raw progress, without the +1 the fan bar adds.
			maxAirflowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
						if (progress < device.getMinimumLevel()) {
							maxAirflowSeekBar.setProgress(device.getMinimumLevel());
						} else {
							maxAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(progress)))));
						}
					} else {
						int minProgress = Math.round(device.getMinimumLevel() / 100.0F * device.getFanPowerSteps());
						if (progress < minProgress) {
							maxAirflowSeekBar.setProgress(minProgress);
						} else {
							int level = Math.round((float) progress / device.getFanPowerSteps() * 100.0F);
							maxAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(level)))));
						}
					}
				}

				// Repeats the send every second while dragging. Level devices send progress+1
				// unless includeCross; percent devices scale to 0..100 first, so 3 of 10 steps
				// gives 30, sent as 31.
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					pollTask = executor.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
								client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow",
										includeCross ? seekBar.getProgress() : seekBar.getProgress() + 1).payload);
							} else {
								float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
								client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow", !includeCross ? level + 1.0F : level).payload);
							}
							scheduleDelayedAction();
						}
					}, 1L, 1L, TimeUnit.SECONDS);
					scheduleDelayedAction();
				}

				// Stops the repeat and sends the final value with the same mapping.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (pollTask != null) {
						pollTask.cancel(false);
						pollTask = null;
					}

					if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow",
								!includeCross ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
					} else {
						float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow", !includeCross ? level + 1.0F : level).payload);
					}
					scheduleDelayedAction();
				}
			});
		} else {
			autoModeSection.setVisibility(View.GONE);
		}

		// Fan mode. Exactly one of the three spinners is visible: the extended spinner for
		// extended modes, otherwise the alternative or the standard one.
		if (device.hasFanMode()) {
			fanModeSection.setVisibility(View.VISIBLE);

			if (!device.usesExtendedModes()) {
				if (device.usesAltModes()) {
					fanModeSpinner.setVisibility(View.GONE);
					altFanModeSpinner.setVisibility(View.VISIBLE);
				} else {
					fanModeSpinner.setVisibility(View.VISIBLE);
					altFanModeSpinner.setVisibility(View.GONE);
				}
				extendedModeSpinner.setVisibility(View.GONE);
			} else {
				fanModeSpinner.setVisibility(View.GONE);
				altFanModeSpinner.setVisibility(View.GONE);
				extendedModeSpinner.setVisibility(View.VISIBLE);
			}
			((TextView) fanLevelTitle).setText(2131821828);

			// All three adapters are filled even though only one spinner shows, so the fan refresh
			// can switch spinners later.
			String[] extendedModeOptions = getResources().getStringArray(2130903086);
			List<String> extendedModeList = new ArrayList<>(Arrays.asList(extendedModeOptions));
			extendedModeAdapter = new HighlightAdapter(getContext(), 2131493059, extendedModeList);
			extendedModeSpinner.setAdapter(extendedModeAdapter);

			String[] modeOptions = getResources().getStringArray(2130903084);
			List<String> modeList = new ArrayList<>(Arrays.asList(modeOptions));
			fanModeAdapter = new HighlightAdapter(getContext(), 2131493059, modeList);
			fanModeSpinner.setAdapter(fanModeAdapter);

			String[] altModeOptions = getResources().getStringArray(2130903085);
			List<String> altModeList = new ArrayList<>(Arrays.asList(altModeOptions));
			altFanModeAdapter = new HighlightAdapter(getContext(), 2131493059, altModeList);
			altFanModeSpinner.setAdapter(altFanModeAdapter);

			// With bath control, the adapter and spinner in use are remembered, and the
			// bath-control mode (1-4) appends one temporary entry that is then selected without
			// animation. Mode 2, for example, appends its label and selects the last index.
			if (device.hasBathControl()) {
				if (device.usesExtendedModes()) {
					activeModeAdapter = extendedModeAdapter;
					activeModeSpinner = extendedModeSpinner;
				} else {
					activeModeAdapter = fanModeAdapter;
					activeModeSpinner = fanModeSpinner;
				}
				// Show the mode set by the bath control as a temporary entry
				if (device.getBathControlMode() == 1) {
					activeModeAdapter.add(getString(2131821913));
				}
				if (device.getBathControlMode() == 2) {
					activeModeAdapter.add(getString(2131821915));
				}
				if (device.getBathControlMode() == 3) {
					activeModeAdapter.add(getString(2131821914));
				}
				if (device.getBathControlMode() == 4) {
					activeModeAdapter.add(getString(2131821916));
				}
				activeModeAdapter.notifyDataSetChanged();
				activeModeSpinner.setSelection(activeModeAdapter.getCount() - 1, false);
			}

			// Fan mode is 1-based and 0 leaves the spinner's default, so mode 3 selects index 2.
			// Only the standard or alternative spinner is set here.
			if (device.getFanMode() != 0) {
				tapCount = device.getFanMode() - 1;
				(device.usesAltModes() ? altFanModeSpinner : fanModeSpinner).setSelection(tapCount, false);
			}

			// A row click opens whichever spinner is in use.
			fanModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					(!device.usesExtendedModes() ? device.usesAltModes() ? altFanModeSpinner : fanModeSpinner : extendedModeSpinner).performClick();
				}
			});

			AdapterView.OnItemSelectedListener fanModeListener = new FanModeSpinnerListener(this);
			// On finger up, every occurrence of the four temporary bath-control labels is removed
			// before the list opens, with change notification off during each removal. Returning
			// false leaves the touch to the spinner, which still opens.
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (activeModeAdapter != null && event.getAction() == MotionEvent.ACTION_UP) {
						// Remove the temporary entries once the user opens the list
						while (activeModeAdapter.getPosition(getString(2131821913)) >= 0) {
							activeModeAdapter.setNotifyOnChange(false);
							activeModeAdapter.remove(getString(2131821913));
							activeModeAdapter.setNotifyOnChange(true);
						}
						while (activeModeAdapter.getPosition(getString(2131821915)) >= 0) {
							activeModeAdapter.setNotifyOnChange(false);
							activeModeAdapter.remove(getString(2131821915));
							activeModeAdapter.setNotifyOnChange(true);
						}
						while (activeModeAdapter.getPosition(getString(2131821914)) >= 0) {
							activeModeAdapter.setNotifyOnChange(false);
							activeModeAdapter.remove(getString(2131821914));
							activeModeAdapter.setNotifyOnChange(true);
						}
						while (activeModeAdapter.getPosition(getString(2131821916)) >= 0) {
							activeModeAdapter.setNotifyOnChange(false);
							activeModeAdapter.remove(getString(2131821916));
							activeModeAdapter.setNotifyOnChange(true);
						}
					}
					// Do not consume
					return false;
				}
			};

			// Only bath-control devices have temporary entries and a non-null activeModeSpinner.
			if (device.hasBathControl()) {
				activeModeSpinner.setOnTouchListener(onTouchListener);
				fanModeRow.setOnTouchListener(onTouchListener);
			}

			// The standard and alternative spinners share one listener; the extended spinner has
			// its own.
			fanModeSpinner.setOnItemSelectedListener(fanModeListener);
			altFanModeSpinner.setOnItemSelectedListener(fanModeListener);
			extendedModeSpinner.setOnItemSelectedListener(new ModeSpinnerListener(this));
		} else {
			// Without fan modes the section is hidden and the level title uses another text.
			fanModeSection.setVisibility(View.GONE);
			((TextView) fanLevelTitle).setText(2131821827);
		}

		// Eco mode
		ecoSection = view.findViewById(2131297041);
		ecoModeRow = view.findViewById(2131297043);
		ecoTimerRow = view.findViewById(2131297044);
		ecoStartRow = view.findViewById(2131297030);
		ecoEndRow = view.findViewById(2131297031);
		ecoStartText = (TextView) view.findViewById(2131297718);
		ecoEndText = (TextView) view.findViewById(2131297719);
		ecoMaxAirflowText = (TextView) view.findViewById(2131297723);
		ecoModeSwitch = (ProgSwitch) view.findViewById(2131297545);
		ecoTimerSwitch = (ProgSwitch) view.findViewById(2131297546);
		ecoMaxAirflowSeekBar = (SeekBar) view.findViewById(2131297389);
		ecoModeTitle = (TextView) view.findViewById(2131297993);
		ecoStartTitle = (TextView) view.findViewById(2131297988);
		ecoEndTitle = (TextView) view.findViewById(2131297989);
		ecoTimerTitle = (TextView) view.findViewById(2131297994);
		ecoMaxAirflowTitle = (TextView) view.findViewById(2131297995);
		ecoIcon = (ImageView) view.findViewById(2131296765);
		ecoTimerIcon = (ImageView) view.findViewById(2131296766);
		// Eco mode. The switches start silently from the device; later user changes send ecomode
		// and ecotimer at once, without an initialized check.
		if (device.hasEcoMode()) {
			ecoSection.setVisibility(View.VISIBLE);
			ecoModeSwitch.setSilentChecked(device.isEcoMode());

			ecoModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "ecomode", enable).payload);
				}
			});

			ecoModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					ecoModeSwitch.setChecked(!ecoModeSwitch.isChecked());
				}
			});

			ecoTimerSwitch.setSilentChecked(device.isEcoTimer());
			ecoTimerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "ecotimer", isChecked).payload);
				}
			});

			ecoTimerRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					ecoTimerSwitch.setChecked(!ecoTimerSwitch.isChecked());
				}
			});

			// Start and end times go through one hour:minute format resource.
			ecoStartText.setText(getString(2131821499, Integer.valueOf(device.getEcoStartHour()), Integer.valueOf(device.getEcoStartMinute())));
			ecoEndText.setText(getString(2131821499, Integer.valueOf(device.getEcoEndHour()), Integer.valueOf(device.getEcoEndMinute())));

			// Both rows open a quarter-hour picker; true selects the start time.
			ecoStartRow.setOnClickListener(createEcoModeTimeListener(savedInstanceState, true));
			ecoEndRow.setOnClickListener(createEcoModeTimeListener(savedInstanceState, false));

			// Eco max airflow is clamped to the device minimum and sent only on release, with no
			// repeat while dragging.
			ecoMaxAirflowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress < device.getMinimumLevel()) {
						ecoMaxAirflowSeekBar.setProgress(device.getMinimumLevel());
					} else {
						ecoMaxAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(progress)))));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "ecomode_maxairflow", seekBar.getProgress()).payload);
				}
			});
			// Set last, so the label is filled through the listener.
			ecoMaxAirflowSeekBar.setProgress(device.getEcoMaxAirflow());
		} else {
			ecoSection.setVisibility(View.GONE);
		}

		// Night cooling
		nightCoolingSection = view.findViewById(2131297088);
		nightCoolingRow = view.findViewById(2131297091);
		nightCoolingTimerRow = view.findViewById(2131297094);
		nightCoolingStartRow = view.findViewById(2131297092);
		nightCoolingEndRow = view.findViewById(2131297093);
		nightCoolingAirflowRow = view.findViewById(2131297089);
		nightCoolingModeRow = view.findViewById(2131297090);
		nightCoolingStartText = (TextView) view.findViewById(2131297751);
		nightCoolingEndText = (TextView) view.findViewById(2131297752);
		nightCoolingAirflowText = (TextView) view.findViewById(2131297724);
		nightCoolingSwitch = (ProgSwitch) view.findViewById(2131297552);
		nightCoolingTimerSwitch = (ProgSwitch) view.findViewById(2131297553);
		nightCoolingSeekBar = (SeekBar) view.findViewById(2131297391);
		nightCoolingModeSpinner = (Spinner) view.findViewById(2131297464);
		nightCoolingTitle = (TextView) view.findViewById(2131298011);
		nightCoolingTimerTitle = (TextView) view.findViewById(2131298015);
		nightCoolingStartTitle = (TextView) view.findViewById(2131298013);
		nightCoolingEndTitle = (TextView) view.findViewById(2131298014);
		nightCoolingAirflowTitle = (TextView) view.findViewById(2131297998);
		nightCoolingModeTitle = (TextView) view.findViewById(2131298012);
		nightCoolingIcon = (TintableImageView) view.findViewById(2131296776);
		nightCoolingTimerIcon = (TintableImageView) view.findViewById(2131296777);
		// Night cooling: switches, time rows, max-airflow bar and fan-mode spinner.
		// updateNightCooling refreshes the same views later from night_cooling events.
		if (device.hasNightCooling()) {
			nightCoolingSection.setVisibility(View.VISIBLE);
			nightCoolingAirflowRow.setVisibility(View.VISIBLE);
			nightCoolingModeRow.setVisibility(View.VISIBLE);
			nightCoolingSwitch.setSilentChecked(device.isNightCooling());
			nightCoolingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNightCoolingToggled(buttonView, isChecked));
			nightCoolingRow.setOnClickListener(item -> onRowClicked(item));
			nightCoolingTimerSwitch.setSilentChecked(device.isNightCoolingTimer());
			nightCoolingTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNightCoolingTimerChanged(buttonView, isChecked));
			nightCoolingTimerRow.setOnClickListener(item -> onNightCoolingTimerRowClicked(item));
			nightCoolingStartText.setText(getString(2131821499, Integer.valueOf(device.getNightCoolingStartHour()), Integer.valueOf(device.getNightCoolingStartMinute())));
			nightCoolingEndText.setText(getString(2131821499, Integer.valueOf(device.getNightCoolingEndHour()), Integer.valueOf(device.getNightCoolingEndMinute())));
			// Quarter-hour pickers; true edits the start time.
			nightCoolingStartRow.setOnClickListener(createMinuteOptionsListener(true));
			nightCoolingEndRow.setOnClickListener(createMinuteOptionsListener(false));
			// Same clamp and release-only send as the eco max-airflow bar, with the key
			// night_cooling_maxairflow.
			nightCoolingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress < device.getMinimumLevel()) {
						nightCoolingSeekBar.setProgress(device.getMinimumLevel());
					} else {
						nightCoolingAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(progress)))));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_maxairflow", seekBar.getProgress()).payload);
				}
			});
			nightCoolingSeekBar.setProgress(device.getNightCoolingMaxAirflow());

			// Fan mode is 1-based and 0 keeps the default entry. The index is also stored, so the
			// selection callback this setSelection causes sends nothing.
			String[] options = getResources().getStringArray(2130903071);
			List<String> optionsList = new ArrayList<>(Arrays.asList(options));
			nightCoolingModeAdapter = new HighlightAdapter(getContext(), 2131493059, optionsList);
			nightCoolingModeSpinner.setAdapter(nightCoolingModeAdapter);
			if (device.getNightCoolingFanMode() != 0) {
				nightCoolingModeIndex = device.getNightCoolingFanMode() - 1;
				nightCoolingModeSpinner.setSelection(nightCoolingModeIndex, false);
			}
			nightCoolingModeRow.setOnClickListener(item -> onNightCoolingModeRowClicked(item));
			nightCoolingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Last fan mode string chosen; it persists across callbacks of this listener.
				String fanMode = "";

				// Exhaust-only confirmed: sends OUT when the connection is authorized, then
				// postpones the refresh.
				private void onOutOnlyConfirmed(DialogInterface dialog, int which) {
					fanMode = "OUT";
					if (device.getConnection().authorized) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_fanmode", fanMode).payload);
					}
					scheduleDelayedAction();
				}

				// Declined: stores position - 1 as text ("0" for the OUT entry) and sends nothing;
				// only the refresh is postponed.
				private void onOutOnlyDeclined(int position, DialogInterface dialog, int which) {
					fanMode = String.valueOf(position - 1);
					scheduleDelayedAction();
				}

				@Override
				public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
					if (nightCoolingModeIndex == position) {
						return;
					}
					switch (position + 1) {
						case 1:
							fanMode = "IN";
							break;
						case 2:
							fanMode = "OUT";
							// These device types ask before switching to exhaust only
							if (device.getDeviceType() == 5 || device.getDeviceType() == 8 || device.getDeviceType() == 14) {
								new AlertDialog.Builder(getContext(), 2131886093).setTitle(2131822055)
										.setMessage(2131821926).setPositiveButton(2131821290, (dialog, which) -> onOutOnlyConfirmed(dialog, which))
										.setNegativeButton(2131821274, (dialog, which) -> onOutOnlyDeclined(position, dialog, which)).show();
								// The dialog's buttons decide what is sent.
								return;
							}
							break;
						case 3:
							fanMode = "IN_OUT";
							break;
						case 4:
							fanMode = "IN_OUT_WRG";
							break;
					}
					// An unauthorized connection sends nothing, but the refresh is still
					// postponed.
					if (device.getConnection().authorized) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_fanmode", fanMode).payload);
					}
					scheduleDelayedAction();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			nightCoolingSection.setVisibility(View.GONE);
		}

		// Temperature, humidity and air quality
		climateSection = view.findViewById(2131297019);
		airQualitySection = view.findViewById(2131297021);
		climateTitle = (TextView) view.findViewById(2131297978);
		airQualityTitle = (TextView) view.findViewById(2131297979);
		airQualityView = (AirQualityView) view.findViewById(2131298079);
		indoorLabel = (TextView) view.findViewById(2131297975);
		outdoorLabel = view.findViewById(2131297977);
		climateRow1 = view.findViewById(2131298021);
		climateRow2 = view.findViewById(2131298002);
		indoorTemperatureText = (TextView) view.findViewById(2131297768);
		outdoorTemperatureText = (TextView) view.findViewById(2131297769);
		indoorHumidityText = (TextView) view.findViewById(2131297728);
		outdoorHumidityText = (TextView) view.findViewById(2131297729);
		// Climate section. It is hidden when the device has neither indoor nor outdoor values;
		// otherwise each side is shown by its own flag.
		if (!device.hasIndoorClimate() && !device.hasOutdoorClimate()) {
			climateSection.setVisibility(View.GONE);
		} else {
			climateSection.setVisibility(View.VISIBLE);
			indoorLabel.setVisibility(device.hasIndoorClimate() ? View.VISIBLE : View.GONE);
			indoorTemperatureText.setVisibility(device.hasIndoorClimate() ? View.VISIBLE : View.GONE);
			indoorHumidityText.setVisibility(device.hasIndoorClimate() ? View.VISIBLE : View.GONE);
			outdoorLabel.setVisibility(device.hasOutdoorClimate() ? View.VISIBLE : View.GONE);
			outdoorTemperatureText.setVisibility(device.hasOutdoorClimate() ? View.VISIBLE : View.GONE);
			outdoorHumidityText.setVisibility(device.hasOutdoorClimate() ? View.VISIBLE : View.GONE);

			// Temperatures above 40 are shown as unknown
			indoorTemperatureText.setText(device.getIndoorTemperature() > 40 ? getString(2131822071, "--") : getString(2131822071, Integer.toString(device.getIndoorTemperature())));
			outdoorTemperatureText.setText(device.getOutdoorTemperature() > 40 ? getString(2131822071, "--") : getString(2131822071, Integer.toString(device.getOutdoorTemperature())));
			// Humidity goes through a format resource that takes the percentage.
			indoorHumidityText.setText(getString(2131821867, Integer.valueOf(device.getIndoorHumidity())));
			outdoorHumidityText.setText(getString(2131821867, Integer.valueOf(device.getOutdoorHumidity())));
		}

		// The air-quality section follows hasAirQuality; its title is always hidden at creation.
		if (device.hasAirQuality()) {
			airQualitySection.setVisibility(View.VISIBLE);
			airQualityView.setState(device.getAirQuality());
		} else {
			airQualitySection.setVisibility(View.GONE);
		}
		// Hidden here whether or not the section is shown; refreshAirQualityUi sets its text
		// later.
		airQualityTitle.setVisibility(View.GONE);

		// LEDs
		ledSection = view.findViewById(2131296654);
		ledRow = view.findViewById(2131297020);
		ledTitle = view.findViewById(2131297976);
		ledSwitch = (ProgSwitch) view.findViewById(2131297541);
		// LEDs. The initial state is set silently; a row click flips the switch, and the switch's
		// listener sends leds.
		if (device.hasLeds()) {
			ledSection.setVisibility(View.VISIBLE);
			ledSwitch.setSilentChecked(device.isLeds());
			ledRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					ledSwitch.setChecked(!ledSwitch.isChecked());
				}
			});
			ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "leds", isChecked).payload);
				}
			});
		} else {
			ledSection.setVisibility(View.GONE);
		}

		// External devices
		externalDevicesSection = view.findViewById(2131296655);
		externalDevicesRow = view.findViewById(2131297029);
		externalDevicesCountText = (TextView) view.findViewById(2131297987);
		externalDevicesDetails = (LinearLayout) view.findViewById(2131297098);
		externalDevicesList = (LinearLayout) view.findViewById(2131297055);
		externalDevicesDetailsTitle = view.findViewById(2131297755);
		externalDevicesListTitle = view.findViewById(2131297727);
		externalDevicesIcon = view.findViewById(2131296764);
		// External devices. The count is taken by iterating the list (0 when the list is null).
		if (device.hasExternalDevices()) {
			externalDevicesSection.setVisibility(View.VISIBLE);
			int count = 0;
			if (device.getExternalDevices() != null) {
				for (Device externalDevice : (List<Device>) device.getExternalDevices()) {
					count++;
				}
			}
			final int deviceCount = count;
			// Posted, so the text is set after this method returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					externalDevicesCountText.setText(getString(2131821370, Integer.valueOf(deviceCount)));
				}
			});

			// Opens the external-device list with the device JSON, the backend as io 0 or 1, and
			// saved false.
			externalDevicesRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					Intent intent = new Intent(getActivity(), ExternalDevicesActivity.class);
					intent.putExtra("item", device.toString());
					intent.putExtra("io", client == ((Application_SI) getActivity().getApplication()).getLocalBackend() ? 0 : 1);
					intent.putExtra("saved", false);
					getActivity().startActivity(intent);
				}
			});

			// The details and list blocks are shown only when the device reports details.
			if (device.hasExternalDeviceDetails()) {
				externalDevicesDetailsTitle.setVisibility(View.VISIBLE);
				externalDevicesDetails.setVisibility(View.VISIBLE);
				externalDevicesListTitle.setVisibility(View.VISIBLE);
				externalDevicesList.setVisibility(View.VISIBLE);
			}
		} else {
			externalDevicesSection.setVisibility(View.GONE);
		}

		// Timer
		timerSection = view.findViewById(2131297110);
		timerRepeatRow = view.findViewById(2131297111);
		timerRepeatTitle = view.findViewById(2131298022);
		timerRepeatSwitch = (ProgSwitch) view.findViewById(2131297555);
		timerStartRow = view.findViewById(2131297112);
		timerStartTitle = view.findViewById(2131298023);
		timerStartText = (TextView) view.findViewById(2131297771);
		timerIcon = view.findViewById(2131296780);
		timerEnabledRow = view.findViewById(2131297113);
		timerEnabledTitle = view.findViewById(2131298024);
		timerEnabledSwitch = (ProgSwitch) view.findViewById(2131297556);
		timerDurationRow = view.findViewById(2131297114);
		timerEnabledText = (TextView) view.findViewById(2131297770);
		timerDurationTitle = view.findViewById(2131298025);
		timerDurationText = (TextView) view.findViewById(2131297772);
		// Timer section for non-motorized devices with timers; motorized devices get the timer
		// button in the drive section instead.
		if (device.supportsTimers() && !device.isMotorized()) {
			timerSection.setVisibility(View.VISIBLE);
			timerRepeatRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					timerRepeatSwitch.setChecked(!timerRepeatSwitch.isChecked());
				}
			});
			// Sends the phone's current time of day (hours, minutes and seconds in the default
			// time zone) as clock, then the timer's repeat flag, so the clock goes out first.
			timerRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Sync the device clock before changing the timer
					Calendar now = Calendar.getInstance(TimeZone.getDefault());
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "clock",
							DeviceCommands.timeOfDayWithSeconds(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND))).payload);
					client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "repeat", isChecked).payload);
				}
			});
			timerStartRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// A stored start time outside 0..23 and 0..59 opens the picker at 00:00.
					// Whether it shows 12- or 24-hour time follows the system setting.
					boolean validTime = device.getPoweronHour() < 24 && device.getPoweronMinute() < 60;
					TimePickerDialog dialog = new TimePickerDialog(getContext(), 2131886093,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
									client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "poweron_time", DeviceCommands.timeOfDay(hourOfDay, minute)).payload);
								}
							}, validTime ? device.getPoweronHour() : 0, validTime ? device.getPoweronMinute() : 0,
							android.text.format.DateFormat.is24HourFormat(getContext()));
					dialog.show();
				}
			});
			timerEnabledRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					timerEnabledSwitch.setChecked(!timerEnabledSwitch.isChecked());
				}
			});
			timerEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "enabled", isChecked).payload);
				}
			});
			timerDurationRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// Duration in whole hours, 1 to 18, sent as hour:00.
					final NumberPicker picker = new SizedNumberPicker(getContext());
					picker.setMinValue(1);
					picker.setMaxValue(18);
					picker.setValue(device.getDurationHour());
					new AlertDialog.Builder(getContext(), 2131886093).setTitle(2131821504).setView(picker)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "duration", DeviceCommands.timeOfDay(picker.getValue(), 0)).payload);
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
		} else {
			timerSection.setVisibility(View.GONE);
		}

		// Schedules
		schedulesSection = view.findViewById(2131296660);
		schedulesRow = view.findViewById(2131297115);
		schedulesIcon = view.findViewById(2131296781);
		schedulesTitle = view.findViewById(2131298026);
		schedulesText = (TextView) view.findViewById(2131297773);
		scheduleButtonRow = view.findViewById(2131297028);
		scheduleButtonDivider = view.findViewById(2131296533);
		scheduleButtonTitle = view.findViewById(2131297986);
		scheduleButtonIcon = view.findViewById(2131296763);
		// Schedules. Devices with a button action show the schedule button row and divider instead
		// of making the schedules section visible; both rows open TimersActivity.
		if (device.hasSchedules()) {
			if (device.hasButtonAction()) {
				scheduleButtonRow.setVisibility(View.VISIBLE);
				scheduleButtonDivider.setVisibility(View.VISIBLE);
			} else {
				schedulesSection.setVisibility(View.VISIBLE);
			}
			View.OnClickListener openTimers = new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					Intent intent = new Intent(getActivity(), TimersActivity.class);
					intent.putExtra("item", device.toString());
					intent.putExtra("io", client == ((Application_SI) getActivity().getApplication()).getLocalBackend() ? 0 : 1);
					getActivity().startActivity(intent);
				}
			};
			schedulesRow.setOnClickListener(openTimers);
			scheduleButtonRow.setOnClickListener(openTimers);
		} else {
			schedulesSection.setVisibility(View.GONE);
		}

		// Window drive
		driveSection = view.findViewById(2131297060);
		driveHeader = view.findViewById(2131297067);
		driveTitle = (TextView) view.findViewById(2131297736);
		sash1Title = (TextView) view.findViewById(2131297732);
		sash2Title = (TextView) view.findViewById(2131297733);
		openArrow = (TintableImageView) view.findViewById(2131296414);
		closeArrow = (TintableImageView) view.findViewById(2131296413);
		stopArrow = view.findViewById(2131296415);
		positionRow1 = view.findViewById(2131297184);
		positionRow2 = view.findViewById(2131297186);
		positionRow3 = view.findViewById(2131297187);
		positionRow4 = view.findViewById(2131297185);
		positionItem1 = view.findViewById(2131296394);
		positionItem3 = view.findViewById(2131296396);
		positionItem2 = view.findViewById(2131296395);
		positionIcon1 = (TintableImageView) view.findViewById(2131296800);
		positionIcon2 = (TintableImageView) view.findViewById(2131296801);
		positionIcon3 = (TintableImageView) view.findViewById(2131296802);
		driveDivider = view.findViewById(2131297328);
		tiltButton = (Button) view.findViewById(2131296418);
		closeButton = (Button) view.findViewById(2131296412);
		closeAndLockButton = (Button) view.findViewById(2131296417);
		stopButton = (Button) view.findViewById(2131296419);
		stopOverButton = (Button) view.findViewById(2131296420);
		gapVentButton = (Button) view.findViewById(2131296416);
		openButton = (Button) view.findViewById(2131296421);
		openToTurnButton = (Button) view.findViewById(2131296423);
		timerButton = (Button) view.findViewById(2131296422);
		lockControlButton = (Button) view.findViewById(2131296405);
		sashGroup = (RadioGroup) view.findViewById(2131297064);
		durationSection = view.findViewById(2131296657);
		durationRow = view.findViewById(2131297068);
		durationTitle = view.findViewById(2131298008);
		durationText = (TextView) view.findViewById(2131297737);
		stopOverSection = view.findViewById(2131296659);
		stopOverRow = view.findViewById(2131297109);
		stopOverText = (TextView) view.findViewById(2131297767);
		silentSection = view.findViewById(2131297065);
		silentRow = view.findViewById(2131297066);
		silentTitle = view.findViewById(2131298007);
		silentSwitch = (ProgSwitch) view.findViewById(2131297551);
		relaySection = view.findViewById(2131297062);
		relayRow = view.findViewById(2131297063);
		relayTitle = view.findViewById(2131298006);
		relaySwitch = (ProgSwitch) view.findViewById(2131297550);
		// Silent mode. Close and close-and-lock are mutually exclusive and are first picked from
		// the switch state before the device value is applied; the silent listener keeps them in
		// step when the state is later set silently.
		if (device.hasSilentMode()) {
			silentSection.setVisibility(View.VISIBLE);
			closeButton.setVisibility(silentSwitch.isChecked() ? View.VISIBLE : View.GONE);
			closeAndLockButton.setVisibility(silentSwitch.isChecked() ? View.GONE : View.VISIBLE);
			silentSwitch.setSilentChecked(device.isSilentState());
			silentSwitch.setOnSilentCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					closeButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					closeAndLockButton.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
				}
			});
			// User change. It is ignored until initialized; after that it swaps the close buttons
			// and sends silent_state with the two-sash flag, and switching on also shows an
			// information dialog.
			silentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!initialized) {
						return;
					}
					closeButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					closeAndLockButton.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
					if (isChecked) {
						client.sendJson(device, DeviceCommands.setDeviceParam("silent_state", Boolean.TRUE, device.hasTwoSashes()).payload);
						new AlertDialog.Builder(getContext(), 2131886093).setTitle(2131822055)
								.setMessage(2131822054).setPositiveButton(2131821290, null).show();
					} else {
						client.sendJson(device, DeviceCommands.setDeviceParam("silent_state", Boolean.FALSE, device.hasTwoSashes()).payload);
					}
				}
			});
			silentRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					silentSwitch.setChecked(!silentSwitch.isChecked());
				}
			});
		}
		// Relay: the same close-button swap as silent mode, with the user-change handling in
		// onRelayChecked.
		if (device.supportsRelay()) {
			relaySection.setVisibility(View.VISIBLE);
			closeButton.setVisibility(relaySwitch.isChecked() ? View.VISIBLE : View.GONE);
			closeAndLockButton.setVisibility(relaySwitch.isChecked() ? View.GONE : View.VISIBLE);
			relaySwitch.setSilentChecked(device.isRelayOn());
			relaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onRelayChecked(buttonView, isChecked));
			relayRow.setOnClickListener(item -> onRelayRowClicked(item));
		}
		// Motorized drive. Each button is shown by its capability flag, position items only where
		// the device supplies an icon resource other than 0, and the arrows need position support.
		if (device.isMotorized()) {
			driveHeader.setVisibility(View.VISIBLE);
			driveTitle.setVisibility(device.hasLockControl() ? View.GONE : View.VISIBLE);
			sash1Title.setVisibility(View.GONE);
			sash2Title.setVisibility(View.GONE);
			driveSection.setVisibility(View.VISIBLE);
			gapVentButton.setVisibility(device.hasGapVent() ? View.VISIBLE : View.GONE);
			stopOverButton.setVisibility(device.hasStopOver() ? View.VISIBLE : View.GONE);
			positionItem1.setVisibility(ViewUtils.toVisibility(device.getPositionIcon1() != 0));
			positionIcon1.setVisibility(positionItem1.getVisibility());
			positionIcon1.setImageResource(device.getPositionIcon1());
			positionItem2.setVisibility(ViewUtils.toVisibility(device.getPositionIcon2() != 0));
			positionIcon2.setVisibility(positionItem2.getVisibility());
			positionIcon2.setImageResource(device.getPositionIcon2());
			positionItem3.setVisibility(ViewUtils.toVisibility(device.getPositionIcon3() != 0));
			positionIcon3.setVisibility(positionItem3.getVisibility());
			positionIcon3.setImageResource(device.getPositionIcon3());
			closeAndLockButton.setVisibility(device.hasCloseWithoutLock() ? View.VISIBLE : View.GONE);
			stopButton.setVisibility(device.hasStop() ? View.VISIBLE : View.GONE);
			openButton.setVisibility(device.hasOpen() ? View.VISIBLE : View.GONE);
			// Tilt appears only for position-capable devices without an open button; close appears
			// for position-capable devices without open, or for type 10.
			tiltButton.setVisibility(device.supportsPosition() && !device.hasOpen() ? View.VISIBLE : View.GONE);
			closeButton.setVisibility(device.supportsPosition() && (!device.hasOpen() || device.getDeviceType() == 10) ? View.VISIBLE : View.GONE);
			openToTurnButton.setVisibility(device.hasOpenToTurn() ? View.VISIBLE : View.GONE);
			timerButton.setVisibility(device.supportsTimers() ? View.VISIBLE : View.GONE);
			lockControlButton.setVisibility(device.hasLockControl() ? View.VISIBLE : View.GONE);
			durationSection.setVisibility(device.supportsTimers() ? View.VISIBLE : View.GONE);
			openArrow.setEnabled(device.supportsPosition());
			closeArrow.setEnabled(device.supportsPosition());
			stopArrow.setEnabled(device.supportsPosition());
			lockControlButton.setEnabled(device.hasLockControl());
			if (!device.usesAltArrows()) {
				openArrow.setImageResource(2131231023);
				closeArrow.setImageResource(2131231020);
			} else {
				openArrow.setImageResource(2131231025);
				closeArrow.setImageResource(2131231022);
			}
			lockControlButton.setOnClickListener(item -> onLockControlClicked(item));
			tiltButton.setOnClickListener(item -> onTiltClicked(item));
			// Stop-over for "both sashes" (0) is sent for sash 1.
			stopOverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					int sash = selectedSash == 0 ? 1 : selectedSash;
					client.sendJson(device, DeviceCommands.setLockMode("openclose", "STOP_OVER", device.hasTwoSashes(), sash).payload);
				}
			});
			// Type 10 variant 6 switches relais2 on instead of sending a gap-vent command; other
			// devices send GAP_VENT, with sash 0 mapped to 1.
			gapVentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getDeviceType() == 10 && device.getVariant() == 6) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "relais2", Boolean.TRUE).payload);
					} else {
						int sash = selectedSash != 0 ? selectedSash : 1;
						client.sendJson(device, DeviceCommands.setLockMode("openclose", "GAP_VENT", device.hasTwoSashes(), sash).payload);
					}
				}
			});
			// Type 10 relays switch off and systems get a plain CLOSE. Other devices use
			// CLOSE_WO_LOCK when supported, else CLOSE. remote is true when the cloud backend is
			// in use.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getDeviceType() == 10) {
						client.sendJson(device, ((RelayDevice) device).getRelayOffCommand().payload);
						return;
					}
					if (device.isSystem()) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
						return;
					}
					boolean remote = client == ((Application_SI) getActivity().getApplication()).getCloudBackend();
					// For close-without-lock devices, a local "both" selection becomes sash 1,
					// while over the cloud 0 stays. Devices without close-without-lock always send
					// selectedSash.
					int sash = selectedSash == 0 && !remote ? 1 : selectedSash;
					client.sendJson(device, DeviceCommands.setLockMode("openclose", device.hasCloseWithoutLock() ? "CLOSE_WO_LOCK" : "CLOSE", device.hasTwoSashes(),
							!device.hasCloseWithoutLock() ? selectedSash : sash).payload);
					// Both sashes selected locally: close the second sash as well
					if (device.hasTwoSashes() && device.hasCloseWithoutLock() && selectedSash == 0 && !remote) {
						// Example: a local two-sash device with selectedSash 0 sends CLOSE_WO_LOCK
						// for sash 1 above, then for sash 2 here.
						client.sendJson(device, DeviceCommands.setLockMode("openclose", "CLOSE_WO_LOCK", true, 2).payload);
					}
				}
			});
			// Close and lock: a plain CLOSE for systems, otherwise CLOSE for the selected sash, 0
			// included.
			closeAndLockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.isSystem()) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
					} else {
						client.sendJson(device, DeviceCommands.setLockMode("openclose", "CLOSE", device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			// Stop sends stop=true for the selected sash.
			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					client.sendJson(device, DeviceCommands.setLockMode("stop", Boolean.TRUE, device.hasTwoSashes(), selectedSash).payload);
				}
			});
			// Type 10 variant 6 switches its relay on; other devices send OPEN.
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getDeviceType() == 10 && device.getVariant() == 6) {
						client.sendJson(device, ((RelayDevice) device).getRelayOnCommand().payload);
					} else {
						client.sendJson(device, DeviceCommands.setLockMode("openclose", "OPEN", device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			// Type 10 variant 6 switches relais1 off; other devices send OPEN_TO_TURN.
			openToTurnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getDeviceType() == 10 && device.getVariant() == 6) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "relais1", Boolean.FALSE).payload);
					} else {
						client.sendJson(device, DeviceCommands.setLockMode("openclose", "OPEN_TO_TURN", device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			openArrow.setOnClickListener(item -> onOpenArrowClicked(item));
			// Mirrors onOpenArrowClicked. Relays switch off; systems send CLOSE, except variant 2,
			// which sends OPEN; other devices send CLOSE for the selected sash.
			closeArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getDeviceType() == 10) {
						client.sendJson(device, ((RelayDevice) device).getRelayOffCommand().payload);
						return;
					}
					if (device.isSystem()) {
						if (device.getVariant() == 2) {
							client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
						} else {
							client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
						}
						return;
					}
					client.sendJson(device, DeviceCommands.setLockMode("openclose", "CLOSE", device.hasTwoSashes(), selectedSash).payload);
				}
			});
			// System drives take a plain STOP; other devices stop the selected sash.
			stopArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.isSystemDrive()) {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "STOP").payload);
					} else {
						client.sendJson(device, DeviceCommands.setLockMode("stop", Boolean.TRUE, device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			// Toggles the timer against the cached enabled flag and sends the cached duration with
			// it.
			timerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "enabled", !device.isTimerEnabled(), "duration",
							DeviceCommands.timeOfDay(device.getDurationHour(), device.getDurationMinute())).payload);
				}
			});
			// Duration picker with hours 0-17 and minutes 0-59, both shown with two digits. The
			// cached fields are updated before sending, so the timer button sends the new duration
			// next time.
			durationRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					View host = LayoutInflater.from(getContext()).inflate(2131492971, null, false);
					final SizedNumberPicker hourPicker = (SizedNumberPicker) host.findViewById(2131297855);
					final SizedNumberPicker minutePicker = (SizedNumberPicker) host.findViewById(2131297857);
					hourPicker.setMaxValue(17);
					minutePicker.setMaxValue(59);
					NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							return String.format(Locale.getDefault(), "%02d", Integer.valueOf(value));
						}
					};
					minutePicker.setFormatter(formatter);
					hourPicker.setFormatter(formatter);
					hourPicker.setValue(device.getDurationHour());
					minutePicker.setValue(device.getDurationMinute());
					new AlertDialog.Builder(getContext(), 2131886093).setTitle(2131821504).setView(host)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A duration of zero is not allowed
									if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {
										// A duration of 0:00 becomes 0:01.
										minutePicker.setValue(minutePicker.getValue() + 1);
									}
									device.setDurationHour(hourPicker.getValue());
									device.setDurationMinute(minutePicker.getValue());
									client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "duration",
											DeviceCommands.timeOfDay(hourPicker.getValue(), minutePicker.getValue())).payload);
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
			// Stop-over picker from 3 to the device maximum. The formatter appends a 0, so value 3
			// reads "30", while 3 is what gets sent.
			if (device.hasStopOverSetting()) {
				stopOverSection.setVisibility(View.VISIBLE);
				stopOverRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View item) {
						final NumberPicker picker = new SizedNumberPicker(getContext());
						picker.setMaxValue(device.getMaxStopover());
						picker.setMinValue(3);
						// Values are shown in steps of ten
						picker.setFormatter(new NumberPicker.Formatter() {
							@Override
							public String format(int value) {
								return String.format(Locale.getDefault(), "%d0", Integer.valueOf(value));
							}
						});
						picker.setValue(device.getStopover());
						// Blocks focus on the picker's text field so the keyboard does not open.
						picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
						try {
							// Drop the input filter so the formatted values show up correctly
							Field declaredField = NumberPicker.class.getDeclaredField("mInputText");
							// The field is private, so access has to be opened first. Any failure
							// is ignored and the picker keeps its filter.
							declaredField.setAccessible(true);
							((EditText) declaredField.get(picker)).setFilters(new InputFilter[0]);
						} catch (Exception e) {
						}
						new AlertDialog.Builder(getContext(), 2131886093).setTitle(2131822064).setView(picker)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "stopover", picker.getValue()).payload);
									}
								}).setNegativeButton(android.R.string.cancel, null).show();
					}
				});
			} else {
				stopOverSection.setVisibility(View.GONE);
			}
		} else {
			driveSection.setVisibility(View.GONE);
		}

		// Sash selection
		if (device.hasTwoSashes() && device.hasSashSelection()) {
			// Two-sash devices with a selector show the radio group instead of the drive title.
			// The chosen sash updates selectedSash and re-enables the buttons for that sash.
			sashGroup.setVisibility(View.VISIBLE);
			driveTitle.setVisibility(View.GONE);
			sash1Title.setVisibility(View.VISIBLE);
			sash2Title.setVisibility(View.VISIBLE);
			sashGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case 2131297333:
							selectedSash = 1;
							break;
						case 2131297334:
							selectedSash = 2;
							break;
						case 2131297335:
							selectedSash = 0;
							break;
						default:
							break;
					}
					// A state of 0 counts as unknown and disables the related buttons. For "both",
					// a button stays enabled unless both sashes are already in its state. Close
					// compares against 7 for both sashes, and against closedState for a single
					// sash (7 with close-without-lock, else 2).
					boolean sash1Unknown = device.getLockState() == 0;
					boolean sash2Unknown = device.getSecondaryState() == 0;
					boolean anyUnknown = sash1Unknown || sash2Unknown;
					int closedState = !device.hasCloseWithoutLock() ? 2 : 7;
					if (selectedSash == 0) {
						tiltButton.setEnabled((device.getLockState() != 1 || device.getSecondaryState() != 1) && !anyUnknown);
						closeButton.setEnabled((device.getLockState() != 7 || device.getSecondaryState() != 7) && !anyUnknown);
						closeAndLockButton.setEnabled((device.getLockState() != 2 || device.getSecondaryState() != 2) && !anyUnknown);
						stopOverButton.setEnabled(device.getLockState() != 6 && device.getSecondaryState() != 6 && !anyUnknown);
						gapVentButton.setEnabled(device.getLockState() != 5 && device.getSecondaryState() != 5 && !anyUnknown);
						openArrow.setEnabled(device.supportsPosition() && !anyUnknown);
						closeArrow.setEnabled(!anyUnknown);
						stopButton.setEnabled(!anyUnknown);
						timerButton.setEnabled(!anyUnknown);
					} else if (selectedSash == 1) {
						tiltButton.setEnabled(!sash1Unknown && device.getLockState() != 1);
						closeButton.setEnabled(!sash1Unknown && device.getLockState() != closedState);
						closeAndLockButton.setEnabled(!sash1Unknown && device.getLockState() != 2);
						stopOverButton.setEnabled(!sash1Unknown && device.getLockState() != 6);
						gapVentButton.setEnabled(!sash1Unknown && device.getLockState() != 5);
						openArrow.setEnabled(device.supportsPosition() && !sash1Unknown && device.getLockState() != 1);
						closeArrow.setEnabled(device.supportsPosition() && !sash1Unknown && device.getLockState() != 2);
					} else if (selectedSash == 2) {
						tiltButton.setEnabled(!sash2Unknown && device.getSecondaryState() != 1);
						closeButton.setEnabled(!sash2Unknown && device.getSecondaryState() != closedState);
						closeAndLockButton.setEnabled(!sash2Unknown && device.getSecondaryState() != 2);
						// The second sash has no stop-over or gap vent.
						stopOverButton.setEnabled(false);
						gapVentButton.setEnabled(false);
						openArrow.setEnabled(device.supportsPosition() && !sash2Unknown && device.getSecondaryState() != 1);
						closeArrow.setEnabled(device.supportsPosition() && !sash2Unknown && device.getSecondaryState() != 2);
					}
					// The open, open-to-turn and lock buttons follow there with the same sash
					// rules.
					updateControlButtons();
				}
			});
		} else {
			// Without a selector, two-sash devices address sash 1; single-sash devices keep 0.
			if (device.hasTwoSashes()) {
				selectedSash = 1;
			}
			sashGroup.setVisibility(View.GONE);
		}

		// Impulse
		impulseSection = view.findViewById(2131297056);
		impulseRow = view.findViewById(2131297057);
		impulseSwitch = (ProgSwitch) view.findViewById(2131297548);
		impulseDurationRow = view.findViewById(2131297058);
		impulseDurationText = (TextView) view.findViewById(2131297730);
		// Impulse. A row click toggles the switch; the switch sends impulse, and systems reread
		// their parameters 500 ms later.
		if (device.hasImpulse()) {
			impulseSection.setVisibility(View.VISIBLE);
			impulseRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					impulseSwitch.toggle();
				}
			});

			impulseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "impulse", isChecked).payload);
					if (device.isSystem()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								client.sendCommand(device, "getDeviceParams");
							}
						}, 500);
					}
				}
			});

			// Impulse duration in seconds, split into hours, minutes and seconds: 3725 s shows 1,
			// 02, 05. The hour picker has no formatter, so it shows hours without a leading zero.
			impulseDurationRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					View host = LayoutInflater.from(getContext()).inflate(2131492970, null, false);

					final NumberPicker hourPicker = (NumberPicker) host.findViewById(2131297854);
					final NumberPicker minutePicker = (NumberPicker) host.findViewById(2131297856);
					final NumberPicker secondsPicker = (NumberPicker) host.findViewById(2131297858);

					hourPicker.setMaxValue(23);
					minutePicker.setMaxValue(59);
					secondsPicker.setMaxValue(59);

					NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
						@Override
						public String format(int value) {
							return String.format(Locale.getDefault(), "%02d", Integer.valueOf(value));
						}
					};
					minutePicker.setFormatter(formatter);
					secondsPicker.setFormatter(formatter);

					// Integer division already truncates, so the floor call changes nothing.
					hourPicker.setValue((int) Math.floor(device.getImpulseDuration() / 3600));
					minutePicker.setValue((int) Math.floor(device.getImpulseDuration() % 3600 / 60));
					secondsPicker.setValue(device.getImpulseDuration() % 60);

					new AlertDialog.Builder(getContext(), 2131886093)
							.setTitle(2131822089)
							.setView(host)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Converted back to seconds: 0 h 1 m 30 s gives 90; zero
									// becomes one second below.
									int duration = hourPicker.getValue() * 3600 + minutePicker.getValue() * 60 + secondsPicker.getValue();
									// A duration of zero is not allowed
									if (duration == 0) {
										duration = 1;
									}

									client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "impulseduration", duration).payload);
									if (device.isSystem()) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												client.sendCommand(device, "getDeviceParams");
											}
										}, 500);
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				}
			});
		} else {
			impulseSection.setVisibility(View.GONE);
		}

		// Day / night mode
		dayModeSection = view.findViewById(2131296656);
		dayModeRow = view.findViewById(2131297061);
		dayModeSwitch = (ProgSwitch) view.findViewById(2131297549);
		dayIcon = view.findViewById(2131296771);
		nightIcon = view.findViewById(2131296772);
		dayLabel = view.findViewById(2131297734);
		nightLabel = view.findViewById(2131297735);
		// Day/night. Checked dims the day icon and label to 0.6 and shows night at full opacity.
		// The value sent is the inverse of the switch: daymode for systems, relais2 otherwise, and
		// systems reread after 500 ms.
		if (device.hasDayMode()) {
			dayModeSection.setVisibility(View.VISIBLE);
			dayModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					dayModeSwitch.toggle();
				}
			});
			dayModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						dayIcon.setAlpha(0.6F);
						dayLabel.setAlpha(0.6F);
						nightIcon.setAlpha(1.0F);
						nightLabel.setAlpha(1.0F);
					} else {
						dayIcon.setAlpha(1.0F);
						dayLabel.setAlpha(1.0F);
						nightIcon.setAlpha(0.6F);
						nightLabel.setAlpha(0.6F);
					}
					// The key depends on the device kind, and the value is !isChecked.
					String key = device.isSystem() ? "daymode" : "relais2";
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", key, !isChecked).payload);
					if (device.isSystem()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								client.sendCommand(device, "getDeviceParams");
							}
						}, 500);
					}
				}
			});
			// Silent updates change only the opacity and send nothing.
			dayModeSwitch.setOnSilentCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						dayIcon.setAlpha(0.6F);
						dayLabel.setAlpha(0.6F);
						nightIcon.setAlpha(1.0F);
						nightLabel.setAlpha(1.0F);
					} else {
						dayIcon.setAlpha(1.0F);
						dayLabel.setAlpha(1.0F);
						nightIcon.setAlpha(0.6F);
						nightLabel.setAlpha(0.6F);
					}
				}
			});
		} else {
			dayModeSection.setVisibility(View.GONE);
		}

		// Lock status
		lockStatusSection = view.findViewById(2131297170);
		lockStatusText = (TextView) view.findViewById(2131297833);
		lockStatusIcon = (TintableImageView) view.findViewById(2131296799);
		lockToggleIcon = (TintableImageView) view.findViewById(2131296803);
		// Lock status is shown only where supported; the lock event refreshes it.
		if (device.hasLockStatus()) {
			lockStatusSection.setVisibility(View.VISIBLE);
			updateLockStatus();
		}

		// Handles
		handlesIcon = view.findViewById(2131296769);
		handlesIcon2 = view.findViewById(2131296770);
		handlesSection = view.findViewById(2131297051);
		unlockAllButton = view.findViewById(2131296409);
		lockAllButton = view.findViewById(2131296407);
		loadConfigButton = view.findViewById(2131296406);
		saveConfigButton = view.findViewById(2131296408);
		// The handle buttons get their listeners even when the section stays hidden.
		if (device.hasHandles()) {
			handlesSection.setVisibility(View.VISIBLE);
		}
		// setAllHandles with locked false or true acts on every handle at once.
		unlockAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.sendJson(device, DeviceCommands.paramCommand("setAllHandles", "locked", Boolean.FALSE).payload);
			}
		});
		lockAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.sendJson(device, DeviceCommands.paramCommand("setAllHandles", "locked", Boolean.TRUE).payload);
			}
		});
		// Loading the last configuration needs no confirmation; saving asks first.
		loadConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.sendCommand(device, "loadLastConfiguration");
			}
		});
		saveConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				new AlertDialog.Builder(getActivity(), 2131886093).setTitle(2131821178).setMessage(2131821177)
						.setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								client.sendCommand(device, "saveCurrentConfiguration");
							}
						}).setNegativeButton(2131821288, null).show();
			}
		});

		// Lock
		lockSection = view.findViewById(2131297050);
		unlockDeviceButton = view.findViewById(2131296411);
		lockDeviceButton = view.findViewById(2131296410);
		// Lock. The toggle icon sends the inverse of the cached lock state, and each of the two
		// buttons is enabled only when it would change the state.
		if (device.hasLock()) {
			lockSection.setVisibility(View.VISIBLE);
			lockToggleIcon.setClickable(true);
			lockToggleIcon.setFocusable(true);
			lockToggleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "locked", !device.isLocked()).payload);
				}
			});
			lockDeviceButton.setEnabled(!device.isLocked());
			unlockDeviceButton.setEnabled(device.isLocked());
		}
		unlockDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "locked", Boolean.FALSE).payload);
			}
		});
		lockDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "locked", Boolean.TRUE).payload);
			}
		});

		// Button action
		buttonActionSection = view.findViewById(2131296648);
		buttonActionRow = view.findViewById(2131297027);
		buttonActionTitle = view.findViewById(2131297985);
		buttonActionSpinner = (Spinner) view.findViewById(2131297459);
		// Button action. The selection is set from the device, then updateButtonAction records it
		// in pollCount, so the first selection callback sends nothing.
		if (device.hasButtonAction()) {
			String[] options = getResources().getStringArray(2130903079);
			List<String> optionsList = new ArrayList<>(Arrays.asList(options));
			HighlightAdapter adapter = new HighlightAdapter(getContext(), 2131493059, optionsList);
			buttonActionSpinner.setAdapter(adapter);
			buttonActionSection.setVisibility(View.VISIBLE);
			buttonActionSpinner.setSelection(device.getButtonAction());
			updateButtonAction();
		}

		buttonActionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				buttonActionSpinner.performClick();
			}
		});

		buttonActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View item, int position, long id) {
				// Sends only a changed action and records it.
				if (pollCount != position) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "button_action", position).payload);
					pollCount = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Handle
		handleSection = view.findViewById(2131297036);
		handleIcon = (ImageView) view.findViewById(2131296762);
		handleText = (TextView) view.findViewById(2131297715);
		handleDetailRow = view.findViewById(2131297099);
		handleDetailDivider = view.findViewById(2131296553);
		handleDetailIcon = (ImageView) view.findViewById(2131296779);
		handleDetailText = (TextView) view.findViewById(2131297757);
		handleModeDivider = view.findViewById(2131296537);
		handleModeRow = view.findViewById(2131297059);
		handleModeText = (TextView) view.findViewById(2131297731);
		// Handle info, with the detail and mode rows only where supported.
		if (device.hasHandleInfo()) {
			handleSection.setVisibility(View.VISIBLE);
			updateHandle();
			if (device.hasHandleDetails()) {
				handleDetailRow.setVisibility(View.VISIBLE);
				handleDetailDivider.setVisibility(View.VISIBLE);
				updateHandleDetails();
			}
			if (device.hasHandleMode()) {
				handleModeRow.setVisibility(View.VISIBLE);
				handleModeDivider.setVisibility(View.VISIBLE);
				updateHandleMode();
			}
		}

		// Handle LED
		handleLedSection = view.findViewById(2131297052);
		handleLedRow = view.findViewById(2131297054);
		handleLedSwitch = (ProgSwitch) view.findViewById(2131297547);
		colorSchemeRow = view.findViewById(2131297053);
		colorSchemeTitle = view.findViewById(2131298000);
		colorSchemeSpinner = (Spinner) view.findViewById(2131297463);
		// Handle LED. The colour-scheme controls are enabled from the LED state at creation.
		if (device.hasHandleLed()) {
			String[] options = getResources().getStringArray(2130903081);
			List<String> optionsList = new ArrayList<>(Arrays.asList(options));
			HighlightAdapter adapter = new HighlightAdapter(getContext(), 2131493059, optionsList);
			colorSchemeSpinner.setAdapter(adapter);
			handleLedSection.setVisibility(View.VISIBLE);
			colorSchemeRow.setEnabled(device.isHandleLed());
			colorSchemeTitle.setEnabled(device.isHandleLed());
			colorSchemeSpinner.setEnabled(device.isHandleLed());
			handleLedSwitch.setSilentChecked(device.isHandleLed());
			colorSchemeSpinner.setSelection(device.getColorScheme());
		}
		handleLedRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				handleLedSwitch.toggle();
			}
		});
		colorSchemeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				colorSchemeSpinner.performClick();
			}
		});
		handleLedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "handle_led", isChecked).payload);
			}
		});
		// Every selection callback sends colorscheme; there is no last-value check here, unlike
		// the button-action spinner.
		colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View item, int position, long id) {
				client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "colorscheme", position).payload);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		alarmInfoSection = view.findViewById(2131297023);
		alarmInfoIcon = view.findViewById(2131296760);
		alarmInfoTitle = (TextView) view.findViewById(2131297980);
		alarmInfoText = (TextView) view.findViewById(2131297714);
		// The alarm info block is tied to the external-device-details flag.
		if (device.hasExternalDeviceDetails()) {
			alarmInfoSection.setVisibility(View.VISIBLE);
		}

		// Window alerts
		windowAlertsSection = view.findViewById(2131296658);
		windowAlertsRow = view.findViewById(2131297096);
		windowAlertsCountText = (TextView) view.findViewById(2131298017);
		windowAlertsLastText = (TextView) view.findViewById(2131297754);
		// Window alerts. A click lists every alert date, one per line with the trailing newline
		// removed, and offers a reset; the row is disabled when there are no alerts.
		if (device.hasWindowAlerts()) {
			windowAlertsSection.setVisibility(View.VISIBLE);
			windowAlertsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getAlerts() != null && !device.getAlerts().isEmpty()) {
						StringBuilder builder = new StringBuilder(32);
						for (Date date : (List<Date>) device.getAlerts()) {
							builder.append(DateUtils.formatDateTime(getContext(), date.getTime(), 131093));
							builder.append('\n');
						}
						builder.deleteCharAt(builder.length() - 1);
						new AlertDialog.Builder(getContext()).setTitle(2131821395).setMessage(builder.toString())
								.setPositiveButton(android.R.string.ok, null).setNeutralButton(2131821443, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										client.sendCommand(device, "resetWindowAlerts");
									}
								}).show();
					}
				}
			});
			// Counts all alerts, 0 when the list is null; the second text shows the list's first
			// entry.
			windowAlertsCountText.setText(getString(2131821396, Integer.valueOf(device.getAlerts() != null ? device.getAlerts().size() : 0)));
			windowAlertsLastText.setText(device.getAlerts() != null && !device.getAlerts().isEmpty()
					? DateUtils.formatDateTime(getContext(), ((Date) device.getAlerts().get(0)).getTime(), 131093) : null);
			if (device.getAlerts() == null || device.getAlerts().isEmpty()) {
				windowAlertsCountText.setEnabled(false);
				windowAlertsLastText.setEnabled(false);
				windowAlertsRow.setEnabled(false);
			}
		}

		// Alarm
		alarmSection = view.findViewById(2131297022);
		alarmToneRow = view.findViewById(2131297025);
		alarmToneSwitch = (ProgSwitch) view.findViewById(2131297543);
		alarmLockRow = view.findViewById(2131297024);
		alarmLockTitle = view.findViewById(2131297981);
		alarmLockSwitch = (ProgSwitch) view.findViewById(2131297542);
		alarmDivider = view.findViewById(2131296531);
		// Alarm tone sends at once, while switching alarm lock on needs confirmation first.
		if (device.hasAlarm()) {
			alarmSection.setVisibility(View.VISIBLE);
			alarmToneRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					alarmToneSwitch.toggle();
				}
			});
			alarmToneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "alarm_tone", isChecked).payload);
				}
			});
			alarmLockRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					alarmLockSwitch.toggle();
				}
			});
			alarmLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The negative button or a cancel puts the switch back silently, so nothing is
					// sent.
					if (isChecked) {
						Dialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
								.setTitle(2131821172).setMessage(2131821171).setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "alarm_lock", Boolean.TRUE).payload);
									}
								}).setNegativeButton(2131821288, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										alarmLockSwitch.setSilentChecked(false);
									}
								}).create();
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								alarmLockSwitch.setSilentChecked(false);
							}
						});
						dialog.show();
					} else {
						client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "alarm_lock", Boolean.FALSE).payload);
					}
				}
			});
		}
		// Enables the all-handles buttons only when windows are known.
		if (device.hasHandles()) {
			updateHandles();
		}

		// Remote access
		remoteRow = view.findViewById(2131297097);
		remoteIcon = view.findViewById(2131296778);
		remoteTitle = view.findViewById(2131298018);
		remoteSwitch = (ProgSwitch) view.findViewById(2131297554);
		// && binds tighter than ||, so the row is hidden for plain systems (not a drive and not a
		// percent-fan device) and for any device without remote access support.
		remoteRow.setVisibility(device.isSystem() && !device.isSystemDrive() && !device.isPercentFanDevice() && !device.isPercentFanSystem() || !device.supportsRemoteAccess() ? View.GONE : View.VISIBLE);
		// Only an admin connection or a user with remote access enabled can use the row.
		remoteRow.setEnabled(canSwitchRemote());
		remoteIcon.setEnabled(canSwitchRemote());
		remoteTitle.setEnabled(canSwitchRemote());
		remoteSwitch.setEnabled(canSwitchRemote());
		remoteSwitch.setSilentChecked(device.isRemoteActive());
		remoteRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				remoteSwitch.toggle();
			}
		});
		// Switching on asks for a password. Switching off asks for confirmation first when a
		// remote password is stored, otherwise it disables at once.
		remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					final View enableDialog = LayoutInflater.from(getContext()).inflate(2131492968, null);
					final EditText editText = (EditText) enableDialog.findViewById(2131296814);
					Dialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
							.setTitle(2131822041)
							.setView(enableDialog)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									final String password = editText.getText().toString();
									// The certificate is generated on the executor and stored
									// under the app's files directory by serial. With a
									// certificate, setRemoteActive goes out with the password and
									// certificate, and the request id is queued so onUpdate can
									// store the new state. When generation returns null, nothing
									// is sent.
									executor.execute(new Runnable() {
										@Override
										public void run() {
											String certificate = NativeSI.generateCertificate(getContext().getFilesDir().getAbsolutePath() + File.separatorChar + device.getSerial(), device.getSerial());
											if (certificate != null) {
												int requestId = client.sendJson(device, DeviceCommands.paramCommand("setRemoteActive",
														"enabled", Boolean.TRUE,
														"pw", password,
														"cert", certificate).payload);
												deviceActionQueue = new Pair<>(requestId, Boolean.TRUE);
											}
										}
									});
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// Cancel and back both revert the switch silently.
									remoteSwitch.setSilentChecked(false);
								}
							})
							.create();
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							remoteSwitch.setSilentChecked(false);
						}
					});
					dialog.show();
					editText.requestFocus();
				} else if (device.getRemotePassword() != null) {
					new AlertDialog.Builder(getContext(), 2131886093)
							.setTitle(2131821225)
							.setMessage(2131821224)
							.setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// The disable request carries the current certificate. After
									// it, the local certificate is deleted on the executor and the
									// device is refreshed after one second.
									int requestId = client.sendJson(device, DeviceCommands.paramCommand("setRemoteActive",
											"enabled", Boolean.FALSE,
											"cert", device.getCertificate()).payload);
									deviceActionQueue = new Pair<>(requestId, Boolean.FALSE);

									executor.execute(new Runnable() {
										@Override
										public void run() {
											DeviceListAdapter.deleteCertificate(getContext(), device);
										}
									});
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											client.refreshDevice(device);
										}
									}, 1000);
								}
							})
							.setNegativeButton(2131821288, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// Declining keeps remote access on: the switch is set back
									// silently.
									remoteSwitch.setSilentChecked(true);
								}
							})
							.show();
				} else {
					// With no stored password the switch disables without asking, using the same
					// queued request and certificate deletion but no delayed refresh.
					int requestId = client.sendJson(device, DeviceCommands.paramCommand("setRemoteActive",
							"enabled", Boolean.FALSE,
							"cert", device.getCertificate()).payload);
					deviceActionQueue = new Pair<>(requestId, Boolean.FALSE);

					executor.execute(new Runnable() {
						@Override
						public void run() {
							DeviceListAdapter.deleteCertificate(getContext(), device);
						}
					});
				}
			}
		});

		// Messages and filter
		messagesRow = view.findViewById(2131297117);
		messagesIcon = view.findViewById(2131296782);
		messagesTitle = (TextView) view.findViewById(2131298027);
		messagesText = (TextView) view.findViewById(2131297782);
		filterActions = view.findViewById(2131297118);
		filterShopButton = (Button) view.findViewById(2131296424);
		filterResetButton = (Button) view.findViewById(2131296425);
		// Messages. Only the first three items are considered. Code 1 marks the filter and shows
		// the filter buttons instead of text; codes from 500000 up are described by
		// Device.describeStatus, the rest by a message resource. Each line ends with a newline.
		if (device.getItems().size() > 0) {
			messagesRow.setEnabled(true);
			messagesIcon.setEnabled(true);
			messagesTitle.setEnabled(true);
			messagesText.setEnabled(true);
			messagesText.setVisibility(View.VISIBLE);
			String text = "";
			boolean filterDue = false;
			// Show at most three messages; code 1 is the filter change
			for (int i = 0; i < 3 && i < device.getItems().size(); i++) {
				if (((Integer) device.getItems().get(i)).intValue() == 1) {
					filterDue = true;
				} else if (((Integer) device.getItems().get(i)).intValue() >= 500000) {
					text = text + Device.describeStatus(getContext(), device, (Integer) device.getItems().get(i)) + "\n";
				} else {
					text = text + getString(Device.getMessageResId(((Integer) device.getItems().get(i)).intValue())) + "\n";
				}
			}
			messagesText.setText(text);
			if (filterDue) {
				filterActions.setVisibility(View.VISIBLE);
			} else {
				filterActions.setVisibility(View.GONE);
			}
		} else {
			messagesRow.setEnabled(false);
			messagesIcon.setEnabled(false);
			messagesTitle.setEnabled(false);
			messagesText.setEnabled(false);
			messagesText.setVisibility(View.GONE);
			filterActions.setVisibility(View.GONE);
			messagesText.setText(null);
		}
		// The title counts all items, not just the three shown.
		messagesTitle.setText(getString(2131822177, Integer.valueOf(device.getItems().size())));
		filterShopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				// Type 8 variant 1 uses a second shop address resource.
				String url = getString(2131821871);
				String target = device.getDeviceType() == 8 && device.getVariant() == 1 ? getString(2131821872) : url;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(target));
				startActivity(intent);
			}
		});
		filterResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				new AlertDialog.Builder(listener.getHostContext(), 2131886093).setTitle(2131821191).setMessage(2131821190)
						.setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								client.sendCommand(device, "resetFilterRemainingTerm");
							}
						}).setNegativeButton(2131821288, null).show();
			}
		});

		deviceInfoRow = view.findViewById(2131297086);
		deviceInfoIcon = view.findViewById(2131296775);
		deviceInfoTitle = view.findViewById(2131298009);
		// The info row is for non-system devices; systems show the system divider instead.
		deviceInfoRow.setVisibility(ViewUtils.toVisibility(!device.isSystem()));
		deviceInfoRow.setOnClickListener(item -> onSettingsClicked(item));

		// Captured for the lambdas below, which compare client with its local backend.
		final Application_SI application = (Application_SI) getActivity().getApplication();
		acsUserSettingsRow = view.findViewById(2131297004);
		acsUserSettingsRow.setVisibility(ViewUtils.toVisibility(device.hasAcsUserSettings()));
		acsUserSettingsIcon = view.findViewById(2131296749);
		acsUserSettingsTitle = view.findViewById(2131297962);
		acsUserSettingsRow.setOnClickListener(item -> onAcsUserSettingsClicked(application, item));
		systemDivider = view.findViewById(2131296970);
		systemDivider.setVisibility(ViewUtils.toVisibility(device.isSystem()));
		userManagementRow = view.findViewById(2131296997);
		userManagementDivider = view.findViewById(2131296585);
		// Called as soon as the row and divider are found; onSubDeviceReported calls it again
		// later.
		refreshUserManagementRow();
		userManagementIcon = view.findViewById(2131296747);
		userManagementTitle = view.findViewById(2131297955);
		userManagementRow.setOnClickListener(item -> onUserManagementClicked(application, item));
		acsDeviceManagementRow = view.findViewById(2131296895);
		acsDeviceManagementRow.setVisibility(ViewUtils.toVisibility(device.hasAcsDeviceManagement()));
		view.findViewById(2131296538).setVisibility(ViewUtils.toVisibility(device.hasAcsDeviceManagement()));
		acsDeviceManagementIcon = view.findViewById(2131296708);
		acsDeviceManagementTitle = view.findViewById(2131297891);
		acsDeviceManagementRow.setOnClickListener(item -> onAcsDeviceManagementClicked(application, item));
		sysInfoRow = view.findViewById(2131296852);
		sysInfoRow.setVisibility(ViewUtils.toVisibility(device.hasSysInfo()));
		view.findViewById(2131296530).setVisibility(ViewUtils.toVisibility(device.hasSysInfo()));
		sysInfoIcon = view.findViewById(2131296691);
		sysInfoTitle = view.findViewById(2131297862);
		sysInfoRow.setOnClickListener(item -> openSysInfo(application, item));
		advSysSettingsRow = view.findViewById(2131296971);
		advSysSettingsRow.setVisibility(ViewUtils.toVisibility(device.hasAdvSysSettings()));
		advSysSettingsIcon = view.findViewById(2131296739);
		advSysSettingsTitle = view.findViewById(2131297940);
		advSysSettingsRow.setOnClickListener(item -> openAdvSysSettings(application, item));

		// ZKS warnings are shown once per device
		if (device.getDeviceType() == 7) {
			// Devices older than the given firmware get the update warning, newer ones the remote
			// warning. Each warning appears until the user picks its acknowledging (negative)
			// button, which records the serial.
			SharedPreferences sharedPreferences = getContext().getSharedPreferences("ZksWarningSet", Context.MODE_PRIVATE);
			HashSet<String> defaultSet = new HashSet<>();
			if (device.isFirmwareBefore("1.8.128.99")) {
				if (!sharedPreferences.getStringSet("ZksWarningUpdate", defaultSet).contains(device.getSerial())) {
					showZksUpdateWarning();
				}
			} else if (!sharedPreferences.getStringSet("ZksWarningRemote", defaultSet).contains(device.getSerial())) {
				showZksRemoteWarning();
			}
		}

		// On first creation of an unauthorized device a login starts. With a stored user name and
		// password the request goes out at once; otherwise a credentials dialog opens. Restored
		// instances skip this.
		if (!device.getConnection().authorized && savedInstanceState == null) {
			String user = device.getUsername();
			String password = device.getPassword();
			if (user != null && password != null && !user.isEmpty() && !password.isEmpty()) {
				client.sendRequest(device, device.getPassword(), device.getUsername());
			} else {
				// Plain systems and gateways get the system login with its user name field; the
				// stored user name is filled in either way.
				boolean systemLogin = device.isSystem() && !device.isSystemDrive() && !device.isPercentFanDevice() && !device.isPercentFanSystem() || device.isGateway();
				CredentialsDialogFragment loginDialog = CredentialsDialogFragment.newInstance(false, device.getUsername(), systemLogin);
				// Listeners are registered only after a successful dialog. remember stores the
				// password in the settings store, and cancelling calls onDone.
				loginDialog.setListener(new CredentialsDialogFragment.CredentialsListener() {
					@Override
					public void onSubmit(boolean success, String loginPassword, boolean remember, String loginUser) {
						if (success) {
							client.addChangeListener(DeviceSettingsFragment.this);
							client.addEventListener(DeviceSettingsFragment.this);
							device.setUsername(loginUser);
							if (remember) {
								device.setPassword(loginPassword);
								SettingsStore store = ((Application_SI) getActivity().getApplication()).getSettingsStore();
								store.updateDevice(device);
								store.save();
							}
							client.sendRequest(device, loginPassword, loginUser);
						} else {
							listener.onDone();
						}
					}
				});
				loginDialog.show(getActivity().getSupportFragmentManager(), "login_u");
			}
		} else {
			// Already authorized, or restored: register, notify the host and start polling.
			client.addChangeListener(this);
			client.addEventListener(this);
			listener.onItemSelected2(device);
			client.startPolling(device);
			// The setup hint needs setup state 1 and either a pending setup or a device that is
			// neither a gateway nor a plain system.
			if (device.getSetupState() == 1 && (!device.isGateway() && (!device.isSystem() || device.isSystemDrive() || device.isPercentFanDevice() || device.isPercentFanSystem()) || device.hasPendingSetup())) {
				showSetupHint();
			}
		}
		// Reached whether or not a login is still pending.
		listener.onItemChanged(device);
		return view;
	}

    /**
     * Chooses the backend and the device from the arguments before the view exists. io 0 and 1
     * pick the local and cloud backends; 2 and 3 wrap one of them in a DeviceDelegate, with 2
     * preferring local and falling back to cloud when local is null. Without io, client stays
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must implement Host.
        listener = (Host) getActivity();

        if (getArguments().containsKey("io")) {
            switch (getArguments().getInt("io")) {
                case 0: client = ((Application_SI) getActivity().getApplication()).getLocalBackend();
                    listener.setBusy(true);
                    break;
                case 1: client = ((Application_SI) getActivity().getApplication()).getCloudBackend();
                    listener.setBusy(true);
                    break;
                case 2:
                case 3:

                    // The parent device is resolved through the chosen backend before the delegate
                    // is built.
                    DeviceManager back = null;
                    if (getArguments().getInt("io") == 2) back = ((Application_SI) getActivity().getApplication()).getLocalBackend();
                    if (back == null) back = ((Application_SI) getActivity().getApplication()).getCloudBackend();
                    DeviceChain parent = null;
                    // Parent stays null when the "parent" argument is missing or does not parse to
                    // a DeviceChain, and DeviceDelegate receives that null.
                    if (getArguments().containsKey("parent")) {
                        Device p = Device.fromJson(getContext(), getArguments().getString("parent"));
                        if (p instanceof DeviceChain) {
                            parent = (DeviceChain) back.getDevice(p);
                        }
                    }
                    client = new DeviceDelegate((Application_SI) getActivity().getApplication(), parent, back);
                    break;
            }
        }

        // The executor and handler exist before onCreateView's listeners use them; onResume
        // recreates the executor after onPause has shut it down.
        executor = Executors.newSingleThreadScheduledExecutor();
        handler = new Handler(Looper.getMainLooper());
        timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        // The parsed device is replaced by the instance client.getDevice returns for it.
        if (getArguments().containsKey("item")) {
            Device item = Device.fromJson(getContext(), getArguments().getString("item"));
            device = client.getDevice(item);
        }

        // Cleared again here; onResume sets it to true.
        initialized = false;
    }

    /**
     * Credential dialog for actions that need another login. The third dialog argument is true for
     * local-only devices without a cloud link, pending setup or busy state, or for devices that
     * require Wi-Fi login. On success the event and update listeners are registered, onSuccess is
     * kept in pendingAction and the request id in loginId, which the login event checks.
     */
    public void login(final Runnable onSuccess) {
        boolean useLocal = device.isLocalOnly() && !device.hasCloudLink() && !device.hasPendingSetup()
                && !device.isBusy() || device.requiresWifiLogin();
        CredentialsDialogFragment dlg = CredentialsDialogFragment.newInstance(true,
                device.getUsername(), useLocal);
        dlg.setListener(new CredentialsDialogFragment.CredentialsListener() {
            @Override
            public void onSubmit(boolean io, String username, boolean isHashed, String password) {
                if (io) {
                    client.addEventListener(DeviceSettingsFragment.this);
                    client.addUpdateListener(DeviceSettingsFragment.this);
                    pendingAction = onSuccess;
                    loginId = client.sendRequest(device, username, password);
                }
            }
        });
        dlg.show(getActivity().getSupportFragmentManager(), "login_a");
    }

    /**
     * Sends the activation request the device builds for the given state.
     */
    public void applyState(boolean enabled) {
        client.sendJson(device, device.buildActiveRequest(enabled));
    }

    /**
     * Auto-upgrade prompt, posted to the main thread and shown at most once per fragment.
     * Confirming goes to onAutoUpgradeConfirmed; declining shows a second prompt 150 ms later
     * whose positive button confirms as well.
     */
    public void showConfirmation() {
        DialogInterface.OnClickListener confirmListener = (dialog, which) -> onAutoUpgradeConfirmed(dialog, which);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            private void showFollowUpDialog(DialogInterface.OnClickListener confirm) {
                new AlertDialog.Builder(listener.getHostContext(), 2131886093).setTitle(2131821990).setMessage(2131821239)
                        .setPositiveButton(2131821303, confirm).setNegativeButton(2131821288, null).show();
            }

            // Declining the first prompt shows a second one shortly after.
            private void onDeclineClick(DialogInterface.OnClickListener confirm, DialogInterface dialog, int which) {
                handler.postDelayed(() -> showFollowUpDialog(confirm), 150L);
            }

            @Override
            public void run() {
                if (!dialogShown) {
                    new AlertDialog.Builder(listener.getHostContext(), 2131886093).setTitle(2131821240).setMessage(2131821238)
                            .setPositiveButton(2131821303, confirmListener)
                            .setNegativeButton(2131821288, (dialog, which) -> onDeclineClick(confirmListener, dialog, which))
                            .show();
                    dialogShown = true;
                }
            }
        });
    }

    /**
     * Firmware failure dialog on the main thread. true (fw_il_fail) and false (fw_dl_fail) choose
     * between two messages, both naming the type and serial. Any exception while building the
     * dialog is swallowed.
     */
    public void showError(final boolean io) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(getContext(), 2131886093)
                            .setTitle(2131821242)
                            .setMessage(getString(io ? 2131821243 : 2131821241,
                                    device.getTypeName(), device.getSerial()))
                            .setPositiveButton(android.R.string.ok, null).show();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }



    /**
     * Drops the UI updates still posted to handler, so none runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Removes the change and event listeners; a delegate backend is unregistered as well.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        client.removeChangeListener(this);
        client.removeEventListener(this);
        if (client instanceof DeviceDelegate)
            ((DeviceDelegate) client).unregister();

    }

    /**
     * Stops listening while paused and shuts the executor down. Under the executor's default
     * policy the repeating seek-bar task stops, while already delayed tasks still run, and new
     * submissions are refused until onResume replaces the executor.
     */
    @Override
    public void onPause() {
        super.onPause();
        client.removeChangeListener(this);
        client.removeEventListener(this);
        client.removeUpdateListener(this);
        if (client instanceof DeviceDelegate)
            ((DeviceDelegate) client).unregister();
        executor.shutdown();

    }


    /**
     * Registers again, recreates the executor if needed and, for a connected device, starts
     * polling and sends the first requests.
     */
    @Override
    public void onResume() {
        super.onResume();
        client.addChangeListener(this);
        client.addEventListener(this);
        client.addUpdateListener(this);
        if (client instanceof DeviceDelegate)
            ((DeviceDelegate) client).register();

        if (executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadScheduledExecutor();

        if (device.getConnection().connected) {
            client.startPolling(device);
            client.scheduleStateRequest(device);
            Handler target;
            Runnable request;
            // Pick the first requests depending on the device's account state: an admin session on
            // an access-control system (logged in from the list) asks for its bus and users.
            if (device.hasUserAccount() && (!device.getConnection().adminAccess || device.isAccessControl()) && !device.isOwner() && !device.isInstaller()) {
                // Admin sessions load the ACS device ids first, then the user list: getMultiUsers
                // in user mode 1, else getUserIds.
                if (device.getConnection().adminAccess) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            client.sendCommand(device, "getAcsDeviceIds");
                        }
                    });
                    target = handler;
                    request = new Runnable() {
                        @Override
                        public void run() {

                            if (device.getUserMode() == 1)
                                client.sendCommand(device, "getMultiUsers");
                            else
                                client.sendCommand(device, "getUserIds");
                        }
                    };
                } else {
                    // Non-admin users ask for their own user record.
                    target = new Handler(Looper.getMainLooper());
                    request = new Runnable() {
                        @Override
                        public void run() {
                            client.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", device.getUserId()).payload);
                        }
                    };
                }
            } else {
                // Every other device starts with getDeviceDetails.
                target = new Handler(Looper.getMainLooper());
                request = new Runnable() {
                    @Override
                    public void run() {
                        client.sendCommand(device, "getDeviceDetails");
                    }
                };
            }
            // The chosen first request is posted to the main thread.
            target.post(request);

            // Without a user account or remote reachability, the stored certificate is deleted and
            // the remote controls are disabled and unchecked.
            if (!device.hasUserAccount() && !device.isRemoteAccessible()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceListAdapter.deleteCertificate(getContext(), device);
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lockButton.setEnabled(false);
                        remoteRowFrame3.setEnabled(false);
                        refreshFrame4.setEnabled(false);
                        remoteAccessSwitch.setEnabled(false);
                        remoteAccessSwitch.setSilentChecked(false);
                    }
                });
            }


        }
        // Set whether or not the device is connected, so the listeners guarded by initialized
        // become active.
        initialized = true;
    }

    /**
     * Biometric error path: the message id is not read, and the credential login runs instead.
     */
    private void runWhenReady(Runnable action, int messageResId) {
        login(action);
    }

    /**
     * Admin login with the secret from biometric or fingerprint authentication. The action runs
     * when the login event reports admin access.
     */
    private void authorizeAdmin(Runnable action, String password) {
        client.addEventListener(this);
        client.addUpdateListener(this);
        pendingAction = action;
        client.sendRequest(device, password, "admin");
    }

    /**
     * The positive button only dismisses, so the warning returns next time; the negative button
     * records the serial.
     */
    private void showZksRemoteWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(2131821663);
        builder.setMessage(2131821019);
        builder.setPositiveButton(2131821290, DeviceSettingsFragment::dismissDialog);
        builder.setNegativeButton(2131821282, this::acknowledgeRemoteWarning);
        builder.create().show();
    }

    /**
     * The fingerprint dialog's positive button falls back to the credential login.
     */
    private void runOnConfirm(Runnable runnable, DialogInterface dialog, int which) {
        login(runnable);
    }

    /**
     * Same pattern as the remote warning, for the firmware update warning.
     */
    private void showZksUpdateWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(2131821663);
        builder.setMessage(2131821017);
        builder.setPositiveButton(2131821290, DeviceSettingsFragment::closeDialog);
        builder.setNegativeButton(2131821281, this::acknowledgeUpdateWarning);
        builder.create().show();
    }

    /**
     * Two digits, zero-padded, in the default locale: 5 gives "05".
     */
    private static String formatTwoDigits(int value) {
        return String.format(Locale.getDefault(), "%02d", Integer.valueOf(value));
    }

    /**
     * Shows the air-quality percentage, an icon for each band and a tint. The tint is the default
     * colour above 25, a second colour above 10 and a third at 10 or below. Example: 50 takes the
     * band above 45; 20 takes the band above 10 with the second colour.
     */
    private void updateAirQualityView() {
        int percent = device.getAirQuality();
        airQualityText.setText(getString(2131821417, Integer.valueOf(percent)));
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
     * Example: 22:30 is hour 22 and quarter index 2, sent as 90; isStartTime picks the start or
     * end key.
     */
    private void saveNightCoolingTime(SizedNumberPicker hourPicker, SizedNumberPicker quarterPicker,
            boolean isStartTime, DialogInterface dialog, int which) {
        // The device stores the time as quarter-hour slots since midnight
        int quarterHours = hourPicker.getValue() * 4 + quarterPicker.getValue();
        String key = isStartTime ? "night_cooling_start" : "night_cooling_end";
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", key, quarterHours).payload);
    }

    // An access-control system (a lock, IO module or opener) offers user management at once;
    // another system, once its bus devices arrive after the login and show a reader.
    private void refreshUserManagementRow() {
        // The row and its divider share one visibility.
        int visibility = ViewUtils.toVisibility(device.supportsUserManagement());
        userManagementRow.setVisibility(visibility);
        userManagementDivider.setVisibility(visibility);
    }

    /**
     * Follows the device flag for the optional row.
     */
    private void refreshOptionalRow() {
        int visibility = device.showsOptionalRow() ? View.VISIBLE : View.GONE;
        optionalRow.setVisibility(visibility);
    }

    /**
     * Quarter-hour picker for night cooling: hours 0-23 and a minute index 0-3 labelled from
     * minuteLabels. Stored minutes are divided by 15, so 40 opens on index 2 (30).
     */
    private void showNightCoolingTimePicker(ArrayList<String> minuteLabels, boolean isStartTime, View anchor) {
        View dialogView = LayoutInflater.from(getContext()).inflate(2131492971, null, false);
        SizedNumberPicker hourpicker = (SizedNumberPicker) dialogView.findViewById(2131297855);
        SizedNumberPicker minpicker = (SizedNumberPicker) dialogView.findViewById(2131297857);
        hourpicker.setMaxValue(23);
        minpicker.setMaxValue(3);
        minpicker.setDisplayedValues(minuteLabels.toArray(new String[0]));
        minpicker.setFormatter(DeviceSettingsFragment::formatTwoDigits);
        if (isStartTime) {
            hourpicker.setValue(device.getNightCoolingStartHour());
            minpicker.setValue(device.getNightCoolingStartMinute() / 15);
        } else {
            hourpicker.setValue(device.getNightCoolingEndHour());
            minpicker.setValue(device.getNightCoolingEndMinute() / 15);
        }
        int timeLabelRes = isStartTime ? 2131821814 : 2131821812;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2131886093);
        builder.setTitle(timeLabelRes)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> saveNightCoolingTime(hourpicker, minpicker, isStartTime, dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows one of the two mode rows and hides the other: index 2 picks the second row, any other
     * index the first. The shown row stays hidden unless the device is connected and configured.
     */
    private void selectTab(int index) {
        View showView;
        View hideView;
        if (index == 2) {
            showView = secondModeRow;
            hideView = firstModeRow;
        } else {
            showView = firstModeRow;
            hideView = secondModeRow;
        }
        hideView.setVisibility(View.GONE);
        showView.setVisibility(device.getConnection().connected && device.isConfigured() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends night_cooling; updateNightCooling later applies the device's answer silently.
     */
    private void onNightCoolingToggled(CompoundButton button, boolean isChecked) {
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling", isChecked).payload);
    }

    /**
     * Fills an extension row from its device and tags the row with it; findViewWithTag and
     * updateEnoceanView rely on that tag.
     */
    private void bindDeviceRow(View row, Device device) {
        row.setTag(device);
        // Set up device thumbnail
        ImageView thumbnail = (ImageView) row.findViewById(R.id.icon);
        // A thumbnail saved as <serial>_thumb.jpg in the app's external pictures folder takes
        // precedence over the device's default image.
        File imageFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.getSerial() + "_thumb.jpg");
        if (imageFile.exists()) {
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
        } else {
            thumbnail.setImageResource(device.getImageRes());
        }
        // Display device name, subtitle, and type
        String displayName = device.getName2().isEmpty() ? device.getSerial() : device.getName2();
        // Empty names fall back to the serial. The separator is " - " only when place and type are
        // both non-empty, and the three go as separate arguments to one format resource.
        String subtitle = device.getPlace();
        String type = device.getTypeName();
        String separator = (subtitle.isEmpty() || type.isEmpty()) ? "" : " - ";
        TextView nameLabel = (TextView) row.findViewById(2131297750);
        nameLabel.setText(displayName);
        TextView detailLabel = (TextView) row.findViewById(2131297753);
        detailLabel.setText(getString(2131821683, subtitle, separator, type));

        View clickArea = row.findViewById(2131297018);
        ImageView iconA = (ImageView) row.findViewById(2131297197);
        ImageView iconB = (ImageView) row.findViewById(2131297194);
        // Variant 1 uses the second icon view, and the orientation image then goes there.
        if (device.getVariant() == 1) {
            iconA.setVisibility(View.GONE);
            iconB.setVisibility(View.VISIBLE);
            iconA = iconB;
        } else {
            iconA.setVisibility(View.VISIBLE);
            iconB.setVisibility(View.GONE);
        }
        int orientationRes;

        // Rotations 0, 90 and 180 pick a drawable; any other value leaves the icon unchanged.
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
        // Selectable rows get a clickable, focusable ripple background resolved from the theme
        // once; other rows lose clickability and focus.
        if (device.isSelectable()) {
            ((ImageView) row.findViewById(2131296787)).setVisibility(device.hasBadge() ? View.VISIBLE : View.GONE);
            // Resolve the borderless ripple background once and reuse it
            if (selectableBackgroundRes == 0) {
                TypedValue typedValue = new TypedValue();
                clickArea.getContext().getTheme()
                        .resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true);
                selectableBackgroundRes = typedValue.resourceId;
            }
            clickArea.setBackgroundResource(selectableBackgroundRes);
            clickArea.setClickable(true);
            clickArea.setFocusable(true);
        } else {
            clickArea.setClickable(false);
            clickArea.setFocusable(false);
        }
        // An available update takes precedence over messages; with neither, the status is cleared.
        TextView statusLabel = (TextView) row.findViewById(2131297781);
        if (device.getAvailableUpdate() != null && !device.getAvailableUpdate().isEmpty()) {
            statusLabel.setText(2131821395);
        } else if (device.getItems() != null && !device.getItems().isEmpty()) {
            statusLabel.setText(Device.getMessageResId((Integer) device.getItems().get(0)));
        } else {
            statusLabel.setText(null);
        }
    }

    private void onRowClicked(View view) {
        nightCoolingSwitch.setChecked(!nightCoolingSwitch.isChecked());
    }

    /**
     * The advanced, alarm and control-detail rows share one visibility flag.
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

    /**
     * Formats the last update with dateFormat, or clears the text when there is none.
     */
    private void updateLastUpdateText() {
        if (device.getLastUpdate() != null) {
            lastUpdateText.setText(dateFormat.format(device.getLastUpdate()));
        } else {
            lastUpdateText.setText(null);
        }
    }

    /**
     * Sends OPEN, then rereads the parameters 1.5 s later.
     */
    private void confirmOpen(DialogInterface dialog, int which) {
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
        handler.postDelayed(this::requestDeviceParams, 1500L);
    }

    private void onDialogConfirmed(DialogInterface dialog, int which) {
        device.setConfirmed(true);
    }

    /**
     * Replaces the text of the shared toast and shows it.
     */
    private void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    /**
     * Flips maxAirflowSwitch; that switch's own listener does any sending.
     */
    private void toggleSilentMode(View view) {
        maxAirflowSwitch.setChecked(!maxAirflowSwitch.isChecked());
    }

    /**
     * Marks the device released, so onOpenCloseClicked later sends OPEN without asking.
     */
    private void allowOpenAction(DialogInterface dialogInterface, int i) {
        device.setReleased(true);
    }

    /**
     * Sends holidaymode with the coupled flag, and only after initialized.
     */
    private void onHolidayModeChanged(CompoundButton compoundButton, boolean isChecked) {
        if (!initialized) {
            return;
        }
        client.sendJson(device, DeviceCommands.setDeviceParam("holidaymode", isChecked, device.isCoupled())
                .payload);
    }


    /**
     * Openers open at once. Otherwise a confirmation dialog is prepared; devices without E2E data
     * that are already released open at once, and the rest get a neutral button that releases them
     * for next time.
     */
    private void onOpenCloseClicked(View view) {
        if (device.isOpener()) {
            client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN")
                    .payload);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2131886093);
            builder.setTitle(2131821072)
                    .setMessage(2131820862)
                    .setPositiveButton(2131820861, (dialog, which) -> sendOpenCommand(dialog, which))
                    .setNegativeButton(2131821274, null);
            // The release shortcut and its button apply only without E2E data.
            if (device.getDeviceE2E() == null) {
                if (device.isReleased()) {
                    client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN")
                            .payload);
                    // Returning before builder.show() means the prepared dialog is never shown.
                    return;
                }

                builder.setNeutralButton(2131820741, (dialog, which) -> allowOpenAction(dialog, which));
            }
            builder.show();
        }
    }

    private void sendOpenCommand(DialogInterface dialogInterface, int i) {
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN")
                .payload);
    }

    private void toggleAutoMode(View view) {
        autoModeSwitch.setChecked(!autoModeSwitch.isChecked());
    }

    private void requestIdsAndOpenAdvSettings(Intent intent) {
        client.sendCommand(device, "getAcsDeviceIds");
        startActivity(intent);
    }

    /**
     * Opens advanced system settings. With admin access it opens directly, fetching ACS device ids
     * first for openers, locks and sensor hubs; without admin access those device kinds
     * authenticate first through runAfterAuth, and others get an information dialog.
     */
    private void openAdvSysSettings(Application_SI app, View view) {
        final Intent intent = new Intent(getActivity(), AcsAdvSysSettingsActivity.class);
        intent.putExtra("device", device.toString());
        intent.putExtra("io_type", client == (app.getLocalBackend())
                ? 0
                : 1);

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
                        .setTitle(2131821095)
                        .setMessage(2131821094)
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        }
    }

    private void requestIdsAndOpenSysInfo(Intent intent) {
        client.sendCommand(device, "getAcsDeviceIds");
        startActivity(intent);
    }

    /**
     * Same access rules as openAdvSysSettings, for the system info screen.
     */
    private void openSysInfo(Application_SI app, View view) {
        final Intent intent = new Intent(getActivity(), AcsSysInfoActivity.class);
        intent.putExtra("device", device.toString());
        intent.putExtra("io_type", client == (app.getLocalBackend())
                ? 0
                : 1);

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
                        .setTitle(2131821095)
                        .setMessage(2131821094)
                        .setPositiveButton(2131821290, null)
                        .show();
            }
        }
    }

    /**
     * The minute labels 0, 15, 30 and 45 are built once per listener.
     */
    private View.OnClickListener createMinuteOptionsListener(final boolean isStartTime) {
        ArrayList<String> minuteOptions = new ArrayList<>();
        for (int minute = 0; minute <= 3; minute++)
            minuteOptions.add(Integer.toString(15 * minute));

        return v -> showNightCoolingTimePicker(minuteOptions, isStartTime, v);
    }

    /**
     * Eco time picker with the same quarter-hour layout as the night-cooling one.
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

                minPicker.setValue(initialValue / 15);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), 2131886093);
                dialogBuilder.setTitle((isStartTime ? 2131821814 : 2131821812));
                dialogBuilder.setView(timePickerLayout);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Quarter-hours since midnight: 06:45 is 4*6+3 = 27, sent as ecomode_start
                        // or ecomode_end.
                        int value = 4 * hourPicker.getValue() + minPicker.getValue();
                        client.sendJson(device, DeviceCommands.paramCommand(
                                "setDeviceParams",
                                (isStartTime ? "ecomode_start" : "ecomode_end"),
                                value)
                                .payload);
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.show();
            }
        };
    }

    /**
     * Sends the date and time as separate fields; Calendar months are zero-based, hence the +1.
     */
    final void sendClock(Calendar calendar) {
        client.sendJson(device, DeviceCommands.nestedParamCommand("setDeviceParams", "clock",
                "year", calendar.get(Calendar.YEAR),
                "month", calendar.get(Calendar.MONTH) + 1,
                "day", calendar.get(Calendar.DAY_OF_MONTH),
                "hour", calendar.get(Calendar.HOUR_OF_DAY),
                "minute", calendar.get(Calendar.MINUTE)).payload);
    }

    private void openTimeSpinner(View view) {
        modeSpinner.performClick();
    }

    /**
     * With remote support and a stored certificate, the certificate's digest is checked through
     * getRemoteActive; otherwise the local certificate is deleted.
     */
    private void requestRemoteCertificate() {
        if (device.supportsRemoteAccess() && device.hasCertificate()) {
            client.sendJson(device, DeviceCommands.paramCommand("getRemoteActive", "cert", device.getCertificateDigest()).payload);
        } else {
            DeviceListAdapter.deleteCertificate(getContext(), device);
        }
    }

    /**
     * Handles a reported access-control sub-device. index is an Integer; the user-management row
     * is refreshed; a push token is sent when both the sub-device and the device allow push; and
     * the device's component flags are set by sub-device type.
     */
    private void onSubDeviceReported(Device target, Object index) {
        AcsDevice subDevice = target.getSubDevice((Integer) index);
        refreshUserManagementRow();
        if (subDevice.isPushCapable() && target.isPushEnabled()) {
            PushMessagingService.sendPushToken(client, target);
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

    /**
     * Starts the system auto-upgrade.
     */
    private void runAutoUpgrade() {
        client.sendCommand(device, "systemAutoUpgrade");
    }

    /**
     * Local or directly connected devices with admin access upgrade at once on the main thread;
     * all others authenticate first.
     */
    private void onAutoUpgradeConfirmed(DialogInterface dialogInterface, int i) {
        Runnable upgrade = () -> runAutoUpgrade();
        if ((device.isLocal() || device.isDirectlyConnected()) && device.getConnection().adminAccess) {
            new Handler(Looper.getMainLooper()).post(upgrade);
        } else {
            runAfterAuth(upgrade);
        }
    }

    /**
     * Adds the serial to the remote-warning set. A copy is edited, because the set returned by
     * getStringSet must not be modified.
     */
    private void acknowledgeRemoteWarning(DialogInterface dialog, int which) {
        SharedPreferences warnings = getContext().getSharedPreferences("ZksWarningSet", Context.MODE_PRIVATE);
        Set<String> seenSerials = new HashSet<>(warnings.getStringSet("ZksWarningRemote", new HashSet<String>()));
        seenSerials.add(device.getSerial());

        SharedPreferences.Editor editor = warnings.edit();
        editor.putStringSet("ZksWarningRemote", seenSerials);
        editor.apply();

        dialog.dismiss();
    }

    /**
     * Same as acknowledgeRemoteWarning, for the update-warning set.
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
     * Bit mask that the window-drive lock refresh tests: 4 allows go-to-start, 2 go-to-end, 1
     * to-position. No extended modes or level 1 allow all three (7); level 2 allows only
     * go-to-end; level 3 allows start and position (5); other levels allow nothing.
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

    /**
     * Refreshes every night-cooling view from the device.
     */
    private void updateNightCooling() {
        if (!device.hasNightCooling()) {
            return;
        }

        nightCoolingSwitch.setSilentChecked(device.isNightCooling());
        nightCoolingTimerSwitch.setSilentChecked(device.isNightCoolingTimer());

        // The time-range rows, labels and icons are enabled only while night cooling is on and its
        // timer is enabled.
        nightCoolingStartRow.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());
        nightCoolingEndRow.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());
        nightCoolingStartTitle.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());
        nightCoolingEndTitle.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());
        nightCoolingIcon.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());
        nightCoolingTimerIcon.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());

        nightCoolingStartText.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());
        nightCoolingEndText.setEnabled(device.isNightCooling() && device.isNightCoolingTimer());

        nightCoolingStartText.setText(getString(2131821499,
                device.getNightCoolingStartHour(), device.getNightCoolingStartMinute()));
        nightCoolingEndText.setText(getString(2131821499,
                device.getNightCoolingEndHour(), device.getNightCoolingEndMinute()));

        nightCoolingSeekBar.setProgress(device.getNightCoolingMaxAirflow());

        // The spinner is zero-based while night cooling modes start at 1, so mode 1 selects entry 0. The
        // index is also kept in nightCoolingModeIndex.
        int index = (nightCoolingModeIndex = device.getNightCoolingFanMode() - 1);
        // Any selection callback this causes sends nothing, since the index now matches
        // nightCoolingModeIndex.
        nightCoolingModeSpinner.setSelection(index, true);
    }

    /**
     * CO2 sensors and sensor hubs show the reading in ppm under the CO2 title.
     */
    private void refreshAirQualityUi() {
        airQualityView.setState(device.getAirQuality());

        if (device.hasCo2Sensor() || device.isSensorHub()) {
            airQualityTitle.setText(getString(2131821344));
            ppmText.setText(device.getCo2Value() + " ppm");
            ppmText.setVisibility(View.VISIBLE);

            if (device.hasCo2Sensor()) {
                airQualityValue.setText(getString(2131822051));
            }
        }
    }

    /**
     * Biometric failure path: the credential login runs, and id is not read.
     */
    private void runWithoutAuth(Runnable action, int id) {
        login(action);
    }

    private void onRestartConfirmed(DialogInterface dialog, int which) {
        showConfirmation();
    }

    /**
     * Restarts the 1.5 s countdown to the refresh task, cancelling the previous one, so a device
     * refresh lands only once user input pauses. If no fan event has set refreshTask, the timer
     * does nothing. It needs a running executor.
     */
    final void scheduleDelayedAction() {
        if (pendingDelay != null) {
            pendingDelay.cancel(false);
        }

        pendingDelay = executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (refreshTask != null) {
                    refreshTask.run();
                }
            }
        }, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts showRemoteWarning to the main thread.
     */
    public void showRemoteWarningDeferred() {
        new Handler(Looper.getMainLooper()).post(() -> showRemoteWarning());
    }

    /**
     * Devices with remote settings first see a notice whose button leads to showConfirmation;
     * other devices go to it directly.
     */
    private void showRemoteWarning() {
        if (dialogShown) {
            return; // Don't show again.
        }

        if (device.hasRemoteSettings()) {
            new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                    .setTitle(2131821990)
                    .setMessage(2131821247)
                    .setPositiveButton(2131821300, (dialog, which) -> {
                        onRestartConfirmed(dialog, which);
                    })
                    .show();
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
     * Combines the mode of the device with that of its coupled partner. Equal modes keep that
     * mode; otherwise 3 wins over 6, then 5, then 0, and any other pair gives 7. Example: 3 and 6
     * give 3; 1 and 2 give 7.
     */
    public void refreshModeUi() {
        int status = device.getStatusMode();
        // Without boost support, mode 7 counts as 2 for the status-8 check; uncoupled devices
        // still style the raw mode.
        if (!device.supportsBoostMode() && status == 7) {
            status = 2;
        }

        if (device.isCoupled()) {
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

        // Status 8 hides the three state labels.
        if (status == 8) {
            labelOne.setVisibility(View.GONE);
            labelTwo.setVisibility(View.GONE);
            humidityLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs runnable after admin authentication. With a stored admin secret, API 28 and later use
     * biometrics and older versions the fingerprint dialog; success logs in as admin with the
     * secret, and failures fall back to the credentials dialog. Without a secret, the credentials
     * dialog opens directly.
     */
    public void runAfterAuth(Runnable runnable) {
        if (device.getCryptAdmin() != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                BiometricAuthHelper helper = new BiometricAuthHelper(null, device,
                        (Application_SI) getActivity().getApplication());
                helper.setSuccessListener(secret -> authorizeAdmin(runnable, secret));
                helper.setFailureListener(code -> runWithoutAuth(runnable, code));
                helper.setErrorListener(code -> runWhenReady(runnable, code));
                helper.authenticate(getContext());
            } else {
                FingerprintDialogFragment dialog = FingerprintDialogFragment.newInstance(device);
                dialog.setCallback(secret -> authorizeAdmin(runnable, secret));
                dialog.setPositiveListener((dialogInterface, which) -> runOnConfirm(runnable, dialogInterface, which));
                dialog.show(getParentFragmentManager(), "finger_d");
            }
        } else {
            login(runnable);
        }
    }

    /**
     * Always returns the activity as the context.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onDeviceRemoved(Device device) {

    }

    /**
     * Adopts an equal replacement device and refreshes its name, place and floor on the UI thread;
     * the host is notified again when the device is connected.
     */
    @Override
    public void onDeviceReplaced(Device device) {
        if (this.device.equals(device)) {
            this.device = device;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nameText.setText(DeviceSettingsFragment.this.device.getName2());
                    locationText.setText(DeviceSettingsFragment.this.device.getPlace());
                    floorText.setText(DeviceSettingsFragment.this.device.getFloor());

                    if (DeviceSettingsFragment.this.device.getConnection().connected) {
                        listener.onItemSelected2(DeviceSettingsFragment.this.device);
                    }
                }
            });
        }
    }

    @Override
    public void onDeviceAdded(Device device) {

    }

    /**
     * Completes the queued remote-access request. A matching id with status ok stores the
     * requested state and clears the queue; other statuses keep the queue.
     */
    @Override
    public void onUpdate(Device device, String status, int id) {
        if (this.device.equals(device)) {
            if (deviceActionQueue != null && deviceActionQueue.first == id) {
                switch (status) {
                    case STATUS_OK:
                        this.device.setRemoteActive(deviceActionQueue.second);
                        deviceActionQueue = null;
                        return;
                }
            }
        }
    }

    /**
     * Dispatches a device property change after passing it to the host, which must also be a
     * DrawerActivity. Most cases build a UI runnable that is posted to h at the end; cases that
     * return handle their own threading or need no UI work.
     */
    @Override
    public void onEvent(Device source, String propertyName, Object value) {
        // For product type -11 the device is matched by address, and the stored reference is
        // replaced by the incoming object so later reads see it. For all other types, and sensors
        // a bridge reports (no address), the event must come from an equal device.
        if (device.getDeviceType() == -11 && device.getIp() != null && device.getIp().equals(source.getIp())) {
            device = source;
        } else if (!device.equals(source)) {
            // Ignore events of other devices.
            return;
        }

        ((DrawerActivity) listener).handleDeviceEvent(propertyName);

        // Each case that breaks sets both h and r before the final post.
        Handler h;
        Runnable r;
        switch (propertyName) {
            // The row lookup by tag works only for variant 0 (primary) and variant 1 (secondary)
            // rows.
            case "enocean":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (device.hasExtensions() && value instanceof Device) {
                            View extensionView;
                            if (((Device) value).getVariant() == 0) {
                                extensionView = primaryExtensionsLayout.findViewWithTag(value);
                            } else if (((Device) value).getVariant() == 1) {
                                extensionView = secondaryExtensionsLayout.findViewWithTag(value);
                            } else {
                                extensionView = null;
                            }
                            if (extensionView != null) {
                                bindDeviceRow(extensionView, (Device) value);
                            }
                        }
                        if (device.hasInputSettings()) {
                            updateInputSettings();
                        }
                        if (device.hasOutputSettings()) {
                            updateOutputSettings();
                        }
                        nameText.setText(device.getName2());
                        locationText.setText(device.getPlace());
                        floorText.setText(device.getFloor());
                        if (device.hasSensorSettings()) {
                            updateSensorSettings();
                        }
                        lockRow.setEnabled(!device.isLocked());
                        unlockRow.setEnabled(device.isLocked());
                        updateAirQualityView();
                        updateEnoceanView();
                        enoceanCountText.setText(getString(2131821396,
                                device.getEntries() != null ? device.getEntries().size() : 0));
                        // The first entry is shown as the date; the count and date are disabled
                        // when there are no entries.
                        boolean hasEvents = device.getEntries() != null && !device.getEntries().isEmpty();
                        enoceanLastDateText.setText(hasEvents
                                ? DateUtils.formatDateTime(getContext(),
                                ((Date) device.getEntries().get(0)).getTime(), 131093)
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
                        locationText.setText(device.getPlace());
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
            // Shows a notice naming the device; dismissing it closes the screen.
            case "bruteforce":
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                .setTitle(2131821158)
                                .setMessage(getString(2131821157, source.getName2(), source.getIp()))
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
                        alarmToneSwitch.setSilentChecked(device.getAlarmTone());
                        alarmLockSwitch.setSilentChecked(device.isAlarmLock());
                        keyToneSwitch.setSilentChecked(device.isKeyToneEnabled());
                    }
                };
                break;
            case "acs_got_user":
                // Walks the user list: each user reply triggers the next getUser until the
                // iterator runs out.
                if (pendingActions != null && pendingActions.hasNext()) {
                    int userId = pendingActionCount = (Integer) pendingActions.next();
                    client.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", userId).payload);
                }
                // If the own user is an admin, the user actions stay; otherwise they are hidden
                // and the slide buttons lose their listeners and are disabled.
                if (device.getUserCodeList(device.getUserId()).isAdmin()) {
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
                // Checks the certificate 100 ms later, then refreshes the remote views just as the
                // remote case does.
                handler.postDelayed(() -> requestRemoteCertificate(), 100L);
                // Falls through: the remote views are refreshed as well.
            case "remote":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        remoteRow.setEnabled(canSwitchRemote());
                        remoteIcon.setEnabled(canSwitchRemote());
                        remoteTitle.setEnabled(canSwitchRemote());
                        remoteSwitch.setEnabled(canSwitchRemote());
                        remoteSwitch.setSilentChecked(device.isRemoteActive());
                    }
                };
                break;
            case "fw_update":
                // Firmware update states 2 and 3 close the screen; other states are ignored.
                if (device.getFirmwareUpdate() != 2 && device.getFirmwareUpdate() != 3) {
                    return;
                }
                listener.onDone();
                return;
            // deviceactive enables the identity rows, then every control according to
            // controllability, the blocking warning, manual mode and the eco and schedule timers.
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
                        locationText.setEnabled(true);
                        floorRow.setEnabled(true);
                        floorIcon.setEnabled(true);
                        floorText.setEnabled(true);
                        // Warning 11 blocks most of the controls.
                        Integer blockingWarning = 11;
                        boolean controllable = device.isControllable();
                        boolean blocked = controllable && device.getItems().contains(blockingWarning);
                        boolean manual = device.isManualMode();
                        // Indoor climate shows when the device always shows it or its ventilation
                        // level is not 1.
                        boolean showClimate = device.isClimateAlwaysShown() || device.getVentilationLevel() != 1;
                        boolean ecoSchedule = controllable && device.isEcoTimer();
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
                        airQualityTitle.setEnabled(controllable && !blocked && showClimate);
                        ventilationModeRow.setEnabled(manual || controllable && !blocked);
                        ventilationModeLabel.setEnabled(manual || controllable && !blocked);
                        fanModeSpinner.setEnabled(manual || controllable && !blocked);
                        altFanModeSpinner.setEnabled(manual || controllable && !blocked);
                        extendedModeSpinner.setEnabled(manual || controllable && !blocked);
                        fanModeSpinner.setAlpha(!manual && (!controllable || blocked) ? 0.5F : 1.0F);
                        altFanModeSpinner.setAlpha(!manual && (!controllable || blocked) ? 0.5F : 1.0F);
                        extendedModeSpinner.setAlpha(!manual && (!controllable || blocked) ? 0.5F : 1.0F);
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
                        ecoTimerSwitch.setEnabled(controllable);
                        ecoMaxAirflowSeekBar.setEnabled(controllable);
                        ecoStartLabel.setEnabled(ecoSchedule);
                        ecoEndLabel.setEnabled(ecoSchedule);
                        ecoStartIcon.setEnabled(ecoSchedule);
                        ecoEndIcon.setEnabled(ecoSchedule);
                        ecoStartRow.setEnabled(ecoSchedule);
                        ecoEndRow.setEnabled(ecoSchedule);
                        ecoStartText.setEnabled(ecoSchedule);
                        ecoEndText.setEnabled(ecoSchedule);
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
                        timerEnabledSwitch.setEnabled(controllable);
                        timerStartRow.setEnabled(controllable);
                        timerStartIcon.setEnabled(controllable);
                        timerStartText.setEnabled(controllable);
                        switchOffRow.setEnabled(controllable);
                        switchOffIcon.setEnabled(controllable);
                        switchOffDivider.setEnabled(controllable);
                        switchOffSwitch.setEnabled(controllable);
                        switchOffDurationRow.setEnabled(controllable);
                        switchOffDurationIcon.setEnabled(controllable);
                        switchOffDurationText.setEnabled(controllable);
                        switchOffRemainingText.setEnabled(controllable && switchOffActive);
                        timerListRow.setEnabled(true);
                        timerListIcon.setEnabled(true);
                        timerListDivider.setEnabled(true);
                        activeTimerText.setEnabled(true);
                        countdownRow.setEnabled(controllable && !switchOffActive);
                        countdownIcon.setEnabled(controllable && !switchOffActive);
                        countdownText.setEnabled(controllable && !switchOffActive);
                        deviceInfoRow.setEnabled(true);
                        deviceInfoIcon.setEnabled(true);
                        deviceInfoDivider.setEnabled(true);
                    }
                };
                break;
            // Updates the views directly, without posting to the handler.
            case "battery":
                updateAirQualityView();
                return;
            case "co2":
                h = handler;
                r = () -> refreshAirQualityUi();
                break;
            case "ext": {
                // ext inflates one row per primary and secondary extension, counts all their
                // events and finds the newest date, then posts one runnable that swaps the rows
                // in.
                List<View> primaryViews = new LinkedList<>();
                List<View> secondaryViews = new LinkedList<>();
                if (device.hasExtensions()) {
                    int eventCount = 0;
                    Date latestEvent = null;
                    for (Device extension : (List<Device>) device.getPrimaryExtensions()) {
                        View view = LayoutInflater.from(getContext()).inflate(2131492957, primaryExtensionsLayout, false);
                        bindDeviceRow(view, extension);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
                                intent.putExtra("item", extension.toString());
                                intent.putExtra("parent", device.toString());
                                // io + 2 opens the extension through a DeviceDelegate on the same
                                // backend: local becomes 2, cloud 3, matching onCreate.
                                intent.putExtra("io", (client == ((Application_SI) getActivity().getApplication()).getLocalBackend() ? 0 : 1) + 2);
                                startActivity(intent);
                            }
                        });
                        primaryViews.add(view);
                        if (extension.getEntries() != null) {
                            eventCount += extension.getEntries().size();
                            for (Date eventDate : (List<Date>) extension.getEntries()) {
                                if (latestEvent == null || eventDate.after(latestEvent)) {
                                    latestEvent = eventDate;
                                }
                            }
                        }
                    }
                    for (Device extension : (List<Device>) device.getSecondaryExtensions()) {
                        View view = LayoutInflater.from(getContext()).inflate(2131492957, secondaryExtensionsLayout, false);
                        // The inner click area of a secondary row toggles its lock through the
                        // delegate's command wrapper; the whole row opens the detail screen.
                        view.findViewById(2131297018).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                try {
                                    client.sendJson(device, (JSONObject) DeviceDelegate.buildCommand(extension,
                                            DeviceCommands.paramCommand("setDeviceParams", "locked", !extension.isLocked()).payload).second);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        bindDeviceRow(view, extension);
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
                        if (extension.getEntries() != null) {
                            eventCount += extension.getEntries().size();
                            for (Date eventDate : (List<Date>) extension.getEntries()) {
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
                            extensionsCountText.setText(getString(2131821370, source.getConnectedDevices().size()));
                            primaryExtensionsLayout.removeAllViews();
                            for (View view : primaryViews) {
                                primaryExtensionsLayout.addView(view);
                            }
                            secondaryExtensionsLayout.removeAllViews();
                            for (View view : secondaryViews) {
                                secondaryExtensionsLayout.addView(view);
                            }
                            // The dividers show only when both lists have rows.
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
                    if (source.getConnectedDevices() == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            extensionsCountText.setText(getString(2131821370, source.getConnectedDevices().size()));
                        }
                    });
                }
                return;
            }
            // fan cancels any pending refresh and schedules a new one in 1.5 s. User input calls
            // scheduleDelayedAction, which keeps pushing it back.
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
                                pendingDelay = null;
                                refreshTask = null;
                                // Skipped when the fragment is not visible.
                                if (!isVisible()) {
                                    return;
                                }

                                boolean manyLevels = device.getFanLevelCount() > 7;
                                // Lets onProgressChanged show a level above the eco limit instead
                                // of snapping back.
                                pollingEnabled = false;
                                if (device.isVentilationUnit() || device.isCompactVentilationUnit()) {
                                    // Ventilation units size the bar by fan steps and scale their
                                    // levels through scaleFanLevel.
                                    fanLevelSeekBar.setMax(manyLevels ? device.getFanStepCount() : device.getFanStepCount() - 1);
                                    fanLevelTicks.setWeightSum(device.getFanStepCount() - 1);
                                }

                                if (device.hasManualMode()) {
                                    manualModeSwitch.setSilentChecked(device.isManualMode());
                                    auxLevelSeekBar.setProgress(device.getAuxLevel());
                                    if (device.isVentilationUnit() || device.isCompactVentilationUnit()) {
                                        secondaryLevelSeekBar.setMax(manyLevels ? device.getFanStepCount() : device.getFanStepCount() - 1);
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
                                            fanModeSpinner.setVisibility(View.GONE);
                                            extendedModeSpinner.setVisibility(View.GONE);
                                            altFanModeSpinner.setVisibility(View.VISIBLE);
                                            // With simple modes, level 2 (index 1) hides the
                                            // outdoor climate views.
                                            selectedModeIndex = device.getVentilationLevel() - 1;
                                            altFanModeSpinner.setSelection(selectedModeIndex, true);
                                            outdoorTemperatureText.setVisibility(selectedModeIndex == 1 ? View.GONE : View.VISIBLE);
                                            outdoorHumidityText.setVisibility(selectedModeIndex == 1 ? View.GONE : View.VISIBLE);
                                            outdoorClimateRow.setVisibility(selectedModeIndex == 1 ? View.GONE : View.VISIBLE);
                                        } else {
                                            altFanModeSpinner.setVisibility(View.GONE);
                                            extendedModeSpinner.setVisibility(View.GONE);
                                            fanModeSpinner.setVisibility(View.VISIBLE);
                                            // A duration option appends its temporary label and
                                            // selects it.
                                            if (device.getDurationOption() != 0) {
                                                switch (device.getDurationOption()) {
                                                    case 1:
                                                        fanModeAdapter.add(getString(2131821913));
                                                        break;
                                                    case 2:
                                                        fanModeAdapter.add(getString(2131821915));
                                                        break;
                                                    case 3:
                                                        fanModeAdapter.add(getString(2131821914));
                                                        break;
                                                    case 4:
                                                        fanModeAdapter.add(getString(2131821916));
                                                        break;
                                                }
                                                selectedModeIndex = fanModeAdapter.getCount() - 1;
                                            } else {
                                                selectedModeIndex = device.getVentilationLevel() - 1;
                                            }
                                            fanModeSpinner.setSelection(selectedModeIndex, true);
                                        }
                                    } else {
                                        extendedModeSpinner.setVisibility(View.VISIBLE);
                                        altFanModeSpinner.setVisibility(View.GONE);
                                        fanModeSpinner.setVisibility(View.GONE);
                                        if (device.getDurationOption() != 0) {
                                            switch (device.getDurationOption()) {
                                                case 1:
                                                    extendedModeAdapter.add(getString(2131821913));
                                                    break;
                                                case 2:
                                                    extendedModeAdapter.add(getString(2131821915));
                                                    break;
                                                case 3:
                                                    extendedModeAdapter.add(getString(2131821914));
                                                    break;
                                                case 4:
                                                    extendedModeAdapter.add(getString(2131821916));
                                                    break;
                                            }
                                            selectedModeIndex = extendedModeAdapter.getCount() - 1;
                                        } else {
                                            // Two entries per level: level 2 gives index 2, and
                                            // variant 2 below level 3 moves to the next entry,
                                            // giving 3.
                                            selectedModeIndex = (device.getVentilationLevel() - 1) * 2;
                                            if (device.getVentilationVariant() == 2 && device.getVentilationLevel() < 3) {
                                                ++selectedModeIndex;
                                            }
                                        }
                                        extendedModeSpinner.setSelection(selectedModeIndex, true);
                                    }

                                    boolean showClimate = device.isClimateAlwaysShown() || device.getVentilationLevel() != 1;
                                    indoorClimateRow.setEnabled(showClimate && device.isControllable());
                                    indoorClimateLabel.setEnabled(showClimate && device.isControllable());
                                    indoorTemperatureText.setEnabled(showClimate && device.isControllable());
                                    indoorClimateIcon.setEnabled(showClimate && device.isControllable());
                                    indoorHumidityText.setEnabled(showClimate && device.isControllable());
                                    airQualityView.setEnabled(showClimate && device.isControllable());
                                    airQualityTitle.setEnabled(showClimate && device.isControllable());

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
                // No refresh is scheduled once the executor has been shut down.
                if (!executor.isShutdown()) {
                    pendingDelay = executor.schedule(refreshTask, 1500L, TimeUnit.MILLISECONDS);
                }
                return;
            case "leds":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        ledSwitch.setSilentChecked(device.isLeds());
                    }
                };
                break;
            case "lock":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        // Double sash: lastSelectedCommand picks both sashes (0) or one sash (1,
                        // 2); a state of 0 is unknown and disables the related buttons.
                        if (device.isDoubleSash()) {
                            if (lastSelectedCommand == 0) {
                                boolean enableCommands = device.hasSlideControl()
                                        && device.getLockState() != 0
                                        && device.getSecondaryState() != 0;
                                closeButton.setEnabled((device.getLockState() != 1 || device.getSecondaryState() != 1) && enableCommands);
                                tiltButton.setEnabled((device.getLockState() != 7 || device.getSecondaryState() != 7) && enableCommands);
                                openButton.setEnabled((device.getLockState() != 2 || device.getSecondaryState() != 2) && enableCommands);
                                swFixDegree.setEnabled(device.getLockState() != 6 && device.getSecondaryState() != 6 && enableCommands);
                                swToPosition.setEnabled(device.getLockState() != 5 && device.getSecondaryState() != 5 && enableCommands);
                                swSlideUp.setEnabled(enableCommands);
                                swSlideDown.setEnabled(enableCommands);
                                swToggleLock.setEnabled(enableCommands);
                                timerButton.setEnabled(enableCommands);
                            } else if (lastSelectedCommand == 1) {
                                int state = device.getLockState();
                                closeButton.setEnabled(state != 1 && state != 0);
                                tiltButton.setEnabled(state != (device.hasExtendedTilt() ? 7 : 2) && state != 0);
                                openButton.setEnabled(state != 2 && state != 0);
                                swFixDegree.setEnabled(state != 6 && state != 0);
                                swToPosition.setEnabled(state != 5 && state != 0);
                                swSlideUp.setEnabled(device.hasSlideControl() && state != 1 && state != 0);
                                swSlideDown.setEnabled(device.hasSlideControl() && state != 2 && state != 0);
                                swToggleLock.setEnabled(state != 0);
                                timerButton.setEnabled(state != 0);
                            } else if (lastSelectedCommand == 2) {
                                int state = device.getSecondaryState();
                                closeButton.setEnabled(state != 1 && state != 0);
                                tiltButton.setEnabled(state != (device.hasExtendedTilt() ? 7 : 2) && state != 0);
                                openButton.setEnabled(state != 2 && state != 0);
                                swFixDegree.setEnabled(false);
                                swToPosition.setEnabled(false);
                                swSlideUp.setEnabled(device.hasSlideControl() && state != 1 && state != 0);
                                swSlideDown.setEnabled(device.hasSlideControl() && state != 2 && state != 0);
                                swToggleLock.setEnabled(state != 0);
                                timerButton.setEnabled(state != 0);
                            }
                        } else {
                            int state = device.getLockState();
                            // Single sash: access-control devices and type 10 variants 2 and 3
                            // always allow close.
                            closeButton.setEnabled(device.isAccessControl()
                                    || device.getDeviceType() == 10
                                    && (device.getVariant() == 2 || device.getVariant() == 3)
                                    || state != 1 && state != 0 && state != 13);
                            tiltButton.setEnabled(state != (!device.hasExtendedTilt() || device.hasParallelVent() ? 2 : 7)
                                    && state != 9
                                    && state != (device.isAccessControl() ? 2 : 11)
                                    && state != 12 && state != 0 && state != 13);
                            openButton.setEnabled(state != 9 && state != 12 && state != 0 && state != 13);
                            swFixDegree.setEnabled(state != 6 && state != 0 && state != 13);
                            swToPosition.setEnabled(state != 5 && state != 0 && state != 13);
                            swSlideUp.setEnabled(device.hasSlideControl() && state != 1 && state != 12 && state != 0 && state != 13
                                    || device.isAccessControl() && device.getVariant() == 2);
                            swSlideDown.setEnabled(device.hasSlideControl() && state != 2 && state != 12 && state != 0 && state != 13
                                    || device.isAccessControl() && device.getVariant() == 2);
                            swToggleLock.setEnabled(state != 0);
                            timerButton.setEnabled(state != 9 && state != 12 && state != 0 && state != 13);
                            swGotoStart.setEnabled(state != 1 && state != 9 && state != 12 && state != 0 && state != 13);
                            swGotoEnd.setEnabled(state != 9 && state != 10 && state != 1 && state != 12
                                    && (device.getDeviceType() == 10 && device.getVariant() == 6
                                    || device.isVentilationAllowed())
                                    && state != 0 && state != 13);
                            // Window drives override the button states from CommandMatrix.STATES,
                            // indexed by lock state with one column per command, combined with the
                            // operating mode, inhibit and the resolveModeState mask.
                            if (device.isWindowDrive()) {
                                int systemMode = resolveModeState();
                                byte[][] matrix = CommandMatrix.STATES;
                                swGotoStart.setEnabled(CommandMatrix.isEnabled(matrix[state][0])
                                        && (device.getOperatingMode() != 1 || device.hasModeOverride())
                                        && !device.isInhibited()
                                        && (systemMode & 4) != 0);
                                swGotoEnd.setEnabled(CommandMatrix.isEnabled(matrix[state][1])
                                        && !device.isInhibited()
                                        && (systemMode & 2) != 0);
                                swToPosition.setEnabled(CommandMatrix.isEnabled(matrix[state][2])
                                        && (device.getOperatingMode() != 1 || device.hasModeOverride())
                                        && (device.getOperatingMode() != 6 || device.hasModeOverride())
                                        && (device.getOperatingMode() != 5 || !device.hasModeOverride())
                                        && !device.isInhibited()
                                        && (systemMode & 1) != 0);
                                openButton.setEnabled(CommandMatrix.isEnabled(matrix[state][3]));
                                tiltButton.setEnabled(CommandMatrix.isEnabled(matrix[state][4])
                                        && (!device.isDirectionRestricted() || state != 10));
                                swToggleLock.setEnabled(CommandMatrix.isEnabled(matrix[state][5]));
                                boolean timerEnabled;
                                // The timer is allowed by the matrix and not inhibited, and then
                                // enabled when bit 2 is clear or bit 4 is set: mask 2 disables it,
                                // masks 5 and 7 enable it.
                                if (CommandMatrix.isEnabled(matrix[state][6]) && !device.isInhibited()) {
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
                        // An active switch-off animates the timer button's left icon.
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
                        updateLockStatus();
                        lockDeviceButton.setEnabled(!device.isLocked());
                        unlockDeviceButton.setEnabled(device.isLocked());
                        refreshModeUi();
                        // The delay is shown as its value followed by 0 and a unit, so 3 reads "30
                        // " plus the unit.
                        delayText.setText(device.getDelay() + "0 " + getString(2131822063));
                        if (device.hasNightMode() && !device.isAccessControl()) {
                            nightModeSwitch.setSilentChecked(device.isDayMode());
                        }
                    }
                };
                break;
            // warn rebuilds the message text from the first three items. Code 1 shows the alarm
            // indicator, and code 11 adds its text and blocks the fan and ventilation controls.
            case "warn":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        if (device.getItems().size() > 0) {
                            messagesRow.setEnabled(true);
                            messagesIcon.setEnabled(true);
                            messagesTitle.setEnabled(true);
                            messagesText.setEnabled(true);
                            messagesText.setVisibility(View.VISIBLE);
                            StringBuilder sb = new StringBuilder();
                            boolean alarm = false;
                            boolean blocking = false;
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
                            messagesText.setText(sb.toString());
                            alarmIndicator.setVisibility(alarm ? View.VISIBLE : View.GONE);
                            boolean enabled = !blocking && device.isControllable();
                            fanLevelRow.setEnabled(enabled);
                            fanLevelLabel.setEnabled(enabled);
                            fanLevelSeekBar.setEnabled(enabled);
                            ventilationModeRow.setEnabled(enabled);
                            ventilationInfoRow.setEnabled(enabled);
                            ventilationModeLabel.setEnabled(enabled);
                            fanModeSpinner.setEnabled(enabled);
                            altFanModeSpinner.setEnabled(enabled);
                            extendedModeSpinner.setEnabled(enabled);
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
                            airQualityTitle.setEnabled(enabled);
                            airQualityView.setEnabled(enabled);
                        } else {
                            messagesRow.setEnabled(false);
                            messagesIcon.setEnabled(false);
                            messagesTitle.setEnabled(false);
                            messagesText.setEnabled(false);
                            messagesText.setVisibility(View.GONE);
                            messagesText.setText(null);
                        }
                        messagesTitle.setText(getString(2131822177, device.getItems().size()));
                    }
                };
                break;
            // Shows an error, turns the remote switch off silently and deletes the certificate.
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
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceListAdapter.deleteCertificate(getContext(), device);
                    }
                });
                return;
            // clock compares device and phone time at minute precision, in UTC when the device
            // uses a UTC clock. When they are more than one minute apart (10:02 against 10:00) and
            // there is no E2E data, the user is asked to set the time.
            case "clock": {
                if (!device.hasClock() && !device.usesUtcClock()) {
                    return;
                }
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.ROOT);
                String ds = source.getYear() + "-"
                        + source.getMonth() + "-"
                        + source.getDay() + "-"
                        + source.getHour() + "-"
                        + source.getMinute();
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
                // A failed login shows a notice; dismissing it closes the screen.
                if (!source.getConnection().authorized) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(listener.getHostContext(), 2131886093)
                                    .setTitle(2131821653)
                                    .setMessage(getString(2131821192, source.getName2(), source.getIp())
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
                // The credential login from login() that gave no admin access shows a notice; an
                // admin login runs the pending action instead.
                if (((Integer) value).intValue() == loginId && !source.getConnection().adminAccess) {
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
                } else if (source.getConnection().adminAccess && pendingAction != null) {
                    new Handler(Looper.getMainLooper()).post(pendingAction);
                }
                // State and parameter requests are scheduled after every successful login,
                // whichever branch ran above; an admin login shows the advanced system settings.
                client.scheduleStateRequest(device);
                client.scheduleParamsRequest(device);
                handler.post(() -> advSysSettingsRow.setVisibility(ViewUtils.toVisibility(device.hasAdvSysSettings())));
                if (device.isAccessControl() && !device.isWindowDrive()
                        && !device.isVentilationUnit() && !device.isCompactVentilationUnit()) {
                    if (device.getConnection().adminAccess) {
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
                                        "userid", device.getUserId()).payload);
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
                // Firmware update state 1 asks about upgrading when the device is not remote-only
                // and not a plain access-control device, or when the connection has admin access.
                if (device.getFirmwareUpdate() == 1
                        && (!device.isRemoteOnly()
                        && (!device.isAccessControl() || device.isWindowDrive()
                        || device.isVentilationUnit() || device.isCompactVentilationUnit())
                        || device.getConnection().adminAccess)) {
                    showRemoteWarningDeferred();
                }
                return;
            // timer: countdown devices show the remaining time, timer-list devices the active
            // timer found by id, and all others the start time, switch-off and remaining time.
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
                                timerButton.setText(getString(2131821898, device.getRemainingHour(), device.getRemainingMinute()));
                                countdownRow.setEnabled(false);
                                countdownIcon.setEnabled(false);
                                countdownText.setEnabled(false);
                            } else {
                                timerButton.setCompoundDrawablesWithIntrinsicBounds(2131230995, 0, 2131231137, 0);
                                timerButton.setText(2131822075);
                                countdownRow.setEnabled(device.isControllable());
                                countdownIcon.setEnabled(device.isControllable());
                                countdownText.setEnabled(device.isControllable());
                            }
                            countdownText.setText(getString(2131821499, device.getRemainingHour(), device.getRemainingMinute()));
                        } else if (device.hasTimerList()) {
                            BaseTimer activeTimer = null;
                            if (device.getActiveTimer() > 0) {
                                // An active timer of 0 or below means none, and the text is
                                // cleared.
                                Iterator timers = device.getTimers().iterator();
                                while (timers.hasNext()) {
                                    BaseTimer timer = (BaseTimer) timers.next();
                                    if (timer.getId() == device.getActiveTimer()) {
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
                                    device.getRemainingHour(), device.getRemainingMinute()));
                        } else {
                            timerEnabledSwitch.setSilentChecked(device.isTimerEnabled());
                            String startTime = null;
                            if (device.getPoweronHour() < 24 && device.getPoweronMinute() < 60) {
                                Date start = null;
                                try {
                                    // Hour and minute are parsed and then formatted with the
                                    // system time format, so 7 and 5 show as 07:05 or 7:05 AM.
                                    start = new SimpleDateFormat("H-m", Locale.ROOT).parse(
                                            device.getPoweronHour() + "-" + device.getPoweronMinute());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                startTime = android.text.format.DateFormat.getTimeFormat(getContext()).format(start);
                            }
                            timerStartText.setText(startTime);
                            switchOffSwitch.setSilentChecked(device.isSwitchOffActive());
                            switchOffDurationText.setText(getString(2131822085, device.getRemainingHour()));
                            switchOffRemainingText.setEnabled(device.isSwitchOffActive());
                            switchOffRemainingText.setText(getString(2131822081, device.getRemainingHour(), device.getRemainingMinute()));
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
                            ecoModeSwitch.setSilentChecked(device.isEcoMode());
                            ecoTimerSwitch.setSilentChecked(device.isEcoTimer());
                            ecoStartRow.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoEndRow.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoStartLabel.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoEndLabel.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoStartIcon.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoEndIcon.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoStartText.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoEndText.setEnabled(device.isEcoTimer() && device.isControllable());
                            ecoStartText.setText(getString(2131821499, device.getEcoStartHour(), device.getEcoStartMinute()));
                            ecoEndText.setText(getString(2131821499, device.getEcoEndHour(), device.getEcoEndMinute()));
                            ecoMaxAirflowSeekBar.setProgress(device.getEcoMaxAirflow());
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
                        nightModeSwitch.setSilentChecked(device.isDayMode());
                    }
                };
                break;
            case "impulse":
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        impulseSwitch.setSilentChecked(device.isImpulse());
                        impulseDurationText.setText(DateUtils.formatElapsedTime(device.getImpulseDuration()));
                        if (device.isImpulse()) {
                            closeButton.setText(2131821884);
                            tiltButton.setText(2131821876);
                        } else {
                            closeButton.setText(2131821886);
                            tiltButton.setText(2131821885);
                        }
                    }
                };
                break;
            // Corrects the device clock when it is more than 30 minutes (1,800,000 ms) off: sends
            // the current time in seconds and rereads the parameters 500 ms later.
            case "acs_timestamp_set": {
                long now = new Date().getTime();
                if (Math.abs(device.getTimestamp() * 1000L - now) > 1800000L) {
                    client.sendJson(device, DeviceCommands.paramCommand("setAdminDeviceParams",
                            "timestamp", now / 1000L).payload);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            client.sendJson(device, DeviceCommands.simpleCommand("getDeviceParams").payload);
                        }
                    }, 500L);
                }
                return;
            }
            case "acs_got_device":
                new Handler(Looper.getMainLooper()).post(() -> onSubDeviceReported(source, value));
                return;
            // Starts the user walk with the first id; acs_got_user continues it.
            case "acs_got_user_ids": {
                pendingActions = device.getUsers().keySet().iterator();
                int userId = pendingActionCount = (Integer) pendingActions.next();
                client.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", userId).payload);
                return;
            }
            default:
                return;
        }

        // Posts the runnable the switch chose.
        h.post(r);
    }

    // Colours the mode icons and the fan step bars for the given mode and sets the state texts.
    private void applyModeStyle(int mode) {
        // The four colours are resolved against the activity theme.
        int colorAccent = this.getResources().getColor(2131099830, getActivity().getTheme());
        int colorOn = this.getResources().getColor(2131099828, getActivity().getTheme());
        int colorOff = this.getResources().getColor(2131099831, getActivity().getTheme());
        int colorDefault = this.getResources().getColor(2131099829, getActivity().getTheme());
        // Default image by lock type; modes 1, 2 and 16 may switch it to the airflow icon.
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
            // Mode 5 lights frames up to the step whose icon is the off drawable: the first step
            // lights one frame, the second two, the third three; the fourth frame stays default.
            case 5:
                this.modeIcon.setColorFilter(colorOn);
                this.sectionIconM.setColorFilter(colorOff);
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
            // Same filling as mode 5, using the heat step marker.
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
            // Same filling again, using the cool step marker.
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

                this.autoModeFrame2.setVisibility(View.VISIBLE);
                this.controlDetailRow.setVisibility(View.VISIBLE);
                break;
            // Unknown modes also colour the action button.
            default:
                this.modeIcon.setColorFilter(colorDefault);
                this.sectionIconM.setColorFilter(colorDefault);

                this.fanStepFrame9.setBackgroundColor(colorDefault);
                this.fanStepFrame16.setBackgroundColor(colorDefault);
                this.fanStepFrame19.setBackgroundColor(colorDefault);
                this.fanStepFrame12.setBackgroundColor(colorDefault);
                this.autoModeFrame2.setVisibility(View.GONE);
                this.controlDetailRow.setVisibility(View.GONE);
                this.actionButton.setBackgroundColor(colorOn);
                break;
        }

        String stateText;
        // State text from the window state; some texts depend on the door, fully-openable and
        // primary-ventilation flags.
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

        // With access control and a known last user, the state line names card or PIN; otherwise
        // hasDisplay chooses the state format.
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

        this.labelTwo.setText(this.getString(this.device.hasDisplay() ? 2131821724 : R.string.state_x, stateText));
        String string = "---";
        // Display devices add a second line from the display state; 8 leaves "---" and unlisted
        // values show the undefined text.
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

            this.humidityLabel.setText(this.getString(2131821726, string));
        }

    }

    /**
     * Sets the orientation and scene icons, their tints and a status text.
     */
    private void updateOrientationIcons() {
        int orientationDrawable;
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

        int sceneDrawable = 2131231025;
        int sceneLabel = 2131821448;
        int iconColor = 2131099829;
        int sceneColor;
        // Scene 1 keeps the first label; 2 and 3 set their own labels and icons; other scenes show
        // the undefined text. Ambiance control shows on or off with its own colour, and devices
        // with neither leave sceneLabel at 0, which selects the idle text.
        if (this.device.supportsScenes()) {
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
            sceneLabel = 0;
            sceneColor = 0;
        }

        String statusText = orientationLabel != 0 && sceneLabel != 0 ? this.getString(R.string.state_x_ventilation_active_y, this.getString(orientationLabel), this.getString(sceneLabel)) : this.getString(R.string.state_idle);
        // Activity state -1 keeps the default colour, 1 uses the accent, 2 forces the idle text,
        // and any other value a third colour.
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

        // The scene icon follows the orientation colour unless ambiance set its own.
        int sceneTint = sceneColor == 0 ? iconColor : sceneColor;
        this.orientationIcon.setImageResource(orientationDrawable);
        this.secondaryIcon.setImageResource(sceneDrawable);
        this.orientationIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this.getContext(), iconColor)));
        this.secondaryIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this.getContext(), sceneTint)));
        this.sectionLabelAr.setText(statusText);
    }

    /**
     * Type 10 switches its relay off. Doors other than ACS doors confirm first unless a preference
     * exists or confirmation is disabled; ACS devices do nothing; all others open at once.
     */
    private void onLockOpenCloseClicked(View view) {
        if (this.device.getDeviceType() == 10) {
            this.client.sendJson(this.device, ((RelayDevice) this.device).getRelayOffCommand().payload);
            return;
        }
        if (this.device.isDoor() && !this.device.isAcsDevice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.AppAlertDialogStyle);
            builder.setTitle(R.string.open_lock).setMessage(R.string.command_full_open).setPositiveButton(R.string.yes, (dialog, which) -> {
                this.sendOpenCommand(dialog, which);
            }).setNegativeButton(R.string.no, null);
            // With no stored preference, disabled confirmation opens immediately and rereads after
            // 1.5 s; otherwise a neutral button records the confirmation.
            if (this.device.getConfirmPreference() == null) {
                if (this.device.isConfirmationDisabled()) {
                    this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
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
        if (this.device.isAcsDevice()) {
            return;
        }
        // Non-door, non-ACS devices open at once with no confirmation. The device's two-sash flag and
        // lastSelectedCommand go along with the request.
        this.client.sendJson(this.device, DeviceCommands.setLockMode("openclose", "OPEN", this.device.hasTwoSashes(), this.lastSelectedCommand).payload);
    }

    /**
     * Shows the RSSI and a Wi-Fi icon: above -70 full, above -85 half (second colour), above -100
     * low, else none, both of the last two in a third colour. -90 shows low.
     */
    private void updateSignalStrength() {
        int rssi = this.device.getRssi();
        this.nightCoolingValueLabel.setText(this.getString(R.string.RSSI, rssi));
        int icon;
        int color;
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
        this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
    }

    private void acceptPrompt(DialogInterface dialog, int which) {
        this.device.setSkipConfirmation(true);
    }

    /**
     * Same flow as onLockOpenCloseClicked, without the delayed reread.
     */
    private void onOpenCloseWithoutDelay(View view) {
        if (this.device.getDeviceType() == 10) {
            this.client.sendJson(this.device, ((RelayDevice) this.device).getRelayOffCommand().payload);
            return;
        }
        if (this.device.isDoor() && !this.device.isAcsDevice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.AppAlertDialogStyle);
            builder.setTitle(R.string.open_lock).setMessage(R.string.command_full_open).setPositiveButton(R.string.yes, (dialog, which) -> {
                this.confirmOpenClose(dialog, which);
            }).setNegativeButton(R.string.no, null);
            if (this.device.getConfirmPreference() == null) {
                if (this.device.isConfirmationDisabled()) {
                    this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
                    return;
                }

                builder.setNeutralButton(R.string.dont_remind_me_again, (dialog, which) -> {
                    this.acceptPrompt(dialog, which);
                });
            }

            builder.show();
            return;
        }
        if (this.device.isAcsDevice()) {
            return;
        }
        this.client.sendJson(this.device, DeviceCommands.setLockMode("openclose", "OPEN", this.device.hasTwoSashes(), this.lastSelectedCommand).payload);
    }

    /**
     * Delegated devices open the EnOcean settings with the parent backend's io and the parent
     * device; all others open the general settings.
     */
    private void onSettingsClicked(View view) {
        Intent intent;
        if (this.client instanceof DeviceDelegate) {
            intent = new Intent(this.getActivity(), EnOceanSettingsActivity.class);
            intent.putExtra("io", ((DeviceDelegate) this.client).getParent() == ((Application_SI) this.getActivity().getApplication()).getLocalBackend() ? 0 : 1);
            intent.putExtra("parent", ((DeviceDelegate) this.client).getDevice().toString());
        } else {
            intent = new Intent(this.getActivity(), MoreSettingsActivity.class);
            intent.putExtra("io", this.client == ((Application_SI) this.getActivity().getApplication()).getLocalBackend() ? 0 : 1);
        }

        intent.putExtra("item", this.device.toString());
        this.getActivity().startActivity(intent);
    }

    /**
     * The user id is passed only for the local backend; the cloud gets 0.
     */
    private void onAcsUserSettingsClicked(Application_SI app, View view) {
        Intent intent = new Intent(this.getActivity(), AcsUserSettingsActivity.class);
        intent.putExtra("device", this.device.toString());
        intent.putExtra("user_id", this.client == app.getLocalBackend() ? this.device.getUserId() : 0);
        intent.putExtra("io_type", this.client != app.getLocalBackend() ? 1 : 0);
        this.startActivity(intent);
    }

    private void onNightCoolingTimerChanged(CompoundButton button, boolean checked) {
        this.client.sendJson(this.device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_timer", checked).payload);
    }

    /**
     * Admins open user management; others are told it is not for guests.
     */
    private void onUserManagementClicked(Application_SI app, View view) {
        if (this.device.getConnection().adminAccess) {
            Intent intent = new Intent(this.getActivity(), AcsUserManagementActivity.class);
            intent.putExtra("device", this.device.toString());
            intent.putExtra("io_type", this.client == app.getLocalBackend() ? 0 : 1);
            this.startActivity(intent);
        } else {
            (new AlertDialog.Builder(this.getContext(), R.style.AppAlertDialogStyle)).setTitle(R.string.user_management).setMessage(R.string.not_for_guest).setPositiveButton(R.string.ok, null).show();
        }

    }

    private void requestAcsIdsAndOpen(Intent intent) {
        this.client.sendCommand(this.device, "getAcsDeviceIds");
        this.startActivity(intent);
    }

    /**
     * Admins open device management, fetching ACS ids first for ACS devices, hubs and gateways.
     * Non-admins of those device kinds authenticate first; all others get the guest notice.
     */
    private void onAcsDeviceManagementClicked(Application_SI app, View view) {
        Intent intent = new Intent(this.getActivity(), AcsDeviceManagementActivity.class);
        intent.putExtra("device", this.device.toString());
        intent.putExtra("io_type", this.client == app.getLocalBackend() ? 0 : 1);
        if (this.device.getConnection().adminAccess) {
            if (this.device.isAcsDevice() || this.device.isAcsHub() || this.device.isAcsGateway()) {
                this.client.sendCommand(this.device, "getAcsDeviceIds");
            }

            this.startActivity(intent);
        } else if (!this.device.isAcsDevice() && !this.device.isAcsHub() && !this.device.isAcsGateway()) {
            (new AlertDialog.Builder(this.getContext(), R.style.AppAlertDialogStyle)).setTitle(R.string.user_management).setMessage(R.string.not_for_guest).setPositiveButton(R.string.ok, null).show();
        } else {
            this.runAfterAuth(() -> this.requestAcsIdsAndOpen(intent));
        }

    }

    private void onNightCoolingTimerRowClicked(View view) {
        nightCoolingTimerSwitch.setChecked(!nightCoolingTimerSwitch.isChecked());
    }

    private void onNightCoolingModeRowClicked(View view) {
        nightCoolingModeSpinner.performClick();
    }

    private void onRelayRowClicked(View view) {
        relaySwitch.setChecked(!relaySwitch.isChecked());
    }

    /**
     * Like the silent switch, the relay state decides which of the two close buttons is shown.
     */
    private void onRelayChecked(CompoundButton button, boolean isChecked) {
        // Ignored until onResume has completed.
        if (!initialized) {
            return;
        }
        closeButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        closeAndLockButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "relais1", isChecked).payload);
    }

    /**
     * Tilt is offered only without an open button; tiltable devices take OPEN as their tilt
     * position.
     */
    private void onTiltClicked(View view) {
        client.sendJson(device, DeviceCommands.setLockMode("openclose", "OPEN", device.hasTwoSashes(), selectedSash).payload);
    }

    /**
     * The counterpart of the close arrow.
     */
    private void onOpenArrowClicked(View view) {
        if (device.getDeviceType() == 10) {
            client.sendJson(device, ((RelayDevice) device).getRelayOnCommand().payload);
            return;
        }
        if (device.isSystem()) {
            // Variant 2 systems have open and close swapped.
            if (device.getVariant() == 2) {
                client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
            } else {
                client.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
            }
            return;
        }
        client.sendJson(device, DeviceCommands.setLockMode("openclose", "OPEN", device.hasTwoSashes(), selectedSash).payload);
    }

    /**
     * Sends the inverse of the cached lock state for the selected sash.
     */
    private void onLockControlClicked(View view) {
        client.sendJson(device, DeviceCommands.setLockMode("locked", !device.isLocked(), device.hasTwoSashes(), selectedSash).payload);
    }

    /**
     * Completes the sash-dependent enabling for the open, open-to-turn and lock buttons. State 0
     * means unknown; 1 is open and 9 the turn position.
     */
    private void updateControlButtons() {
        int state1 = device.getLockState();
        int state2 = device.getSecondaryState();
        // Both sashes: each button stays enabled unless both sashes are already in its target
        // state, and neither state may be unknown.
        if (selectedSash == 0) {
            boolean anyUnknown = state1 == 0 || state2 == 0;
            openButton.setEnabled((state1 != 1 || state2 != 1) && !anyUnknown);
            openToTurnButton.setEnabled((state1 != 9 || state2 != 9) && !anyUnknown);
            lockControlButton.setEnabled(device.hasLockControl() && !anyUnknown);
        } else {
            // Single sash: that sash's own state decides.
            int state = selectedSash == 1 ? state1 : state2;
            openButton.setEnabled(state != 0 && state != 1);
            openToTurnButton.setEnabled(state != 0 && state != 9);
            lockControlButton.setEnabled(device.hasLockControl() && state != 0);
        }
    }

    private void updateLockStatus() {
        boolean locked = device.isLocked();
        lockStatusText.setText(locked ? R.string.locked : R.string.unlocked);
        lockStatusIcon.setActivated(locked);
        lockToggleIcon.setActivated(!locked);
    }

    /**
     * Selects the stored action and records it in pollCount, so the spinner's first callback sends
     * nothing.
     */
    private void updateButtonAction() {
        pollCount = device.getButtonAction();
        buttonActionSpinner.setSelection(device.getButtonAction());
    }

    /**
     * Handle position: 0 closed, 1 open, 2 tilted.
     */
    private void updateHandle() {
        switch (device.getHandleState()) {
            case 1:
                handleText.setText(R.string.open);
                break;
            case 2:
                handleText.setText(R.string.tilt_vent);
                break;
            default:
                handleText.setText(R.string.closed);
        }
        handleIcon.setActivated(device.getHandleState() != 0);
    }

    private void updateHandleDetails() {
        handleDetailText.setText(device.getHandleDetails());
    }

    private void updateHandleMode() {
        String[] modes = getResources().getStringArray(R.array.handle_modes);
        int mode = device.getHandleMode();
        // Out-of-range modes show an empty string.
        handleModeText.setText(mode >= 0 && mode < modes.length ? modes[mode] : "");
    }

    /**
     * The all-handles buttons make sense only while handles are known.
     */
    private void updateHandles() {
        boolean hasHandles = device.getWindows() != null && !device.getWindows().isEmpty();
        lockAllButton.setEnabled(hasHandles);
        unlockAllButton.setEnabled(hasHandles);
    }

    private void updateInputSettings() {
        inhibitSwitch.setSilentChecked(device.isInhibited());
    }

    private void updateOutputSettings() {
        switchOffSwitch.setSilentChecked(device.isSwitchOffActive());
    }

    private void updateSensorSettings() {
        secondaryLevelSeekBar.setProgress(device.getSecondaryLevel());
    }

    /**
     * Rebinds every extension row from the device it carries as its tag.
     */
    private void updateEnoceanView() {
        for (LinearLayout layout : new LinearLayout[]{primaryExtensionsLayout, secondaryExtensionsLayout}) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View row = layout.getChildAt(i);
                if (row.getTag() instanceof Device) {
                    bindDeviceRow(row, (Device) row.getTag());
                }
            }
        }
    }

    /**
     * Remote access is switched by an admin connection, or by a user whose remote access is enabled.
     */
    private boolean canSwitchRemote() {
        return device.getConnection().adminAccess || device.isRemoteAccessEnabled();
    }

    /**
     * Same rules as the remote row in onCreateView, without the icon.
     */
    private void updateRemoteSettings() {
        remoteRow.setEnabled(canSwitchRemote());
        remoteTitle.setEnabled(canSwitchRemote());
        remoteSwitch.setEnabled(canSwitchRemote());
        remoteSwitch.setSilentChecked(device.isRemoteActive());
    }

    /**
     * A device still in set-up is offered the Wi-Fi set-up wizard.
     */
    private void showSetupHint() {
        new AlertDialog.Builder(getContext(), R.style.AppAlertDialogStyle)
                .setTitle(R.string.setup_hint_title)
                .setMessage(R.string.setup_hint_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Intent intent = new Intent(getActivity(), WiFiWizardActivity.class);
                    intent.putExtra("item", device.toString());
                    intent.putExtra("init", true);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
