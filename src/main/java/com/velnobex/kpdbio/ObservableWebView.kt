/*
 * Forwards each scroll change of the WebView, after the default handling, to one optional listener
 * set through setOnScrollChangedCallback; passing null stops the reports.
 */
package com.velnobex.kpdbio

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports every scroll change to its callback.
 */
class ObservableWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    /**
     * Only one listener is held; setting a new one replaces the old.
     */
    private var callback: OnScrollChangedCallback? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        callback?.onScroll(this, l, t, oldl, oldt)
    }

    fun setOnScrollChangedCallback(onScrollChangedCallback: OnScrollChangedCallback?) {
        callback = onScrollChangedCallback
    }

    interface OnScrollChangedCallback {
        fun onScroll(view: WebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }
}
