package com.garreno.si_comfort.keyless;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.garreno.si_comfort.R;

/**
 * Foreground service that keeps the app running while the application ranges the beacons of the
 * keyless region. It is started on entering the region (and when keyless is switched on) and
 * stops itself when the lock comes close enough to connect, when the region is left or the
 * service switched off, or when the scan times out after 180 s, as the application's own timer
 * does. Its notification has id 102, which the application cancels with the scan timer.
 */
public class KeylessScanService extends Service {

    private static final String ACTION_CONNECT = "com.garreno.si_comfort.keyless.action.connect";
    private static final String ACTION_CANCEL = "com.garreno.si_comfort.keyless.action.cancel";
    private static final String ACTION_STOPSERVICE = "com.garreno.si_comfort.keyless.action.stopservice";
    private static final String CHANNEL_ID = "SI_COMFORT_CHANNEL_01";
    private static final int SCAN_NOTIFICATION_ID = 102;
    private static final long SCAN_TIMEOUT_MS = 180000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::stopSelf;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECT);
        filter.addAction(ACTION_CANCEL);
        filter.addAction(ACTION_STOPSERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Keyless-Service", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Keyless Background Service")
                .setContentText(getString(R.string.keyless_enter_notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(SCAN_NOTIFICATION_ID, notification);

        // Each start (a new region entry) gives the scan its full time again.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, SCAN_TIMEOUT_MS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeout);
        unregisterReceiver(stopReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
