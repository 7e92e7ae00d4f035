package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceBackend;
import com.garreno.si_comfort.backend.SubDeviceBackend;
import devices.ParentDevice;
import java.text.DateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class DeviceSettingsFragment extends Fragment
        implements DeviceBackend.DeviceListener, DeviceBackend.RequestListener, DeviceBackend.UpdateListener {

    public interface Host {
        void setBusy(boolean busy);
        void onResult(boolean data, Boolean error);
        void onItemChanged(Device item);
        Context getHostContext();
        void onDone();
        void onItemSelected2(Device item);
    }

    Host listener;
    Device device;
    DeviceBackend client;

    private boolean initialized = false;
    private ScheduledExecutorService executor;
    private Handler handler;
    private int loginId;
    private TextView titleView;
    private View headerRow;
    private View closeRow;
    private View errorView;
    private View containerView;
    private View daymodeFrame;
    private ProgSwitch daymodeSwitch;
    private View daymodeIconFrame;
    private View locationRowFrame;
    private ProgSwitch alarmLockSwitch;
    private View disabledOverlay;
    private View actionRow;
    private View firmwareAction;
    private View headerAccessoryFrame;
    private View fanStepFrame;
    private View actionView;
    private View maxAirflowFrame;
    private Button actionButton;
    private View hintView;
    private DateFormat timeFormat;
    private ScheduledFuture pollTask;
    private boolean dialogShown = false;
    private Runnable pendingAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = (Host) getActivity();

        if (getArguments().containsKey("io")) {
            switch (getArguments().getInt("io")) {
                case 0: client = ((Application_SI) getActivity().getApplication()).getLocalBackend();
                    // Only the direct local and cloud cases mark the host busy; the sub-device
                    // cases 2 and 3 leave it unchanged.
                    listener.setBusy(true);
                    break;
                case 1: client = ((Application_SI) getActivity().getApplication()).getCloudBackend();
                    listener.setBusy(true);
                    break;
                case 2:
                case 3:

                    DeviceBackend back = null;
                    // Case 2 prefers the local backend and falls back to cloud when it is null;
                    // case 3 always uses cloud.
                    if (getArguments().getInt("io") == 2) back = ((Application_SI) getActivity().getApplication()).getLocalBackend();
                    if (back == null) back = ((Application_SI) getActivity().getApplication()).getCloudBackend();
                    ParentDevice parent = null;
                    // Parent stays null when the "parent" argument is missing or does not parse to
                    // a ParentDevice, and SubDeviceBackend receives that null.
                    if (getArguments().containsKey("parent")) {
                        Device p = Device.fromJson(getContext(), getArguments().getString("parent"));
                        if (p instanceof ParentDevice) {
                            parent = (ParentDevice) back.getDevice(p);
                        }
                    }
                    client = new SubDeviceBackend((Application_SI) getActivity().getApplication(), parent, back);
                    break;
            }
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        // Backend callbacks are posted through this main-looper handler so UI work runs on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
        timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        if (getArguments().containsKey("item")) {
            Device item = Device.fromJson(getContext(), getArguments().getString("item"));
            // Looks up the parsed item in the chosen backend, so the fragment holds that backend's
            // own instance.
            device = client.getDevice(item);
        }

        initialized = false;
    }

    public void login(final Runnable onSuccess) {
        // && binds tighter than ||, so requiresWifiLogin() alone selects the local credentials,
        // whatever the other four checks say.
        boolean useLocal = device.isLocalOnly() && !device.hasCloudLink() && !device.hasPendingSetup()
                && !device.isBusy() || device.requiresWifiLogin();
        CredentialsDialogFragment dlg = CredentialsDialogFragment.newInstance(true,
                useLocal ? device.getLocalCredentials() : device.getCloudCredentials(), useLocal);
        dlg.setListener(new CredentialsDialogFragment.CredentialsListener() {
            @Override
            public void onSubmit(boolean io, String username, boolean isHashed, String password) {
                // A false flag from the dialog is ignored, so no listeners are added and no
                // request is sent.
                if (io) {
                    // Listeners and the pending action are set before the request goes out, so its
                    // answer can reach this fragment; loginId identifies that request.
                    client.addEventListener(DeviceSettingsFragment.this);
                    client.addUpdateListener(DeviceSettingsFragment.this);
                    pendingAction = onSuccess;
                    loginId = client.sendRequest(device, username, password);
                }
            }
        });
        dlg.showDialog(getActivity().getSupportFragmentManager(), "login_a");
    }

    public void applyState(boolean enabled) {
        // No request id is kept here, unlike login.
        client.sendJson(device, device.buildSetStateRequest(enabled));
    }

    public void showConfirmation() {
        DialogInterface.OnClickListener confirmListener = (dialog, which) -> onConfirmClick(dialog, which);
        // Dialogs must be built on the main thread, so this is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            private void showFollowUpDialog(DialogInterface.OnClickListener confirm) {
                new AlertDialog.Builder(listener.getHostContext(), 2131886093).setTitle(2131821990).setMessage(2131821239)
                        .setPositiveButton(2131821303, confirm).setNegativeButton(2131821288, null).show();
            }

            // Declining the first prompt shows a second one shortly after.
            private void onDeclineClick(DialogInterface.OnClickListener confirm, DialogInterface dialog, int which) {
                // The 150 ms delay lets the first dialog finish its click handling before the
                // follow-up appears.
                handler.postDelayed(() -> showFollowUpDialog(confirm), 150L);
            }

            @Override
            public void run() {
                // Nothing in this method clears dialogShown, so the first prompt appears at most
                // once per fragment instance.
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

    public void showError(final boolean io) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any failure while building or showing the dialog is swallowed, so no error is
                // shown.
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
}
