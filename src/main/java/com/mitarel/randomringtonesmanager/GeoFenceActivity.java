/*
 * Lets the user place one circular enter geofence on a Google map for the playlist passed in the
 * launching intent, size it with a slider, optionally pick a volume level, and register it with
 * Play services location. Once location permission is granted, initViews wires the views, asks for
 * the map asynchronously, connects the API client and starts a loader over all playlists. The map,
 * the client connection, the first location fix and the loader can finish in any order. The
 * mapReady and hasLastLocation flags and the null checks let centering and drawing of other
 * playlists' circles run from whichever callback comes last. On a successful save the volume,
 * geofence and circle are handed to the playlist and the activity finishes.
 */
package com.mitarel.randomringtonesmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mitarel.randomringtonesmanager.activities.BaseActivity;
import com.mitarel.randomringtonesmanager.geofencing.GeofenceTransitionsIntentService;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist.VolumeSetting;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

import java.util.ArrayList;

/**
 * Acts as its own loader, API-client, location and map callback, so every asynchronous result
 * lands in the fields below.
 */
public class GeoFenceActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {
    private static final String TAG = "GeoFenceActivity";
    private ViewGroup mapContainer;
    /**
     * Its progress is turned into meters in the listener set up in initViews.
     */
    SeekBar radiusSeekBar;
    Button doneButton;
    private Vibrator vibrator;
    private RRMPlaylist playlist;
    boolean hasLocationPermission;
    private GoogleMap map;
    private GoogleApiClient apiClient;
    private Location lastLocation;
    /**
     * Both must be true before centerMapOnUser moves the camera; each is set by a different
     * callback.
     */
    private boolean hasLastLocation, mapReady;
    /**
     * The single user-drawn circle, null until the first map tap or an existing geofence is drawn;
     * saveGeofence reads its center.
     */
    private Circle geofenceCircle;
    /**
     * Meters; 50 is both the starting value and the floor used when the radius slider is at 0.
     */
    private double radius = 50.0;
    /**
     * Parallel to otherPlaylists: the circle at index i belongs to the playlist at index i.
     */
    private ArrayList<CircleOptions> otherCircles;
    private ArrayList<RRMPlaylist> otherPlaylists;
    /**
     * Replaced by the playlist's own setting in initViews, changed by the volume dialog, and
     * written back to the playlist only after a successful save.
     */
    private VolumeSetting volumeSetting = VolumeSetting.DEVICE_DEFAULT;
    /**
     * Kept as a field so the checkbox click handler can call it directly to refresh the icon and
     * setting.
     */
    private SeekBar.OnSeekBarChangeListener volumeListener;
    /** The volume slider's last beep; it is released before the next one and at destroy. */
    private ToneGenerator toneGenerator;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        populateOtherGeofences(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected AdView createAdView() {
        return null; //do not show ads
    }

    @Override
    protected BaseActivity.ActionBarType getActionBarType() {
        return BaseActivity.ActionBarType.ARROW;
    }

    @Override
    protected boolean hasBaseLayout() {
        return false;
    }

    @Override
    protected View getAdView() {
        return createAdView(); //null, no ads
    }

    /**
     * The extra key must match the one initViews reads, and the playlist travels as a Serializable
     * extra.
     */
    public static Intent createIntent(Context context, RRMPlaylist playlist) {
        Intent i = new Intent(context, GeoFenceActivity.class);
        i.putExtra("keyplaylist", playlist);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_geo_fence);
        // When checkPermission returns true the views are built now; otherwise initViews runs only
        // from onRequestPermissionsResult.
        if (checkPermission(
                true, Manifest.permission.ACCESS_FINE_LOCATION,
                2)) {
            hasLocationPermission = true;
            initViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry is checked; a denial or empty arrays close the activity, since
        // initViews must not run without location permission.
        if (permissions.length > 0 &&
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initViews();
        } else {
            finish();
        }
    }

    /**
     * Must have location permission before calling
     */
    private void initViews() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The intent must carry the playlist under the key createIntent uses; the next line
        // dereferences it.
        playlist = (RRMPlaylist) getIntent().getSerializableExtra("keyplaylist");
        volumeSetting = playlist.getVolumeSetting();
        mapContainer = (ViewGroup) findViewById(R.id.map);
        radiusSeekBar = (SeekBar) findViewById(R.id.geofence_seekbar);
        doneButton = (Button) findViewById(R.id.geofence_done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGeofence();
            }
        });

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 clamps to the 50 m floor; otherwise the radius scales linearly, e.g.
                // progress 1 gives 80.47 m and progress 50 gives 4023.36 m.
                if (progress == 0) {
                    radius = 50.0;
                } else {
                    radius = (progress / 100.0) * 8046.72;
                    Log.d(TAG, "mRadius is " + radius);
                }

                // Before any circle exists the new radius is only stored and used by the next
                // drawGeofence; redrawing passes false so dragging never moves the camera.
                if (geofenceCircle != null) {
                    drawGeofence(geofenceCircle.getCenter(), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //init map and api client
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Results arrive in onMapReady, onConnected and onLoadFinished respectively, in no fixed
        // order.
        mapFragment.getMapAsync(this);
        setupApiClient();

        // Id 0 is the only id onCreateLoader handles.
        getLoaderManager().initLoader(0, null, this);
        setTitle(getString(R.string.geofence_activity_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_geofence, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_geofencing_help:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.geofence_whatisgeofencing)
                        .setMessage(R.string.geofence_whatisgeofencing_message)
                        .setPositiveButton(R.string.neat, null)
                        .show();
                break;
            case R.id.menu_volume:
                // Volume control is a paid feature; the dialog's seekbar and checkbox edit
                // volumeSetting directly, and nothing is saved until Done on the main screen
                // succeeds.
                if (BillingUtils.getInstance().isPaid()) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View view = inflater.inflate(R.layout.geofence_volume_dialog, null);

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.volume_control)
                            .setMessage(getString(R.string.volume_control_message,
                                    getString(R.string.volume_control_usedefault)))
                            .setView(view)
                            .setPositiveButton(R.string.done, null)
                            .setCancelable(false)
                            .show();

                    final SeekBar seekBar = (SeekBar) view.findViewById(R.id.geofence_volume_dialog_seekbar);
                    final CheckedTextView volumeCheckBox = (CheckedTextView) view.findViewById(R.id.geofence_volume_checkedtextview);
                    // Checked means a custom volume; unchecked means the device default.
                    volumeCheckBox.setChecked(volumeSetting != VolumeSetting.DEVICE_DEFAULT);
                    final ImageView iv = (ImageView) view.findViewById(R.id.geofence_volume_dialog_image);

                    volumeCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A CheckedTextView used alone does not toggle on click, so the
                            // handler flips it itself.
                            volumeCheckBox.setChecked(!volumeCheckBox.isChecked());
                            if (volumeCheckBox.isChecked()) {
                                seekBar.setEnabled(true);
                                // Setting the same progress does not fire onProgressChanged, so
                                // the listener is called directly to rebuild volumeSetting and the
                                // icon from the current position. volumeListener is assigned
                                // further down, before any click can happen.
                                seekBar.setProgress(seekBar.getProgress());//trigger volume icon update
                                volumeListener.onProgressChanged(seekBar, seekBar.getProgress(), false);
                            } else {
                                // Unchecking resets to device default, locks the slider and shows
                                // a greyed icon instead of a band icon.
                                volumeSetting = VolumeSetting.DEVICE_DEFAULT;
                                seekBar.setEnabled(false);
                                seekBar.setProgress(RRMPlaylist.getIntFromVolumeSetting(volumeSetting));
                                updateVolumeIcon(iv);
                            }
                        }
                    });

                    final TextView tv = (TextView) view.findViewById(R.id.geofence_volume_icondescription);

                    //do not let user drag if using device default
                    seekBar.setEnabled(volumeSetting != VolumeSetting.DEVICE_DEFAULT);
                    // The slider starts at the integer form of the saved setting.
                    seekBar.setProgress(RRMPlaylist.getIntFromVolumeSetting(volumeSetting));

                    volumeListener = new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Negative values are folded into the silent and vibrate bands, so
                            // only non-negative progress reaches the band checks below.
                            if (progress == -1) {
                                progress = 0;
                            }
                            if (progress == -2) {
                                progress = 1;
                            }

                            // Bands: 0 is silent, 1 to 5 is vibrate, anything higher is a
                            // percentage; e.g. progress 40 stores getVolumeSetting(40) and shows
                            // 40 in the description.
                            if (progress == 0) {
                                iv.setImageDrawable(iv.getContext().
                                        getResources().getDrawable(
                                                R.drawable.ic_volume_off_black_48dp));
                                volumeSetting = VolumeSetting.SILENT;
                                tv.setText(R.string.dialog_geofence_silent);
                            } else if (progress <= 5) {
                                //anything from 1 to 5 will show vibration icon and turn on vibrate
                                iv.setImageDrawable(iv.getContext().
                                        getResources().getDrawable(
                                                R.drawable.ic_vibration_black_48dp));
                                // A 100 ms buzz gives feedback on each change inside the vibrate
                                // band, including refreshes from the checkbox.
                                vibrator.vibrate(100);
                                volumeSetting = VolumeSetting.VIBRATE;
                                tv.setText(R.string.dialog_geofence_vibrate);
                            } else {
                                iv.setImageDrawable(iv.getContext().
                                        getResources().getDrawable(
                                                R.drawable.ic_volume_up_black_48dp));
                                volumeSetting = RRMPlaylist.getVolumeSetting(progress);
                                tv.setText(getString(R.string.dialog_geofence_percentvolume,
                                        String.valueOf(progress)));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // play a tone
                            if (volumeSetting != VolumeSetting.SILENT &&
                                    volumeSetting != VolumeSetting.DEVICE_DEFAULT &&
                                    volumeSetting != VolumeSetting.VIBRATE) {
                                AudioManager audioManager = (AudioManager) seekBar.getContext().
                                        getSystemService(Context.AUDIO_SERVICE);
                                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                                int progressLevel = RRMPlaylist.getIntFromVolumeSetting(volumeSetting);
                                // The previous generator is released first so at most one is held.
                                if (toneGenerator != null) {
                                    toneGenerator.release();
                                }
                                // The setting's integer is passed as the tone volume, which
                                // ToneGenerator reads on its 0 to 100 scale.
                                toneGenerator = new ToneGenerator(AudioManager.STREAM_RING,
                                        progressLevel);
                                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                        }
                    };

                    seekBar.setOnSeekBarChangeListener(volumeListener);
                } else { //not paid
                    // Unpaid users see the upgrade dialog and volumeSetting stays unchanged.
                    BillingUtils.showProDialog(this, getString(R.string.volume_control_featurename_and_desc),
                            "Volume Control");
                }
                break;
            default:
                // Any other item, such as the up arrow, goes to the base class.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Wrapping and mutating give the icon its own state, so the grey tint does not spread to other
     * uses of the same drawable resource.
     */
    private void updateVolumeIcon(ImageView iv) {
        Drawable icon = getResources().getDrawable(R.drawable.ic_volume_up_black_48dp);
        Drawable wrappedDrawable = DrawableCompat.wrap(icon);
        Drawable mutableDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTint(mutableDrawable, getResources().getColor(R.color.gray_disabled_text));
        iv.setImageDrawable(mutableDrawable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects only a connected client, so destroying before permission was granted or
        // before the connection finished does nothing here.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    /**
     * Connecting is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
     */
    private void setupApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Can be null when no fix is cached; hasLastLocation then stays false until
        // onLocationChanged delivers one.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        // Asks for high-accuracy fixes every 10 s, at most every 5 s, but onLocationChanged stops
        // updates after the first one, so in practice this fetches one fresh fix.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

        if (lastLocation != null) {
            hasLastLocation = true;
        }

        // Does nothing if the map is not ready yet; onMapReady calls it again.
        centerMapOnUser();
    }

    /**
     * Moves the camera to the user at zoom 17. It does nothing until the map is ready and a
     * location came from onConnected or onLocationChanged.
     */
    private void centerMapOnUser() {
        if (mapReady && hasLastLocation) {
            map.setMyLocationEnabled(true);
            LatLng userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
            map.animateCamera(CameraUpdateFactory.zoomTo(17.0F));
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure text is shown over the map container; no retry is made.
        DebugUtils.showLongSnackbar(mapContainer, connectionResult.getErrorMessage());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapReady = true;
        map = googleMap;
        // Safe to enable here because the map is requested only from initViews, which runs after
        // permission is granted.
        map.setMyLocationEnabled(true);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                drawGeofence(latLng, false);
            }
        });

        map.getUiSettings().setZoomControlsEnabled(true);

        //check for existing geofence
        LatLng latLng = playlist.getGeoFenceLatLng();
        if (latLng != null) {
            // The saved radius must be in place before drawGeofence, which reads the radius field.
            radius = playlist.getGeoFenceRadius();
            drawGeofence(latLng, true);
        }

        //zoom to user location
        centerMapOnUser();

        //this may not have been called in populateOtherGeofences yet if map loaded first
        drawOtherGeofences();
    }

    /**
     * Replaces any earlier user circle so at most one is ever on the map, and uses the current
     * radius field. Callers run only once map is set.
     */
    private void drawGeofence(LatLng latLng, boolean animateCamera) {
        if (geofenceCircle != null) {
            geofenceCircle.remove();
        }

        CircleOptions circleOptions = new CircleOptions()
                .fillColor(getResources().getColor(R.color.selected_tab_color_orange_20))
                .radius(radius)
                .strokeColor(getResources().getColor(R.color.selected_tab_color_orange))
                .strokeWidth(1.0F)
                .center(latLng);
        geofenceCircle = map.addCircle(circleOptions);
        // Saving needs geofenceCircle, and this is where one first exists.
        doneButton.setEnabled(true); //allow user to save

        if (animateCamera) {
            zoomToBounds(latLng);
        }
    }

    /**
     * With a known user location the camera fits both points with 64 dp of padding; without one it
     * centers on the geofence at zoom 15.
     */
    private void zoomToBounds(LatLng geofenceLatLng) {
        if (map == null) {
            return;
        }

        //zoom to fit both places when available
        if (lastLocation != null) {
            //get user location
            LatLng userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            LatLngBounds bounds = LatLngBounds.builder()
                    .include(userLatLng)
                    .include(geofenceLatLng)
                    .build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    (int) RingtoneUtils.dipToPx(this, 64)));
        } else {
            //just zoom to fit the geofence
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(geofenceLatLng, 15.0F));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates stop after this first fix, so the camera is re-framed once instead of every few
        // seconds.
        lastLocation = location;
        hasLastLocation = true;
        centerMapOnUser();
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }

        // When a circle is already drawn, the view is widened to show both the user and the
        // geofence.
        if (geofenceCircle != null) {
            zoomToBounds(geofenceCircle.getCenter());
        }
    }

    /**
     * Uses the drawn circle's center and the current radius, so it relies on drawGeofence having
     * run; Done is enabled there.
     */
    private void saveGeofence() {

        //generate new id
        String requestId = playlist.generateGeofenceRequestId();

        // An enter-only geofence that never expires; with INITIAL_TRIGGER_ENTER, registering while
        // already inside fires an enter at once.
        final Geofence geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(geofenceCircle.getCenter().latitude,
                        geofenceCircle.getCenter().longitude, (float) radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();

        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();

        // Create the PendingIntent to launch IntentService when crossing geofence
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The last argument makes it indeterminate; it stays up until the result callback
        // dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.geofence_adding_title),
                getString(R.string.geofence_adding_message),
                true);
        progressDialog.show();

        LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        progressDialog.dismiss();

                        // Only on success is the volume applied and the playlist updated; on
                        // failure the activity stays open with the status code shown, so the user
                        // can try again.
                        if (status.isSuccess()) {
                            Log.d(TAG, "Adding geofence success!");
                            playlist.setVolume(volumeSetting);
                            playlist.modifyPlaylist(GeoFenceActivity.this, geofence, geofenceCircle);
                            DebugUtils.showToast(GeoFenceActivity.this, getString(R.string.geofence_successfully_added));
                            AnalyticsTracker.trackEvent(GeoFenceActivity.this, "Special Item Viewed", "Geofence Added");
                            finish();
                        } else {
                            DebugUtils.showLongSnackbar(mapContainer,
                                    getString(R.string.geofence_failed_to_add) +
                                            ". Status Code: " + status.getStatusCode());
                            AnalyticsTracker.trackError(GeoFenceActivity.this, "GeoFenceActivity",
                                    "Failed to add geofence. Status Code: " + status.getStatusCode());
                        }
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Queries every playlist row with no projection, selection or sort order; any id
                // other than 0 gets no loader.
                return new CursorLoader(this, Uri.parse(RRMPlaylist.CONTENT_URI), null, null, null, null);
            default:
                return null;
        }
    }

    /**
     * Rebuilds both parallel lists from the cursor, skipping this playlist and any without a
     * geofence. An empty or null cursor leaves earlier lists as they were. The cursor stays open:
     * the loader owns it and may deliver it again, e.g. after a rotation.
     */
    public void populateOtherGeofences(Loader<Cursor> loader, Cursor cursor) {
        //Iterate through cursor data
        if (cursor != null && cursor.moveToFirst()) {
            otherCircles = new ArrayList<>();
            otherPlaylists = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                RRMPlaylist comparisonPlaylist = RRMPlaylist.parseFromCursor(cursor, this);
                LatLng geofenceLatLng = comparisonPlaylist.getGeoFenceLatLng();
                double geofenceRadius = comparisonPlaylist.getGeoFenceRadius();

                //make sure we are not comparing with the same playlist and a geofence is set
                if (comparisonPlaylist.equals(playlist) || geofenceLatLng == null) {
                    cursor.moveToNext();
                    continue;
                } else { //at this point, we know geofencing is used
                    if (comparisonPlaylist.getGeoFenceLatLng() != null) {
                        CircleOptions circleOption = new CircleOptions().fillColor(
                                getResources().getColor(R.color.geofence_other_green_fill))
                                .radius(geofenceRadius)
                                .strokeColor(getResources().getColor(R.color.geofence_other_green_stroke))
                                .strokeWidth(1.0F)
                                .center(geofenceLatLng);
                        otherCircles.add(circleOption);
                        otherPlaylists.add(comparisonPlaylist);
                    }
                    cursor.moveToNext();
                }
            }

            // If the map is not ready yet, onMapReady draws these lists later.
            if (map != null) {
                //map already loaded, may not have called drawOtherGeofences yet
                drawOtherGeofences();
            }
        }
    }

    /**
     * Does nothing until both the loader's lists and the map exist; whichever arrives second
     * triggers the drawing.
     */
    private void drawOtherGeofences() {
        //other playlist geofences, now populate map
        if (otherCircles != null && otherCircles.size() > 0 && map != null) {
            for (int i = 0; i < otherCircles.size(); i++) {
                CircleOptions circleOptions = otherCircles.get(i);
                // Same index as the circle, since both lists were filled together.
                RRMPlaylist comparisonPlaylist = otherPlaylists.get(i);
                //draw on map
                Circle circle = map.addCircle(circleOptions);

                //set marker
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_white_36dp))
                        .position(circle.getCenter())
                        .title(comparisonPlaylist.name)
                        .snippet(getString(R.string.geofence_marker_snippet,
                                comparisonPlaylist.getToneTypeString(this))));
            }

            // The tip appears only when at least one other playlist's geofence was drawn.
            DebugUtils.showLongSnackbar(mapContainer, getString(R.string.geofence_green_geofence_tip));
        }
    }
}
