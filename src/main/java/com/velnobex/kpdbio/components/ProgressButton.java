/*
 * A round toggle whose onDraw paints download state over its background: setProgress stores a
 * clamped percent, and startAnimating and stopAnimating switch between a turning quarter arc and a
 * progress arc. The turning arc keeps itself going by asking for another frame from each draw,
 * until stopAnimating clears the flag. Pinned is just the checked state, so a checked background
 * drawable follows it.
 */
package com.velnobex.kpdbio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import com.velnobex.kpdbio.R;

/**
 * A round button that can be pinned (checked; a click toggles it) and shows a download's progress,
 * 0..100, as an arc along its edge. While animating (a download is starting) a short arc turns
 * instead. Without a background of its own it takes progress_button (a ring when unpinned, a filled
 * circle when pinned) and dark text.
 */
public class ProgressButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private boolean animating;
    /**
     * Start of the turning arc in degrees, kept in 0..359.
     */
    private int angle;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A focusable button would keep the ListView rows it sits in from being clicked.
        setFocusable(false);
        setGravity(Gravity.CENTER);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.progress_button);
            setTextColor(Color.DKGRAY);
        }
        paint.setStyle(Paint.Style.STROKE);
        // 3dp in pixels, e.g. 9px at density 3.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(context.getColor(R.color.primary_item));
    }

    public boolean isPinned() {
        return isChecked();
    }

    public void setPinned(boolean pinned) {
        setChecked(pinned);
    }

    public void setProgress(int progress) {
        // e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void startAnimating() {
        animating = true;
        invalidate();
    }

    public void stopAnimating() {
        animating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the full stroke width keeps the arc within the view, as half a stroke falls
        // outside its path.
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (animating) {
            canvas.drawArc(oval, angle, 90, false, paint);
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        } else if (progress > 0) {
            // -90 starts at the top; e.g. 25 sweeps 90 degrees clockwise.
            canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
        }
    }
}
