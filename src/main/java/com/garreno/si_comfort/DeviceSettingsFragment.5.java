package com.garreno.si_comfort;

import app.device.RelayDevice;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.format.DateUtils;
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
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import command.DeviceCommands;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.NativeSI;
import com.garreno.si_comfort.backend.SettingsStore;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.ui.HighlightAdapter;

/**
 * Settings screen for one device. onCreateView builds each section from what device reports it
 * supports, hides the sections it lacks, and wires every control to send setDeviceParams or
 * another command through client. listener and client are used without a null check, so both must
 * be set before the view is created. A null device gets the bare layout back.
 */
public class DeviceSettingsFragment extends Fragment implements DeviceManager.StatusListener, DeviceManager.DeviceListener, DeviceManager.ConnectionListener {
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
	Host listener;
	private Spinner fanModeSpinner;
	private Button filterShopButton;
	private View impulseRow;
	private Spinner activeModeSpinner;
	private View scheduleButtonRow;
	Device device;
	private Spinner altFanModeSpinner;
	private Button filterResetButton;
	private ProgSwitch impulseSwitch;
	private View ecoSection;
	private View scheduleButtonTitle;
	DeviceManager client;
	private Spinner extendedModeSpinner;
	private View deviceInfoRow;
	private View impulseDurationRow;
	private View ecoModeRow;
	private View scheduleButtonIcon;
	private ScheduledExecutorService executor;
	private View bathControlRow;
	private View deviceInfoIcon;
	private TextView impulseDurationText;
	private View ecoTimerRow;
	private View alarmSection;
	private Handler handler;
	private View bathControlDivider;
	private View deviceInfoTitle;
	private View dayModeRow;
	private View ecoStartRow;
	private View alarmToneRow;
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
	 * Handle of the repeating send started while a seek bar is dragged. The fan-level, CO2 and
	 * maximum-airflow bars share this one field.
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
	private Runnable refreshTask;
	private TextView indoorLabel;
	private View driveSection;
	private View durationSection;
	private ProgSwitch ecoTimerSwitch;
	private View remoteRow;
	/**
	 * 0 means both sashes, 1 and 2 a single sash. It is passed as the sash argument of drive
	 * actions. Two-sash devices without sash selection are fixed to 1.
	 */
	private int selectedSash;
	private View outdoorLabel;
	private View driveHeader;
	private View durationRow;
	private SeekBar ecoMaxAirflowSeekBar;
	private View remoteIcon;
	private View modeIcon;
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared before any listener is attached. The auto-mode and silent-mode listeners return
		// early while it is false, so the initial switch states set during setup send no commands.
		initialized = false;
		final View view = inflater.inflate(2131492955, container, false);

		if (device == null) return view;

		// One Toast instance is kept for the fragment and reused for the eco-mode message.
		toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
		// The host is told up front whether advanced settings exist, with null as the second
		// argument.
		listener.onResult(device.hasAdvancedSettings(), null);

		modeIcon = view.findViewById(2131297428);
		modeIcon.setVisibility(device.hasAdvancedSettings() ? View.VISIBLE : View.GONE);

		nameRow = view.findViewById(2131297087);
		nameRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				final View popupView = LayoutInflater.from(getContext()).inflate(2131492965, null);
				final EditText editText = (EditText) popupView.findViewById(2131296814);
				String currentName = device.getName();
				editText.setText(currentName);
				// The caret goes to the end of the current name. getName must not return null
				// here, since its length is read.
				editText.setSelection(currentName.length());

				final AlertDialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
						.s(2131821703)
						.u(popupView)
						.o(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String name = editText.getText().toString();
								// Systems and single devices use different keys, systemname or
								// devicename. Location and floor follow the same split.
								client.send(device, DeviceCommands.paramCommand("setDeviceParams", device.isSystem() ? "systemname" : "devicename", name).payload);
								// Only systems get a getDeviceParams request 500 ms after the
								// change. Single devices get no follow-up read.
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
						.i(android.R.string.cancel, null)
						.a();
				// Resizes the dialog window when the soft keyboard opens, so the field and buttons
				// stay visible.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the Done action is consumed. Other editor actions return false and
						// keep their default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.h(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
				// Focus is requested after show, once the dialog is on screen.
				editText.requestFocus();
			}
		});

		locationRow = view.findViewById(2131297095);
		locationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				final View popupView = LayoutInflater.from(getContext()).inflate(2131492965, null);
				final EditText editText = (EditText) popupView.findViewById(2131296814);
				String currentName = device.getLocation();
				editText.setText(currentName);
				editText.setSelection(currentName.length());

				final AlertDialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
						.s(2131821706)
						.u(popupView)
						.o(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String name = editText.getText().toString();
								// Same flow as the name dialog, with systemlocation or
								// devicelocation as the key.
								client.send(device, DeviceCommands.paramCommand("setDeviceParams", device.isSystem() ? "systemlocation" : "devicelocation", name).payload);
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
						.i(android.R.string.cancel, null)
						.a();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.h(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
				editText.requestFocus();
			}
		});

		floorRow = view.findViewById(2131297049);
		floorRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				final View popupView = LayoutInflater.from(getContext()).inflate(2131492965, null);
				final EditText editText = (EditText) popupView.findViewById(2131296814);
				String currentName = device.getFloor();
				editText.setText(currentName);
				editText.setSelection(currentName.length());

				final AlertDialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
						.s(2131821636)
						.u(popupView)
						.o(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								String name = editText.getText().toString();
								// Same flow as the name dialog, with systemfloor or devicefloor as
								// the key.
								client.send(device, DeviceCommands.paramCommand("setDeviceParams", device.isSystem() ? "systemfloor" : "devicefloor", name).payload);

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
						.i(android.R.string.cancel, null)
						.a();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							dialog.h(DialogInterface.BUTTON_POSITIVE).performClick();
							return true;
						}
						return false;
					}
				});
				editText.requestFocus();
			}
		});

		nameDetail = view.findViewById(2131298010);
		nameText = (TextView) view.findViewById(2131297750);
		nameText.setText(device.getName());
		locationDetail = view.findViewById(2131298016);
		locationText = (TextView) view.findViewById(2131297753);
		locationText.setText(device.getLocation());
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
		if (device.hasFanLevel()) {
			fanLevelSection.setVisibility(View.VISIBLE);

			if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
				// Example: 5 levels without includeCross gives max 4, and progress 0 to 4 is sent
				// as levels 1 to 5. 9 levels gives max 9, and progress 0 to 9 is sent unchanged.
				fanLevelSeekBar.setMax(!includeCross ? device.getFanLevelCount() - 1 : device.getFanLevelCount());
				// The weight sum is one less than the step count, matching the number of gaps
				// between labels.
				fanStepLabels.setWeightSum(device.getFanLevelCount() - 1);
			} else {
				fanLevelSeekBar.setMax(!includeCross ? device.getFanPowerSteps() - 1 : device.getFanPowerSteps());
				fanStepLabels.setWeightSum(device.getFanPowerSteps() - 1);
			}

			// Levels are 1-based and seek progress is 0-based, so level 1 maps to progress 0.
			fanLevelSeekBar.setProgress(device.getFanLevel() - 1);
			// The cases fall through on purpose: a lower count hides every label above it.
			// Example: 4 levels hides labels 5 to 7 and gaps 3 to 5, leaving labels 1 to 4. 7
			// levels hides nothing.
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
				// Reached for 7 levels and for counts outside 2 to 6. Only above 7 levels is the
				// whole label row hidden.
				default:
					if (includeCross) {
						fanStepLabels.setVisibility(View.GONE);
					}
			}
		} else {
			fanLevelSection.setVisibility(View.GONE);
		}

		// The airflow text is shown only on fan-power devices and starts from the current level.
		if (device.usesFanPower()) {
			airflowText.setVisibility(View.VISIBLE);
			airflowText.setText(getString(2131821829, Math.round(device.getAirflow(device.getFanLevel()))));
		} else {
			airflowText.setVisibility(View.GONE);
		}

		fanLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Sends the current position once a second from the executor during a drag. Key and
			// offset follow the same rules as onStopTrackingTouch.
			private void applyProgress(SeekBar seekBar, boolean includeCross) {
				if (device.usesFanPower()) {
					if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
						// Percent devices turn the position into a share of the power steps.
						// Example: progress 3 with 10 steps gives round(0.3 * 100) = 30 before the
						// includeCross offset.
						float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !includeCross ? level + 1.0F : level).payload);
					} else {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !includeCross ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
					}
				} else if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
					float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !includeCross ? level + 1.0F : level).payload);
				} else {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !includeCross ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
				}
				scheduleDelayedAction();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only fan-power devices clamp the position and update the airflow label. Other
				// devices only get the level icon below.
				if (device.usesFanPower()) {
					if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
						// A position below the minimum level is pushed back to it. setProgress
						// re-enters this callback with the clamped value, which then updates the
						// label.
						if (progress < device.getMinFanLevel()) {
							fanLevelSeekBar.setProgress(device.getMinFanLevel());
						} else if (!device.isEcoModeOn() || progress <= device.getEcoMaxAirflow() || !pollingEnabled) {
							airflowText.setText(getString(2131821829,
									Integer.valueOf(Math.round(device.getAirflow(includeCross ? progress : progress + 1)))));
						} else {
							// Eco mode limits the airflow
							fanLevelSeekBar.setProgress(device.getEcoMaxAirflow());
							showToast(getString(2131822057));
						}
					} else {
						// The minimum is a percentage here and is turned into seek steps. Example:
						// minimum 20 with 10 steps gives round(0.2 * 10) = 2.
						int minProgress = Math.round(device.getMinFanLevel() / 100.0F * device.getFanPowerSteps());
						if (progress < minProgress) {
							fanLevelSeekBar.setProgress(minProgress);
						} else if (!device.isEcoModeOn() || progress <= device.getEcoMaxAirflow() || !pollingEnabled) {
							int level = Math.round((float) progress / device.getFanPowerSteps() * 100.0F);
							airflowText.setText(getString(2131821829,
									Integer.valueOf(Math.round(device.getAirflow(!includeCross ? level + 1 : level)))));
						} else {
							fanLevelSeekBar.setProgress(device.getEcoMaxAirflow());
							showToast(getString(2131822057));
						}
					}
				}
				pollingEnabled = true;
				// Seven-level devices show an extra icon for levels 3, 6 and 7
				if (device.getFanLevelCount() == 7) {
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
				// Repeats the send every second, starting one second after the drag begins, so the
				// device follows the thumb during a long drag. The task runs on executor, not on
				// the UI thread. The handle overwrites whatever pollTask held.
				pollTask = executor.scheduleAtFixedRate(() -> applyProgress(seekBar, includeCross), 1L, 1L, TimeUnit.SECONDS);
				scheduleDelayedAction();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (pollTask != null) {
					// cancel(false) lets a send that is already running finish. The final position
					// is then sent directly below.
					pollTask.cancel(false);
					pollTask = null;
				}
				// Same test as includeCross, read again from device when the thumb is released.
				boolean crossLevel = device.getFanLevelCount() > 7;
				if (device.usesFanPower()) {
					if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
						float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !crossLevel ? level + 1.0F : level).payload);
					} else {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanpower", !crossLevel ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
					}
				} else if (device.isPercentFanDevice() || device.isPercentFanSystem()) {
					float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !crossLevel ? level + 1.0F : level).payload);
				} else {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "fanlevel", !crossLevel ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
				}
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

		if (device.hasBathControl()) {
			bathControlRow.setVisibility(View.VISIBLE);
			bathControlDivider.setVisibility(View.VISIBLE);
			bathControlRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					final Intent intent = new Intent(getActivity(), BathControlActivity.class);
					intent.putExtra("item", device.toString());
					// The extra io is 0 when client is the application's local manager and 1
					// otherwise. The same rule is used for the other activities started here.
					intent.putExtra("io", client == ((Application_SI) getActivity().getApplication()).getLocalManager() ? 0 : 1);
					getActivity().startActivity(intent);
				}
			});
		} else {
			bathControlRow.setVisibility(View.GONE);
			bathControlDivider.setVisibility(View.GONE);
		}

		if (device.hasAutoMode()) {
			autoModeSection.setVisibility(View.VISIBLE);
			maxAirflowRow.setVisibility(device.hasAutoMaxAirflow() ? View.VISIBLE : View.GONE);
			maxAirflowDivider.setVisibility(device.hasAutoMaxAirflow() ? View.VISIBLE : View.GONE);
			co2Row.setVisibility(device.hasCo2Sensitivity() ? View.VISIBLE : View.GONE);
			co2Divider.setVisibility(device.hasCo2Sensitivity() ? View.VISIBLE : View.GONE);
			maxAirflowText.setVisibility(View.GONE);
			// The step scale is shown only for fewer than 8 levels.
			maxAirflowScale.setVisibility(device.getFanLevelCount() < 8 ? View.VISIBLE : View.GONE);

			// Falls through like the fan labels but hides from the low end: 2 levels hides airflow
			// labels and gaps 1 to 5, and 6 levels hides only label 5 and gap 5.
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
				// Above 7 levels the numeric airflow text replaces the scale.
				default:
					if (includeCross) {
						maxAirflowText.setVisibility(View.VISIBLE);
					}
			}

			// The silent listener only updates the enabled state and sends nothing. Unlike the
			// normal listener, it also keeps the fan controls off when the device reports fan
			// control as disabled.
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

			// Normal listener: ignored until initialized, then toggles the fan controls and sends
			// automode.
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
					// 0.6 alpha dims the disabled spinners, as in the silent listener.
					fanModeSpinner.setAlpha(!isChecked ? 1.0f : 0.6f);
					altFanModeSpinner.setAlpha(!isChecked ? 1.0f : 0.6f);
					extendedModeSpinner.setAlpha(!isChecked ? 1.0f : 0.6f);

					if (isChecked) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode", Boolean.TRUE).payload);
					} else {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode", Boolean.FALSE).payload);
					}

					scheduleDelayedAction();
				}
			});

			autoModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggle switch on content area click
					autoModeSwitch.setChecked(!autoModeSwitch.isChecked());
				}
			});

			// The initial state is set after both listeners are attached.
			autoModeSwitch.setSilentChecked(device.isAutoModeOn());

			co2SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					co2Text.setText(getString(2131821258, Integer.valueOf(progress)));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// CO2 sensitivity is sent as the raw seek position: once a second during a
					// drag and once on release.
					pollTask = executor.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode_co2sensity", seekBar.getProgress()).payload);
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

					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode_co2sensity", seekBar.getProgress()).payload);
					scheduleDelayedAction();
				}
			});
			// Set after the listener, so the label shows the initial value.
			co2SeekBar.setProgress(device.getCo2Sensitivity());

			// Level devices with 8 or more levels keep the maximum set in the layout.
			if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
				if (device.getFanLevelCount() < 8) {
					maxAirflowSeekBar.setMax(device.getFanLevelCount() - 1);
				}
			} else {
				maxAirflowSeekBar.setMax(!includeCross ? device.getFanPowerSteps() - 1 : device.getFanPowerSteps());
			}

			maxAirflowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The airflow label uses the position directly, without the +1 offset of the
					// fan-level bar.
					if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
						if (progress < device.getMinFanLevel()) {
							maxAirflowSeekBar.setProgress(device.getMinFanLevel());
						} else {
							maxAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(progress)))));
						}
					} else {
						int minProgress = Math.round(device.getMinFanLevel() / 100.0F * device.getFanPowerSteps());
						if (progress < minProgress) {
							maxAirflowSeekBar.setProgress(minProgress);
						} else {
							int level = Math.round((float) progress / device.getFanPowerSteps() * 100.0F);
							maxAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(level)))));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					pollTask = executor.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
								// Example: progress 2 on a 5-level device sends 3. With
								// includeCross the position is sent as is.
								client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow",
										includeCross ? seekBar.getProgress() : seekBar.getProgress() + 1).payload);
							} else {
								float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
								client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow", !includeCross ? level + 1.0F : level).payload);
							}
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

					if (!device.isPercentFanDevice() && !device.isPercentFanSystem()) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow",
								!includeCross ? seekBar.getProgress() + 1 : seekBar.getProgress()).payload);
					} else {
						float level = Math.round((float) seekBar.getProgress() / device.getFanPowerSteps() * 100.0F);
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "automode_maxairflow", !includeCross ? level + 1.0F : level).payload);
					}
					scheduleDelayedAction();
				}
			});
		} else {
			autoModeSection.setVisibility(View.GONE);
		}

		if (device.hasFanMode()) {
			fanModeSection.setVisibility(View.VISIBLE);

			// Only one of the three mode spinners is visible. Extended modes win over alt modes,
			// and alt modes over the plain list.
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

			// All three adapters are built whichever spinner is visible, so the shared listeners
			// and activeModeAdapter can refer to any of them.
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

			// With bath control the active list is the extended or the plain one; the alt list is
			// never picked here.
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
				// The temporary entry is the last item and is selected without animation. Bath
				// control modes other than 1 to 4 add nothing, and the last regular entry is
				// selected instead.
				activeModeAdapter.notifyDataSetChanged();
				activeModeSpinner.setSelection(activeModeAdapter.getCount() - 1, false);
			}

			// Fan mode is 1-based and 0 means none, which leaves the spinner at its first entry.
			// Example: mode 3 selects position 2. Only the plain or alt spinner is set here.
			if (device.getFanMode() != 0) {
				tapCount = device.getFanMode() - 1;
				(device.usesAltModes() ? altFanModeSpinner : fanModeSpinner).setSelection(tapCount, false);
			}

			fanModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					(!device.usesExtendedModes() ? device.usesAltModes() ? altFanModeSpinner : fanModeSpinner : extendedModeSpinner).performClick();
				}
			});

			AdapterView.OnItemSelectedListener fanModeListener = new FanModeSpinnerListener(this);
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (activeModeAdapter != null && event.getAction() == MotionEvent.ACTION_UP) {
						// Remove the temporary entries once the user opens the list
						while (activeModeAdapter.getPosition(getString(2131821913)) >= 0) {
							// Notification is off during the removal, so each remove does not
							// redraw. The loop drops every copy in case the entry was added more
							// than once. Turning notification back on does not notify by itself.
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

			// The touch listener goes on both the spinner and the row, because the row opens the
			// spinner through performClick.
			if (device.hasBathControl()) {
				activeModeSpinner.setOnTouchListener(onTouchListener);
				fanModeRow.setOnTouchListener(onTouchListener);
			}

			fanModeSpinner.setOnItemSelectedListener(fanModeListener);
			altFanModeSpinner.setOnItemSelectedListener(fanModeListener);
			extendedModeSpinner.setOnItemSelectedListener(new ModeSpinnerListener(this));
		} else {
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
		if (device.hasEcoMode()) {
			ecoSection.setVisibility(View.VISIBLE);
			// The initial state is set before the listener, so no ecomode is sent at setup.
			ecoModeSwitch.setSilentChecked(device.isEcoModeOn());

			ecoModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
					// Every change sends ecomode, including one made by a row click.
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "ecomode", enable).payload);
				}
			});

			ecoModeRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					ecoModeSwitch.setChecked(!ecoModeSwitch.isChecked());
				}
			});

			ecoTimerSwitch.setSilentChecked(device.isEcoTimerOn());
			ecoTimerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "ecotimer", isChecked).payload);
				}
			});

			ecoTimerRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					ecoTimerSwitch.setChecked(!ecoTimerSwitch.isChecked());
				}
			});

			ecoStartText.setText(getString(2131821499, Integer.valueOf(device.getEcoStartHour()), Integer.valueOf(device.getEcoStartMinute())));
			ecoEndText.setText(getString(2131821499, Integer.valueOf(device.getEcoEndHour()), Integer.valueOf(device.getEcoEndMinute())));

			// One listener factory serves start and end; the boolean picks which time is edited.
			ecoStartRow.setOnClickListener(createEcoModeTimeListener(savedInstanceState, true));
			ecoEndRow.setOnClickListener(createEcoModeTimeListener(savedInstanceState, false));

			ecoMaxAirflowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress < device.getMinFanLevel()) {
						ecoMaxAirflowSeekBar.setProgress(device.getMinFanLevel());
					} else {
						// The label uses the position directly. The value is sent raw, only on
						// release, with no repeating send during a drag.
						ecoMaxAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(progress)))));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "ecomode_maxairflow", seekBar.getProgress()).payload);
				}
			});
			// Set after the listener, so the minimum clamp and the label apply to the initial
			// value.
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
		if (device.hasNightCooling()) {
			nightCoolingSection.setVisibility(View.VISIBLE);
			nightCoolingAirflowRow.setVisibility(View.VISIBLE);
			nightCoolingModeRow.setVisibility(View.VISIBLE);
			nightCoolingSwitch.setSilentChecked(device.isNightCoolingOn());
			nightCoolingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNightCoolingChecked(buttonView, isChecked));
			nightCoolingRow.setOnClickListener(item -> onNightCoolingRowClicked(item));
			nightCoolingTimerSwitch.setSilentChecked(device.isEcoTimerOn());
			nightCoolingTimerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNightCoolingTimerChecked(buttonView, isChecked));
			nightCoolingTimerRow.setOnClickListener(item -> onNightCoolingTimerRowClicked(item));
			nightCoolingStartText.setText(getString(2131821499, Integer.valueOf(device.getNightCoolingStartHour()), Integer.valueOf(device.getNightCoolingStartMinute())));
			nightCoolingEndText.setText(getString(2131821499, Integer.valueOf(device.getNightCoolingEndHour()), Integer.valueOf(device.getNightCoolingEndMinute())));
			nightCoolingStartRow.setOnClickListener(createNightCoolingTimeListener(true));
			nightCoolingEndRow.setOnClickListener(createNightCoolingTimeListener(false));
			nightCoolingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress < device.getMinFanLevel()) {
						nightCoolingSeekBar.setProgress(device.getMinFanLevel());
					} else {
						nightCoolingAirflowText.setText(getString(2131821829, Integer.valueOf(Math.round(device.getAirflow(progress)))));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Sent raw, only on release.
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_maxairflow", seekBar.getProgress()).payload);
				}
			});
			nightCoolingSeekBar.setProgress(device.getNightCoolingMaxAirflow());

			String[] options = getResources().getStringArray(2130903071);
			List<String> optionsList = new ArrayList<>(Arrays.asList(options));
			nightCoolingModeAdapter = new HighlightAdapter(getContext(), 2131493059, optionsList);
			nightCoolingModeSpinner.setAdapter(nightCoolingModeAdapter);
			if (device.getFanMode() != 0) {
				nightCoolingModeIndex = device.getNightCoolingMode() - 1;
				nightCoolingModeSpinner.setSelection(nightCoolingModeIndex, false);
			}
			nightCoolingModeRow.setOnClickListener(item -> onNightCoolingModeRowClicked(item));
			nightCoolingModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				String fanMode = "";

				// Confirm action of the exhaust-only question. It sends OUT only while logged in.
				private void onOutOnlyConfirmed(DialogInterface dialog, int which) {
					fanMode = "OUT";
					if (device.getLoginState().loggedIn) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_fanmode", fanMode).payload);
					}
					scheduleDelayedAction();
				}

				// Decline action. It stores a value in fanMode and sends nothing.
				private void onOutOnlyDeclined(int position, DialogInterface dialog, int which) {
					fanMode = String.valueOf(position - 1);
					scheduleDelayedAction();
				}

				@Override
				public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
					// A selection equal to the stored index is ignored. This drops the callback
					// for the selection made when the spinner was filled.
					if (nightCoolingModeIndex == position) {
						return;
					}
					// Positions 0 to 3 map to IN, OUT, IN_OUT and IN_OUT_WRG. Any other position
					// leaves fanMode as it was and sends that value again.
					switch (position + 1) {
						case 1:
							fanMode = "IN";
							break;
						case 2:
							fanMode = "OUT";
							// These device types ask before switching to exhaust only
							if (device.getDeviceType() == 5 || device.getDeviceType() == 8 || device.getDeviceType() == 14) {
								new AlertDialog.Builder(getContext(), 2131886093).s(2131822055)
										.g(2131821926).o(2131821290, (dialog, which) -> onOutOnlyConfirmed(dialog, which))
										.i(2131821274, (dialog, which) -> onOutOnlyDeclined(position, dialog, which)).v();
								// Returning here moves the send into the dialog. Confirming sends
								// OUT; declining only changes fanMode and sends nothing.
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
					// Sent only while logged in. scheduleDelayedAction runs either way.
					if (device.getLoginState().loggedIn) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "night_cooling_fanmode", fanMode).payload);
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
		// The section is hidden only when neither indoor nor outdoor values exist. Each half is
		// hidden on its own.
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
			// Humidity is shown without a range check.
			indoorHumidityText.setText(getString(2131821867, Integer.valueOf(device.getIndoorHumidity())));
			outdoorHumidityText.setText(getString(2131821867, Integer.valueOf(device.getOutdoorHumidity())));
		}

		if (device.hasAirQuality()) {
			airQualitySection.setVisibility(View.VISIBLE);
			airQualityView.setState(device.getAirQuality());
		} else {
			airQualitySection.setVisibility(View.GONE);
		}
		// The title is always hidden, even when the air quality section shows.
		airQualityTitle.setVisibility(View.GONE);

		// LEDs
		ledSection = view.findViewById(2131296654);
		ledRow = view.findViewById(2131297020);
		ledTitle = view.findViewById(2131297976);
		ledSwitch = (ProgSwitch) view.findViewById(2131297541);
		if (device.hasLeds()) {
			ledSection.setVisibility(View.VISIBLE);
			ledSwitch.setSilentChecked(device.areLedsOn());
			ledRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					ledSwitch.setChecked(!ledSwitch.isChecked());
				}
			});
			ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "leds", isChecked).payload);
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
		if (device.hasExternalDevices()) {
			externalDevicesSection.setVisibility(View.VISIBLE);
			// Counts by iterating the list. A null list counts as 0.
			int count = 0;
			if (device.getExternalDevices() != null) {
				for (Device externalDevice : (List<Device>) device.getExternalDevices()) {
					count++;
				}
			}
			final int deviceCount = count;
			// Posted, so the text is set on a later pass of the UI thread, after onCreateView
			// returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					externalDevicesCountText.setText(getString(2131821370, Integer.valueOf(deviceCount)));
				}
			});

			externalDevicesRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					Intent intent = new Intent(getActivity(), ExternalDevicesActivity.class);
					intent.putExtra("item", device.toString());
					intent.putExtra("io", client == ((Application_SI) getActivity().getApplication()).getLocalManager() ? 0 : 1);
					intent.putExtra("saved", false);
					getActivity().startActivity(intent);
				}
			});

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
		// The timer section is shown only for devices without a drive; drive devices use
		// timerButton and durationRow.
		if (device.hasTimer() && !device.hasDrive()) {
			timerSection.setVisibility(View.VISIBLE);
			timerRepeatRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					timerRepeatSwitch.setChecked(!timerRepeatSwitch.isChecked());
				}
			});
			timerRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Sync the device clock before changing the timer
					Calendar now = Calendar.getInstance(TimeZone.getDefault());
					// The device clock is set from the local hour, minute and second in the
					// default time zone, before the repeat flag is sent.
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "clock",
							DeviceCommands.hourMinuteSecond(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND))).payload);
					client.send(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "repeat", isChecked).payload);
				}
			});
			timerStartRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// An hour of 24 or more, or a minute of 60 or more, counts as unset, and the
					// picker opens at 00:00. The 12/24-hour display follows the system setting.
					boolean validTime = device.getTimerStartHour() < 24 && device.getTimerStartMinute() < 60;
					TimePickerDialog dialog = new TimePickerDialog(getContext(), 2131886093,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
									client.send(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "poweron_time", DeviceCommands.hourMinute(hourOfDay, minute)).payload);
								}
							}, validTime ? device.getTimerStartHour() : 0, validTime ? device.getTimerStartMinute() : 0,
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
					client.send(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "enabled", isChecked).payload);
				}
			});
			timerDurationRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					final NumberPicker picker = new SizedNumberPicker(getContext());
					// Whole hours 1 to 18, with minutes always sent as 0. Example: 5 sends
					// hourMinute(5, 0).
					picker.setMinValue(1);
					picker.setMaxValue(18);
					picker.setValue(device.getTimerDurationHours());
					new AlertDialog.Builder(getContext(), 2131886093).s(2131821504).u(picker)
							.o(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									client.send(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "duration", DeviceCommands.hourMinute(picker.getValue(), 0)).payload);
								}
							}).i(android.R.string.cancel, null).v();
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
		if (device.hasSchedules()) {
			// With a button action, schedules are reached from the schedule-button row, and the
			// schedules section is shown only without one. Both rows share the listener.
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
					intent.putExtra("io", client == ((Application_SI) getActivity().getApplication()).getLocalManager() ? 0 : 1);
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
		if (device.hasSilentMode()) {
			silentSection.setVisibility(View.VISIBLE);
			closeButton.setVisibility(silentSwitch.isChecked() ? View.VISIBLE : View.GONE);
			closeAndLockButton.setVisibility(silentSwitch.isChecked() ? View.GONE : View.VISIBLE);
			silentSwitch.setSilentChecked(device.isSilentModeOn());
			silentSwitch.setOnSilentCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					closeButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					closeAndLockButton.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
				}
			});
			silentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!initialized) {
						return;
					}
					closeButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					closeAndLockButton.setVisibility(!isChecked ? View.GONE : View.VISIBLE);
					if (isChecked) {
						// Sent with the two-sash flag. Enabling also shows an information dialog.
						client.send(device, DeviceCommands.stateCommand("silent_state", Boolean.TRUE, device.hasTwoSashes()).payload);
						new AlertDialog.Builder(getContext(), 2131886093).s(2131822055)
								.g(2131822054).o(2131821290, null).v();
					} else {
						client.send(device, DeviceCommands.stateCommand("silent_state", Boolean.FALSE, device.hasTwoSashes()).payload);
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
		if (device.hasRelay()) {
			relaySection.setVisibility(View.VISIBLE);
			closeButton.setVisibility(relaySwitch.isChecked() ? View.VISIBLE : View.GONE);
			closeAndLockButton.setVisibility(relaySwitch.isChecked() ? View.GONE : View.VISIBLE);
			relaySwitch.setSilentChecked(device.isRelayOn());
			relaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onRelayChecked(buttonView, isChecked));
			relayRow.setOnClickListener(item -> onRelayRowClicked(item));
		}
		if (device.hasDrive()) {
			driveHeader.setVisibility(View.VISIBLE);
			driveTitle.setVisibility(device.hasLockControl() ? View.GONE : View.VISIBLE);
			sash1Title.setVisibility(View.GONE);
			sash2Title.setVisibility(View.GONE);
			driveSection.setVisibility(View.VISIBLE);
			gapVentButton.setVisibility(device.hasGapVent() ? View.VISIBLE : View.GONE);
			stopOverButton.setVisibility(device.hasStopOver() ? View.VISIBLE : View.GONE);
			// A position item is visible only for a nonzero icon resource. The icon copies the
			// item's visibility.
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
			// Tilt is shown only with position control and no open button. Close is shown in that
			// case, and for device type 10 with position control.
			tiltButton.setVisibility(device.hasPositionControl() && !device.hasOpen() ? View.VISIBLE : View.GONE);
			closeButton.setVisibility(device.hasPositionControl() && (!device.hasOpen() || device.getDeviceType() == 10) ? View.VISIBLE : View.GONE);
			openToTurnButton.setVisibility(device.hasOpenToTurn() ? View.VISIBLE : View.GONE);
			timerButton.setVisibility(device.hasTimer() ? View.VISIBLE : View.GONE);
			lockControlButton.setVisibility(device.hasLockControl() ? View.VISIBLE : View.GONE);
			durationSection.setVisibility(device.hasTimer() ? View.VISIBLE : View.GONE);
			openArrow.setEnabled(device.hasPositionControl());
			closeArrow.setEnabled(device.hasPositionControl());
			stopArrow.setEnabled(device.hasPositionControl());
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
			stopOverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// Stop-over needs a single sash, so both (0) is sent as sash 1.
					int sash = selectedSash == 0 ? 1 : selectedSash;
					client.send(device, DeviceCommands.actionCommand("openclose", "STOP_OVER", device.hasTwoSashes(), sash).payload);
				}
			});
			gapVentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// Type 10 variant 6 switches relais2 instead of sending a gap-vent action.
					if (device.getDeviceType() == 10 && device.getDeviceVariant() == 6) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "relais2", Boolean.TRUE).payload);
					} else {
						int sash = selectedSash != 0 ? selectedSash : 1;
						client.send(device, DeviceCommands.actionCommand("openclose", "GAP_VENT", device.hasTwoSashes(), sash).payload);
					}
				}
			});
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// Type 10 devices must be RelayDevice instances, or the cast throws. The close
					// command comes from the device itself.
					if (device.getDeviceType() == 10) {
						client.send(device, ((RelayDevice) device).closeCommand().payload);
						return;
					}
					// Systems get a plain openclose CLOSE parameter with no sash.
					if (device.isSystem()) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
						return;
					}
					// Through the remote manager, a sash of 0 is passed on as is. Locally it
					// becomes sash 1 and the second sash is handled by a separate send.
					boolean remote = client == ((Application_SI) getActivity().getApplication()).getRemoteManager();
					int sash = selectedSash == 0 && !remote ? 1 : selectedSash;
					// Example: local client, two sashes, both selected, close-without-lock:
					// CLOSE_WO_LOCK goes to sash 1 here and to sash 2 in the second send below.
					// Without close-without-lock, CLOSE goes out with selectedSash unchanged, so 0
					// stays 0.
					client.send(device, DeviceCommands.actionCommand("openclose", device.hasCloseWithoutLock() ? "CLOSE_WO_LOCK" : "CLOSE", device.hasTwoSashes(),
							!device.hasCloseWithoutLock() ? selectedSash : sash).payload);
					// Both sashes selected locally: close the second sash as well
					if (device.hasTwoSashes() && device.hasCloseWithoutLock() && selectedSash == 0 && !remote) {
						client.send(device, DeviceCommands.actionCommand("openclose", "CLOSE_WO_LOCK", true, 2).payload);
					}
				}
			});
			closeAndLockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.isSystem()) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
					} else {
						client.send(device, DeviceCommands.actionCommand("openclose", "CLOSE", device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					client.send(device, DeviceCommands.actionCommand("stop", Boolean.TRUE, device.hasTwoSashes(), selectedSash).payload);
				}
			});
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// Only type 10 variant 6 uses the RelayDevice open command. Other type 10
					// variants send the regular OPEN action.
					if (device.getDeviceType() == 10 && device.getDeviceVariant() == 6) {
						client.send(device, ((RelayDevice) device).openCommand().payload);
					} else {
						client.send(device, DeviceCommands.actionCommand("openclose", "OPEN", device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			openToTurnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// For type 10 variant 6, open-to-turn switches relais1 off.
					if (device.getDeviceType() == 10 && device.getDeviceVariant() == 6) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "relais1", Boolean.FALSE).payload);
					} else {
						client.send(device, DeviceCommands.actionCommand("openclose", "OPEN_TO_TURN", device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			openArrow.setOnClickListener(item -> onOpenArrowClicked(item));
			closeArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					if (device.getDeviceType() == 10) {
						client.send(device, ((RelayDevice) device).closeCommand().payload);
						return;
					}
					if (device.isSystem()) {
						if (device.getDeviceVariant() == 2) {
							client.send(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "OPEN").payload);
						} else {
							client.send(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "CLOSE").payload);
						}
						return;
					}
					client.send(device, DeviceCommands.actionCommand("openclose", "CLOSE", device.hasTwoSashes(), selectedSash).payload);
				}
			});
			stopArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// System drives stop through a parameter. Other devices send a stop action for
					// the selected sash.
					if (device.isSystemDrive()) {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "openclose", "STOP").payload);
					} else {
						client.send(device, DeviceCommands.actionCommand("stop", Boolean.TRUE, device.hasTwoSashes(), selectedSash).payload);
					}
				}
			});
			timerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// Toggles from the cached isTimerOn and sends the cached duration with it.
					client.send(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "enabled", !device.isTimerOn(), "duration",
							DeviceCommands.hourMinute(device.getTimerDurationHours(), device.getTimerDurationMinutes())).payload);
				}
			});
			durationRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					View host = LayoutInflater.from(getContext()).inflate(2131492971, null, false);
					final SizedNumberPicker hourPicker = (SizedNumberPicker) host.findViewById(2131297855);
					final SizedNumberPicker minutePicker = (SizedNumberPicker) host.findViewById(2131297857);
					// Hours 0 to 17 and minutes 0 to 59, both shown with two digits, e.g. 5 as 05.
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
					hourPicker.setValue(device.getTimerDurationHours());
					minutePicker.setValue(device.getTimerDurationMinutes());
					new AlertDialog.Builder(getContext(), 2131886093).s(2131821504).u(host)
							.o(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A duration of zero is not allowed
									if (hourPicker.getValue() == 0 && minutePicker.getValue() == 0) {
										minutePicker.setValue(minutePicker.getValue() + 1);
									}
									// device is updated before sending, so timerButton later sends
									// the new duration.
									device.setTimerDurationHours(hourPicker.getValue());
									device.setTimerDurationMinutes(minutePicker.getValue());
									client.send(device, DeviceCommands.nestedParamCommand("setDeviceParams", "timer", "duration",
											DeviceCommands.hourMinute(hourPicker.getValue(), minutePicker.getValue())).payload);
								}
							}).i(android.R.string.cancel, null).v();
				}
			});
			if (device.hasStopOverSetting()) {
				stopOverSection.setVisibility(View.VISIBLE);
				stopOverRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View item) {
						final NumberPicker picker = new SizedNumberPicker(getContext());
						// The displayed value gains a trailing 0: picker value 3 shows as 30. The
						// value sent is the unscaled picker value, 3 for "30". The lowest choice
						// is 3.
						picker.setMaxValue(device.getMaxStopOver());
						picker.setMinValue(3);
						// Values are shown in steps of ten
						picker.setFormatter(new NumberPicker.Formatter() {
							@Override
							public String format(int value) {
								return String.format(Locale.getDefault(), "%d0", Integer.valueOf(value));
							}
						});
						picker.setValue(device.getStopOver());
						// Blocks the text field, so the value can only be changed by scrolling.
						picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
						try {
							// Drop the input filter so the formatted values show up correctly
							Field declaredField = NumberPicker.class.getDeclaredField("mInputText");
							// Reflection on a private field. Any failure is swallowed, and the
							// picker keeps its default filter.
							declaredField.setAccessible(true);
							((EditText) declaredField.get(picker)).setFilters(new InputFilter[0]);
						} catch (Exception e) {
						}
						new AlertDialog.Builder(getContext(), 2131886093).s(2131822064).u(picker)
								.o(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										client.send(device, DeviceCommands.paramCommand("setDeviceParams", "stopover", picker.getValue()).payload);
									}
								}).i(android.R.string.cancel, null).v();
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
					// State 0 means unknown and disables the actions for that sash. With both
					// sashes selected, either one unknown disables them all.
					boolean sash1Unknown = device.getSash1State() == 0;
					boolean sash2Unknown = device.getSash2State() == 0;
					boolean anyUnknown = sash1Unknown || sash2Unknown;
					// The closed state is 7 with close-without-lock and 2 otherwise. Close is
					// disabled once a sash is already there.
					int closedState = !device.hasCloseWithoutLock() ? 2 : 7;
					if (selectedSash == 0) {
						// Both sashes: tilt and the close buttons stay enabled while at least one
						// sash is not yet in that state. Stop-over and gap vent need neither sash
						// in state 6 or 5.
						tiltButton.setEnabled((device.getSash1State() != 1 || device.getSash2State() != 1) && !anyUnknown);
						closeButton.setEnabled((device.getSash1State() != 7 || device.getSash2State() != 7) && !anyUnknown);
						closeAndLockButton.setEnabled((device.getSash1State() != 2 || device.getSash2State() != 2) && !anyUnknown);
						stopOverButton.setEnabled(device.getSash1State() != 6 && device.getSash2State() != 6 && !anyUnknown);
						gapVentButton.setEnabled(device.getSash1State() != 5 && device.getSash2State() != 5 && !anyUnknown);
						openArrow.setEnabled(device.hasPositionControl() && !anyUnknown);
						closeArrow.setEnabled(!anyUnknown);
						stopButton.setEnabled(!anyUnknown);
						timerButton.setEnabled(!anyUnknown);
					} else if (selectedSash == 1) {
						tiltButton.setEnabled(!sash1Unknown && device.getSash1State() != 1);
						closeButton.setEnabled(!sash1Unknown && device.getSash1State() != closedState);
						closeAndLockButton.setEnabled(!sash1Unknown && device.getSash1State() != 2);
						stopOverButton.setEnabled(!sash1Unknown && device.getSash1State() != 6);
						gapVentButton.setEnabled(!sash1Unknown && device.getSash1State() != 5);
						openArrow.setEnabled(device.hasPositionControl() && !sash1Unknown && device.getSash1State() != 1);
						closeArrow.setEnabled(device.hasPositionControl() && !sash1Unknown && device.getSash1State() != 2);
					} else if (selectedSash == 2) {
						tiltButton.setEnabled(!sash2Unknown && device.getSash2State() != 1);
						closeButton.setEnabled(!sash2Unknown && device.getSash2State() != closedState);
						closeAndLockButton.setEnabled(!sash2Unknown && device.getSash2State() != 2);
						// Sash 2 never offers stop-over or gap vent.
						stopOverButton.setEnabled(false);
						gapVentButton.setEnabled(false);
						openArrow.setEnabled(device.hasPositionControl() && !sash2Unknown && device.getSash2State() != 1);
						closeArrow.setEnabled(device.hasPositionControl() && !sash2Unknown && device.getSash2State() != 2);
					}
					updateControlButtons();
				}
			});
		} else {
			// Two sashes but no sash selection: fixed to sash 1. Single-sash devices keep 0.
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
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "impulse", isChecked).payload);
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
					// The hour picker gets no formatter; only minutes and seconds are two-digit.
					secondsPicker.setFormatter(formatter);

					// Splits seconds into the three pickers. Example: 3725 s gives 1 h, 2 min, 5
					// s.
					hourPicker.setValue((int) Math.floor(device.getImpulseDuration() / 3600));
					minutePicker.setValue((int) Math.floor(device.getImpulseDuration() % 3600 / 60));
					secondsPicker.setValue(device.getImpulseDuration() % 60);

					new AlertDialog.Builder(getContext(), 2131886093)
							.s(2131822089)
							.u(host)
							.o(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Sent in seconds, e.g. 0:01:30 sends 90. A zero total becomes
									// 1.
									int duration = hourPicker.getValue() * 3600 + minutePicker.getValue() * 60 + secondsPicker.getValue();
									// A duration of zero is not allowed
									if (duration == 0) {
										duration = 1;
									}

									client.send(device, DeviceCommands.paramCommand("setDeviceParams", "impulseduration", duration).payload);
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
							.i(android.R.string.cancel, null)
							.v();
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
					// Checked means night: the day icon and label are dimmed.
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
					// Systems use the daymode key, other devices relais2. The value sent is the
					// inverse of the switch: checked sends false.
					String key = device.isSystem() ? "daymode" : "relais2";
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", key, !isChecked).payload);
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
			// The silent listener only updates the dimming and sends nothing.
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
		// The section shows only with handles, but the four buttons below are wired either way.
		if (device.hasHandles()) {
			handlesSection.setVisibility(View.VISIBLE);
		}
		unlockAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.send(device, DeviceCommands.paramCommand("setAllHandles", "locked", Boolean.FALSE).payload);
			}
		});
		lockAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.send(device, DeviceCommands.paramCommand("setAllHandles", "locked", Boolean.TRUE).payload);
			}
		});
		loadConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.sendCommand(device, "loadLastConfiguration");
			}
		});
		saveConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				new AlertDialog.Builder(getActivity(), 2131886093).s(2131821178).g(2131821177)
						.o(2131821303, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								client.sendCommand(device, "saveCurrentConfiguration");
							}
						}).i(2131821288, null).v();
			}
		});

		// Lock
		lockSection = view.findViewById(2131297050);
		unlockDeviceButton = view.findViewById(2131296411);
		lockDeviceButton = view.findViewById(2131296410);
		if (device.hasLock()) {
			lockSection.setVisibility(View.VISIBLE);
			// The toggle icon becomes clickable only on lock devices. It sends the inverse of the
			// cached lock state.
			lockToggleIcon.setClickable(true);
			lockToggleIcon.setFocusable(true);
			lockToggleIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "locked", !device.isLocked()).payload);
				}
			});
			// Only one of lock and unlock is enabled, depending on the cached state.
			lockDeviceButton.setEnabled(!device.isLocked());
			unlockDeviceButton.setEnabled(device.isLocked());
		}
		unlockDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.send(device, DeviceCommands.paramCommand("setDeviceParams", "locked", Boolean.FALSE).payload);
			}
		});
		lockDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				client.send(device, DeviceCommands.paramCommand("setDeviceParams", "locked", Boolean.TRUE).payload);
			}
		});

		// Button action
		buttonActionSection = view.findViewById(2131296648);
		buttonActionRow = view.findViewById(2131297027);
		buttonActionTitle = view.findViewById(2131297985);
		buttonActionSpinner = (Spinner) view.findViewById(2131297459);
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
				// Sends only when the position differs from pollCount, the last recorded value,
				// and then records it.
				if (pollCount != position) {
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "button_action", position).payload);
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
		if (device.hasHandleLed()) {
			String[] options = getResources().getStringArray(2130903081);
			List<String> optionsList = new ArrayList<>(Arrays.asList(options));
			HighlightAdapter adapter = new HighlightAdapter(getContext(), 2131493059, optionsList);
			colorSchemeSpinner.setAdapter(adapter);
			handleLedSection.setVisibility(View.VISIBLE);
			// The colour scheme controls are enabled only while the handle LED is on.
			colorSchemeRow.setEnabled(device.isHandleLedOn());
			colorSchemeTitle.setEnabled(device.isHandleLedOn());
			colorSchemeSpinner.setEnabled(device.isHandleLedOn());
			handleLedSwitch.setSilentChecked(device.isHandleLedOn());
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
				client.send(device, DeviceCommands.paramCommand("setDeviceParams", "handle_led", isChecked).payload);
			}
		});
		colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View item, int position, long id) {
				// Sends on every selection callback, without comparing with the current scheme.
				client.send(device, DeviceCommands.paramCommand("setDeviceParams", "colorscheme", position).payload);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		alarmInfoSection = view.findViewById(2131297023);
		alarmInfoIcon = view.findViewById(2131296760);
		alarmInfoTitle = (TextView) view.findViewById(2131297980);
		alarmInfoText = (TextView) view.findViewById(2131297714);
		// Shown together with the external device details.
		if (device.hasExternalDeviceDetails()) {
			alarmInfoSection.setVisibility(View.VISIBLE);
		}

		// Window alerts
		windowAlertsSection = view.findViewById(2131296658);
		windowAlertsRow = view.findViewById(2131297096);
		windowAlertsCountText = (TextView) view.findViewById(2131298017);
		windowAlertsLastText = (TextView) view.findViewById(2131297754);
		if (device.hasWindowAlerts()) {
			windowAlertsSection.setVisibility(View.VISIBLE);
			windowAlertsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {
					// A null or empty list makes the click do nothing.
					if (device.getWindowAlerts() != null && !device.getWindowAlerts().isEmpty()) {
						StringBuilder builder = new StringBuilder(32);
						for (Date date : (List<Date>) device.getWindowAlerts()) {
							builder.append(DateUtils.formatDateTime(getContext(), date.getTime(), 131093));
							builder.append('\n');
						}
						// Drops the newline after the last date; the list is non-empty here.
						builder.deleteCharAt(builder.length() - 1);
						new AlertDialog.Builder(getContext()).s(2131821395).h(builder.toString())
								.o(android.R.string.ok, null).k(2131821443, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										client.sendCommand(device, "resetWindowAlerts");
									}
								}).v();
					}
				}
			});
			windowAlertsCountText.setText(getString(2131821396, Integer.valueOf(device.getWindowAlerts() != null ? device.getWindowAlerts().size() : 0)));
			// The entry at index 0 is shown as the latest alert. With no alerts the text is
			// cleared and the row disabled.
			windowAlertsLastText.setText(device.getWindowAlerts() != null && !device.getWindowAlerts().isEmpty()
					? DateUtils.formatDateTime(getContext(), ((Date) device.getWindowAlerts().get(0)).getTime(), 131093) : null);
			if (device.getWindowAlerts() == null || device.getWindowAlerts().isEmpty()) {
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
					client.send(device, DeviceCommands.paramCommand("setDeviceParams", "alarm_tone", isChecked).payload);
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
					// Enabling asks first and sends only on confirm. Declining or cancelling
					// resets the switch silently, so nothing is sent. Disabling sends at once.
					if (isChecked) {
						Dialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
								.s(2131821172).g(2131821171).o(2131821303, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										client.send(device, DeviceCommands.paramCommand("setDeviceParams", "alarm_lock", Boolean.TRUE).payload);
									}
								}).i(2131821288, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										alarmLockSwitch.setSilentChecked(false);
									}
								}).a();
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								alarmLockSwitch.setSilentChecked(false);
							}
						});
						dialog.show();
					} else {
						client.send(device, DeviceCommands.paramCommand("setDeviceParams", "alarm_lock", Boolean.FALSE).payload);
					}
				}
			});
		}
		if (device.hasHandles()) {
			updateHandles();
		}

		// Remote access
		remoteRow = view.findViewById(2131297097);
		remoteIcon = view.findViewById(2131296778);
		remoteTitle = view.findViewById(2131298018);
		remoteSwitch = (ProgSwitch) view.findViewById(2131297554);
		// Hidden for systems that are neither system drives nor percent-fan, and for any device
		// that does not support remote.
		remoteRow.setVisibility(device.isSystem() && !device.isSystemDrive() && !device.isPercentFanDevice() && !device.isPercentFanSystem() || !device.supportsRemote() ? View.GONE : View.VISIBLE);
		remoteRow.setEnabled(device.isRemoteAvailable());
		remoteIcon.setEnabled(device.isRemoteAvailable());
		remoteTitle.setEnabled(device.isRemoteAvailable());
		remoteSwitch.setEnabled(device.isRemoteAvailable());
		remoteSwitch.setSilentChecked(device.isRemoteActive());
		remoteRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				remoteSwitch.toggle();
			}
		});
		remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					final View enableDialog = LayoutInflater.from(getContext()).inflate(2131492968, null);
					final EditText editText = (EditText) enableDialog.findViewById(2131296814);
					Dialog dialog = new AlertDialog.Builder(getContext(), 2131886093)
							.s(2131822041)
							.u(enableDialog)
							.o(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									final String password = editText.getText().toString();
									executor.execute(new Runnable() {
										@Override
										public void run() {
											// Runs on the executor. The certificate is generated
											// under the app's files directory, named by device id,
											// together with the serial number. A null result sends
											// nothing.
											String certificate = NativeSI.generateCertificate(getContext().getFilesDir().getAbsolutePath() + File.separatorChar + device.getId(), device.getSerialNumber());
											if (certificate != null) {
												int requestId = client.send(device, DeviceCommands.paramCommand("setRemoteActive",
														"enabled", Boolean.TRUE,
														"pw", password,
														"cert", certificate).payload);
												// Pairs the request id with the requested state.
												pendingRemoteRequest = new Pair<>(requestId, Boolean.TRUE);
											}
										}
									});
								}
							})
							.i(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// Cancel silently puts the switch back off, so nothing is
									// sent.
									remoteSwitch.setSilentChecked(false);
								}
							})
							.a();
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							remoteSwitch.setSilentChecked(false);
						}
					});
					dialog.show();
					editText.requestFocus();
				} else if (device.getRemoteCertificate() != null) {
					new AlertDialog.Builder(getContext(), 2131886093)
							.s(2131821225)
							.g(2131821224)
							.o(2131821303, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									// The payload is built here, before removeRemoteData is
									// queued, so it still carries the certificate from
									// getCertificate.
									int requestId = client.send(device, DeviceCommands.paramCommand("setRemoteActive",
											"enabled", Boolean.FALSE,
											"cert", device.getCertificate()).payload);
									pendingRemoteRequest = new Pair<>(requestId, Boolean.FALSE);

									executor.execute(new Runnable() {
										@Override
										public void run() {
											PasswordRules.removeRemoteData(getContext(), device);
										}
									});
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											client.disconnect(device);
										}
									}, 1000);
								}
							})
							.i(2131821288, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									remoteSwitch.setSilentChecked(true);
								}
							})
							.v();
				} else {
					// Without a remote certificate, remote is turned off at once, with no dialog
					// and no disconnect.
					int requestId = client.send(device, DeviceCommands.paramCommand("setRemoteActive",
							"enabled", Boolean.FALSE,
							"cert", device.getCertificate()).payload);
					pendingRemoteRequest = new Pair<>(requestId, Boolean.FALSE);

					executor.execute(new Runnable() {
						@Override
						public void run() {
							PasswordRules.removeRemoteData(getContext(), device);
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
		if (device.getMessages().size() > 0) {
			messagesRow.setEnabled(true);
			messagesIcon.setEnabled(true);
			messagesTitle.setEnabled(true);
			messagesText.setEnabled(true);
			messagesText.setVisibility(View.VISIBLE);
			String text = "";
			boolean filterDue = false;
			// Show at most three messages; code 1 is the filter change
			for (int i = 0; i < 3 && i < device.getMessages().size(); i++) {
				if (((Integer) device.getMessages().get(i)).intValue() == 1) {
					filterDue = true;
				} else if (((Integer) device.getMessages().get(i)).intValue() >= 500000) {
					text = text + Device.getMessageDescription(getContext(), device, (Integer) device.getMessages().get(i)) + "\n";
				} else {
					text = text + getString(Device.getMessageText(((Integer) device.getMessages().get(i)).intValue())) + "\n";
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
		// The title counts all messages, not only the three listed.
		messagesTitle.setText(getString(2131822177, Integer.valueOf(device.getMessages().size())));
		filterShopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				String url = getString(2131821871);
				// Type 8 variant 1 uses the alternative shop address.
				String target = device.getDeviceType() == 8 && device.getDeviceVariant() == 1 ? getString(2131821872) : url;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(target));
				startActivity(intent);
			}
		});
		filterResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				// The dialog is built on the host's context rather than the fragment's.
				new AlertDialog.Builder(listener.getHostContext(), 2131886093).s(2131821191).g(2131821190)
						.o(2131821303, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								client.sendCommand(device, "resetFilterRemainingTerm");
							}
						}).i(2131821288, null).v();
			}
		});

		deviceInfoRow = view.findViewById(2131297086);
		deviceInfoIcon = view.findViewById(2131296775);
		deviceInfoTitle = view.findViewById(2131298009);
		// Device info is shown only for single devices, not for systems.
		deviceInfoRow.setVisibility(ViewUtils.toVisibility(!device.isSystem()));
		deviceInfoRow.setOnClickListener(item -> onDeviceInfoClicked(item));

		final Application_SI application = (Application_SI) getActivity().getApplication();
		acsUserSettingsRow = view.findViewById(2131297004);
		acsUserSettingsRow.setVisibility(ViewUtils.toVisibility(device.hasAcsUserSettings()));
		acsUserSettingsIcon = view.findViewById(2131296749);
		acsUserSettingsTitle = view.findViewById(2131297962);
		acsUserSettingsRow.setOnClickListener(item -> onAcsUserSettingsClicked(application, item));
		systemDivider = view.findViewById(2131296970);
		systemDivider.setVisibility(ViewUtils.toVisibility(device.isSystem()));
		userManagementRow = view.findViewById(2131296997);
		userManagementRow.setVisibility(ViewUtils.toVisibility(device.hasUserManagement()));
		view.findViewById(2131296585).setVisibility(ViewUtils.toVisibility(device.hasUserManagement()));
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
			SharedPreferences sharedPreferences = getContext().getSharedPreferences("ZksWarningSet", Context.MODE_PRIVATE);
			HashSet<String> defaultSet = new HashSet<>();
			if (device.isFirmwareBefore("1.8.128.99")) {
				if (!sharedPreferences.getStringSet("ZksWarningUpdate", defaultSet).contains(device.getId())) {
					showZksUpdateWarning();
				}
			} else if (!sharedPreferences.getStringSet("ZksWarningRemote", defaultSet).contains(device.getId())) {
				showZksRemoteWarning();
			}
		}

		// Login runs only on a fresh creation of a device that is not logged in. After a restore
		// the else branch runs even while logged out.
		if (!device.getLoginState().loggedIn && savedInstanceState == null) {
			String user = device.getLoginUser();
			String password = device.getLoginPassword();
			// Stored credentials are used only when both are non-empty. Note that login takes the
			// password before the user.
			if (user != null && password != null && !user.isEmpty() && !password.isEmpty()) {
				client.login(device, device.getLoginPassword(), device.getLoginUser());
			} else {
				// Plain systems and gateways get the system login, prefilled with the system login
				// user. Other devices get the login user hint.
				boolean systemLogin = device.isSystem() && !device.isSystemDrive() && !device.isPercentFanDevice() && !device.isPercentFanSystem() || device.isGateway();
				LoginDialogFragment loginDialog = LoginDialogFragment.newInstance(false, systemLogin ? device.getSystemLoginUser() : device.getLoginUserHint(), systemLogin);
				loginDialog.setListener(new LoginDialogFragment.LoginListener() {
					@Override
					public void onLoginResult(boolean success, String loginPassword, boolean remember, String loginUser) {
						if (success) {
							// Listeners are registered before login so its results reach this
							// fragment.
							client.setStatusListener(DeviceSettingsFragment.this);
							client.setDeviceListener(DeviceSettingsFragment.this);
							device.setLoginUser(loginUser);
							// The password is stored and the settings saved only with remember.
							// The user name is always kept on device.
							if (remember) {
								device.setLoginPassword(loginPassword);
								SettingsStore store = ((Application_SI) getActivity().getApplication()).getSettingsStore();
								store.putDevice(device);
								store.save();
							}
							client.login(device, loginPassword, loginUser);
						} else {
							// A failed or cancelled login is passed on to the host.
							listener.onLoginCancelled();
						}
					}
				});
				loginDialog.show(getActivity().getSupportFragmentManager(), "login_u");
			}
		} else {
			// Already logged in or restored: listeners are set, the host is told, then the device
			// is subscribed, in that order.
			client.setStatusListener(this);
			client.setDeviceListener(this);
			listener.onDeviceConnected(device);
			client.subscribe(device);
			// The setup hint needs setup state 1 and a non-gateway device that is not a plain
			// system, or a login state with setup pending.
			if (device.getSetupState() == 1 && (!device.isGateway() && (!device.isSystem() || device.isSystemDrive() || device.isPercentFanDevice() || device.isPercentFanSystem()) || device.getLoginState().setupPending)) {
				showSetupHint();
			}
		}
		// Called on both login paths, after the login dialog is merely shown.
		listener.onDeviceDisplayed(device);
		return view;
	}
}
