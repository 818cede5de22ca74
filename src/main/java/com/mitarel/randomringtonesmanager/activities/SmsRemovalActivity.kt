/*
 * Moves the playlists grouped under the texttones package so they belong to the device's default
 * SMS app. onCreate finds that app's package and label and shows them. Pressing the migrate button
 * builds a progress dialog and calls migrate. migrate runs in a coroutine that rewrites each
 * playlist row's package and app name, advances the dialog, then dismisses it and posts the count.
 * The observer of that count shows a completion dialog that leads back to MainActivity. The
 * progressDialog field must be set before migrate runs, because the coroutine reads it.
 */
package com.mitarel.randomringtonesmanager.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Telephony
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.android.gms.ads.AdView
import com.mitarel.randomringtonesmanager.R
import com.mitarel.randomringtonesmanager.model.RRMPlaylist
import com.mitarel.randomringtonesmanager.utils.AppPreferences
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SmsRemovalActivity : BaseActivity() {

    lateinit var progressDialog: ProgressDialog

    /**
     * Returns at once with an empty LiveData. It receives the number of migrated playlists, or
     * null when the group is missing, only after the coroutine ends.
     */
    private fun migrate(defaultSmsPackage: String, appTitle: String): MutableLiveData<Int> {

        val liveData = MutableLiveData<Int>()

        GlobalScope.launch {
            val groupedList = RingtoneUtils.groupPlaylistsByPackage(this@SmsRemovalActivity)
            // When no playlists are grouped under this package, this is null. Then max stays 0,
            // the loop is skipped and null is posted.
            val playlists = groupedList["com.mitarel.randomringtonesmanager.texttones"]
            progressDialog.max = playlists?.size ?: 0

            playlists?.forEachIndexed { index, playlist ->
                if (index == 0) {
                    val defaultPlaylist = RRMPlaylist(defaultSmsPackage, appTitle).apply {
                        id = playlist.id
                    }
                    AppPreferences.saveDefaultPlaylist(this@SmsRemovalActivity,
                            defaultPlaylist)
                }
                val values = ContentValues().apply {
                    put("app_packagename", defaultSmsPackage)
                    put("appname", appTitle)
                }
                // The row is matched by its own id, so each playlist updates just its own row.
                contentResolver.update(RRMPlaylist.getContentUri(), values, "_id=?",
                        arrayOf(playlist.id.toString()))
                progressDialog.progress++
                delay(100L)
            }
            progressDialog.dismiss()
            // This runs off the main thread, so the value is posted rather than set.
            liveData.postValue(playlists?.size)
        }

        return liveData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sms_removal_activity)

        val defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this)
        // If no installed application matches the package, the label falls back to the package
        // name itself.
        val info = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .find { it.packageName == defaultSmsPackage }
        val appLabel = info?.loadLabel(packageManager)?.toString() ?: defaultSmsPackage

        findViewById<TextView>(R.id.sms_removal_defaultsms_app_description).text =
                getString(R.string.sms_removal_description_defaultsmsapp,
                        appLabel,
                        defaultSmsPackage)

        findViewById<ImageView>(R.id.sms_removal_defaultsms)
                .setImageDrawable(RRMPlaylist.getAppIcon(this@SmsRemovalActivity, defaultSmsPackage))

        findViewById<Button>(R.id.sms_removal_migratebutton).setOnClickListener {
            // A new dialog is built on each click. migrate reads this field, so it must be
            // assigned before migrate is called.
            progressDialog = ProgressDialog(this).apply {
                // A bar, so the count of playlists moved shows against their number.
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setTitle(getString(R.string.migrating_title))
                setMessage(getString(R.string.migrating_message))
            }
            progressDialog.show()
            // The observer is tied to this activity's lifecycle, so the completion dialog only
            // appears while the activity is at least started.
            migrate(defaultSmsPackage, appLabel).observe(
                    this,
                    Observer<Int> {
                        AlertDialog.Builder(this@SmsRemovalActivity).apply {
                            setTitle(R.string.migration_complete_title)
                            setMessage(getString(R.string.migration_complete_message, it.toString()))
                            setCancelable(false)
                            setPositiveButton(R.string.finally_button) { _, _ ->
                                startActivity(MainActivity.createClearTopIntent(this@SmsRemovalActivity))
                            }
                        }.show()
                    }
            )
        }
    }

    override fun getActionBarType(): ActionBarType {
        return ActionBarType.ARROW
    }

    override fun hasBaseLayout(): Boolean {
        return false
    }

    protected fun createAdView(): AdView? {
        return null
    }

    override fun getAdView(): View? {
        return createAdView()
    }

    companion object {

        @JvmStatic
        fun newIntent(context: Context) = Intent(context, SmsRemovalActivity::class.java)
    }
}
