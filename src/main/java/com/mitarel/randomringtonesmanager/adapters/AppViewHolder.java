/*
 * Holds one app row's view and its icon and name children, looked up once when the holder is
 * created so AppListAdapter only sets their contents when binding.
 */
package com.mitarel.randomringtonesmanager.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitarel.randomringtonesmanager.R;

class AppViewHolder extends RecyclerView.ViewHolder {
    View itemView;
    ImageView iconView;
    TextView nameView;

    public AppViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
        nameView = (TextView) itemView.findViewById(R.id.item_app_name);
    }
}
