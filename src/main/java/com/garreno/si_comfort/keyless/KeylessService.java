/*
 * Keeps a Bluetooth LE GATT link to one stored device address, runs a handshake on it, and sends
 * encrypted open commands, prompted by notification buttons and timed reminders. Notification
 * buttons send broadcasts to actionReceiver, which either writes an open frame on the current link
 * or starts a connection through connectToAddress. CustomGattCallback then runs the handshake in a
 * fixed order: discover services, write the header, enable notifications, read. Replies arrive in
 * onCharacteristicChanged and are passed to PacketCodec, whose listener callbacks write follow-up
 * frames, show the open notification or schedule reminders. The counter and nonce live in
 * PrefsStore and are shared by all of these paths, while openPending, subscribePending and
 * retryCount carry state from one callback to the next.
 */
package com.garreno.si_comfort.keyless;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.garreno.si_comfort.AcsUserSettingsActivity;
import com.garreno.si_comfort.Application_SI;
import com.garreno.si_comfort.R;

import keyless.ByteUtils;
import keyless.CommandListener;
import keyless.CryptoUtils;
import keyless.Frame;
import keyless.GattUuids;
import keyless.PacketCodec;
import keyless.PrefsStore;
import keyless.ResponseListener;
import keyless.ServiceHooks;
import keyless.UuidStrings;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * onCreate registers the service with the application through setKeylessCallback, which lets the
 * application call onRegionExit and onScanTimeout.
 */
public class KeylessService extends Service implements ServiceHooks {

    /**
     * Each action is registered in onCreate's filter and sent as a package-restricted broadcast by
     * the buttons that showNotification builds.
     */
    private static final String ACTION_OPEN = "com.garreno.si_comfort.keyless.action.open";
    private static final String ACTION_OPEN_ADDITIONAL = "com.garreno.si_comfort.keyless.action.open.additional";
    private static final String ACTION_CANCEL = "com.garreno.si_comfort.keyless.action.cancel";
    private static final String ACTION_CONNECT = "com.garreno.si_comfort.keyless.action.connect";
    private static final String ACTION_STOPSERVICE = "com.garreno.si_comfort.keyless.action.stopservice";
    private static final String CHANNEL_ID = "SI_COMFORT_CHANNEL_01";
    /**
     * Reconnect budget given to retryCount by ACTION_CONNECT and ACTION_OPEN_ADDITIONAL. Each
     * disconnected callback with retryCount above zero uses one attempt, so a link that keeps
     * failing gets 8 reconnects before the gatt is closed.
     */
    private static final int gatt_retries = 8;

    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * A single-thread scheduler holds at most one reminder task; cancelTasks cancels it and shuts
     * the scheduler down so that a later schedule call can create a new one.
     */
    private ScheduledFuture scheduledTask = null;
    private ScheduledExecutorService scheduler;
    private Runnable pendingTask = null;
    /**
     * When true, the next lock frame from the device is answered at once with an open command
     * instead of a notification. Reset, config, setting and unknown-command frames clear it.
     */
    private boolean openPending;
    /**
     * Declares no members of its own; onBind returns an instance of it.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Each action is checked by its own if statement, so only the branch whose string matches the
     * intent's action runs.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_OPEN.equals(intent.getAction())) {

                notificationManager.cancel(NOTIFICATION_ID_SPON);
                // Opening needs the write characteristic from an earlier service discovery;
                // without a live link the broadcast only removes the notification.
                if(controlCharacteristic != null) {
                    long counter = settings.getSecCounter();
                    // The counter is advanced and saved before the frame is built, so the frame
                    // carries the stored value: a stored 5 becomes 6, and 6 is written and sent.
                    long next = nextCounter(counter);
                    settings.setSecCounter(next);
                    byte[] b = PacketCodec.buildEncryptedFrame((byte) 2, (byte) 0, settings.getNonce(), next);
                    try {
                        // The frame is AES-encrypted with the hex-decoded stored key. An exception
                        // is only printed, and the write below runs either way.
                        controlCharacteristic.setValue(CryptoUtils.encryptAes(b, ByteUtils.fromHex(settings.getSecurityKey())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    writeControl(controlCharacteristic);
                }
            }

            if (ACTION_OPEN_ADDITIONAL.equals(intent.getAction())) {
                // Set before connecting, so that the lock frame arriving after the handshake
                // triggers the open in onLock.
                openPending = true;

                notificationManager.cancel(NOTIFICATION_ID_SPON);
                // Restores the full reconnect budget for this connection attempt.
                retryCount = gatt_retries;
                connectToAddress(settings.getDeviceAddress());

            }


            if (ACTION_CANCEL.equals(intent.getAction())) {
                // After a connection, retryCount is zero, so the disconnected callback that
                // follows closes the gatt instead of reconnecting.
                disconnect();
                notificationManager.cancel(NOTIFICATION_ID_SPON);
            }

            if (ACTION_CONNECT.equals(intent.getAction())) {
                retryCount = gatt_retries;
                connectToAddress(settings.getDeviceAddress());
            }

            if (ACTION_STOPSERVICE.equals(intent.getAction())) {
                // Tears down in this order: link, notification, reminders, wake lock, running
                // flag, then stopSelf. onDestroy repeats these steps behind null and isHeld
                // guards.
                disconnect();
                notificationManager.cancel(NOTIFICATION_ID_SPON);
                cancelTasks();
                if(wakeLock.isHeld())
                    wakeLock.release();
                settings.setServiceRunning(false);
                stopSelf();
            }
        }
    };

    private PrefsStore settings;

    private final IBinder binder = new KeylessService.LocalBinder();
    /**
     * Write characteristic found during discovery; every command reuses it by setting its value
     * and then calling writeControl.
     */
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    /**
     * Remaining reconnect attempts; the connected callback sets it to zero.
     */
    private int retryCount;
    /**
     * Marks that the next write to the write characteristic is the handshake header, so only that
     * write's completion starts the notification subscription.
     */
    private boolean subscribePending;
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Handles the GATT events of every connection; discoverServices and close are posted to a
     * main-looper handler instead of being called inline.
     */
    private class CustomGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(
                final BluetoothGatt gatt,
                final int status,
                int newState) {

            final Handler handler = new Handler(getMainLooper());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // successfully connected to the GATT Server
                retryCount = 0;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    handler.post(() -> gatt.discoverServices());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // disconnected from the GATT Server
                if (retryCount > 0) {
                    // connectToAddress closes the old gatt before connecting again. If it returns
                    // false, no retry follows and the budget stays where it is.
                    retryCount--;
                    connectToAddress(settings.getDeviceAddress());
                } else {
                    // Calls close on the field directly, without clearing the field.
                    handler.post(() -> {
                        if (KeylessService.this.gatt != null) {
                            KeylessService.this.gatt.close();
                        }
                    });
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Computed once, and used below to decide whether the header write is issued.
            boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The service and write characteristic are looked up by fixed UUIDs from
                // GattUuids.
                BluetoothGattService service = gatt.getService(GattUuids.serviceUuid);

                controlCharacteristic = service.getCharacteristic(GattUuids.writeUuid);
                // The header built from user id and unique id is the first value written after
                // discovery. Once it is written, the notification subscription on the read
                // characteristic follows, and then a read: GATT runs one operation at a time.
                byte[] header = PacketCodec.buildHeader(settings.getUserId(), (byte) 0x0, settings.getUniqueId(), true);
                controlCharacteristic.setValue(header);
                // Set before the write is issued so that the completion callback can see it.
                // Without the permission, the header is staged but never written and the handshake
                // stops here.
                subscribePending = true;
                if(permission)
                    gatt.writeCharacteristic(controlCharacteristic);

            } else {

                // A failed discovery drops the link; with retryCount at zero, the disconnected
                // callback then closes the gatt.
                KeylessService.this.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Later command writes to the same characteristic arrive with subscribePending false
            // and are ignored here.
            if (subscribePending && GattUuids.writeUuid.equals(characteristic.getUuid())) {
                subscribePending = false;
                // Enables notifications on the read characteristic; the descriptor write that
                // follows leads to onDescriptorWrite.
                setNotification(gatt.getService(GattUuids.serviceUuid).getCharacteristic(GattUuids.readUuid), true);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Last handshake step: a read of the characteristic whose notifications were just
            // enabled.
            requestRead(descriptor.getCharacteristic());
        }

        /**
         * The read result is not used; device replies are handled as notifications in
         * onCharacteristicChanged.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            byte[] response = characteristic.getValue();
            // The counter and nonce are read before dispatch and are the values passed to the
            // codec.
            long sec_counter = settings.getSecCounter();
            byte[] nonce = settings.getNonce();
            // A 9-byte value is treated as a short unencrypted frame; any other length goes
            // through decryption below.
            if(response.length == 9) {

                PacketCodec.handleShortFrame(response, nonce, new ResponseListener() {
                    @Override
                    public void onNack(byte b) {

                    }
                    @Override
                    public void onAck(byte b) {
                    }
                    @Override
                    public void onRelay(byte b) {
                    }
                    @Override
                    public void onResponse(Frame frame) {
                        // The payload of the response becomes the new stored nonce, and the
                        // counter advances by one. A type-1 frame built from that payload and the
                        // new counter is encrypted with the settings and written back.
                        long sec_counter = settings.getSecCounter();
                        long next = nextCounter(sec_counter);
                        settings.setSecCounter(next);
                        settings.setNonce(frame.getPayload());

                        byte[] b1 = PacketCodec.buildEncryptedFrame(
                                (byte) 1,
                                (byte) 0,
                                frame.getPayload(),
                                next
                        );


                        controlCharacteristic.setValue(PacketCodec.encryptFrame(b1, settings));
                        writeControl(controlCharacteristic);
                    }
                    @Override
                    public void onFailure(byte b) {
                    }
                    });
            } else {
                // The whole value is decrypted with the settings first, and the plain frame is
                // then parsed against the counter and nonce read above.
                byte[] decoded = PacketCodec.decryptFrame(response, settings);
                PacketCodec.parseFrame(decoded, sec_counter, nonce, new CommandListener() {
                    @Override
                    public void onUnlock(Frame frame) {
                        // Takes the counter from the device's frame as the stored counter.
                        long sec_counter = frame.getCounter();
                        settings.setSecCounter(sec_counter);

                    }
                    @Override
                    public void onReset(byte b) {
                        // Dropping openPending stops a pending open from being carried into a
                        // later lock frame.
                        openPending = false;
                    }

                    @Override
                    public void onLock(Frame frame) {
                            // Adopts the device's counter before deciding between notifying and
                            // opening.
                            long sec_counter = frame.getCounter();
                            settings.setSecCounter(sec_counter);


                        if (!openPending) {
                            // showNotification with ACTION_OPEN also schedules reminders when the
                            // settings ask for them.
                            showNotification(ACTION_OPEN);
                        } else {
                            // Nach erfolgreichem Connect direkt öffnen
                            openPending = false;

                            // Re-reads the counter just stored from the frame and sends the next
                            // one: a frame counter of 41 is stored, and 42 is sent with command
                            // byte 2. The nonce is the one captured before dispatch.
                            sec_counter = settings.getSecCounter();
                            long next = nextCounter(sec_counter);
                            settings.setSecCounter(next);

                            byte[] b1 = PacketCodec.buildEncryptedFrame(
                                    (byte) 2,
                                    (byte) 0,
                                    nonce,
                                    next
                            );
                            controlCharacteristic.setValue(PacketCodec.encryptFrame(b1, settings));
                            writeControl(controlCharacteristic);
                        }


                    }
                    @Override
                    public void onSync(Frame frame) {
                    }

                    @Override
                    public void onConfig(byte b) {
                        // Like onReset, this clears a pending open.
                        openPending = false;
                    }

                    @Override
                    public void onSetting(byte b) {
                        openPending = false;
                    }

                    @Override
                    public void onPairing(Frame frame) {

                    }

                    @Override
                    public void onUnknownCommand(byte b) {
                        openPending = false;
                    }

                    @Override
                    public void onStatus(Frame frame) {

                        KeylessService.this.disconnect();
                        if (settings.isRepeatAddOpenNotification()) {
                            startPeriodicOpen();
                        } else if (settings.isAddOpenNotification()) {
                            scheduleOpenFallback();
                        }
                    }
                });
            }


        }

    }

    /**
     * autoConnect is false, so the platform makes a direct connection attempt; the returned gatt
     * replaces the field.
     */
    @SuppressLint("MissingPermission")
    private void connectDevice(BluetoothDevice d) {
        gatt = d.connectGatt(getApplicationContext(), false, gattCallback);
    }

    /**
     * Clearing the field makes the null checks in the other methods treat the link as gone.
     */
    @SuppressLint("MissingPermission")
    private void disconnectAndClose(){
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }
    @SuppressLint("MissingPermission")
    private void disconnectGatt(){
        gatt.disconnect();
    }
    @SuppressLint("MissingPermission")
    private void closeGatt(){
        gatt.close();
        gatt = null;
    }
    /**
     * Returns silently without an adapter or gatt, or on Android 12 and later without the connect
     * permission.
     */
    public void requestRead(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            gatt.readCharacteristic(characteristic);
        }
    }



    /**
     * Called 500 ms after each start command.
     */
    private void notifyAppStarted() {
        Application_SI application = (Application_SI) getApplication();
        application.startRegionMonitoring();
    }

    /**
     * One callback instance is shared by every connectGatt call, so its state fields span
     * successive connections.
     */
    private final BluetoothGattCallback gattCallback = new CustomGattCallback();


    public void setNotification(BluetoothGattCharacteristic ch, boolean notify) {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            // Enables delivery locally first. For the read characteristic, it then writes the
            // client configuration descriptor so that the device starts sending; that descriptor
            // write's completion drives the read step.
            gatt.setCharacteristicNotification(ch, notify);

            if (GattUuids.readUuid.equals(ch.getUuid())) {
                BluetoothGattDescriptor descriptor =
                        ch.getDescriptor(UUID.fromString(UuidStrings.clientConfigUuid));

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * cancel(true) interrupts a running reminder. shutdown lets the next schedule call create a
     * fresh scheduler. Because the action notification is also removed, this serves as the common
     * reset for region exit, stop and destroy.
     */
    public void cancelTasks() {
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        if (notificationManager!=null)
            notificationManager.cancel(NOTIFICATION_ID_SPON);
        pendingTask = null;
        if(scheduler!= null)
            scheduler.shutdown();
    }

    /**
     * Writes whatever value the caller last set on the characteristic, so callers must set the
     * value first.
     */
    public void writeControl(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            gatt.writeCharacteristic(characteristic);
        }
    }

    @Override
    public void onRegionExit() {
        cancelTasks();
    }

    @Override
    public void onScanTimeout() {
        if (settings.isRepeatAddOpenNotification()) {
            schedulePeriodicOpen(5, 60);
        } else if (settings.isAddOpenNotification()) {
            scheduleAdditionalOpen(5);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A partial wake lock is acquired with no timeout; it is released only by
        // ACTION_STOPSERVICE or onDestroy.
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "si_comfort:KeylessWakeLock");
        wakeLock.acquire();


        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_OPEN);
        filter.addAction(ACTION_CANCEL);
        filter.addAction(ACTION_CONNECT);
        filter.addAction(ACTION_STOPSERVICE);
        filter.addAction(ACTION_OPEN_ADDITIONAL);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8; both notifications are posted on this
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel myNotificationChannel =
                    new NotificationChannel(CHANNEL_ID, "Keyless-Service",
                    NotificationManager.IMPORTANCE_HIGH);
            myNotificationChannel.setDescription(
                    "Dieser Service wird für die korrekte Funktion der Keyless-Funktionalität der SI Comfort App benötigt");
            notificationManager.createNotificationChannel(myNotificationChannel);
        }
        // settings is assigned after Bluetooth setup, and the application callback is registered
        // last, once the service is fully initialised.
        initBluetooth();
        Application_SI application = (Application_SI) getApplication();
        settings = PrefsStore.getInstance(application.getApplicationContext());
        application.setKeylessCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelTasks();
        if (notificationManager != null) {
            notificationManager.cancel(103);
        }
        // The close is posted to the main looper, so it runs after this method returns.
        closeGattOnMainThread();

        unregisterReceiver(actionReceiver);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        settings.setServiceRunning(false);
    }


    /**
     * Returns false when the system has no Bluetooth manager or adapter. The adapter is fetched
     * again on every call.
     */
    public boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Foreground mode is entered only before Android 8; on later versions the service is not
        // put in the foreground here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForegroundNotification();
        }

        settings.setServiceRunning(true);

        // START_STICKY asks the system to recreate the service after it is killed. The region
        // monitoring start is delayed 500 ms on the current thread's looper.
        new Handler().postDelayed(() -> notifyAppStarted(), 500);
        return START_STICKY;
    }

    /**
     * Ongoing notification with id 101; tapping it opens the settings activity in a cleared task.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, AcsUserSettingsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setVisibility(1)
                .setContentTitle("Keyless Background Service")
                .setTicker("Keyless Background Service")
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        Notification notification = notificationBuilder.build();

        startForeground(101, notification);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    /**
     * Does nothing without a gatt, or on Android 12 and later without the connect permission;
     * otherwise the close runs later on the main looper.
     */
    public void closeGattOnMainThread(){
        Handler mHandler = new Handler(getMainLooper());
        if(gatt == null){
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            mHandler.post(() -> closeGatt());
        }
    }

    /**
     * Returns true once the connection is queued, not once it succeeds. Returns false for a
     * missing adapter, a null or malformed address, a missing Android 12 permission, or no device
     * object.
     */
    public boolean connectToAddress(String address) {
        final Handler mHandler = new Handler(getMainLooper());
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        if (gatt != null) {
            // The close and the connect go to the same main-looper handler and run in the order
            // posted. The 200 ms sleep only delays the caller.
            mHandler.post(() -> disconnectAndClose());

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mHandler.post(() -> connectDevice(device));

        return true;
    }
    /**
     * Disconnects an existing connection or cancel a pending connection.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {

        // Only a disconnect is posted; the gatt is closed later by the disconnected callback once
        // retries are used up.
        Handler mHandler = new Handler(getMainLooper());
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            mHandler.post(() -> disconnectGatt());
        }
    }

    private void showNotification(String action) {

        // The content intent targets this service itself, and FLAG_CANCEL_CURRENT replaces any
        // earlier one with the same request code.
        Intent notificationIntent = new Intent(getApplicationContext(), getClass());
        int flag;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent contentIntent = PendingIntent.getService(this, 0,
                notificationIntent, flag);

        Intent openIntent = new Intent();
        // The open button sends the given action. Both buttons use request code 0 but different
        // actions, so each gets its own PendingIntent.
        openIntent.setAction(action);
        openIntent.setPackage(getPackageName());

        PendingIntent openPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            openPendingIntent = PendingIntent.getBroadcast(this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            openPendingIntent = PendingIntent.getBroadcast(this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent cancelIntent = new Intent();
        cancelIntent.setAction(ACTION_CANCEL);
        cancelIntent.setPackage(getPackageName());

        PendingIntent cancelPendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setVisibility(1)
                .setOngoing(false)
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .addAction(0, getString(R.string.notification_button_open), openPendingIntent) // #0
                .addAction(0, getString(R.string.notification_button_cancel), cancelPendingIntent) // #1
                .setContentTitle("Keyless Background Service")
                .setContentText(getString(R.string.notification_message))
                .setDefaults(4)
                .setVibrate(new long[]{-1})
                .setSound(null)
                .setPriority(2)
                .build();
        // Only ACTION_OPEN schedules reminders. Reminders post ACTION_OPEN_ADDITIONAL, so showing
        // a reminder never schedules another one.
        if (action.equals(ACTION_OPEN)) {
            if (settings.isRepeatAddOpenNotification()) {
                startPeriodicOpen();
            } else if (settings.isAddOpenNotification()) {
                scheduleOpenFallback();
            }
        }

        // Reusing id 102 replaces any earlier action notification instead of stacking a second
        // one.
        notificationManager.cancel(NOTIFICATION_ID_SPON);
        notificationManager.notify(NOTIFICATION_ID_SPON, notification);
    }

    /**
     * Id of the notification with the open and cancel buttons; the foreground notification uses
     * 101.
     */
    private static final int NOTIFICATION_ID_SPON = 102;
    /**
     * A single reminder after 60 seconds.
     */
    private void scheduleOpenFallback() {
        scheduleAdditionalOpen(60);
    }
    /**
     * A first reminder after 60 seconds, then one every 60 seconds.
     */
    private void startPeriodicOpen() {
        schedulePeriodicOpen(60,60);
    }
    /**
     * Schedules only when no scheduler exists or cancelTasks has shut the previous one down; while
     * a scheduler is alive, even one whose task has already run, calls are ignored.
     */
    private void scheduleAdditionalOpen(long delaySeconds) {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
            pendingTask = new Runnable() {
                @Override
                public void run() {
                    showNotification(ACTION_OPEN_ADDITIONAL);
                }
            };
            scheduledTask = scheduler.schedule(pendingTask, delaySeconds, TimeUnit.SECONDS);
        }
    }
    private void schedulePeriodicOpen(long initialDelaySeconds, long intervalSeconds) {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
            pendingTask = new Runnable() {
                @Override
                public void run() {
                    showNotification(ACTION_OPEN_ADDITIONAL);
                }
            };
            // With a fixed delay, each interval is counted from the end of the previous run.
            scheduledTask = scheduler.scheduleWithFixedDelay(pendingTask, initialDelaySeconds, intervalSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Keeps the counter within 32 bits: 7 becomes 8, and 0xFFFFFFFF wraps to 0 instead of growing
     * past the 32-bit range.
     */
    private long nextCounter(long sec_counter) {
        if (sec_counter == 0xFFFFFFFFL) {
            return 0;
        } else {
            return sec_counter + 1;
        }
    }

}
