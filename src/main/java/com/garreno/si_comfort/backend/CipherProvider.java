/*
 * Keeps one password encrypted under an AES/CBC/PKCS7 Android Keystore key with the alias
 * "si_master_auth", and stores the Base64 ciphertext and IV on a Device settings object. To write,
 * call initEncryptCipher, which prepares the shared cipher and records its IV, then encrypt, which
 * saves the settings store. To read, call initDecryptCipher, which rebuilds the cipher from the
 * stored IV, then decrypt. The key requires user authentication, so doFinal only succeeds once the
 * platform has authorized the cipher between these calls.
 */
package com.garreno.si_comfort.backend;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.garreno.si_comfort.Application_SI;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherProvider {
    /**
     * Built by the init methods or supplied through setCipher, then used by encrypt and decrypt
     * for doFinal, so one of those must run first.
     */
    private Cipher cipher;
    /**
     * Loaded lazily. A null value is also what makes initEncryptCipher generate the key, so the
     * key is created at most once per instance, and not at all if initDecryptCipher loaded the
     * store first.
     */
    private KeyStore keyStore;
    private Application_SI app;
    private Device settings;

    /**
     * The CBC mode and PKCS7 padding set here must match the transformation both init methods
     * request. The key needs user authentication for each use, and setup errors are rethrown
     * unchecked.
     */
    private void createKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore");

            keyGenerator.init(new KeyGenParameterSpec.Builder("si_master_auth",
                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    /**
     * Decodes the stored Base64 ciphertext and decrypts it with the prepared cipher. The String
     * uses the platform default charset, matching password.getBytes() in encrypt. A wrong key or
     * IV typically surfaces as BadPaddingException, which is logged and returns null.
     */
    public String decrypt() {
        try {
            byte[] decrypted = cipher.doFinal(Base64.decode(settings.getCryptAdmin(), Base64.DEFAULT));
            return new String(decrypted);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Log.e("SASH100", "Failed to decrypt data with cipher.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The cipher's IV was already placed on settings by initEncryptCipher, so the ciphertext and
     * IV are persisted together only when this method reaches save. On failure it returns false
     * and saves nothing.
     */
    public boolean encrypt(String password) {
        try {
            byte[] encrypted = cipher.doFinal(password.getBytes());
            settings.setCryptAdmin(Base64.encodeToString(encrypted, Base64.DEFAULT));
            app.getSettingsStore().updateDevice(settings);
            app.getSettingsStore().save();
            return true;
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Log.e("SASH100", "Failed to encrypt data with generated key.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Needs the IV that initEncryptCipher recorded for the stored ciphertext, and never creates
     * the key. It returns null when the key has been permanently invalidated, for example after
     * the device's biometric enrollment changes; other setup errors become RuntimeException.
     */
    public Cipher initDecryptCipher() {
        try {
            if (keyStore == null) {
                loadKeyStore();
            }
            SecretKey key = (SecretKey) keyStore.getKey("si_master_auth", null);
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/"
                    + KeyProperties.BLOCK_MODE_CBC
                    + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            byte[] iv = Base64.decode(settings.getCryptIv(), Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        } catch (KeyStoreException
                | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Initializing without an IV lets the keystore choose a fresh random one, which is stored
     * Base64-encoded on settings for later decryption. Settings are not saved here; encrypt does
     * that.
     */
    public Cipher initEncryptCipher() {
        try {
            if (keyStore == null) {
                loadKeyStore();
                createKey();
            }
            SecretKey key = (SecretKey) keyStore.getKey("si_master_auth", null);
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/"
                    + KeyProperties.BLOCK_MODE_CBC
                    + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            settings.setCryptIv(Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            return null;
        } catch (KeyStoreException
                | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public CipherProvider(Application_SI app, Device settings) {
        this.app = app;
        this.settings = settings;
    }
}
