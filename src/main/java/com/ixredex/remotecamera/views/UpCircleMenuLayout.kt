package com.ixredex.remotecamera.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Shutter button (centre) with the menu items laid out on an upper half circle around it.
 * The centre sits at the bottom middle; items run from 180° (left) to 0° (right).
 */
class UpCircleMenuLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    interface OnMenuItemClickListener {
        fun itemClick(position: Int)
        fun itemCenterClick(view: View)
        fun itemCenterLongClick(view: View, longPressed: Boolean)
    }

    private val density = resources.displayMetrics.density
    private val itemSize = (56 * density).roundToInt()
    private val centerSize = (72 * density).roundToInt()
    private val radius = (120 * density).roundToInt()

    private val items = mutableListOf<ImageView>()
    private var center: ImageView? = null
    private var listener: OnMenuItemClickListener? = null

    // Set when the centre long press fired, so the release reports longPressed = false.
    private var centerLongPressed = false

    /** Position of the last tapped item. */
    var lastPos: Int = 1

    // Property for `menu.itemViews`, function for `getItemViews()`; the JVM names must differ.
    val itemViews: List<View>
        @JvmName("itemViewsList") get() = items.toList()

    fun getItemViews(): List<View> = items.toList()

    fun getCenterView(): View = ensureCenter()

    fun setOnMenuItemClickListener(l: OnMenuItemClickListener) {
        listener = l
    }

    /** (Re)creates one item per icon, in order. */
    fun setMenuItemIconsAndTexts(icons: IntArray) {
        items.forEach { removeView(it) }
        items.clear()
        icons.forEachIndexed { i, resId ->
            val item = ImageView(context)
            item.setImageResource(resId)
            item.contentDescription = "menu item $i"
            item.setOnClickListener {
                lastPos = i
                listener?.itemClick(i)
            }
            items.add(item)
            addView(item)
        }
    }

    /** Creates the centre item on first use and sets its image. */
    fun setCenterItem(resId: Int) {
        ensureCenter().setImageResource(resId)
    }

    fun hideMenuItems() = items.forEach { it.visibility = View.INVISIBLE }

    fun showMenuItems() = items.forEach { it.visibility = View.VISIBLE }

    @SuppressLint("ClickableViewAccessibility")
    private fun ensureCenter(): ImageView {
        center?.let { return it }
        val view = ImageView(context)
        view.contentDescription = "shutter"
        view.setOnClickListener { listener?.itemCenterClick(it) }
        view.setOnLongClickListener {
            centerLongPressed = true
            listener?.itemCenterLongClick(it, true)
            // Consumed, so the release does not also fire a click.
            true
        }
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> centerLongPressed = false
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (centerLongPressed) {
                    centerLongPressed = false
                    listener?.itemCenterLongClick(v, false)
                }
            }
            // Not consumed: the view still handles click and long press itself.
            false
        }
        center = view
        addView(view)
        return view
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val itemSpec = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY)
        items.forEach { it.measure(itemSpec, itemSpec) }
        val centerSpec = MeasureSpec.makeMeasureSpec(centerSize, MeasureSpec.EXACTLY)
        center?.measure(centerSpec, centerSpec)

        val wantedW = 2 * radius + itemSize + paddingLeft + paddingRight
        val wantedH = radius + itemSize / 2 + centerSize / 2 + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(wantedW, widthMeasureSpec),
            resolveSize(wantedH, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        // Centre of the shutter: bottom middle.
        val cx = paddingLeft + (w - paddingLeft - paddingRight) / 2
        val cy = h - paddingBottom - centerSize / 2
        center?.layout(cx - centerSize / 2, cy - centerSize / 2, cx + centerSize / 2, cy + centerSize / 2)

        val n = items.size
        items.forEachIndexed { i, item ->
            val deg = if (n == 1) 90.0 else 180.0 - i * 180.0 / (n - 1)
            val rad = Math.toRadians(deg)
            val x = cx + (radius * cos(rad)).roundToInt()
            val y = cy - (radius * sin(rad)).roundToInt()
            item.layout(x - itemSize / 2, y - itemSize / 2, x + itemSize / 2, y + itemSize / 2)
        }
    }
}
