package com.ixredex.remotecamera.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * SeekBar drawn and touched vertically: bottom is min, top is max.
 * The base class works in its horizontal frame, so width and height are swapped for it.
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The base class's left/right padding runs along the vertical axis (left = bottom).
                val available = height - paddingLeft - paddingRight
                if (available > 0) {
                    val fraction = ((height - paddingLeft - event.y) / available).coerceIn(0f, 1f)
                    progress = min + ((max - min) * fraction).toInt()
                    updateThumb(1.0f, false)
                }
            }
        }
        return true
    }

    /** Re-applies the thumb position after progress was set; scale and animate are not used. */
    @Suppress("UNUSED_PARAMETER")
    fun updateThumb(scale: Float, animate: Boolean) {
        onSizeChanged(width, height, 0, 0)
        invalidate()
    }
}
