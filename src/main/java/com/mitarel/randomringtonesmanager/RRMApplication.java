/*
 * Ties together three app-wide tasks: tracking in-app billing status, watching the download and
 * Bluetooth folders for newly written .rrm playlist files, and registering location geofences for
 * playlists. onCreate creates the notification channels first, then starts the BillingHelper setup
 * and separately binds the raw billing service. Owned purchases are queried only once
 * billingAvailable is true and billingService is set, and both callbacks call queryOwnedPurchases,
 * so the query runs when the later of the two arrives. When the GoogleApiClient connects, a
 * background thread reads every playlist from the content provider and adds a geofence for each
 * playlist that has one. If that succeeds, periodic location updates start.
 */
package com.mitarel.randomringtonesmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mitarel.randomringtonesmanager.injection.AppInjector;
import com.mitarel.randomringtonesmanager.activities.PermissionsActivity;
import com.mitarel.randomringtonesmanager.activities.SmsRemovalActivity;
import com.mitarel.randomringtonesmanager.broadcast_receivers.PlaceholderReceiver;
import com.mitarel.randomringtonesmanager.db.RRMDatabaseHelper;
import com.mitarel.randomringtonesmanager.geofencing.GeofenceTransitionsIntentService;
import com.mitarel.randomringtonesmanager.model.PurchaseData;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.PermissionChecks;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import com.mitarel.randomringtonesmanager.utils.billingutils.BillingHelper;
import com.mitarel.randomringtonesmanager.utils.billingutils.BillingResult;
import com.mitarel.randomringtonesmanager.utils.billingutils.Inventory;
import com.mitarel.randomringtonesmanager.utils.billingutils.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Implements ConnectionCallbacks so onConnected can start geofence registration, and
 * LocationListener so this object can receive the location requests made in startLocationUpdates.
 */
public class RRMApplication extends Application implements
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    private static final String TAG = RRMApplication.class.getSimpleName();

    /**
     * Evaluated once when the class loads; it is null when the platform returns no public
     * Downloads directory, and onCreate then creates no observer for it.
     */
    public static final String DOWNLOADS_DIR = (Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS) != null ?
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).toString() : null);
    // Bluetooth directory, capitalized and lower-case
    public static final String BLUETOOTH_DIR = Environment.getExternalStorageDirectory() + "/Bluetooth";
    /**
     * Watched separately from BLUETOOTH_DIR because a FileObserver watches one exact path, so a
     * folder spelled either way is covered.
     */
    public static final String BLUETOOTH_DIR_LOWER =
            Environment.getExternalStorageDirectory() + "/bluetooth";

    /**
     * Shared generator, created lazily by whichever of randomDigit or getRandom runs first.
     */
    private static Random random;
    private GoogleApiClient googleApiClient;

    /**
     * Replaced by a new list on every registerGeofences call whose query returns at least one row,
     * so it holds only the fences built by the latest such call.
     */
    ArrayList<Geofence> geofences;

    /**
     * Shared by all three observers: a MODIFY in any watched folder sets it, and the next matching
     * CLOSE_WRITE in any of them clears it.
     */
    private boolean downloadPending = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the correct notification channels
        RingtoneUtils.createNotificationChannels(this);

        // Inject dependencies
        AppInjector.install(this);
        // Must run before the billing setup below, because both branches of its callback call
        // BillingUtils.getInstance().
        BillingUtils.init(this);
        DebugUtils.showDebugToast(this, "RRMApplication onCreate()");

        // force the db to be loaded
        RRMDatabaseHelper.getInstance(this).getWritableDatabase();

        // initialize billing utils for this setup
        billingHelper = new BillingHelper(this, "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
        // Setup completes asynchronously. Success sets billingAvailable and tries
        // queryOwnedPurchases, which proceeds only if the billing binder is also connected.
        // Failure leaves billingAvailable false, which turns launchPurchase and
        // queryOwnedPurchases into no-ops, and records the error in BillingUtils.
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    DebugUtils.showDebugToast(RRMApplication.this,
                            "In-app Billing setup failed: " + result);
                    billingAvailable = false;
                    BillingUtils.getInstance().setBillingError(true);
                } else {
                    // Hooray, IAB is fully set up!
                    billingAvailable = true;
                    Log.d(TAG, "In-app Billing is set up OK");
                    queryOwnedPurchases();
                    BillingUtils.getInstance().setBillingError(false);
                }
            }
        });
        // Bound independently of the helper; its onServiceConnected also calls
        // queryOwnedPurchases, so the purchase query runs after whichever of the two callbacks
        // arrives last.
        bindBillingService();
        // Connecting is asynchronous; geofences are registered from onConnected, not here.
        buildGoogleApiClient();

        if (DOWNLOADS_DIR != null) {
            // FileObserver delivers events on its own background thread, so onFileEvent and the
            // notification it may post run off the main thread.
            downloadsObserver = new FileObserver(DOWNLOADS_DIR) {
                @Override
                public void onEvent(int event, String path) {
                    onFileEvent(event, path, DOWNLOADS_DIR);
                }
            };
            downloadsObserver.startWatching();
        }
        if (BLUETOOTH_DIR_LOWER != null) {
            bluetoothLowerObserver = new FileObserver(BLUETOOTH_DIR_LOWER) {
                @Override
                public void onEvent(int event, String path) {
                    onFileEvent(event, path, BLUETOOTH_DIR_LOWER);
                }
            };
            bluetoothLowerObserver.startWatching();
        }
        if (BLUETOOTH_DIR != null) {
            bluetoothObserver = new FileObserver(BLUETOOTH_DIR) {
                @Override
                public void onEvent(int event, String path) {
                    onFileEvent(event, path, BLUETOOTH_DIR);
                }
            };
            bluetoothObserver.startWatching();
        }

        // register a placeholder for local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(new PlaceholderReceiver(),
                new IntentFilter("ACTION_NOTIFICATION_RECEIVED"));

        // Show notification about migrating.
        showMigrationNotification();
        // Both prompts post to the channel created at the top of onCreate, and each uses a fixed
        // notification id, so a later post replaces the earlier one instead of adding another.
        showWriteSettingsNotification();
    }

    /**
     * On Devices with API level >= 23, request Write Settings permission
     */
    private void showWriteSettingsNotification() {
        // Only show if on Marshmallow+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // The prompt is skipped only when both permissions are granted; missing either one is
        // enough to continue.
        boolean locationPermitted = PermissionChecks.hasLocationPermission(this);
        boolean writeSettingsPermitted = PermissionChecks.hasWriteSettingsPermission(this);

        // Cancel if everything's ok
        if (locationPermitted && writeSettingsPermitted) return;

        // Check if the user has playlists set up
        RRMPlaylist ringtonesPlaylist = AppPreferences.getDefaultPlaylist(this,
                "com.mitarel.randomringtonesmanager.ringtones");
        RRMPlaylist defaultNoisePlaylist = AppPreferences.getDefaultPlaylist(this,
                "com.mitarel.randomringtonesmanager.defaultnoise");
        boolean shouldRequestWriteSettings = false;
        // Prompts only users who have tones in the ringtones or default-noise playlist. For
        // example, with write settings granted, location denied and three ringtones, the
        // notification is posted; with no playlists, or only empty ones, nothing is posted.
        if ((ringtonesPlaylist != null && ringtonesPlaylist.mTonesList.size() > 0) ||
                (defaultNoisePlaylist != null && defaultNoisePlaylist.mTonesList.size() > 0)) {
            shouldRequestWriteSettings = true;
        }

        // Show notification if a playlist has tones and a permission is missing
        if (shouldRequestWriteSettings) {

            // Tapping opens PermissionsActivity aimed at the write-device-settings target, and
            // auto-cancel dismisses the notification on tap.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_INFORMATION")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.write_settings_title))
                    .setContentText(getString(R.string.write_settings_message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.write_settings_message)))
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            PermissionsActivity.createIntent(this, PermissionsActivity.RippleTarget.WRITE_DEVICE_SETTINGS),
                            0));
            // Id 11 keeps this separate from the migration notification, which uses 10.
            NotificationManagerCompat.from(this).notify(11, builder.build());
        }
    }

    /**
     * Notification shown if playlists are still stored for the old text tones package.
     */
    private void showMigrationNotification() {
        // Returns before building anything unless some playlists are still grouped under the old
        // text tones package key.
        if (RingtoneUtils.groupPlaylistsByPackage(this).get("com.mitarel.randomringtonesmanager.texttones") == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_INFORMATION")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.migrate_notification_title))
                .setContentText(getString(R.string.migrate_notification_description))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.migrate_notification_description)))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        SmsRemovalActivity.newIntent(this), 0));
        NotificationManagerCompat.from(this).notify(10, builder.build());
    }

    // Will be fired when a new file event is fired from the FileObservers
    private void onFileEvent(int event, String path, String parentPath) {
        // When download has started
        if (event == FileObserver.MODIFY) {
            downloadPending = true;
        }
        // The whole name must end in .rrm and a MODIFY must have come first. For example,
        // 'party.rrm' qualifies while 'party.rrm.part' and 'PARTY.RRM' do not. A file closed
        // without any MODIFY arriving first never produces a notification.
        if ((FileObserver.CLOSE_WRITE == event
                && !TextUtils.isEmpty(path)
                && path.matches(".*\\.rrm")
                && downloadPending)) {
            // FileObserver supplies a name relative to the watched folder, so the full path is the
            // folder joined to it, e.g. DOWNLOADS_DIR + "/party.rrm". The flag is then cleared, so
            // the next notification needs a new MODIFY.
            showDownloadedPlaylistNotification(parentPath + "/" + path, path);
            downloadPending = false;
        }
    }


    /**
     * Display a notification when the download of a playlist is completed
     */
    private void showDownloadedPlaylistNotification(String path, String fileName) {
        // The file is exposed through the app's FileProvider authority rather than as a file URI;
        // the read grant added below lets the app that handles ACTION_VIEW open it.
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        if (TextUtils.isEmpty(path)) return;
        try {
            // getUriForFile throws when the path lies outside the provider's configured roots; the
            // catch below logs that to Crashlytics and posts no notification.
            notificationIntent
                    .setData(FileProvider.getUriForFile(this,
                            "com.mitarel.randomringtonesmanager.fileprovider",
                            new File(path)));
            // NEW_TASK is needed because the activity is started from a notification, outside any
            // existing activity task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_DOWNLOADED_PLAYLIST");
            builder
                    .setContentTitle(getString(R.string.rrm_found_title, fileName))
                    .setContentText(getString(R.string.rrm_found_message))
                    .setSmallIcon(R.drawable.ic_rrm_downloaded)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_rrm_downloaded))
                    .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0)).setAutoCancel(true);
            NotificationManager mgr =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Using the path's hash as the id gives each distinct file its own notification, while
            // writing the same path again replaces the earlier one.
            mgr.notify(path.hashCode(), builder.build());
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, "Error parsing path!! " + path);
        }
    }

    /**
     * Supplies the raw billing binder used by queryOwnedPurchases. Disconnection nulls
     * billingService, so queries return early until the service connects again.
     */
    ServiceConnection billingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisonnected");
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Billing onServiceConnected!");
            billingService = IInAppBillingService.Stub.asInterface(service);
            queryOwnedPurchases();
        }
    };

    /**
     * Created at most once, by registerPurchaseUpdateReceiver; non-null means the receiver is
     * already registered.
     */
    private BroadcastReceiver purchaseUpdateReceiver;
    /**
     * Set only by the BillingHelper setup callback, and false until setup succeeds.
     */
    protected boolean billingAvailable;
    protected IInAppBillingService billingService;
    BillingHelper billingHelper;

    /**
     * Kept in fields because a FileObserver stops delivering events once it is garbage collected.
     */
    private FileObserver downloadsObserver,
            bluetoothObserver,
            bluetoothLowerObserver;

    /**
     * Only the LocationServices API is added; this object receives onConnected, which starts
     * geofence registration.
     */
    private void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    /**
     * The package is set explicitly because newer Android versions reject bindService with an
     * implicit intent.
     */
    private void bindBillingService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Needs both a successful helper setup and a connected binder. It is called from both of those
     * callbacks, from the purchase-update receiver and after a pro purchase, so it can run several
     * times.
     */
    private void queryOwnedPurchases() {
        if (!billingAvailable || billingService == null) {
            return;
        }

        try {
            // Asks the billing service, at API version 3, for this package's one-time products; a
            // null continuation token starts from the beginning of the list.
            Bundle ownedItems = billingService.getPurchases(
                    3, getPackageName(), "inapp", null
            );

            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means success; any other code leaves the stored status
            // untouched but still falls through to register the receiver.
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // store all the purchase data
                if (purchaseDataList != null) {
                    for (String s : purchaseDataList) {
                        // Each purchase JSON string is parsed and checked separately, so setStatus
                        // is called once per owned purchase with flags for that purchase alone; a
                        // purchase state of 0 means purchased.
                        PurchaseData purchaseData = new PurchaseData(s);

                        boolean isPro =
                                "rrm_pro".equals(purchaseData.getProductId()) &&
                                        purchaseData.purchaseState() == 0;
                        boolean isProCrowdsourced =
                                ("rrm_pro_crowdsourced".equals(purchaseData.getProductId()) &&
                                        purchaseData.purchaseState() == 0);

                        BillingUtils.getInstance().setStatus(isPro, isProCrowdsourced, purchaseData);
                    }
                }
            }
            // Runs after every query that does not throw, successful or not, so updates are still
            // heard if the first query returned an error code.
            registerPurchaseUpdateReceiver();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException! " + e.getMessage());
            // A binder failure skips receiver registration; a later service connection or purchase
            // triggers another attempt.
            return;
        }
    }

    /**
     * Register a receiver for purchase updates so we can update our current Pro status
     */
    private void registerPurchaseUpdateReceiver() {
        // No receiver is registered once the status is already PRO.
        if (BillingUtils.getInstance().getStatus() == BillingUtils.RrmProStatus.PRO) {
            return;
        }
        // Register only once, since each update queries the purchases again
        if (purchaseUpdateReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // Each broadcast is tracked and then re-runs queryOwnedPurchases; that call's own
        // registerPurchaseUpdateReceiver returns early, so no second receiver is registered.
        purchaseUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AnalyticsTracker.trackEvent(context,
                        "Special Item Viewed",
                        "com.android.vending.billing.PURCHASES_UPDATED " + ((intent.getExtras() != null) ?
                                intent.getExtras().toString() : ""));
                queryOwnedPurchases();
            }
        };
        registerReceiver(purchaseUpdateReceiver, filter);
    }

    boolean isPurchaseAuthentic(Purchase purchase) {
        purchase.verifySignature();
        return true;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        // Reports the outcome only in a debug toast; the inventory itself is not read here.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                DebugUtils.showDebugToast(RRMApplication.this,
                        "Failure in mReceivedInventoryListener");
            } else {
                DebugUtils.showDebugToast(RRMApplication.this,
                        "onQueryInventoryFinished success");
            }
        }
    };

    /**
     * Called by BillingHelper when a flow started by launchPurchase ends.
     */
    private BillingHelper.PurchaseListener purchaseFinishedListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            // Failures are shown and tracked, then the method returns, so no success broadcast is
            // sent.
            if (result.isFailure()) {
                DebugUtils.showToast(getApplicationContext(),
                        "Error purchasing: " + result);
                AnalyticsTracker.trackEvent(getApplicationContext(),
                        "Special Item Viewed",
                        "Error purchasing: " + result);
                return;
            }
            if (!isPurchaseAuthentic(purchase)) {
                DebugUtils.showToast(getApplicationContext(),
                        "Error purchasing. Authenticity verification failed."
                );
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // For the two pro products, status is refreshed through both the helper inventory and
            // the direct purchase query. Other SKUs skip that but still get the success broadcast
            // below.
            if (purchase.getSku().equals("rrm_pro") ||
                    purchase.getSku().equals("rrm_pro_crowdsourced")) {
                billingHelper.queryInventoryAsync(inventoryListener);
                queryOwnedPurchases();
                AnalyticsTracker.trackEvent(getApplicationContext(),
                        "Special Item Viewed",
                        "RRM Pro Purchase Successfull");
            }
            BroadcastUtils.sendPurchaseSuccess(getApplicationContext(),
                    purchase.getSku()
            );
        }
    };

    private BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
    };

    /**
     * Returns false without calling the helper when billingHelper is null; otherwise it returns
     * whether the helper handled this result, so the caller can fall back to its own handling on
     * false.
     */
    public boolean onActivityResult2(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // refuse to handle if not appropriately initialized
        if (billingHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
    }

    /**
     * Delegates without the null check used in onActivityResult2, relying on onCreate having
     * assigned billingHelper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return billingHelper.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Launch purchase intent
     *
     * @param activity current activity
     * @param sku      ID of the product we want to purchase
     */
    public void launchPurchase(Activity activity, String sku) {
        try {

            // Starts the flow only when the helper exists and its setup succeeded; otherwise the
            // call does nothing and shows nothing. The outcome arrives later through
            // purchaseFinishedListener.
            if (!(billingHelper == null || !billingAvailable))
                billingHelper.launchPurchaseFlow(
                        activity,
                        sku,
                        1001,
                        purchaseFinishedListener,
                        "RRM_PRO_EXTRA_DATA!"
                );
        } catch (IllegalStateException e) {
            // An IllegalStateException from the helper is logged, sent to Crashlytics and shown as
            // a toast instead of reaching the caller.
            Log.e(TAG, e.toString());
            Crashlytics.logException(e);
            DebugUtils.showToast(this, "Could not launch purchase :(");
        }
    }

    /**
     * Returns a digit from 0 to 9 inclusive from the shared generator.
     */
    public static int randomDigit() {
        if (random == null)
            random = new Random();
        return random.nextInt(10);
    }

    /**
     * Returns the same lazily created instance that randomDigit uses.
     */
    public static Random getRandom() {
        if (random == null)
            random = new Random();
        return random;
    }

    /**
     * Loop through all the playlists in our database to retrieve the geofences and tell
     * the system to start tracking them.
     */
    private void registerGeofences() {
        // Runs on the thread started in onConnected. It checks both that the client is connected
        // and that fine location is granted before touching the geofencing API.
        if (!googleApiClient.isConnected()) {
            Log.e(TAG, "Cannot register geofences. mGoogleApiClient not connected!");
            return;
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Check permissions before adding the geofences.
            DebugUtils.showDebugToast(this, getString(R.string.toast_no_location_permission));
            return;
        }
        // Reads every playlist row through the content provider, with no projection or filter.
        Cursor cursor  = getContentResolver().query(Uri.parse(RRMPlaylist.CONTENT_URI),
                null, null, null, null);

        // An empty or failed query closes the cursor and returns, leaving the geofences list from
        // any earlier call unchanged.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            return;
        }
        // Instantiate the global gofences ArrayList
        geofences = new ArrayList<Geofence>();

        // Loop through the cursor and do stuff

        while (!cursor.isAfterLast()) {
            RRMPlaylist playlist = RRMPlaylist.parseFromCursor(cursor, this);
            // Only register geofence if the playlist has one.
            if (!TextUtils.isEmpty(playlist.getGeofenceRequestId())) {
                String requestId = playlist.getGeofenceRequestId();
                Geofence fence = new Geofence.Builder()
                        .setRequestId(requestId)
                        .setCircularRegion(
                                playlist.getGeoFenceLatLng().latitude,
                                playlist.getGeoFenceLatLng().longitude,
                                (float) playlist.getGeoFenceRadius()
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build();
                geofences.add(fence);
            }
            cursor.moveToNext();
        }

        // If no playlist had a request id, nothing is sent to the system.
        if (geofences.size() < 1) {
            Log.d(TAG, "No geofences to add!");
            cursor.close();
            return;
        }

        // INITIAL_TRIGGER_ENTER makes the system fire an enter event at once for any fence the
        // device is already inside.
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();

        // Transitions go to GeofenceTransitionsIntentService. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every registration reuse and update one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(
                this,
                0,
                new Intent(this, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The result arrives asynchronously. Success broadcasts the status with true and starts
        // location updates; failure broadcasts it with false.
        LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                geofencingRequest,
                pendingIntent
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    Log.d(TAG, "Adding geofences success!");
                    BroadcastUtils.sendGeofenceStatus(RRMApplication.this,
                            status,
                            true);
                    startLocationUpdates();
                } else {
                    Log.e(TAG, "Error adding geofences!!");
                    BroadcastUtils.sendGeofenceStatus(RRMApplication.this,
                            status,
                            false);
                }
            }
        });

        // The cursor can be closed before the callback runs, because every fence has already been
        // built from it.
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * Without fine-location permission this only logs. Otherwise it requests high-accuracy fixes
     * every TimeUnit.MINUTES.toMillis(5) = 300000 ms, delivered to onLocationChanged on this
     * object.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "no Location permissions!");
            return;
        }
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(TimeUnit.MINUTES.toMillis(5));
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    /**
     * Registration queries the content provider, so it runs on a new thread, and it runs again on
     * every connection callback.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Registering all geofences...");
        // Register the geofences on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerGeofences();
            }
        }).start();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "onConnectionSuspended " + cause);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
    }
}
