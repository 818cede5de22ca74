/*
 * Lists the tones of one playlist with their title, duration, file location, album, artist and a
 * check box. The listener owns the check state: each bind asks it whether a tone is checked, and
 * each box click reports the new state to it. Tapping a row previews the tone and remembers it as
 * the current tone, then rebinds every row so only that tone shows the pause button, which stops
 * the music service. A long press opens tone options, and disableControls switches later-bound
 * rows to disabled.
 */
package com.mitarel.randomringtonesmanager.adapters;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

public class ToneListAdapter extends RecyclerView.Adapter {

    private static final String LOG_TAG = "ToneListAdapter";
    private final ToneActionListener listener;
    RRMPlaylist playlist;
    Context context;
    /**
     * Only disableControls clears this, and nothing here sets it back to true, so once disabled
     * every later bind greys out the row.
     */
    private boolean enabled = true;
    /**
     * Last tone passed to previewTone; each bind compares it with equals to decide where the pause
     * button shows.
     */
    private RRRingtone currentTone;

    public void disableControls() {
        enabled = false;
    }

    public interface ToneActionListener {
        void onToneCheckChanged(final RRRingtone tone, boolean isChecked);

        boolean isToneChecked(final RRRingtone tone);
    }

    class ToneViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView titleView;
        TextView durationView;
        TextView fileLocationView;
        TextView artistView;
        TextView albumView;
        CheckBox checkBox;
        ImageView pauseButton;

        public ToneViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            checkBox = (CheckBox) itemView.findViewById(R.id.tone_checkbox);
            pauseButton = (ImageView) itemView.findViewById(R.id.tone_pause_btn);
            titleView = (TextView) itemView.findViewById(R.id.tone_title);
            artistView = (TextView) itemView.findViewById(R.id.tone_artist);
            albumView = (TextView) itemView.findViewById(R.id.tone_album);
            fileLocationView = (TextView) itemView.findViewById(R.id.tone_filelocation);
            durationView = (TextView) itemView.findViewById(R.id.tone_duration);
        }
    }

    /**
     * context is kept for previewTone, which runs outside any view callback.
     */
    public ToneListAdapter(RRMPlaylist playlist, ToneActionListener listener, Context context) {
        this.playlist = playlist;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Rebinds all rows because both the row count and the row contents come from the playlist.
     */
    public void setPlaylist(RRMPlaylist newPlaylist) {
        playlist = newPlaylist;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tone, parent, false);

        return new ToneViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ToneViewHolder) {

            // Only views bound after disableControls are affected, so rows already on screen keep
            // their state until they are rebound.
            if( !enabled ) {
                ToneViewHolder tvh = (ToneViewHolder) holder;
                tvh.albumView.setEnabled(false);
                tvh.artistView.setEnabled(false);
                tvh.checkBox.setEnabled(false);
                tvh.fileLocationView.setEnabled(false);
                tvh.pauseButton.setEnabled(false);
                tvh.itemView.setEnabled(false);
                tvh.titleView.setEnabled(false);
                tvh.durationView.setEnabled(false);

            }

            // A null tone list leaves this row's views unchanged, so they still show any data from
            // the tone this holder last bound.
            if( playlist.mTonesList == null) {
                Log.e(LOG_TAG, "Error: mTonesList null");
                return;
            }

            final RRRingtone ringtone = playlist.mTonesList.get(position);

            ToneViewHolder h = (ToneViewHolder) holder;
            h.titleView.setText(ringtone.title);
            h.durationView.setText(ringtone.getDurationText(h.durationView.getContext()));
            h.fileLocationView.setText(ringtone.data);
            h.albumView.setText(ringtone.album);
            h.artistView.setText(ringtone.artist);
            // Set on every bind because holders are recycled and would otherwise keep another
            // tone's check state.
            h.checkBox.setChecked(listener.isToneChecked(ringtone));

            // Show pause button only for the tone that was last set
            h.pauseButton.setVisibility(ringtone.equals(currentTone) ? View.VISIBLE : View.INVISIBLE);

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   previewTone(ringtone);
                }
            });

            h.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The check box has already toggled by the time onClick runs, so isChecked
                    // gives the new state.
                    CheckBox cb = (CheckBox) v;

                    if (listener != null) {
                        listener.onToneCheckChanged(ringtone, cb.isChecked());
                    }
                }
            });

            h.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RingtoneUtils.stopMusicService(v.getContext());
                }
            });

            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RingtoneUtils.showToneOptions(v.getContext(), ringtone);
                    // Returning true consumes the long press, so the row's click, which previews
                    // the tone, does not also fire.
                    return true;
                }
            });
        }
    }

    public void previewTone(final RRRingtone ringtone) {
        // Interruption priority 99 on M and above, 0 below
        int interruptionPriority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 99 : 0;
        // Plays the tone first, then records it and rebinds every row so the pause button moves
        // from the previous tone to this one.
        RingtoneUtils.playTone(ringtone, context, interruptionPriority);
        currentTone = ringtone;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reports 0 until a playlist with a tone list is set, so no row binds against a null
        // playlist.
        if ((playlist != null) && (playlist.mTonesList != null)) {
            return playlist.mTonesList.size();
        }

        return 0;
    }
}
