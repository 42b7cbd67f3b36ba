/*
 * Gives each barcode that the MultiProcessor starts tracking its own BarcodeTracker, and all
 * trackers share one overlay and one update listener.
 */
package com.pelrafen.axxon_face.vision.barcode

import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode

class BarcodeTrackerFactory(
        private val mGraphicOverlay: GraphicOverlay<BarcodeGraphic>,
        private val mBarcodeUpdateListener: BarcodeTracker.BarcodeUpdateListener
) : MultiProcessor.Factory<Barcode> {

    override fun create(barcode: Barcode): Tracker<Barcode> {
        // A fresh graphic per tracker lets each barcode be added to and removed from the overlay
        // on its own.
        val graphic = BarcodeGraphic(mGraphicOverlay)
        return BarcodeTracker(mGraphicOverlay, graphic, mBarcodeUpdateListener)
    }
}
