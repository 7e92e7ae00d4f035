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

/**
 * <p>
 * This step fragment shows the SSID edit field and the password edit fields.<br>
 * SSID is initially set to the default SSID provided by the host.<br>
 * Values will be forwarded by the host.
 * </p>
 */
public class PasswordFragment extends StepFragment {

  /**
   * The interface that the host must implement to be notified whenever the SSID or the password
   * changes.
   */
  public interface PasswordListener {
    /**
     * Returns the default network SSID.
     */
    public String getDefaultSsid();


    /**
     * @param ssid The changed SSID.
     */
    public void onSsidChanged(String ssid);


    /**
     * @param pw The changed password.
     */
    public void onPasswordChanged(String pw);
  }


  private EditText ssidField;
  private EditText pwField;
  private EditText pwRepField;

  private TextInputLayout ssidLayout;
  private TextInputLayout pwLayout;
  private TextInputLayout pwRepLayout;

  private PasswordListener listener;


  private TextWatcher    ssidWatcher;
  private TextWatcher    pwWatcher;
  private TextWatcher    pwRepWatcher;


  /**
   * Create a new instance of this fragment, providing parameters to initialize itself.<br>
   *
   * @return A new instance of fragment {@link PasswordFragment}.
   */
  public static PasswordFragment newInstance() {
    PasswordFragment fragment = new PasswordFragment();

    Bundle arguments = new Bundle();
    fragment.setArguments(arguments);

    return fragment;
  }


  @Override
  public boolean isValid() {
    // The checks run in this order: length at least 8, equal to the repeat, SSID characters,
    // password characters. Only the first failure gets an error and focus. For example, "abcdefgh"
    // against "abcdefgx" fails the repeat check.
    boolean result = false;

    String ssid = ssidField.getText().toString();
    String pw = pwField.getText().toString();
    String pwRep = pwRepField.getText().toString();


    View focus = null;

    // pw length >= 8
    if (pw.length() >= 8) {
      // and equal to pw repeat
      if (pw.equals(pwRep)) {

        // the ssid must not contain characters forbidden per PW rules
        boolean invalidPw = false;
        // Characters are lowercased first, so the rule lists are compared against lowercase forms
        // only.
        for (char c : ssid.toLowerCase().toCharArray()) {
          for (char p : PasswordRules.FORBIDDEN_SSID_CHARS) {
            if (p == c) {
              invalidPw = true;
              break;
            }
          }
          // The inner break leaves only the rule loop; this one ends the scan of the SSID.
          if (invalidPw) {
            break;
          }
        }

        // An SSID failure sets the same flag as a password failure, so the password check is
        // skipped and result stays false.
        if (invalidPw) {
          ssidField.setError(getString(2131821992));
          focus = ssidField;
        } else {

          // all of the password must be contained in the allowed characters as defined per PW rules
          b: for (char c : pw.toLowerCase().toCharArray()) {
            boolean validCharPw = false;
            for (char p : PasswordRules.ALLOWED_PASSWORD_CHARS) {
              if (p == c) {
                validCharPw = true;
                break;
              }
            }
            if (! validCharPw) {
              for (char p : PasswordRules.EXTRA_PASSWORD_CHARS) {
                if (p == c) {
                  continue b;
                }
              }
            }
            // invalid character
            if (! validCharPw) {
              // Reached only for a character found in neither list. The first such character ends
              // the scan.
              invalidPw = true;
              pwField.setError(getString(2131822019));
              focus = pwField;
              break;
            }
          }
        }

        if (! invalidPw) {
          result = true;
        }
      } else {
        pwRepField.setError(getString(2131822022));
        focus = pwRepField;
      }
    } else {
      pwField.setError(getString(2131822251));
      focus = pwField;
    }

    // Focus moves to the field carrying the error. On success nothing is focused.
    if (focus != null) {
      focus.requestFocus();
    }

    return result;
  }


  @Override
  public void detachListeners() {
    // The watchers are created in onCreateView, so both methods require the view to exist.
    ssidField.removeTextChangedListener(ssidWatcher);
    pwField.removeTextChangedListener(pwWatcher);
    pwRepField.removeTextChangedListener(pwRepWatcher);
  }


  @Override
  public void attachListeners() {
    // The watchers are added before the fields are reset, so the host receives the default SSID
    // and an empty password. Attaching twice without detaching adds each watcher twice and doubles
    // every notification.
    ssidField.addTextChangedListener(ssidWatcher);
    pwField.addTextChangedListener(pwWatcher);
    pwRepField.addTextChangedListener(pwRepWatcher);

    // send initial state
    String ssid = ssidField.getText().toString();
    // This discards anything typed or restored each time listeners are attached.
    ssidField.setText(listener.getDefaultSsid());
    pwField.setText(null);
    pwRepField.setText(null);
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // host has implemented the listener interface ?
    if (context instanceof PasswordListener) {
      listener = (PasswordListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement InteractionListener");
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(2131492981, container, false);

    ssidField = (EditText) root.findViewById(2131296833);
    pwField = (EditText) root.findViewById(2131296828);
    pwRepField = (EditText) root.findViewById(2131296832);

    ssidLayout = (TextInputLayout) root.findViewById(2131296826);
    pwLayout = (TextInputLayout) root.findViewById(2131296821);
    pwRepLayout = (TextInputLayout) root.findViewById(2131296825);

    // Restored before the watchers exist, so restoring does not notify the host.
    if (savedInstanceState != null) {
      ssidField.setText(savedInstanceState.getString("ssid"));
      pwField.setText(savedInstanceState.getString("pw"));
      pwRepField.setText(savedInstanceState.getString("pw_rep"));
    }


    /**
     * Text changed watchers to forward changes to host.
     */
    ssidWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Reached only while attached, since the watchers are added only by attachListeners.
        listener.onSsidChanged(s.toString());
      }


      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    pwWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        listener.onPasswordChanged(s.toString());
      }


      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    pwRepWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {}


      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit of the repeat field clears the error on its layout.
        pwRepLayout.setError(null);
      }
    };


    return root;
  }


  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("ssid", ssidField.getText().toString());
    outState.putString("pw", pwField.getText().toString());
    outState.putString("pw_rep", pwRepField.getText().toString());
  }

}
