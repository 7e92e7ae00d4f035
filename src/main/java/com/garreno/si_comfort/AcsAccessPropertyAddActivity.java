/*
 * Android screen for adding one access property (a PIN code, an RFID tag, a fingerprint or a
 * custom code) to a single user of a device. onCreate reads the backend, device, user and slot
 * group from the intent extras, sets labels and visible rows for that group, and fills the spinner
 * with the group's slots the user does not yet own. Confirm builds a SyncDialogFragment, then
 * sends a createAccessProperty command whose request id is kept. onUpdate matches the device's
 * reply against that id and on "ok" shows the dialog and starts the sync. When the sync ends, the
 * screen opens the access property list. Device listeners are attached in onResume and removed in
 * onPause, so replies reach this screen only while it is in the foreground.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.garreno.si_comfort.backend.SlotEntry;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.SlotGroup;
import com.garreno.si_comfort.backend.Slot;
import com.garreno.si_comfort.backend.UserCodeList;
import command.DeviceCommands;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AcsAccessPropertyAddActivity extends DrawerActivity implements DeviceManager.EventListener, DeviceManager.UpdateListener  {

    private UserCodeList user;
    /**
     * Holds the free slots in the same order as the spinner entries, so a spinner position can be
     * used directly as an index here.
     */
    private List availableCodes;
    private Slot codeType;

    private TextView nameText;
    private TextView subLabelView;
    private TextView labelView;
    private TextView footerView;
    private TextView titleView;

    private Spinner codeSpinner;
    private Spinner optionSpinner;

    private Button confirmButton;
    private Button enterCodeButton;

    private Context appContext;

    private DeviceManager deviceManager;
    private Device device;

    private View codeRow;
    private View optionRow;
    private View nameRow;

    private static int DEFAULT_CODE_LENGTH = 6;
    /**
     * Length of the random default shown in nameText; the first 8 characters of a UUID string are
     * the hex digits before its first hyphen.
     */
    private static int CODE_LENGTH = 8;

    /**
     * Id returned by the last sendJson call; onUpdate ignores replies carrying any other id, and
     * it is 0 before the first send.
     */
    private int requestId;
    private Menu navMenu;

    private boolean useCodeList;
    private boolean showOptions;
    private String customCode;
    private int titleResId;

    // when true, the code is sent along with the create request
    private boolean codeGenerated = false;
    private boolean customCodeEnabled = false;
    private int maxCodeLength;

    private SyncDialogFragment progressDialog = null;
    private SlotGroup accessGroup = null;

    /**
     * Reads the current selections into codeType and customCode, then sends the command; the
     * request carries a "code" parameter only when a code was entered or typed, and otherwise only
     * the user index and slot index.
     */
    private void createAccessProperty() {

        if(useCodeList) {
            // useCodeList is set true in onCreate for every group, so the slot always comes from
            // the spinner and replaces any codeType preset in onCreate.
            codeType = (Slot) availableCodes.get(codeSpinner.getSelectedItemPosition());
        }

        if(customCodeEnabled) {
            // The typed custom code is lowercased before sending, so "AB12" is sent as "ab12".
            customCode = nameText.getText().toString().toLowerCase();
        }

        DeviceManager dm = deviceManager;
        Device dev = device;

        DeviceCommands.Request request;

        if(codeGenerated || customCodeEnabled) {
            request = DeviceCommands.paramCommand("createAccessProperty", "userid", user.getIndex(), "aptype", codeType.getIndex(), "code", customCode);
        } else {
            request = DeviceCommands.paramCommand("createAccessProperty", "userid", user.getIndex(), "aptype", codeType.getIndex());
        }

        // The returned id is stored so onUpdate reacts only to the reply for this
        // request.
        requestId = dm.sendJson(dev, request.payload);
    }


    @Override
    public void onUpdate(Device device, String command, int requestId) {

        // Replies from other devices on the same backend are dropped first.
        if(!this.device.equals(device)) return;

        if(this.requestId != requestId) return;

        // progressDialog is created in the confirm click handler before createAccessProperty runs,
        // so it already exists when the matching reply arrives.
        if(command.equals("ok")) {
            progressDialog.show(getSupportFragmentManager(), "dialog");
            progressDialog.startSync(user.getIndex());
        }
    }


    @Override
    public Context getContext() {
        return null;
    }



    @Override
    public void onEvent(Device device, String event, Object data) {

        if(!this.device.equals(device)) return;

        // The base class sees every event for this device before the case handled here.
        super.handleDeviceEvent(event);

        switch(event) {
            case "not_enough_space":

                // The event may be delivered on a thread other than the UI thread, so the dialog
                // is built and shown through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {

                        new AlertDialog.Builder(AcsAccessPropertyAddActivity.this, R.style.AlertDialogCustom)
                                .setTitle(R.string.error_no_free_slot)
                                .setMessage(R.string.error_max_user)
                                .setPositiveButton(android.R.string.ok, null).show();

                    }
                });
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open navigation drawer and leaves the screen only when the drawer
        // is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acs_access_property_add);

        appContext = getApplicationContext();

        Intent intent = getIntent();

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = intent.getExtras();
        Application_SI app = (Application_SI)getApplication();

        // The screen needs these extras; without them deviceManager, device and accessGroup stay
        // null and the steps below dereference them.
        if(extras != null) {
            // io_type 0 selects the local backend; any other value selects the cloud backend.
            deviceManager = extras.getInt("io_type") == 0 ? app.getLocalBackend() : app.getCloudBackend();
            String devName = extras.getString("device");
            device = deviceManager.getDevice(Device.fromJson(this, devName));
            user = (UserCodeList) device.getUserCodeList(extras.getInt("user_id"));
            accessGroup = (SlotGroup)intent.getSerializableExtra("ap_grp");
        }

        // The BT device group is handled as the BT device code group, so it takes its slots from
        // that group and reaches the default case of the switch below.
        if(accessGroup == SlotGroup.BT_DEVICE_GRP)
            accessGroup = SlotGroup.BT_DEVICE_CODE_GRP;

        setTitle(accessGroup.getTitleRes());

        titleView = (TextView) findViewById(R.id.acs_access_property_add_area_title);
        nameText = (TextView) findViewById(R.id.acs_access_property_add_name_text);
        codeSpinner = (Spinner) findViewById(R.id.acs_access_property_add_spinner);
        optionSpinner = (Spinner) findViewById(R.id.acs_access_property_add_options_spinner);


        codeRow = (View) findViewById(R.id.acs_access_code_row);
        optionRow = (View) findViewById(R.id.acs_access_option_row);
        nameRow = (View) findViewById(R.id.access_name_edit_row);

        confirmButton = (Button) findViewById(R.id.acs_access_property_add_confirm_button);
        enterCodeButton = (Button) findViewById(R.id.acs_access_property_add_enter_code_button);

        labelView = (TextView) findViewById(R.id.acs_access_property_add_label);
        subLabelView = (TextView) findViewById(R.id.acs_access_property_add_sub_label);
        footerView = (TextView) findViewById(R.id.acs_access_property_add_footer);

        // Gives a random custom code of 8 lowercase hex digits that the user can keep or change
        // through the name row dialog.
        nameText.setText(UUID.randomUUID().toString().substring(0, CODE_LENGTH));

        // A reported PIN length below 4 falls back to 6: a length of 0 gives 6, while a length of
        // 5 stays 5.
        maxCodeLength = device.getPinLength() < 4 ? DEFAULT_CODE_LENGTH : device.getPinLength();

        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final LayoutInflater factory = AcsAccessPropertyAddActivity.this.getLayoutInflater();
                final View userNameLayout = factory.inflate(R.layout.view_edit_user_name, null);
                final EditText userNameInput = (EditText) userNameLayout.findViewById(R.id.user_name_input);

                String access_name = nameText.getText().toString();

                userNameInput.setText(access_name);
                userNameInput.setSelection(access_name.length());

                final AlertDialog dialog = new AlertDialog.Builder(AcsAccessPropertyAddActivity.this, R.style.AlertDialogCustom)
                        .setTitle(R.string.acs_access_property_add_button_text_custom_code)
                        .setView(userNameLayout)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                dialog.show();
                // The OK handler is attached after show(), because getButton returns the button
                // only once the dialog is shown. This replaces the default handler, so the dialog
                // stays open when validation fails.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only a code that passes validateHexCode is copied back into nameText.
                        if(UserCodeList.validateHexCode(AcsAccessPropertyAddActivity.this, userNameInput)) {
                            nameText.setText(userNameInput.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });

                userNameInput.requestFocus();
            }
        });

        useCodeList = true;
        showOptions = false;

        // The full slot list of the group; slots the user already holds are filtered out further
        // down.
        AbstractCollection slots = SlotGroup.getSlots(accessGroup);

        int titleString = R.string.acs_access_description_text;

        int icon = 0;

        int label = 0;
        int subLabel = 0;
        int footerLabel = 0;

        switch (accessGroup) {

            // For PIN codes the slot spinner and option rows are hidden and the code is typed
            // through the enter-code button, so codeGenerated makes createAccessProperty send it.
            case PIN_CODE_GRP:
                titleResId = R.string.acs_access_property_add_button_text_pincode;
                icon = R.drawable.acs_pincode_icon_dark;
                showOptions = false;
                codeGenerated = true;
                codeRow.setVisibility(View.GONE);
                optionRow.setVisibility(View.GONE);
                enterCodeButton.setVisibility(View.VISIBLE);
                label = R.string.acs_access_property_pin_label;
                subLabel = R.string.acs_access_property_pin_sub_label;
                footerLabel = R.string.acs_access_property_pin_footer;
                break;
            // RFID and fingerprint keep the layout's default row visibility and send no code; only
            // the slot is chosen.
            case RFID_TAG_GRP:
                titleResId = R.string.acs_access_property_add_rfid_button;

                icon = R.drawable.acs_rfid_tag_icon_100;
                label = R.string.acs_access_property_rfid_label;
                subLabel = R.string.acs_access_property_rfid_sub_label;
                footerLabel = R.string.acs_access_property_rfid_footer;
                break;
            case FINGERPRINT_GRP:
                titleResId = R.string.acs_access_property_add_button_text_fingerprint;
                titleString = R.string.acs_access_fingerprint_description_text;

                icon = R.drawable.acs_finger_print;
                label = R.string.acs_access_property_fingerprint_label;
                subLabel = R.string.acs_access_property_fingerprint_sub_label;
                footerLabel = R.string.acs_access_property_fingerprint_footer;
                break;
            // Every other group, including the BT device code group, uses a custom code from
            // nameText and shows both the slot row and the name row.
            default:
                titleResId = R.string.acs_access_property_add_button_text_custom_code;
                useCodeList = true;
                customCodeEnabled = true;
                codeRow.setVisibility(View.VISIBLE);
                nameRow.setVisibility(View.VISIBLE);
                icon = R.drawable.acs_code_icon_dark;
                codeType = Slot.BT_CODE_1;
                label = R.string.acs_access_property_custom_code_label;
                subLabel = R.string.acs_access_property_custom_code_sub_label;
                footerLabel = R.string.acs_access_property_custom_code_footer;
                break;
        }

        titleView.setText(getString(titleString));
        labelView.setText(getString(label));
        subLabelView.setText(getString(subLabel));
        footerView.setText(getString(footerLabel));

        if(useCodeList) {

            // Collects the slots the user already holds so the spinner lists only free ones.
            List ownedCodes = user.getCodes();
            List ownedCodeIndices = new ArrayList();

            for(Object ap: ownedCodes) {
                SlotEntry ap_ = (SlotEntry)ap;
                ownedCodeIndices.add(ap_.getSlot());
            }

            List availableCodeList = new ArrayList();
            availableCodes = new ArrayList();

            for (Object slotObject: slots)
            {
                Slot slot = (Slot)slotObject;
                // Example: group slots A, B and C with B owned gives availableCodes [A, C];
                // spinner position 1 then maps to C in createAccessProperty.
                if(!ownedCodeIndices.contains(slot)) {
                    availableCodes.add(slot);
                    // The SlotEntry is built only to get its display text for the slot.
                    SlotEntry ap = new SlotEntry(appContext, 0, slot);
                    availableCodeList.add(ap.toString());
                }
            }

            // With no free slot the spinner shows one error line that has no matching entry in
            // availableCodes, and both buttons are disabled so no index is read from it.
            if( availableCodeList.isEmpty() ) {
                availableCodeList.add(getString(R.string.error_no_free_code_slot));
                confirmButton.setEnabled(false);
                enterCodeButton.setEnabled(false);
            }

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, availableCodeList);
            codeSpinner.setAdapter(dataAdapter);
        }

        // When shown, option position 0 sets codeGenerated and any other position clears it, which
        // decides whether the code goes with the request.
        if(showOptions) {

            String[] optionList = getResources().getStringArray(R.array.acs_pin_choice);

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(appContext, R.layout.spinner_item, Arrays.asList(optionList));
            optionSpinner.setAdapter(dataAdapter);

            optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    titleResId = R.string.acs_access_property_add_button_text_pincode;
                    codeGenerated = position == 0;
                    confirmButton.setText(getString(titleResId));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

        // The button text and icon come from the group chosen in the switch above.
        confirmButton.setText(getString(titleResId));
        confirmButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The backend is identified by comparing references with the local backend: 0 for
                // local, 1 otherwise, the same encoding as the incoming io_type extra.
                int io_type = deviceManager == ((Application_SI) getApplication()).getLocalBackend() ? 0 : 1;

                // The dialog must exist before the command is sent, because onUpdate shows it when
                // the device confirms.
                progressDialog = SyncDialogFragment.newInstance(accessGroup, codeGenerated, io_type, device.toString());
                progressDialog.setSyncListener(new SyncDialogFragment.SyncListener() {
                    @Override
                    public void onSyncFinished(boolean success) {
                        final Intent i = new Intent(AcsAccessPropertyAddActivity.this, AcsAccessPropertyActivity.class);
                        i.putExtra("device", device.toString());
                        i.putExtra("user_id", user.getIndex());
                        i.putExtra("ap_grp", accessGroup);
                        i.putExtra("io_type", deviceManager == ((Application_SI) getApplication()).getLocalBackend() ? 0 : 1);
                        // A failed sync still returns to the list, with "no_success" set so the
                        // list screen can tell.
                        if(!success) i.putExtra("no_success", true);
                        // CLEAR_TOP reuses an existing list activity in the back stack and removes
                        // the screens above it, this one included.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });

                createAccessProperty();

            }
        });

        enterCodeButton.setText(R.string.acs_access_property_add_button_text_enter_code);
        enterCodeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.acs_dial_icon_100, 0, 0, 0);
        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens only when codeGenerated is set, which in the switch above
                // happens only for the PIN group.
                if(codeGenerated) {

                    final LayoutInflater factory = AcsAccessPropertyAddActivity.this.getLayoutInflater();
                    final View codeEntryLayout = factory.inflate(R.layout.view_edit_user_name, null);
                    final EditText codeEntryInput = (EditText) codeEntryLayout.findViewById(R.id.user_name_input);

                    final AlertDialog dialog = new AlertDialog.Builder(AcsAccessPropertyAddActivity.this, R.style.AlertDialogCustom)
                            .setTitle(R.string.acs_access_property_dialog_add_title)
                            .setView(codeEntryLayout)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();

                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The entered PIN is checked against the device's own PIN length, not
                            // maxCodeLength.
                            if(UserCodeList.validatePin(AcsAccessPropertyAddActivity.this, codeEntryInput, device.getPinLength())) {
                                customCode = codeEntryInput.getText().toString();
                                dialog.dismiss();
                                // After a valid entry the confirm button is clicked in code, so
                                // the PIN goes through the same dialog, sync and send steps as a
                                // manual confirm.
                                confirmButton.performClick();
                            }
                        }
                    });

                    codeEntryInput.requestFocus();
                }
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navMenu = navigationView.getMenu();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow uses the back handling above, so it also closes an open drawer
        // first.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Listeners are removed while the screen is paused, so a reply or event that arrives then
        // never reaches onUpdate or onEvent.
        deviceManager.removeEventListener(this);
        deviceManager.removeUpdateListener(this);
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Listeners are registered again on every resume, which pairs with their removal in
        // onPause.
        deviceManager.addEventListener(this);
        deviceManager.addUpdateListener(this);
    }


}
