/*
 * Keeps a set of graphics, plus the preview frame size and facing, under one lock. add, remove and
 * setCameraInfo each take the lock and then post an invalidate, so they can be called off the UI
 * thread. onDraw recomputes the scale factors from the view and preview sizes and draws every
 * graphic while holding the lock.
 */
package com.pelrafen.axxon_face.vision;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A view drawn over the camera preview that renders a set of graphics. Graphics give positions in
 * preview-frame coordinates; the overlay holds the scale factors from the frame to the view and
 * the camera facing, which mirrors x for the front camera.
 */
public class GraphicOverlay<T extends Graphic> extends View {
    private final Object mLock = new Object();
    /** A set, because trackers add their graphic again on every update. */
    private final Set<T> mGraphics = new LinkedHashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;
    /**
     * 1 until a draw happens with a known preview size.
     */
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (mLock) {
            // LinkedHashSet keeps a graphic's first place when it is added again, so draw order
            // stays stable and new graphics draw on top.
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /** A copy of the graphics shown now. */
    public List<T> getGraphics() {
        synchronized (mLock) {
            // The copy is made under the lock, so callers can iterate it while graphics change.
            return new ArrayList<>(mGraphics);
        }
    }

    public float getWidthScaleFactor() {
        return mWidthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return mHeightScaleFactor;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** Sets the preview frame size, as the detector sees it, and the camera facing. */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            // Without a preview size, the factors keep their previous values instead of dividing
            // by zero. Example: a 1080 px wide view over a 540 wide preview gives a width factor
            // of 2.
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
            }
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
