/*
 * Turns the loader's cursor into a map of tones keyed by folder and publishes it through LiveData.
 * onCreateLoader queries the media URI. onLoadFinished parses the cursor in a coroutine, then
 * groupBy picks a base folder and launches a job that filters and groups the tones and posts the
 * map. Starting a grouping job cancels any job that is still active.
 */
package com.mitarel.randomringtonesmanager.fragments

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.mitarel.randomringtonesmanager.injection.ServiceRegistry
import com.mitarel.randomringtonesmanager.model.RRRingtone
import com.mitarel.randomringtonesmanager.utils.AppPreferences
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ToneFragmentRedesignCoroutine : LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the last posted map, so a new observer receives it at once.
     */
    private val tones = MutableLiveData<Map<String, List<RRRingtone>>>()
    private var groupJob : Job? = null

    fun getMutableTones() = this.tones

    fun getTones() : LiveData<Map<String, List<RRRingtone>>> {
        return this.tones
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Context comes from the registry because this class holds no fragment.
        val context = ServiceRegistry.get(Context::class.java)
        return CursorLoader(
            context,
            Uri.parse(PlaylistTonesFragment.getMediaUri(context)),
            null,
            null,
            null,
            null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A closed or empty cursor posts nothing, so the previous map stays.
        if (data?.isClosed == false && data.moveToFirst()) {
            GlobalScope.launch {
                val listTones = unwrapCursor(data)
                groupBy(listTones)
            }
        }
    }

    /**
     * Leaves the cursor open: the loader owns it and closes it.
     */
    private suspend fun unwrapCursor(cursor: Cursor) : ArrayList<RRRingtone> {
        var list = ArrayList<RRRingtone>()
        GlobalScope.async {
            list = RRRingtone.parseListFromCursor(cursor)
        }.await()
        return list
    }

    /**
     * The default folder is computed from the list when groupBy is called, before the job starts.
     */
    private fun groupBy(list: ArrayList<RRRingtone>, lastUsedLocation: String = getFolderLocation(list)) : MutableLiveData<Map<String, List<RRRingtone>>> {
        if (this.groupJob?.isActive == true) groupJob?.cancel()
        this.groupJob = GlobalScope.launch {
            val toneMap = doGroupBy(list, lastUsedLocation)
            // postValue is used because the job runs off the main thread.
            getMutableTones().postValue(toneMap)
        }
        return tones
    }

    // Keeps the tones stored under folderLocation and groups them by their sub-path.
    private suspend fun doGroupBy(list: ArrayList<RRRingtone>, folderLocation: String) : Map<String, List<RRRingtone>>? {
        var returned : Map<String, List<RRRingtone>>? = null
        GlobalScope.async {
            // Tones outside the folder are skipped wherever they stand in the cursor. Example:
            // folder "/sdcard/Ringtones" and tone "/sdcard/Ringtones/rock/a.mp3" give key "/rock".
            returned = list.filter { it.data.startsWith(folderLocation) }
                .groupBy { tone ->
                    tone.data.substring(folderLocation.length, findSlashIndex(folderLocation.length, tone))
                }
        }.await()
        return returned
    }

    /**
     * Ends the key at the last slash. A tone directly in the folder has its last slash at
     * startIndex, so it gets an empty key.
     */
    private fun findSlashIndex(startIndex: Int, tone: RRRingtone) : Int {
        val index = tone.data.lastIndexOf('/')
        return if (index < 0 || startIndex < index) index else startIndex
    }

    /**
     * Tries three sources in turn: the saved preference, then the directory of the first tone (its
     * path up to the last slash), then external storage.
     */
    private fun getFolderLocation(listTones: ArrayList<RRRingtone>) : String {
        var folderLocation = AppPreferences.getLastUsedFolderLocation()
        if (folderLocation == null) {
            folderLocation = listTones.getOrNull(0)?.data?.substring(0, listTones.getOrNull(0)?.data?.lastIndexOf("/") ?: 1)
        }
        if (folderLocation == null) {
            folderLocation = Environment.getExternalStorageDirectory().toString()
        }
        return folderLocation
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

}
