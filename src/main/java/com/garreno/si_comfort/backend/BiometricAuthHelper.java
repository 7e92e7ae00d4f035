package com.garreno.si_comfort.backend;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.R;

import javax.crypto.Cipher;

/**
 * Biometric prompt (API 28+) that stores or gives back the device's admin password through
 * CipherProvider. With a password it encrypts and stores it (encrypt mode); without one it
 * decrypts the stored one (decrypt mode).
 */
public class BiometricAuthHelper {

    public interface SuccessListener {
        /**
         * Decrypt mode: the stored password. Encrypt mode: null, the password has been stored.
         */
        void onSuccess(String password);
    }

    public interface FailureListener {
        void onFailure(int code);
    }

    private final String password;
    private final Device device;
    private final Application_SI app;
    private SuccessListener successListener;
    private FailureListener failureListener;
    private FailureListener errorListener;

    public BiometricAuthHelper(String password, Device device, Application_SI app) {
        this.password = password;
        this.device = device;
        this.app = app;
    }

    public void setSuccessListener(SuccessListener listener) {
        successListener = listener;
    }

    /**
     * Called with 0 when no usable key or secret exists, or with the button id when the user
     * chose the password instead.
     */
    public void setFailureListener(FailureListener listener) {
        failureListener = listener;
    }

    /**
     * Called with the prompt's error code (cancelled, locked out, no biometrics ...).
     */
    public void setErrorListener(FailureListener listener) {
        errorListener = listener;
    }

    public void authenticate(Context context) {
        final boolean encryptMode = password != null;
        final CipherProvider cipherProvider = new CipherProvider(app, device);
        Cipher cipher = encryptMode ? cipherProvider.initEncryptCipher() : cipherProvider.initDecryptCipher();
        if (cipher == null) {
            fail(0);
            return;
        }

        BiometricPrompt prompt = BiometricPromptFactory.create(context)
                .setTitle(context.getString(R.string.fingerprint_title))
                .setNegativeButton(context.getString(encryptMode ? android.R.string.cancel : R.string.fingerprint_fallback),
                        context.getMainExecutor(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fail(which);
                            }
                        })
                .build();

        prompt.authenticate(BiometricCryptoFactory.create(cipher), new CancellationSignal(),
                context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (errorListener != null) {
                            errorListener.onFailure(errorCode);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        cipherProvider.setCipher(result.getCryptoObject().getCipher());
                        String secret = null;
                        if (encryptMode) {
                            if (!cipherProvider.encrypt(password)) {
                                fail(0);
                                return;
                            }
                        } else {
                            secret = cipherProvider.decrypt();
                            if (secret == null) {
                                fail(0);
                                return;
                            }
                        }
                        if (successListener != null) {
                            successListener.onSuccess(secret);
                        }
                    }
                });
    }

    private void fail(int code) {
        if (failureListener != null) {
            failureListener.onFailure(code);
        }
    }
}
