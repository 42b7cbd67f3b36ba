/*
 * Outlines the most recently detected barcode on a camera overlay. updateItem stores the newest
 * detection and asks for a redraw. draw, which may run on another thread, reads that same
 * reference, passes each edge of its bounding box through translateX and translateY and strokes
 * the result with a white paint set up once in init. A null detection draws nothing until a new
 * one arrives.
 */
package com.pelrafen.axxon_face.vision.barcode

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.pelrafen.axxon_face.vision.Graphic
import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.google.android.gms.vision.barcode.Barcode

/**
 * Graphic instance for rendering a barcode's bounding box within an associated graphic
 * overlay view.
 */
class BarcodeGraphic(overlay: GraphicOverlay<*>) : Graphic(overlay) {

    /**
     * Written by updateItem and read by draw. Volatile makes the newest reference visible to the
     * drawing thread.
     */
    @Volatile
    private var mBarcode: Barcode? = null
    private var mId: Int = 0

    private val mRectPaint: Paint = Paint()

    /**
     * Read-only access to the last barcode passed to updateItem. It is null before the first
     * detection and after a null update.
     */
    val barcode: Barcode?
        get() = mBarcode

    /**
     * The paint is configured once here and shared by every draw call. STROKE draws only the
     * border, so the code under the box stays visible.
     */
    init {
        mRectPaint.color = Color.WHITE
        mRectPaint.style = Paint.Style.STROKE
        mRectPaint.strokeWidth = STROKE_WIDTH
    }

    fun setId(id: Int) {
        mId = id
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame and triggers a
     * redraw. A null barcode leaves nothing drawn.
     */
    fun updateItem(barcode: Barcode?) {
        mBarcode = barcode
        postInvalidate()
    }

    /**
     * Draws the barcode's bounding box on the supplied canvas.
     */
    override fun draw(canvas: Canvas) {
        // Reads the volatile field once, so a null written by updateItem on another thread after
        // this check cannot reach the lines below.
        val barcode = mBarcode ?: return

        // A new RectF on each draw, so translating its edges never alters the barcode's own
        // bounding box.
        val rect = RectF(barcode.boundingBox)
        rect.left = translateX(rect.left)
        rect.top = translateY(rect.top)
        rect.right = translateX(rect.right)
        rect.bottom = translateY(rect.bottom)
        // The front camera mirrors x, which swaps left and right.
        rect.sort()
        canvas.drawRect(rect, mRectPaint)
    }

    companion object {
        /**
         * Outline width in pixels, as passed to Paint.strokeWidth.
         */
        private const val STROKE_WIDTH = 4.0f
    }
}
