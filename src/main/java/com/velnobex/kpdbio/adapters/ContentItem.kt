/*
 * Holds a row's type (an ITEM constant), name, three ids left at -1 until set, and an optional
 * view.
 */
package com.velnobex.kpdbio.adapters

import android.view.View

class ContentItem(internal var type: Int, internal var name: String) {
    internal var unitId = -1
    internal var chapterId = -1
    internal var conceptId = -1
    internal var view: View? = null

    companion object {
        val ITEM_UNIT = 0
        val ITEM_CHAPTER = 1
        val ITEM_CONCEPT = 2
    }
}
