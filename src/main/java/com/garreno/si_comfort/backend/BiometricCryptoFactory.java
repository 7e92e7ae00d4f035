/*
 * Wraps a given Cipher in the platform's BiometricPrompt.CryptoObject through one static call,
 * with no state.
 */
package com.garreno.si_comfort.backend;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

public abstract class BiometricCryptoFactory {

    public static BiometricPrompt.CryptoObject create(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

}
