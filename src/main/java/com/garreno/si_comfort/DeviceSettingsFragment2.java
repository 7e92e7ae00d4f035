/*
 * Shows and edits the settings of one device. The fragment arguments pick the local or cloud
 * DeviceManager and the device, and each settings row gets its alpha, visibility and click handler
 * from the device's access mode, connection authorization, firmware and feature flags. Guarded
 * actions go through ensureAuthenticated, which gets an admin password by biometric prompt, legacy
 * fingerprint dialog or credentials dialog, parks the action in pendingAction and sends a login
 * request; onEvent runs the action once the "login" event reports an authorized connection. The
 * fragment registers as a backend listener in onCreateView or after a login submission,
 * unregisters in onPause and re-registers in onResume. "devicedetails" events refresh the labels
 * and can re-enable the remote and push rows.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import command.DeviceCommands;

import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.BiometricAuthHelper;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SettingsStore;
import com.garreno.si_comfort.backend.VersionNumber;
import com.garreno.si_comfort.backend.Device;

import java.util.Locale;

/**
 * Receives backend events through onEvent. Every UI change made from there is posted to a
 * main-looper Handler instead of being done in the callback.
 */
public class DeviceSettingsFragment2 extends Fragment implements DeviceManager.EventListener{
    /**
     * This is the hosting activity, cast in onCreate. It is used to close the screen, show
     * snackbars and supply a context from dialog callbacks. onEvent also casts it to
     * DrawerActivity, so the activity must be both types.
     */
    private DeviceSettingsHost host;
    private TextView lockTimeoutText;
    private TextView retryCountText;

    private TextView serialText;
    private TextView nameText;
    /**
     * Set only when the "io" argument is 1 (the cloud backend). Every row listener except the
     * multi-user row and the debug trigger checks it first and shows a snackbar instead of acting.
     */
    private boolean readOnly = false;
    /**
     * Set in onPause, so onResume re-registers the listener only after a real pause. The first
     * onResume after creation skips this, because onCreateView has already registered.
     */
    private boolean needsRefresh = false;
    private TextView firmwareText;
    private TextView macText;
    private TextView statusText;
    private Device device;
    private DeviceManager deviceManager;
    private int loginResult = 0;
    /**
     * Holds the password most recently sent as an admin login, from the dialog, biometric or
     * fingerprint path. The admin password change row passes it on as the "pw" extra.
     */
    private String adminPassword;
    /**
     * Counts taps on the debug row. It goes back to 0 each time the debug dialog opens.
     */
    private int debugClickCount;
    private View wifiIcon;
    private View wifiArrow;
    private ImageView lockIcon;
    private View pushArrow;
    private View pushRow;
    private View wifiRow;
    /**
     * Holds a single waiting action. A newer ensureAuthenticated call replaces an action that has
     * not run yet, and onEvent clears the slot once it posts the action.
     */
    private Runnable pendingAction;
    private View lockTimeoutRow;
    private View lockTimeoutDivider;
    private View retryRow;
    private View retryDivider;
    private TextView modeText;
    private View modeDivider;
    private View modeRow;
    private View debugTrigger;

    /**
     * Logs out of the device (More settings and My access settings): only its login data goes,
     * blanked to empty strings and saved before the session is reset; the backend drops the
     * logged-in connection and connects anew, and the device list comes to the front.
     */
    static void logOut(Context context, DeviceManager deviceManager, Device device) {
        // The logout command goes out first. The stored credentials are then blanked and saved, so
        // the saved settings no longer hold them.
        deviceManager.sendCommand(device, "logout");
        device.setUsername("");
        device.setPassword("");
        ((Application_SI) context.getApplicationContext()).getSettingsStore().save();
        // After the device state is reset, it is refreshed through the backend before the screen
        // changes.
        device.updateState(false, false, null);
        deviceManager.refreshDevice(device);
        Intent intent = new Intent(context, DeviceListActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing DeviceListActivity in
        // the task, so Back does not return to this settings screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Asks for credentials and sends a login request. action runs later from onEvent once
     * the "login" event reports an authorized connection.
     */
    public void showLoginDialog(final Runnable action) {
        // && binds tighter than ||, so this reads (requiresLogin and neither local-only nor
        // cloud-only) or isLocalAccess. When true, the dialog shows its user name field; it is
        // seeded with the stored user name either way.
        boolean local = device.requiresLogin() && !device.isLocalOnly() && !device.isCloudOnly() || device.isLocalAccess();

        CredentialsDialogFragment cud = CredentialsDialogFragment.newInstance(true, device.getUsername(), local);
        cud.setListener(new CredentialsDialogFragment.CredentialsListener() {
            @Override
            public void onSubmit(boolean result, String password, boolean save, String username) {
                if (result) {

                    // The listener is registered before the request goes out, so the "login" event
                    // that the request produces reaches onEvent.
                    deviceManager.addEventListener(DeviceSettingsFragment2.this);
                    // The action is queued before sendRequest so it is in place whenever the
                    // resulting "login" event is delivered. It only runs through onEvent,
                    // not here.
                    pendingAction = action;
                    loginResult = deviceManager.sendRequest(device, password, username);

                    // The password is kept for the admin password change row. The dialog's save
                    // flag is not used on this path, so nothing is written to the settings store
                    // here.
                    adminPassword = password;
                }
            }
        });
        // The tag "login_a" lets onCreate find and dismiss this dialog if it is still open when
        // the fragment is recreated.
        cud.show(getActivity().getSupportFragmentManager(), "login_a");
    }
    /**
     * Picks how to get admin credentials before action may run. If getCryptAdmin() is non-null,
     * API 28 and up use BiometricAuthHelper and older releases use FingerprintDialogFragment; if
     * it is null, the credentials dialog opens at once. Every path ends in sendRequest with
     * pendingAction set, so action never runs inside this method, only from onEvent after an
     * authorized login.
     */
    public void ensureAuthenticated(final Runnable action) {
        if (device.getCryptAdmin() != null) {
            // Build.VERSION_CODES.P is API level 28. Below it, the legacy fingerprint dialog is
            // used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BiometricAuthHelper bah = new BiometricAuthHelper(null, device, (Application_SI) getActivity().getApplication());
                bah.setSuccessListener(pw -> onBiometricAdminPassword(action, pw));
                // A biometric failure or error is not an end point: both fall back to the password
                // dialog with the same action, and the step value is ignored.
                bah.setFailureListener(step -> onBiometricFailed(action, step));
                bah.setErrorListener(step -> onBiometricError(action, step));
                bah.authenticate(getContext());
            } else {
                FingerprintDialogFragment fdf = FingerprintDialogFragment.newInstance(device);
                fdf.setCallback(result -> onLegacyAdminPassword(action, result));
                // The legacy dialog's positive button also leads to the password dialog, carrying
                // the same action.
                fdf.setPositiveListener((dialog, which) -> onLegacyDialogCancelled(action, dialog, which));
                fdf.show(getParentFragmentManager(), "finger_d");
            }
        } else {
            showLoginDialog(action);
        }
    }

    /**
     * Returns the activity, so every getContext() in this class gives the hosting activity, or
     * null once the fragment is detached. The AlertDialogs use this as their themed context.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Value 1 selects the cloud backend and makes the screen read-only; 0 selects the local
        // backend.
        if (getArguments().containsKey("io")) {
            switch (getArguments().getInt("io")) {
                case 1:
                    deviceManager = ((Application_SI) getActivity().getApplication()).getCloudBackend();
                    readOnly = true;
                    break;
                case 0:
                    deviceManager = ((Application_SI)getActivity().getApplication()).getLocalBackend();
                    break;
            }

        }
        // The activity must implement DeviceSettingsHost, or this cast throws ClassCastException.
        host = (DeviceSettingsHost) getActivity();
        if (getArguments().containsKey("item")) {
            // The device is parsed from the JSON argument, and the object returned by getDevice is
            // kept. Later commands and the equals check in onEvent use that returned object, not
            // the parsed copy.
            Device d = Device.fromJson(getContext(), getArguments().getString("item"));
            d = deviceManager.getDevice(d);
            this.device = d;
        }

        // Credential dialogs left over under either tag from an earlier instance are dismissed. On
        // recreation onCreateView does not open a new one, and showLoginDialog opens one only when
        // asked.
        CredentialsDialogFragment cud = (CredentialsDialogFragment) getParentFragmentManager().findFragmentByTag("login_u");
        if (cud != null) { cud.dismiss(); }
        cud = (CredentialsDialogFragment) getParentFragmentManager().findFragmentByTag("login_a");
        if (cud != null) { cud.dismiss(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view itself. The container only
        // supplies layout parameters.
        ViewGroup view = (ViewGroup) inflater.inflate(2131492975, container, false);

        lockTimeoutRow = view.findViewById(R.id.FragmentDeviceSettings_LockTimeoutRow);
        lockTimeoutDivider = view.findViewById(R.id.FragmentDeviceSettings_LockTimeoutDivider);
        lockTimeoutText = view.findViewById(R.id.FragmentDeviceSettings_TimerTex);
        retryRow = view.findViewById(R.id.FragmentDeviceSettings_RetryRow);
        retryDivider = view.findViewById(R.id.FragmentDeviceSettings_RetryDivider);
        retryCountText = view.findViewById(R.id.FragmentDeviceSettings_RetryCountText);
        statusText = view.findViewById(R.id.FragmentDeviceSettings_StatusText);

        serialText = view.findViewById(R.id.FragmentDeviceSettings_SerialNumberText);
        nameText = view.findViewById(R.id.FragmentDeviceSettings_NameText);
        firmwareText = view.findViewById(R.id.FragmentDeviceSettings_FirmwareText);
        macText = view.findViewById(R.id.FragmentDeviceSettings_MacText);

        modeText = view.findViewById(R.id.FragmentDeviceSettings_ModeText);
        modeRow = view.findViewById(R.id.FragmentDeviceSettings_ModeRow);
        modeDivider = view.findViewById(R.id.FragmentDeviceSettings_ModeDivider);

        debugTrigger = view.findViewById(R.id.FragmentDeviceSettings_DebugRow);

        // This listener only shows an informational alert. Rows whose preconditions fail get it in
        // place of their real handler, and usually an alpha of 0.3 as well.
        View.OnClickListener noRemoteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setTitle(2131821095).setMessage(2131821094).setPositiveButton(2131821290, null).show();
            }
        };


        // The Wi-Fi row is blocked only when the device is in local access and its connection is
        // not authorized. For example, local and unauthorized gets noRemoteListener, while remote
        // access gets the real handler, which authenticates first.
        View.OnClickListener onClickListener = device.isLocalAccess() && !device.getConnection().authorized ? noRemoteListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }
                final Intent intent = new Intent(getActivity(), WiFiWizardActivity.class);
                intent.putExtra("item", device.toString());
                // "init" is the inverse of isSetupDone.
                intent.putExtra("init", !device.isSetupDone());
                // In local access the wizard starts directly; otherwise it starts only after the
                // admin login succeeds.
                if (device.isLocalAccess()) {
                    startActivity(intent);
                } else {
                    ensureAuthenticated(new Runnable() {
                        @Override
                        public void run() {

                            startActivity(intent);
                        }
                    });
                }

            }
        };
        view.findViewById(R.id.FragmentDeviceSettings_ConfigWiFiRow).setOnClickListener(onClickListener);
        view.findViewById(R.id.FragmentDeviceSettings_ConfigWiFiRow).setAlpha(device.isLocalAccess() && !device.getConnection().authorized ? 0.3f : 1.0f);

        // True means the remote row is usable: remote access is supported, and either the device
        // is not in local access or its connection is authorized. For example,
        // supportsRemoteAccess with local access and authorized false gives false, so the row is
        // dimmed and shows the info alert.
        boolean notSupported = device.supportsRemoteAccess() && !device.isLocalAccess() || device.supportsRemoteAccess() && device.isLocalAccess() && device.getConnection().authorized;
        wifiRow = view.findViewById(R.id.FragmentDeviceSettings_RemoteRow);
        wifiRow.setAlpha(notSupported ? 1.0f : 0.3f);
        wifiRow.setOnClickListener(notSupported ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }
                Intent intent = new Intent(getActivity(), RemoteSettingsActivity.class);
                intent.putExtra("item", device.toString());
                if (device.isLocalAccess()) {
                    startActivity(intent);
                } else {
                    ensureAuthenticated(() -> startActivity(intent));
                }

            }
        } : noRemoteListener);
        // In local access mode, the mode row's title gets a different string resource.
        if (device.isLocalAccess()) {
            TextView v = view.findViewById(R.id.FragmentDeviceSettings_ModeTitle);
            v.setText(2131821086);
        }


        // If the device has a non-empty user list, a confirmation comes first and then
        // authentication, whatever the access mode. Without users, local access opens the change
        // screen directly with no "pw" extra. Remote access authenticates first and passes the
        // stored device password as "pw".
        view.findViewById(R.id.FragmentDeviceSettings_UserPasswordRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }

                // Because of short-circuit evaluation, getUsers() is read only when hasUsers() is
                // true.
                if (device.hasUsers() && device.getUsers().size() > 0) {
                    new AlertDialog.Builder(getContext()).setTitle(2131821990)
                            .setMessage(2131821989)
                            .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ensureAuthenticated(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Intent pc = new Intent(getActivity(), PasswordChangeActivity.class);
                                            pc.putExtra("admin", false);
                                            pc.putExtra("item", device.toString());
                                            startActivity(pc);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(2131821288, null)
                            .show();
                } else {
                    if (device.isLocalAccess()) {
                        final Intent pc = new Intent(getActivity(), PasswordChangeActivity.class);
                        pc.putExtra("admin", false);
                        pc.putExtra("item", device.toString());
                        startActivity(pc);

                    } else {
                        ensureAuthenticated(new Runnable() {
                            @Override
                            public void run() {
                                final Intent pc = new Intent(getActivity(), PasswordChangeActivity.class);
                                pc.putExtra("admin", false);
                                pc.putExtra("pw", device.getPassword());
                                pc.putExtra("item", device.toString());
                                startActivity(pc);
                            }
                        });
                    }
                }
            }
        });
        View adminRow = view.findViewById(R.id.FragmentDeviceSettings_AdminPasswordRow);
        View adminDiv = view.findViewById(R.id.FragmentDeviceSettings_AdminPasswordDivider);
        // In local access the admin row is hidden together with its divider, so its dimmed alpha
        // and noRemoteListener never show.
        adminRow.setAlpha(device.isLocalAccess() ? 0.3f : 1.0f);
        adminRow.setVisibility(device.isLocalAccess() ? View.GONE : View.VISIBLE);
        adminDiv.setVisibility(device.isLocalAccess() ? View.GONE : View.VISIBLE);
        adminRow.setOnClickListener(device.isLocalAccess() ? noRemoteListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }

                ensureAuthenticated(new Runnable() {
                    @Override
                    public void run() {
                        final Intent pc = new Intent(getActivity(), PasswordChangeActivity.class);
                        pc.putExtra("admin", true);
                        // adminPassword was set by whichever authentication path just ran, because
                        // this runnable runs only after that login.
                        pc.putExtra("pw", adminPassword);
                        pc.putExtra("item", device.toString());
                        startActivity(pc);
                    }
                });


            }
        });
        View muRow = view.findViewById(R.id.FragmentDeviceSettings_MultiUserRow);
        View muDiv = view.findViewById(R.id.FragmentDeviceSettings_MultiUserDivider);
        // The multi-user row appears only in local access, and it works only when the connection
        // is also authorized.
        muRow.setAlpha(device.isLocalAccess() && device.getConnection().authorized ? 1.0f : 0.3f);
        muRow.setVisibility(device.isLocalAccess() ? View.VISIBLE : View.GONE);
        muDiv.setVisibility(device.isLocalAccess() ? View.VISIBLE : View.GONE);
        muRow.setOnClickListener(device.isLocalAccess() && device.getConnection().authorized ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MultiUserManagementActivity.class);
                intent.putExtra("device", device.toString());
                // io_type is 0 when this fragment's backend is the same object as the
                // application's local backend, and 1 otherwise. This matches the "io" argument
                // convention used in onCreate.
                intent.putExtra("io_type", deviceManager == ((Application_SI)getActivity().getApplication()).getLocalBackend() ? 0 : 1);
                startActivity(intent);
            }
        } : noRemoteListener);
        pushRow = view.findViewById(R.id.FragmentDeviceSettings_PushRow);
        // The push row depends only on hasRequiredFirmware. Its handler passes the fragment's own
        // "io" argument on to the push settings screen.
        pushRow.setAlpha(device.hasRequiredFirmware() ? 1.0f : 0.3f);
        pushRow.setOnClickListener(device.hasRequiredFirmware() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }
                Intent intent = new Intent(getActivity(), PushSettingsActivity.class);
                intent.putExtra("item", device.toString());
                intent.putExtra("io", getArguments().getInt("io"));
                startActivity(intent);

            }
        } : noRemoteListener);
        View resetRow = view.findViewById(R.id.FragmentDeviceSettings_ResetPushRow);
        // Same shape as the remote row check: hasRequiredFirmware, and either remote access or
        // local access with an authorized connection.
        boolean enabled = device.hasRequiredFirmware() && !device.isLocalAccess() || device.hasRequiredFirmware() && device.isLocalAccess() && device.getConnection().authorized;
        resetRow.setAlpha(enabled ? 1.0f : 0.3f);
        resetRow.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }

                // The confirmation dialog is built now but shown only after the access check
                // below. Its command is sent only from the positive button, so cancelling at
                // either step sends nothing.
                final AlertDialog.Builder cda = new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821082)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deviceManager.sendCommand(device, "resetPushSettings");
                            }
                        }).
                                setNegativeButton(2131821288, null);
                // Local access shows the confirmation at once. Remote access shows it from
                // pendingAction after an authorized login.
                if (device.isLocalAccess()) {
                    cda.show();
                } else {
                    ensureAuthenticated(new Runnable() {
                        @Override
                        public void run() {
                            cda.show();
                        }
                    });
                }
            }
        } : noRemoteListener);
        View stopRow = view.findViewById(R.id.FragmentDeviceSettings_StopRow);
        View stopDiv = view.findViewById(R.id.FragmentDeviceSettings_StopDivider);

        // The stop row is visible whenever stop is supported, but it works only when the
        // connection is authorized; otherwise it is dimmed and shows the info alert.
        stopRow.setAlpha(device.supportsStop() && device.getConnection().authorized ? 1.0f : 0.3f);
        stopRow.setVisibility(device.supportsStop() ? View.VISIBLE : View.GONE);
        stopDiv.setVisibility(device.supportsStop() ? View.VISIBLE : View.GONE);
        stopRow.setOnClickListener(device.supportsStop() && device.getConnection().authorized ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }

                final AlertDialog.Builder cda = new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821080)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Instead of a named command, this sends the raw JSON payload
                                // built by DeviceCommands for setDeviceParams with the parameter
                                // "stop" set to false.
                                deviceManager.sendJson(device, DeviceCommands.paramCommand("setDeviceParams", "stop", false).payload);
                            }
                        }).
                                setNegativeButton(2131821288, null);
                if (device.isLocalAccess()) {
                    cda.show();
                } else {
                    ensureAuthenticated(new Runnable() {
                        @Override
                        public void run() {
                            cda.show();
                        }
                    });
                }
            }
        } : noRemoteListener);
        View resetDevice = view.findViewById(R.id.FragmentDeviceSettings_ResetDeviceRow);
        // The reset row uses the same gating as the Wi-Fi row: it is blocked only for local access
        // without an authorized connection.
        resetDevice.setAlpha(device.isLocalAccess() && !device.getConnection().authorized ? 0.3f : 1.0f);
        resetDevice.setOnClickListener(device.isLocalAccess() && !device.getConnection().authorized ? noRemoteListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }

                final AlertDialog.Builder cda = new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821073)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deviceManager.sendCommand(device, "resetDevice");
                                // After the reset command, the device is refreshed through the
                                // backend.
                                deviceManager.refreshDevice(device);
                            }
                        }).
                                setNegativeButton(2131821288, null);
                if (device.isLocalAccess()) {
                    cda.show();
                } else {
                    ensureAuthenticated(new Runnable() {
                        @Override
                        public void run() {
                            cda.show();
                        }
                    });
                }
            }
        });
        // Removal is never dimmed; only readOnly stops it.
        view.findViewById(R.id.FragmentDeviceSettings_RemoveDeviceRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }
                new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821074)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation the device is removed from the backend,
                                // dropped from the stored device list and added to the ignored
                                // list. A single save then stores both list changes, and the
                                // device photo is deleted before returning to the device list.
                                deviceManager.removeDevice(device);
                                ((Application_SI) getActivity().getApplication()).getSettingsStore().getDevices().remove(device);
                                ((Application_SI) getActivity().getApplication()).getSettingsStore().getIgnoredDevices().add(device);
                                ((Application_SI) getActivity().getApplication()).getSettingsStore().save();
                                DeviceListAdapter.deletePhoto(getContext(), device);
                                Intent intent = new Intent(host.getHostContext(), DeviceListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            }
                        }).
                        setNegativeButton(2131821288, null)
                        .show();
            }
        });
        // Restart uses the same gating and confirmation pattern as the reset row. After the
        // command, a toast is shown and the device is refreshed.
        View resetRow2 = view.findViewById(R.id.FragmentDeviceSettings_ResetRow);
        resetRow2.setAlpha(device.isLocalAccess() && !device.getConnection().authorized ? 0.3f : 1.0f);
        resetRow2.setOnClickListener(device.isLocalAccess() && !device.getConnection().authorized ? noRemoteListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }
                final AlertDialog.Builder cda = new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821079)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deviceManager.sendCommand(device, "rebootDevice");
                                Toast.makeText(host.getHostContext(), 2131821100, Toast.LENGTH_LONG).show();
                                deviceManager.refreshDevice(device);

                            }
                        })
                        .
                                setNegativeButton(2131821288, null);

                if (device.isLocalAccess()) {
                    cda.show();
                } else {
                    ensureAuthenticated(new Runnable() {
                        @Override
                        public void run() {
                            cda.show();
                        }
                    });
                }
            }
        });
        // Certificate renewal uses the same gating and flow as restart: confirm, send "renewCert",
        // show a toast and refresh.
        View certRow = view.findViewById(R.id.FragmentDeviceSettings_ResetCertRow);
        certRow.setAlpha(device.isLocalAccess() && !device.getConnection().authorized ? 0.3f : 1.0f);
        certRow.setOnClickListener(device.isLocalAccess() && !device.getConnection().authorized ? noRemoteListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    host.showSnackbar(2131821590, null);
                    return;
                }
                final AlertDialog.Builder cda = new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821081)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deviceManager.sendCommand(device, "renewCert");
                                Toast.makeText(host.getHostContext(), 2131821100, Toast.LENGTH_LONG).show();
                                deviceManager.refreshDevice(device);
                            }
                        }).
                                setNegativeButton(2131821288, null);
                if (device.isLocalAccess()) {
                    cda.show();
                } else {
                    ensureAuthenticated(new Runnable() {
                        @Override
                        public void run() {
                            cda.show();
                        }
                    });
                }
            }
        });
        View logoutRow = view.findViewById(R.id.FragmentDeviceSettings_LogoutRow);
        View logoutDiv = view.findViewById(R.id.FragmentDeviceSettings_LogoutDivider);

        // Logout is the reverse of the admin row: it is visible and active only in local access.
        logoutRow.setAlpha(!device.isLocalAccess() ? 0.3f : 1.0f);
        logoutRow.setVisibility(!device.isLocalAccess() ? View.GONE : View.VISIBLE);
        logoutDiv.setVisibility(!device.isLocalAccess() ? View.GONE : View.VISIBLE);
        logoutRow.setOnClickListener(!device.isLocalAccess() ? noRemoteListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly)
                {
                    host.showSnackbar(2131821590, null);
                    return;
                }

                new AlertDialog.Builder(getContext(), 2131886093)
                        .setTitle(2131821072)
                        .setMessage(2131821075)
                        .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The host context is passed because the static logOut method
                                // needs a Context both to reach the settings store and to start
                                // DeviceListActivity.
                                logOut(host.getHostContext(), deviceManager, device);
                            }
                        })
                        .
                                setNegativeButton(2131821288, null)
                        .show();
            }
        });

        // The credentials prompt opens only when the device is not connected and this is a first
        // creation, meaning savedInstanceState is null. For example, a rotation while disconnected
        // takes the else branch, which registers and asks for details without prompting.
        if (!device.getConnection().connected && !(savedInstanceState != null)) {
            // This rule for showing the user name field is simpler than the one in
            // showLoginDialog: requiresLogin or local access is enough here.
            boolean local = device.requiresLogin() || device.isLocalAccess();
            CredentialsDialogFragment cud = CredentialsDialogFragment.newInstance(false, device.getUsername(), local);
            cud.setListener(new CredentialsDialogFragment.CredentialsListener() {
                @Override
                public void onSubmit(boolean result, String password, boolean save, String username) {
                    if (result) {

                        // The listener is registered before sendRequest, so this login's event
                        // reaches onEvent. No action is pending on this path, so onEvent only asks
                        // for device details.
                        deviceManager.addEventListener(DeviceSettingsFragment2.this);
                        // On request the password is saved with the user name it belongs to.
                        if (save) {
                            device.setUsername(username);
                            device.setPassword(password);
                            SettingsStore store = ((Application_SI) getActivity().getApplication()).getSettingsStore();
                            store.updateDevice(device);
                            store.save();
                        }
                        // The request goes out with the entered credentials whether or not they
                        // were saved.
                        deviceManager.sendRequest(device, password, username);
                    } else {
                        // Cancelling this first prompt closes the whole settings screen, because
                        // it cannot work without a connection.
                        host.close();
                    }
                }
            });
            cud.show(getActivity().getSupportFragmentManager(), "login_u");
        } else {
            deviceManager.addEventListener(this);
            deviceManager.sendCommand(device, "getDeviceDetails");
        }
        nameText.setText(device.getSerial());
        if (device.getIp() != null) {
            statusText.setText(device.getIp().replace("/", ""));
        } else if (device.getExtIp() != null) {
            statusText.setText(getString(2131821642, device.getExtIp().replace("/", ""), device.getExtPort()));
        }


        // A negative index hides the lock timeout row and its divider. A value of 0 or more is
        // shown through a string resource.
        if (device.getIndex() < 0) {
            lockTimeoutRow.setVisibility(View.GONE);
            lockTimeoutDivider.setVisibility(View.GONE);
        } else {
            lockTimeoutRow.setVisibility(View.VISIBLE);
            lockTimeoutDivider.setVisibility(View.VISIBLE);
            lockTimeoutText.setText(getString(2131821634, device.getIndex()));
        }
        // The slot is handled the same way. For example, 3 is shown as "3" using the default
        // locale's digits, and -1 hides the row.
        if (device.getSlot() < 0) {
            retryRow.setVisibility(View.GONE);
            retryDivider.setVisibility(View.GONE);
        } else {
            retryRow.setVisibility(View.VISIBLE);
            retryDivider.setVisibility(View.VISIBLE);
            retryCountText.setText(String.format(Locale.getDefault(), "%d", device.getSlot()));
        }
        // The mode row is shown only when the device has a mode setting, and its text is one of
        // two strings chosen by isModeEnabled.
        if (device.hasModeSetting()) {
            modeRow.setVisibility(View.VISIBLE);
            modeDivider.setVisibility(View.VISIBLE);
            modeText.setText(device.isModeEnabled() ? 2131821708 : 2131821709);
        } else {
            modeRow.setVisibility(View.GONE);
            modeDivider.setVisibility(View.GONE);
        }
        // The field names do not match their content: serialText shows the MAC address, nameText
        // the serial, and macText the hardware version.
        serialText.setText(device.getMacAddress());
        nameText.setText(device.getSerial());
        firmwareText.setText(device.getSoftwareVersion());
        macText.setText(device.getHardwareVersion());
        wifiIcon = view.findViewById(R.id.FragmentDeviceSettings_RemoteRow_Image);
        wifiArrow = view.findViewById(R.id.FragmentDeviceSettings_RemoteRow_RightArrow);
        lockIcon = view.findViewById(R.id.FragmentDeviceSettings_PushRow_Image);
        pushArrow = view.findViewById(R.id.FragmentDeviceSettings_PushRow_RightArrow);

        // With no known software version, or without remote support, the row and its icon and
        // arrow are disabled. A disabled view does not call its click listener. onEvent turns them
        // back on after "devicedetails" if the firmware is new enough.
        if (device.getSoftwareVersion() == null || device.getSoftwareVersion().isEmpty() || !device.supportsRemoteAccess()) {
            wifiRow.setEnabled(false);
            wifiIcon.setEnabled(false);
            wifiArrow.setEnabled(false);
        }
        // Same rule as the remote row, keyed on hasRequiredFirmware. It shares the same re-enable
        // path after "devicedetails".
        if (device.getSoftwareVersion() == null || device.getSoftwareVersion().isEmpty() || !device.hasRequiredFirmware()) {
            pushRow.setEnabled(false);
            lockIcon.setEnabled(false);
            pushArrow.setEnabled(false);
        }
        // While an update is running, the push row icon shows the updating image from the start.
        // updateLockIcon keeps it current later.
        if (device.isUpdating()) {
            lockIcon.setImageResource(2131231050);
        }
        // Hidden debug dialog, opened after more than seven taps
        debugTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter check means taps one to seven do nothing, and the eighth opens the
                // dialog and sets the counter back to 0.
                debugClickCount++;
                if (debugClickCount > 7) {
                    debugClickCount = 0;
                    Dialog d1 = new AlertDialog.Builder(host.getHostContext(), 2131886093).
                            setTitle("Debug Dialog")
                            .setMessage("Bitte Debug Modus wählen")
                            .setPositiveButton("Persistent Log", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton("Debug Value", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The "Debug Value" button opens a second alert showing
                                    // device.getLabel().
                                    new AlertDialog.Builder(host.getHostContext(), 2131886093)
                                            .setTitle("Debug Value")
                                            .setMessage(device.getLabel())
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            })
                            .create();
                    // A touch outside does not close the debug dialog, so one of its buttons must
                    // be used.
                    d1.setCanceledOnTouchOutside(false);
                    d1.show();
                }
            }
        });
        return view;
    }

    /**
     * Events for other devices are ignored. Every event for this device is passed to the host's
     * handleDeviceEvent before this fragment handles it, and only four event names are acted on
     * here.
     */
    @Override
    public void onEvent(Device device, String event, Object data) {
        if (!this.device.equals(device)) return;
        ((DrawerActivity)host).handleDeviceEvent(event);
        switch (event) {
            case "fw_update":
                // A firmware update value of 2 or 3 closes the screen; any other value leaves it
                // open.
                if (this.device.getFirmwareUpdate() == 2 || this.device.getFirmwareUpdate() == 3) {
                    host.close();
                }
                break;
            case "push_state":
                // Only the lock icon changes, and it changes on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateLockIcon();
                    }
                });

                break;
            case "devicedetails":
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only values of 0 or more overwrite the labels. Rows hidden in
                        // onCreateView stay hidden, because visibility is not changed here.
                        if (DeviceSettingsFragment2.this.device.getIndex() >= 0) {
                            lockTimeoutText.setText(getString(2131821634, DeviceSettingsFragment2.this.device.getIndex()));
                        }
                        if (DeviceSettingsFragment2.this.device.getSlot() >= 0) {
                            retryCountText.setText(String.format(Locale.getDefault(), "%d", DeviceSettingsFragment2.this.device.getSlot()));
                        }
                        serialText.setText(DeviceSettingsFragment2.this.device.getMacAddress());
                        nameText.setText(DeviceSettingsFragment2.this.device.getSerial());
                        firmwareText.setText(DeviceSettingsFragment2.this.device.getSoftwareVersion());
                        macText.setText(DeviceSettingsFragment2.this.device.getHardwareVersion());
                        // If the parsed version compares at or above MIN_FIRMWARE_VERSION, the
                        // remote and push rows are both enabled. For example, "1.4.2" enables them
                        // and "1.4.1" leaves them as they were. This branch never disables
                        // anything.
                        VersionNumber fw = new VersionNumber(DeviceSettingsFragment2.this.device.getSoftwareVersion());
                        if (fw.compare(MIN_FIRMWARE_VERSION) >= 0) {
                            wifiRow.setEnabled(true);
                            wifiIcon.setEnabled(true);
                            wifiArrow.setEnabled(true);
                            pushRow.setEnabled(true);
                            lockIcon.setEnabled(true);
                            pushArrow.setEnabled(true);
                        }

                    }
                });
                break;
            case "login":
                // If the connection failed, an alert closes the screen when dismissed, and the
                // early return skips the details request. A connection that exists but is not
                // authorized gets a separate alert; pendingAction stays queued and the details
                // request still goes out.
                if (!device.getConnection().connected) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(DeviceSettingsFragment2.this.device.getIp());
                            new AlertDialog.Builder(host.getHostContext(), 2131886093)
                                    .setTitle(2131821653)
                                    .setMessage(getString(2131821192, device.getName2(), device.getSerial()) + getString(2131821652))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            host.close();
                                        }
                                    })
                                    .show();
                        }
                    });
                    return;
                } else if (!device.getConnection().authorized) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(DeviceSettingsFragment2.this.device.getIp());
                            new AlertDialog.Builder(host.getHostContext(), 2131886093)
                                    .setTitle(2131821653)
                                    .setMessage(2131821070)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();

                        }
                    });
                } else if (device.getConnection().authorized && pendingAction != null) {
                    // The stored action is handed to the main looper and the slot cleared at once,
                    // so a later "login" event cannot run it again. The Handler has already
                    // captured the Runnable, so clearing the field does not cancel it.
                    new Handler(Looper.getMainLooper()).post(pendingAction);
                    pendingAction = null;
                }
                // This line is reached for every connected login, authorized or not, so the labels
                // refresh after each successful connection.
                deviceManager.sendCommand(this.device, "getDeviceDetails");


                break;
        }
    }






    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener stops events from reaching the UI while paused. needsRefresh tells
        // onResume to undo this.
        deviceManager.removeEventListener(this);
        needsRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            deviceManager.addEventListener(this);
            needsRefresh = false;
            // The icon is refreshed after the pause, because "push_state" events sent while
            // unregistered were missed.
            updateLockIcon();
        }
    }

    private void updateLockIcon()
    {
        // One of two drawables is chosen by isUpdating; the first is the same one onCreateView
        // uses while an update is running.
        lockIcon.setImageResource(device.isUpdating() ? 2131231050 : 2131231051);
    }





    /**
     * This is what the hosting activity must provide: close the screen, show a snackbar by string
     * resource, and give a context for dialogs, toasts and intents started from callbacks.
     */
    interface DeviceSettingsHost {

        void close();

        void showSnackbar(int messageId, Snackbar.Callback action);


        Context getHostContext();
    }

    /**
     * This threshold is used only by the "devicedetails" branch of onEvent to re-enable the remote
     * and push rows.
     */
    protected static final VersionNumber MIN_FIRMWARE_VERSION = new VersionNumber("1.4.2");

    /**
     * This does the same as the dialog submit in showLoginDialog, but the user name is fixed to
     * "admin" and the password comes from the biometric helper.
     */
    private void onBiometricAdminPassword(Runnable action, String pw) {
        deviceManager.addEventListener(this);
        pendingAction = action;
        loginResult = deviceManager.sendRequest(device, pw, "admin");

        adminPassword = pw;
    }

    /**
     * The failed step is ignored; any failure falls back to typing the password, with the same
     * action.
     */
    private void onBiometricFailed(Runnable action, int step) {
        showLoginDialog(action);
    }

    private void onBiometricError(Runnable action, int step) {
        showLoginDialog(action);
    }

    /**
     * For the legacy fingerprint path, this sends the recovered password as an "admin" login and
     * parks the action for onEvent.
     */
    private void onLegacyAdminPassword(Runnable action, String result) {
        deviceManager.addEventListener(this);
        pendingAction = action;
        loginResult = deviceManager.sendRequest(device, result, "admin");

        adminPassword = result;
    }

    /**
     * Leaving the fingerprint dialog through its positive button leads to the password dialog, so
     * the action can still run.
     */
    private void onLegacyDialogCancelled(Runnable action, DialogInterface dialog, int which) {
        showLoginDialog(action);
    }
}
