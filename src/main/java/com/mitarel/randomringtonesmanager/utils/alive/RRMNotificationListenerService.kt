/*
 * Listens for posted notifications, batches the clearable, non-ongoing ones and plays a tone from
 * the posting app's playlist for each. Posts pass through queueNotification into
 * pendingNotifications, and a removal that arrives before processing drops them. Each post
 * restarts a 50 ms coroutine in prepareJob, which then runs processNotification on every pending
 * entry and clears the map. processNotification sets lastPostedTime, which queueNotification reads
 * to ignore posts within one second of it. The static listenerConnected flag is set on connect and
 * cleared on disconnect or unbind, and getAccessState checks it before the secure setting.
 */
package com.mitarel.randomringtonesmanager.utils.alive

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.content.ServiceConnection
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.mitarel.randomringtonesmanager.activities.SoundInspectorActivity
import com.mitarel.randomringtonesmanager.utils.AppPreferences
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils
import com.mitarel.randomringtonesmanager.utils.DebugUtils
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RRMNotificationListenerService : NotificationListenerService() {

    private var prepareJob: Job? = null
    private val notificationsByKey = HashMap<String, StatusBarNotification>()
    private val notificationsByGroupKey = HashMap<String, StatusBarNotification>()
    /**
     * Concurrent because listener callbacks add and remove entries while the launched coroutine
     * iterates over them on another thread.
     */
    private val pendingNotifications = ConcurrentHashMap<StatusBarNotification, Ranking>()

    companion object {
        private val TAG = RRMNotificationListenerService::class.java.simpleName

        private var listenerConnected: Boolean = false  // static variable indicate status of Notification Listener.

        // Starts at class-load time, so any post in the first second after the class loads counts
        // as recent and is skipped.
        private var lastPostedTime: Long = Date().time

        fun isListenerConnected(): Boolean {
            return listenerConnected
        }

        /**
         * Check if app permission is enabled
         */
        fun getAccessState(context: Context): NotificationAccessEnabledEnum {
            if (isListenerConnected()) {
                //Notification-listener service is bound and connected.
                return NotificationAccessEnabledEnum.READY
            }
            // The package name is looked for as a substring anywhere in this setting's string, so
            // no exact component match is required.
            val accessSettings = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            val pkgName = context.packageName
            return if (accessSettings != null && accessSettings.contains(pkgName)) {
                NotificationAccessEnabledEnum.ALLOWED_BUT_NOT_BOUND
            } else {
                //Notification access is not granted.
                NotificationAccessEnabledEnum.NOT_ALLOWED
            }
        }
    }

    /**
     * Returns the live map itself, so changes made by a caller affect the pending batch.
     */
    fun getPendingNotifications(): ConcurrentHashMap<StatusBarNotification, Ranking> {
        return pendingNotifications
    }

    /**
     * Replaces the reference without cancelling any job it held before.
     */
    fun setPrepareJob(job: Job?) {
        prepareJob = job
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)

        Log.d(TAG, "onNotificationPosted " + sbn + "\n ")
        queueNotification(sbn, null)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap) {
        super.onNotificationPosted(sbn, rankingMap)

        Log.d(TAG, "onNotificationPosted " + sbn + "\n " + rankingMap)
        queueNotification(sbn, rankingMap)
    }

    private fun queueNotification(sbn: StatusBarNotification,
                                  rankingMap: RankingMap?) {
        val started = Date().time
        // Example: if the last notification was processed at 10000 ms and this one arrives at
        // 10600 ms, 600 < 1000 makes it recent and it is ignored.
        val recentlyPosted = started - lastPostedTime < TimeUnit.SECONDS.toMillis(1)
        if (!sbn.isOngoing && sbn.isClearable && !recentlyPosted) {
            val oldSize = pendingNotifications.size
            Log.d(TAG, "Setting $sbn")
            val ranking = Ranking()
            // With no ranking map, from the single-argument callback, the Ranking stays a blank
            // default.
            rankingMap?.getRanking(sbn.key, ranking)
            Log.d(TAG, "ranking is " + ranking)
            pendingNotifications[sbn] = ranking
            // An unchanged size means an equal key was already queued and has been overwritten.
            if (oldSize == pendingNotifications.size) {
                Log.w(TAG, "Duplicate item...")
            }
            if (prepareJob != null) {
                // Cancelling restarts the 50 ms wait, so a burst of posts is processed once, 50 ms
                // after the last of them.
                prepareJob!!.cancel()
                Log.w(TAG, "Cancelled previous coroutine")
            }
            // Wait briefly so that a burst of notifications is handled together
            prepareJob = GlobalScope.launch {
                // The delay is where cancellation takes effect; once past it the batch runs to the
                // end.
                delay(50)

                for ((key, value) in pendingNotifications) {
                    processNotification(key, value)
                }
                pendingNotifications.clear()
                // Clearing the reference lets the next post skip the cancel step.
                prepareJob = null
            }
        } else
            Log.d(TAG, "Not making noise: " + sbn.isOngoing + sbn.isClearable + recentlyPosted
            )
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        listenerConnected = true
        DebugUtils.showDebugToast(this, "onListenerConnected")
        // Sets the static flag before broadcasting, so a receiver that calls getAccessState gets
        // READY.
        BroadcastUtils.sendListenerConnected(applicationContext)
    }

    override fun onDestroy() {
        DebugUtils.showDebugToast(this,"onDestroy")
        super.onDestroy()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        removePendingNotification(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationRemoved(sbn, rankingMap)
        removePendingNotification(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        super.onNotificationRemoved(sbn, rankingMap, reason)
        Log.d(TAG, "onNotificationRemoved Reason " + reason)
        removePendingNotification(sbn)
    }

    private fun removePendingNotification(sbn: StatusBarNotification?) {
        // A notification dismissed during the 50 ms wait is dropped here and never reaches
        // processNotification. The removal carries a new object, so it is matched by key.
        val removed = pendingNotifications.keys.removeAll { it.key == sbn?.key }
        Log.d(TAG, "Removed $removed")
    }

    private fun processNotification(notification: StatusBarNotification, ranking: Ranking) {
        // Keeps the latest notification per key and per group key; a later one with the same key
        // replaces the earlier one.
        notificationsByKey[notification.key] = notification
        notificationsByGroupKey[notification.groupKey] = notification
        Log.d(TAG, "processing $notification\n with rankingMap $ranking")

        var channel: NotificationChannel? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Channels only exist from Android O; on older versions the channel is logged as null.
            channel = ranking.channel
        Log.d(TAG, "channel is $channel\n")
        // These flag checks only feed the logs below and do not affect which tone plays.
        val group_summary = notification.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0
        val auto_cancel = notification.notification.flags and Notification.FLAG_AUTO_CANCEL != 0
        val foreground_service = notification.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0
        val insistent = notification.notification.flags and Notification.FLAG_INSISTENT != 0
        val local_onl = notification.notification.flags and Notification.FLAG_LOCAL_ONLY != 0
        val no_clear = notification.notification.flags and Notification.FLAG_NO_CLEAR != 0
        val ongoing_even = notification.notification.flags and Notification.FLAG_ONGOING_EVENT != 0
        val alertOnlyOnce = notification.notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0
        val highPriority = notification.notification.flags and Notification.FLAG_HIGH_PRIORITY != 0
        val show_lights = notification.notification.flags and Notification.FLAG_SHOW_LIGHTS != 0
        // 0.inv() has every bit set, so this is true when any default flag is present.
        val all = notification.notification.defaults and 0.inv() != 0
        val lights = notification.notification.defaults and Notification.DEFAULT_LIGHTS != 0
        val sound = notification.notification.defaults and Notification.DEFAULT_SOUND != 0
        val vibrate = notification.notification.defaults and Notification.DEFAULT_VIBRATE != 0
        Log.d(TAG, "all: $all"
                + "lights: " + lights
                + "sound: " + sound
                + "vibrate: " + vibrate)
        Log.d(TAG, "group_summary: " + group_summary
                + " auto_cancel: " + auto_cancel
                + " foreground_servic: " + foreground_service
                + " insistent: " + insistent
                + " local_onl: " + local_onl
                + " no_clear: " + no_clear
                + " ongoing_even: " + ongoing_even
                + " alertOnlyOnce: " + alertOnlyOnce
                + " high_priority: " + highPriority
                + " show_lights: " + show_lights)
        // Stamped after the notification is accepted, so queueNotification drops posts in the next
        // second; entries already in this batch are still processed.
        lastPostedTime = Date().time

        SoundInspectorActivity.addNotification(notification, applicationContext)

        val packageName = notification.packageName
        // Played for every processed notification, before and regardless of the playlist lookup.
        RingtoneUtils.playDefaultNoise(applicationContext)

        val playlist = AppPreferences.getDefaultPlaylist(applicationContext, packageName)

        // A missing playlist, a null tone list or an empty one all take the warning branch and
        // play no tone.
        if (playlist != null && playlist.mTonesList != null && playlist.mTonesList.size != 0) {
            var priority = notification.notification.priority

            // On Android N and above a fixed priority value is passed on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For example, a notification with priority 1 is passed on as 3 on N and above;
                // only older versions keep its own value.
                priority = 3
            }

            RingtoneUtils.playNextTone(applicationContext, playlist, false, priority)
        } else {
            Log.w(TAG, "No results and/or ringtones for $packageName!!!")

            DebugUtils.showDebugToast(applicationContext, "No results and/or ringtones for $packageName!!!")
        }
    }

    override fun unbindService(conn: ServiceConnection) {
        Crashlytics.logException(Throwable("NotificationListenerService Unbind!!"))
        DebugUtils.showDebugToast(applicationContext, "NotificationListenerService Unbind!!")
        // Cleared before calling super, so getAccessState stops reporting READY during the unbind.
        listenerConnected = false

        super.unbindService(conn)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // After this, getAccessState falls back to the secure setting and can report
        // ALLOWED_BUT_NOT_BOUND.
        listenerConnected = false
        val msg = "onListenerDisconnected: requestRebind!!"
        DebugUtils.showDebugToast(this, msg)

        Crashlytics.logException(Throwable("onListenerDisconnected"))
    }

    /**
     * getAccessState returns READY while the listener is connected, and otherwise reads the secure
     * setting to choose between the other two.
     */
    enum class NotificationAccessEnabledEnum {
        READY, ALLOWED_BUT_NOT_BOUND, // Permission given, but not working.
        NOT_ALLOWED
    }
}
