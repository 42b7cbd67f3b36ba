/*
 * Geometry helpers: a detected face's bounds as an integer Rect, a Rect scaled by one factor, and
 * a view's position on screen.
 */
package com.pelrafen.axxon_face.utils

import android.graphics.Point
import android.graphics.Rect
import android.view.View

import com.google.android.gms.vision.face.Face

import kotlin.math.roundToInt

fun Face.rect(): Rect {
    // Left and top are clamped before adding the full width, so an off-edge face is shifted rather
    // than cropped: x -10 with width 100 gives 0..100.
    val left = position.x.toInt().coerceAtLeast(0)
    val top = position.y.toInt().coerceAtLeast(0)
    val right = left + width.toInt()
    val bottom = top + height.toInt()
    return Rect(left, top, right, bottom)
}

/**
 * Each edge is rounded on its own, so the width may differ by one from the scaled width: 3..6 at
 * 0.5 gives 2..3, width 1 where 1.5 would round to 2.
 */
fun Rect.scaled(a: Float): Rect {
    val left = (this.left * a).roundToInt()
    val top = (this.top * a).roundToInt()
    val right = (this.right * a).roundToInt()
    val bottom = (this.bottom * a).roundToInt()
    return Rect(left, top, right, bottom)
}

fun View.locationOnScreen(): Point {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Point(location[0], location[1])
}
