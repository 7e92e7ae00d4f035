/*
 * Shows and edits the push settings of one device: a main switch turns push on or off for the
 * whole device, and thirty event rows each turn one push event on or off. onCreate picks a local
 * or cloud DeviceManager from the intent and, when the parent device is a chain, wraps it in a
 * DeviceDelegate. It then looks up the device, binds the views and asks for the current settings.
 * Row clicks toggle switches, switch changes send JSON commands through that manager, and answers
 * return either through onUpdate, matched against stored request ids, or through onEvent as named
 * events. The handlers in both callbacks post their view work with runOnUiThread, and the
 * listeners stay registered only between onResume and onPause.
 */
package com.garreno.si_comfort;

import app.device.DeviceChain;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import command.DeviceCommands;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.PushEvents;

/**
 * Implements both listener interfaces so that the backend chosen in onCreate can report command
 * replies (onUpdate) and named device events (onEvent) back to this screen.
 */
public class PushSettingsActivity extends DrawerActivity implements DeviceManager.EventListener, DeviceManager.UpdateListener {
	/**
	 * Set to true only in onCreate, at the moment backend is replaced by a DeviceDelegate. While
	 * true, the main controls stay disabled, isPushEnabled reads the delegate's device, and
	 * onEvent drops events whose argument is this device.
	 */
	private boolean isProxied = false;
	/**
	 * The backend's own instance of the device passed in the "item" extra, looked up in onCreate.
	 * Most methods dereference it without a check, so the screen needs that extra.
	 */
	private Device device;
	/**
	 * Either the local or the cloud manager, picked by the "io" extra, or a DeviceDelegate that
	 * wraps one of them. Every command and every listener registration on this screen goes through
	 * it.
	 */
	private DeviceManager backend;

	/**
	 * Request ids, kept to recognise replies in onUpdate. Each is -1 until its request
	 * is first sent.
	 */
	private int enableRequestId = -1;
	/**
	 * Only refreshPushSettings assigns this. The getPushSettings sent after a successful enable in
	 * onPushSettingsResult is not stored, so its reply never matches here.
	 */
	private int fetchRequestId = -1;

	/**
	 * Records whether the cross-fade currently rests on its second layer.
	 * animateMainPushTransition checks it so that a transition is not started twice in the same
	 * direction.
	 */
	private boolean transitionShown = false;
	/**
	 * Fallback duration in milliseconds. bindViews replaces it with the platform's short animation
	 * time before any transition can run.
	 */
	private int animationDuration = 400;

	/**
	 * Two-layer drawable shown at the start of the main push label. startTransition fades it from
	 * the first layer to the second, and reverseTransition fades it back.
	 */
	private TransitionDrawable fadeTransition;

	/**
	 * Labels of the event rows plus the main label and description. setRowsEnabled greys out the
	 * event labels together with their rows and switches.
	 */
	private TextView alertLabel;
	private TextView batteryLabel;
	private TextView blockOccurredLabel;
	private TextView changeLockStateOverallLabel;
	private TextView changeStateOverallLabel;
	private TextView dayLabel;
	private TextView doorClosedAndLockedLabel;
	private TextView doorClosedLabel;
	private TextView doorOpenedLabel;
	private TextView inactiveLabel;
	private TextView insecureStateLabel;
	private TextView insecureTimeoutLabel;
	private TextView mainPushDescription;
	private TextView mainPushLabel;
	private TextView moveCloseLabel;
	private TextView moveOpenLabel;
	private TextView nightLabel;
	private TextView openLabel;
	private TextView replaceFilterLabel;
	private TextView secureStateLabel;
	private TextView securityLockActiveLabel;
	private TextView securityLockInactiveLabel;
	private TextView stateChangedOut1Label;
	private TextView stateChangedOut2Label;
	private TextView stateChangedOut3Label;
	private TextView switch1OffLabel;
	private TextView switch1OnLabel;
	private TextView switch2OffLabel;
	private TextView switch2OnLabel;
	private TextView accessAuthorizedLabel;
	private TextView accessOneTimeUserLabel;
	private TextView accessUnauthorizedLabel;

	/**
	 * Dividers drawn under each event row. updateRowVisibility gives each divider the same
	 * visibility as its row, so a hidden row leaves no stray line behind.
	 */
	private View alertDivider;
	private View batteryDivider;
	private View blockOccurredDivider;
	private View changeLockStateOverallDivider;
	private View changeStateOverallDivider;
	private View dayDivider;
	private View doorClosedAndLockedDivider;
	private View doorClosedDivider;
	private View doorOpenedDivider;
	private View inactiveDivider;
	private View insecureStateDivider;
	private View insecureTimeoutDivider;
	/**
	 * Overlay shown while a request is outstanding. applyPushSettingsResult, onPushSettingsResult,
	 * onPushStateReceived and onPushUpdated all hide it again.
	 */
	private View loadingView;
	private View moveCloseDivider;
	private View moveOpenDivider;
	private View nightDivider;
	private View openDivider;
	private View replaceFilterDivider;
	private View secureStateDivider;
	private View securityLockActiveDivider;
	private View securityLockInactiveDivider;
	private View stateChangedOut1Divider;
	private View stateChangedOut2Divider;
	private View switch1OffDivider;
	private View switch1OnDivider;
	private View switch2OffDivider;
	private View switch2OnDivider;
	private View accessUnauthorizedDivider;
	private View accessAuthorizedDivider;
	private View accessOneTimeUserDivider;

	/**
	 * Clickable containers of the rows. Most of them forward clicks to their switch through the
	 * toggle methods wired in bindViews.
	 */
	private View alertRow;
	private View batteryRow;
	private View blockOccurredRow;
	private View changeLockStateOverallRow;
	private View changeStateOverallRow;
	private View dayRow;
	private View doorClosedAndLockedRow;
	private View doorClosedRow;
	private View doorOpenedRow;
	private View inactiveRow;
	private View insecureStateRow;
	private View insecureTimeoutRow;
	private View mainPushRow;
	private View moveCloseRow;
	private View moveOpenRow;
	private View nightRow;
	private View openRow;
	private View replaceFilterRow;
	private View secureStateRow;
	private View securityLockActiveRow;
	private View securityLockInactiveRow;
	private View stateChangedOut1Row;
	private View stateChangedOut2Row;
	private View stateChangedOut3Row;
	private View switch1OffRow;
	private View switch1OnRow;
	private View switch2OffRow;
	private View switch2OnRow;
	private View accessUnauthorizedRow;
	private View accessAuthorizedRow;
	private View accessOneTimeUserRow;

	/**
	 * One switch per push event plus the main switch. Each event switch's checked-change listener
	 * sends a setPushSettings command; the main switch sends pushState.
	 */
	private ProgSwitch alertSwitch;
	private ProgSwitch batterySwitch;
	private ProgSwitch blockOccurredSwitch;
	private ProgSwitch changeLockStateOverallSwitch;
	private ProgSwitch changeStateOverallSwitch;
	private ProgSwitch daySwitch;
	private ProgSwitch doorClosedAndLockedSwitch;
	private ProgSwitch doorClosedSwitch;
	private ProgSwitch doorOpenedSwitch;
	private ProgSwitch inactiveSwitch;
	private ProgSwitch insecureStateSwitch;
	private ProgSwitch insecureTimeoutSwitch;
	private ProgSwitch mainPushSwitch;
	private ProgSwitch moveCloseSwitch;
	private ProgSwitch moveOpenSwitch;
	private ProgSwitch nightSwitch;
	private ProgSwitch openSwitch;
	private ProgSwitch replaceFilterSwitch;
	private ProgSwitch secureStateSwitch;
	private ProgSwitch securityLockActiveSwitch;
	private ProgSwitch securityLockInactiveSwitch;
	private ProgSwitch stateChangedOut1Switch;
	private ProgSwitch stateChangedOut2Switch;
	private ProgSwitch stateChangedOut3Switch;
	private ProgSwitch switch1OffSwitch;
	private ProgSwitch switch1OnSwitch;
	private ProgSwitch switch2OffSwitch;
	private ProgSwitch switch2OnSwitch;
	private ProgSwitch accessOneTimeUserSwitch;
	private ProgSwitch accessUnauthorizedSwitch;
	private ProgSwitch accessAuthorizedSwitch;

	/**
	 * When the screen is proxied, it reads the flag from the delegate's device instead of the
	 * field device. The cast can only succeed because isProxied and the delegate are set together
	 * in onCreate. The result is the device's isUpdating flag, which onPushSettingsResult sets
	 * after a successful enable or disable.
	 */
	private boolean isPushEnabled() {
		return (isProxied ? ((DeviceDelegate) backend).getDevice() : device).isUpdating();
	}

	/**
	 * Runs on the UI thread when the reply to the getPushSettings sent by refreshPushSettings
	 * arrives. It enables the rows according to the push flag, removes the overlay that
	 * refreshPushSettings showed, and then fills the rows from the device's store.
	 */
	private void applyPushSettingsResult() {
		setRowsEnabled(isPushEnabled());
		loadingView.setVisibility(View.GONE);
		updateRowVisibility();
	}

	/**
	 * Must run after setContentView, because every lookup here searches the content view just
	 * inflated. Each event gets four views: a row, a label, a switch and a divider. Listeners are
	 * attached at the end, after all fields are assigned, so no handler can see a null field.
	 */
	private void bindViews() {
		mainPushRow = findViewById(R.id.rowMainPush);
		mainPushSwitch = (ProgSwitch) findViewById(R.id.mainPushSwitch);
		mainPushLabel = (TextView) findViewById(R.id.mainPushLabel);
		loadingView = findViewById(R.id.loadingOverlay);
		mainPushDescription = (TextView) findViewById(R.id.mainPushDescription);
		replaceFilterRow = findViewById(R.id.replaceFilterRow);
		replaceFilterLabel = (TextView) findViewById(R.id.replaceFilterLabel);
		replaceFilterSwitch = (ProgSwitch) findViewById(R.id.replaceFilterSwitch);
		replaceFilterDivider = findViewById(R.id.replaceFilterDivider);
		insecureStateRow = findViewById(R.id.insecureStatePushRow);
		insecureStateLabel = (TextView) findViewById(R.id.insecureStateLabel);
		insecureStateSwitch = (ProgSwitch) findViewById(R.id.insecureStateSwitch);
		insecureStateDivider = findViewById(R.id.insecureStateDivider);
		insecureTimeoutRow = findViewById(R.id.insecureTimeoutPushRow);
		insecureTimeoutLabel = (TextView) findViewById(R.id.insecureTimeoutLabel);
		insecureTimeoutSwitch = (ProgSwitch) findViewById(R.id.insecureTimeoutSwitch);
		insecureTimeoutDivider = findViewById(R.id.insecureTimeoutDivider);
		secureStateRow = findViewById(R.id.secureStatePushRow);
		secureStateLabel = (TextView) findViewById(R.id.secureStateLabel);
		secureStateSwitch = (ProgSwitch) findViewById(R.id.secureStateSwitch);
		secureStateDivider = findViewById(R.id.secureStateDivider);
		openRow = findViewById(R.id.openPushRow);
		openLabel = (TextView) findViewById(R.id.openLabel);
		openSwitch = (ProgSwitch) findViewById(R.id.openSwitch);
		openDivider = findViewById(R.id.openDivider);
		dayRow = findViewById(R.id.dayPushRow);
		dayLabel = (TextView) findViewById(R.id.dayLabel);
		daySwitch = (ProgSwitch) findViewById(R.id.daySwitch);
		dayDivider = findViewById(R.id.dayDivider);
		nightRow = findViewById(R.id.nightPushRow);
		nightLabel = (TextView) findViewById(R.id.nightLabel);
		nightSwitch = (ProgSwitch) findViewById(R.id.nightSwitch);
		nightDivider = findViewById(R.id.nightDivider);
		moveOpenRow = findViewById(R.id.moveOpenPushRow);
		moveOpenLabel = (TextView) findViewById(R.id.moveOpenLabel);
		moveOpenSwitch = (ProgSwitch) findViewById(R.id.moveOpenSwitch);
		moveOpenDivider = findViewById(R.id.moveOpenDivider);
		moveCloseRow = findViewById(R.id.moveClosePushRow);
		moveCloseLabel = (TextView) findViewById(R.id.moveCloseLabel);
		moveCloseSwitch = (ProgSwitch) findViewById(R.id.moveCloseSwitch);
		moveCloseDivider = findViewById(R.id.moveCloseDivider);
		switch1OnRow = findViewById(R.id.switch1OnPushRow);
		switch1OnLabel = (TextView) findViewById(R.id.switch1OnLabel);
		switch1OnSwitch = (ProgSwitch) findViewById(R.id.switch1OnSwitch);
		switch1OnDivider = findViewById(R.id.switch1OnDivider);
		switch1OffRow = findViewById(R.id.switch1OffPushRow);
		switch1OffLabel = (TextView) findViewById(R.id.switch1OffLabel);
		switch1OffSwitch = (ProgSwitch) findViewById(R.id.switch1OffSwitch);
		switch1OffDivider = findViewById(R.id.switch1OffDivider);
		switch2OnRow = findViewById(R.id.switch2OnPushRow);
		switch2OnLabel = (TextView) findViewById(R.id.switch2OnLabel);
		switch2OnSwitch = (ProgSwitch) findViewById(R.id.switch2OnSwitch);
		switch2OnDivider = findViewById(R.id.switch2OnDivider);
		switch2OffRow = findViewById(R.id.switch2OffPushRow);
		switch2OffLabel = (TextView) findViewById(R.id.switch2OffLabel);
		switch2OffSwitch = (ProgSwitch) findViewById(R.id.switch2OffSwitch);
		switch2OffDivider = findViewById(R.id.switch2OffDivider);
		alertRow = findViewById(R.id.alertPushRow);
		alertLabel = (TextView) findViewById(R.id.alertLabel);
		alertSwitch = (ProgSwitch) findViewById(R.id.alertSwitch);
		alertDivider = findViewById(R.id.alertDivider);
		batteryRow = findViewById(R.id.batteryPushRow);
		batteryLabel = (TextView) findViewById(R.id.batteryLabel);
		batterySwitch = (ProgSwitch) findViewById(R.id.batterySwitch);
		batteryDivider = findViewById(R.id.batteryDivider);
		inactiveRow = findViewById(R.id.inactivePushRow);
		inactiveLabel = (TextView) findViewById(R.id.inactiveLabel);
		inactiveSwitch = (ProgSwitch) findViewById(R.id.inactiveSwitch);
		inactiveDivider = findViewById(R.id.inactiveDivider);
		changeStateOverallRow = findViewById(R.id.changeStateOverallPushRow);
		changeStateOverallLabel = (TextView) findViewById(R.id.changeStateOverallLabel);
		changeStateOverallSwitch = (ProgSwitch) findViewById(R.id.changeStateOverallSwitch);
		changeStateOverallDivider = findViewById(R.id.changeStateOverallDivider);
		changeLockStateOverallRow = findViewById(R.id.changeLockStateOverallPushRow);
		changeLockStateOverallLabel = (TextView) findViewById(R.id.changeLockStateOverallLabel);
		changeLockStateOverallSwitch = (ProgSwitch) findViewById(R.id.changeLockStateOverallSwitch);
		changeLockStateOverallDivider = findViewById(R.id.changeLockStateOverallDivider);
		doorOpenedRow = findViewById(R.id.doorOpenedPushRow);
		doorOpenedLabel = (TextView) findViewById(R.id.doorOpenedLabel);
		doorOpenedSwitch = (ProgSwitch) findViewById(R.id.doorOpenedSwitch);
		doorOpenedDivider = findViewById(R.id.doorOpenedDivider);
		doorClosedRow = findViewById(R.id.doorClosedPushRow);
		doorClosedLabel = (TextView) findViewById(R.id.doorClosedLabel);
		doorClosedSwitch = (ProgSwitch) findViewById(R.id.doorClosedSwitch);
		doorClosedDivider = findViewById(R.id.doorClosedDivider);
		doorClosedAndLockedRow = findViewById(R.id.doorClosedAndLockedPushRow);
		doorClosedAndLockedLabel = (TextView) findViewById(R.id.doorClosedAndLockedLabel);
		doorClosedAndLockedSwitch = (ProgSwitch) findViewById(R.id.doorClosedAndLockedSwitch);
		doorClosedAndLockedDivider = findViewById(R.id.doorClosedAndLockedDivider);
		accessUnauthorizedRow = findViewById(R.id.accessUnauthorizedPushRow);
		accessUnauthorizedLabel = (TextView) findViewById(R.id.accessUnauthorizedLabel);
		accessUnauthorizedSwitch = (ProgSwitch) findViewById(R.id.accessUnauthorizedSwitch);
		accessUnauthorizedDivider = findViewById(R.id.accessUnauthorizedDivider);
		accessAuthorizedRow = findViewById(R.id.accessAuthorizedPushRow);
		accessAuthorizedLabel = (TextView) findViewById(R.id.accessAuthorizedLabel);
		accessAuthorizedSwitch = (ProgSwitch) findViewById(R.id.accessAuthorizedSwitch);
		accessAuthorizedDivider = findViewById(R.id.accessAuthorizedDivider);
		accessOneTimeUserRow = findViewById(R.id.accessOneTimeUserPushRow);
		accessOneTimeUserLabel = (TextView) findViewById(R.id.accessOneTimeUserLabel);
		accessOneTimeUserSwitch = (ProgSwitch) findViewById(R.id.accessOneTimeUserSwitch);
		accessOneTimeUserDivider = findViewById(R.id.accessOneTimeUserDivider);
		securityLockInactiveRow = findViewById(R.id.securityLockInactivePushRow);
		securityLockInactiveLabel = (TextView) findViewById(R.id.securityLockInactiveLabel);
		securityLockInactiveSwitch = (ProgSwitch) findViewById(R.id.securityLockInactiveSwitch);
		securityLockInactiveDivider = findViewById(R.id.securityLockInactiveDivider);
		securityLockActiveRow = findViewById(R.id.securityLockActivePushRow);
		securityLockActiveLabel = (TextView) findViewById(R.id.securityLockActiveLabel);
		securityLockActiveSwitch = (ProgSwitch) findViewById(R.id.securityLockActiveSwitch);
		securityLockActiveDivider = findViewById(R.id.securityLockActiveDivider);
		blockOccurredRow = findViewById(R.id.blockOccurredPushRow);
		blockOccurredLabel = (TextView) findViewById(R.id.blockOccurredLabel);
		blockOccurredSwitch = (ProgSwitch) findViewById(R.id.blockOccurredSwitch);
		blockOccurredDivider = findViewById(R.id.blockOccurredDivider);
		stateChangedOut1Row = findViewById(R.id.stateChangedOut1PushRow);
		stateChangedOut1Label = (TextView) findViewById(R.id.stateChangedOut1Label);
		stateChangedOut1Switch = (ProgSwitch) findViewById(R.id.stateChangedOut1Switch);
		stateChangedOut1Divider = findViewById(R.id.stateChangedOut1Divider);
		stateChangedOut2Row = findViewById(R.id.stateChangedOut2PushRow);
		stateChangedOut2Label = (TextView) findViewById(R.id.stateChangedOut2Label);
		stateChangedOut2Switch = (ProgSwitch) findViewById(R.id.stateChangedOut2Switch);
		stateChangedOut2Divider = findViewById(R.id.stateChangedOut2Divider);
		stateChangedOut3Row = findViewById(R.id.stateChangedOut3PushRow);
		stateChangedOut3Label = (TextView) findViewById(R.id.stateChangedOut3Label);
		stateChangedOut3Switch = (ProgSwitch) findViewById(R.id.stateChangedOut3Switch);

		// Overwrites the field's initial value, so every main-switch animation uses the platform's
		// short duration.
		animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// The first layer is drawn at rest. animateMainPushTransition fades to the second layer
		// when the main switch turns on, and back to the first when it turns off.
		fadeTransition = new TransitionDrawable(new Drawable[] {
				AppCompatResources.getDrawable(this, R.drawable.push_active_horizontal),
				AppCompatResources.getDrawable(this, R.drawable.push_inactive_horizontal)
		});
		// With cross-fade on, the first layer fades out while the second fades in, instead of the
		// second being drawn over a fully visible first.
		fadeTransition.setCrossFadeEnabled(true);

		// Puts the transition at the label's start side, so it follows the layout direction.
		mainPushLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(fadeTransition, null, null, null);

		// A click anywhere on the main row toggles the switch, which then fires one of the two
		// listeners below.
		mainPushRow.setOnClickListener(view -> toggleMainPush(view));
		// The silent listener only animates the icon. The calls to setSilentChecked in
		// refreshPushSettings and onPushStateReceived use it, so showing the device's state
		// updates the picture without sending a pushState command.
		mainPushSwitch.setOnSilentCheckedChangeListener((view, checked) -> onMainPushSilentChanged(view, checked));
		// The regular listener reacts to user changes and sends pushState to the device; see
		// onMainPushEnabledChanged.
		mainPushSwitch.setOnCheckedChangeListener((view, checked) -> onMainPushEnabledChanged(view, checked));

		// Rows for the inactive, overall-state and overall-lock-state events get no click listener
		// here, so those three can be changed only through the switch itself.
		replaceFilterRow.setOnClickListener(view -> toggleReplaceFilter(view));
		insecureStateRow.setOnClickListener(view -> toggleInsecureState(view));
		insecureTimeoutRow.setOnClickListener(view -> toggleInsecureTimeout(view));
		secureStateRow.setOnClickListener(view -> toggleSecureState(view));
		openRow.setOnClickListener(view -> toggleOpen(view));
		dayRow.setOnClickListener(view -> toggleDay(view));
		nightRow.setOnClickListener(view -> toggleNight(view));
		moveOpenRow.setOnClickListener(view -> toggleMoveOpen(view));
		moveCloseRow.setOnClickListener(view -> toggleMoveClose(view));
		switch1OnRow.setOnClickListener(view -> toggleSwitch1On(view));
		switch1OffRow.setOnClickListener(view -> toggleSwitch1Off(view));
		switch2OnRow.setOnClickListener(view -> toggleSwitch2On(view));
		switch2OffRow.setOnClickListener(view -> toggleSwitch2Off(view));
		alertRow.setOnClickListener(view -> toggleAlert(view));
		batteryRow.setOnClickListener(view -> toggleBattery(view));
		doorClosedRow.setOnClickListener(view -> toggleDoorClosed(view));
		doorOpenedRow.setOnClickListener(view -> toggleDoorOpened(view));
		doorClosedAndLockedRow.setOnClickListener(view -> toggleDoorClosedAndLocked(view));
		accessUnauthorizedRow.setOnClickListener(view -> toggleAccessUnauthorized(view));
		accessAuthorizedRow.setOnClickListener(view -> toggleAccessAuthorized(view));
		accessOneTimeUserRow.setOnClickListener(view -> toggleAccessOneTimeUser(view));
		securityLockInactiveRow.setOnClickListener(view -> toggleSecurityLockInactive(view));
		securityLockActiveRow.setOnClickListener(view -> toggleSecurityLockActive(view));
		blockOccurredRow.setOnClickListener(view -> toggleBlockOccurred(view));
		stateChangedOut1Row.setOnClickListener(view -> toggleStateChangedOut1(view));
		stateChangedOut2Row.setOnClickListener(view -> toggleStateChangedOut2(view));
		stateChangedOut3Row.setOnClickListener(view -> toggleStateChangedOut3(view));

		// Each event switch forwards its new state to a handler that sends one setPushSettings
		// command. Because updateRowVisibility sets these switches with setSilentChecked,
		// restoring stored values takes that silent path instead of these handlers.
		replaceFilterSwitch.setOnCheckedChangeListener((view, checked) -> onReplaceFilterChanged(view, checked));
		insecureStateSwitch.setOnCheckedChangeListener((view, checked) -> onInsecureStateChanged(view, checked));
		insecureTimeoutSwitch.setOnCheckedChangeListener((view, checked) -> onInsecureStateTimeoutChanged(view, checked));
		secureStateSwitch.setOnCheckedChangeListener((view, checked) -> onSecureStateChanged(view, checked));
		openSwitch.setOnCheckedChangeListener((view, checked) -> onOpenChanged(view, checked));
		daySwitch.setOnCheckedChangeListener((view, checked) -> onDayChanged(view, checked));
		nightSwitch.setOnCheckedChangeListener((view, checked) -> onNightChanged(view, checked));
		moveOpenSwitch.setOnCheckedChangeListener((view, checked) -> onMoveOpenChanged(view, checked));
		moveCloseSwitch.setOnCheckedChangeListener((view, checked) -> onMoveCloseChanged(view, checked));
		switch1OnSwitch.setOnCheckedChangeListener((view, checked) -> onSwitch1OnChanged(view, checked));
		switch1OffSwitch.setOnCheckedChangeListener((view, checked) -> onSwitch1OffChanged(view, checked));
		switch2OnSwitch.setOnCheckedChangeListener((view, checked) -> onSwitch2OnChanged(view, checked));
		switch2OffSwitch.setOnCheckedChangeListener((view, checked) -> onSwitch2OffChanged(view, checked));
		alertSwitch.setOnCheckedChangeListener((view, checked) -> onAlertChanged(view, checked));
		batterySwitch.setOnCheckedChangeListener((view, checked) -> onBatteryChanged(view, checked));
		inactiveSwitch.setOnCheckedChangeListener((view, checked) -> onInactiveChanged(view, checked));
		changeStateOverallSwitch.setOnCheckedChangeListener((view, checked) -> onChangeStateOverallChanged(view, checked));
		changeLockStateOverallSwitch.setOnCheckedChangeListener((view, checked) -> onChangeLockStateOverallChanged(view, checked));
		doorOpenedSwitch.setOnCheckedChangeListener((view, checked) -> onDoorOpenedChanged(view, checked));
		doorClosedSwitch.setOnCheckedChangeListener((view, checked) -> onDoorClosedChanged(view, checked));
		doorClosedAndLockedSwitch.setOnCheckedChangeListener((view, checked) -> onDoorClosedAndLockedChanged(view, checked));
		accessUnauthorizedSwitch.setOnCheckedChangeListener((view, checked) -> onAccessUnauthorizedChanged(view, checked));
		accessAuthorizedSwitch.setOnCheckedChangeListener((view, checked) -> onAccessAuthorizedChanged(view, checked));
		accessOneTimeUserSwitch.setOnCheckedChangeListener((view, checked) -> onAccessOneTimeUserChanged(view, checked));
		securityLockInactiveSwitch.setOnCheckedChangeListener((view, checked) -> onSecurityLockInactiveChanged(view, checked));
		securityLockActiveSwitch.setOnCheckedChangeListener((view, checked) -> onSecurityLockActiveChanged(view, checked));
		blockOccurredSwitch.setOnCheckedChangeListener((view, checked) -> onBlockOccurredChanged(view, checked));
		stateChangedOut1Switch.setOnCheckedChangeListener((view, checked) -> onStateChangedOut1Changed(view, checked));
		stateChangedOut2Switch.setOnCheckedChangeListener((view, checked) -> onStateChangedOut2Changed(view, checked));
		stateChangedOut3Switch.setOnCheckedChangeListener((view, checked) -> onStateChangedOut3Changed(view, checked));
	}

	/**
	 * Each event switch sends setPushSettings with its event key and new state. No request id is
	 * kept, so onUpdate never matches these replies, and the switch keeps the state the
	 * user chose.
	 */
	private void onAccessAuthorizedChanged(CompoundButton view, boolean checked) {
		// Like the other event handlers, this one sends to the field device, even when backend is
		// a DeviceDelegate; the delegate then decides how the command reaches its target.
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_ACCESS_AUTHORIZED", checked).payload);
	}

	private void onAccessOneTimeUserChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_ACCESS_ONE_TIME_USER", checked).payload);
	}

	private void onAccessUnauthorizedChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_ACCESS_UNAUTHORIZED", checked).payload);
	}

	private void onAlertChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_ALERT", checked).payload);
	}

	private void onBatteryChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_BATTERY", checked).payload);
	}

	private void onBlockOccurredChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_BLOCK_OCCURED", checked).payload);
	}

	private void onChangeLockStateOverallChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_CHANGE_LOCK_STATE_OVERALL", checked).payload);
	}

	private void onChangeStateOverallChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_CHANGE_STATE_OVERALL", checked).payload);
	}

	private void onDayChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_DAY", checked).payload);
	}

	private void onDoorClosedAndLockedChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_DOOR_CLOSED_AND_LOCKED", checked).payload);
	}

	private void onDoorClosedChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_DOOR_CLOSED", checked).payload);
	}

	private void onDoorOpenedChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_DOOR_OPENED", checked).payload);
	}

	private void onInactiveChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_INACTIVE", checked).payload);
	}

	private void onInsecureStateChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_INSECURE_STATE", checked).payload);
	}

	private void onInsecureStateTimeoutChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_INSECURE_STATE_TIMEOUT", checked).payload);
	}

	/**
	 * Handles a user change of the main switch. Until the reply arrives in onPushSettingsResult,
	 * every push control is locked, and the id of the request is kept so that onUpdate can route
	 * that reply.
	 */
	private void onMainPushEnabledChanged(CompoundButton view, boolean checked) {
		animateMainPushTransition(checked);

		// Locking both the main switch and the event rows stops a second toggle or an event change
		// while pushState is in flight. onPushSettingsResult unlocks the main switch, and it
		// unlocks the rows only after a successful enable.
		setMainControlsEnabled(false);
		setRowsEnabled(false);
		// The overlay appears only when push is being turned on, because only a successful enable
		// is followed by fetching the event settings.
		if (checked) loadingView.setVisibility(View.VISIBLE);

		// The id is kept so that onUpdate can recognise the answer to this request.
		enableRequestId = backend.sendJson(device, DeviceCommands.paramCommand("pushState", "enabled", checked).payload);
	}

	/**
	 * Reached through setSilentChecked on the main switch. It moves the icon to the new state but
	 * sends nothing.
	 */
	private void onMainPushSilentChanged(CompoundButton view, boolean checked) {
		animateMainPushTransition(checked);
	}

	private void onMoveCloseChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_MOVE_CLOSE", checked).payload);
	}

	private void onMoveOpenChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_MOVE_OPEN", checked).payload);
	}

	private void onNightChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_NIGHT", checked).payload);
	}

	private void onOpenChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_OPEN", checked).payload);
	}

	/**
	 * The device parameter, which comes from the backend's reply, shadows the field. Its push flag
	 * is updated from the reply, while the follow-up commands go to the field device. Because the
	 * main controls stayed disabled while waiting, the switch still holds the value that was sent.
	 * Example: the user turns push on and the reply is "ok", so the flag becomes true, the rows
	 * are enabled, the settings are fetched and the token is sent.
	 */
	private void onPushSettingsResult(String result, Device device) {
		// Any reply other than exactly "ok" leaves the device's flag as it was and keeps the rows
		// disabled, but still unlocks the main switch and hides the overlay below.
		if (result.equals("ok")) {
			// Takes the new state from the switch, not from the reply text, because the reply
			// carries only the result string.
			device.setUpdating(mainPushSwitch.isChecked());

			setRowsEnabled(device.isUpdating());
			// The event settings are fetched, and the push token sent, only after push was turned
			// on. When turning off, the rows simply stay disabled.
			if (device.isUpdating()) {
				// Fetches the event settings after an enable. Its request id is not stored, so
				// this reply does not pass through applyPushSettingsResult in onUpdate.
				backend.sendCommand(this.device, "getPushSettings");
				PushMessagingService.sendPushToken(backend, this.device);
			}
		}

		// Runs whether the reply was "ok" or not, so the user can always try again.
		// setMainControlsEnabled keeps the switch disabled when the screen is proxied.
		setMainControlsEnabled(true);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Handles the "push_state" event, and the "push_no" event that falls through to it. The main
	 * switch is set silently to the field device's flag, the switch is unlocked, and the rows
	 * follow that flag.
	 */
	private void onPushStateReceived() {
		// setSilentChecked only animates the icon, so showing the reported state does not send
		// pushState back to the device.
		mainPushSwitch.setSilentChecked(device.isUpdating());

		setMainControlsEnabled(true);
		setRowsEnabled(device.isUpdating());
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Handles the "push" event with the same three steps as applyPushSettingsResult: it enables
	 * the rows by the push flag, hides the overlay, and refills the rows from the store.
	 */
	private void onPushUpdated() {
		setRowsEnabled(isPushEnabled());
		loadingView.setVisibility(View.GONE);
		updateRowVisibility();
	}

	private void onReplaceFilterChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_REPLACE_FILTER", checked).payload);
	}

	private void onSecureStateChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SECURE_STATE", checked).payload);
	}

	private void onSecurityLockActiveChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SECURITY_LOCK_ACTIVE", checked).payload);
	}

	private void onSecurityLockInactiveChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SECURITY_LOCK_INACTIVE", checked).payload);
	}

	private void onStateChangedOut1Changed(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_STATE_CHANGED_OUT_1", checked).payload);
	}

	private void onStateChangedOut2Changed(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_STATE_CHANGED_OUT_2", checked).payload);
	}

	private void onStateChangedOut3Changed(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_STATE_CHANGED_OUT_3", checked).payload);
	}

	private void onSwitch1OffChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SWITCH1_OFF", checked).payload);
	}

	private void onSwitch1OnChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SWITCH1_ON", checked).payload);
	}

	private void onSwitch2OffChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SWITCH2_OFF", checked).payload);
	}

	private void onSwitch2OnChanged(CompoundButton view, boolean checked) {
		backend.sendJson(device, DeviceCommands.paramCommand("setPushSettings", "PUSH_EVENT_SWITCH2_ON", checked).payload);
	}

	/**
	 * Called once from onCreate after bindViews. It first shows the cached push flag so the screen
	 * is not blank, then covers it with the overlay until the reply to getPushSettings reaches
	 * applyPushSettingsResult.
	 */
	private void refreshPushSettings() {
		// setMainControlsEnabled ANDs this with !isProxied, so a proxied screen keeps the main
		// controls disabled even here.
		setMainControlsEnabled(true);

		boolean enabled = isPushEnabled();

		// Setting the switch silently avoids firing onMainPushEnabledChanged, which would send
		// pushState just because the screen opened.
		mainPushSwitch.setSilentChecked(enabled);
		setRowsEnabled(enabled);

		// The overlay stays until onUpdate matches fetchRequestId, or until a "push", "push_state"
		// or "push_no" event, or a pushState reply, hides it.
		loadingView.setVisibility(View.VISIBLE);
		// The returned id lets onUpdate route the reply to applyPushSettingsResult.
		fetchRequestId = backend.sendCommand(device, "getPushSettings");
	}

	/**
	 * The only place the main row, label and switch are enabled. Example: with enabled true and
	 * isProxied true, the result is false, so a proxied screen never lets the main switch be used.
	 */
	private void setMainControlsEnabled(boolean enabled) {
		enabled = enabled && !isProxied;

		mainPushRow.setEnabled(enabled);
		mainPushLabel.setEnabled(enabled);
		mainPushSwitch.setEnabled(enabled);
	}

	/**
	 * Switches every event row's row, label, switch and divider together. The main row is handled
	 * only by setMainControlsEnabled, so push can be turned back on while the event rows are off.
	 */
	private void setRowsEnabled(boolean enabled) {
		replaceFilterRow.setEnabled(enabled);
		replaceFilterLabel.setEnabled(enabled);
		replaceFilterSwitch.setEnabled(enabled);
		replaceFilterDivider.setEnabled(enabled);
		insecureStateRow.setEnabled(enabled);
		insecureStateLabel.setEnabled(enabled);
		insecureStateSwitch.setEnabled(enabled);
		insecureStateDivider.setEnabled(enabled);
		insecureTimeoutRow.setEnabled(enabled);
		insecureTimeoutLabel.setEnabled(enabled);
		insecureTimeoutSwitch.setEnabled(enabled);
		insecureTimeoutDivider.setEnabled(enabled);
		secureStateRow.setEnabled(enabled);
		secureStateLabel.setEnabled(enabled);
		secureStateSwitch.setEnabled(enabled);
		secureStateDivider.setEnabled(enabled);
		openRow.setEnabled(enabled);
		openLabel.setEnabled(enabled);
		openSwitch.setEnabled(enabled);
		openDivider.setEnabled(enabled);
		dayRow.setEnabled(enabled);
		dayLabel.setEnabled(enabled);
		daySwitch.setEnabled(enabled);
		dayDivider.setEnabled(enabled);
		nightRow.setEnabled(enabled);
		nightLabel.setEnabled(enabled);
		nightSwitch.setEnabled(enabled);
		nightDivider.setEnabled(enabled);
		moveOpenRow.setEnabled(enabled);
		moveOpenLabel.setEnabled(enabled);
		moveOpenSwitch.setEnabled(enabled);
		moveOpenDivider.setEnabled(enabled);
		moveCloseRow.setEnabled(enabled);
		moveCloseLabel.setEnabled(enabled);
		moveCloseSwitch.setEnabled(enabled);
		moveCloseDivider.setEnabled(enabled);
		switch1OnRow.setEnabled(enabled);
		switch1OnLabel.setEnabled(enabled);
		switch1OnSwitch.setEnabled(enabled);
		switch1OnDivider.setEnabled(enabled);
		switch1OffRow.setEnabled(enabled);
		switch1OffLabel.setEnabled(enabled);
		switch1OffSwitch.setEnabled(enabled);
		switch1OffDivider.setEnabled(enabled);
		switch2OnRow.setEnabled(enabled);
		switch2OnLabel.setEnabled(enabled);
		switch2OnSwitch.setEnabled(enabled);
		switch2OnDivider.setEnabled(enabled);
		switch2OffRow.setEnabled(enabled);
		switch2OffLabel.setEnabled(enabled);
		switch2OffSwitch.setEnabled(enabled);
		switch2OffDivider.setEnabled(enabled);
		alertRow.setEnabled(enabled);
		alertLabel.setEnabled(enabled);
		alertSwitch.setEnabled(enabled);
		alertDivider.setEnabled(enabled);
		batteryRow.setEnabled(enabled);
		batteryLabel.setEnabled(enabled);
		batterySwitch.setEnabled(enabled);
		batteryDivider.setEnabled(enabled);
		inactiveRow.setEnabled(enabled);
		inactiveLabel.setEnabled(enabled);
		inactiveSwitch.setEnabled(enabled);
		inactiveDivider.setEnabled(enabled);
		changeStateOverallRow.setEnabled(enabled);
		changeStateOverallLabel.setEnabled(enabled);
		changeStateOverallSwitch.setEnabled(enabled);
		changeStateOverallDivider.setEnabled(enabled);
		changeLockStateOverallRow.setEnabled(enabled);
		changeLockStateOverallLabel.setEnabled(enabled);
		changeLockStateOverallSwitch.setEnabled(enabled);
		changeLockStateOverallDivider.setEnabled(enabled);
		doorOpenedRow.setEnabled(enabled);
		doorOpenedLabel.setEnabled(enabled);
		doorOpenedSwitch.setEnabled(enabled);
		doorOpenedDivider.setEnabled(enabled);
		doorClosedRow.setEnabled(enabled);
		doorClosedLabel.setEnabled(enabled);
		doorClosedSwitch.setEnabled(enabled);
		doorClosedDivider.setEnabled(enabled);
		doorClosedAndLockedRow.setEnabled(enabled);
		doorClosedAndLockedLabel.setEnabled(enabled);
		doorClosedAndLockedSwitch.setEnabled(enabled);
		doorClosedAndLockedDivider.setEnabled(enabled);
		doorClosedAndLockedDivider.setEnabled(enabled);
		accessUnauthorizedRow.setEnabled(enabled);
		accessUnauthorizedLabel.setEnabled(enabled);
		accessUnauthorizedSwitch.setEnabled(enabled);
		accessUnauthorizedDivider.setEnabled(enabled);
		accessAuthorizedRow.setEnabled(enabled);
		accessAuthorizedLabel.setEnabled(enabled);
		accessAuthorizedSwitch.setEnabled(enabled);
		accessAuthorizedDivider.setEnabled(enabled);
		accessOneTimeUserRow.setEnabled(enabled);
		accessOneTimeUserLabel.setEnabled(enabled);
		accessOneTimeUserSwitch.setEnabled(enabled);
		accessOneTimeUserDivider.setEnabled(enabled);
		securityLockInactiveRow.setEnabled(enabled);
		securityLockInactiveLabel.setEnabled(enabled);
		securityLockInactiveSwitch.setEnabled(enabled);
		securityLockInactiveDivider.setEnabled(enabled);
		securityLockActiveRow.setEnabled(enabled);
		securityLockActiveLabel.setEnabled(enabled);
		securityLockActiveSwitch.setEnabled(enabled);
		securityLockActiveDivider.setEnabled(enabled);
		blockOccurredRow.setEnabled(enabled);
		blockOccurredLabel.setEnabled(enabled);
		blockOccurredSwitch.setEnabled(enabled);
		blockOccurredDivider.setEnabled(enabled);
		stateChangedOut1Row.setEnabled(enabled);
		stateChangedOut1Label.setEnabled(enabled);
		stateChangedOut1Switch.setEnabled(enabled);
		stateChangedOut1Divider.setEnabled(enabled);
		stateChangedOut2Row.setEnabled(enabled);
		stateChangedOut2Label.setEnabled(enabled);
		stateChangedOut2Switch.setEnabled(enabled);
		stateChangedOut2Divider.setEnabled(enabled);
		stateChangedOut3Row.setEnabled(enabled);
		stateChangedOut3Label.setEnabled(enabled);
		stateChangedOut3Switch.setEnabled(enabled);
	}

	/**
	 * Shown for the "error" event. The OK button has no listener, so it only closes the dialog and
	 * leaves the controls as they were.
	 */
	private void showPushError() {
		new AlertDialog.Builder(this, R.style.DialogStyle)
				.setTitle(R.string.push_connection_failed_title)
				.setMessage(R.string.push_connection_failed)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Shown for the "push_no" event before that case falls through to onPushStateReceived. The
	 * button only closes the dialog.
	 */
	private void showPushUnavailable() {
		new AlertDialog.Builder(this, R.style.DialogStyle)
				.setTitle(R.string.push_unavailable_title)
				.setMessage(R.string.push_unavailable)
				.setPositiveButton(R.string.generic_acknowledge, null)
				.show();
	}

	/**
	 * Each toggle method flips its switch, which fires that switch's regular listener and sends
	 * the matching setPushSettings command. A disabled row does not deliver clicks, so the row
	 * lock set by setRowsEnabled also blocks these.
	 */
	private void toggleAccessAuthorized(View view) {
		accessAuthorizedSwitch.toggle();
	}

	private void toggleAccessOneTimeUser(View view) {
		accessOneTimeUserSwitch.toggle();
	}

	private void toggleAccessUnauthorized(View view) {
		accessUnauthorizedSwitch.toggle();
	}

	private void toggleAlert(View view) {
		alertSwitch.toggle();
	}

	private void toggleBattery(View view) {
		batterySwitch.toggle();
	}

	private void toggleBlockOccurred(View view) {
		blockOccurredSwitch.toggle();
	}

	private void toggleDay(View view) {
		daySwitch.toggle();
	}

	private void toggleDoorClosed(View view) {
		doorClosedSwitch.toggle();
	}

	private void toggleDoorClosedAndLocked(View view) {
		doorClosedAndLockedSwitch.toggle();
	}

	private void toggleDoorOpened(View view) {
		doorOpenedSwitch.toggle();
	}

	private void toggleInsecureState(View view) {
		insecureStateSwitch.toggle();
	}

	private void toggleInsecureTimeout(View view) {
		insecureTimeoutSwitch.toggle();
	}

	/**
	 * Toggling the main switch through the row fires onMainPushEnabledChanged, the same as
	 * touching the switch itself.
	 */
	private void toggleMainPush(View view) {
		mainPushSwitch.toggle();
	}

	private void toggleMoveClose(View view) {
		moveCloseSwitch.toggle();
	}

	private void toggleMoveOpen(View view) {
		moveOpenSwitch.toggle();
	}

	private void toggleNight(View view) {
		nightSwitch.toggle();
	}

	private void toggleOpen(View view) {
		openSwitch.toggle();
	}

	private void toggleReplaceFilter(View view) {
		replaceFilterSwitch.toggle();
	}

	private void toggleSecureState(View view) {
		secureStateSwitch.toggle();
	}

	private void toggleSecurityLockActive(View view) {
		securityLockActiveSwitch.toggle();
	}

	private void toggleSecurityLockInactive(View view) {
		securityLockInactiveSwitch.toggle();
	}

	private void toggleStateChangedOut1(View view) {
		stateChangedOut1Switch.toggle();
	}

	private void toggleStateChangedOut2(View view) {
		stateChangedOut2Switch.toggle();
	}

	private void toggleStateChangedOut3(View view) {
		stateChangedOut3Switch.toggle();
	}

	private void toggleSwitch1Off(View view) {
		switch1OffSwitch.toggle();
	}

	private void toggleSwitch1On(View view) {
		switch1OnSwitch.toggle();
	}

	private void toggleSwitch2Off(View view) {
		switch2OffSwitch.toggle();
	}

	private void toggleSwitch2On(View view) {
		switch2OnSwitch.toggle();
	}

	/**
	 * Keeps the icon in step with the switch, whatever path changed it. Example: starting from
	 * false, checked true starts the fade and sets the flag; a second true does nothing; a later
	 * false reverses the fade and clears the flag.
	 */
	private void animateMainPushTransition(boolean checked) {
		// Both the silent and the regular listener can report the same state in a row, and this
		// guard stops the fade from restarting for the same state.
		if (checked && transitionShown == false) {
			fadeTransition.startTransition(animationDuration);
			transitionShown = true;
		}
		else if (!checked && transitionShown == true) {
			fadeTransition.reverseTransition(animationDuration);
			transitionShown = false;
		}
	}

	/**
	 * Rebuilds every event row from the device's store, both whether the row is shown and whether
	 * its switch is on. It reads the field device's store, while isPushEnabled reads the
	 * delegate's device when proxied.
	 */
	private void updateRowVisibility() {
		// Example: if the store reports the battery row as visible and the battery event as on,
		// that row and its divider become visible and the switch is set on without sending a
		// command.
		PushEvents store = device.getStore();

		// ViewUtils.toVisibility turns the store's value into the int that setVisibility expects.
		// The row and its divider get the same value so they show or hide together.
		int replaceFilterVisibility = ViewUtils.toVisibility(store.replaceFilterVisibility());
		replaceFilterRow.setVisibility(replaceFilterVisibility);
		replaceFilterDivider.setVisibility(replaceFilterVisibility);
		// setSilentChecked is used for every switch here, so loading stored values does not go
		// through the regular listeners that send setPushSettings.
		replaceFilterSwitch.setSilentChecked(store.isReplaceFilter());
		int insecureStateVisibility = ViewUtils.toVisibility(store.insecureStateVisibility());
		insecureStateRow.setVisibility(insecureStateVisibility);
		insecureStateDivider.setVisibility(insecureStateVisibility);
		insecureStateSwitch.setSilentChecked(store.isInsecureState());
		int insecureTimeoutVisibility = ViewUtils.toVisibility(store.insecureStateTimeoutVisibility());
		insecureTimeoutRow.setVisibility(insecureTimeoutVisibility);
		insecureTimeoutDivider.setVisibility(insecureTimeoutVisibility);
		insecureTimeoutSwitch.setSilentChecked(store.isInsecureStateTimeout());
		int secureStateVisibility = ViewUtils.toVisibility(store.secureStateVisibility());
		secureStateRow.setVisibility(secureStateVisibility);
		secureStateDivider.setVisibility(secureStateVisibility);
		secureStateSwitch.setSilentChecked(store.isSecureState());
		int openVisibility = ViewUtils.toVisibility(store.openVisibility());
		openRow.setVisibility(openVisibility);
		openDivider.setVisibility(openVisibility);
		openSwitch.setSilentChecked(store.isOpen());
		int dayVisibility = ViewUtils.toVisibility(store.dayVisibility());
		dayRow.setVisibility(dayVisibility);
		dayDivider.setVisibility(dayVisibility);
		daySwitch.setSilentChecked(store.isDay());
		int nightVisibility = ViewUtils.toVisibility(store.nightVisibility());
		nightRow.setVisibility(nightVisibility);
		nightDivider.setVisibility(nightVisibility);
		nightSwitch.setSilentChecked(store.isNight());
		int moveOpenVisibility = ViewUtils.toVisibility(store.moveOpenVisibility());
		moveOpenRow.setVisibility(moveOpenVisibility);
		moveOpenDivider.setVisibility(moveOpenVisibility);
		moveOpenSwitch.setSilentChecked(store.isMoveOpen());
		int moveCloseVisibility = ViewUtils.toVisibility(store.moveCloseVisibility());
		moveCloseRow.setVisibility(moveCloseVisibility);
		moveCloseDivider.setVisibility(moveCloseVisibility);
		moveCloseSwitch.setSilentChecked(store.isMoveClose());
		int switch1OnVisibility = ViewUtils.toVisibility(store.switch1OnVisibility());
		switch1OnRow.setVisibility(switch1OnVisibility);
		switch1OnDivider.setVisibility(switch1OnVisibility);
		switch1OnSwitch.setSilentChecked(store.isSwitch1On());
		int switch1OffVisibility = ViewUtils.toVisibility(store.switch1OffVisibility());
		switch1OffRow.setVisibility(switch1OffVisibility);
		switch1OffDivider.setVisibility(switch1OffVisibility);
		switch1OffSwitch.setSilentChecked(store.isSwitch1Off());
		int switch2OnVisibility = ViewUtils.toVisibility(store.switch2OnVisibility());
		switch2OnRow.setVisibility(switch2OnVisibility);
		switch2OnDivider.setVisibility(switch2OnVisibility);
		switch2OnSwitch.setSilentChecked(store.isSwitch2On());
		int switch2OffVisibility = ViewUtils.toVisibility(store.switch2OffVisibility());
		switch2OffRow.setVisibility(switch2OffVisibility);
		switch2OffDivider.setVisibility(switch2OffVisibility);
		switch2OffSwitch.setSilentChecked(store.isSwitch2Off());
		int alertVisibility = ViewUtils.toVisibility(store.alertVisibility());
		alertRow.setVisibility(alertVisibility);
		alertDivider.setVisibility(alertVisibility);
		alertSwitch.setSilentChecked(store.isAlert());
		int batteryVisibility = ViewUtils.toVisibility(store.batteryVisibility());
		batteryRow.setVisibility(batteryVisibility);
		batteryDivider.setVisibility(batteryVisibility);
		batterySwitch.setSilentChecked(store.isBattery());
		int inactiveVisibility = ViewUtils.toVisibility(store.inactiveVisibility());
		inactiveRow.setVisibility(inactiveVisibility);
		inactiveDivider.setVisibility(inactiveVisibility);
		inactiveSwitch.setSilentChecked(store.isInactive());
		int changeStateOverallVisibility = ViewUtils.toVisibility(store.changeStateOverallVisibility());
		changeStateOverallRow.setVisibility(changeStateOverallVisibility);
		changeStateOverallDivider.setVisibility(changeStateOverallVisibility);
		changeStateOverallSwitch.setSilentChecked(store.isChangeStateOverall());
		int changeLockStateOverallVisibility = ViewUtils.toVisibility(store.changeLockStateOverallVisibility());
		changeLockStateOverallRow.setVisibility(changeLockStateOverallVisibility);
		changeLockStateOverallDivider.setVisibility(changeLockStateOverallVisibility);
		changeLockStateOverallSwitch.setSilentChecked(store.isChangeLockStateOverall());
		int doorOpenedVisibility = ViewUtils.toVisibility(store.doorOpenedVisibility());
		doorOpenedRow.setVisibility(doorOpenedVisibility);
		doorOpenedDivider.setVisibility(doorOpenedVisibility);
		doorOpenedSwitch.setSilentChecked(store.isDoorOpened());
		int doorClosedVisibility = ViewUtils.toVisibility(store.doorClosedVisibility());
		doorClosedRow.setVisibility(doorClosedVisibility);
		doorClosedDivider.setVisibility(doorClosedVisibility);
		doorClosedSwitch.setSilentChecked(store.isDoorClosed());
		int doorClosedAndLockedVisibility = ViewUtils.toVisibility(store.doorClosedAndLockedVisibility());
		doorClosedAndLockedRow.setVisibility(doorClosedAndLockedVisibility);
		doorClosedAndLockedDivider.setVisibility(doorClosedAndLockedVisibility);
		doorClosedAndLockedSwitch.setSilentChecked(store.isDoorClosedAndLocked());
		int accessUnauthorizedVisibility = ViewUtils.toVisibility(store.accessUnauthorizedVisibility());
		accessUnauthorizedRow.setVisibility(accessUnauthorizedVisibility);
		accessUnauthorizedDivider.setVisibility(accessUnauthorizedVisibility);
		accessUnauthorizedSwitch.setSilentChecked(store.isAccessUnauthorized());
		int accessAuthorizedVisibility = ViewUtils.toVisibility(store.accessAuthorizedVisibility());
		accessAuthorizedRow.setVisibility(accessAuthorizedVisibility);
		accessAuthorizedDivider.setVisibility(accessAuthorizedVisibility);
		accessAuthorizedSwitch.setSilentChecked(store.isAccessAuthorized());
		int accessOneTimeUserVisibility = ViewUtils.toVisibility(store.accessOneTimeUserVisibility());
		accessOneTimeUserRow.setVisibility(accessOneTimeUserVisibility);
		accessOneTimeUserDivider.setVisibility(accessOneTimeUserVisibility);
		accessOneTimeUserSwitch.setSilentChecked(store.isAccessOneTimeUser());
		int securityLockInactiveVisibility = ViewUtils.toVisibility(store.securityLockInactiveVisibility());
		securityLockInactiveRow.setVisibility(securityLockInactiveVisibility);
		securityLockInactiveDivider.setVisibility(securityLockInactiveVisibility);
		securityLockInactiveSwitch.setSilentChecked(store.isSecurityLockInactive());
		int securityLockActiveVisibility = ViewUtils.toVisibility(store.securityLockActiveVisibility());
		securityLockActiveRow.setVisibility(securityLockActiveVisibility);
		securityLockActiveDivider.setVisibility(securityLockActiveVisibility);
		securityLockActiveSwitch.setSilentChecked(store.isSecurityLockActive());
		int blockOccurredVisibility = ViewUtils.toVisibility(store.blockOccurredVisibility());
		blockOccurredRow.setVisibility(blockOccurredVisibility);
		blockOccurredDivider.setVisibility(blockOccurredVisibility);
		blockOccurredSwitch.setSilentChecked(store.isBlockOccurred());
		int stateChangedOut1Visibility = ViewUtils.toVisibility(store.stateChangedOut1Visibility());
		stateChangedOut1Row.setVisibility(stateChangedOut1Visibility);
		stateChangedOut1Divider.setVisibility(stateChangedOut1Visibility);
		stateChangedOut1Switch.setSilentChecked(store.isStateChangedOut1());
		int stateChangedOut2Visibility = ViewUtils.toVisibility(store.stateChangedOut2Visibility());
		stateChangedOut2Row.setVisibility(stateChangedOut2Visibility);
		stateChangedOut2Divider.setVisibility(stateChangedOut2Visibility);
		stateChangedOut2Switch.setSilentChecked(store.isStateChangedOut2());
		int stateChangedOut3Visibility = ViewUtils.toVisibility(store.stateChangedOut3Visibility());
		stateChangedOut3Row.setVisibility(stateChangedOut3Visibility);
		stateChangedOut3Switch.setSilentChecked(store.isStateChangedOut3());
	}

	/**
	 * Lets the backend reach an Android Context through this listener; the activity itself is
	 * returned.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * May be called off the UI thread, so each branch posts its work with runOnUiThread. The reply
	 * is matched only by its id. Both ids start at -1 and are replaced by the ids that sendJson
	 * and sendCommand return.
	 */
	@Override
	public void onUpdate(Device device, String result, int requestId) {
		// A reply to the pushState command sent by onMainPushEnabledChanged. Its result string
		// decides in onPushSettingsResult whether the flag changes.
		if (requestId == enableRequestId) {
			runOnUiThread(() -> onPushSettingsResult(result, device));
		}

		// A reply to the getPushSettings sent by refreshPushSettings. The result string is not
		// inspected; the rows are rebuilt from the device's store.
		if (requestId == fetchRequestId) {
			runOnUiThread(() -> applyPushSettingsResult());
		}
	}

	/**
	 * Receives named events from the backend for any device, filters them down to this screen's
	 * device, lets DrawerActivity handle the event first, and then updates the push controls on
	 * the UI thread.
	 */
	@Override
	public void onEvent(Device device, String event, Object arg) {
		// Ignores events for every other device. equals is called on the incoming device, so it is
		// compared by that class's own notion of equality, not by reference.
		if (!device.equals(this.device)) return;
		// When proxied, an event whose argument equals this device is dropped before it reaches
		// DrawerActivity or the switch below.
		if (isProxied && arg != null && arg.equals(this.device)) return;

		// Runs for every event that passed the filters, including names that the switch below
		// ignores.
		super.handleDeviceEvent(event);

		// Only the four names below touch the push controls; any other event ends after
		// handleDeviceEvent.
		switch(event) {
			// "push_no" also refreshes the main switch state
			case "push_no": runOnUiThread(() -> showPushUnavailable());
			case "push_state": runOnUiThread(() -> onPushStateReceived()); break;
			// A change to the push settings. onPushUpdated rebuilds the rows from the store.
			case "push": runOnUiThread(() -> onPushUpdated()); break;
			// Shows the connection-failure dialog. The controls and the overlay are left as they
			// were.
			case "error": runOnUiThread(() -> showPushError()); break;
		}
	}

	/**
	 * The order of steps matters. The backend must be chosen before the parent and the item are
	 * looked up, and the parent is handled before the item so that, for a chain, the item is
	 * resolved through the delegate. Views are bound before refreshPushSettings touches them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be in place before findViewById in bindViews and in the toolbar setup
		// below.
		setContentView(R.layout.activity_push_settings);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbarTop));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Value 0 selects the local backend and 1 the cloud backend. A missing extra or any other
		// value leaves backend null, and the first call on it in this method then throws a
		// NullPointerException.
		if (getIntent().hasExtra("io")) {
			switch (getIntent().getIntExtra("io", 0)) {
				case 0: backend = ((Application_SI) getApplication()).getLocalBackend(); break;
				case 1: backend = ((Application_SI) getApplication()).getCloudBackend(); break;
			}
		}

		// The parent extra is optional. Without it the screen talks to the chosen backend directly
		// and isProxied stays false.
		if (getIntent().hasExtra("parent")) {
			Device parent = Device.fromJson(this, getIntent().getStringExtra("parent"));
			// Replaces the device parsed from JSON with the backend's own instance, so getType is
			// read from the object the backend keeps.
			parent = backend.getDevice(parent);

			// type 11: device chain, accessed through a delegate
			if (parent.getType() == 11) {
				backend = new DeviceDelegate((Application_SI) getApplication(), (DeviceChain) parent, backend);

				isProxied = true;
			}
		}

		// The item is looked up through backend, which at this point is already the delegate when
		// the parent is a chain.
		if (getIntent().hasExtra("item")) {
			Device device = Device.fromJson(this, getIntent().getStringExtra("item"));
			// Stores the backend's instance rather than the parsed copy, so the flags and the
			// store read later are the ones the backend updates.
			this.device = backend.getDevice(device);
		}

		// Binds the views here, before refreshPushSettings, because that method calls
		// setSilentChecked, setRowsEnabled and setVisibility on them.
		bindViews();

		// Sends getPushSettings before any listener is registered. onResume, which registers the
		// listeners, runs after onCreate returns, so the reply can still be delivered here.
		refreshPushSettings();

		// Disables the main controls once more for a proxied screen. setMainControlsEnabled would
		// give false here even without the check.
		if (isProxied) setMainControlsEnabled(false);
		// A device whose own type is 11 gets the group description text under the main switch
		// instead of the one in the layout.
		if (device.getType() == 11) mainPushDescription.setText(R.string.push_group_description);
	}

	/**
	 * Unregisters both listeners whenever the screen leaves the foreground, so replies and events
	 * that arrive while it is paused do not update its views.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Removed from the same backend object they were added to in onResume, which may be the
		// DeviceDelegate.
		backend.removeEventListener(this);
		backend.removeUpdateListener(this);
	}

	/**
	 * Registers the listeners each time the screen comes back to the foreground, matching the
	 * removal in onPause, so each listener is registered at most once while the screen is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		backend.addEventListener(this);
		backend.addUpdateListener(this);
	}

	/**
	 * The toolbar's up arrow, enabled in onCreate, behaves like the back button. Any other menu
	 * item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				this.onBackPressed();
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}
}
