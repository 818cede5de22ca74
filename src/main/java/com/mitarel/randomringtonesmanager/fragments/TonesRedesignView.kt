/*
 * Drives a ringtone browsing screen made of a one-item horizontal scroller and a grid whose cells
 * are either folder tiles or full-width ringtone rows. `populate` splits a map by key into the
 * grid adapter's folder and ringtone lists. `GridSpanSizeLookup` then reads the adapter's view
 * type for each position to decide how many columns that item spans. Folders fill the first
 * positions and ringtones follow, so every position-based lookup offsets ringtone indices by the
 * folder count. Tapping a ringtone row plays it through `RingtoneUtils`, and the grid stays empty
 * until `populate` is called.
 */
package com.mitarel.randomringtonesmanager.fragments

import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.material.textfield.TextInputLayout
import com.mitarel.randomringtonesmanager.R
import com.mitarel.randomringtonesmanager.injection.ServiceRegistry
import com.mitarel.randomringtonesmanager.model.RRRingtone
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils
import com.mitarel.randomringtonesmanager.utils.alive.PlaybackController

/**
 * Every child view is looked up in the given layout during construction, so the layout must
 * already contain all the referenced ids.
 */
class TonesRedesignView(layout: View) {

    companion object {
        private val TAG = TonesRedesignView::class.java.simpleName
    }

    /**
     * The label list is never reassigned, so this adapter always reports exactly one item.
     */
    private class FolderScrollerAdapter : RecyclerView.Adapter<FolderScrollerAdapter.FolderScrollerViewHolder>() {

        private var labels = listOf("View By Folder")

        class FolderScrollerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val root = itemView
            val titleView: TextView = itemView.findViewById(R.id.item_folderscroller_title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderScrollerViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_folderscroller, parent, false)
            return FolderScrollerViewHolder(itemView)
        }

        override fun getItemCount() = labels.size

        override fun onBindViewHolder(holder: FolderScrollerViewHolder, position: Int) {
            holder.titleView.text = labels[position]

            holder.root.setOnClickListener {
                TODO("Implement this!")
            }
        }
    }

    /**
     * A folder fills one column while a ringtone spans the whole row; with a span count of 4, four
     * folders share a row and each ringtone gets a row of its own. Being inner, it reads the outer
     * adapter and layout manager at layout time.
     */
    inner class GridSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val viewType = adapter.getItemViewType(position)
            return when (viewType) {
                folderViewType -> 1
                ringtoneViewType -> gridLayoutManager.spanCount
                else -> TODO("Unknown View Type")
            }
        }
    }

    /**
     * Folder names and ringtones live in two lists that are exposed as a single position range.
     */
    private inner class TonesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val folders: MutableList<String> = mutableListOf()
        private val ringtones: MutableList<RRRingtone> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                folderViewType -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_redesign_griditem, parent, false)
                    FolderItemViewHolder(itemView)
                }
                ringtoneViewType -> {
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_redesign_ringtone, parent, false)
                    RingtoneViewHolder(itemView)
                }
                else -> TODO("Implement $viewType")
            }
        }

        /**
         * With 3 folders and 5 ringtones this gives 8 positions, 0–2 for folders and 3–7 for
         * ringtones.
         */
        override fun getItemCount(): Int = ringtones.size + folders.size

        // Folders come first, followed by the ringtones
        override fun getItemViewType(position: Int): Int {
            return when {
                position < folders.size -> folderViewType
                position < (folders.size + ringtones.size) -> ringtoneViewType
                else -> TODO("Unknown item type for position $position")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(getItemViewType(position)) {
                folderViewType -> {
                    val folderHolder = holder as FolderItemViewHolder
                    folderHolder.iconView.setImageResource(R.drawable.ic_folder_open_gray_24dp)
                    // Folders occupy the first positions, so the position indexes the folder list
                    // directly.
                    folderHolder.labelView.text = folders[position]
                }
                ringtoneViewType -> {
                    val ringtoneViewHolder = holder as RingtoneViewHolder
                    // Subtracting the folder count maps the shared position into the ringtone
                    // list; with 3 folders, position 3 becomes `ringtones[0]`.
                    val ringtone: RRRingtone = ringtones[position - folders.size]

                    ringtoneViewHolder.fileLocationView.text = ringtone.data
                    ringtoneViewHolder.titleView.text = ringtone.title
                    // The listener is replaced on every bind, so a recycled holder always plays
                    // the ringtone it is currently showing.
                    ringtoneViewHolder.root.setOnClickListener {
                        // The interruption priority is 0 below Android M and 99 from M on.
                        val interruptionPriority = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 0 else 99
                        RingtoneUtils.playTone(ringtone, it.context, interruptionPriority)
                    }
                }
            }
        }

        /**
         * Adding does not notify the RecyclerView; the caller must call `notifyDataSetChanged`
         * afterwards, as `populate` does.
         */
        fun addFolder(folderItem: String) {
            folders.add(folderItem)
        }

        fun addRingtone(rrRingtone: RRRingtone) {
            ringtones.add(rrRingtone)
        }

        /**
         * Empties both lists together so folder and ringtone positions stay consistent for the
         * next fill.
         */
        fun clear() {
            folders.clear()
            ringtones.clear()
        }
    }

    class FolderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.tones_redesign_item_icon)
        val labelView: TextView = itemView.findViewById(R.id.tones_redesign_item_label)
    }

    class RingtoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast requires the inflated ringtone item's root to be a `ViewGroup`.
         */
        val root = itemView as ViewGroup
        val selectedCheckBox: CheckBox = itemView.findViewById(R.id.item_redesign_ringtone_selected)
        val titleView: TextView = itemView.findViewById(R.id.item_ringtoneredesign_title)
        val fileLocationView: TextView = itemView.findViewById(R.id.item_ringtoneredesign_fileLocation)
        val playPauseButton: ImageView = itemView.findViewById(R.id.item_redesign_ringtone_playpausebutton)
        val progressBar: ProgressBar = itemView.findViewById(R.id.item_redesign_ringtone_progressbar)
    }

    /**
     * Resolved from `ServiceRegistry` on first access rather than at construction.
     */
    private val mediaPlayerController: PlaybackController by lazy { ServiceRegistry.get(PlaybackController::class.java) }

    private val folderRecyclerView: RecyclerView = layout.findViewById(R.id.tones_redesign_folderview)
    private val ringtoneRecyclerView: RecyclerView = layout.findViewById(R.id.tones_redesign_rv)
    val adView: AdView = layout.findViewById(R.id.tones_redesign_adview)
    private val textInputLayout: TextInputLayout = layout.findViewById(R.id.tones_redesign_textinputlayout)

    private val adapter = TonesAdapter()
    /**
     * The 96 dp column width is converted to pixels for this view's display before it is passed to
     * the layout manager.
     */
    val gridLayoutManager = GridAutofitLayoutManager(ringtoneRecyclerView.context, RingtoneUtils.dipToPx(ringtoneRecyclerView.context, 96).toInt())

    /**
     * These values are compared in `getItemViewType`, `onCreateViewHolder` and the span lookup, so
     * the two must stay distinct.
     */
    val ringtoneViewType = 1
    var folderViewType = 0

    init {
        // The lookup is installed so that folder tiles and ringtone rows get different widths
        // within the same grid.
        gridLayoutManager.spanSizeLookup = GridSpanSizeLookup()
        ringtoneRecyclerView.layoutManager = gridLayoutManager
        ringtoneRecyclerView.adapter = adapter

        folderRecyclerView.layoutManager = LinearLayoutManager(folderRecyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        folderRecyclerView.adapter = FolderScrollerAdapter()

        Log.d(TAG, "")
    }

    // Keys other than "" are shown as folders; the ringtones under "" are listed directly
    fun populate(map: Map<String, List<RRRingtone>>?) {
        // The keys are copied into a new list, so removing "" leaves the caller's map unchanged. A
        // null map leaves the list empty.
        val keys: MutableList<String>? = map?.keys?.toMutableList()
        // Folders are added in the map's own key iteration order, with the `""` key removed so it
        // never appears as a folder.
        keys?.remove("")

        // Each call replaces the items of the one before.
        adapter.clear()
        keys?.forEach {
            adapter.addFolder(it)
        }

        // Ringtones under `""` keep the order of that list; ringtones under other keys are not
        // added to the grid.
        map?.get("")?.forEach {
            adapter.addRingtone(it)
        }

        // Both lists are rebuilt wholesale, so the whole data set is invalidated rather than
        // individual ranges.
        adapter.notifyDataSetChanged()
    }

}
