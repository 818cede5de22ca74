/*
 * Builds the settings screen: onCreate looks up each preference view, loads saved values into the
 * checkboxes, attaches click handlers, then fills a sample ringtone row and the version footer.
 * Simple display toggles share clickListenerShowOptions, which flips the checkbox and writes
 * either to the "rrm_prefs" file directly or through AppPreferences. Navigation rows and
 * dialog-backed rows go through the activity's own onClick, which dispatches by view identity. On
 * Android O and later the notification-API toggle and the priority row are hidden. Below O,
 * refreshNotificationApiState enables or disables the dependent audio controls from the stored
 * flag.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.newfeatures.WhatsNewActivity;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.Links;
import com.mitarel.randomringtonesmanager.views.RingtoneListItemView;

import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the navigation and dialog rows registered with
 * setOnClickListener(this) in onCreate; the checkbox rows use separate listeners.
 */
public class SettingsActivity extends BaseActivity implements OnClickListener {
	/**
	 * Log tag used when reporting the filter-strategy commit results.
	 */
	private static final String TAG = SettingsActivity.class.getSimpleName();
	View goProView;
	View downloadPlaylistView;
	View soundInspectorView;
	/**
	 * Hidden in onCreate on Android O and later, so only below O can a click on it open the
	 * priority dialog.
	 */
	@Deprecated
	private View notificationPriorityViewGroup;
	private View permissionsView;

	/**
	 * Disabled by refreshNotificationApiState while the notification-API option is on; its dialog
	 * stores the preferred volume stream.
	 */
	private View notificationChannelView;

	/**
	 * Hidden on Android O and later together with its checkbox.
	 */
	@Deprecated
	private View useNotificationApiViewGroup;
	/**
	 * Only visible below Android O; its stored state decides which audio controls are enabled.
	 */
	@Deprecated
	private CheckedTextView useNotificationApiCheckbox;

	private CheckedTextView duckCheckbox;
	private CheckedTextView playWhileBusyCheckbox;

	ViewGroup filterStrategyViewGroup;
	CheckedTextView showFileLocationCheckbox;
	CheckedTextView showAdsCheckbox;
	CheckedTextView showTimeCheckbox;
	CheckedTextView showAlbumCheckbox;
	CheckedTextView showArtistCheckbox;
	CheckedTextView smsVibrateCheckbox;
	CheckedTextView showFilterCheckboxesCheckbox;
	CheckedTextView showGeofenceCheckbox;
	RingtoneListItemView previewRingtoneItem;
	TextView versionText;
	ViewGroup rateAppViewGroup;
	ViewGroup contactMeViewGroup;
	ViewGroup joinRedditViewGroup;
	ViewGroup websiteViewGroup;
	ViewGroup etsyViewGroup;
	ViewGroup facebookViewGroup;
	ViewGroup twitterViewGroup;
	ViewGroup whatsNewViewGroup;

	/**
	 * Returns no ad view for this screen; getAdView delegates here, so a subclass can supply one
	 * by overriding this method.
	 */
	protected AdView createAdView() {
		return null;
	}

	@Override protected View getAdView() {
		return createAdView();
	}

	@Override protected boolean hasBaseLayout() {
		return false;
	}

	public static Intent newIntent (Context context) {
		return new Intent(context, SettingsActivity.class);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		goProView = findViewById(R.id.pref_gopro);
		downloadPlaylistView = findViewById(R.id.pref_downloadplaylist);
		soundInspectorView = findViewById(R.id.pref_soundinspector);
		permissionsView = findViewById(R.id.pref_permissions);
		previewRingtoneItem = (RingtoneListItemView)findViewById(R.id.preference_item_tone);

		showFileLocationCheckbox = (CheckedTextView)findViewById(R.id.pref_checkbox_showfilelocation);
		showTimeCheckbox = (CheckedTextView)findViewById(R.id.pref_checkbox_show_time);
		showAlbumCheckbox = (CheckedTextView)findViewById(R.id.pref_checkbox_showalbum);
		showArtistCheckbox = (CheckedTextView)findViewById(R.id.pref_checkbox_showartist);
		smsVibrateCheckbox = (CheckedTextView)findViewById(R.id.pref_shouldsmsvibrate);
		showFilterCheckboxesCheckbox = (CheckedTextView)findViewById(R.id.pref_showfiltercheckboxes_checkbox);
		showAdsCheckbox = (CheckedTextView)findViewById(R.id.pref_showads);
		rateAppViewGroup = (ViewGroup)findViewById(R.id.pref_rateapp);
		contactMeViewGroup = (ViewGroup)findViewById(R.id.pref_contactme);
		whatsNewViewGroup = (ViewGroup)findViewById(R.id.pref_seewhatsnew);

		this.notificationPriorityViewGroup = findViewById(R.id.pref_notification_priority_viewgroup);
		this.notificationChannelView = findViewById(R.id.pref_notification_channel);
		useNotificationApiCheckbox = (CheckedTextView)findViewById(R.id.pref_usenotificationapi_instead);
		useNotificationApiViewGroup = findViewById(R.id.pref_usenotificationapi_instead_viewgroup);

		this.duckCheckbox = (CheckedTextView)findViewById(R.id.pref_shouldduck);
		this.playWhileBusyCheckbox = (CheckedTextView)findViewById(R.id.pref_shouldplay_while_busy);

		// On O and later the notification-API checkbox, its row and the priority row are hidden,
		// and refreshNotificationApiState is not run, so the duck, play-while-busy and channel
		// controls keep the enabled state the layout gave them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			useNotificationApiCheckbox.setVisibility(View.GONE);
			useNotificationApiViewGroup.setVisibility(View.GONE);
			notificationPriorityViewGroup.setVisibility(View.GONE);
		} else {
			refreshNotificationApiState();
		}
		// Runs on every version so the channel row title shows the stored stream before the user
		// opens its dialog.
		updateNotificationChannelTitle();

		rateAppViewGroup.setOnClickListener(this);
		contactMeViewGroup.setOnClickListener(this);
		whatsNewViewGroup.setOnClickListener(this);
		notificationPriorityViewGroup.setOnClickListener(this);
		goProView.setOnClickListener(this);
		downloadPlaylistView.setOnClickListener(this);
		soundInspectorView.setOnClickListener(this);
		permissionsView.setOnClickListener(this);
		notificationChannelView.setOnClickListener(this);
		// Routed through the shared toggle listener, whose case for this id also re-runs
		// refreshNotificationApiState.
		useNotificationApiCheckbox.setOnClickListener(clickListenerShowOptions);

		// Only PRO and PRO_CROWDSOURCED_V2 count as pro; any other status keeps ads on. hasPro is
		// final and captured by the listener below, so a status change while the screen is open is
		// not seen until it is recreated.
		BillingUtils.RrmProStatus status = BillingUtils.getInstance().getStatus();
		final boolean hasPro = (status == BillingUtils.RrmProStatus.PRO ||
				status == BillingUtils.RrmProStatus.PRO_CROWDSOURCED_V2);
		// Without pro the checkbox always shows checked, whatever the stored preference says.
		if (!hasPro) {
			showAdsCheckbox.setChecked(true);
		} else {
			showAdsCheckbox.setChecked(AppPreferences.isShowAdsEnabled(this));
		}
		showAdsCheckbox.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// For non-pro users the click opens the upgrade dialog and re-checks the box, so
				// the stored ad preference is never changed from here; pro users flip it, persist
				// the new value and log it.
				if (!hasPro)
				{
					BillingUtils.showProDialog(
							v.getContext(),
							getString(R.string.featurename_and_desc_showads),
							"Disable Ads");

					showAdsCheckbox.setChecked(true);
				} else {
					showAdsCheckbox.setChecked(!showAdsCheckbox.isChecked());
					AppPreferences.setShowAdsEnabled(v.getContext(), showAdsCheckbox.isChecked());
					AnalyticsTracker.trackEvent(
							v.getContext(),
							"Special Item Viewed",
							"setShouldShowAds: " + showAdsCheckbox.isChecked());
				}
			}
		});
		// The social and website rows each open a link from Links and log which one was clicked.
		showGeofenceCheckbox = (CheckedTextView)findViewById(R.id.pref_showgeofencenotification_checkbox);
		joinRedditViewGroup = (ViewGroup)findViewById(R.id.pref_joinusonreddit_viewgroup);
		joinRedditViewGroup.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(Links.subredditLink);
				AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "View Subreddit Clicked");
			}
		});
		twitterViewGroup = (ViewGroup)findViewById(R.id.pref_twitter_viewgroup);
		twitterViewGroup.setOnClickListener(new OnClickListener() {

			@Override public void onClick(View v) {
				startActivity(Links.twitterLink);
				AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "View Twitter Clicked");
			}
		});
		facebookViewGroup = (ViewGroup)findViewById(R.id.pref_facebook_viewgroup);
		facebookViewGroup.setOnClickListener(new OnClickListener() {

			@Override public void onClick(View v) {
				startActivity(Links.facebookLink);
				AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "View Facebook Clicked");
			}
		});
		etsyViewGroup = (ViewGroup)findViewById(R.id.pref_etsynfc);
		etsyViewGroup.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(Links.etsyLink);
				AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "View Etsy Clicked");
			}
		});
		websiteViewGroup = (ViewGroup)findViewById(R.id.pref_checkoutthewebsite);
		websiteViewGroup.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(Links.websiteLink);
				AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "View Website Clicked");
			}
		});
		filterStrategyViewGroup = (ViewGroup)findViewById(R.id.pref_filter_strategy_viewgroup);

		filterStrategyViewGroup.setOnClickListener(filterStrategyListener);

		// Reads the display toggles straight from the "rrm_prefs" file with the same keys
		// clickListenerShowOptions writes; each default is false except the geofence notification,
		// which defaults to true.
		final SharedPreferences prefs = getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE);
		showFileLocationCheckbox.setChecked(prefs.getBoolean("showfilelocation", false));
		showTimeCheckbox.setChecked(prefs.getBoolean("showtime", false));
		showAlbumCheckbox.setChecked(prefs.getBoolean("showalbum", false));
		showArtistCheckbox.setChecked(prefs.getBoolean("showartist", false));
		showFilterCheckboxesCheckbox.setChecked(
				prefs.getBoolean("rrmshouldshowfiltercheckboxes", false));
		showGeofenceCheckbox.setChecked(
				prefs.getBoolean("rrmshouldshowgeofencenotification", true));
		// These three are read through AppPreferences getters, paired with the setters used in
		// clickListenerShowOptions.
		smsVibrateCheckbox.setChecked(AppPreferences.shouldVibrateOnSms(this));
		duckCheckbox.setChecked(AppPreferences.shouldDuck(this));
		playWhileBusyCheckbox.setChecked(AppPreferences.shouldPlayRingtoneWhileBusy(this));

		showFileLocationCheckbox.setOnClickListener(clickListenerShowOptions);
		showTimeCheckbox.setOnClickListener(clickListenerShowOptions);
		showAlbumCheckbox.setOnClickListener(clickListenerShowOptions);
		showArtistCheckbox.setOnClickListener(clickListenerShowOptions);
		showFilterCheckboxesCheckbox.setOnClickListener(clickListenerShowOptions);
		showGeofenceCheckbox.setOnClickListener(clickListenerShowOptions);
		smsVibrateCheckbox.setOnClickListener(clickListenerShowOptions);
		duckCheckbox.setOnClickListener(clickListenerShowOptions);
		playWhileBusyCheckbox.setOnClickListener(clickListenerShowOptions);

		previewRingtoneItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consumes clicks on the preview item without doing anything
			}
		});

		// The footer shows versionName and versionCode with an empty third argument; if the
		// package lookup fails, the stack trace is printed and the text is left as laid out.
		versionText = (TextView)findViewById(R.id.pref_version);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			int verCode = pInfo.versionCode;
			versionText.setText(getString(R.string.version_footer, version, verCode, ""));
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Fills the sample row so the display toggles above have something to preview.
		showPreviewRingtone();
		setTitle(R.string.title_settings);
	}

	/**
	 * Mirrors the stored notification-API flag into its checkbox, then enables the duck, channel
	 * and play-while-busy controls only when the flag is off. Called at creation below Android O
	 * and again after that checkbox is toggled.
	 */
	private void refreshNotificationApiState() {
		boolean shouldUseNotificationApi = AppPreferences.shouldUseNotificationApi(this);

		useNotificationApiCheckbox.setChecked(shouldUseNotificationApi);

		if (shouldUseNotificationApi) {
			duckCheckbox.setEnabled(false);
			notificationChannelView.setEnabled(false);
			playWhileBusyCheckbox.setEnabled(false);
		} else {
			duckCheckbox.setEnabled(true);
			notificationChannelView.setEnabled(true);
			playWhileBusyCheckbox.setEnabled(true);
		}
	}

	/**
	 * Shared handler for the simple toggles: it flips the checked state first, so each write below
	 * stores the new value. For example, tapping an unchecked "show album" box checks it and
	 * stores showalbum = true.
	 */
	private OnClickListener clickListenerShowOptions = new OnClickListener() {
		public void onClick(final View v) {
			final SharedPreferences.Editor editor = getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit();
			CheckedTextView cb = (CheckedTextView)v;
			cb.setChecked(!cb.isChecked());
			// Used only as the analytics label; it stays empty if the view id matches no case,
			// though the toggle, apply and redraw still happen.
			String key = "";
			switch (v.getId()) {
				case R.id.pref_checkbox_show_time:
					editor.putBoolean("showtime", cb.isChecked());
					key = "showtime";
					break;
				case R.id.pref_checkbox_showfilelocation:
					editor.putBoolean("showfilelocation", cb.isChecked());
					key = "showfilelocation";
					break;
				case R.id.pref_checkbox_showalbum:
					editor.putBoolean("showalbum", cb.isChecked());
					key = "showalbum";
					break;
				case R.id.pref_checkbox_showartist:
					editor.putBoolean("showartist", cb.isChecked());
					key = "showartist";
					break;
				case R.id.pref_showfiltercheckboxes_checkbox:
					editor.putBoolean("rrmshouldshowfiltercheckboxes", cb.isChecked());
					key = "rrmshouldshowfiltercheckboxes";
					break;
				case R.id.pref_showgeofencenotification_checkbox:
					editor.putBoolean("rrmshouldshowgeofencenotification", cb.isChecked());
					key = "rrmshouldshowgeofencenotification";
					break;
				// The remaining toggles persist through AppPreferences rather than the editor, so
				// for them editor.apply() writes nothing new.
				case R.id.pref_shouldsmsvibrate:
					AppPreferences.setSmsVibrate(v.getContext(), cb.isChecked());
					key = "smsvibrate";
					break;
				case R.id.pref_shouldduck:
					AppPreferences.setShouldDuck(v.getContext(), cb.isChecked());
					key = "KEY_SHOULD_DUCK";
					break;
				case R.id.pref_shouldplay_while_busy:
					// For this id playWhileBusyCheckbox is the same view as cb, so this stores the
					// flipped value.
					AppPreferences.setPlayRingtoneWhileBusy(v.getContext(), playWhileBusyCheckbox.isChecked());
					key = "KEY_PLAY_RINGTONE_WHILE_BUSY";
					break;
				case R.id.pref_usenotificationapi_instead:
					AppPreferences.setShouldUseNotificationApi(v.getContext(), cb.isChecked());
					key = "KEY_SHOULD_USE_NOTIFICATIONAPI";
					// Re-applies the enabled state of the dependent audio controls right after the
					// flag is saved, since refreshNotificationApiState reads the stored value.
					refreshNotificationApiState();
					break;
			}

			// apply writes asynchronously; it runs for every case, even when nothing was put on
			// this editor.
			editor.apply();
			// Requests a redraw of the sample row after each change.
			previewRingtoneItem.invalidate();
			AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "Set " + key + ": " + cb.isChecked());
		}
	};

	/**
	 * Broadcasts a media-mounted intent for the external storage root, then confirms with a long
	 * toast.
	 */
	private OnClickListener mediaScannerListener = new OnClickListener()
	{
		@Override public void onClick(final View v)
		{
			final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
			sendBroadcast(intent);
			Toast.makeText(SettingsActivity.this, getString(R.string.preferences_invoked_mediascanner),
					Toast.LENGTH_LONG).show();
			AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", "Media Scanner Invoked");
		}
	};

	/**
	 * Opens a two-choice dialog for the query strategy stored under "querystrat".
	 */
	private OnClickListener filterStrategyListener = new OnClickListener()
	{
		@Override public void onClick(final View v)
		{
			// The editor is created when the row is clicked and captured by the dialog callback,
			// which writes to it only once an item is picked.
			final SharedPreferences.Editor editor = getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit();
			switch (v.getId())
			{
				case R.id.pref_filter_strategy_viewgroup:
					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.preferences_query_strategy_title)
					.setItems(R.array.preferences_query_strategy, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(final DialogInterface dialog, final int which)
						{
							boolean result;
							switch (which)
							{
								// Index 0 stores "external" and index 1 stores "internal"; commit
								// is synchronous here and its boolean result is logged. Any other
								// index stores nothing.
								case 0:
									editor.putString("querystrat", "external");
									result = editor.commit();
									Log.d(TAG, "ff is " + result);
									break;
								case 1:
									editor.putString("querystrat", "internal");
									result = editor.commit();
									Log.d(TAG, "f is " + result);
									break;
								default:
									break;
							}
						}
					});
					final AlertDialog alert = builder.create();
					// Touching outside dismisses the dialog without saving, since only the item
					// callback writes.
					alert.setCanceledOnTouchOutside(true);
					alert.show();
					break;
				default:
					break;
			}
		}
	};

	@Override protected ActionBarType getActionBarType() {
		return ActionBarType.ARROW;
	}

	/**
	 * Builds an unsaved ringtone from fixed sample strings and a 4180 ms duration for the preview
	 * row.
	 */
	private void showPreviewRingtone() {
		RRRingtone previewRingtone = new RRRingtone();
		previewRingtone.album = getString(R.string.fake_album);
		previewRingtone.artist = getString(R.string.fake_artist);
		previewRingtone.data = getString(R.string.fake_filelocation);
		previewRingtone.duration = 4180;
		previewRingtone.displayName = getString(R.string.fake_displayname);

		bindPreviewRingtone(previewRingtone);
	}

	@SuppressLint("NewApi")
	void bindPreviewRingtone(final RRRingtone ringtone)
	{
		previewRingtoneItem.setTitle(ringtone.displayName);
		previewRingtoneItem.setArtist(ringtone.artist);
		previewRingtoneItem.setAlbum(ringtone.album);

		// Whole minutes, then the leftover seconds padded to two digits: 4180 ms gives 0 minutes
		// and 4 seconds, shown as "0:04"; 125000 ms gives "2:05".
		String time = String.format("%d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(ringtone.duration),
				TimeUnit.MILLISECONDS.toSeconds(ringtone.duration) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ringtone.duration))
		);
		previewRingtoneItem.setTime(time);
		previewRingtoneItem.setFileLocation(ringtone.data);
	}

	/**
	 * Dispatches by comparing against the stored view references, so at most one branch runs.
	 * Afterwards any clicked view with a content description is logged to analytics, including
	 * views no branch handled.
	 */
	@Override public void onClick(View v) {
		if (v == rateAppViewGroup)
		{
			final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mitarel.randomringtonesmanager"));
			startActivity(rateIntent);
		}
		else if (v == contactMeViewGroup)
		{
	        final Intent contactIntent = new Intent(Intent.ACTION_SENDTO);
	        contactIntent.setData(Uri.parse("mailto:"));
	        contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@ringtones-app.example"});
	        contactIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject));
	        // Checks that some app can handle the mailto intent before starting it, so a device
	        // without an email app gets a toast instead of an ActivityNotFoundException.
	        if (contactIntent.resolveActivity(getPackageManager()) != null) {
	            startActivity(contactIntent);
	        }
	        else {
	        	DebugUtils.showToast(this, "Could not start any email apps!");
	        }
		}
		else if (v == whatsNewViewGroup) {
			startActivity(WhatsNewActivity.createIntent(this));
		}
		else if (v == goProView)
		{
			startActivity(RRMProActivity.newIntent(this));
		}
		else if (v == downloadPlaylistView)
		{
			Intent intent = PlaylistGetterActivity.createIntentFromHome(this, true);
			startActivity(intent);
		}
		else if (v == permissionsView) {
			Intent intent = PermissionsActivity.createIntent(this);
			startActivity(intent);
		} else if (v == soundInspectorView) {
			Intent intent = SoundInspectorActivity.Companion.createIntent(this);
			startActivity(intent);
		} else if (v == notificationPriorityViewGroup) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preferences_notification_priority_title)
				.setItems(R.array.preferences_notification_priority_items, new DialogInterface.OnClickListener() {
					@Override public void onClick(final DialogInterface dialog, final int which) {
						// List index to stored priority: Default, High, Low, Max, Min. The
						// order of R.array.preferences_notification_priority_items must match this
						// mapping. Any other index stores nothing.
						switch (which) {
							case 0:
								AppPreferences.setNotificationPriority(SettingsActivity.this, NotificationCompat.PRIORITY_DEFAULT);
								break;
							case 1:
								AppPreferences.setNotificationPriority(SettingsActivity.this, NotificationCompat.PRIORITY_HIGH);
								break;
							case 2:
								AppPreferences.setNotificationPriority(SettingsActivity.this, NotificationCompat.PRIORITY_LOW);
								break;
							case 3:
								AppPreferences.setNotificationPriority(SettingsActivity.this, NotificationCompat.PRIORITY_MAX);
								break;
							case 4:
								AppPreferences.setNotificationPriority(SettingsActivity.this, NotificationCompat.PRIORITY_MIN);
								break;
							default:
								break;
						}
					}
				});
			final AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} else if (v == notificationChannelView) {
			// Item indexes map to the ring, notification, music and alarm streams, so the order of
			// R.array.preferences_notification_volumechannel_items must match this mapping.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.preferences_notification_volumechannel_title)
					.setItems(R.array.preferences_notification_volumechannel_items, new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case 0:
									AppPreferences.setPreferredVolumeStream(SettingsActivity.this, AudioManager.STREAM_RING);
									break;
								case 1:
									AppPreferences.setPreferredVolumeStream(SettingsActivity.this, AudioManager.STREAM_NOTIFICATION);
									break;
								case 2:
									AppPreferences.setPreferredVolumeStream(SettingsActivity.this, AudioManager.STREAM_MUSIC);
									break;
								case 3:
									AppPreferences.setPreferredVolumeStream(SettingsActivity.this, AudioManager.STREAM_ALARM);
									break;
								default:
									break;
							}
							// Runs even for an unmatched index, in which case the title just shows
							// the stream already stored.
							updateNotificationChannelTitle();
						}
					});
			final AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}

		if (v.getContentDescription() != null) {
			AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed", String.valueOf(v.getContentDescription()));
		}
	}

	/**
	 * Reads the stored stream and picks its label string; a stream outside the four handled cases
	 * leaves channelName null when it is formatted into the title.
	 */
	private void updateNotificationChannelTitle() {
		TextView notificationChannelTitle = (TextView)findViewById(R.id.pref_notification_channel_title);
		String channelName = null;

		switch (AppPreferences.getPreferredVolumeStream(SettingsActivity.this)) {
			case AudioManager.STREAM_NOTIFICATION:
				channelName = getString(R.string.notification);
				break;
			case AudioManager.STREAM_ALARM:
				channelName = getString(R.string.alarm);
				break;
			case AudioManager.STREAM_MUSIC:
				channelName = getString(R.string.music);
				break;
			case AudioManager.STREAM_RING:
				channelName = getString(R.string.ring);
				break;
		}

		notificationChannelTitle.setText(getString(R.string.pref_ringtonechannel_title, channelName));
	}
}
