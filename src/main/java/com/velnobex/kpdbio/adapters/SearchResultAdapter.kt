/*
 * Shows search results in a RecyclerView, with an optional loading footer as one extra row after
 * the data. setData replaces the whole list and addData appends to it, each sending the matching
 * change notification. Setting isShowLoadingFooter inserts or removes the footer row at position
 * mData.size. Each data row takes its unit, chapter and concept names from BookApplication for the
 * adapter's bookType and renders the item's HTML highlight. A click on a row passes that row's
 * SearchItem to the listener.
 */
package com.velnobex.kpdbio.adapters

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.common.BookType
import com.velnobex.kpdbio.components.BindingViewHolder
import com.velnobex.kpdbio.components.OnItemClickListener
import com.velnobex.kpdbio.databinding.ItemLoadingBinding
import com.velnobex.kpdbio.databinding.ItemSearchResultBinding
import com.velnobex.kpdbio.models.SearchItem

class SearchResultAdapter(onClickListener: OnItemClickListener<in SearchItem>, private val bookType: BookType) : RecyclerView.Adapter<BindingViewHolder<ViewDataBinding>>() {

    private val onClickListener : OnItemClickListener<in SearchItem> = onClickListener
    private val mData = ArrayList<SearchItem>()

    /**
     * Current state of showing the footer
     */
    var isShowLoadingFooter = false
        set(showLoadingFooter) {
            // The old value is kept so that a notification is sent only on a real change; setting
            // the same value again sends nothing. The footer always sits at index mData.size, so
            // with 20 items it is row 20.
            val wasShowed = field
            field = showLoadingFooter
            if (wasShowed != showLoadingFooter) {
                if (!showLoadingFooter)
                    notifyItemRemoved(mData.size)
                else
                    notifyItemInserted(mData.size)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<ViewDataBinding> {
        val holder : BindingViewHolder<ViewDataBinding>
        // viewType comes from getItemViewType, so only the extra last row while the footer is
        // shown gets the loading layout.
        if (viewType == TYPE_FOOTER) {
            val listItemBinding = DataBindingUtil.inflate<ItemLoadingBinding>(LayoutInflater.from(parent.context), R.layout.item_loading, parent, false)
            holder =  BindingViewHolder(listItemBinding)
        }
        else {
            holder = BindingViewHolder(DataBindingUtil.inflate<ItemSearchResultBinding>(LayoutInflater.from(parent.context), R.layout.item_search_result, parent, false))
        }

        return holder
    }

    override fun onBindViewHolder(holderRaw: BindingViewHolder<ViewDataBinding>, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_DATA) {
            // The cast holds because onCreateViewHolder builds every TYPE_DATA holder from an
            // ItemSearchResultBinding.
            val holder = holderRaw as BindingViewHolder<ItemSearchResultBinding>
            // The position is read at click time, not captured at bind time, so the click reports
            // the item's current position after later inserts; an item being removed has none.
            holderRaw.itemView.setOnClickListener {
                val clicked = holderRaw.adapterPosition
                if (clicked != RecyclerView.NO_POSITION) onClickListener.onItemClick(mData[clicked])
            }

            val item = mData[position]

            // item.unit is used as a list index into getUnits(bookType), so it must lie within
            // that list's range.
            if (bookType == BookType.INQUIRY) {
                holder.mLayoutBinding.trUnit.visibility = View.GONE
            } else {
                holder.mLayoutBinding.trUnit.visibility = View.VISIBLE
                holder.mLayoutBinding.tvUnit.text = BookApplication.instance.getUnits(bookType)[item.unit].name
            }

            // A chapter matches only when both the unit and the chapter id agree with the item.
            val chapter = BookApplication.instance.getChapters(bookType).firstOrNull { it.unit == item.unit && it.id == item.chapter }
            if (chapter != null) {
                holder.mLayoutBinding.tvChapter.text = chapter.name
                // If no concept number matches item.concept, the text is set to null, which leaves
                // the concept view blank.
                holder.mLayoutBinding.tvConcept.text = chapter.concepts.firstOrNull { it.number == item.concept }?.name
            }

            BookApplication.instance.getUnits(bookType)
            BookApplication.instance.getChapters(bookType)

            // The highlight is HTML, so its markup is shown as styled text.
            holder.mLayoutBinding.tvResult.text = Html.fromHtml(item.highlight)
        }
    }

    // The extra last position is the loading footer while it is shown; every other position is a data item
    override fun getItemViewType(position: Int): Int {
        return if (isShowLoadingFooter && position == mData.size) TYPE_FOOTER else TYPE_DATA
    }

    override fun getItemCount(): Int {
        // The footer adds one to the count, so 20 items with the footer shown give 21 rows.
        return if (isShowLoadingFooter) mData.size + 1 else mData.size
    }

    /**
     * Set new data to list. Old data will be deleted
     *
     * @param newData list of items
     */
    fun setData(newData: List<SearchItem>?) {
        // A null list leaves the adapter empty.
        mData.clear()
        if (newData != null) {
            mData.addAll(newData)
        }
        notifyDataSetChanged()
    }

    /**
     * Add new data to list. Data inserted at the end of list
     *
     * @param newData list of items
     */
    fun addData(newData: List<SearchItem>?) {
        // Null input leaves the list and the rows unchanged.
        if (newData == null) {
            return
        }
        // The old size is the index of the first new item. Adding 10 to 20 items reports rows 20
        // to 29 as inserted, and the footer moves down to row 30.
        val positionOfNewItem = mData.size
        mData.addAll(newData)
        notifyItemRangeInserted(positionOfNewItem, newData.size)
    }

    companion object {
        /**
         * These values identify the view types returned by getItemViewType and read back in
         * onCreateViewHolder.
         */
        private val TYPE_DATA = 0
        private val TYPE_FOOTER = 1
    }
}
