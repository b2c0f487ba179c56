/*
 * Supplies a multi-level list view with rows for units, chapters and concepts, built on demand
 * from the application's unit and chapter data for the activity's current book type. isExpandable
 * and getSubObjects decide the shape of the tree. getViewForObject binds each row, reusing
 * inflated views through a ViewHolder kept in the view's tag, and wires the buttons to the
 * fragment's download, update and delete calls. Unit rows get their button state from all their
 * chapters together, through prepareUnit. Each item keeps a link to the row currently showing it,
 * and that link is cleared when the row is reused for another item.
 */
package com.velnobex.kpdbio.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.ContentFragment
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.Utils
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.components.ProgressButton
import com.velnobex.kpdbio.ui.activities.MainActivity
import pl.melraro.multilevellistview.ItemInfo
import pl.melraro.multilevellistview.MultiLevelListAdapter

class ContentAdapter(private val activity: MainActivity, private val fragment: ContentFragment): MultiLevelListAdapter() {

    private val inflater: LayoutInflater
    private val app = activity.application as BookApplication

    init {
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Unit rows are always expandable and concept rows never are. A chapter expands only when it
     * has more than one concept, so a chapter with one concept is a leaf.
     */
    override fun isExpandable(o: Any): Boolean {
        val item = o as ContentItem
        if (item.type == ContentItem.ITEM_UNIT)
            return true
        else if (item.type == ContentItem.ITEM_CHAPTER) {
            // Expects a chapter matching both the chapter id and the unit id to exist, because
            // chapter ids are only matched together with their unit.
            val chapter = app.getChapters(activity.bookType).firstOrNull { it.id == item.chapterId && it.unit == item.unitId }!!
            return chapter.concepts.size > 1
        }

        return false
    }

    /**
     * Children are made fresh on each call. Concept ids are positions in the chapter's concept
     * list. For example, a unit whose only chapter has concepts [a, b] yields two concept items
     * with conceptId 0 and 1, and no chapter row at all.
     */
    override fun getSubObjects(o: Any): List<*>? {
        val item = o as ContentItem
        if (item.type == ContentItem.ITEM_UNIT) {
            val chapters = app.getChapters(activity.bookType).filter { it.unit == item.unitId }
            // A unit with a single chapter lists that chapter's concepts directly
            if (chapters.size == 1) {
                return chapters.first().concepts.mapIndexed { index, concept ->
                    ContentItem(ContentItem.ITEM_CONCEPT, concept.name).apply {
                        unitId = item.unitId
                        chapterId = chapters.first().id
                        conceptId = index
                    }
                }
            } else {
                return chapters.map {
                    ContentItem(ContentItem.ITEM_CHAPTER, it.name).apply {
                        unitId = item.unitId
                        chapterId = it.id
                    }
                }
            }
        } else if (item.type == ContentItem.ITEM_CHAPTER) {
            val chapter = app.getChapters(activity.bookType).firstOrNull { it.id == item.chapterId && it.unit == item.unitId }
            // Returns null when no chapter has this id in this unit.
            return chapter?.concepts?.mapIndexed { index, concept ->
                ContentItem(ContentItem.ITEM_CONCEPT, concept.name).apply {
                    unitId = item.unitId
                    chapterId = item.chapterId
                    conceptId = index
                }
            }
        } else {
            return null
        }
    }

    /**
     * Binds one row for any level. Each visual property is set on every call, because a reused
     * view may still show the state of a different kind of row.
     */
    override fun getViewForObject(o: Any, convertView: View?, itemInfo: ItemInfo): View? {
        var convertView = convertView
        val item = o as ContentItem

        val holder: ViewHolder
        if (convertView == null) {
            // Passing a null parent means the layout's root parameters are not applied against a
            // container.
            convertView = inflater.inflate(R.layout.content_item, null)

            holder = ViewHolder().apply {
                textView = convertView!!.findViewById(R.id.text) as TextView
                progressButton = convertView.findViewById(R.id.download) as ProgressButton
                updateButton = convertView.findViewById(R.id.update) as ProgressButton
                deleteButton = convertView.findViewById(R.id.delete) as ProgressButton
                downloadedImage = convertView.findViewById(R.id.downloaded_image) as ImageView
            }
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Detach the recycled view from the item it showed before
        holder.item?.view = null
        // Points the item at this row so code holding the item can reach the view that shows it.
        item.view = convertView
        holder.item = item

        holder.textView!!.text = item.name

        if (item.type == ContentItem.ITEM_CHAPTER) {
            val chapter = app.getChapters(activity.bookType).firstOrNull { it.id == item.chapterId && it.unit == item.unitId }!!
            holder.progressButton!!.setPinned(chapter.downloaded)

            // Both branches show chapter.percent. Utils.setProgress is used only while the chapter
            // is downloading now.
            if (chapter.downloadingNow)
                Utils.setProgress(holder.progressButton, chapter.percent)
            else
                holder.progressButton!!.setProgress(chapter.percent)

            if (chapter.updatingNow)
                Utils.setProgress(holder.updateButton, chapter.percent)
            else
                holder.updateButton!!.setProgress(chapter.percent)

            // A downloaded chapter hides its download button and shows the delete button and the
            // downloaded image instead.
            holder.progressButton!!.visibility = if (chapter.downloaded) View.GONE else View.VISIBLE
            holder.deleteButton!!.visibility = if (chapter.downloaded) View.VISIBLE else View.GONE
            holder.downloadedImage!!.visibility = if (chapter.downloaded) View.VISIBLE else View.GONE

            holder.updateButton!!.visibility = if (chapter.hasUpdate) View.VISIBLE else View.GONE

        } else {
            // Units and concepts start with every button cleared and hidden. For unit rows,
            // prepareUnit then sets the visibility again.
            holder.progressButton!!.setPinned(false)
            holder.progressButton!!.setProgress(0)
            holder.progressButton!!.visibility = View.GONE
            holder.updateButton!!.setPinned(false)
            holder.updateButton!!.setProgress(0)
            holder.updateButton!!.visibility = View.GONE
            holder.deleteButton!!.visibility = View.GONE
            holder.downloadedImage!!.visibility = View.GONE
        }

        // Indent in dp: 32 for concepts and 16 for units and chapters.
        var left = 16
        if (item.type == ContentItem.ITEM_CONCEPT) {
            left = 32

            holder.progressButton!!.visibility = View.GONE
            holder.textView!!.setTextAppearance(activity, android.R.style.TextAppearance_Small)
        } else
            holder.textView!!.setTextAppearance(activity, android.R.style.TextAppearance_Medium)

        val scale = activity.resources.displayMetrics.density
        // Converts dp to pixels, and the +0.5 rounds to the nearest pixel. For example, at density
        // 1.5, 32dp gives 48.5, which becomes 48. At density 2.0, 16dp gives 32.5, which becomes
        // 32.
        val leftPadding = (left*scale + 0.5f).toInt()
        val rightPadding = (16*scale + 0.5f).toInt()

        holder.textView!!.setPadding(leftPadding, 0, rightPadding, 0)

        // Unit rows get a coloured background with white text. Other rows are transparent with
        // black text.
        if (item.type == ContentItem.ITEM_UNIT) {
            (convertView as RelativeLayout).setBackgroundColor(activity.resources.getColor(R.color.primary_item))
            holder.textView!!.setTextColor(Color.WHITE)
        } else {
            (convertView as RelativeLayout).setBackgroundColor(Color.TRANSPARENT)
            holder.textView!!.setTextColor(Color.BLACK)
        }

        if (item.type == ContentItem.ITEM_UNIT) {
            prepareUnit(holder, item.unitId)
        }

        // Listeners are replaced on every bind for chapter and unit rows, so a reused view acts
        // for its current item.
        if (item.type == ContentItem.ITEM_CHAPTER) {
            holder.progressButton!!.setOnClickListener {
                // The chapter is looked up at click time, so the fragment gets the chapter's state
                // at that moment. Nothing happens if the chapter is no longer found.
                val chapter = BookApplication.instance.getChapters(activity.bookType).firstOrNull { it.id == item.chapterId && it.unit == item.unitId }
                chapter?.let { fragment.downloadChapter(it) }
            }

            holder.updateButton!!.setOnClickListener {
                fragment.updateChapter(item.unitId, item.chapterId)
            }

            holder.deleteButton!!.setOnClickListener {
                fragment.deleteChapter(item.unitId, item.chapterId)
            }
        } else if (item.type == ContentItem.ITEM_UNIT) {
            holder.progressButton!!.setOnClickListener {
                fragment.downloadUnit(item.unitId)
            }

            holder.updateButton!!.setOnClickListener {
                fragment.updateUnit(item.unitId)
            }

            holder.deleteButton!!.setOnClickListener {
                fragment.deleteUnit(item.unitId)
            }
        }

        return convertView
    }

    /**
     * Sums up the unit's chapters. For example, chapters downloaded [true, false] leave downloaded
     * false and downloadedExist true, so both delete and download show and the image hides. A unit
     * with no matching chapters keeps downloaded true and is shown as fully downloaded.
     */
    fun prepareUnit(holder: ViewHolder, unit: Int) {
        var downloaded = true // all the chapters in the unit are downloaded
        var downloadedExist = false // at least one chapter is downloaded
        var hasUpdate = false

        val unitData: BookApplication.Unit
        // If the unit lookup throws, for example because the index is outside the unit list, the
        // row keeps the all-hidden state set by getViewForObject.
        try {
            unitData = app.getUnits(activity.bookType)[unit]
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        app.getChapters(activity.bookType).filter {
            it.unit == unit
        }.forEach {
            if (it.downloaded)
                downloadedExist = true
            else
                downloaded = false
            if (it.hasUpdate)
                hasUpdate = true
        }

        if (downloaded) {
            holder.deleteButton!!.visibility = View.VISIBLE
            holder.progressButton!!.visibility = View.GONE
            holder.downloadedImage!!.visibility = View.VISIBLE
        } else if (downloadedExist) {
            holder.deleteButton!!.visibility = View.VISIBLE
            holder.progressButton!!.visibility = View.VISIBLE
            holder.downloadedImage!!.visibility = View.GONE
        } else {
            holder.deleteButton!!.visibility = View.GONE
            holder.progressButton!!.visibility = View.VISIBLE
            holder.downloadedImage!!.visibility = View.GONE
        }

        if (hasUpdate)
            holder.updateButton!!.visibility = View.VISIBLE
        else
            holder.updateButton!!.visibility = View.GONE

        // Downloading takes precedence over updating, so only one of the two buttons gets the
        // unit's percent.
        if (unitData.downloading) {
            if (unitData.downloadingNow)
                Utils.setProgress(holder.progressButton, unitData.percent)
            else
                holder.progressButton!!.setProgress(unitData.percent)
        } else if (unitData.updating) {
            if (unitData.updatingNow)
                Utils.setProgress(holder.updateButton, unitData.percent)
            else
                holder.updateButton!!.setProgress(unitData.percent)
        }
    }

    /**
     * Caches the row's child views so they are looked up once per inflated view, not on every
     * bind.
     */
    inner class ViewHolder {
        /**
         * The item this row showed last. getViewForObject uses it to detach that item from the row
         * before binding a new one.
         */
        internal var item: ContentItem? = null

        var textView: TextView? = null
        var progressButton: ProgressButton? = null
        var updateButton: ProgressButton? = null
        var deleteButton: ProgressButton? = null
        var downloadedImage: ImageView? = null
    }

    companion object {

        /**
         * Depends only on the book type: 0 for INQUIRY and STUDENT_GUIDE, 56 for every other type.
         */
        fun getLastChapter(bookType: BookType): Int {
            if (bookType == BookType.INQUIRY || bookType == BookType.STUDENT_GUIDE)
                return 0
            return 56
        }
    }
}
