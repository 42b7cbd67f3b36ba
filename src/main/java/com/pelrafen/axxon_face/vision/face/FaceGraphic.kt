/*
 * Draws a white rounded box over one tracked face. updateFace stores the newest Face and requests
 * a redraw, and draw later reads that stored face, turning its top-left position and size into a
 * centred box in overlay coordinates.
 */
package com.pelrafen.axxon_face.vision.face

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.pelrafen.axxon_face.vision.Graphic
import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.google.android.gms.vision.face.Face

/**
 * Graphic instance for rendering a face's bounding box within an associated graphic
 * overlay view.
 */
class FaceGraphic(overlay: GraphicOverlay<*>) : Graphic(overlay) {

    /**
     * Volatile so that a Face written by updateFace is seen by draw when the two run on different
     * threads.
     */
    @Volatile
    private var mFace: Face? = null
    private var mFaceId: Int = 0
    private var mFaceHappiness: Float = 0f

    private val mFacePositionPaint: Paint
    private val mIdPaint: Paint
    private val mBoxPaint: Paint


    val face: Face?
        get() = mFace

    init {

        mFacePositionPaint = Paint()
        mFacePositionPaint.color = Color.WHITE

        mIdPaint = Paint()
        mIdPaint.color = Color.WHITE
        mIdPaint.textSize = ID_TEXT_SIZE

        mBoxPaint = Paint()
        mBoxPaint.color = Color.WHITE
        mBoxPaint.style = Paint.Style.STROKE
        mBoxPaint.strokeWidth = BOX_STROKE_WIDTH

    }

    fun setId(id: Int) {
        mFaceId = id
    }


    /**
     * Updates the face instance from the detection of the most recent frame and triggers a
     * redraw.
     */
    fun updateFace(face: Face?) {
        mFace = face
        postInvalidate()
    }

    /**
     * Draws a rounded box around the face on the supplied canvas.
     */
    override fun draw(canvas: Canvas) {
        // Reads the field once so the null check and the drawing use the same Face, and nothing is
        // drawn until a face has been set.
        val face = mFace ?: return

        // The centre is position plus half the size, so a position.x of 100 with a width of 60
        // gives 130 before translateX maps it into the view.
        val x = translateX(face.position.x + face.width / 2)
        val y = translateY(face.position.y + face.height / 2)
        val xOffset = scaleX(face.width / 2.0f)
        val yOffset = scaleY(face.height / 2.0f)
        val left = x - xOffset
        val top = y - yOffset
        val right = x + xOffset
        val bottom = y + yOffset
        canvas.drawRoundRect(left, top, right, bottom, FACE_RECT_CORNER_RADIUS, FACE_RECT_CORNER_RADIUS, mBoxPaint)
    }

    companion object {
        private var mCurrentColorIndex = 0

        private const val FACE_POSITION_RADIUS = 10.0f
        private const val ID_TEXT_SIZE = 40.0f
        private const val ID_Y_OFFSET = 50.0f
        private const val ID_X_OFFSET = -50.0f
        private const val BOX_STROKE_WIDTH = 5.0f
        private const val FACE_RECT_CORNER_RADIUS = 20.0f

    }
}
