/*
 * Filters a list of installed apps by label on a background coroutine and delivers the matches
 * through a LiveData. searchApps cancels any earlier search in the shared currentJob that is still
 * active, starts a new one and returns the LiveData at once. filterByLabel does the matching, and
 * its list reaches observers later through postValue.
 */
package com.mitarel.randomringtonesmanager.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.regex.Pattern
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object AppFilter {
    /**
     * Shared by every caller of this object; only the most recent search is held here.
     */
    private var currentJob: Deferred<Unit>? = null


    // Search apps in the background with coroutines
    fun searchApps(filter: String,
                   allPackages: List<ApplicationInfo>,
                   packageManager: PackageManager
    ): LiveData<List<ApplicationInfo>> {
        val result = MutableLiveData<List<ApplicationInfo>>()

        // Cancel the previous search
        if (currentJob != null && currentJob!!.isActive) {
            currentJob!!.cancel()
        }

        currentJob = GlobalScope.async {
            // Search!
            val filterResult = filterByLabel(filter, allPackages, packageManager)

            // And share!
            result.postValue(filterResult)
        }

        // Returned before the coroutine finishes, so observers see the list only once postValue
        // delivers it.
        return result
    }

    // Naive implementation of app searching: case-insensitive literal match on the app label.
    private fun filterByLabel(filter: String,
                              allPackages: List<ApplicationInfo>,
                              packageManager: PackageManager
    ): List<ApplicationInfo> {
        val result = ArrayList<ApplicationInfo>()

        allPackages
            .forEach { app ->
                val label = app.loadLabel(packageManager)

                // Pattern.quote makes characters such as + or . match literally, so "c++" finds
                // "Notepad C++"; an empty filter matches every label.
                if (Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE).matcher(label).find())
                    result.add(app)
            }

        return result
    }
}
