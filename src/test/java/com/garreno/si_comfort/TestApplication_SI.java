package com.garreno.si_comfort;

import standin.AndroidKeyStoreProvider;

/**
 * The host's part before the app starts (Robolectric picks this class for the manifest's
 * Application_SI): the phone's keystore, which the JVM doesn't have, is put in place.
 */
public class TestApplication_SI extends Application_SI {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
