/*
 * Static accessors over one private SharedPreferences file, "rrm_prefs", which is reopened through
 * getPrefs on every call, so the class itself holds no state. Most methods read or write a single
 * key with a fixed default, and a missing key yields that default. A few methods mix stored values
 * with other inputs. Ad display depends on the billing status, the notification-API flag on the
 * platform version, and the default-playlist lookup on content-provider queries whose result is
 * written back. Writes use apply, which is asynchronous, except setShowDialog, which uses commit.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mitarel.randomringtonesmanager.injection.ServiceRegistry;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;

import java.util.Date;

public class AppPreferences {

	private static final String TAG = "AppPreferences";

	/**
	 * Every accessor goes through here, so all keys share one file, and MODE_PRIVATE keeps it to
	 * this app.
	 */
	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE);
	}

	public static boolean isShowAdsEnabled(final Context context) {
		final BillingUtils.RrmProStatus status = BillingUtils.getInstance().getStatus();
		// Any status other than PRO or PRO_CROWDSOURCED_V2 forces ads on and ignores the stored
		// choice. For example, a PRO status with a stored false returns false, while a non-PRO
		// status with a stored false still returns true.
		if(!(status == BillingUtils.RrmProStatus.PRO || status == BillingUtils.RrmProStatus.PRO_CROWDSOURCED_V2)){
			return true;
		}
		//if the user has paid, decide based on a user-provided preference
		return getPrefs(context).getBoolean("key_show_ads", true);
	}

	public static void setShowAdsEnabled(final Context context, final boolean value) {
		getPrefs(context).edit().putBoolean("key_show_ads", value).apply();
	}

	public static String getQueryStrategy(final Context context) {
		return getPrefs(context).getString("querystrat", "external");
	}

	public static void setShowDialog(final Context context, final boolean value){
		// commit writes synchronously and blocks until the write is done, unlike the apply used by
		// the other setters.
		getPrefs(context).edit().putBoolean("showDialog",value).commit();
	}

	public static void saveDefaultPlaylist(final Context context, final RRMPlaylist playlist){
		// The package name itself is the key, so each package maps to at most one playlist id, and
		// saving another playlist for the same package overwrites it.
		getPrefs(context).edit().putInt(playlist.getPackageName(), playlist.id).apply();
		Log.d(TAG, "Setting "+playlist.getAppName()+" "+playlist.id+" default for "+playlist.getPackageName());
	}

	/**
	 * Tries the saved id first, then searches by package name, and returns null only when both
	 * find nothing.
	 */
	public static RRMPlaylist getDefaultPlaylist(final Context context, final String appPackage) {
		// -1 means no id was saved for this package, and the id query is still run with that
		// value.
		int playlistId = getPrefs(context).getInt(appPackage,-1);
		// A stored 0 is remapped before querying, so a saved 0 looks up _id = 1.
		if(playlistId == 0){
			playlistId = 1;
		}
		Cursor c = context.getContentResolver().query(Uri.parse(RRMPlaylist.CONTENT_URI),
				null,"_id = ?", new String[]{ String.valueOf(playlistId) },null);
		if(c!=null && c.moveToFirst()){
			RRMPlaylist defaultPlaylist = RRMPlaylist.parseFromCursor(c,context);
			c.close();
			// A row found by id is returned only if it belongs to appPackage. A mismatch falls
			// through to the package-name search instead of returning another app's playlist.
			if(defaultPlaylist.getPackageName().equals(appPackage))
				return defaultPlaylist;
		}else if(c!=null && !c.isClosed()){
			// Closes the cursor when the query returned no rows, so it is not leaked.
			c.close();
		}

		// fall back to looking the playlist up by its package name
		c = context.getContentResolver().query(Uri.parse(RRMPlaylist.CONTENT_URI),
				null,"app_packagename = ?",
				new String[]{ String.valueOf(appPackage) },null);
		// Takes the first matching row with no sort order given, then saves its id so the next
		// call can find it directly by id.
		if(c!=null && c.moveToFirst()) {
			RRMPlaylist defaultPlaylist = RRMPlaylist.parseFromCursor(c,context);
			c.close();
			saveDefaultPlaylist(context,defaultPlaylist);
			return defaultPlaylist;
		}else if(c!=null && !c.isClosed()){
			c.close();
		}
		// Callers must handle null here, because no playlist row exists for this package.
		return null;
	}

	public static String getStringPref(final Context context, final String key){
		// A missing key returns an empty string rather than null.
		return getPrefs(context).getString(key,"");
	}

	public static boolean shouldShowFilterCheckboxes(final Context context){
		return getPrefs(context).getBoolean("rrmshouldshowfiltercheckboxes",false);
	}

	public static boolean shouldShowGeofenceNotification(final Context context) {
		return getPrefs(context).getBoolean("rrmshouldshowgeofencenotification", true);
	}

	public static void setStringPref(final Context context, final String key, final String value){
		getPrefs(context).edit().putString(key,value).apply();
	}
	public static long getCsLastUpdated(final Context context){
		return getPrefs(context).getLong("rrmcslastupdated",0);
	}

	public static int getPcsArtist2(final Context context){
		return getPrefs(context).getInt("rrmpcsartist2",0);
	}

	public static boolean shouldVibrateOnSms(final Context context){
		return getPrefs(context).getBoolean("smsvibrate",true);
	}

	public static void setSmsVibrate(final Context context, final boolean shouldVibrate){
		getPrefs(context).edit().putBoolean("smsvibrate",shouldVibrate).apply();
	}

	public static boolean isServiceEnabled(final Context context){
		return getPrefs(context).getBoolean("serviceenabled",false);
	}

	public static boolean shouldShowWhatsNew(final Context context) {
		return getPrefs(context).getBoolean("whatsnew",true);
	}

	public static void setShowWhatsNew(final Context context, final boolean shouldShow){
		getPrefs(context).edit().putBoolean("whatsnew", shouldShow).apply();
	}

	public static void setLastPosition(final Context context, final int position) {
		getPrefs(context).edit().putInt("lastpos", position).apply();
	}

	public static int getLastPosition(final Context context) {
		return getPrefs(context).getInt("lastpos",0);
	}

	public static void removePref(final Context context, final String key) {
		getPrefs(context).edit().remove(key).apply();
	}

	public static long getLastDailyAnalytics(final Context context) {
		long dailyAnalyticsTimestamp = getPrefs(context).getLong
				("lastdailyanalyitcs",0);
		// Initialises lazily. The first call stores the current time and returns it, so later
		// calls return that fixed moment until setLastDailyAnalytics changes it.
		if(dailyAnalyticsTimestamp == 0) {
			dailyAnalyticsTimestamp = new Date().getTime();
			setLastDailyAnalytics(context, dailyAnalyticsTimestamp);
		}
		return dailyAnalyticsTimestamp;
	}

	public static void setLastDailyAnalytics(final Context context, final long timestamp) {
		// The key literal must stay identical to the one read in getLastDailyAnalytics, or that
		// method will keep treating the value as unset.
		getPrefs(context).edit().putLong("lastdailyanalyitcs",
				timestamp).apply();
	}

	public static void incrementDailyCount(final Context context){
		final SharedPreferences pref = getPrefs(context);
		// Reads the current count, 0 when absent, and stores it plus one. resetDailyCount sets it
		// back to 0.
		int dailyCount = pref.getInt("dailycount",0);
		dailyCount++;
		pref.edit().putInt("dailycount",dailyCount).apply();
	}

	public static int getDailyCount(final Context context) {
		return getPrefs(context).getInt("dailycount",0);
	}

	public static void resetDailyCount(final Context context) {
		getPrefs(context).edit().putInt("dailycount",0).apply();
	}

	public static boolean shouldShowAddAppsSnackbar(final Context context) {
		return getPrefs(context).getBoolean("addappsnackbar",true);
	}

	public static void setAddAppsSnackbar(final Context context, final boolean shouldShow) {
		getPrefs(context).edit().putBoolean("addappsnackbar",shouldShow).apply();
	}

	public static boolean shouldShowSoundInspectorSnackbar(final Context context) {
		return getPrefs(context).getBoolean("KEY_SHOULD_SHOW_SOUNDINSPECTORSNACKBAR", true);
	}

	public static void setSoundInspectorSnackbar(final Context context, final boolean shouldShow) {
		getPrefs(context).edit().putBoolean("KEY_SHOULD_SHOW_SOUNDINSPECTORSNACKBAR", shouldShow).apply();
	}

	public static int getNotificationPriority(final Context context) {
		//defaults to the minimum notification priority
		return getPrefs(context).getInt("KEY_NOTIFICATION_PRIORITY", NotificationCompat.PRIORITY_MIN);
	}

	public static void setNotificationPriority(final Context context, final int priority) {
		getPrefs(context).edit().putInt("KEY_NOTIFICATION_PRIORITY", priority).apply();
	}

	public static int getPreferredVolumeStream(final Context context) {
		// The ring stream is used as the default until another stream is saved.
		return getPrefs(context).getInt("KEY_PREFERRED_VOLUMESTREAM", AudioManager.STREAM_RING);
	}

	public static void setPreferredVolumeStream(final Context context, final int newPreference) {
		getPrefs(context).edit().putInt("KEY_PREFERRED_VOLUMESTREAM", newPreference).apply();
	}

	public static boolean shouldDuck(final Context context) {
		return getPrefs(context).getBoolean("KEY_SHOULD_DUCK", true);
	}

	public static void setShouldDuck(final Context context, final boolean shouldDuck) {
		getPrefs(context).edit().putBoolean("KEY_SHOULD_DUCK", shouldDuck).apply();
	}

	public static boolean shouldUseNotificationApi(final Context context) {
		//never use the notification API on Oreo and above
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return false;
		}
		return getPrefs(context).getBoolean("KEY_SHOULD_USE_NOTIFICATIONAPI", false);
	}

	public static void setShouldUseNotificationApi(final Context context, final boolean shouldUse) {
		getPrefs(context).edit().putBoolean("KEY_SHOULD_USE_NOTIFICATIONAPI", shouldUse).apply();
	}

	public static boolean shouldPlayRingtoneWhileBusy(final Context context) {
		return getPrefs(context).getBoolean("KEY_PLAY_RINGTONE_WHILE_BUSY", false);
	}

	public static void setPlayRingtoneWhileBusy(final Context context, final boolean shouldPlay) {
		getPrefs(context).edit().putBoolean("KEY_PLAY_RINGTONE_WHILE_BUSY", shouldPlay).apply();
	}

	public static boolean shouldShowToneFragmentRedesign(final Context context) {
		return getPrefs(context).getBoolean("KEY_SHOULD_SHOW_TONEFRAGMENTREDESIGN", false);
	}

	public static String getLastUsedFolderLocation() {
		// Unlike the other accessors, this one takes its Context from ServiceRegistry, so a
		// Context must be registered there before the call. It returns null when no folder has
		// been saved.
		final Context context = ServiceRegistry.get(Context.class);
		return getPrefs(context).getString("KEY_LAST_USED_FOLDER_LOCATION", null);
	}

	/** Notifications are not used in debug builds or on API 26. */
	public static boolean canUseNotifications() {
		// This excludes only API 26 exactly, so API 27 and above returns true in non-debug builds.
		// shouldUseNotificationApi, by contrast, excludes every version from 26 upward.
		return !DebugUtils.isDebugBuild() && (Build.VERSION.SDK_INT != Build.VERSION_CODES.O);
	}

}
