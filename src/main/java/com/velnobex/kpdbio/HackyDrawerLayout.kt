/*
 * Wraps DrawerLayout's touch interception so that an IllegalArgumentException from its gesture
 * check is swallowed and the event goes on to the children.
 */
package com.velnobex.kpdbio

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout

/**
 * DrawerLayout of the main screen. A zoomed PhotoView in content_frame can make the drawer's
 * gesture check throw "pointerIndex out of range"; such an event is simply not intercepted.
 */
class HackyDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DrawerLayout(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Returning false passes only this event to the children; the next one is checked by
            // DrawerLayout again.
            false
        }
}
