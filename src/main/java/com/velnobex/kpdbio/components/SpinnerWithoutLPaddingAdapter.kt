/*
 * Spinner adapter that drops only the left padding of the closed spinner's view; getDropDownView
 * is not overridden, so open list rows keep theirs.
 */
package com.velnobex.kpdbio.components

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * Spinner adapter over plain strings (the selected item is the string itself). The closed spinner
 * shows its text without the row's left padding, so it lines up with the labels above it.
 */
class SpinnerWithoutLPaddingAdapter(activity: Activity, layoutId: Int, items: Array<String>) :
    ArrayAdapter<String>(activity, layoutId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Set on every call, new or reused view; repeating it changes nothing.
        view.setPadding(0, view.paddingTop, view.paddingRight, view.paddingBottom)
        return view
    }
}
