/*
 * Collects an access point name and password for a setup step and checks them against length and
 * character rules. Name and password edits are copied to the host through PasswordListener.
 * onAttach requires the host to implement that interface, and onCreateView looks up the views and
 * builds three text watchers without registering them. attachListeners then registers the
 * watchers, clears or prefills the fields according to the host's mode and refreshes the strength
 * indicator. isValid reports the first broken rule on its field, and detachListeners removes the
 * watchers again so later programmatic text changes stay local.
 */
package app.setup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.PasswordRules;
import com.garreno.si_comfort.R;

/**
 * The host keeps the actual values, and this class only holds widget references, which stay null
 * until onCreateView runs.
 */
public class AccessPointFragment extends StepFragment {

    /**
     * Set in onAttach and cleared in onDetach. The watchers call it without a null check, so text
     * changes are expected only between those two calls.
     */
    private PasswordListener listener;
    private EditText nameField;
    private EditText passwordField;
    private EditText confirmField;
    private TextInputLayout nameLayout, passwordLayout, confirmLayout;
    /**
     * Kept in fields so detachListeners removes the same instances that attachListeners added.
     * passwordWatcher is the one registered on the name field.
     */
    private TextWatcher passwordWatcher, strengthWatcher, confirmWatcher;

    /**
     * Toggled together by updateStrength according to the strength level.
     */
    public View lowStrengthBar, mediumStrengthBar, highStrengthBar, weakStrengthBar, hintRow, successRow;

    /**
     * Attaches an empty arguments Bundle, and no argument is read anywhere in this class.
     */
    public static AccessPointFragment newInstance() {
        AccessPointFragment passwordFragment = new AccessPointFragment();
        passwordFragment.setArguments(new Bundle());
        return passwordFragment;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, placing the message and
     * focus on that field, so only one error shows at a time. Names of 4 to 45 characters and
     * passwords of 8 to 30 pass the length checks, with both bounds inclusive. For example, a
     * 3-character name fails at once, and a valid name with the 7-character password abcdefg fails
     * the short-password check before the confirmation is compared.
     */
    @Override
    public boolean isValid() {
        String name = nameField.getText().toString();
        String password = passwordField.getText().toString();
        String confirm = confirmField.getText().toString();

        if (name.length() < 4) {
            nameField.setError(getString(R.string.label_error_name_short));
            nameField.requestFocus();
            return false;
        }

        if (name.length() > 45) {
            nameField.setError(getString(R.string.label_error_name_long));
            nameField.requestFocus();
            return false;
        }

        if (password.length() < 8) {
            passwordField.setError(getString(R.string.label_error_pw_short));
            passwordField.requestFocus();
            return false;
        }

        if (password.length() > 30) {
            passwordField.setError(getString(R.string.label_error_pw_long));
            passwordField.requestFocus();
            return false;
        }

        // Compared exactly and before any case folding, so Secret123 and secret123 count as a
        // mismatch.
        if (!password.equals(confirm)) {
            confirmField.setError(getString(R.string.label_error_pw_mismatch));
            confirmField.requestFocus();
            return false;
        }

        // The name is lowercased before the scan, so lowercase entries in FORBIDDEN_SSID_CHARS
        // catch both cases of a letter. The flag and the two breaks stop the scan at the first
        // hit.
        char[] forbiddenNameCharList = PasswordRules.FORBIDDEN_SSID_CHARS;
        char[] nameStringChars = name.toLowerCase().toCharArray();
        boolean containsForbiddenChar = false;

        for (char c : nameStringChars) {
            for (char ch : forbiddenNameCharList) {
                if (c == ch) {
                    containsForbiddenChar = true;
                    break;
                }

            }

            if (containsForbiddenChar) {
                break;
            }
        }

        if (containsForbiddenChar) {
            nameField.setError(getString(R.string.label_error_char_forbidden));
            nameField.requestFocus();
            return false;
        }

        // Because of lowercasing, an uppercase letter passes whenever its lowercase form is in one
        // of the sets; for example, A passes if a is listed.
        char[] passwordStringChars = password.toLowerCase().toCharArray();

        // every password character has to be in one of the two allowed sets
        passwordLoop:
        for (char c : passwordStringChars) {
            boolean isAllowedChar = false;

            for (char ch : PasswordRules.ALLOWED_PASSWORD_CHARS) {
                if (c == ch) {
                    isAllowedChar = true;
                    break;
                }
            }

            // A character missing from ALLOWED_PASSWORD_CHARS gets a second chance in
            // EXTRA_PASSWORD_CHARS. A match there jumps straight to the next character through the
            // labelled continue, skipping the error below.
            if (!isAllowedChar) {
                for (char ch : PasswordRules.EXTRA_PASSWORD_CHARS) {
                    if (c == ch) {
                        continue passwordLoop;
                    }
                }
            }

            // isAllowedChar is still false here only when the character was in neither set, and
            // the first such character ends validation.
            if (!isAllowedChar) {
                passwordField.setError(getString(R.string.label_error_pw_disallowed));
                passwordField.requestFocus();
                return false;
            }
        }

        // An empty password never reaches the character loop, because the short-password check has
        // already rejected it.
        return true;
    }

    @Override
    public void detachListeners() {
        // nameField is null until onCreateView runs, so this guard turns detaching before the view
        // exists into a no-op. The three fields are assigned together, so checking one covers all
        // three.
        if (nameField != null) {
            nameField.removeTextChangedListener(passwordWatcher);
            passwordField.removeTextChangedListener(strengthWatcher);
            confirmField.removeTextChangedListener(confirmWatcher);
        }
    }

    /**
     * Registers the watchers before touching any text, so each setText below also fires them and
     * pushes the new value to the host. It is paired with detachListeners, because a watcher added
     * twice fires twice per edit.
     */
    @Override
    public void attachListeners() {
        nameField.addTextChangedListener(passwordWatcher);
        passwordField.addTextChangedListener(strengthWatcher);
        confirmField.addTextChangedListener(confirmWatcher);

        if (listener != null) {
            // mode 1 starts with empty fields
            if (listener.getMode() == 1) {
                // Clearing fires the name and password watchers, so the host's stored name and
                // password also become empty strings.
                nameField.setText(null);
                passwordField.setText(null);
                confirmField.setText(null);
            } else {
                // Other modes fill a field from the host only when it is empty, so text the user
                // already typed survives a return to this step.
                if (nameField.getText().toString().equals("")) {
                    nameField.setText(listener.getSsid());
                }

                if (passwordField.getText().toString().equals("")) {
                    // The confirmation gets the same value, so a restored password passes the
                    // mismatch check without retyping.
                    passwordField.setText(listener.getPassword());
                    confirmField.setText(listener.getPassword());
                }
            }
        }

        // Recomputed here because a password field that already held text gets no setText above,
        // so the strength watcher does not fire and the bars would keep their previous state.
        int strength = PasswordRules
                .strengthLevel(passwordField.getText().toString());

        updateStrength(strength);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with a RuntimeException when the host does not implement PasswordListener.
        if (context instanceof PasswordListener) {
            listener = (PasswordListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views and builds the watchers here; registering them is left to
        // attachListeners.
        View view = inflater.inflate(R.layout.fragment_password, container, false);

        nameField = view.findViewById(R.id.field_name);
        passwordField = view.findViewById(R.id.field_password);
        confirmField = view.findViewById(R.id.field_confirm);

        nameLayout = view.findViewById(R.id.text_input_name);
        passwordLayout = view.findViewById(R.id.text_input_password);
        confirmLayout = view.findViewById(R.id.text_input_confirm);

        lowStrengthBar = view.findViewById(R.id.strength_bar_red);
        mediumStrengthBar = view.findViewById(R.id.strength_bar_yellow);
        hintRow = view.findViewById(R.id.row_hint);
        highStrengthBar = view.findViewById(R.id.strength_bar_green);
        weakStrengthBar = view.findViewById(R.id.strength_bar_darkred);
        successRow = view.findViewById(R.id.row_success);

        passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the name field replaces the host's stored name, including with an
                // empty string.
                listener.setSsid(s.toString());
            }
        };

        strengthWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recolours the bars and stores the password on every change, so the host holds
                // whatever is in the field, not only validated input.
                int strength = PasswordRules.strengthLevel(s.toString());

                updateStrength(strength);
                listener.setPassword(s.toString());
            }
        };

        confirmWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any error on the confirm layout as soon as the confirmation text changes.
                confirmLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the host after detaching.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // In mode 1 the step wires itself up as soon as its view exists. In other modes,
        // attachListeners is left to the caller, and the fields stay empty and unwatched until
        // then.
        if (listener != null && listener.getMode() == 1) {
            attachListeners();
        }
    }

    // strength is the level returned by PasswordRules.strengthLevel; other values change nothing
    public void updateStrength(int strength) {
        // Each level sets all six views explicitly so nothing carries over from the previous
        // level. Level 0 shows red and dark red with the hint row, level 1 swaps dark red for
        // yellow and keeps the hint, and level 2 shows yellow and green and replaces the hint with
        // the success row.
        switch (strength) {
            case 0:
                lowStrengthBar.setVisibility(View.VISIBLE);
                highStrengthBar.setVisibility(View.GONE);
                mediumStrengthBar.setVisibility(View.GONE);
                weakStrengthBar.setVisibility(View.VISIBLE);

                hintRow.setVisibility(View.VISIBLE);
                successRow.setVisibility(View.GONE);
                break;

            case 1:
                lowStrengthBar.setVisibility(View.VISIBLE);
                highStrengthBar.setVisibility(View.GONE);
                mediumStrengthBar.setVisibility(View.VISIBLE);
                weakStrengthBar.setVisibility(View.GONE);

                hintRow.setVisibility(View.VISIBLE);
                successRow.setVisibility(View.GONE);
                break;

            case 2:
                lowStrengthBar.setVisibility(View.GONE);
                highStrengthBar.setVisibility(View.VISIBLE);
                mediumStrengthBar.setVisibility(View.VISIBLE);
                weakStrengthBar.setVisibility(View.GONE);

                hintRow.setVisibility(View.GONE);
                successRow.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Implemented by the host, which keeps the name and password between steps. attachListeners
     * and onViewCreated use getMode to decide whether the step starts blank (mode 1) or prefilled.
     */
    public interface PasswordListener {
        String getSsid();
        void setSsid(String ssid);
        String getPassword();
        void setPassword(String password);
        int getMode();
    }
}
