package keyless;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

public class PrefsStore {

    private static PrefsStore instance;
    private SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefsStore(Context context) {

        SharedPreferences sharedPreferences;
        MasterKey masterKey;

        try {
            // get the key used to encrypt the prefs
            masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();


            sharedPreferences = EncryptedSharedPreferences.create(context,
                    "KeylessPrefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (GeneralSecurityException | IOException e) {
            // oh well, not encrypted then
            e.printStackTrace();

            sharedPreferences = context.getSharedPreferences("KeylessPrefs", Context.MODE_PRIVATE);
        }

        prefs = sharedPreferences;

        editor = prefs.edit();
    }

    public static PrefsStore getInstance(Context context) {
        if (PrefsStore.instance == null) {
            PrefsStore.instance = new PrefsStore(context);
        }
        return PrefsStore.instance;
    }

    public boolean isAddOpenNotification() {
        return prefs.getBoolean("AddOpenNotification", true);
    }

    public boolean isRegionNotification() {
        return prefs.getBoolean("RegionNotification", true);
    }

    public boolean isRepeatAddOpenNotification() {
        return prefs.getBoolean("RepeatAddOpenNotification", true);
    }

    public String getBeaconIdentifier() {
        return prefs.getString("BeaconIdentifier", UuidStrings.beaconIdentifierUuid);
    }

    public int getConnectRssi() {
        return prefs.getInt("ConnectRssi", -65);
    }

    public int getConnectRssiPercent() {
        return prefs.getInt("ConnectRssi_Percent", 42);
    }

    public String getDeviceAddress() {
        return prefs.getString("DeviceAdress", "");
    }

    public byte[] getNonce() {
        String nonce = prefs.getString("Nounce","");
        return Base64.decode(nonce, Base64.DEFAULT);
    }

    public long getSecCounter() {
        return prefs.getLong("SecCounter", 1);
    }

    public String getSecurityKey() {
        return prefs.getString("SecurityKey", "");
    }

    public UUID getUniqueId() {
        String uniqueId = prefs.getString("UniqueId", GattUuids.defaultUniqueId);
        return UUID.fromString(uniqueId);
    }

    public int getUserId() {
        return prefs.getInt("UserId", 1);
    }

    public void setAddOpenNotification(boolean value) {
        editor.putBoolean("AddOpenNotification", value);
        editor.commit();
    }

    public void setBeaconIdentifier(String value) {
        editor.putString("BeaconIdentifier", value);
        editor.commit();
    }

    public void setOpenNotification(boolean value) {
        editor.putBoolean("OpenNotification", value);
        editor.commit();
    }

    public void setConnectRssiPercent(int value) {
        editor.putInt("ConnectRssi_Percent", value);

        int rssi = (59 * value) / -100 - 40;

        editor.putInt("ConnectRssi", rssi);

        editor.commit();
    }

    public void setDeviceAddress(String value) {
        editor.putString("DeviceAdress", value);
        editor.commit();
    }

    public void setNonce(byte[] nonce) {
        String nonceString = Base64.encodeToString(nonce, Base64.DEFAULT);
        editor.putString("Nounce", nonceString);
        editor.commit();
    }

    public void setRegionNotification(boolean value) {
        editor.putBoolean("RegionNotification", value);
        editor.commit();
    }

    public void setRepeatAddOpenNotification(boolean value) {
        editor.putBoolean("RepeatAddOpenNotification", value);
        editor.commit();
    }

    public void setSecCounter(long secCounter) {
        editor.putLong("SecCounter", secCounter);
        editor.commit();
    }

    public void setSecurityKey(String value) {
        editor.putString("SecurityKey", value);
        editor.commit();
    }

    public void setServiceRestart(boolean value) {
        editor.putBoolean("ServiceRestart", value);
        editor.commit();
    }

    public void setServiceRunning(boolean value) {
        editor.putBoolean("ServiceRunning", value);
        editor.commit();
    }

    public void setUniqueId(String value) {
        editor.putString("UniqueId", value);
        editor.commit();
    }

    public void setUserId(int value) {
        editor.putInt("UserId", value);
        editor.commit();
    }

    public boolean isServiceRunning() {
        return prefs.getBoolean("ServiceRunning", false);
    }

    public boolean isServiceRestart() {
        return prefs.getBoolean("ServiceRestart", false);
    }

}
