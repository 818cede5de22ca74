/*
 * Builds the permissions page from a layout and reads each permission's current state into its
 * row. It also wires every row's click to a request or settings screen on the callback interface.
 * The constructor inflates the page and tells the listener the page is ready.
 * refreshPermissionStates must run before the rows show real states, titles or click handling. The
 * two query methods only read the flags the rows hold from the last refresh, so they do not check
 * the system again.
 */
package com.mitarel.randomringtonesmanager.newfeatures;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.PermissionsActivity;
import com.mitarel.randomringtonesmanager.utils.PermissionChecks;
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService;

import java.util.ArrayList;

public class PermissionsPageView {
    private final View rootView;
    private final PermissionsCallbacks listener;
    private final PermissionItemView writeSettingsPermission;
    private final PermissionItemView phoneStatePermission;
    private final PermissionItemView storagePermission;
    private final PermissionItemView notificationPermission;
    private final PermissionItemView smsPhonePermission;
    private final PermissionItemView locationPermission;
    /**
     * May be null; refreshPermissionStates then skips the highlight step.
     */
    private final PermissionsActivity.RippleTarget[] rippleTargets;

    public View getView() {
        return rootView;
    }

    /**
     * Collects all six row flags, including the write-settings row even when it is hidden, and
     * returns true on the first one that is set. For example, if only location is granted, five
     * false values and one true give true.
     */
    public boolean hasAnyPermissionGranted() {
        ArrayList<Boolean> permissionStates = new ArrayList<>();

        permissionStates.add(writeSettingsPermission.getPermissionState());
        permissionStates.add(phoneStatePermission.getPermissionState());
        permissionStates.add(storagePermission.getPermissionState());
        permissionStates.add(notificationPermission.getPermissionState());
        permissionStates.add(smsPhonePermission.getPermissionState());
        permissionStates.add(locationPermission.getPermissionState());

        for (boolean state : permissionStates)
            if (state) return true;

        return false;
    }

    /**
     * Every one of the six rows must report granted. The && chain stops at the first false one.
     */
    public boolean areAllPermissionsGranted() {
        return
                phoneStatePermission.getPermissionState() &&
                        writeSettingsPermission.getPermissionState() &&
                        storagePermission.getPermissionState() &&
                        notificationPermission.getPermissionState() &&
                        smsPhonePermission.getPermissionState() &&
                        locationPermission.getPermissionState();
    }

    public PermissionsPageView(PermissionsCallbacks listener, Context context, ViewGroup parent, PermissionsActivity.RippleTarget[] rippleTargets) {
        this.listener = listener;

        // Inflated with attachToRoot false, so the caller has to add getView() to a parent itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_runtimepermissions, parent, false);
        phoneStatePermission = rootView.findViewById(R.id.permission_phone_state);
        writeSettingsPermission = rootView.findViewById(R.id.permission_write_settings);
        storagePermission = rootView.findViewById(R.id.permission_storage);
        notificationPermission = rootView.findViewById(R.id.permission_read_notifications);
        smsPhonePermission = rootView.findViewById(R.id.permission_sms_phone);
        locationPermission = rootView.findViewById(R.id.permission_location);

        // The listener is told before any state is read, so until refreshPermissionStates runs
        // every row still reports false.
        this.listener.onFeatureReady(this);
        this.rippleTargets = rippleTargets;
    }

    /**
     * Re-reads every permission through the listener's activity. Each call sets the title and
     * description again and replaces each row's click listener, so calling it repeatedly is
     * harmless and brings the flags up to date.
     */
    public void refreshPermissionStates() {
        boolean writeSettingsPermissionGiven = PermissionChecks.canWriteSettings(listener.getActivity());

        // WriteSettings
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            writeSettingsPermission.setVisibility(View.GONE);
        } else {
            writeSettingsPermission.setTitle(R.string.item_permission_write_settings_title);
            writeSettingsPermission.setDescription(R.string.item_permission_write_settings_message);
            writeSettingsPermission.setPermissionState(writeSettingsPermissionGiven);

            // Clicks go to the listener, which chooses how to open the settings screen. This page
            // never changes state itself.
            writeSettingsPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.openWriteSettings();
                }
            });
        }

        // Phone State
        boolean phoneStatePermissionState = ContextCompat.checkSelfPermission(listener.getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        phoneStatePermission.setTitle(R.string.item_permission_phonestate_title);
        phoneStatePermission.setDescription(R.string.item_permission_phonestate_description);
        phoneStatePermission.setPermissionState(phoneStatePermissionState);
        phoneStatePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.requestPhoneStatePermission();
            }
        });

        // Storage
        boolean storagePermissionGranted = ContextCompat.checkSelfPermission(listener.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        storagePermission.setTitle(R.string.item_permission_storage_title);
        storagePermission.setDescription(R.string.item_permission_storage_description);
        storagePermission.setPermissionState(storagePermissionGranted);
        storagePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.requestStoragePermission();
            }
        });

        // NotificationReadAccess
        RRMNotificationListenerService.NotificationAccessEnabledEnum notificationAccessState = RRMNotificationListenerService.Companion.getAccessState(listener.getActivity());
        notificationPermission.setTitle(R.string.item_permission_readnotifications_title);
        notificationPermission.setDescription(R.string.item_permission_readnotifications_description);
        // Any value other than NOT_ALLOWED counts as granted.
        notificationPermission.setPermissionState(notificationAccessState != RRMNotificationListenerService.NotificationAccessEnabledEnum.NOT_ALLOWED);
        notificationPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openNotificationAccessSettings();
            }
        });

        // SmsPhone
        boolean smsPhonePermissionGranted = ContextCompat.checkSelfPermission(listener.getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        smsPhonePermission.setTitle(R.string.item_permission_smsphone_title);
        smsPhonePermission.setDescription(R.string.item_permission_smsphone_description);
        smsPhonePermission.setPermissionState(smsPhonePermissionGranted);
        smsPhonePermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.requestPhoneStatePermissionArray();
            }
        });

        // Location
        boolean locationPermissionGranted = ContextCompat.checkSelfPermission(listener.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        locationPermission.setTitle(R.string.item_permission_location_title);
        locationPermission.setDescription(R.string.item_permission_location_description);
        locationPermission.setPermissionState(locationPermissionGranted);
        locationPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.requestLocationPermission();
            }
        });


        // setup animation targets
        if (rippleTargets != null) {
            for (PermissionsActivity.RippleTarget rippleTarget : rippleTargets) {
                switch (rippleTarget) {
                    case LOCATION_PERMISSIONS:
                        locationPermission.getBackground().setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                        break;
                    case PHONE_STATE:
                        phoneStatePermission.getBackground().setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                        break;
                    case READ_NOTIFICATIONS:
                        notificationPermission.getBackground().setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                        break;
                    case STORAGE:
                        storagePermission.getBackground().setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                        break;
                    case WRITE_DEVICE_SETTINGS:
                        writeSettingsPermission.getBackground().setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                        break;
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity. getActivity supplies the context for every permission
     * check in refreshPermissionStates, so it must return a live activity whenever a refresh runs.
     */
    public interface PermissionsCallbacks {
        void requestPhoneStatePermission();

        void openWriteSettings();

        void openNotificationAccessSettings();

        void requestLocationPermission();

        void requestPhoneStatePermissionArray();

        void requestStoragePermission();

        void onFeatureReady(PermissionsPageView permissionsPageView);

        Activity getActivity();
    }
}
