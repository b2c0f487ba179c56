/*
 * Catches the IllegalArgumentException from ViewPager's interception and answers false, leaving
 * the event to the current page.
 */
package com.velnobex.kpdbio

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager for PhotoView pages. A pinch zoom can make the pager's intercept throw on a pointer
 * index; such an event is not intercepted.
 */
class PhotoViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Only this event is let through; the pager checks the next one again.
            false
        }
}
