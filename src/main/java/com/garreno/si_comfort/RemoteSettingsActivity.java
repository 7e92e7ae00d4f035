/*
 * Shows one device's remote access settings: a switch turns remote access on or off, and a
 * password field sets the remote password. onCreate looks up the device through the backend, then
 * initViews wires the views to it. Submitting, or turning the switch off, sends a
 * "setRemoteAccess" command through backend.sendJson and keeps the returned request id. onUpdate
 * matches replies against those ids and changes the views. The listeners are added in onResume and
 * removed in onPause, so replies that arrive while the screen is paused reach neither onUpdate nor
 * onEvent.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import command.DeviceCommands;

import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

/**
 * Implements both backend listener interfaces: onEvent receives device events, onUpdate receives
 * command replies, and getContext hands the backend this activity.
 */
public class RemoteSettingsActivity extends DrawerActivity implements DeviceManager.EventListener, DeviceManager.UpdateListener {

    // views
    private View toggleRow;
    /**
     * Two listeners are attached to this switch: a silent-change one that only syncs which
     * controls are enabled, and the regular one that can also send the disable command.
     */
    private ProgSwitch remoteSwitch;
    private TextView warningText;
    private TextInputLayout passwordLayout;
    private EditText passwordField;
    /**
     * updateLayoutForMode toggles these in pairs (A/D, B/E, C/F); for modes 0 to 2, one view of
     * each pair is visible and the other is gone.
     */
    private View modeSectionA, modeSectionB, modeSectionC, modeSectionD, modeSectionE, modeSectionF;
    private Button submitButton;
    private View footerView;
    private ProgressBar progressBar;

    private DeviceManager backend;
    /**
     * The result of backend.getDevice for the device parsed from the "item" intent extra; onUpdate
     * writes the new password and flag state back onto it.
     */
    private Device device;
    /**
     * -1 means no request is pending. Replies in onUpdate are matched against these ids, so
     * the submit reply and the disable reply are handled separately. Replies with any other id are
     * ignored.
     */
    private int pendingRequestId = -1;
    /**
     * Set each time turning the switch off sends the disable command.
     */
    private int pendingDisableRequestId = -1;

    /**
     * The submit button also needs a password of at least 4 characters, so enabled=true with "abc"
     * in the field still leaves it disabled.
     */
    private void setControlsEnabled(boolean enabled) {
        passwordField.setEnabled(enabled);
        passwordLayout.setEnabled(enabled);
        modeSectionA.setEnabled(enabled);
        modeSectionB.setEnabled(enabled);
        modeSectionC.setEnabled(enabled);
        modeSectionD.setEnabled(enabled);
        modeSectionE.setEnabled(enabled);
        modeSectionF.setEnabled(enabled);
        submitButton.setEnabled(enabled && isPasswordValid());
        footerView.setEnabled(enabled);
    }

    /**
     * Must run after device is assigned, because it reads the device's password and remote-access
     * flag to set the initial labels and state.
     */
    private void initViews() {
        toggleRow    = (View) findViewById(R.id.content_switch);
        remoteSwitch = (ProgSwitch) findViewById(R.id.__switch);
        warningText  = (TextView) findViewById(R.id.warning_text);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
        passwordField  = (EditText) findViewById(R.id.et_password);
        modeSectionA = (View) findViewById(R.id.content_password_si_a);
        modeSectionB = (View) findViewById(R.id.dynamic_heading_b);
        modeSectionC = (View) findViewById(R.id.dynamic_heading_c);
        modeSectionD = (View) findViewById(R.id.content_password_si_d);
        modeSectionE = (View) findViewById(R.id.dynamic_heading_e);
        modeSectionF = (View) findViewById(R.id.dynamic_heading_f);
        submitButton = (Button) findViewById(R.id.btn_submit);
        footerView   = (View) findViewById(R.id.footer_view);
        progressBar  = (ProgressBar) findViewById(R.id.progress_bar);

        // toggle switch on row click
        toggleRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lets a tap anywhere on the row act like a tap on the switch itself.
                remoteSwitch.toggle();
            }
        });

        // keep UI in sync when switch changes silently
        remoteSwitch.setOnSilentCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setControlsEnabled(isChecked);
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // keep submit button enabled if long enough
                submitButton.setEnabled(isLongEnough(s));

                // Check password
                int mode = PasswordRules.strengthLevel(s.toString());
                updateLayoutForMode(mode);
            }
        });

        // Resizes the window to make room for the soft keyboard, which is opened for the focused
        // password field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        passwordField.requestFocus();

        // The submit label and field hint depend on whether the device already has a remote
        // password; onUpdate switches to the second form after a successful submit and back to the
        // first after a successful disable.
        if(device.getRemotePassword() == null) {
            submitButton.setText(2131821280);
        } else {
            submitButton.setText(2131822024);
            passwordLayout.setHint(getResources().getString(2131822023));
        }

        // The initial state is applied before the regular listener is attached below, so opening
        // the screen never sends a disable command.
        setControlsEnabled(device.isRemoteAccessEnabled());
        remoteSwitch.setSilentChecked(device.isRemoteAccessEnabled());
        remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning's visibility is checked later in onUpdate to choose which success
                // dialog to show.
                warningText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // keep UI in sync when switch changes by user event
                setControlsEnabled(isChecked);
                // Turning the switch off asks for confirmation only when a password is set;
                // otherwise the disable command goes out at once.
                if (!isChecked) {
                    if(device.getRemotePassword() != null) {
                        new AlertDialog.Builder(RemoteSettingsActivity.this, 2131886093)
                                .setTitle(2131821225)
                                .setMessage(2131821224)
                                .setPositiveButton(2131821303, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends the disable command and keeps its id, then asks
                                        // the backend to refresh the device 1000 ms later.
                                        pendingDisableRequestId = backend.sendJson(device, DeviceCommands.paramCommand("setRemoteAccess", "enabled", false).payload);
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                backend.refreshDevice(device);
                                            }
                                        }, 1000);
                                    }
                                })
                                .setNegativeButton(2131821288, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Puts the switch back on through setSilentChecked, the
                                        // same call used for the initial state, so no command is
                                        // sent.
                                        remoteSwitch.setSilentChecked(true);
                                    }

                                })
                                .show();
                    } else {
                        pendingDisableRequestId = backend.sendJson(device, DeviceCommands.paramCommand("setRemoteAccess", "enabled", false).payload);
                    }
                }
                passwordField.requestFocus();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the switch state and the typed password together. Storing the new id
                // replaces any earlier one, so only the reply to the latest submit is matched.
                pendingRequestId = backend.sendJson(device, DeviceCommands.paramCommand("setRemoteAccess", "enabled", remoteSwitch.isChecked(), "pw", passwordField.getText().toString()).payload);
                // Needs some time, till the response from the device has arrived.
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean isPasswordValid() {
        return isLongEnough(passwordField.getText());
    }

    private boolean isLongEnough(Editable s) {
        // For example, "abcd" passes and "abc" fails.
        return s.length() >= 4;
    }

    @Override
    public void onUpdate(final Device device, final String result, int reqid) {
        if(reqid == pendingRequestId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // After "ok", the hint and label change to the password-set form. The dialog
                    // is picked by whether the switch listener showed the warning, and every
                    // dialog's OK leaves the screen.
                    if ("ok".equals(result)) {
                        // Hide remote rights warning text (if visible)
                        passwordLayout.setHint(getResources().getString(2131822023));
                        submitButton.setText(2131822024);

                        if(warningText.getVisibility() == View.VISIBLE) {
                            warningText.setVisibility(View.GONE);
                            new AlertDialog.Builder(RemoteSettingsActivity.this, 2131886093)
                                    .setTitle(2131821227)
                                    .setMessage(2131821226)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    onBackPressed();
                                                }
                                            }
                                    )
                                    .show();
                        } else {
                            new AlertDialog.Builder(RemoteSettingsActivity.this, 2131886093)
                                    .setTitle(2131821235)
                                    .setMessage(2131821234)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    onBackPressed();
                                                }
                                            }
                                    )
                                    .show();
                        }
                    } else if ("no_connection".equals(result)) {
                        // Show error message
                        new AlertDialog.Builder(RemoteSettingsActivity.this, 2131886093)
                                .setTitle(2131821232)
                                .setMessage(2131821231)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                onBackPressed();
                                            }
                                        }
                                )
                                .show();
                    }
                }
            });
            // Ends here so a reply already handled as a submit reply is not also checked against
            // the disable id.
            return;
        }
        if(reqid == pendingDisableRequestId) {
            if("ok".equals(result)) {
                // Clears the stored password and flag so the device object matches the disabled
                // state.
                this.device.setRemotePassword(null);
                this.device.setRemoteAccessEnabled(false);

                passwordLayout.setHint(getResources().getString(2131822043));

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        submitButton.setText(2131821280);
                        progressBar.setVisibility(View.GONE);
                    }
                });

            } else {
                // On failure the switch is set back on with setChecked. Through the regular
                // listener this shows the warning and re-enables the controls, but sends nothing,
                // because the off branch is skipped.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        new AlertDialog.Builder(RemoteSettingsActivity.this, 2131886093)
                                .setTitle(2131821609)
                                .setMessage(2131821607)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        remoteSwitch.setChecked(true);
                    }
                });
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onEvent(Device device, final String event, Object obj) {
        // Ignores events for other devices; after the base class has handled the event, only
        // "error" gets extra handling here.
        if(!this.device.equals(device)) return;
        super.handleDeviceEvent(event);
        switch(event) {
            case "error": {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        new AlertDialog.Builder(RemoteSettingsActivity.this, 2131886093)
                                .setTitle(2131821609)
                                .setMessage(2131821607)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Example: mode 1 shows A, E and C and hides D, B and F.
     */
    public void updateLayoutForMode(int mode) {
        if(mode == 0) {
            modeSectionA.setVisibility(View.GONE);
            modeSectionD.setVisibility(View.VISIBLE);

            modeSectionB.setVisibility(View.VISIBLE);
            modeSectionE.setVisibility(View.GONE);

            modeSectionC.setVisibility(View.VISIBLE);
            modeSectionF.setVisibility(View.GONE);
        } else if(mode == 1) {
            modeSectionA.setVisibility(View.VISIBLE);
            modeSectionD.setVisibility(View.GONE);

            modeSectionB.setVisibility(View.GONE);
            modeSectionE.setVisibility(View.VISIBLE);

            modeSectionC.setVisibility(View.VISIBLE);
            modeSectionF.setVisibility(View.GONE);
        } else if(mode == 2) {
            modeSectionA.setVisibility(View.VISIBLE);
            modeSectionD.setVisibility(View.GONE);

            modeSectionB.setVisibility(View.VISIBLE);
            modeSectionE.setVisibility(View.GONE);

            modeSectionC.setVisibility(View.GONE);
            modeSectionF.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492921);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        backend = ((Application_SI) getApplication()).getLocalBackend();

        // The device in the extra is only used as a key: backend.getDevice supplies the instance
        // this screen works with.
        if(getIntent().hasExtra("item")) {
            Device temp = Device.fromJson(this, getIntent().getStringExtra("item"));
            temp = backend.getDevice(temp);
            this.device = temp;
        }

        this.initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        backend.removeEventListener(this);
        backend.removeUpdateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        backend.addEventListener(this);
        backend.addUpdateListener(this);
    }

}
