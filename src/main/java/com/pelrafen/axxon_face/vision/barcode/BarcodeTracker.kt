package com.pelrafen.axxon_face.vision.barcode

import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

/**
 * Tracks a single barcode for its lifetime and owns that barcode's one graphic. The overlay and
 * listener are shared by all trackers made by the factory.
 */
class BarcodeTracker(
        private val mOverlay: GraphicOverlay<BarcodeGraphic>,
        private val mGraphic: BarcodeGraphic,
        private val mBarcodeUpdateListener: BarcodeUpdateListener
) : Tracker<Barcode>() {

    /**
     * Listener for barcode detection updates.
     */
    interface BarcodeUpdateListener {
        /**
         * Called when a new barcode has been detected.
         */
        fun onBarcodeDetected(barcode: Barcode)
    }

    /**
     * Start tracking the detected barcode instance within the barcode overlay.
     */
    override fun onNewItem(id: Int, item: Barcode) {
        mGraphic.setId(id)
        // Runs once per new tracking id, before the first onUpdate, so the graphic has no item
        // yet.
        mBarcodeUpdateListener.onBarcodeDetected(item)
    }

    /**
     * Update the position/characteristics of the barcode within the overlay.
     */
    override fun onUpdate(detectionResults: Detector.Detections<Barcode>, item: Barcode?) {
        // Adding on every update brings the graphic back after onMissing removed it.
        mOverlay.add(mGraphic)
        mGraphic.updateItem(item)
    }

    /**
     * Hide the graphic when the corresponding barcode was not detected.  This can happen for
     * intermediate frames temporarily, for example if the barcode was momentarily blocked from
     * view.
     */
    override fun onMissing(detectionResults: Detector.Detections<Barcode>) {
        // The graphic is only hidden here; the next onUpdate adds it again.
        mOverlay.remove(mGraphic)
    }

    /**
     * Called when the barcode is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    override fun onDone() {
        mOverlay.remove(mGraphic)
    }
}
