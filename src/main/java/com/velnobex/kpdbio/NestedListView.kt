/*
 * Replaces the height constraint with a huge AT_MOST bound, so the ListView measures every row and
 * reports their total height.
 */
package com.velnobex.kpdbio

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView inside a scrolling parent (the drawer): it is as tall as all its rows and leaves the
 * scrolling to the parent.
 */
class NestedListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // shr 2 keeps the value within the 30 size bits a MeasureSpec holds beside its two mode
        // bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
