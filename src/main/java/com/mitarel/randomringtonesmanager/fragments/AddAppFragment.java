/*
 * Lists installed apps and lets the user narrow them down by typing a filter. A chosen app is
 * reported to the host activity. The list appears only when notification access is not
 * NOT_ALLOWED; otherwise a panel with a button to the system settings is shown. Each edit of the
 * filter text replaces the previous search. Two or more characters start an AppFilter search whose
 * LiveData result fills the adapter. Shorter text restores the full list.
 */
package com.mitarel.randomringtonesmanager.fragments;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.adapters.AppListAdapter;
import com.mitarel.randomringtonesmanager.utils.AppFilter;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService;

import java.util.List;

public class AddAppFragment extends AdFragment {
   private static final String TAG = "AddAppFragment";

   private View rootView;
   private View permissionViewGroup;
   RecyclerView recyclerView;
   ProgressBar progressBar;
   Button settingsButton;
   private EditText filterEditText;
   private LinearLayoutManager layoutManager;
   private AppListAdapter adapter;
   private LiveData<List<ApplicationInfo>> filteredAppList;

   public static AddAppFragment newInstance() {
      return new AddAppFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.frag_addapp, container, false);

      permissionViewGroup = rootView.findViewById(R.id.addapp_enable_permission_viewgroup);
      recyclerView = rootView.findViewById(R.id.addapp_recyclerview);
      filterEditText = rootView.findViewById(R.id.addapp_filter);
      // filterWatcher is a field initialized at construction, so it is already set here even
      // though it is declared lower down.
      filterEditText.addTextChangedListener(filterWatcher);
      progressBar = rootView.findViewById(R.id.addapp_progressbar);

      final RRMNotificationListenerService.NotificationAccessEnabledEnum notificationAccessState = RRMNotificationListenerService.Companion.getAccessState(progressBar.getContext());
      // Any state other than NOT_ALLOWED counts as granted, so the list is shown and the
      // permission panel hidden.
      if(notificationAccessState != RRMNotificationListenerService.NotificationAccessEnabledEnum.NOT_ALLOWED) {
         // hide settings and display recyclerview
         permissionViewGroup.setVisibility(View.GONE);
         recyclerView.setVisibility(View.VISIBLE);
      } else {
         permissionViewGroup.setVisibility(View.VISIBLE);
         recyclerView.setVisibility(View.GONE);
      }

      settingsButton = rootView.findViewById(R.id.addapp_settings_button);
      settingsButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View view) {
             // Opens the system screen where notification listener access is granted; the state is
             // read again only in a later onCreateView.
             startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
         }
      });


      layoutManager = new LinearLayoutManager(rootView.getContext());
      recyclerView.setLayoutManager(layoutManager);
      // The host activity must implement OnAppSelectedListener, or the cast throws when the view
      // is created.
      adapter = new AppListAdapter(rootView.getContext(), (AppListAdapter.OnAppSelectedListener) getActivity());
      recyclerView.setAdapter(adapter);

      return rootView;
   }

   @Override
   protected AdView getAdView() {
      // Valid only after onCreateView has set rootView; AdFragment calls it from onStart, which
      // comes later.
      return (AdView) rootView.findViewById(R.id.ad_container);
   }

   TextWatcher filterWatcher = new TextWatcher() {
      public void afterTextChanged(Editable s) { }
      // Reads the field rather than s, so it acts on the full current text.
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         String filter = filterEditText.getText().toString();

         // A search still running for earlier text no longer delivers its result.
         if (filteredAppList != null) {
            filteredAppList.removeObservers(AddAppFragment.this);
         }
         // One character is too broad to search, for example "c" resets the list while "ch" starts
         // a search.
         if (filter.length()<2) {
            progressBar.setVisibility(View.GONE);
            adapter.resetInstalledApps();
         }
         else {
            progressBar.setVisibility(View.VISIBLE);
            // Searches the adapter's full app list, not the current filtered one, so each query
            // starts from all apps.
            filteredAppList = AppFilter.INSTANCE.searchApps(filter, adapter.getAllApps(), filterEditText.getContext().getPackageManager());
            // The observer is bound to this fragment's lifecycle. It delivers only while the
            // fragment is started and is removed on destroy or by the next change of text.
            filteredAppList.observe(AddAppFragment.this, new Observer<List<ApplicationInfo>>() {
               @Override
               public void onChanged(List<ApplicationInfo> applicationInfos) {
                  progressBar.setVisibility(View.GONE);
                  // A null or empty result leaves the previous list on screen and only shows a
                  // message.
                  if (applicationInfos != null && applicationInfos.size() > 0) {
                     adapter.setInstalledApps(applicationInfos);
                     adapter.notifyDataSetChanged();
                  } else {
                     // Re-reads the field, which still holds the searched text.
                     String filter = filterEditText.getText().toString();
                     // The formatted message includes the filter text, for example "ch" for a
                     // search that found nothing.
                     String text = getString(R.string.no_filter_results, filter);
                     DebugUtils.showSnackbar(rootView, text);
                  }
               }
            });
         }
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
   };
}
