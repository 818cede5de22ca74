/*
 * Shows installed applications as a selectable list, with an extra entry first that stands for
 * default notifications. The constructor loads apps from the package manager and puts that entry
 * at the front. installedApps is the list currently shown, while allApps keeps the full list, so a
 * filtered subset can be swapped in with setInstalledApps and undone with resetInstalledApps.
 * Tapping a row passes its package name and label to the listener.
 */
package com.mitarel.randomringtonesmanager.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {

    public interface OnAppSelectedListener {
        void onAppSelected(String pkgName, String appName);
        void onRefreshRequested();
    }

    private List<ApplicationInfo> installedApps;
    private List<ApplicationInfo> allApps;
    private final PackageManager packageManager;
    private OnAppSelectedListener listener;

    public AppListAdapter(Context context, OnAppSelectedListener listener) {
        packageManager = context.getPackageManager();

        installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Both fields refer to the same list object, so the entry inserted below appears in
        // installedApps as well as allApps.
        allApps = installedApps;

        // Add default notifications option as first item
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = "com.mitarel.randomringtonesmanager.defaultnoise";
        appInfo.name = "Default Notifications";
        allApps.add(0, appInfo);

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when setInstalledApps was given null.
        if (installedApps == null) {
            return 0;
        }

        return installedApps.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_addapp, parent, false);

        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        final ApplicationInfo appInfo = installedApps.get(position);
        // The label is read from the package manager on every bind and is used for both the row
        // text and the selection callback.
        final String appName = String.valueOf(appInfo.loadLabel(packageManager));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppSelected(appInfo.packageName, appName);
            }
        });

        holder.iconView.setImageDrawable(RRMPlaylist.getAppIcon(holder.iconView.getContext(), appInfo.packageName));
        holder.nameView.setText(appName);
    }

    public List<ApplicationInfo> getAllApps() {
        return allApps;
    }

    /**
     * Does not notify the adapter, so the rows on screen change only after the caller triggers a
     * refresh.
     */
    public void setInstalledApps(List<ApplicationInfo> installedApps) {
        this.installedApps = installedApps;
    }

    public void resetInstalledApps() {
        this.installedApps = this.allApps;
        notifyDataSetChanged();
    }
}
