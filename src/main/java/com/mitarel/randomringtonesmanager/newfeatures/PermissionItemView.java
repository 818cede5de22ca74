/*
 * A list row that shows a permission's title and description and an icon for whether it is
 * granted. Its three child views are looked up once inflation finishes. setPermissionState stores
 * the flag and repaints the icon to match, so getPermissionState reports exactly the last value
 * set.
 */
package com.mitarel.randomringtonesmanager.newfeatures;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.mitarel.randomringtonesmanager.R;

public class PermissionItemView extends LinearLayout {
    /**
     * Null until onFinishInflate runs, so setTitle, setDescription and setPermissionState only
     * work on an instance inflated from a layout that contains these ids.
     */
    TextView titleView;
    TextView descriptionView;
    AppCompatImageView statusIcon;
    /**
     * Defaults to false, so a row whose state is never set counts as not granted.
     */
    private boolean permissionState;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.permission_title);
        descriptionView = findViewById(R.id.permission_description);
        statusIcon = findViewById(R.id.permission_statusicon);
    }

    public PermissionItemView(Context context) {
        super(context);
    }

    public PermissionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PermissionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitle(int resID) {
        titleView.setText(resID);
    }

    public void setDescription(int resID) {
        descriptionView.setText(resID);
    }

    private void showGrantedState() {
        statusIcon.setImageResource(R.drawable.ic_check_circle_white_24dp);
        statusIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.green));
    }

    private void showDeniedState() {
        statusIcon.setImageResource(R.drawable.ic_error_outline_white_24dp);
        statusIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.red));
    }

    /**
     * The icon is repainted on every call, even when the value has not changed.
     */
    public void setPermissionState(boolean permissionState) {
        this.permissionState = permissionState;

        if (this.permissionState) showGrantedState();
        else showDeniedState();
    }

    public boolean getPermissionState() {
        return permissionState;
    }
}
