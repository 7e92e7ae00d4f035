/*
 * Sets up the app process on creation. It reorders the security providers, starts the native
 * library, builds the settings store and both backends, watches Wi-Fi and cellular networks to
 * bind the process, and prepares beacon monitoring. The beacon library calls the MonitorNotifier
 * overrides. Entering the region starts ranging and a 180-second timeout, a close enough sighting
 * stores the beacon address and broadcasts a connect action, and leaving the region broadcasts a
 * cancel action. Logout queues delayed cleanup that activateSession can still call off.
 * bleManager, settings and the network fields are shared state that onCreate fills before the
 * public methods use them.
 */
package com.garreno.si_comfort;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.garreno.si_comfort.backend.DemoBackend;
import com.garreno.si_comfort.backend.DeviceConnectionManager;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.NativeSI;
import com.garreno.si_comfort.backend.SettingsStore;
import com.garreno.si_comfort.keyless.KeylessScanService;
import com.garreno.si_comfort.keyless.KeylessService;

import keyless.PrefsStore;
import keyless.ServiceHooks;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Application-wide owner of keyless beacon monitoring, process network binding and the two
 * backends. It implements MonitorNotifier, and its overrides didEnterRegion, didExitRegion and
 * didDetermineStateForRegion drive keylessState.
 */
public class Application_SI extends Application implements MonitorNotifier {
    // Settings Values
    private PrefsStore settings;
    /**
     * Kept apart from settings: onCreate builds it and getSettingsStore hands it out, while the
     * keyless code reads and writes settings.
     */
    private SettingsStore settingsStore;

    // BLE Manager
    private BeaconManager bleManager;
    /**
     * Stays -1 until didDetermineStateForRegion reports a state. didEnterRegion starts scanning only
     * when the last reported value is 1, and both didEnterRegion and didExitRegion set it back to 0.
     */
    private int keylessState = -1;
    private BeaconParser scanFilter = null;

    // Background Service Notification
    NotificationManager                                     notificationManager;
    /**
     * initialize creates this channel on Android 8 and up, and every notification built in this
     * class is posted to it.
     */
    static final String                                     SI_COMFORT_CHANNEL_ID = "SI_COMFORT_CHANNEL_01";
    /**
     * Separate IDs keep the region message, the foreground scan notification and the timeout
     * notification apart, so posting or cancelling one leaves the others in place.
     */
    private static final int                                KEYLESS_NOTIFICATION_ID = 103;
    private static final int                                KEYLESS_FOREGROUND_NOTIFICATION_ID = 101;
    private static final int                                KEYLESS_TIMEOUT_NOTIFICATION_ID = 102;

    // Beacon Region
    private Region  keylessRegion;

    // WakeLock
    private PowerManager.WakeLock wakeLock;

    // Keyless Callback
    private ServiceHooks keylessCallback;

    // Device Managers
    private DeviceManager localBackend;
    private DeviceManager cloudBackend;

    // Connection Management
    private ConnectivityManager connectivityManager;
    /**
     * Last network reported by each callback in registerNetworkCallbacks, set back to null by
     * onLost; bindToWifi, bindToCellular and isOnline choose between them.
     */
    private Network wifiNetwork;
    private Network cellularNetwork;
    /**
     * Set only by the Wi-Fi callbacks: the pingGateway result when Wi-Fi comes up, false when it
     * is lost. isOnline returns it.
     */
    private boolean gatewayReachable;

    // Session Information
    private boolean sessionActive;

    // Handler
    private Handler mainHandler;

    /**
     * Timer state for the region timeout. scheduleTimeout fills all three and cancelTimeout clears
     * them; after the task fires it shuts its executor down, which lets the next scheduleTimeout
     * start a fresh one.
     */
    private ScheduledExecutorService timerExecutor = null;
    private Runnable timeoutTask = null;
    private ScheduledFuture timeoutFuture = null;


    /**
     * Counts the gateway as reachable when a TCP connect to port 443 succeeds within 1500 ms;
     * nothing is sent. It goes through whatever network the process is bound to and blocks the
     * calling thread, and the name lookup in the InetSocketAddress constructor comes on top of the
     * timeout.
     */
    private boolean pingGateway() {
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress("remote-service.example", 443);
            socket.connect(socketAddress, 1500);
            socket.close();
            return true;
        } catch (IOException e) {
            // Either time out or unreachable or failed DNS lookup
            return false;
        }
    }

    /**
     * Called for each ranging result from the notifier added in didEnterRegion. Only the first
     * beacon of the collection is looked at, and an empty collection changes nothing, not even the
     * wake lock.
     */
    private void onDevicesFound(Region region, Collection beaconSightingCollection, Region carrier) {
        if (beaconSightingCollection.size() <= 0) {
            return;
        }
        Iterator iterator = beaconSightingCollection.iterator();
        Beacon beacon = (Beacon)iterator.next();
        int rssi =  beacon.getRssi();
        // Wake locks are reference-counted by default, so releasing before acquiring keeps the
        // count at one however many sightings arrive. It lapses 180 s after the last sighting
        // unless didExitRegion releases it first.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock.acquire(180 * 1000L);
        // Connects only when the signal is stronger than the stored threshold: with a threshold of
        // -70, a reading of -65 connects and -75 keeps ranging. Ranging stops first, so no further
        // sightings arrive until didEnterRegion starts it again.
        if (rssi > this.settings.getConnectRssi()) {
            if (region.getUniqueId().equalsIgnoreCase("KeylessRegion")) {
                bleManager.stopRangingBeacons(region);
                this.cancelTimeout(); // Cancel Timer if connected
                // KeylessService connects to the lock at the address of the beacon seen.
                this.settings.setDeviceAddress(beacon.getBluetoothAddress());
                this.sendBroadcast(new Intent("com.garreno.si_comfort.keyless.action.connect"));
            }
        }
    }

    /**
     * Runs on the timer thread 180 s after scheduleTimeout unless a connect cancelled it; it stops
     * ranging on the stored region and tells the registered hooks, if any, that the scan timed
     * out.
     */
    private void onRegionTimeout() {
        bleManager.stopRangingBeacons(keylessRegion);
        if (keylessCallback != null) {
            this.keylessCallback.onScanTimeout();
        }
    }

    /**
     * Posts under KEYLESS_NOTIFICATION_ID, so each enter or exit message replaces the previous one
     * rather than stacking.
     */
    private void showKeylessNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, SI_COMFORT_CHANNEL_ID)
                .setContentTitle("Keyless Background Service")
                .setContentText(text)
                .setDefaults(4)
                .setVibrate(new long[]{-1L})
                .setSound(null)
                .setSmallIcon(R.drawable.ic_notification).setVisibility(1)
                .build();

        Intent resultIntent = new Intent(this, Application_SI.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        notificationManager.notify(KEYLESS_NOTIFICATION_ID, notification);
    }

    /**
     * Configures the shared beacon library instance. initialize calls it before startListening,
     * and the wake lock made at the end is the one onDevicesFound and didExitRegion use.
     */
    private void initBleManager() {
        // Beacon Filter
        scanFilter = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

        // Initialize and configure BLE Manager
        bleManager = BeaconManager.getInstanceForApplication(getApplicationContext());

        // Setup Beacon Filter
        bleManager.getBeaconParsers().clear();
        bleManager.getBeaconParsers().add(scanFilter);

        // On Android 8 and up, scanning runs as a foreground service that shows the notification
        // from startForegroundNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundNotification();
        }

        // Sighting Settings
        bleManager.setEnableScheduledScanJobs(false);
        // Scan periods of 250 ms with no pause between them, in foreground and background alike,
        // keep the scanner running without gaps while scheduled scan jobs are off.
        bleManager.setForegroundBetweenScanPeriod(0L);
        bleManager.setForegroundScanPeriod(250L);

        // Monitoring Settings
        bleManager.setBackgroundBetweenScanPeriod(0L);
        bleManager.setBackgroundScanPeriod(250L);

        // Lets the library keep region state across process restarts.
        bleManager.setRegionStatePersistenceEnabled(true);

        BeaconManager.setAndroidLScanningDisabled(true);

        // WakeLock Settings
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "si_comfort:KeylessWakeLock");
    }

    /**
     * Reads the beacon UUID from settings each time; UUID.fromString throws
     * IllegalArgumentException when the stored text is not in UUID form. Major and minor are fixed
     * at 1 and 1001, and "KeylessRegion" is the unique ID that onDevicesFound matches.
     */
    private void createKeylessRegion() {
        // Create Beacon Region
        Identifier beaconUuid = Identifier.fromUuid(UUID.fromString(settings.getBeaconIdentifier()));
        Identifier major = Identifier.fromInt((1));
        Identifier minor = Identifier.fromInt((1001));
        keylessRegion = new Region("KeylessRegion", beaconUuid, major, minor);
    }

    /**
     * Two callbacks track Wi-Fi and cellular separately. Wi-Fi comes first: it is bound as soon as
     * it appears, while cellular is bound only when no connected Wi-Fi is known. Losing a network
     * just clears its field and leaves the process binding as it was.
     */
    private void registerNetworkCallbacks() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                wifiNetwork = network;
                bindToNetwork(wifiNetwork);
                // The ping runs after binding, so it goes over the Wi-Fi network just found.
                gatewayReachable = pingGateway();
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                wifiNetwork = null;
                gatewayReachable = false;
            }
        });

        networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                cellularNetwork = network;
                // Any one of the three conditions means Wi-Fi cannot carry traffic: none seen, no
                // info for it, or not connected.
                if (wifiNetwork == null || connectivityManager.getNetworkInfo(wifiNetwork) == null || !connectivityManager.getNetworkInfo(wifiNetwork).isConnected()) {
                    bindToNetwork(cellularNetwork);
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                cellularNetwork = null;
            }
        });
    }

    // Methods for Creation of Notifications
    private void startForegroundNotification() {
        // Intent that gets fired on click on notification
        final Intent resultIntent = new Intent(this, DeviceListActivity.class);
        // Tapping the notification starts DeviceListActivity in a new task, clearing any existing
        // one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final PendingIntent pendingIntent;
        // Android 12 and up require an explicit mutability flag on a PendingIntent; older versions
        // get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        }

        Notification notification = new NotificationCompat.Builder(this, SI_COMFORT_CHANNEL_ID).setVisibility(1)
                .setContentTitle("Keyless Background Service")
                .setTicker("Keyless Background Service")
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        // Hands the notification to the beacon library, which shows it while it scans as a
        // foreground service.
        bleManager.enableForegroundServiceScanning(notification, KEYLESS_FOREGROUND_NOTIFICATION_ID);
    }

    /**
     * Schedules only when no live executor exists, so repeated region entries while a timeout is
     * pending keep the first deadline instead of pushing it back. The task shuts its own executor
     * down after running, so the next entry can schedule again.
     */
    private void scheduleTimeout() {
        // timeout timer for scanner timeout for single scan and finish if time is over!
        if (this.timerExecutor == null || this.timerExecutor.isShutdown()) {
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            this.timerExecutor = executor;
            this.timeoutTask = () -> {
                onRegionTimeout();
                executor.shutdown();
            };
            this.timeoutFuture = this.timerExecutor.schedule(this.timeoutTask, 180, TimeUnit.SECONDS);
        }
    }

    /**
     * Undoes scheduleTimeout: interrupts the task if it is running, removes the timeout
     * notification, and shuts the executor so the next scheduleTimeout builds a new one. Each step
     * is skipped when its field is null, so it can be called with nothing scheduled.
     */
    private void cancelTimeout() {
        // Cancel Notification and Scanning Timer
        if (this.timeoutFuture != null) {
            this.timeoutFuture.cancel(true);
            this.timeoutFuture = null;
        }
        if (this.notificationManager != null) {
            this.notificationManager.cancel(KEYLESS_TIMEOUT_NOTIFICATION_ID);
        }
        this.timeoutTask = null;
        if (this.timerExecutor != null) {
            this.timerExecutor.shutdown();
            this.timerExecutor = null;
        }
    }

    /**
     * bindProcessToNetwork routes all new sockets of the process through this network. Null is
     * ignored, so callers can pass a field that onLost has cleared.
     */
    private void bindToNetwork(Network network) {
        if (network == null) {
            return;
        }
        connectivityManager.bindProcessToNetwork(network);
    }

    /**
     * Creates a channel whose ID is the channel-name string resource, which is a different channel
     * from the SI_COMFORT_CHANNEL_ID one that initialize creates.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                this.getString(R.string.keyless_notification_channel_name),
                this.getString(R.string.keyless_notification_channel_description),
                NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs its steps in order: settings first, then the notification channel, then initBleManager,
     * because startListening at the end needs bleManager. It clears the service-running flag on
     * every start. When restart is stored, it registers as monitor notifier, resets the
     * notification preferences and starts KeylessService.
     */
    public void initialize() {
        this.settings = PrefsStore.getInstance(getApplicationContext());

        // Internal flag whether scan process is running or not
        this.settings.setServiceRunning(false);

        // Notification Manager for showing Notifications
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channel for the keyless service on Android 8 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(SI_COMFORT_CHANNEL_ID, "Keyless-Service", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Dieser Service wird für die korrekte Funktion der Keyless-Funktionalität der SI Comfort App benötigt");
            this.notificationManager.createNotificationChannel(channel);
        }

        // Beacon Manager and needed things
        this.initBleManager();

        // is service shall start automatically at start of app
        if (this.settings.isServiceRestart()) {
            this.startListening();
            this.settings.setRegionNotification(true);
            this.settings.setAddOpenNotification(false);
            this.settings.setRepeatAddOpenNotification(false);
            this.settings.setOpenNotification(true);

            Intent serviceIntent = new Intent(getApplicationContext(), KeylessService.class);
            this.startService(serviceIntent);
        }
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Before answering, moves the process onto cellular when Wi-Fi is unknown, has no info, or is
     * disconnected while cellular exists; bindToNetwork ignores a null cellular network. The
     * answer is the last Wi-Fi ping result, so with cellular alone it stays false.
     */
    public boolean isOnline() {
        if (wifiNetwork == null || connectivityManager.getNetworkInfo(wifiNetwork) == null ||
                (!connectivityManager.getNetworkInfo(wifiNetwork).isConnected() && cellularNetwork != null)) {
            bindToNetwork(cellularNetwork);
        }
        return gatewayReachable;
    }

    public void setKeylessCallback(ServiceHooks callback) {
        this.keylessCallback = callback;
    }

    /**
     * Rebuilds the region from the current settings before monitoring, so a changed beacon UUID
     * takes effect; stopRegionMonitoring stops whichever region was built last.
     */
    public void startRegionMonitoring() {
        this.createKeylessRegion();
        this.bleManager.startMonitoring(keylessRegion);
    }

    public void stopRegionMonitoring() {
        this.bleManager.stopMonitoring(keylessRegion);
    }

    /**
     * The parameter shadows the field of the same name, so ranging starts on the region the
     * library reported.
     */
    @Override
    public void didEnterRegion(Region keylessRegion) {
        // Enter Region --> start scanning!
        if (this.keylessState == 1) {
            Intent serviceIntent = new Intent(this, KeylessScanService.class);
            this.startService(serviceIntent);

            if (this.settings.isRegionNotification()) {
                this.showKeylessNotification(this.getString(R.string.keyless_enter_notification_text));
            }

            // Removing earlier notifiers leaves one ranging callback per entry, so each sighting
            // reaches onDevicesFound once.
            bleManager.removeAllRangeNotifiers();
            // The lambda captures the region passed to didEnterRegion, which onDevicesFound checks by name.
            // rangedRegion goes in as the third argument.
            bleManager.addRangeNotifier((beacons, rangedRegion) -> onDevicesFound(keylessRegion, beacons, rangedRegion));
            bleManager.startRangingBeacons(keylessRegion);

            // timeout timer for scanner timeout for single scan and finish if time is over!
            this.scheduleTimeout();
        } else {
            // An entry not preceded by state 1 only resets the state, and no scan starts.
            this.keylessState = 0;
        }
    }

    /**
     * Notifies, broadcasts the cancel action, calls the hooks and drops the wake lock, in that
     * order.
     */
    @Override
    public void didExitRegion(Region region) {
        if (this.settings.isRegionNotification()) {
            this.showKeylessNotification(this.getString(R.string.keyless_exit_notification_text));
        }

        // announce Device Disconnect to all other Activities
        this.sendBroadcast(new Intent("com.garreno.si_comfort.keyless.action.cancel"));

        if (this.keylessCallback != null) {
            this.keylessCallback.onRegionExit();
        }

        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.keylessState = 0;
    }

    @Override
    public void didDetermineStateForRegion(int monitoringState, Region keylessRegion) {
        // Stores the raw monitoring state from the library for didEnterRegion to check.
        this.keylessState = monitoringState;
    }

    /**
     * Ends the session in two delayed steps on the main thread: after 1 s the local backend is
     * reset, and after 2 s native memory is cleaned and the activity's task is finished. Each step
     * checks sessionActive first, and activateSession clears the handler queue, so logging back in
     * within the delay stops both.
     */
    public void logoutAndFinish(DrawerActivity activity) {
        this.sessionActive = false;
        this.localBackend.setConnected(false);

        // Clean up backends
        this.mainHandler.removeCallbacksAndMessages(null);
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast holds because onCreate creates localBackend as a
                // DeviceConnectionManager and nothing else assigns it.
                if (!sessionActive) {
                    ((DeviceConnectionManager)localBackend).reset();
                }
            }
        }, 1000);
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sessionActive) {
                    NativeSI.cleanupHeap();
                    try {
                        // Any throwable from finishing is swallowed so that it does not escape
                        // onto the main looper.
                        activity.finishAffinity();
                    } catch (Throwable t) {
                    }
                }
            }
        }, 2000);
    }

    /**
     * Removing every queued callback cancels the cleanup steps that logoutAndFinish posted.
     */
    public void activateSession() {
        this.sessionActive = true;
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing when no cellular network is known, so the current binding stays.
     */
    public void bindToCellular() {
        if (cellularNetwork == null) {
            return;
        }
        this.bindToNetwork(cellularNetwork);
    }

    /**
     * Does nothing when no Wi-Fi network is known, so the current binding stays.
     */
    public void bindToWifi() {
        if (wifiNetwork == null) {
            return;
        }
        this.bindToNetwork(wifiNetwork);
    }

    public void stopListening() {
        // Acts only when getMonitoringNotifiers() contains this instance, so calling it before startListening, or
        // twice, does nothing.
        if (this.bleManager.getMonitoringNotifiers().contains(this)) {
            this.bleManager.stopMonitoring(keylessRegion);
            this.bleManager.removeMonitorNotifier(this);
        }
    }

    public void startListening() {
        // Only registers the notifier; monitoring itself starts with startRegionMonitoring.
        this.bleManager.addMonitorNotifier(this);
    }
    public DeviceManager getCloudBackend() {
        return this.cloudBackend;
    }

    public DeviceManager getLocalBackend() {
        return this.localBackend;
    }

    //! Accessor
    public SettingsStore getSettingsStore() {
        return this.settingsStore;
    }

    /**
     * The security providers are set before the native library and backends are created, and
     * initialize runs last, after the handler and the network callbacks exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Remove the Android OpenSSL Provider on Android 6
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            Security.removeProvider("AndroidOpenSSL");
        }

        // Re-register Bouncy Castle Provider
        Security.removeProvider("BC");
        Security.removeProvider("BCJSSE");

        // Prepare SSL Information
        Security.setProperty("jdk.disabled.namedCurves", "");
        // Clearing the disabled-curves list and naming the TLS groups limits key exchange to these
        // three curves.
        System.setProperty("jdk.tls.namedGroups", "secp256r1, secp384r1, secp256k1");

        // Insert BouncyCastle Provider
        Security.insertProviderAt(new BouncyCastleProvider(), 2);
        Security.addProvider(new BouncyCastleJsseProvider());

        // Create Service Context
        NativeSI.loadLibrary();
        // The native library is seeded with 32 bytes from SecureRandom.
        NativeSI.init(new SecureRandom().generateSeed(32));

        // Create the Settings Store
        this.settingsStore = new SettingsStore(this);

        // Create network managers
        this.localBackend = new DeviceConnectionManager(this);
        this.cloudBackend = new DemoBackend(this);

        // Create the handler
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Initialize notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createNotificationChannel();
        }

        // enable network observing for connectivity changes
        this.registerNetworkCallbacks();

        // preparing keyless service manager
        this.initialize();
    }
}
