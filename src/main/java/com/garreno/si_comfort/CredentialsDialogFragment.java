/*
 * Shows a credentials prompt with a password field, an optional username field and an optional
 * remember checkbox, and reports the outcome through CredentialsListener.onSubmit. newInstance
 * stores three flags, admin, init and showUsername, which onCreateDialog combines to choose the
 * titles, the message and which views and buttons are visible. The second factory adds a username
 * to prefill. OK, the neutral registration button and, in some modes, the keyboard done action
 * submit with ok true, while cancel and back submit ok false with null strings.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

public class CredentialsDialogFragment extends DialogFragment {

    /**
     * Receives the result from every exit path; the button and cancel handlers check it for null,
     * so the dialog still closes without one.
     */
    private CredentialsListener listener;

    /**
     * admin selects the admin texts and default username. showUsername shows the username field.
     * init drives the message, checkbox and title visibility.
     */
    public static CredentialsDialogFragment newInstance(boolean admin,
                                                        boolean init,
                                                        boolean showUsername) {
        CredentialsDialogFragment fragment = new CredentialsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("admin", admin);
        args.putBoolean("init", init);
        args.putBoolean("username", showUsername);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For a device that is already set up: the username field starts with the stored username,
     * and the remember checkbox is offered.
     */
    public static CredentialsDialogFragment newInstance(boolean admin, String username, boolean showUsername) {
        // Forces init to true, so with admin false and showUsername true the remember checkbox
        // ends up visible; the username goes into the same bundle under "user", which
        // onCreateDialog reads only when showUsername is set.
        CredentialsDialogFragment fragment = newInstance(admin, true, showUsername);
        fragment.getArguments().putString("user", username);
        return fragment;
    }

    public void setListener(CredentialsListener listener) {
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean admin = getArguments().getBoolean("admin");
        boolean init = getArguments().getBoolean("init");
        boolean showUsername = getArguments().getBoolean("username");

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.dialog_credentials, null, false);

        final TextView message = (TextView) content.findViewById(R.id.extra);
        TextView title = (TextView) content.findViewById(R.id.text);
        final AppCompatEditText passwordInput = (AppCompatEditText) content.findViewById(R.id.edit_password);
        final AppCompatEditText usernameInput = (AppCompatEditText) content.findViewById(R.id.edit_username);
        final CheckBox checkbox = (CheckBox) content.findViewById(R.id.checkbox);
        // set title and message depending on mode
        title.setText(admin ? R.string.admin : R.string.user);
        // The message text is chosen here, but it is hidden when init is true and again whenever
        // the username field shows, so it is only seen with init false and no username field.
        message.setText(admin ? R.string.admin_message : R.string.user_message);
        // set message and username visibility depending on mode
        message.setVisibility(init ? View.GONE : View.VISIBLE);
        usernameInput.setVisibility(showUsername ? View.VISIBLE : View.GONE);
        passwordInput.setHint(R.string.hint_password);
        usernameInput.setHint(R.string.hint_username);
        checkbox.setText(R.string.remember_me);

        // Unchecking matters because a hidden checkbox is still read on submit and must report
        // false; the showUsername branch below can show it again when init is true, even for
        // admin.
        if (admin || !init) {
            checkbox.setVisibility(View.GONE);
            checkbox.setChecked(false);
        }

        // With the username field shown, it is prefilled from "user", which Bundle.getString
        // returns as null when the first factory was used, leaving the field empty.
        if(showUsername) {
            usernameInput.setText(getArguments().getString("user"));
            checkbox.setVisibility(init ? View.VISIBLE : View.GONE);
            message.setVisibility(View.GONE);
            title.setText(init ? R.string.credentials_online_title : R.string.credentials_user_title);
        }
        else {
            title.setText(admin ? R.string.admin : R.string.user);
            title.setVisibility(init ? View.VISIBLE : View.GONE);
            // When the username field is hidden, a fixed name is still written into it, so OK and
            // the keyboard action submit "admin" or "user" as the username.
            usernameInput.setText(admin ? "admin" : "user");
        }

        // The builder title depends only on showUsername, separate from the title TextView set
        // above.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppAlertDialogStyle)
                .setTitle(showUsername ? R.string.online_title : R.string.title_credentials)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onSubmit(true,
                                    passwordInput.getText().toString(),
                                    checkbox.isChecked(),
                                    usernameInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onSubmit(false, null, false, null);
                    }
                })
                .setNeutralButton(R.string.online_registration, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Registration ignores the username field and the checkbox: it always
                        // submits "admin" with remember false and the current password.
                        if (listener != null)
                            listener.onSubmit(true, passwordInput.getText().toString(), false, "admin");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null)
                            listener.onSubmit(false, null, false, null);
                    }
                });

        final Dialog dialog = builder.create();
        // AlertDialog.getButton returns null until the dialog is shown and its views exist, so the
        // neutral button's visibility is set in a posted runnable; for example admin false and
        // showUsername false leave it visible, while any other combination hides it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // neutral button only for a plain user without username input
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setVisibility((!showUsername && !admin) ? View.VISIBLE : View.GONE);
            }
        });
        // Outside taps do not close the dialog, so it ends only through its buttons, back or the
        // keyboard action.
        dialog.setCanceledOnTouchOutside(false);

        // for admin or when not initializing, the keyboard action submits the password
        if (admin || !init) {
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // && binds tighter than ||, so this accepts either the DONE action or an Enter
                    // key-down event.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        listener.onSubmit(true,
                                passwordInput.getText().toString(),
                                checkbox.isChecked(),
                                usernameInput.getText().toString().trim());
                        // An editor action does not close an AlertDialog the way its buttons do,
                        // so the dialog is dismissed by hand after submitting.
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

        // This local shares the field's name; from here to the end of the method, listener means
        // this focus listener, not the CredentialsListener.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Whenever either field gains focus, the soft keyboard is forced visible and
                    // the window pans instead of resizing so the focused field stays on screen.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        };
        usernameInput.setOnFocusChangeListener(listener);
        passwordInput.setOnFocusChangeListener(listener);
        // Initial focus goes to the first visible field, which also fires the focus listener and
        // brings up the keyboard.
        if(showUsername)
            usernameInput.requestFocus();
        else
            passwordInput.requestFocus();

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Back or any other cancellation reports ok false with null password and username, the
        // same as the Cancel button.
        if (listener != null)
            listener.onSubmit(false, null, false, null);
    }

    /**
     * When ok is false, password and username are null and remember is false; when ok is true the
     * username has been trimmed, except for the registration button's fixed "admin".
     */
    public interface CredentialsListener {
        void onSubmit(boolean ok, String password, boolean remember, String username);
    }
}
