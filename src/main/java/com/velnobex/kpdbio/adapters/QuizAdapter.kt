/*
 * Shows quiz list rows as single text views, tinted by each row's answer state, padded by half the
 * activity margins and filled with HTML text. Info rows use small text, and other rows get a bold
 * number taken from their order.
 */
package com.velnobex.kpdbio.adapters

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.velnobex.kpdbio.QuizActivity
import com.velnobex.kpdbio.QuizActivity.ListItemData
import com.velnobex.kpdbio.R

internal class QuizAdapter(private val listItems: ArrayList<ListItemData>, private val quizActivity: QuizActivity)
    : ArrayAdapter<ListItemData>(quizActivity, android.R.layout.simple_list_item_1, listItems) {

    override fun getView(position: Int, inputConvertView: View?, parent: ViewGroup): View {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new view is inflated on every call, and inputConvertView is never reused.
        val v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView

        if (listItems[position].answer == ListItemData.ListItemAnswer.ANSWERED) {
            // Alpha 50 of 255 keeps each tint faint: grey for answered, green for correct, red for
            // incorrect.
            v.setBackgroundColor(Color.argb(50, 150, 150, 150))
        } else if (listItems[position].answer == ListItemData.ListItemAnswer.CORRECT) {
            v.setBackgroundColor(Color.argb(50, 100, 255, 100))
        } else if (listItems[position].answer == ListItemData.ListItemAnswer.INCORRECT) {
            v.setBackgroundColor(Color.argb(50, 255, 100, 100))
        } else {
            v.setBackgroundColor(Color.TRANSPARENT)
        }

        // For example, a 16px margin gives 8px of padding; integer division drops the half pixel
        // of an odd margin.
        val horPadding = quizActivity.resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin) / 2
        val verPadding = quizActivity.resources.getDimensionPixelOffset(R.dimen.activity_vertical_margin) / 2

        v.setPadding(horPadding, verPadding, horPadding, verPadding)

        if (listItems[position].isInfo) {
            v.setTextAppearance(context, android.R.style.TextAppearance_Small)
            v.text = Html.fromHtml(listItems[position].name)
        } else {
            // order is zero-based, so order 0 is shown as "1.".
            v.text = Html.fromHtml("<b>" + (listItems[position].order + 1) + ".</b> " + listItems[position].name)
        }

        return v
    }
}
