/*
 * Shows a dialog listing the apps that playlists come from, and passes the user's choice on to a
 * listener supplied by the caller. The constructor turns each key of the package-to-playlists map
 * into an ApplicationInfo. Most keys are looked up in the PackageManager, and four built-in
 * sources are built by hand. It then hands the list to populateApps, which sets up the layout,
 * RecyclerView, adapter and cancel button. The dialog is itself the adapter's listener and
 * forwards both callbacks to the outer listener.
 */
package com.mitarel.randomringtonesmanager.views;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.PlaylistGetterActivity;
import com.mitarel.randomringtonesmanager.adapters.AppListAdapter;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AppChooserDialog extends Dialog implements AppListAdapter.OnAppSelectedListener{
    
    // The adapter for the RecyclerView containing a list of the
    // playlist source apps
    private AppListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Button cancelButton;
    /**
     * Receives the forwarded callbacks; adapter events reach it only through this dialog's own
     * onAppSelected and onRefreshRequested.
     */
    private final AppListAdapter.OnAppSelectedListener listener;
    
    public AppChooserDialog(PlaylistGetterActivity context,
            LinkedHashMap<String, ArrayList<RRMPlaylist>> apps,
            AppListAdapter.OnAppSelectedListener listener) {
        super(context);
        this.listener = listener;
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> appsList = new ArrayList<ApplicationInfo>();
            // LinkedHashMap iterates in insertion order, so apps appear in the list in the order
            // the map was filled.
            for (String appPackage : apps.keySet()) {
                // These four keys are the app's own tone categories rather than installed
                // packages, so they get no PackageManager lookup.
                if(!appPackage.equals("com.mitarel.randomringtonesmanager.ringtones") && !appPackage.equals("com.mitarel.randomringtonesmanager.texttones")
                        && !appPackage.equals("com.mitarel.randomringtonesmanager.defaultnoise") && !appPackage.equals("com.mitarel.randomringtonesmanager.alarms")){
                    // A package that cannot be found throws NameNotFoundException, which skips
                    // populateApps for the whole list, so no layout is set even for apps already
                    // collected.
                    ApplicationInfo appInfo = pm.getApplicationInfo(appPackage, 0);
                    appsList.add(appInfo);
                }else{
                    // The key's playlist list must hold at least one entry, because the name is
                    // read from get(0).
                    ApplicationInfo appInfo = new ApplicationInfo();
                    appInfo.packageName = appPackage;
                    appInfo.name = apps.get(appPackage).get(0).getAppName(); //These entries are not looked up in the PackageManager, so the "name" property
                    // is taken from the appName of the first playlist
                    appsList.add(appInfo);
                }
            }
            populateApps(context, appsList);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    private void populateApps(Context context, List<ApplicationInfo> apps){
        // Verify that the apps list is populated
        if (apps == null || apps.size() < 1) {
            return;
        }
        this.setContentView(R.layout.dialog_app_chooser_layout);
        this.setTitle(R.string.playlist_getter_app_dialog_title);
        recyclerView = (RecyclerView) this.findViewById(R.id.dialog_app_chooser_recyclerview);
        cancelButton = (Button) this.findViewById(R.id.dialog_app_chooser_cancel);
        adapter = new AppListAdapter(context, this);
        adapter.setInstalledApps(apps);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel reports a refresh request to the caller instead of a selection, then
                // closes the dialog.
                onRefreshRequested();
                dismiss();
            }
        });
    }

    @Override
    public void onAppSelected(String packageName, String appName) {
        // The dialog is dismissed before the caller is told of the choice.
        dismiss();
        listener.onAppSelected(packageName, appName);
    }

    @Override
    public void onRefreshRequested() {
        listener.onRefreshRequested();
    }

}
