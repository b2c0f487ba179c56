/*
 * Pads the frame by the system-window insets it receives, then paints those inset bands in
 * translucent black over the drawn children.
 */
package com.velnobex.kpdbio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

/**
 * The drawer panel. Drawn under the status bar (fitsSystemWindows), it keeps its content out of
 * the system-window insets and covers them with a translucent scrim.
 */
class ScrimInsetsFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val insets = Rect()
    private val paint = Paint().apply { color = Color.argb(0x44, 0, 0, 0) }

    init {
        // Without this, a ViewGroup with no background is flagged to skip draw(), and the scrim
        // below would never be painted.
        setWillNotDraw(false)
    }

    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(windowInsets: WindowInsets): WindowInsets {
        insets.set(windowInsets.systemWindowInsetLeft, windowInsets.systemWindowInsetTop,
            windowInsets.systemWindowInsetRight, windowInsets.systemWindowInsetBottom)
        setPadding(insets.left, insets.top, insets.right, insets.bottom)
        invalidate()
        // Consumed so the children see no insets and do not pad themselves a second time.
        return windowInsets.consumeSystemWindowInsets()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val w = width.toFloat()
        val h = height.toFloat()
        val top = insets.top.toFloat()
        val bottom = h - insets.bottom
        canvas.drawRect(0f, 0f, w, top, paint)
        canvas.drawRect(0f, bottom, w, h, paint)
        // The side bands span only between the top and bottom bands, so the corners are not
        // painted twice, which would darken them.
        canvas.drawRect(0f, top, insets.left.toFloat(), bottom, paint)
        canvas.drawRect(w - insets.right, top, w, bottom, paint)
    }
}
