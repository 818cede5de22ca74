/*
 * Keeps a newest-first log of sounds: the default ringtone, ringtones picked from a playlist, and
 * posted notifications. The log is a companion list capped at 20 entries, so it outlives any
 * single screen. Other code adds entries through the companion add methods, and each one inserts
 * at index 0, drops the oldest and then calls BroadcastUtils.sendNotificationReceived. While the
 * activity is started, it listens on LocalBroadcastManager for three actions and redraws a
 * RecyclerView whose adapter reads the shared list directly. On each resume it checks notification
 * listener access to choose between the enable button and a service error, and it shows a tutorial
 * while the list is empty.
 */
package com.mitarel.randomringtonesmanager.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.Ringtone
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.mitarel.randomringtonesmanager.R
import com.mitarel.randomringtonesmanager.model.RRMPlaylist
import com.mitarel.randomringtonesmanager.model.RRRingtone
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils
import com.mitarel.randomringtonesmanager.utils.DebugUtils
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService.NotificationAccessEnabledEnum
import java.text.SimpleDateFormat
import java.util.Date

class SoundInspectorActivity : BaseActivity() {

    lateinit var mRecyclerView: RecyclerView
    lateinit var mTutorialViewGroup: View
    /**
     * Holds no rows of its own: every count and bind goes to the companion entries list, so a
     * clear here empties the log for every caller.
     */
    lateinit var mAdapter: SoundInspectorAdapter

    private var enableNotificationsViewGroup: View? = null
    private var enableNotificationsButton: View? = null
    private lateinit var mServiceError: View

    override fun getAdView(): View {
        return findAdView()
    }

    /**
     * The adapter is created before any view lookup, so that onResume and the receiver can use it
     * once the layout is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = SoundInspectorAdapter()
        setContentView(R.layout.activity_soundinspector)
        mRecyclerView = findViewById(R.id.soundinspector_recyclerview)
        enableNotificationsViewGroup = findViewById(R.id.soundinspector_enablenotifications_viewgroup)
        enableNotificationsButton = findViewById(R.id.soundinspector_enablenotificationsbutton)
        mServiceError = findViewById(R.id.soundinspector_serviceerror)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mAdapter
        mTutorialViewGroup = findViewById(R.id.soundinspector_tutorialviewgroup)
        title = getString(R.string.title_soundinspectoractivity)

        enableNotificationsButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the system screen where the user grants notification listener access, and
                // onResume checks the result when the user comes back.
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
        })
    }

    /**
     * Access is checked again on every resume, so the views follow any change the user made in
     * system settings while away.
     */
    override fun onResume() {
        super.onResume()
        updateNotificationAccessViews()
        updateTutorialVisibility()
    }

    /**
     * There are three states. READY hides both the prompt and the error. NOT_ALLOWED shows the
     * prompt with its button. ALLOWED_BUT_NOT_BOUND shows the prompt without the button, plus the
     * error, and also empties the shared log.
     */
    private fun updateNotificationAccessViews() {
        val notificationAccessState: RRMNotificationListenerService.NotificationAccessEnabledEnum = RRMNotificationListenerService.getAccessState(this)
        when (notificationAccessState) {
            NotificationAccessEnabledEnum.READY -> {
                enableNotificationsViewGroup!!.visibility = View.GONE
                mServiceError.visibility = View.GONE
            }
            NotificationAccessEnabledEnum.ALLOWED_BUT_NOT_BOUND -> {
                enableNotificationsViewGroup!!.visibility = View.VISIBLE
                enableNotificationsButton!!.visibility = View.GONE
                mServiceError.visibility = View.VISIBLE
                // Clearing changes the item count, so the tutorial visibility is checked again
                // right away.
                mAdapter.clearEntries()
                updateTutorialVisibility()
            }
            NotificationAccessEnabledEnum.NOT_ALLOWED -> {
                enableNotificationsViewGroup!!.visibility = View.VISIBLE
                enableNotificationsButton!!.visibility = View.VISIBLE
                mServiceError.visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_soundinspector, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only menu_clear is handled here, and every other item goes to the base class.
        return when (item.getItemId()) {
            R.id.menu_clear -> {
                mAdapter.clearEntries()
                // Clearing leaves zero items, so the tutorial is shown again.
                updateTutorialVisibility()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onUpButtonClicked() {
        onBackPressed()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A null action matches none of the cases below and is ignored.
            if (intent.action == null) {
                return
            }
            when (intent.action) {
                "ACTION_RRM_NOTIFICATION_PLAYED", "ACTION_NOTIFICATION_RECEIVED", "ACTION_NOTIFICATION_IGNORED" -> {
                    // Broadcasts do not match adds one to one: a played tone sends two, and a full
                    // list may or may not have dropped its last row. So every row is refreshed.
                    mAdapter.notifyDataSetChanged()
                    updateTutorialVisibility()
                    // New entries are inserted at index 0, so scrolling to the top brings the
                    // newest row into view.
                    mRecyclerView.layoutManager!!.scrollToPosition(0)
                }
            }
            return
        }
    }

    private fun updateTutorialVisibility() {
        // An alpha animation runs in both branches. Visibility changes at once, so only the
        // fade-in is seen, and hiding is immediate.
        if (mAdapter.getItemCount() == 0) {
            mTutorialViewGroup.visibility = View.VISIBLE
            mTutorialViewGroup.animate().alpha(1.0f).start()
            return
        }
        mTutorialViewGroup.visibility = View.GONE
        mTutorialViewGroup.animate().alpha(0.0f).start()
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered here and unregistered in onStop, so list updates only arrive
        // while the screen is started. Entries added while it was stopped are shown here.
        val intentFilter: IntentFilter = IntentFilter("ACTION_NOTIFICATION_RECEIVED")
        intentFilter.addAction("ACTION_RRM_NOTIFICATION_PLAYED")
        intentFilter.addAction("ACTION_NOTIFICATION_IGNORED")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
        // Redraws every row, since the shared list may have changed while no receiver was
        // registered.
        mAdapter.notifyDataSetChanged()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart, so the receiver never holds a stopped activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    override fun getActionBarType(): BaseActivity.ActionBarType {
        return BaseActivity.ActionBarType.ARROW
    }

    /**
     * Reads straight from Companion.entries, so every list change must be followed by a notify
     * call for the RecyclerView to stay consistent.
     */
    inner class SoundInspectorAdapter : RecyclerView.Adapter<SoundInspectorViewHolder>() {
        override fun getItemCount(): Int {
           return Companion.entries.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewtype: Int): SoundInspectorViewHolder {
            return SoundInspectorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_soundinspector, parent, false))
        }

        override fun onBindViewHolder(holder: SoundInspectorViewHolder, position: Int) {
            val entry: SoundEntry = Companion.entries[position]
            // A null disabled flag counts as enabled, because isDisabled compares it with true.
            holder.rootView.setEnabled(!entry.isDisabled())
            holder.iconView.setImageDrawable(entry.appIcon)
            holder.appTitleView.text = entry.appName
            if (!TextUtils.isEmpty(entry.notificationText)) {
                // The ticker text is inserted into a formatted string only when it is non-empty.
                // Otherwise the field is cleared, so a recycled row does not keep the text of an
                // earlier entry.
                holder.notificationTextView.text = getString(R.string.soundinspector_notificationtext_formatter, entry.notificationText)
            } else {
                holder.notificationTextView.text = null
            }
            holder.soundView.text = entry.soundTitle
            holder.volumeIconView.setImageResource(entry.volumeIconRes)
            // Formats the moment the entry was created, as 24-hour time.
            holder.timestampView.text = Companion.timeFormatter.format(entry.timestamp)
            // Red follows a 10-second cycle and green a 20-second cycle, with blue fixed at 0, so
            // entries made a few seconds apart get different colours.
            val red = computeColorChannel(entry.timestamp.time, 1)
            val green = computeColorChannel(entry.timestamp.time, 2)
            val blue = 0
            Log.d(Companion.tag, red.toString())
            val color = Color.rgb(red, green, blue)
            holder.typeColorView.setBackgroundColor(color)
            holder.rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A null intent leads to a snackbar naming the app instead of starting an
                    // activity.
                    var intent: Intent? = entry.intent
                    if (intent != null) {
                        startActivity(intent)
                        DebugUtils.showToast(view.context, getString(R.string.soundinspector_setsoundtosilent))
                    } else {
                        DebugUtils.showSnackbar(mRecyclerView, getString(R.string.soundinspector_nointentfound, entry.appName))
                    }
                }
            })
        }

        // Triangle wave over the timestamp: rises from 0 to 255 and back, the period grows with the channel
        private fun computeColorChannel(timestamp: Long, colorChannel: Int): Int {
            // With channel 1, max is 5000 and the timestamp is taken modulo 10000. A remainder of
            // 3000 gives 3000/5000*255 = 153. A remainder of 7000 becomes 7000 - 2000*2 = 3000,
            // which is also 153. A remainder of 5000 gives 255.
            val max = colorChannel * 5000
            val channel_timestamp = timestamp % (colorChannel * 10000)
            return ((if (channel_timestamp > max) channel_timestamp - (channel_timestamp % max) * 2 else channel_timestamp).toDouble() / max * 255).toInt()
        }

        fun clearEntries() {
            // The old count is read before the list is replaced, because afterwards getItemCount
            // returns 0 and the removal notice would cover no rows.
            val itemCount: Int = getItemCount()
            entries = ArrayList()
            notifyItemRangeRemoved(0, itemCount)
        }
    }

    inner class SoundInspectorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View = itemView.findViewById(R.id.item_soundinspector_root)
        val iconView: ImageView = itemView.findViewById(R.id.item_soundinspector_icon)
        val appTitleView: TextView = itemView.findViewById(R.id.item_soundinspector_apptitle)
        val notificationTextView: TextView = itemView.findViewById(R.id.item_soundinspector_notificationtext)
        val soundView: TextView = itemView.findViewById(R.id.item_soundinspector_sound)
        val volumeIconView: ImageView = itemView.findViewById(R.id.item_soundinspector_volumeicon)
        val timestampView: TextView = itemView.findViewById(R.id.item_soundinspector_timestamp)
        val typeColorView: View = itemView.findViewById(R.id.item_soundinspector_typecolor)
    }

    /**
     * Each constructor describes one sound source, and each one stamps the entry with the time it
     * was created.
     */
    private class SoundEntry {
        val appIcon: Drawable
        val appName: String
        private var disabled: Boolean? = null
        private val packageName: String
        val intent: Intent?
        val notificationText: String?
        val soundTitle: String
        val timestamp: Date
        private val timeText: String
        val volumeIconRes: Int

        /**
         * Represents the phone's default ringtone. Its intent opens the system sound settings, and
         * the fixed package name is only used to look up the icon.
         */
        constructor(context: Context, defaultRingtone: Ringtone) {
            this.timestamp = Date()
            this.soundTitle = defaultRingtone.getTitle(context)
            this.volumeIconRes = R.drawable.ic_volume_up_black_48dp
            this.timeText = Companion.timeFormatter.format(Date())
            this.appName = context.getString(R.string.phone)
            this.packageName = "com.mitarel.randomringtonesmanager.ringtones"
            this.intent = Intent("android.settings.SOUND_SETTINGS")
            this.appIcon = RRMPlaylist.getAppIcon(context, this.packageName)
            this.notificationText = null
        }

        /**
         * Represents a ringtone chosen from one of this app's playlists. Its title combines the
         * playlist's app name with the playlist name. The intent is null, so tapping the row shows
         * the no-intent snackbar.
         */
        constructor(ringtone: RRRingtone, playlist: RRMPlaylist, context: Context) {
            this.timestamp = Date()
            this.appName = context.getString(R.string.soundinspector_rrmtitle_formatter, playlist.appName, playlist.name)
            this.packageName = context.packageName
            this.intent = null
            this.appIcon = RRMPlaylist.getAppIcon(context, this.packageName)
            this.timeText = Companion.timeFormatter.format(Date())
            // Falls back to a "no sound" string when the ringtone has no display name.
            this.soundTitle = if (ringtone.displayName != null) ringtone.displayName else context.getString(R.string.sound_inspector_nosound)
            this.volumeIconRes = R.drawable.ic_volume_up_black_48dp
            this.notificationText = null
        }

        /**
         * Represents a posted notification, taking its text, sound and package from it.
         */
        constructor(sbn: StatusBarNotification, context: Context, disabled: Boolean? = null, deviceMuted: Boolean? = null) {
            this.timestamp = Date()
            this.disabled = disabled
            this.notificationText = if(sbn.notification.tickerText != null) sbn.notification.tickerText.toString() else null
            this.packageName = sbn.getPackageName()
            this.appIcon = RRMPlaylist.getAppIcon(context, this.packageName)
            val appInfo: ApplicationInfo?
            var appName: String
            try {
                // A NameNotFoundException from this lookup leaves "-" as the app name.
                appInfo = context.getPackageManager().getApplicationInfo(this.packageName, 0)
                appName =  (if (appInfo != null) appInfo.loadLabel(context.getPackageManager()) else null).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                appName = "-"
            }
            this.appName = appName
            // The title is the sound URI as a string. With no sound, the title is empty and the
            // icon resource is 0.
            this.soundTitle = if(sbn.notification.sound != null) sbn.notification.sound.toString() else ""
            this.volumeIconRes = if(sbn.notification.sound != null) R.drawable.ic_volume_up_black_48dp else 0
            this.timeText = Companion.timeFormatter.format(Date(sbn.postTime))
            // On Android O and later, the intent opens this app's notification settings, using the
            // package extra. On older versions it is the app's launch intent, which may be null
            // and then leads to the snackbar on tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val settingsIntent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                this.intent = settingsIntent
            } else {
                val pm: PackageManager = context.getPackageManager()
                this.intent = pm.getLaunchIntentForPackage(sbn.getPackageName())
            }
        }

        fun isDisabled(): Boolean {
            return disabled == true;
        }
    }

    companion object {
        /**
         * The cap checked by trimEntries. One entry is dropped per insert, so the list holds at
         * most 20 entries, and it relies on every add going through trimEntries.
         */
        private var maxEntries = 20
        private var entries: ArrayList<SoundEntry> = ArrayList(Companion.maxEntries)
        private val tag = SoundInspectorActivity::class.java.simpleName
        /**
         * A single formatter shared by the binding code and every SoundEntry.
         */
        private val timeFormatter: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")

        fun getMaxEntries(): Int {
            return Companion.maxEntries
        }

        fun createIntent(context: Context): Intent {
            return Intent(context, SoundInspectorActivity::class.java)
        }

        /**
         * The add methods share one pattern: insert the newest entry at index 0, then trim and
         * notify.
         */
        fun addDefaultRingtone(context: Context, defaultRingtone: Ringtone) {
            Companion.entries.add(0, SoundEntry(context, defaultRingtone))
            trimEntries(context)
        }

        fun addRingtone(rrRingtone: RRRingtone, playlist: RRMPlaylist, context: Context) {
            Companion.entries.add(0, SoundEntry(rrRingtone, playlist, context))
            trimEntries(context)
        }

        fun addNotification(sbn: StatusBarNotification, context: Context) {
            Companion.entries.add(0, SoundEntry(sbn, context))
            trimEntries(context)
        }

        /**
         * Removes one entry from the end at most, which is enough because each add inserts exactly
         * one. For example, a 21st entry pushes the oldest out and leaves 20. The helper method is
         * called even when nothing is removed.
         */
        private fun trimEntries(context: Context) {
            if (Companion.entries.size > getMaxEntries()) {
                Companion.entries.removeAt(Companion.entries.size - 1)
            }
            BroadcastUtils.sendNotificationReceived(context)
        }
    }

    protected fun findAdView(): AdView {
        // The cast assumes the ad_container view is an AdView, and it throws if that view is of
        // any other type.
        return findViewById<View>(R.id.ad_container) as AdView
    }

    override fun hasBaseLayout(): Boolean {
        return false
    }
}
