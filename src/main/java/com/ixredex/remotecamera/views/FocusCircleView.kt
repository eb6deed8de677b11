/*
 * Draws a ring where the user tapped and hides it a second later. drawFocusCircle stores the
 * point, sets the flag and redraws, a delayed runnable clears the flag, and onDraw paints only
 * while the flag is set.
 */
package com.ixredex.remotecamera.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

/** Overlay over the preview that shows a focus circle at the tapped point for about a second. */
class FocusCircleView(context: Context) : View(context) {

    private val density = resources.displayMetrics.density
    /**
     * The 40 dp radius and 2 dp stroke are scaled by screen density, so at density 3 they are 120
     * px and 6 px.
     */
    private val radius = 40 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }

    private var circleX = 0f
    private var circleY = 0f
    private var showing = false

    private val hideRunnable = Runnable {
        showing = false
        invalidate()
    }

    init {
        // Fills its parent, so the x and y passed in are drawn in the parent's coordinate space.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    fun drawFocusCircle(x: Float, y: Float) {
        circleX = x
        circleY = y
        showing = true
        invalidate()
        // A new tap restarts the timeout.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, HIDE_DELAY_MS)
    }

    fun setStrokeColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showing) canvas.drawCircle(circleX, circleY, radius, paint)
    }

    private companion object {
        const val HIDE_DELAY_MS = 1000L
    }
}
