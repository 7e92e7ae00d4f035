/*
 * Shows one device's details and actions inside a DrawerActivity host. onCreate picks the local or
 * cloud DeviceManager from the "io" argument. It wraps that backend, with an optional parent
 * gateway, in a DeviceDelegate, then replaces the parsed "item" JSON with the delegate's own
 * Device instance. onCreateView binds the rows, wires clicks that launch other activities or send
 * commands, and subscribes to device events. onEvent keeps only events for this device, forwards
 * them to the host and posts view updates to the main thread; onPause drops the subscription and
 * onResume restores it.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.device.DeviceChain;

import com.garreno.si_comfort.backend.CalibrationStep;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;

public class DeviceDetailFragment extends Fragment implements DeviceManager.EventListener {
    /**
     * Declares no methods; onEvent casts the same host to DrawerActivity, so the hosting activity
     * must be both.
     */
    interface DeviceHost {
    }

    private DeviceHost host;

    private TextView nameText, positionText;
    /**
     * Nine slot views, filled by index in onCreateView; refreshDetails shows only as many as the
     * device has slot labels.
     */
    private TextView[] slotTexts;
    private View pushSettingsRow;
    private ImageView pushStateIcon;
    private View calibrationRow;
    private View changeBatteryRow;
    private View resetAlertsRow;
    private View detailsRow;
    private View enOceanRow;

    /**
     * Set only when "io" is 1, that is when the cloud backend was chosen.
     */
    private boolean isIoSource = false;
    /**
     * Set by onPause so that onResume re-subscribes only after a real pause; on the first resume
     * onCreateView has already added the listener.
     */
    private boolean paused = false;

    /**
     * Created in onCreate only when "io" is passed, yet every later method uses it without a null
     * check, so the arguments must contain "io".
     */
    private DeviceDelegate deviceController;
    /**
     * Holds the delegate's instance of the "item" device, not the parsed copy; event senders and
     * payloads are compared against it.
     */
    private Device device;

    public DeviceDetailFragment() {
        super();
        this.slotTexts = new TextView[9];
    }

    /**
     * Repopulate the list with the details of the current device
     */
    private void refreshDetails() {
        nameText.setText(device.getSerial());
        // getNumber() is zero-based, so a device with number 0 shows position "1".
        positionText.setText(String.valueOf(device.getNumber() + 1));

        // Slots beyond the number of labels, or all slots when labels are null, keep their current
        // text and visibility (hidden until a label fills them).
        for (int i = 0; i < slotTexts.length; i++) {
            // With three labels, for example, slots 0 to 2 get text and become visible and slots 3
            // to 8 are left alone.
            if (device.getSlotLabels() != null && device.getSlotLabels().size() > i) {
                slotTexts[i].setText(getString(R.string.slot_description, device.getSlotLabels().get(i)));
                slotTexts[i].setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns the activity, which is null while the fragment is detached; the dialogs and
        // intents in this class take their context from here.
        return getActivity();
    }

    /**
     * An event is handled when its sender is this device, its payload is this device, or its
     * payload is a CalibrationStep carrying this device's serial.
     */
    @Override
    public void onEvent(Device sender, String event, Object msgObj) {
        // Ignore changes to a different device than the one in this fragment
        if (!device.equals(sender)
                && !device.equals(msgObj)
                && !(
                        msgObj instanceof CalibrationStep &&
                                device.getSerial().equals(((CalibrationStep) msgObj).getSerial())
                )
        ) {
            return;
        }

        ((DrawerActivity) host).handleDeviceEvent(event);

        // Every accepted event has already gone to the host; this switch adds view updates for
        // three event names and ignores the rest. Each update is posted to the main looper, so the
        // views are touched on the UI thread whatever thread delivered the event.
        switch (event) {
            case "enocean":
                // Refresh enocean paired devices
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-reads name, position and slot labels from the device.
                        refreshDetails();
                    }
                });

                break;
            case "devicedetails":
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only enables the rows; disabling happens once, in onCreateView.
                        if (deviceController.getDevice().hasRequiredFirmware()) {
                            pushSettingsRow.setEnabled(true);
                            pushStateIcon.setEnabled(true);
                            detailsRow.setEnabled(true);
                        }
                    }
                });

                break;
            case "push_state":
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the unlocked icon while the controller's device reports updating,
                        // and the locked one otherwise.
                        pushStateIcon.setImageResource(deviceController.getDevice().isUpdating()
                                ? R.drawable.ic_ver_unlock : R.drawable.ic_ver_lock
                        );
                    }
                });

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must be non-null, since every step below reads it without a check.
        super.onCreate(savedInstanceState);

        // "io" equal to 1 selects the cloud backend, any other value the local one
        if (getArguments().containsKey("io")) {
            DeviceManager backend;
            if (getArguments().getInt("io") != 1) {
                backend = ((Application_SI) getActivity().getApplication()).getLocalBackend();
            } else {
                backend = ((Application_SI) getActivity().getApplication()).getCloudBackend();
                isIoSource = true;
            }

            // Resolve the parent gateway through the chosen backend, if one was passed
            Device parent;
            DeviceChain gateway;
            // The parent is parsed from JSON and used only if it is a DeviceChain; the backend
            // then returns its own instance for it, which is cast back. With no parent, or a
            // parent that is not a chain, the delegate gets a null gateway.
            if (getArguments().containsKey("parent")
                    && (parent = Device.fromJson(getContext(), this.getArguments().getString("parent"))) instanceof DeviceChain) {
                gateway = (DeviceChain) backend.getDevice(parent);
            } else {
                gateway = null;
            }

            deviceController = new DeviceDelegate(
                    (Application_SI) getActivity().getApplication(),
                    gateway,
                    backend
            );
        }

        // The activity must implement DeviceHost or this cast throws ClassCastException.
        host = (DeviceHost) getActivity();

        if (getArguments().containsKey("item")) {
            Device tmpDevice = Device.fromJson(getContext(), getArguments().getString("item"));
            // deviceController is still null at this point unless "io" was passed as well.
            device = deviceController.getDevice(tmpDevice);
        }

        // Credential dialogs tagged "login_u" and "login_a" in the parent fragment manager are
        // dismissed, each only if found.
        CredentialsDialogFragment cdfu = (CredentialsDialogFragment) getParentFragmentManager().findFragmentByTag("login_u");
        if (cdfu != null) {
            cdfu.dismiss();
        }
        CredentialsDialogFragment cdfa = (CredentialsDialogFragment) getParentFragmentManager().findFragmentByTag("login_a");
        if (cdfa != null) {
            cdfa.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View v = (ViewGroup) inflater.inflate(R.layout.devdetail_frag, container, false);

        nameText = (TextView) v.findViewById(R.id.nameText);
        positionText = (TextView) v.findViewById(R.id.positionText);

        // pushContainer wraps the push rows and is hidden as a whole when the device lacks push
        // support.
        View pushRow = v.findViewById(R.id.pushContainer);
        // The slot views go into the array in the order slot1Text to slot9Text, so index i matches
        // slot label i in refreshDetails.
        this.slotTexts[0] = (TextView) v.findViewById(R.id.slot1Text);
        this.slotTexts[1] = (TextView) v.findViewById(R.id.slot2Text);
        this.slotTexts[2] = (TextView) v.findViewById(R.id.slot3Text);
        this.slotTexts[3] = (TextView) v.findViewById(R.id.slot4Text);
        this.slotTexts[4] = (TextView) v.findViewById(R.id.slot5Text);
        this.slotTexts[5] = (TextView) v.findViewById(R.id.slot6Text);
        this.slotTexts[6] = (TextView) v.findViewById(R.id.slot7Text);
        this.slotTexts[7] = (TextView) v.findViewById(R.id.slot8Text);
        this.slotTexts[8] = (TextView) v.findViewById(R.id.slot9Text);

        pushSettingsRow = v.findViewById(R.id.pushSettingsRow);
        pushStateIcon = (ImageView) v.findViewById(R.id.pushStateIcon);
        detailsRow = (View) v.findViewById(R.id.devDetailRow);
        changeBatteryRow = (View) v.findViewById(R.id.battery_row);
        calibrationRow = (View) v.findViewById(R.id.calibration_row);
        resetAlertsRow = (View) v.findViewById(R.id.reset_alerts_row);
        enOceanRow = (View) v.findViewById(R.id.pairedEnOceanRow);

        pushRow.setVisibility(device.supportsPush() ? View.VISIBLE : View.GONE);
        pushSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the device, the controller's device and "io" under the same keys this
                // fragment reads its own arguments from.
                Intent intent = new Intent(getActivity(), PushSettingsActivity.class);
                intent.putExtra("item", device.toString());
                intent.putExtra("parent", deviceController.getDevice().toString());
                intent.putExtra("io", getArguments().getInt("io"));
                startActivity(intent);
            }
        });
        // The icon is only switched to unlocked here; otherwise the layout's image stays until a
        // "push_state" event.
        if (deviceController.getDevice().isUpdating()) {
            pushStateIcon.setImageResource(R.drawable.ic_ver_unlock);
        }

        changeBatteryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.notice)
                        .setMessage(R.string.change_battery_warning)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sent only after the user confirms, and before
                                // CalibrationActivity starts; choosing "no" sends nothing.
                                deviceController.sendCommand(device, "changeBattery");

                                Intent intent = new Intent(getContext(), CalibrationActivity.class);
                                intent.putExtra("parent", getArguments().getString("parent"));
                                // The calibration step is built from the serial and the
                                // subvariant, with Integer.MAX_VALUE as its last argument.
                                intent.putExtra("cal", new CalibrationStep(device.getSerial(), device.getSubvariant(), Integer.MAX_VALUE));
                                intent.putExtra("dev_type", device.getVariant());
                                intent.putExtra("io", getArguments().getInt("io", 0));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        });

        // Battery change and calibration both depend on calibration support, so both rows are
        // hidden together.
        if (!device.supportsCalibration()) {
            changeBatteryRow.setVisibility(View.GONE);
            calibrationRow.setVisibility(View.GONE);
        }

        resetAlertsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent immediately on tap, with no confirmation dialog.
                deviceController.sendCommand(device, "resetWindowAlerts");
            }
        });

        enOceanRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the raw "parent" and "item" argument strings unchanged.
                Intent intent = new Intent(getContext(), EnOceanAddActivity.class);
                intent.putExtra("parent", getArguments().getString("parent"));
                intent.putExtra("item", getArguments().getString("item"));
                intent.putExtra("io", getArguments().getInt("io", 0));
                intent.putExtra("dev_type", device.getVariant());
                startActivity(intent);
            }
        });

        // Plug into the device observer in order to keep up on relevant state changes
        if (!device.getConnection().connected && savedInstanceState == null) {
            // Exit the detail view if the device is no longer connected
            getActivity().finish();
        } else {
            // After a state restore the listener is added whether or not the device is connected,
            // and the rest of this method runs in both branches, even after finish().
            deviceController.addEventListener(this);
        }

        // A missing or empty software version, or firmware of the required version, disables the
        // push and detail rows and requests device details. The "devicedetails" event handler is
        // where these rows are re-enabled.
        if (deviceController.getDevice().getSoftwareVersion() == null ||
                deviceController.getDevice().getSoftwareVersion().isEmpty() ||
                deviceController.getDevice().hasRequiredFirmware()
        ) {
            pushSettingsRow.setEnabled(false);
            pushStateIcon.setEnabled(false);
            detailsRow.setEnabled(false);

            deviceController.sendCommand(deviceController.getDevice(), "getDeviceDetails");
        }

        // Runs last, so every view and the device are in place before the slots are filled.
        refreshDetails();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume repeats these two steps in the same order, adding the listener before register.
        deviceController.removeEventListener(this);
        deviceController.unregister();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is skipped on the first resume after creation, because paused is still false and
        // the listener is already in place.
        if (paused) {
            deviceController.addEventListener(this);
            deviceController.register();

            // Refreshes the views because events that arrived while paused were not received.
            refreshDetails();
            paused = false;
        }
    }

}
