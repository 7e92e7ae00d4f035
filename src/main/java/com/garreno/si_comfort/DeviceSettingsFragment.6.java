package com.garreno.si_comfort;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import command.DeviceCommands;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

// Fragment that shows a device. Its lifecycle callbacks attach and detach the listeners,
// manage the background executor and send the first requests once the device is connected.
public class DeviceSettingsFragment extends Fragment implements DeviceManager.StatusListener, DeviceManager.DeviceListener, DeviceManager.ConnectionListener {

    public interface Host {
        void onResult(boolean success, Boolean goToNext);

        Context getHostContext();

        void setBusy(boolean busy);

        void onItemSelected2(Device device);
        void onItemChanged(Device device);
        void onDone();
    }
    DeviceManager client;
    Device device;

    private View lockButton;
    private View remoteRowFrame3;
    private View closeRow;

    private View actionRow;
    private View daymodeIconFrame;
    private View fanStepFrame7;
    private View refreshFrame4;
    private View daymodeFrame;
    private SeekBar brightnessSeekBar;
    private View autoModeRow;
    private View fanStepFrame22;

    private View maxAirflowValueRow;
    private TextView maxAirflowValue;
    private View errorView;
    private View contentView;
    private View disabledOverlay;
    private ProgSwitch remoteAccessSwitch;
    private ProgSwitch autoModeSwitch2;

    private View sectionRowCo;
    private View automodeRow, airflowRow3;

    private TintableImageView deviceIcon;


    private boolean initialized = false;

    private Handler handler;

    private ScheduledExecutorService executor;
    private ScheduledFuture pollTask;

    Host listener;



    @Override
    public void onDestroy() {
        // A null token drops every pending runnable, including the requests posted in onResume, so
        // none runs after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // The connection listener is unregistered only in onPause.
        client.unregisterStatusListener(this);
        client.unregisterDeviceListener(this);
        if (client instanceof DeviceDelegate)
            ((DeviceDelegate) client).pauseUpdates();

    }

    @Override
    public void onPause() {
        super.onPause();
        client.unregisterStatusListener(this);
        client.unregisterDeviceListener(this);
        client.unregisterConnectionListener(this);
        if (client instanceof DeviceDelegate)
            ((DeviceDelegate) client).pauseUpdates();
        // A shut-down executor accepts no more tasks, so onResume must create a new one before
        // use.
        executor.shutdown();

    }


    @Override
    public void onResume() {
        super.onResume();
        client.registerStatusListener(this);
        client.registerDeviceListener(this);
        client.registerConnectionListener(this);
        if (client instanceof DeviceDelegate)
            ((DeviceDelegate) client).resumeUpdates();

        // Recreated on each resume, because onPause shuts it down.
        if (executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadScheduledExecutor();

        // Requests go out only while the device is connected. Otherwise onResume only re-registers
        // listeners and marks the fragment initialized.
        if (device.getStatus().connected) {
            client.selectDevice(device);
            client.requestState(device);
            Handler target;
            Runnable request;
            // Pick the first requests depending on the device's account state
            if (device.hasUserAccount() && !device.isAdmin() && !device.isOwner() && !device.isInstaller()) {
                if (device.getStatus().acsSupported) {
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

                            // User mode 1 lists multi-users; any other mode lists user ids.
                            if (device.getUserMode() == 1)
                                client.sendCommand(device, "getMultiUsers");
                            else
                                client.sendCommand(device, "getUserIds");
                        }
                    };
                } else {
                    target = new Handler(Looper.getMainLooper());
                    request = new Runnable() {
                        @Override
                        public void run() {
                            client.sendRequest(device, DeviceCommands.create("getUser", "userid", device.getUserId()).payload);
                        }
                    };
                }
            } else {
                target = new Handler(Looper.getMainLooper());
                request = new Runnable() {
                    @Override
                    public void run() {
                        client.sendCommand(device, "getDeviceDetails");
                    }
                };
            }
            // In the ACS branch this shares the handler's queue with the earlier getAcsDeviceIds
            // post, so the user query runs after it.
            target.post(request);

            // Devices with no account and no remote access get password rules applied off the main
            // thread. Their lock, remote and refresh controls are disabled, and remote access is
            // unchecked.
            if (!device.hasUserAccount() && !device.isRemoteAccessible()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PasswordRules.apply(getContext(), device);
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
        // Set even when the device is not connected, so it does not mean the requests were sent.
        initialized = true;
    }


}
