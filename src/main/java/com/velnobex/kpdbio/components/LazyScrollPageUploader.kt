/*
 * Scroll listener that pages a list: once it fires onLoadData it blocks itself until the caller
 * calls setLoading(false), so leaving out that call stops all further loading.
 */
package com.velnobex.kpdbio.components

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks the listener for the next page when the last row of the list comes into view. It stays
 * quiet while a page is loading (until setLoading(false)) and after setNoMoreElements(true).
 * The offset passed on is the list's current item count.
 */
class LazyScrollPageUploader(private val listener: OnLazyScrollUploaderListener) : RecyclerView.OnScrollListener() {

    private var loading = false
    private var noMoreElements = false

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setNoMoreElements(noMoreElements: Boolean) {
        this.noMoreElements = noMoreElements
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Handles LinearLayoutManager and subclasses such as GridLayoutManager; any other manager
        // makes this a no-op.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = layoutManager.itemCount
        if (loading || noMoreElements || count == 0) return
        // e.g. 20 rows with position 19 visible: onLoadData(20).
        if (layoutManager.findLastVisibleItemPosition() == count - 1) {
            // Set before the call so further scroll events during it cannot ask again.
            loading = true
            listener.onLoadData(count)
        }
    }

    interface OnLazyScrollUploaderListener {
        fun onLoadData(offset: Int)
    }
}
