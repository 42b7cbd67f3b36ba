/*
 * Holds the overlay it draws on and reads the overlay's scale factors and facing on every call, so
 * mapped positions follow the latest onDraw and setCameraInfo.
 */
package com.pelrafen.axxon_face.vision;

import android.graphics.Canvas;

/**
 * One item drawn on a GraphicOverlay. Subclasses draw in view coordinates, converting from
 * preview-frame coordinates with the scale and translate helpers.
 */
public abstract class Graphic {
    private final GraphicOverlay<?> mOverlay;

    public Graphic(GraphicOverlay<?> overlay) {
        mOverlay = overlay;
    }

    /** Draws the graphic on the overlay's canvas. */
    public abstract void draw(Canvas canvas);

    /** Scales a horizontal length from the preview frame to the view. */
    public float scaleX(float horizontal) {
        // The factor is the one from the overlay's last onDraw, and 1 before any draw.
        return horizontal * mOverlay.getWidthScaleFactor();
    }

    /** Scales a vertical length from the preview frame to the view. */
    public float scaleY(float vertical) {
        return vertical * mOverlay.getHeightScaleFactor();
    }

    /** Maps an x coordinate to the view, mirrored for the front camera. */
    public float translateX(float x) {
        if (mOverlay.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT) {
            // Front-camera frames are mirrored about the view width: in a 1000 px wide view at
            // scale 2, x 100 maps to 1000 - 200 = 800.
            return mOverlay.getWidth() - scaleX(x);
        }
        return scaleX(x);
    }

    /** Maps a y coordinate to the view. */
    public float translateY(float y) {
        return scaleY(y);
    }

    /** Asks the overlay to redraw. */
    public void postInvalidate() {
        mOverlay.postInvalidate();
    }
}
