/*
 * Checks the Scanner tab: the camera following permission, feature settings and the flash and
 * facing buttons; scanned links that import connection settings or open a person; and a tap on a
 * tracked face that sends a camera picture to the server. DeviceCamera replaces Robolectric's
 * camera so that takePicture returns set JPEG bytes. The top-level helpers are shared with the
 * other test classes. launchApp starts the app with two cameras and stored persons, showScanner
 * opens the tab and creates its preview surface, and detect and tap feed in a barcode or a touch
 * as the device would.
 */
package com.pelrafen.axxon_face

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.SparseArray
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrafen.axxon_face.ui.FragmentScanner
import com.pelrafen.axxon_face.ui.MainActivity
import com.pelrafen.axxon_face.vision.CameraSource
import com.pelrafen.axxon_face.vision.barcode.BarcodeTrackerFactory
import com.pelrafen.axxon_face.vision.face.FaceTrackerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceCamera::class])
class ScannerTest {
    @Test
    fun cameraFollowsPermissionSettingsAndButtons() {
        val controller = launchApp()
        val activity = controller.get()
        // With the QR feature off, the camera source built below holds only the face detector.
        App.prefs.featureQR = false
        val scanner = showScanner(activity)
        // The scanner asks for the camera permission once the tab shows, and the test denies the
        // request by hand.
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { activity.findViewById<View>(R.id.layNoCameraPermission).visibility == View.VISIBLE }
        // The settings button opens this app's details page in the system settings.
        activity.findViewById<View>(R.id.btnGoSettings).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)

        // Granted there and back: the back camera runs, with the face detector only.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        // Coming back through restart and resume re-checks the permission, now granted, and starts
        // the camera.
        controller.pause().stop().restart().resume()
        idleUntil { scanner.camera() != null }
        // Id 0 is the back camera registered in launchApp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // Private fields are read by reflection. The camera source's detector keeps its detectors
        // in its only List field.
        val detector = getField<Any>(getField(scanner, "mCameraSource"), "mDetector")
        val detectors = detector.javaClass.declaredFields.single { it.type == List::class.java }.apply { isAccessible = true }
        assertEquals(listOf(FaceDetector::class.java), (detectors.get(detector) as List<*>).map { it!!.javaClass })

        activity.findViewById<View>(R.id.btnFlash).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_ON, scanner.camera()!!.parameters.flashMode)
        // Switching the facing reopens the camera, now id 1, the front one.
        activity.findViewById<View>(R.id.btnFacing).performClick()
        idleUntil { scanner.camera() != null }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        // Stopped: the camera source's detectors are released; the next start builds new ones.
        val source = getField<Any>(scanner, "mCameraSource")
        controller.pause().stop()
        assertEquals(listOf<Any>(), detectors.get(getField(source, "mDetector")))
    }

    @Test
    fun scannedCodesImportSettingsAndOpenPersons() {
        // No camera permission is needed, because detect hands codes straight to the tracker.
        val scanner = showScanner(launchApp().get())
        // Kept to tell whether importing settings made a new client.
        val launchClient = App.client
        // A wrong server id should show offline, and the right one online.
        for ((id, status) in listOf("other" to R.string.offline, SERVER_ID to R.string.online)) {
            detect(scanner, "person://settings/v1/connection?serverId=$id&faceApi=$serverUrl")
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val tvStatus = dialog.findViewById<TextView>(R.id.tvServerStatus)
            // The status starts as connecting; waiting until it changes gives the connection
            // result.
            idleUntil { tvStatus.text != app().getString(R.string.connecting) }
            assertEquals(app().getString(status), tvStatus.text)
            // Accepting stores the link's URL and server id in the preferences.
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            assertEquals(listOf(serverUrl, id), listOf(App.prefs.serverUrl, App.prefs.serverId))
            // Only a successful connection replaces the client made at launch.
            assertEquals(id == SERVER_ID, App.client !== launchClient)
        }
        detect(scanner, "person://id/A7F3-19C2-bE04")
        assertEquals("Ivanova Anna Sergeevna", detailsTitle())
        detect(scanner, "person://id/nobody")
        // An unknown id shows a message whose last line is that id.
        assertEquals(true, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.md_text_message).text.endsWith("\nnobody"))
    }

    @Test
    fun tapOnFaceSearchesTheServer() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = showScanner(launchApp().get())
        idleUntil { scanner.camera() != null }
        // The camera takes Lotte's face upside down; the 180° setting turns it back.
        val jpeg = File("stubs/data/C9d8E7f6-1A2b-4c3D-a5E6-7f8A9b0C1d2E.jpg").readBytes()
        val face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val turned = Bitmap.createBitmap(face, 0, 0, face.width, face.height, Matrix().apply { postRotate(180f) }, true)
        // The rotated face, compressed as a JPEG at quality 95, is what the camera will hand back.
        DeviceCamera.picture = ByteArrayOutputStream().also { turned.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        // Index 2 is 180 degrees in the rotation list of 0, 90, 180 and 270.
        App.prefs.imageRotationAngleIndex = 2
        // At 80 percent the face is found; at 100, set below, it is not.
        App.prefs.simThreshold = 80
        val detected = Face(1, PointF(0f, 0f), 1000f, 1000f, 0f, 0f, 0f, arrayOf(), arrayOf(), 1f, 1f, 1f, 1f)
        // The tracker calls are made by hand in the order the detector makes them: onNewItem, then
        // onUpdate with a detection holding the face.
        FaceTrackerFactory(scanner.requireView().findViewById(R.id.faceOverlay), scanner).create(detected).run {
            onNewItem(1, detected)
            onUpdate(Detector.Detections(SparseArray<Face>().apply { put(1, detected) }, Frame.Metadata(), true), detected)
        }
        tap(scanner)
        idleUntil(20) { details() != null }
        assertEquals("van der Berg Lotte Maria", detailsTitle())
        // From a face search, the sheet shows the similarity line.
        assertEquals(View.VISIBLE, details()!!.findViewById<View>(R.id.tvSim).visibility)

        details()!!.dismiss()
        // The camera is running again before the next tap.
        idleUntil { scanner.camera() != null }
        App.prefs.simThreshold = 100
        tap(scanner)
        idleUntil(20) { ShadowToast.getTextOfLatestToast() == "лицо не распозналось" }

        // Without a client, a tap does nothing: no dialog or toast is added.
        App.client = null
        val dialog = ShadowDialog.getLatestDialog()
        tap(scanner)
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // Still 1: only the no-match toast from before.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}

/** Plays the device's camera: the picture it takes is [picture] (Robolectric's gives no bytes). */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    /**
     * The real Camera behind this shadow, handed back to the picture callback.
     */
    @RealObject private lateinit var camera: Camera

    /**
     * Calls the JPEG callback at once with picture. The shutter and raw callbacks are never
     * called.
     */
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) =
        jpeg!!.onPictureTaken(picture, camera)

    /**
     * Shared by all instances and empty at the start, so a test sets it before a tap.
     */
    companion object { var picture = ByteArray(0) }
}

/** Launches the app with a back and a front camera; the Persons tab stores the stand-in's persons. */
fun launchApp(): ActivityController<MainActivity> {
    // Resets the client and the history so each launch starts without state from earlier tests.
    App.client = null
    App.viewHistory.clear()
    // Registers camera id 0 facing back and camera id 1 facing front.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = CameraSource.CAMERA_FACING_BACK })
    ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = CameraSource.CAMERA_FACING_FRONT })
    launchWithSettings()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idleUntil { App.hasClient() }
    // Opening Persons loads the list and stores it. The wait ends once five persons are stored.
    controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_persons
    idleUntil { App.db.getPersons().orEmpty().size == 5 }
    return controller
}

/** Selects the Scanner tab; the device creates the preview surface. */
fun showScanner(activity: MainActivity): FragmentScanner {
    activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_scanner
    // The preview's first child is the SurfaceView the camera draws into.
    val surface = activity.findViewById<ViewGroup>(R.id.preview).getChildAt(0) as SurfaceView
    // Robolectric never creates the surface itself, so surfaceCreated is called on each registered
    // callback to let the camera start.
    shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
    // single fails the test unless the tab yields exactly one scanner fragment.
    return activity.supportFragmentManager.fragments.filterIsInstance<FragmentScanner>().single()
}

/**
 * Reads the private camera through the camera source. Returns null when either one is not open.
 */
fun FragmentScanner.camera(): Camera? = getField<Any?>(this, "mCameraSource")?.let { getField<Camera?>(it, "mCamera") }

/** The barcode detector finds a code: it hands it to the app's tracker. */
fun detect(scanner: FragmentScanner, code: String) {
    // A barcode with only its raw value set, which is the field the app reads.
    val barcode = Barcode().apply { rawValue = code }
    // A tracker made by the app's own factory is told about a new item, as the detector would do.
    BarcodeTrackerFactory(scanner.requireView().findViewById(R.id.barcodeOverlay), scanner).create(barcode).onNewItem(1, barcode)
}

/**
 * Touches the middle of the scanner's view with a down and an up event. It then advances the main
 * looper by one second so the tap's handling and any delayed work run.
 */
fun tap(scanner: FragmentScanner) {
    val view = scanner.requireView()
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width / 2f, view.height / 2f, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The person details sheet showing, if any. */
fun details(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.tvTitle) != null }

/**
 * The title of the showing details sheet, or null if there is none.
 */
fun detailsTitle() = details()?.findViewById<TextView>(R.id.tvTitle)?.text
