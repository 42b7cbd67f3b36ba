/*
 * Couples a CameraSource to the surface it draws on and to the overlays above it. A start is held
 * in mStartRequested until SurfaceCallback reports the surface, and startIfReady runs on whichever
 * comes second. After a successful start, the overlays get the preview size turned to the screen
 * orientation. stop and release act only on the source; the surface follows its own lifecycle.
 */
package com.pelrafen.axxon_face.vision;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Hosts the SurfaceView the camera preview is shown on. It starts the camera source once the
 * surface exists and then tells the overlays the preview size and facing.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    /**
     * Empty until start supplies overlays, so startIfReady loops without a null check.
     */
    private List<? extends GraphicOverlay<?>> mOverlays = Collections.emptyList();

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Starts the source now or as soon as the surface is created. A null source just stops the
     * current one. A different source replaces the current one, which is released.
     */
    public void start(CameraSource cameraSource, List<? extends GraphicOverlay<?>> overlays) {
        if (cameraSource == null) {
            stop();
            return;
        }
        // The same source given again is kept rather than released, so start after stop just
        // restarts it.
        if (mCameraSource != null && mCameraSource != cameraSource) {
            mCameraSource.release();
        }
        mCameraSource = cameraSource;
        mOverlays = overlays;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    /** Releases the source (camera and detector); start needs a new one afterwards. */
    public void release() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() {
        if (!mStartRequested || !mSurfaceAvailable) {
            return;
        }
        // The request is consumed here, so a surface recreated later does not restart the camera
        // unless start is called again.
        mStartRequested = false;
        try {
            // Failure is only logged; the overlays keep their earlier camera info and the start is
            // not retried.
            mCameraSource.start(mSurfaceView.getHolder());
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Could not start camera source.");
            return;
        }
        // Camera sizes are landscape, so in portrait the short side becomes the width: a 1920x1080
        // preview gives overlays 1080x1920 in portrait and 1920x1080 in landscape.
        Size size = mCameraSource.getPreviewSize();
        int min = Math.min(size.getWidth(), size.getHeight());
        int max = Math.max(size.getWidth(), size.getHeight());
        boolean portrait = getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
        int facing = mCameraSource.getCameraFacing();
        for (GraphicOverlay<?> overlay : mOverlays) {
            if (portrait) {
                overlay.setCameraInfo(min, max, facing);
            } else {
                overlay.setCameraInfo(max, min, facing);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the SurfaceView included, fills the whole view, so the preview is
            // stretched to the view's shape rather than letterboxed.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    /** Tracks whether the surface exists and starts a requested source once it does. */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;
            startIfReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera keeps running here; stopping it is left to stop or release.
            mSurfaceAvailable = false;
        }
    }
}
