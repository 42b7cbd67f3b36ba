/*
 * Builds new square ARGB bitmaps at least 500 pixels wide. overlay places a white-framed
 * foreground near the right edge of a background, and text writes a centered caption near the
 * bottom. Both stretch their input over the whole square, so non-square images lose their aspect
 * ratio.
 */
package com.pelrafen.axxon_face.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

object BitmapUtils {

    private const val minSize = 500

    fun overlay(bg: Bitmap, fg: Bitmap): Bitmap {
        val size = maxOf(minSize, bg.width, bg.height, fg.width, fg.height)
        val resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val bf = Paint()
        bf.color = Color.WHITE
        bf.strokeWidth = size / 200.toFloat()

        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(bg, null, Rect(0, 0, size, size), null)

        // For a 400x300 background, size is 500 and the stroke is 2.5. That gives a 125-pixel
        // square at x 375–500, y 187.5–312.5, which the offset moves 5 pixels left.
        val r = RectF(
            size * 0.5f + size * 0.25f,
            size * 0.5f - size * 0.125f,
            size * 1f,
            size * 0.5f + size * 0.125f)
        r.offset(-bf.strokeWidth * 2, 0f)
        val r2 = RectF(r)
        // The Paint keeps its default fill style, so the stroke width only sets how far r2 grows;
        // the white filled rectangle shows as a border around fg.
        r2.inset(-bf.strokeWidth, -bf.strokeWidth)
        canvas.drawRect(r2, bf)
        canvas.drawBitmap(fg, null, r, null)

        return resultBitmap
    }

    fun text(input: Bitmap, text: String?): Bitmap {
        // A null caption returns the same input bitmap rather than a copy.
        if (text == null) return input
        val size = maxOf(minSize, input.width, input.height)

        val bf = Paint()
        bf.color = Color.WHITE
        bf.textAlign = Paint.Align.CENTER
        bf.textSize = size / 5f
        bf.isAntiAlias = true
        bf.isFakeBoldText = true

        val resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(input, null, Rect(0, 0, size, size), null)
        canvas.drawText(text, size / 2f, size * .9f, bf)
        return resultBitmap
    }
}
