/*
 * Screen that shows one of two views depending on whether the phone state permission is granted.
 * It fills the shared base layout, picks the granted or denied view, and in the denied state
 * offers a button that requests the permission; the result makes it check the permission again and
 * switch views. It shows the back arrow and no ads.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.utils.PermissionChecks;

public class CrowdsourcedDeprecationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both groups are inflated from the same layout, and showViewState keeps exactly one visible.
     */
    private ViewGroup grantedView, deniedView;
    /**
     * Stays null until the denied state has been shown, so onClick can only match it after that.
     */
    private Button grantButton;

    private enum ViewType {
        PERMISSION_GRANTED,
        PERMISSION_DENIED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup contentContainer = getContentContainer();
        // Relies on hasBaseLayout() returning true so the base class has already created the
        // container.
        LayoutInflater.from(this).inflate(R.layout.layout_crowdsourceddeprecation_activity, contentContainer, true);
        grantedView = (ViewGroup) findViewById(R.id.granted_viewgroup);
        deniedView = (ViewGroup) findViewById(R.id.denied_viewgroup);

        updatePermissionState();
    }

    private void updatePermissionState() {
        boolean granted = PermissionChecks.hasPhoneStatePermission(this);
        showViewState(granted ? ViewType.PERMISSION_GRANTED : ViewType.PERMISSION_DENIED);
    }

    private void showViewState(ViewType viewType) {
        switch (viewType) {
            case PERMISSION_GRANTED: {
                grantedView.setVisibility(View.VISIBLE);
                deniedView.setVisibility(View.GONE);
                break;
            }
            case PERMISSION_DENIED: {
                grantedView.setVisibility(View.GONE);
                deniedView.setVisibility(View.VISIBLE);

                // The listener is attached each time the denied state is shown, and only then.
                grantButton = (Button) findViewById(R.id.grant_permission_button);
                grantButton.setOnClickListener(this);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == grantButton) {
            // Runtime permission requests only exist from Android M; on older versions the click
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 25);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 25 matches the request made in onClick, and only re-checks the permission,
            // without calling the base handler.
            case 25: {
                updatePermissionState();
                break;
            }
            default: {
                // Other codes go to BaseActivity, which handles request code 1.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected ActionBarType getActionBarType() {
        return ActionBarType.ARROW;
    }

    @Override
    protected boolean hasBaseLayout() {
        return true;
    }

    @Override
    protected View getAdView() {
        // Returning null leaves the activity without ads.
        return null;
    }
}
