package com.garreno.si_comfort;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import command.DeviceCommands;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SlotGroup;

/**
 * Enrolment dialog shown after a new access property was created. It follows the device's
 * "acs_enrollment_state" events (1 start, 2 enroll, 3 sync, 4 finish, 5 abort, 6 no enrolment
 * active) and reports the outcome once through the SyncListener.
 */
public class SyncDialogFragment extends DialogFragment implements DeviceManager.EventListener {

    public interface SyncListener {
        void onSyncFinished(boolean success);
    }

    private SyncListener listener;
    private DeviceManager deviceManager;
    private Device device;
    private AlertDialog dialog;
    private boolean finished = false;

    public static SyncDialogFragment newInstance(SlotGroup group, boolean codeGenerated, int ioType, String device) {
        SyncDialogFragment fragment = new SyncDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("ap_grp", group);
        args.putBoolean("code_generated", codeGenerated);
        args.putInt("io_type", ioType);
        args.putString("device", device);
        args.putInt("user_id", -1);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSyncListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * May be called before the dialog is attached; the user id is kept in the arguments and the
     * events are followed from onStart on.
     */
    public void startSync(int userId) {
        getArguments().putInt("user_id", userId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SlotGroup group = (SlotGroup) getArguments().getSerializable("ap_grp");
        setCancelable(false);
        dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
                .setTitle(group.getTitleRes())
                .setMessage(R.string.acs_sync_state_waiting)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish(false);
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Application_SI app = (Application_SI) requireActivity().getApplication();
        deviceManager = getArguments().getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();
        device = deviceManager.getDevice(Device.fromJson(getContext(), getArguments().getString("device")));
        deviceManager.addEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (deviceManager != null) deviceManager.removeEventListener(this);
    }

    @Override
    public void onEvent(Device device, String eventName, Object object) {
        if (!"acs_enrollment_state".equals(eventName) || !device.equals(this.device)) return;
        final int state = device.getEnrollmentState();
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showState(state);
            }
        });
    }

    private void showState(int state) {
        switch (state) {
            case 1: dialog.setMessage(getString(R.string.acs_sync_state_start)); break;
            case 2: dialog.setMessage(getString(R.string.acs_sync_state_enroll)); break;
            case 3: dialog.setMessage(getString(R.string.acs_sync_state_sync)); break;
            case 4: finish(true); break;
            case 5: finish(false); break;
            // No enrolment runs: a code sent with the create request needs none.
            case 6: finish(getArguments().getBoolean("code_generated")); break;
        }
    }

    private void finish(boolean success) {
        if (finished) return;
        finished = true;
        int userId = getArguments().getInt("user_id");
        // The user is read again so the new access property shows in the list.
        if (deviceManager != null && userId != -1)
            deviceManager.sendJson(device, DeviceCommands.paramCommand("getUser", "userid", userId).payload);
        dismissAllowingStateLoss();
        if (listener != null) listener.onSyncFinished(success);
    }
}
