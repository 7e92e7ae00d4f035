/*
 * Hands out a new platform BiometricPrompt.Builder bound to the given Context through one static
 * call.
 */
package com.garreno.si_comfort.backend;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

public abstract class BiometricPromptFactory {

    public static BiometricPrompt.Builder create(Context context) {
        return new BiometricPrompt.Builder(context);
    }

}
