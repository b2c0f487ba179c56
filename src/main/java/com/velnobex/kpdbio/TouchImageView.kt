package com.velnobex.kpdbio

import android.content.Context
import android.util.AttributeSet
import uk.co.senab.photoview.PhotoView

/** The question image in ImageActivity: an ImageView that zooms (pinch, double tap) and pans. */
class TouchImageView(context: Context, attrs: AttributeSet?) : PhotoView(context, attrs)
