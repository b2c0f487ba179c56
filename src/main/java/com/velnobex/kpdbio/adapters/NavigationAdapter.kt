/*
 * Backs a list with rows that addItem and addSeparator append in order, each shown as text.
 * Separators use their own layout, are disabled and take no clicks. Reporting two view types lets
 * the list reuse a row only as a view of its own kind, and the ViewHolder kept in each view's tag
 * saves a findViewById on reuse.
 */
package com.velnobex.kpdbio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velnobex.kpdbio.R

class NavigationAdapter(context: Context) : BaseAdapter() {

    private val data = ArrayList<NavigationAdapter.ItemData>()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    fun addItem(name: String) {
        // Each add refreshes the list at once.
        data.add(ItemData(false, name))
        notifyDataSetChanged()
    }

    fun addSeparator() {
        // A separator carries an empty name, which getView still sets on its text view.
        data.add(ItemData(true, ""))
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (data[position].isSeparator) TYPE_SEPARATOR else TYPE_ITEM
    }


    /** A separator row takes no clicks. */
    override fun isEnabled(position: Int): Boolean {
        return getItemViewType(position) != TYPE_SEPARATOR
    }

    /**
     * Must cover both row types, because the list expects every getItemViewType value to be below
     * this count.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): NavigationAdapter.ItemData {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, not fixed per row.
        return position.toLong()
    }

    override fun getView(position: Int, inputConvertView: View?, parent: ViewGroup): View? {

        var convertView = inputConvertView

        val holder: ViewHolder

        val rowType = getItemViewType(position)

        if (convertView == null) {
            holder = ViewHolder()
            when (rowType) {
                TYPE_ITEM -> {
                    // Inflated without a parent, so the root's own layout params are not applied.
                    convertView = inflater.inflate(R.layout.drawer_item, null)
                    holder.textView = convertView!!.findViewById(R.id.text) as TextView
                }
                TYPE_SEPARATOR -> {
                    convertView = inflater.inflate(R.layout.drawer_separator, null)
                    holder.textView = convertView!!.findViewById(R.id.text) as TextView
                    // The view is disabled, and isEnabled(position) keeps the list from clicking it.
                    convertView.isEnabled = false
                }
            }
            assert(convertView != null)
            convertView!!.tag = holder

        } else {
            // A recycled view comes from the same row type, so its tag holds a holder with the
            // right text view.
            holder = convertView.tag as ViewHolder
        }

        holder.textView!!.text = data[position].name
        return convertView
    }

    inner class ViewHolder {
        var textView: TextView? = null
    }

    inner class ItemData(internal var isSeparator: Boolean, internal var name: String)

    companion object {
        private val TYPE_ITEM = 0
        private val TYPE_SEPARATOR = 1
    }
}
