/*
 * Gives each face that the MultiProcessor starts tracking its own FaceTracker, which makes its own
 * FaceGraphic, while all trackers share one overlay and one listener.
 */
package com.pelrafen.axxon_face.vision.face

import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.face.Face

class FaceTrackerFactory(
        private val mFaceOverlay: GraphicOverlay<FaceGraphic>,
        private val faceUpdateListener: FaceTracker.FaceUpdateListener
) : MultiProcessor.Factory<Face> {

    override fun create(face: Face): Tracker<Face> {
        return FaceTracker(mFaceOverlay, faceUpdateListener)
    }
}
