/*
 * Shows a live camera preview that runs face and barcode detectors, and turns scanned codes, NFC
 * messages and taps on detected faces into actions. Camera lifetime follows the fragment: onStart
 * builds a CameraSource once the view has a size, onStop releases it, and each dialog stops the
 * preview while open and restarts it on dismiss. Barcode payloads and NFC messages both go through
 * handleInputData, which accepts only "person" URIs and either offers new server settings or looks
 * up a stored person. A tap is tested against barcodes first, then faces; a face tap captures a
 * still picture, crops the face and sends it to the server client for a search.
 */
package com.pelrafen.axxon_face.ui

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.view.ViewCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.customview.customView
import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.api.Client
import com.pelrafen.axxon_face.utils.locationOnScreen
import com.pelrafen.axxon_face.utils.rect
import com.pelrafen.axxon_face.utils.scaled
import com.pelrafen.axxon_face.utils.rx.observeOnUiThread
import com.pelrafen.axxon_face.vision.CameraSource
import com.pelrafen.axxon_face.vision.CameraSourcePreview
import com.pelrafen.axxon_face.vision.GraphicOverlay
import com.pelrafen.axxon_face.vision.barcode.BarcodeGraphic
import com.pelrafen.axxon_face.vision.barcode.BarcodeTracker
import com.pelrafen.axxon_face.vision.barcode.BarcodeTrackerFactory
import com.pelrafen.axxon_face.vision.face.FaceGraphic
import com.pelrafen.axxon_face.vision.face.FaceTracker
import com.pelrafen.axxon_face.vision.face.FaceTrackerFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.toast

import timber.log.Timber

/**
 * Listens to both trackers: every detected barcode is acted on at once through onBarcodeDetected,
 * while onFaceDetected does nothing, so faces only lead to an action when tapped.
 */
class FragmentScanner :
    BaseFragment(R.layout.fragment_scanner), BarcodeTracker.BarcodeUpdateListener, FaceTracker.FaceUpdateListener {

    /**
     * These views are found lazily through view!!, so they must not be read before onViewCreated,
     * and each keeps the first instance it found.
     */
    private val mPreview by lazy { view!!.findViewById<CameraSourcePreview>(R.id.preview) }
    private val mBarcodeOverlay by lazy { view!!.findViewById<GraphicOverlay<BarcodeGraphic>>(R.id.barcodeOverlay) }
    private val mFaceOverlay by lazy { view!!.findViewById<GraphicOverlay<FaceGraphic>>(R.id.faceOverlay) }
    private val btnFlash by lazy { view!!.findViewById<ToggleButton>(R.id.btnFlash) }
    private val btnNfc by lazy { view!!.findViewById<ImageButton>(R.id.btnNfc) }
    private val btnFacing by lazy { view!!.findViewById<ImageButton>(R.id.btnFacing) }
    private val tvHint by lazy {  view!!.findViewById<TextView>(R.id.tvHint) }
    private val layNoCameraPermission by lazy { view!!.findViewById<ViewGroup>(R.id.layNoCameraPermission) }
    private val btnGoSettings by lazy { view!!.findViewById<Button>(R.id.btnGoSettings) }
    /**
     * Replaced by each createCameraSource call and set to null when starting throws; onTapOnFace
     * reads it with !!.
     */
    private var mCameraSource: CameraSource? = null
    private var gestureDetector: GestureDetector? = null

    /**
     * Holds the most recent NFC dialog; it is only assigned here.
     */
    var nfcDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built in onCreate so it already exists when onViewCreated installs the touch listener
        // that uses it with !!.
        gestureDetector = GestureDetector(context, CaptureGestureListener())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows the new checked state as a toast and applies it to the current camera source, if
        // one exists.
        btnFlash.onClick {
            requireActivity().toast(btnFlash.isChecked.toString())
            mCameraSource?.setFlashMode(if (btnFlash.isChecked) Camera.Parameters.FLASH_MODE_ON else Camera.Parameters.FLASH_MODE_OFF)
        }

        // Every touch on the root view goes to the gesture detector; a tap is only confirmed
        // because CaptureGestureListener.onDown returns true.
        view.setOnTouchListener { _, e ->
            gestureDetector!!.onTouchEvent(e)
        }

        btnNfc.visibility = if (App.prefs.featureNfc) View.VISIBLE else View.GONE
        // The preview is stopped while the NFC reader listens; dismissing the dialog, by cancel or
        // after a message, stops the reader and restarts the camera.
        btnNfc.onClick {
            val dlg = MaterialDialog(context!!)
                .customView(R.layout.lay_nfc_scanner, noVerticalPadding = true)
                .negativeButton(android.R.string.cancel)
                .onDismiss {
                    App.nfcReader.stop(
                        activity!!
                    )
                    startCameraSource()
                }

            stopCameraSource()
            // On a message the dialog is dismissed and the text is handled exactly like a scanned
            // barcode.
            App.nfcReader.start(activity!!) {
                Timber.i("NFC message received: $it")
                dlg.dismiss()
                handleInputData(it)
            }
            dlg.show()
            nfcDialog = dlg
        }

        // Flips the stored facing preference and rebuilds the camera source, because
        // createCameraSource reads App.prefs.cameraFacing when building.
        btnFacing.onClick {
            if (App.prefs.cameraFacing == CameraSource.CAMERA_FACING_BACK) {
                App.prefs.cameraFacing = CameraSource.CAMERA_FACING_FRONT
            } else {
                App.prefs.cameraFacing = CameraSource.CAMERA_FACING_BACK
            }
            releaseCameraSource()
            createCameraSource()
        }

        // Opens the system details page for this app, where camera permission can be granted after
        // it was denied; the "package:" URI picks this app.
        btnGoSettings.onClick {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:${context!!.packageName}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context!!.startActivity(intent)
        }
    }

    fun handleInputData(data: String) {
        val uri = Uri.parse(data)

        if (uri.scheme != "person")
            return

        when (uri.host) {
            "settings" -> {
                // "v1" may be any path segment; a missing query parameter becomes an empty string,
                // and both must be non-empty.
                if (uri.pathSegments.contains("v1")) {
                    val serverId = uri.getQueryParameter("serverId").orEmpty()
                    val faceApi = uri.getQueryParameter("faceApi").orEmpty()
                    if (serverId.isNotEmpty() && faceApi.isNotEmpty()) {
                        Timber.i("settings uri: $serverId, $faceApi")

                        requireActivity().runOnUiThread {
                            // The faceApi value is passed as the server URL.
                            showImportSettingsDialog(faceApi, serverId)
                        }
                    }
                }
            }
            "id" -> {
                val personId: String = uri.pathSegments.firstOrNull() ?: return
                Timber.i("id uri: $personId")

                requireActivity().runOnUiThread {
                    searchPersonById(personId)
                }
            }
        }
    }

    /**
     * The preview's pixel size is the requested camera preview size, so creation waits until the
     * view is laid out; otherwise a one-shot listener removes itself and creates the source on the
     * first layout change.
     */
    override fun onStart() {
        super.onStart()

        view?.also { v ->
            if (ViewCompat.isLaidOut(v) && !v.isLayoutRequested) {
                createCameraSource()
            } else {
                v.addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            view.removeOnLayoutChangeListener(this)
                            createCameraSource()
                        }
                    })
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Releases the camera source and its detectors; onStart builds a new camera source.
        releaseCameraSource()
    }

    /**
     * Releases the preview once more when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPreview?.release()
    }

    /**
     * Both detectors are built on every call, but only those enabled by featureFace and featureQR
     * join the MultiDetector. Each MultiProcessor asks its factory for one tracker per detected
     * item, which draws into its overlay and reports back to this fragment. Ends by starting the
     * new source.
     */
    private fun createCameraSource() {
        Timber.i("createCameraSource")

        val barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()
        val barcodeFactory = BarcodeTrackerFactory(mBarcodeOverlay, this)
        barcodeDetector.setProcessor(
            MultiProcessor.Builder(barcodeFactory).build()
        )

        val faceDetector = FaceDetector.Builder(context)
            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
            .setMode(FaceDetector.FAST_MODE)
            .build()
        val faceFactory = FaceTrackerFactory(mFaceOverlay, this)
        faceDetector.setProcessor(
            MultiProcessor.Builder(faceFactory).build()
        )

        val builder =
            com.google.android.gms.vision.MultiDetector.Builder()
        if (App.prefs.featureFace) {
            builder.add(faceDetector)
        }

        if (App.prefs.featureQR) {
            builder.add(barcodeDetector)
        }
        val detector = builder.build()

        val cameraSourceBuilder = CameraSource.Builder(context, detector)
            .setFacing(App.prefs.cameraFacing)

        // Asks for a preview matching the view size at 30 fps with continuous video focus; the
        // camera may pick the nearest supported values.
        mCameraSource = cameraSourceBuilder
            .setRequestedPreviewSize(mPreview.width, mPreview.height)
            .setRequestedFps(30.0f)
            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
            .build()

        startCameraSource()
    }

    /**
     * When Play Services is unavailable the error dialog is shown but the start still goes ahead.
     * The camera only starts in the permission success callback; on denial the no-permission
     * layout replaces the hint.
     */
    fun startCameraSource() {
        Timber.i("startCameraSource")

        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        if (code != ConnectionResult.SUCCESS) {
            val dialog =
                GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 123)
            dialog.show()
        }
        try {
            askPermission(
                Manifest.permission.CAMERA,
                onSuccessCallback = {
                    mPreview?.start(mCameraSource, listOf(mBarcodeOverlay, mFaceOverlay))
                    layNoCameraPermission.visibility = View.GONE
                    tvHint.visibility = View.VISIBLE
                },
                onFailedCallback = {
                    layNoCameraPermission.visibility = View.VISIBLE
                    tvHint.visibility = View.GONE
                }
            )
        } catch (e: Exception) {
            // Only exceptions thrown while requesting permission land here; the source is then
            // released and cleared, so a later start needs createCameraSource.
            Timber.e(e, "Unable to start camera source.")
            mCameraSource?.release()
            mCameraSource = null
        }
    }

    /**
     * Only stops the preview, keeping the camera source so startCameraSource can resume it;
     * releaseCameraSource also releases it and needs createCameraSource afterwards.
     */
    fun stopCameraSource() {
        mPreview?.stop()
    }

    private fun releaseCameraSource() {
        mPreview?.stop()
        mPreview?.release()
    }

    /**
     * Called for each barcode the tracker reports, so a code in view is handled without a tap.
     */
    override fun onBarcodeDetected(barcode: Barcode) {
        Timber.i("barcode detected: ${barcode.rawValue}")
        handleInputData(barcode.rawValue)
    }

    /**
     * The tap is made relative to the overlay and divided by its scale factors to reach the
     * detector frame that bounding boxes use. Example: overlay at (0,100), both scales 2, raw tap
     * (300,500) gives (150,200). A box containing the tap wins at once; otherwise the box whose
     * centre has the smallest squared distance wins. So with any barcode shown the method returns
     * true and faces are never checked.
     */
    private fun onTapOnBarcode(rawX: Float, rawY: Float): Boolean {
        var bc: Barcode? = null

        val location = IntArray(2)
        mBarcodeOverlay.getLocationOnScreen(location)
        val tapX = (rawX - location[0]) / mBarcodeOverlay.widthScaleFactor
        val tapY = (rawY - location[1]) / mBarcodeOverlay.heightScaleFactor
        var minDistBox = Float.MAX_VALUE
        for (g in mBarcodeOverlay.getGraphics()) {
            val b = g.barcode!!

            // check if we tap exactly right on qr code
            if (b.boundingBox.contains(tapX.toInt(), tapY.toInt())) {
                bc = b
                break
            }

            // find out the closest qr code
            val dx = tapX - b.boundingBox.centerX()
            val dy = tapY - b.boundingBox.centerY()
            val d = dx * dx + dy * dy
            if (d < minDistBox) {
                bc = b
                minDistBox = d
            }
        }

        if (bc != null) {
            Timber.i("tap on barcode: ${bc.rawValue}")
            handleInputData(bc.rawValue)
            return true
        }
        return false
    }

    /**
     * Unlike barcodes, the tap stays in overlay pixels and each face rect is moved into that space
     * instead. Selection is the same: a rect containing the tap wins, else the nearest centre, so
     * any face on screen makes the tap count.
     */
    private fun onTapOnFace(rawX: Float, rawY: Float): Boolean {
        var face: Face? = null

        val pos = mFaceOverlay.locationOnScreen()
        val tapX = rawX - pos.x
        val tapY = rawY - pos.y
        var minDistFace = Float.MAX_VALUE
        for (g in mFaceOverlay.graphics) {
            val f = g.face!!

            var r = f.rect()
            Timber.i("raw face rect: $r, scales: ${mFaceOverlay.widthScaleFactor}, ${mFaceOverlay.heightScaleFactor}")

            // overlay partly off screen: scale and shift the rect back
            if (pos.x < 0) {
                r = r.scaled(mFaceOverlay.heightScaleFactor)
                    .apply { this.offset(-pos.x, 0) }
            } else if (pos.y < 0) {
                r = r.scaled(mFaceOverlay.widthScaleFactor)
                    .apply { this.offset(0, -pos.y) }
            }

            // Example: overlay width 1000 and rect left 100, right 300 becomes left 700, right
            // 900.
            if (mCameraSource!!.cameraFacing == CameraSource.CAMERA_FACING_FRONT) {
                // mirror face rect for front camera
                r = Rect(
                    mFaceOverlay.width - r.right, r.top, mFaceOverlay.width - r.left,
                    r.bottom
                )
            }

            Timber.i("scaled face rect: $r")

            // check if we tap exactly right on face
            if (r.contains(tapX.toInt(), tapY.toInt())) {
                Timber.i("Exact hit")
                face = f
                break
            }

            // find out the closest face
            val dx = tapX - r.centerX()
            val dy = tapY - r.centerY()
            val d = dx * dx + dy * dy
            if (d < minDistFace) {
                face = f
                minDistFace = d
            }
        }

        if (face != null) {
            Timber.i("tap on face")
            // The face chosen at tap time is cropped from a full picture, not from the preview
            // frame.
            mCameraSource?.takePicture(null) { data ->
                if (data == null) return@takePicture

                var bmp = BitmapFactory.decodeByteArray(data, 0, data.size)

                // The preference holds an index into image_rotation_values; only a positive angle
                // rotates the bitmap.
                val rotIndex = App.prefs.imageRotationAngleIndex
                val rotations =
                    context!!.resources.getIntArray(R.array.image_rotation_values)
                val rotationDegree = rotations[rotIndex]
                if (rotationDegree > 0) {
                    bmp = rotateImage(bmp, rotationDegree)
                }

                var r = face!!.rect()
                // Face coordinates are in preview size, so they are scaled by picture width over
                // preview width. Example: picture 1920, preview 640 gives 3, so rect
                // (100,50,200,150) becomes (300,150,600,450).
                val scale = mCameraSource!!.pictureSize!!.width.toFloat() / mCameraSource!!.previewSize!!.width.toFloat()
                r = r.scaled(scale)

                // Right and bottom are clamped so the crop stays inside the bitmap width and
                // height.
                r.right = r.right.coerceAtMost(bmp.width)
                r.bottom = r.bottom.coerceAtMost(bmp.height)

                val bitmap = Bitmap.createBitmap(
                    bmp,
                    r.left,
                    r.top,
                    r.width(),
                    r.height()
                )

                // The crop is resized to 300x300 without filtering, ignoring its aspect ratio,
                // before the search.
                val bmpScaled = Bitmap.createScaledBitmap(bitmap, 300, 300, false)

                Timber.i("picture taken: ${bmpScaled.width}x${bmpScaled.height}")

                searchFace(bmpScaled)
            }
            return true
        }

        return false
    }

    /**
     * Rotates about the origin into a new filtered bitmap and recycles the input, so the caller
     * must use only the returned bitmap.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val mat = Matrix()
        mat.postRotate(degree.toFloat())

        val bmp = Bitmap.createBitmap(img, 0, 0, img.width, img.height, mat, true)
        img.recycle()
        return bmp
    }

    /**
     * The camera stops while the dialog is open, and a connection to the given server is tried at
     * once, turning the status text online or offline. Apply always saves both values but replaces
     * App.client only when the connection already succeeded. Dismiss cancels a pending attempt and
     * restarts the camera.
     */
    private fun showImportSettingsDialog(serverUrl: String, serverId: String) {
        // Starts as an already disposed handle so onDismiss can dispose it even before the
        // subscription is assigned.
        var connectionSubscription: Disposable = Disposable.disposed()
        var client: Client? = null
        val dialog = MaterialDialog(context!!)
            .title(R.string.connection_settings)
            .customView(R.layout.lay_connection_settings)
            .positiveButton(R.string.apply_settings) {
                App.prefs.serverId = serverId
                App.prefs.serverUrl = serverUrl

                client?.also { App.client = it }
            }
            .negativeButton(android.R.string.cancel)
            .onDismiss {
                connectionSubscription.dispose()
                startCameraSource()
            }

        val tvServerUrl = dialog.findViewById<TextView>(R.id.tvServerUrl)
        val tvServerId = dialog.findViewById<TextView>(R.id.tvServerId)
        val tvServerStatus = dialog.findViewById<TextView>(R.id.tvServerStatus)

        tvServerUrl.text = serverUrl
        tvServerId.text = serverId
        tvServerStatus.text = getString(R.string.connecting)

        stopCameraSource()

        connectionSubscription =
            Client.createAndConnect(serverUrl, serverId)
                .observeOnUiThread()
                .subscribe(
                    {
                        client = it
                        tvServerStatus.text = getString(R.string.online)
                        tvServerStatus.setTextColor(resources.getColor(R.color.serverConnected))
                    },
                    {
                        tvServerStatus.text = getString(R.string.offline)
                        tvServerStatus.setTextColor(resources.getColor(R.color.serverFailed))
                    }
                )
                .autodispose()
        dialog.show()
    }

    /**
     * Searches the local database only; a hit shows details with the camera stopped while shown,
     * and a miss shows the id unless silent is set, which it never is here.
     */
    private fun searchPersonById(strId: String, silent: Boolean = false) {
        val person = App.db.getPersonById(strId)
        if (person != null) {
            showPersonDetails(person)
                .onDismiss {
                    startCameraSource()
                }
                .onShow {
                    stopCameraSource()
                }
        } else if (!silent) {
            MaterialDialog(context!!)
                .title(R.string.sorry)
                .message(text = "${getString(R.string.not_found)}\n$strId")
                .positiveButton(R.string.ok)
                .show()
        }
    }

    /**
     * The result is observed on the UI thread: true runs the success callback, while false or an
     * error runs the failure callback.
     */
    private fun askPermission(permission: String, onSuccessCallback: () -> Unit, onFailedCallback: () -> Unit) {
        rxPermissions.request(permission)
            .observeOnUiThread()
            .subscribe({
                Timber.e("camera permission: $it")
                if (it) {
                    onSuccessCallback()
                } else {
                    onFailedCallback()
                }
            }, {
                Timber.e("no camera permission")
                onFailedCallback()
            })
            .autodispose()
    }

    /**
     * Does nothing without a server client. The dialog shows the crop being searched, and
     * cancelling it disposes the request.
     */
    private fun searchFace(bmpScaled: Bitmap) {
        if (!App.hasClient())
            return

        var connectionSubscription: Disposable = Disposable.disposed()
        val dialog = // one time use dialog
            MaterialDialog(context!!)
                .title(R.string.searching_face)
                .customView(R.layout.lay_face_searching)
                .negativeButton(android.R.string.cancel) {
                    connectionSubscription.dispose()
                    it.dismiss()
                }

        dialog.findViewById<ImageView>(R.id.ivImage).setImageBitmap(bmpScaled)
        dialog.show()

        // Matches are sorted by ascending similarity and kept only above the threshold percentage,
        // e.g. 70 means above 0.7; lastOrError then yields the best match, or an error toast when
        // none remain. The request starts after a one-second delay.
        connectionSubscription = App.client!!.findFaces(bmpScaled)
            .observeOnUiThread()
            .sorted { p, p2 -> p.sim.compareTo(p2.sim) }
            .filter { it.sim > App.prefs.simThreshold / 100f }
            .lastOrError()
            .delaySubscription(1, TimeUnit.SECONDS)
            .subscribe({
                dialog.dismiss()
                showPersonDetails(it)
                    .onDismiss {
                        startCameraSource()
                    }
                    .onShow {
                        stopCameraSource()
                    }
            }, {
                dialog.dismiss()
                Timber.e(it, "error find face")
                requireActivity().toast("лицо не распозналось")
            })
            .autodispose()
    }

    /**
     * Faces are only acted on through taps, so each detection is ignored here.
     */
    override fun onFaceDetected(face: Face) {}

    /**
     * Barcodes are checked before faces and the checks short-circuit, so a face is only tried when
     * no barcode graphic is shown.
     */
    private inner class CaptureGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return onTapOnBarcode(e.rawX, e.rawY)
                    || onTapOnFace(e.rawX, e.rawY)
                    || super.onSingleTapConfirmed(e)
        }

        /**
         * Returning true from onDown keeps the gesture so the detector can later report a
         * confirmed single tap.
         */
        override fun onDown(e: MotionEvent) = true
    }
}
