/*
 * Base class for screens that show a banner ad and can ask for permissions. Subclasses supply
 * their AdView through getAdView. On every start the ad is loaded or hidden according to the
 * show-ads preference. The view is destroyed when a newer view replaces it or when the fragment is
 * destroyed. Leaving the screen stops the music service.
 */
package com.mitarel.randomringtonesmanager.fragments;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.BaseActivity;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

public abstract class AdFragment extends Fragment {
  private static final String TAG = "AdFragment";

  private AdView adView;

  /**
   * Runs on each onStart, so it must tolerate a detached fragment and a subclass view that was
   * recreated since the last start.
   */
  private void initAds() {
    FragmentActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    // An ad view of an earlier, destroyed view is freed when a new view replaces it.
    AdView current = getAdView();
    if (adView != null && adView != current) {
      adView.destroy();
    }
    adView = current;

    if (AppPreferences.isShowAdsEnabled(activity)) {
      MobileAds.initialize(activity, getString(R.string.admob_ad_id));

      // An ad is requested only if the view exists, ads are enabled and this is not a debug build.
      // In debug builds the view stays visible but empty.
      if (adView != null && AppPreferences.isShowAdsEnabled(adView.getContext()) && !DebugUtils.isDebugBuild()) {
        Log.d(TAG, "Instantiating AdView");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
      }
    } else {
      if (adView != null) {
        Log.d(TAG, "RRM Pro! GONEing AdView!");
        adView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.d(TAG, this.getClass().getSimpleName());
  }

  @Override
  public void onStart() {
    super.onStart();

    initAds();
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Runs on every pause, so music started from this screen stops whenever it leaves the
    // foreground.
    RingtoneUtils.stopMusicService(getActivity());
  }

  protected final boolean checkPermission(boolean shouldRequest, String permission, int requestCode) {
    // Requires the host activity to be a BaseActivity; any other host throws ClassCastException
    // here.
    BaseActivity baseActivity = (BaseActivity) getActivity();
    return baseActivity.checkPermission(shouldRequest, permission, requestCode);
  }

  /**
   * May return null; initAds then skips loading and hiding.
   */
  protected abstract AdView getAdView();
}
