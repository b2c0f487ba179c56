/*
 * Turns a list of words and a list of entries into RecyclerView rows of three kinds: section
 * headers, letter headers and words. setWords stores the words, and setData builds the flat
 * glossaryItems list from entries that point into them, so setWords must run first and the entries
 * must be valid for those words. Each row kind has its own layout and binding, chosen by the type
 * kept on the row. Tapping a word row passes that word's index to the listener.
 */
package com.velnobex.kpdbio.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.velnobex.kpdbio.BookApplication
import com.velnobex.kpdbio.R
import com.velnobex.kpdbio.components.BindingViewHolder
import com.velnobex.kpdbio.components.OnItemClickListener
import com.velnobex.kpdbio.databinding.ItemGlossaryBinding
import com.velnobex.kpdbio.databinding.ItemGlossaryHeaderBinding
import com.velnobex.kpdbio.databinding.ItemGlossaryWhereFoundBinding

class GlossaryAdapter(listener: OnItemClickListener<Int>) : RecyclerView.Adapter<BindingViewHolder<out ViewDataBinding>>() {
    private val onItemClickListener: OnItemClickListener<Int>
    /**
     * Only setData reads this list. Replacing it does not rebuild glossaryItems, so the rows stay
     * as they are until setData runs again.
     */
    private val words = ArrayList<String>()
    /**
     * The flattened rows that every adapter callback reads by position.
     */
    private var glossaryItems = mutableListOf<GlossaryItem>()

    init {
        onItemClickListener = listener
    }

    fun setWords(newWords: List<String>) {
        words.clear()
        words.addAll(newWords)
        notifyDataSetChanged()
    }

    /**
     * Each entry is either a header marker or an index into words, so setWords must come first. A
     * letter header is added whenever the uppercased first letter differs from the previous
     * word's. For example, words ["apple", "Ant", "bee"] with entries [0, 1, 2] become A, apple,
     * Ant, B, bee. prevLetter is reset after the descriptions header, so that section starts with
     * its own letter header.
     */
    fun setData(newItems: List<Int>) {
        glossaryItems.clear()
        var prevLetter: String? = null
        for (i in newItems.indices) {
            // Negative values mark section headers, others index into words
            val indexWord = newItems[i]
            if (indexWord == HEADER_FOUND_IN_TERMS) {
                val glossaryItem = GlossaryItem()
                glossaryItem.title = BookApplication.instance.getString(R.string.found_in_terms)
                glossaryItem.type = TYPE_HEADER_WHERE_FOUND
                glossaryItems.add(glossaryItem)
            } else if (indexWord == HEADER_FOUND_IN_DESCRIPTIONS) {
                val glossaryItem = GlossaryItem()
                glossaryItem.title = BookApplication.instance.getString(R.string.found_in_descriptions)
                glossaryItem.type = TYPE_HEADER_WHERE_FOUND
                glossaryItems.add(glossaryItem)
                prevLetter = null
            } else {
                // Any other value must be a valid index into words, or this throws.
                val word = words[indexWord]
                // The word must be non-empty for substring(0, 1); uppercasing makes "a" and "A"
                // share one header.
                val letter = word.substring(0, 1).toUpperCase()
                if (letter != prevLetter) {
                    val glossaryItem = GlossaryItem()
                    glossaryItem.title = letter
                    glossaryItem.type = TYPE_HEADER
                    glossaryItems.add(glossaryItem)
                }
                prevLetter = letter
                val glossaryItem = GlossaryItem()
                // The word's index is kept as id, and the click listener reports it.
                glossaryItem.id = indexWord
                glossaryItem.title = word
                glossaryItem.type = TYPE_ITEM
                glossaryItems.add(glossaryItem)
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return glossaryItems[position].type
    }

    override fun onBindViewHolder(holder: BindingViewHolder<out ViewDataBinding>, position: Int) {
        val glossaryItem = glossaryItems[position]

        if (glossaryItem.type == TYPE_HEADER) {
            // The cast matches the binding that onCreateViewHolder inflates for the same view
            // type.
            val header = holder as BindingViewHolder<ItemGlossaryHeaderBinding>
            header.mLayoutBinding.tvTitle.text = glossaryItem.title
        } else if (glossaryItem.type == TYPE_HEADER_WHERE_FOUND) {
            val header = holder as BindingViewHolder<ItemGlossaryWhereFoundBinding>
            header.mLayoutBinding.tvTitle.text = glossaryItem.title
        } else if (glossaryItem.type == TYPE_ITEM) {
            val item = holder as BindingViewHolder<ItemGlossaryBinding>
            item.mLayoutBinding.tvTitle.text = glossaryItem.title
            // The position is read at click time through adapterPosition, so a row that has moved
            // since binding still reports its current word index.
            item.itemView.setOnClickListener { onItemClickListener.onItemClick(glossaryItems[holder.adapterPosition].id) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<out ViewDataBinding> {
        val viewHolder: BindingViewHolder<*>
        // getItemViewType supplies the row's type, so each layout here matches the cast in
        // onBindViewHolder; TYPE_HEADER falls to the else branch.
        if (viewType == TYPE_HEADER_WHERE_FOUND) {
            val listItemBinding = DataBindingUtil.inflate<ItemGlossaryWhereFoundBinding>(LayoutInflater.from(parent.context),
                    R.layout.item_glossary_where_found, parent, false)
            viewHolder = BindingViewHolder(listItemBinding)
        } else if (viewType == TYPE_ITEM) {
            val listItemBinding = DataBindingUtil.inflate<ItemGlossaryBinding>(LayoutInflater.from(parent.context),
                    R.layout.item_glossary, parent, false)
            viewHolder = BindingViewHolder(listItemBinding)
        } else {
            val listItemBinding = DataBindingUtil.inflate<ItemGlossaryHeaderBinding>(LayoutInflater.from(parent.context),
                    R.layout.item_glossary_header, parent, false)
            viewHolder = BindingViewHolder(listItemBinding)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return glossaryItems.size
    }

    private class GlossaryItem {
        /**
         * Set only for word rows; header rows keep 0.
         */
        var id = 0
        var title: String? = null
        var type = 0
    }

    companion object {
        private val TYPE_ITEM = 0
        /**
         * The markers are negative so they never clash with a word index, which starts at 0. They
         * are entry values, while the TYPE constants are view types.
         */
        val HEADER_FOUND_IN_TERMS = -1
        val HEADER_FOUND_IN_DESCRIPTIONS = -2
        private val TYPE_HEADER = 1
        private val TYPE_HEADER_WHERE_FOUND = 2
    }
}
