/*
 * Supplies the content for each page of the tour, chosen by the position stored in its arguments.
 * Pages 0 and 2 to 5 are inflated layouts. Page 1 builds a PermissionsPageView with the hosting
 * activity as its callbacks and refreshes it at once. On page 5, two cards each open the playlist
 * getter on a fixed URL, close the tour and log an analytics event. When the pager marks the
 * fragment visible, a debug line is logged and the page is tracked by its position.
 */
package com.mitarel.randomringtonesmanager.newfeatures;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.PlaylistGetterActivity;
import com.mitarel.randomringtonesmanager.fragments.AdFragment;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;

public class WhatsNewFragment extends AdFragment {
    public static final String TAG = "WhatsNewFragment";
    int position;

    public static WhatsNewFragment newInstance(int position) {
        WhatsNewFragment fragment = new WhatsNewFragment();
        Bundle args = new Bundle();
        // Kept in arguments under "pos" so the position is restored when the fragment is
        // recreated.
        args.putInt("pos", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        position = getArguments().getInt("pos");

        // Stays null for any position outside 0 to 5, and null is returned as the view.
        View view = null;

        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_whatsnew_welcome, container, false);

                break;
            case 1:
                // The cast requires a WhatsNewActivity as host. A null ripple array means no row
                // gets the pressed highlight.
                PermissionsPageView permissionsPageView = new PermissionsPageView((WhatsNewActivity)getActivity(), getActivity(), container, null);
                permissionsPageView.refreshPermissionStates();
                view = permissionsPageView.getView();
                break;
            case 2:
                view = inflater.inflate(R.layout.fragment_whatsnew_rrm_for_all_apps, container, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.fragment_whatsnew_share_playlists, container, false);
                break;
            case 4:
                view = inflater.inflate(R.layout.fragment_whatsnew_geofencing, container, false);
                break;
            case 5:
                view = inflater.inflate(R.layout.fragment_whatsnew_get_playlist, container, false);

                ViewGroup naviCardViewGroup = view.findViewById(R.id.navi_card_viewgroup);
                naviCardViewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is finished after the playlist getter starts, so going back
                        // does not return to the tour.
                        startActivity(PlaylistGetterActivity.createIntentFromUrl(v.getContext(), "http://downloads.example/playlists/Navi SMS.rrm"));
                        getActivity().finish();
                        AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "Whats New: Navi Clicked");
                    }
                });
                ViewGroup sonic2CardViewGroup = view.findViewById(R.id.sonic2_card_viewgroup);
                sonic2CardViewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PlaylistGetterActivity.createIntentFromUrl(v.getContext(), "http://downloads.example/playlists/Sonic 2 SMS.rrm"));
                        getActivity().finish();
                        AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "Whats New: Sonic 2 Clicked");
                    }
                });
                break;
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Log.d(TAG, "Visible!! " + position);

            FragmentActivity activity = getActivity();
            // The hint can arrive while the fragment has no activity, so tracking is skipped then.
            if (activity != null)
                AnalyticsTracker.trackFragment(activity, "WhatsNewFragment " + position);
        }
    }

    @Override
    protected AdView getAdView() {
        return null;
    }
}
