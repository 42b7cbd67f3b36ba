package com.pelrafen.axxon_face.vision.face

import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.face.Face

/**
 * Face tracker for each detected individual. This maintains a face graphic within the app's
 * associated face overlay.
 */
class FaceTracker(private val mOverlay: GraphicOverlay<FaceGraphic>,
                  private val faceUpdateListener: FaceUpdateListener) : Tracker<Face>() {
    /**
     * One graphic per tracker, so each tracked face has exactly one box on the overlay.
     */
    private val mFaceGraphic: FaceGraphic

    /**
     * Listener for face detection updates.
     */
    interface FaceUpdateListener {
        /**
         * Called when a new face has been detected.
         */
        fun onFaceDetected(face: Face)

    }

    init {
        mFaceGraphic = FaceGraphic(mOverlay)

    }

    /**
     * Start tracking the detected face instance within the face overlay.
     */
    override fun onNewItem(faceId: Int, item: Face) {
        mFaceGraphic.setId(faceId)
        // Fires once per new face id, before any onUpdate has drawn it.
        faceUpdateListener.onFaceDetected(item)
    }

    /**
     * Update the position/characteristics of the face within the overlay.
     */
    override fun onUpdate(detectionResults: com.google.android.gms.vision.Detector.Detections<Face>, face: Face?) {
        // Re-adding on every update restores the box after onMissing removed it.
        mOverlay.add(mFaceGraphic)
        // The face may be null; the graphic then draws nothing.
        mFaceGraphic.updateFace(face)
    }

    /**
     * Hide the graphic when the corresponding face was not detected.  This can happen for
     * intermediate frames temporarily, for example if the face was momentarily blocked from
     * view.
     */
    override fun onMissing(detectionResults: com.google.android.gms.vision.Detector.Detections<Face>) {
        mOverlay.remove(mFaceGraphic)
    }

    /**
     * Called when the face is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    override fun onDone() {
        mOverlay.remove(mFaceGraphic)
    }
}
