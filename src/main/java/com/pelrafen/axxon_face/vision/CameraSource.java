/*
 * Drives the android.hardware.Camera API through build, start, stop and release. The Builder
 * records wishes; start opens the camera of the chosen facing, and configure turns the wishes into
 * the nearest supported parameters and wires a buffered preview callback before the preview
 * starts. Each frame goes through onPreviewFrame to a single-thread executor that calls the
 * detector and then hands the buffer back to the camera. mCameraLock guards mCamera and mExecutor,
 * and each callback compares its camera with mCamera so that work for a stopped camera is skipped.
 */
package com.pelrafen.axxon_face.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs an android.hardware.Camera of one facing: shows its preview on a surface, feeds preview
 * frames to a detector on a background thread and takes still pictures. Frames that arrive while
 * the detector is still busy are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    /** Same value as Camera.CameraInfo.CAMERA_FACING_BACK. */
    public static final int CAMERA_FACING_BACK = 0;
    /** Same value as Camera.CameraInfo.CAMERA_FACING_FRONT. */
    public static final int CAMERA_FACING_FRONT = 1;

    /** Called at the moment the picture is captured. */
    public interface ShutterCallback {
        void onShutter();
    }

    /** Receives the JPEG bytes of a taken picture; data may be null. */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final Context mContext;
    private final Detector<?> mDetector;
    /**
     * Guards mCamera, mExecutor and parameter changes; caller threads, camera callbacks and the
     * executor's task all take it.
     */
    private final Object mCameraLock = new Object();

    /**
     * Used when the Builder sets nothing: the back camera, a 1024x768 preview and 30 fps. Null
     * focus and flash modes leave the camera's own modes in place.
     */
    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private Camera mCamera;
    private Size mPreviewSize;
    private Size mPictureSize;
    private int mRotation;
    private ExecutorService mExecutor;
    /**
     * True while a frame is in the detector; onPreviewFrame sets it by compareAndSet and the task
     * clears it, so at most one frame is in flight.
     */
    private final AtomicBoolean mBusy = new AtomicBoolean(false);
    /**
     * Ids keep growing across starts, while timestamps count from the latest start.
     */
    private int mFrameId;
    private long mStartMillis;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Builds a CameraSource; each setter only records the request, the camera picks the closest
     * supported values when it starts.
     */
    public static class Builder {
        /**
         * Setters write straight into this instance and build returns it, so a setter called after
         * build still changes the built source.
         */
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(context, detector);
        }

        /**
         * Compared with CameraInfo.facing; start throws IOException when no camera has it.
         */
        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        /**
         * Either order works; closestPreviewSize compares the larger side with the camera's width.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mRequestedWidth = width;
            mSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mSource.mRequestedFps = fps;
            return this;
        }

        /**
         * Applied only when the camera lists the mode; otherwise the camera's own focus mode
         * stays.
         */
        public Builder setFocusMode(String mode) {
            mSource.mFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** Preview size chosen at start, in camera (landscape) orientation; null before start. */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /** Picture size chosen at start; null before start. */
    public Size getPictureSize() {
        return mPictureSize;
    }

    /**
     * Opens the camera and starts the preview on the holder's surface. Does nothing when already
     * started.
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            // findCameraId fills info, which configure and setRotation then read for facing and
            // sensor orientation.
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = findCameraId(info);
            Camera camera = Camera.open(cameraId);
            try {
                configure(camera, info);
                camera.setPreviewDisplay(holder);
            } catch (IOException | RuntimeException e) {
                // No field holds the camera yet, so stop could not release it; it is freed here
                // before the error is rethrown.
                camera.release();
                throw e;
            }
            // Set before the preview starts, so the first frames already find this camera; if
            // startPreview throws, stop() still releases it.
            mCamera = camera;
            // A new executor for each start, as stop shuts the last one down.
            mExecutor = Executors.newSingleThreadExecutor();
            mStartMillis = SystemClock.elapsedRealtime();
            camera.startPreview();
        }
    }

    /** Stops the preview and frame processing and closes the camera. It can be started again. */
    public void stop() {
        ExecutorService executor;
        synchronized (mCameraLock) {
            // The executor is taken out under the lock but awaited outside it, because the running
            // task needs mCameraLock to return its buffer. Waiting inside the lock would stall
            // that task until the timeout.
            executor = mExecutor;
            mExecutor = null;
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }
        // Waits for a frame in the detector, so release() never frees it mid-frame.
        if (executor != null) {
            executor.shutdown();
            try {
                // At most one second; a detector still busy after that is no longer waited for.
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the camera and releases the detector; the source can't be used afterwards. */
    public void release() {
        stop();
        mDetector.release();
    }

    /** Sets the flash mode now if the camera runs and supports it, and on every later start. */
    public void setFlashMode(String mode) {
        synchronized (mCameraLock) {
            // Reading, changing and writing the parameters all happen under the lock, so they
            // can't interleave with start or stop.
            mFlashMode = mode;
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                if (applyFlashMode(params)) {
                    mCamera.setParameters(params);
                }
            }
        }
    }

    /**
     * Takes a JPEG picture, then restarts the preview and passes the bytes to the callback. Does
     * nothing when the camera is not started.
     */
    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            Camera.ShutterCallback cameraShutter = shutter == null ? null : shutter::onShutter;
            // Only the JPEG callback is given. The camera halts its preview to take a picture,
            // hence the restart below.
            mCamera.takePicture(cameraShutter, null, (data, camera) -> {
                synchronized (mCameraLock) {
                    // Restarted only if the picture came from the current camera, since an older
                    // one has been released; the app callback runs either way.
                    if (mCamera == camera) {
                        camera.startPreview();
                    }
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data);
                }
            });
        }
    }

    /** Fills info with the found camera's info and returns its id. */
    private int findCameraId(Camera.CameraInfo info) throws IOException {
        // The first camera with the facing wins, and info still holds its data since the loop
        // returns at once.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                return i;
            }
        }
        throw new IOException("No camera with facing " + mFacing);
    }

    /** Applies sizes, fps, focus, flash, rotation and the frame callback to a new camera. */
    private void configure(Camera camera, Camera.CameraInfo info) {
        Camera.Parameters params = camera.getParameters();

        Camera.Size preview = closestPreviewSize(params);
        params.setPreviewSize(preview.width, preview.height);
        mPreviewSize = new Size(preview.width, preview.height);

        // Matching the preview's aspect ratio keeps a still framed like the preview. With no list,
        // the current picture size is kept and reported.
        Camera.Size picture = pictureSize(params.getSupportedPictureSizes(), preview);
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
            mPictureSize = new Size(picture.width, picture.height);
        } else {
            Camera.Size current = params.getPictureSize();
            mPictureSize = new Size(current.width, current.height);
        }

        int[] fpsRange = closestFpsRange(params.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            params.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (mFocusMode != null && focusModes != null && focusModes.contains(mFocusMode)) {
            params.setFocusMode(mFocusMode);
        }
        applyFlashMode(params);
        // NV21 is what each Frame declares and what the buffer size assumes.
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);

        setRotation(camera, info);

        // Two buffers: one can be in the detector while the other receives (and drops) frames.
        int bufferSize = preview.width * preview.height
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // NV21 takes 12 bits per pixel, so a 1280x720 preview needs 1280*720*12/8 = 1,382,400
        // bytes per buffer.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        // The width and height of this start are captured, so each frame is described with the
        // size it was taken at.
        camera.setPreviewCallbackWithBuffer(
                (data, cam) -> onPreviewFrame(data, cam, preview.width, preview.height));
    }

    private void onPreviewFrame(byte[] data, Camera camera, int width, int height) {
        ExecutorService executor;
        synchronized (mCameraLock) {
            // A frame from a camera that is no longer mCamera, or one after stop cleared the
            // executor, is ignored, and its buffer is not given back.
            executor = mCamera == camera ? mExecutor : null;
        }
        if (executor == null) {
            return;
        }
        // When the detector is busy, the frame is dropped and its buffer goes straight back, so
        // the camera always has one to fill.
        if (!mBusy.compareAndSet(false, true)) {
            camera.addCallbackBuffer(data);
            return;
        }
        // wrap shares the array, so the camera must not refill it before the detector is done;
        // only the finally block below gives it back.
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                .setId(mFrameId++)
                .setTimestampMillis(SystemClock.elapsedRealtime() - mStartMillis)
                .setRotation(mRotation)
                .build();
        executor.execute(() -> {
            try {
                mDetector.receiveFrame(frame);
            } finally {
                // Cleared in finally, so a throwing detector can't block all later frames.
                mBusy.set(false);
                synchronized (mCameraLock) {
                    if (mCamera == camera) {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        });
    }

    /** Returns true when the flash mode was set on params. */
    private boolean applyFlashMode(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        if (mFlashMode != null && flashModes != null && flashModes.contains(mFlashMode)) {
            params.setFlashMode(mFlashMode);
            return true;
        }
        return false;
    }

    /**
     * Camera sizes are landscape, so a portrait request (e.g. the view's 1080x1920) is compared as
     * 1920x1080.
     */
    private Camera.Size closestPreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // With no list, the camera's current preview size stays.
        if (sizes == null || sizes.isEmpty()) {
            return params.getPreviewSize();
        }
        // Example: 1080x1920 against 1920x1080 and 1280x720 gives diffs 0 and 640+360 = 1000, so
        // 1920x1080 wins; ties keep the earlier size.
        int width = Math.max(mRequestedWidth, mRequestedHeight);
        int height = Math.min(mRequestedWidth, mRequestedHeight);
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The largest size among those with the aspect ratio closest to the preview's. */
    private static Camera.Size pictureSize(List<Camera.Size> sizes, Camera.Size preview) {
        if (sizes == null) {
            return null;
        }
        float aspect = (float) preview.width / preview.height;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - aspect);
            // Within 0.01 of the best ratio difference the larger area wins, and a ratio better by
            // more than 0.01 wins outright. With a 16:9 preview, 4000x3000 (diff 0.44) is taken
            // first. 1920x1080 (diff 0) replaces it, then 3840x2160 (diff 0, larger) replaces
            // that.
            if (best == null || diff < bestDiff - 0.01f
                    || (diff < bestDiff + 0.01f
                    && size.width * size.height > best.width * best.height)) {
                best = size;
                // min keeps bestDiff from rising when a slightly worse ratio wins on area, so the
                // tolerance doesn't drift.
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    /** Ranges are in fps * 1000; null when the camera lists none. */
    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        // Example: 30 fps becomes 30000. Against [15000,30000] and [30000,30000] the diffs are
        // 15000 and 0, so the fixed range wins.
        int fps = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the on-screen preview to match the display and records the frame rotation for the
     * detector. The JPEG rotation is left alone; the app rotates pictures itself.
     */
    private void setRotation(Camera camera, Camera.CameraInfo info) {
        WindowManager windowManager =
                (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int angle;
        int displayAngle;
        // Front camera: the display rotation is added and the on-screen angle is mirrored.
        // Orientation 270 on a display at 90 gives angle 0 and display angle 0.
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera: the display rotation is subtracted. Orientation 90 with the display at
            // 0 gives angle 90, frame rotation 1 and a display turned 90.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Frame.ROTATION_0..ROTATION_270 are 0..3.
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }
}
