/*
 * Checks a new password, sends it as a "setPassword" request, and handles the reply in onUpdate by
 * matching the request id. On "ok", a non-admin's stored password is replaced or cleared. Then the
 * new password is either handed to biometric or fingerprint encryption, or the encrypted admin
 * data is cleared and a confirmation is shown. The hosting activity supplies the backend, the
 * device and the role flags through PasswordChangeHost. The fragment registers for updates in
 * onCreateView and onResume and removes itself in onPause.
 */
package com.garreno.si_comfort;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import command.DeviceCommands;

import com.google.android.material.textfield.TextInputLayout;
import com.garreno.si_comfort.backend.BiometricAuthHelper;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SettingsStore;

/**
 * Fragment for changing a device password.
 */
public class PasswordChangeActivityFragment extends Fragment implements DeviceManager.UpdateListener {

	private EditText  oldPassword, newPassword, confirmNewPassword;

	private TextInputLayout  oldPasswordLayout, newPasswordLayout, confirmNewPasswordLayout;

	/**
	 * Hint views whose visibility applyMode switches for each strength score.
	 */
	private View adminPasswordNote, adminPasswordBefore, fingerprintPasswordBefore, defaultPasswordNote, acsAdminPasswordBefore, acsPasswordNote;

	private CheckBox applyToDeviceCheckbox, fingerprintCheckbox;

	private TextView infoText;

	private PasswordChangeHost host;

	private FingerprintManagerCompat fingerprintManager;
	/**
	 * Set once in onCreate from hardware detection only. Together with the admin flag, it decides
	 * whether the fingerprint checkbox is shown.
	 */
	private boolean fingerprintAvailable = false;

	/**
	 * Implemented by the hosting activity. onCreate casts getActivity() to this type, so any other
	 * host fails with a ClassCastException.
	 */
	interface PasswordChangeHost {
		public DeviceManager getBackend();
		public Device getDevice();
		public boolean isAcsUser();
		public boolean isAcsAdmin();
		public boolean isAdmin();
		public String getUsername();

		public void close();

		public SettingsStore getRequestQueue();

		public String getPasswordValue();
	}

	/**
	 * Id returned by sendJson for the latest "setPassword". Replies that carry any other id are
	 * ignored.
	 */
	private int requestId = 0;
	/**
	 * The user whose password that request changes; a stored new password is kept beside it.
	 */
	private String requestUsername;


	@Override
	public void onUpdate(Device device, String data ,int requestId) {

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (requestId == PasswordChangeActivityFragment.this.requestId) {
					AlertDialog.Builder alert;
					// Any reply other than "ok" shows the error dialog, and the screen stays open.
					if (data.equals("ok")) {
						SettingsStore queue = host.getRequestQueue();
						// If this is the device's admin password and the device type is
						// ACS do nothing with simple password here
						if (!host.isAdmin()) {
							// For non-admins, the stored password is replaced by the new one, with
							// the user it belongs to, when "apply to device" is checked, and
							// cleared otherwise.
							if (applyToDeviceCheckbox.isChecked()) {
								String pw = newPassword.getText().toString();
								// Uses the username saved when the request was sent, so the stored
								// password is paired with the user it was changed for.
								device.setUsername(requestUsername);
								device.setPassword(pw);
							} else {
								device.setPassword(null);
							}
							queue.updateDevice(device);
							queue.save();
						}
						// Its checked state is read even when the checkbox is hidden. It starts
						// checked whenever the device already has encrypted admin data.
						if (fingerprintCheckbox.isChecked()) {
							String pw = newPassword.getText().toString();
							// Different behaviour based on API version
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								BiometricAuthHelper helper = new BiometricAuthHelper(pw,
										device, (Application_SI) getActivity().getApplication());
								helper.setSuccessListener((title -> showBiometricResult(title)));
								helper.authenticate(getContext());
								return;
							} else {
								FingerprintDialogFragment dialog = FingerprintDialogFragment.newEncryptedInstance(pw, device);
								dialog.setCallback(this::showFingerprintResult);
								dialog.setCancelListener(this::showCancelDialog);
								// Cancelling the fingerprint dialog still shows the "password
								// stored" message and closes the host, because the password change
								// on the device has already succeeded.
								dialog.show(getParentFragmentManager(), "finger_e");
								return;
							}

						} else {
							// Disable fingerprint decryption
							device.setCryptAdmin(null);
							// The IV is cleared together with the encrypted admin data, and both
							// are saved, so no stale key material is left behind.
							device.setCryptIv(null);
							queue.updateDevice(device);
							queue.save();
							alert = new AlertDialog.Builder(getContext(), R.style.BasicDialog)
									.setTitle(R.string.info)
									.setMessage(R.string.password_stored)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											host.close();
										}
									});
						}

					} else {
						alert = new AlertDialog.Builder(getContext(), R.style.BasicDialog)
								.setTitle(R.string.error)
								.setMessage(R.string.password_change_error)
								.setPositiveButton(android.R.string.ok, null);
					}
					alert.show();

				}
			}

			// Each of these helpers shows the same confirmation, and its OK button closes the host
			// activity.
			private void showBiometricResult(String title) {
				new AlertDialog.Builder(getContext(), R.style.BasicDialog)
						.setTitle(R.string.info)
						.setMessage(R.string.password_stored)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> closeOnOk(dialog, which))
						.show();
			}

			private void closeOnOk(DialogInterface dialog, int which) {
				host.close();
			}

			private void showFingerprintResult(String title) {
				new AlertDialog.Builder(getContext(), R.style.BasicDialog)
						.setTitle(R.string.info)
						.setMessage(R.string.password_stored)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> closeOnOkFingerprint(dialog, which))
						.show();
			}

			private void closeOnOkFingerprint(DialogInterface dialog, int which) {
				host.close();
			}

			private void showCancelDialog(DialogInterface dialog, int which) {
				new AlertDialog.Builder(getContext(), R.style.BasicDialog)
						.setTitle(R.string.info)
						.setMessage(R.string.password_stored)
						.setPositiveButton(android.R.string.ok, (dialog1, which1) -> closeOnOkCancel(dialog1, which1))
						.show();
			}

			private void closeOnOkCancel(DialogInterface dialog, int which) {
				host.close();
			}
		});

	}

	/**
	 * Show or hide required views, depending on password strength
	 * @param score 0 for weak, 1 for medium and 2 for strong passwords
	 */
	public void applyMode(int score) {
		// Any score other than 0, 1 or 2 leaves all visibility as it is. For example, a score of 2
		// hides the fingerprint hint and shows the ACS note.
		switch (score) {
			case 0:
				adminPasswordNote.setVisibility(View.GONE);
				defaultPasswordNote.setVisibility(View.VISIBLE);

				adminPasswordBefore.setVisibility(View.VISIBLE);
				acsAdminPasswordBefore.setVisibility(View.GONE);
				acsPasswordNote.setVisibility(View.GONE);

				fingerprintPasswordBefore.setVisibility(View.VISIBLE);

				break;
			case 1:
				adminPasswordNote.setVisibility(View.VISIBLE);
				defaultPasswordNote.setVisibility(View.GONE);

				adminPasswordBefore.setVisibility(View.GONE);
				acsAdminPasswordBefore.setVisibility(View.VISIBLE);
				acsPasswordNote.setVisibility(View.GONE);

				fingerprintPasswordBefore.setVisibility(View.VISIBLE);
				break;

			case 2:
				adminPasswordNote.setVisibility(View.VISIBLE);

				defaultPasswordNote.setVisibility(View.GONE);
				adminPasswordBefore.setVisibility(View.VISIBLE);

				fingerprintPasswordBefore.setVisibility(View.GONE);

				acsAdminPasswordBefore.setVisibility(View.GONE);
				acsPasswordNote.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	public PasswordChangeActivityFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the fragment's whole life. onCreateView and onUpdate read everything from the
		// host through it.
		host = ((PasswordChangeHost) getActivity());
		fingerprintManager = FingerprintManagerCompat.from(getContext());
		// Checks for hardware only, not for enrolled fingerprints.
		fingerprintAvailable = fingerprintManager.isHardwareDetected();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_password_change, container, false);

		oldPassword =  rootView.findViewById(R.id.oldpassword_field);
		newPassword =  rootView.findViewById(R.id.newpassword_field);
		confirmNewPassword =  rootView.findViewById(R.id.new_password_confirm_field);

		oldPasswordLayout = rootView.findViewById(R.id.oldpassword_field_layout);
		newPasswordLayout = rootView.findViewById(R.id.newpassword_field_layout);
		confirmNewPasswordLayout = rootView.findViewById(R.id.newpassword_confirm_field_layout);

		adminPasswordBefore =  rootView.findViewById(R.id.admin_password_before);
		acsPasswordNote = rootView.findViewById(R.id.acs_password_note);
		defaultPasswordNote =  rootView.findViewById(R.id.default_password_before);
		acsAdminPasswordBefore =  rootView.findViewById(R.id.acs_admin_password_before);
		adminPasswordNote = rootView.findViewById(R.id.admin_password_note);
		fingerprintPasswordBefore = rootView.findViewById(R.id.fingerprint_password_before);

		applyToDeviceCheckbox =  rootView.findViewById(R.id.save_password);
		fingerprintCheckbox = rootView.findViewById(R.id.save_fingerprint);

		infoText = rootView.findViewById(R.id.password_info);

		newPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Clears errors on the two layouts. The change button puts its errors on the
				// EditTexts themselves.
				newPasswordLayout.setError(null);
				confirmNewPasswordLayout.setError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The strength score is computed again after every edit, and the hint views follow
				// it.
				int score = PasswordRules.strengthLevel(s.toString());
				applyMode(score);
			}
		});
		confirmNewPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				newPasswordLayout.setError(null);
				confirmNewPasswordLayout.setError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		View pbutton =  rootView.findViewById(R.id.change_button);
		pbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String newPass = newPassword.getText().toString();
				String newPassConfirm = confirmNewPassword.getText().toString();
				boolean storePasswordOffline = applyToDeviceCheckbox.isChecked();

				// Characters are compared in lower case, so an upper-case letter passes whenever
				// its lower-case form is in one of the tables.
				char[] password = newPass.toLowerCase().toCharArray();
				// The checks run in this order: length 4 to 30 inclusive, confirmation matches,
				// differs from the old password, then allowed characters. "abc" fails the first
				// check, and 31 characters fail the second. The first failing check sets the error
				// and stops.
				if (newPass.length() < 4) {
					newPassword.setError(getString(R.string.too_less_password_length));
					newPassword.requestFocus();
					return;
				}
				if (newPass.length() > 30) {
					newPassword.setError(getString(R.string.too_much_password_length));
					newPassword.requestFocus();
					return;
				}
				if (!newPass.equals(newPassConfirm)) {
					confirmNewPassword.setError(getString(R.string.not_same_password));
					confirmNewPassword.requestFocus();
					return;
				}
				if(newPass.equals(oldPassword.getText().toString())) {
					newPassword.setError(getString(R.string.password_identical));
					newPassword.requestFocus();
					return;
				}
				// Each character must be found in either table. The first character found in
				// neither rejects the whole password.
				for (char character : password) {
					boolean allowed = false;

					for(char ch: PasswordRules.ALLOWED_PASSWORD_CHARS) {
						if(ch == character) {
							allowed = true;
							break;
						}
					}
					for(char ch: PasswordRules.EXTRA_PASSWORD_CHARS) {
						if(ch == character) {
							allowed = true;
							break;
						}
					}
					if (!allowed) {
						newPassword.setError(getString(R.string.password_not_allowed_chars));
						newPassword.requestFocus();
						return;
					}

				}
				// Select the username the password change applies to
				String username;
				// An ACS admin changes the username given by the host. Otherwise it is "admin" or
				// "user", replaced by the connection's username on ACS-user or multiuser devices.
				if(host.isAcsAdmin()) {
					username = host.getUsername();
				} else {
					username = host.isAdmin() ? "admin" : "user";
					// In both cases 'user' or 'admin', if this is a ACS device
					// or a multiuser device, we want to change the password
					// associated with the given user.
					if(host.isAcsUser() || host.getDevice().isMultiUser()) {
						username =  host.getDevice().getConnection().username;
					}
				}

				// The request id is kept so onUpdate can match the reply. "getDevice" is
				// sent right after to refresh the device state.
				requestUsername = username;
				// Set on the main thread before any reply can be posted, so the Runnable in
				// onUpdate compares against this request's id.
				requestId = host.getBackend().sendJson(host.getDevice(), DeviceCommands.paramCommand("setPassword",
						"username", username,
						"old_password", oldPassword.getText().toString(),
						"new_password", newPass)
						.payload);
				host.getBackend().sendCommand(host.getDevice(), "getDevice");
			}
		});

		// Prefilled from the host's rules. For an ACS admin this is null, and the field is hidden
		// below.
		oldPassword.setText(host.getPasswordValue());
		// Mask the old password for ACS users and multiuser devices
		if(host.isAcsUser() || host.getDevice().isMultiUser()) {
			oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		if(host.isAcsAdmin()) {
			// The "apply to device" box is shown only when an ACS admin changes the password of
			// the user this connection logs in as.
			applyToDeviceCheckbox.setVisibility(host.getUsername().equals(host.getDevice().getConnection().username) ?
					View.VISIBLE : View.GONE);
			oldPassword.setVisibility(View.GONE);
			newPassword.requestFocus();
		} else {
			// Focuses the old password field when nothing was prefilled, since the user has to
			// type it.
			if(host.getPasswordValue() == null || host.getPasswordValue().isEmpty()) {
				oldPassword.requestFocus();
			}
			applyToDeviceCheckbox.setVisibility(host.isAdmin() ? View.GONE : View.VISIBLE);
		}
		fingerprintCheckbox.setVisibility(host.isAdmin() && fingerprintAvailable ? View.VISIBLE : View.GONE);
		// Starts checked only for non-admins with a non-null old password value. Admins always
		// start unchecked.
		applyToDeviceCheckbox.setChecked(!host.isAdmin() && host.getPasswordValue() != null);

		// Set checkbox if password is stored in keystore
		fingerprintCheckbox.setChecked(host.getDevice().getCryptAdmin() != null);
		// Registers as soon as the view exists, so replies are caught before onResume also
		// registers.
		host.getBackend().addUpdateListener(this);

		// Multiuser devices show the add-user info text, filled with the admin label.
		if(host.getDevice().isMultiUser()) {
			infoText.setText(getString(R.string.device_info_add_user,
					getString(R.string.admin)));
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registrations in onCreateView and onResume, so no replies are handled
		// while paused.
		host.getBackend().removeUpdateListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers only when the host has a backend.
		if(host.getBackend() != null) {
			host.getBackend().addUpdateListener(this);
		}
	}
}
