/*
 * Screen that lists the app's permissions through PermissionsPageView inside the shared base
 * layout. Callers build its intent with createIntent, optionally naming RippleTarget entries that
 * are passed to the page view. The page's permission states are refreshed before its view is added
 * and the title is set.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.newfeatures.PermissionsPageView;

public class PermissionsActivity extends PermissionRequestActivity {

    public enum RippleTarget {
        WRITE_DEVICE_SETTINGS,
        STORAGE,
        READ_NOTIFICATIONS,
        LOCATION_PERMISSIONS,
        PHONE_STATE
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PermissionsActivity.class);
    }

    /**
     * The varargs array is stored as one serializable extra under KEY_RIPPLETARGET.
     */
    public static Intent createIntent(Context context, RippleTarget... rippleTargets) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra("KEY_RIPPLETARGET", rippleTargets);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity was started through the no-argument createIntent, and the null is
        // passed on to the page view as is.
        RippleTarget[] rippleTargets = (RippleTarget[]) getIntent().getSerializableExtra("KEY_RIPPLETARGET");

        PermissionsPageView pageView = new PermissionsPageView(this, this, null, rippleTargets);
        pageView.refreshPermissionStates();
        View view = pageView.getView();

        ViewGroup contentContainer = getContentContainer();
        // The container is null when no base layout was inflated, and the page view is then not
        // added.
        if (contentContainer != null) {
            contentContainer.addView(view);
        }
        setTitle(R.string.title_permissions);
    }

    @Override
    protected boolean hasBaseLayout() {
        return true;
    }

    @Override
    protected ActionBarType getActionBarType() {
        return ActionBarType.ARROW;
    }

    @Override
    protected View getAdView() {
        return null;
    }
}
