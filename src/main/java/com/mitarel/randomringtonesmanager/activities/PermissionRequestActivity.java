package com.mitarel.randomringtonesmanager.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.mitarel.randomringtonesmanager.newfeatures.PermissionsPageView;

import java.lang.ref.WeakReference;

/**
 * Serves permission requests from the page view, and refreshes that view after resume and after
 * each permission result.
 */
public abstract class PermissionRequestActivity extends BaseActivity implements PermissionsPageView.PermissionsCallbacks {

    /**
     * Weak so the activity never keeps the page view alive. It stays null until onFeatureReady,
     * and get() may return null later.
     */
    protected WeakReference<PermissionsPageView> featureRef;

    /**
     * Refresh the permission states of the attached page view when returning to the screen
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Permission or settings changes the user made outside the app show up on return.
        refreshPageView();
    }

    @Override
    public void onFeatureReady(PermissionsPageView pageView) {
        setFeatureRef(pageView);
    }

    /**
     * Requests the ACCESS_FINE_LOCATION permission for this application
     */
    @Override
    public void requestLocationPermission() {
        // Request codes are storage 1, location 2 and phone state 3; the array form below reuses
        // 3.
        checkPermission(true, Manifest.permission.ACCESS_FINE_LOCATION, 2);
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission for this application
     */
    @Override
    public void requestStoragePermission() {
        checkPermission(true, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
    }

    /**
     * Requests the READ_PHONE_STATE permission for this application
     */
    @Override
    public void requestPhoneStatePermission() {
        checkPermission(true, Manifest.permission.READ_PHONE_STATE, 3);
    }

    /**
     * Opens the Android settings page to let the user manage notification access
     */
    @Override
    public void openNotificationAccessSettings() {
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    /**
     * Requests the READ_PHONE_STATE permission for this application, passed as a permission array
     */
    @Override
    public void requestPhoneStatePermissionArray() {
        checkPermissions(true, new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
    }

    /**
     * Open system settings to alter WRITE_SETTINGS
     */
    @Override
    public void openWriteSettings() {
        // ACTION_MANAGE_WRITE_SETTINGS exists only from API 23, so older devices get no screen
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens the page for this app only.
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    protected void setFeatureRef(PermissionsPageView pageView) {
        featureRef = new WeakReference<>(pageView);
    }

    /**
     * Refreshes the permission states of the attached page view, if it is still available
     */
    private void refreshPageView() {
        PermissionsPageView pageView = featureRef != null ? featureRef.get() : null;
        if (pageView != null) {
            pageView.refreshPermissionStates();
        }
    }

    /**
     * Refresh the permission states once a permission request returns
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, so the view reflects the grant or denial just returned.
        refreshPageView();
    }

    @Override
    public Activity getActivity() {
        // Lets the page view reach the hosting activity through the callbacks interface.
        return this;
    }
}
