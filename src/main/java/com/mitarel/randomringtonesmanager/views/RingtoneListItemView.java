/*
 * Displays one tone as a list row with a checkbox, a pause button, a title and four optional
 * lines: artist, album, duration and file location. Each constructor inflates the row layout into
 * this RelativeLayout and caches its child views in initViews, after which the setters only write
 * text. updateVisibility decides which optional lines show from four boolean flags in the
 * "rrm_prefs" shared preferences. Those flags are read again on every invalidate, so a settings
 * change takes effect the next time the row is invalidated.
 */
package com.mitarel.randomringtonesmanager.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitarel.randomringtonesmanager.R;

/*
 * Custom view to display the ringtone items
 */
public class RingtoneListItemView extends RelativeLayout{
    private static final String TAG = "RingtoneListItemView";
    ImageView pauseButton;
    TextView titleView, artistView, albumView, durationView, fileLocationView;
    ViewGroup itemContainer;
    CheckBox checkBox;

    public RingtoneListItemView(Context context) {
        super(context);
        initViews(context);
    }

    public RingtoneListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public RingtoneListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Ties the visibility refresh to invalidate, so code that changes the display settings only
     * needs to invalidate the row.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        updateVisibility();
    }

    /*
     * Initialise view
     */
    private void initViews(Context context) {
        // Attaches the inflated children to this view, so the findViewById calls below search
        // inside the row.
        inflate(context, R.layout.ringtonelistitemview, this);
        itemContainer = (ViewGroup) findViewById(R.id.item_tone);
        checkBox = (CheckBox) findViewById(R.id.tone_checkbox);
        pauseButton = (ImageView) findViewById(R.id.tone_pause_btn);
        titleView = (TextView) findViewById(R.id.tone_title);
        artistView = (TextView) findViewById(R.id.tone_artist);
        albumView = (TextView) findViewById(R.id.tone_album);
        durationView = (TextView) findViewById(R.id.tone_duration);
        fileLocationView = (TextView) findViewById(R.id.tone_filelocation);
        // Applies the current preferences once at construction, before any text is set.
        updateVisibility();
    }

    /*
     * Get info from the app's shared preferences about which tone metadata
     * are set to be displayed, then set the corresponding views' visibility, eg.
     * if duration is not set to be displayed, duration textview's visibility will
     * be set to GONE, so that it is not visible on screen 
     */
    private void updateVisibility() {
        // Layout preview not supported :(
        if (!isInEditMode()) {
            // invalidate can reach this method before initViews has assigned the views; a null
            // itemContainer marks that state, and nothing is changed.
            if (itemContainer == null)
                return;
            SharedPreferences sharedPref = getContext().getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE);
            // All four flags default to false, so with no stored preferences none of the optional
            // lines is shown.
            boolean showArtist = sharedPref.getBoolean("showartist", false);
            boolean showAlbum = sharedPref.getBoolean("showalbum", false);
            boolean showDuration = sharedPref.getBoolean("showtime", false);
            boolean showFilepath = sharedPref.getBoolean("showfilelocation", false);
            // GONE rather than INVISIBLE removes a hidden line from the layout, so it takes no
            // space in the row.
            if(showArtist)
                artistView.setVisibility(View.VISIBLE);
            else
                artistView.setVisibility(View.GONE);
            if(showAlbum)
                albumView.setVisibility(View.VISIBLE);
            else
                albumView.setVisibility(View.GONE);
            if(showDuration)
                durationView.setVisibility(View.VISIBLE);
            else
                durationView.setVisibility(View.GONE);
            if(showFilepath)
                fileLocationView.setVisibility(View.VISIBLE);
            else
                fileLocationView.setVisibility(View.GONE);
        }
    }
    
    public void setTitle(String title){
        titleView.setText(title);
    }

    /**
     * Text is written even while a line is hidden, so a line switched on later shows the last
     * value set.
     */
    public void setArtist(String artist){
        artistView.setText(artist);
    }

    public void setAlbum(String album){
        albumView.setText(album);
    }

    public void setTime(String time){
        durationView.setText(time);
    }

    public void setFileLocation(String filepath){
        fileLocationView.setText(filepath);
    }

}
