package com.ixredex.remotecamera.model

/**
 * A photo or video size; sorts by pixel count, so the last of a sorted list is the largest.
 */
data class Resolution(val width: Int, val height: Int) : Comparable<Resolution> {
    override fun compareTo(other: Resolution) = (width * height).compareTo(other.width * other.height)

    /** "16:9", "4:3" or another reduced ratio; [default] when the height is 0. */
    fun getAspectRatio(default: String?): String? {
        if (height == 0) return default
        var a = width
        var b = height
        while (b != 0) a = b.also { b = a % b }
        return "${width / a}:${height / a}"
    }

    override fun toString() = "${width}x$height"
}
