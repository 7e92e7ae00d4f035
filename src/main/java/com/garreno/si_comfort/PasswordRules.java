package com.garreno.si_comfort;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceManager;

/**
 * Password and SSID character rules of the devices, and the strength rating the password screens show.
 * Characters are compared in lowercase.
 */
public final class PasswordRules {

    public static final char[] ALLOWED_PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    public static final char[] EXTRA_PASSWORD_CHARS = "!#$%&()*+,-./:;<=>?@[]^_{|}~".toCharArray();

    public static final char[] FORBIDDEN_SSID_CHARS = "\"'\\`".toCharArray();

    private PasswordRules() {
    }

    /**
     * 0 weak (shorter than 8 or one kind of character), 1 medium, 2 strong (12 or more characters of
     * at least three kinds: lower case, upper case, digits, others).
     */
    public static int strengthLevel(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        if (password.length() < 8 || kinds < 2) return 0;
        return password.length() >= 12 && kinds >= 3 ? 2 : 1;
    }

    private static final int ALARM_NOTIFICATION_ID = 104;

    /**
     * Shows the alarm a gateway reports for one of its window sensors; a null sensor (alarm switched
     * off) takes the notification away. A tap opens the device list.
     */
    public static void showAlarmNotification(Context context, Device sensor, Device device, DeviceManager manager) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (sensor == null) {
            notificationManager.cancel(ALARM_NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(context, DeviceListActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(ALARM_NOTIFICATION_ID, new NotificationCompat.Builder(context, Application_SI.SI_COMFORT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.alarm_notification_title, device.getName2()))
                .setContentText(context.getString(R.string.alarm_notification_text, sensor.getName2(), sensor.getFloor(), sensor.getPlace()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
