/*
 * Runs a fingerprint scan tied to a device's cipher, either encrypting a given string or
 * decrypting a stored value, and hands the decrypted text to FingerprintResultListener. The
 * factories store the device as JSON and the optional text to encrypt. onCreateDialog looks the
 * device up in the local backend, wraps it in a CipherProvider, starts authentication, and the
 * callbacks switch which status views are visible. On success the authenticated cipher is passed
 * back to CipherProvider, the result is delivered after one second and the dialog dismisses
 * itself. onCancel and onDismiss stop the scan through the shared CancellationSignal and cancelled
 * flag.
 */
package com.garreno.si_comfort;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.DialogFragment;

import com.garreno.si_comfort.backend.CipherProvider;
import com.garreno.si_comfort.backend.Device;

import javax.crypto.Cipher;

public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Created in onCreateDialog and reused by the success callback, which hands it the
     * authenticated cipher before encrypting or decrypting.
     */
    private CipherProvider cipherHelper;
    private FingerprintManagerCompat fingerprintManager;
    /**
     * Set only when a cipher could be initialised and a scan started; otherwise it stays null and
     * onCancel and onDismiss skip cancelling.
     */
    private CancellationSignal cancellationSignal;
    private OnClickListener positiveListener;
    private OnClickListener cancelListener;
    private OnClickListener errorListener;
    private FingerprintResultListener callback;
    /**
     * Set just before the signal is cancelled so that an error reported because of the
     * cancellation is ignored instead of showing the error view.
     */
    private boolean cancelled = false;

    interface FingerprintResultListener {
        void onResult(String password);
    }

    /**
     * Passes no text to encrypt, so the dialog runs in decrypt mode and offers the fallback
     * button.
     */
    public static FingerprintDialogFragment newInstance(Device item) {
        return newEncryptedInstance(null, item);
    }

    public static FingerprintDialogFragment newEncryptedInstance(String encrypt, Device item) {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        // Retaining the instance keeps the listeners, callback and cancellation signal across
        // configuration changes instead of losing them with a new fragment.
        fragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putString("encrypt", encrypt);
        // Stored as toString() and parsed back with Device.fromJson, so Device.toString() must
        // produce JSON that fromJson accepts.
        args.putString("item", item.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public void setPositiveListener(OnClickListener listener) {
        positiveListener = listener;
    }

    public void setCancelListener(OnClickListener listener) {
        cancelListener = listener;
    }

    public void setCallback(FingerprintResultListener listener) {
        callback = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // text to encrypt; without it the dialog decrypts
        String encrypt = getArguments().getString("encrypt", null);
        // A non-null text selects encryption; decryptMode is only used to decide whether the
        // fallback button is added.
        boolean encryptMode = encrypt != null;
        boolean decryptMode = !encryptMode;

        // init cipher and fingerprint manager
        Application_SI app = (Application_SI) getActivity().getApplication();
        // The parsed device is used as a key to fetch the backend's own Device instance, which the
        // CipherProvider is built from.
        Device item = app.getLocalBackend().getDevice(Device.fromJson(getContext(), getArguments().getString("item")));
        cipherHelper = new CipherProvider(app, item);
        fingerprintManager = FingerprintManagerCompat.from(getContext());

        // init views
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.dialog_fingerprint_recognize, null, false);
        View icon = content.findViewById(R.id.fingerprint_icon);
        View contentIcon = content.findViewById(R.id.fingerprint_success);
        View contentHint = content.findViewById(R.id.fingerprint_hint);
        View contentFail = content.findViewById(R.id.fingerprint_fail);
        View failHint = content.findViewById(2131297784);
        TextView status = (TextView) content.findViewById(R.id.fingerprint_status);
        TextView disabled = (TextView) content.findViewById(R.id.fingerprint_disabled);
        View contentStatus = content.findViewById(R.id.fingerprint_status_done);

        Cipher cipher = null;
        boolean enable = false;
        // enable records that fingerprints are enrolled even if cipher setup threw; for example
        // enrolled but failing setup gives cipher null and enable true, so the failure view shows
        // the status text rather than the disabled text.
        if (fingerprintManager.hasEnrolledFingerprints()) {
            try {
                if (encryptMode)
                    cipher = cipherHelper.initEncryptCipher();
                else
                    cipher = cipherHelper.initDecryptCipher();
            } catch (Exception ignored) {
            }
            enable = true;
        }

        if (cipher != null) {
            FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            // The signal is captured here so the callbacks can tell whether this scan was
            // cancelled, together with the cancelled flag set by onCancel and onDismiss.
            final CancellationSignal signal = cancellationSignal;
            boolean finalEncryptMode = encryptMode;
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal,
                    new FingerprintManagerCompat.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // An error after cancellation returns early, so no error text is shown
                            // and no delayed dismiss is posted for an already closing dialog.
                            if (cancelled || signal.isCanceled()) return;
                            icon.setVisibility(View.GONE);
                            contentHint.setVisibility(View.GONE);
                            contentFail.setVisibility(View.VISIBLE);
                            status.setVisibility(View.VISIBLE);
                            status.setText(getString(R.string.fingerprint_error_with_code,
                                    errString, errorCode));

                            // The error stays visible for 5000 ms (5 s) before errorListener and
                            // dismiss() run.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(errorListener != null) {
                                        errorListener.onClick(null, 0);
                                    }
                                    // After an error no further scan is running, so the dialog
                                    // closes itself once the error has been shown.
                                    dismiss();
                                }
                            }, 5000);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            icon.setVisibility(View.GONE);
                            contentHint.setVisibility(View.GONE);
                            contentFail.setVisibility(View.VISIBLE);
                            failHint.setVisibility(View.VISIBLE);

                            // A failed read leaves the scan running; after 5000 ms the prompt
                            // comes back, unless a success in the meantime has made the success
                            // icon visible.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentIcon.getVisibility() != View.VISIBLE) {
                                        icon.setVisibility(View.VISIBLE);
                                        contentHint.setVisibility(View.VISIBLE);
                                        contentFail.setVisibility(View.GONE);
                                        failHint.setVisibility(View.GONE);
                                    }
                                }
                            }, 5000);
                        }

                        @Override
                        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                            icon.setVisibility(View.GONE);
                            contentHint.setVisibility(View.GONE);
                            contentFail.setVisibility(View.VISIBLE);
                            status.setVisibility(View.VISIBLE);
                            status.setText(getString(R.string.fingerprint_error_with_code,
                                    helpString, helpMsgId));

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Same restore as after a failed read, but it hides the status
                                    // line that the help text used.
                                    if (contentIcon.getVisibility() != View.VISIBLE) {
                                        icon.setVisibility(View.VISIBLE);
                                        contentHint.setVisibility(View.VISIBLE);
                                        contentFail.setVisibility(View.GONE);
                                        status.setVisibility(View.GONE);
                                    }
                                }
                            }, 5000);
                        }

                        @Override
                        public void onAuthenticationSucceeded(final FingerprintManagerCompat.AuthenticationResult result) {
                            icon.setVisibility(View.GONE);
                            contentHint.setVisibility(View.GONE);
                            contentFail.setVisibility(View.GONE);
                            failHint.setVisibility(View.GONE);
                            status.setVisibility(View.GONE);
                            contentIcon.setVisibility(View.VISIBLE);
                            contentStatus.setVisibility(View.VISIBLE);

                            // start en- / decrypt
                            cipherHelper.setCipher(result.getCryptoObject().getCipher());
                            final String token;
                            if (finalEncryptMode) {
                                cipherHelper.encrypt(encrypt);
                                token = null;
                            } else {
                                token = cipherHelper.decrypt();
                            }

                            // The 1000 ms delay keeps the success icon on screen before the result
                            // is delivered and the dialog closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onResult(token);

                                    dismiss();
                                }
                            }, 1000);

                        }
                    }, null
            );
        } else {
            // Without a cipher no scan starts and the failure view stays; the user can only cancel
            // or, when decrypting, use the fallback.
            icon.setVisibility(View.GONE);
            contentHint.setVisibility(View.GONE);
            contentFail.setVisibility(View.VISIBLE);
            if (enable) {
                status.setVisibility(View.VISIBLE);
            } else {
                disabled.setVisibility(View.VISIBLE);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(R.string.fingerprint_title)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the dialog rather than only dismissing it routes through
                        // onCancel below, which stops the scan and notifies cancelListener.
                        dialog.cancel();
                    }
                });
        // positiveListener is read only here when the dialog is built, so setPositiveListener must
        // be called before the dialog is created to take effect.
        if (decryptMode)
            builder.setNeutralButton(R.string.fingerprint_fallback, positiveListener);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // cancelled is set before the signal is cancelled so the error callback's check already
        // sees it.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
        }
        if (cancelListener != null)
            cancelListener.onClick(dialog, 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal also stops the scan, covering the self-dismiss after success or error; after a
        // cancel this runs too, once the signal has already been cancelled.
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
        }
    }
}
