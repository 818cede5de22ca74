/*
 * Runs a six-page feature tour, moving forward with a Next button while swiping follows what
 * lockPermissionsPageIfNeeded allows. Page 1 holds the permissions page. Until at least one
 * permission is granted there, the button is disabled and swiping is turned off. onPageSelected is
 * the one place where the button label, lock and warning are decided. Page changes, onStart,
 * permission results and registration of the permissions page all rerun it for the current page.
 * Half a second after creation, confetti bursts from the Next button.
 */
package com.mitarel.randomringtonesmanager.newfeatures;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.plattysoft.leonids.ParticleSystem;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.BaseActivity;
import com.mitarel.randomringtonesmanager.activities.PermissionRequestActivity;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.views.SwipingDisabledViewPager;

import java.util.concurrent.TimeUnit;

public class WhatsNewActivity extends PermissionRequestActivity implements ViewPager.OnPageChangeListener, PermissionsPageView.PermissionsCallbacks {
    private WhatsNewPagerAdapter pagerAdapter;
    private SwipingDisabledViewPager viewPager;
    private Button nextButton;

    @Override
    protected View getAdView() {
        return createAdView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_new_features);

        pagerAdapter = new WhatsNewPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.shownewfeatures_viewpager);
        nextButton = findViewById(R.id.shownewfeatures_next);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // With getCount() of 6 the last index is 5. On page 5 the button finishes the activity,
        // and on pages 0 to 4 it scrolls smoothly to the next page.
        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == pagerAdapter.getCount()-1) {
                    finish();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
                }
            }
        });

        // Delayed 500 ms on the activity's handler, after onCreate has returned.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startConfetti();
            }
        }, 500);
    }

    private void startConfetti() {
        showConfetti(nextButton);
    }

    private void showConfetti(View source) {
        // Up to 200 particles, each living 10 seconds. oneShot emits 200 at once from the source
        // view's position, with random speed, spin and starting angle taken from the given ranges.
        ParticleSystem ps = new ParticleSystem(this, 200,
                R.drawable.animated_confetti, TimeUnit.SECONDS.toMillis(10))
                .setSpeedRange(0.1f, 0.25f)
                .setRotationSpeedRange(90f, 180f)
                .setInitialRotationRange(0, 360);

        ps.oneShot(source, 200);
    }

    @Override
    protected BaseActivity.ActionBarType getActionBarType() {
        return BaseActivity.ActionBarType.ARROW;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_new_features_activity2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here and does nothing else.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The last-page check comes first. lockPermissionsPageIfNeeded runs only on page 1
        // because && short-circuits, and when it returns true it has already set the label and
        // locked the button.
        if (position == pagerAdapter.getCount()-1) {
            nextButton.setText(getString(R.string.finish));
        } else if (position == 1 && lockPermissionsPageIfNeeded()) {
            // the button has already been set up for the missing permissions
        } else {
            // featureRef.get() is called here without a null check, so on page 2 the permissions
            // page must already be registered. That page is the one next to page 1, so the warning
            // shows each time page 2 is reached while any permission is missing.
            if (position == 2 && !featureRef.get().areAllPermissionsGranted()) {
                DebugUtils.showSnackbar(viewPager, getString(R.string.permissions_not_all_granted_warning));
            }
            nextButton.setText(getString(R.string.next));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected boolean hasBaseLayout() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reapplied on each start, so the button matches permissions changed while the activity
        // was in the background.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reruns the page logic so the lock can lift after a grant.
        onPageSelected(viewPager.getCurrentItem());
    }

    /**
     * lockPermissionsPageIfNeeded locks page 1 while featureRef is null, so the current page is
     * checked again once the view registers.
     */
    @Override
    protected void setFeatureRef(PermissionsPageView featureRef) {
        super.setFeatureRef(featureRef);

        onPageSelected(viewPager.getCurrentItem());
    }

    protected AdView createAdView() {
        return null;
    }

    /**
     * Returns true when page 1 must stay locked. anyPermissionGranted is false whenever the page
     * is not registered, so the page unlocks only when a registered page has at least one granted
     * row. For example, with no page yet the label becomes the enable-permissions text, swiping
     * stops and the button is disabled.
     */
    private boolean lockPermissionsPageIfNeeded() {
        boolean pageRegistered = featureRef != null;
        boolean anyPermissionGranted = pageRegistered && featureRef.get().hasAnyPermissionGranted();

        if (pageRegistered && anyPermissionGranted) {
            nextButton.setEnabled(true);
            viewPager.setSwipingEnabled(true);
            nextButton.setText(R.string.next);
            return false;
        } else {
            nextButton.setText(getString(R.string.enable_permissions));
            viewPager.setSwipingEnabled(false);
            nextButton.setEnabled(false);
            return true;
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, WhatsNewActivity.class);
    }
}
