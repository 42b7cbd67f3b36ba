/*
 * Checks the Settings tab: URL validation and the connection test, sharing the connection as a QR
 * code and a link, the feature checkboxes against the NFC state, the cache and history buttons,
 * and the rotation and similarity controls. settings opens the tab on a new activity or, given an
 * existing one, selects the tab again so its views reflect the current preferences. Input is
 * written straight to App.prefs as the fields change, and the tests read it back from there.
 */
package com.pelrafen.axxon_face

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelrafen.axxon_face.ui.MainActivity
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Selecting the tab again on an existing activity refreshes what it shows.
     */
    private fun settings(a: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) =
        a.apply { findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_settings }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun serverConnection() {
        launchWithSettings()
        val a = settings()
        val url = a.findViewById<EditText>(R.id.etUrl)
        // A malformed URL and the valid URL without its trailing slash are both rejected, and the
        // stored URL stays unchanged.
        for (bad in listOf("not a url/", serverUrl.removeSuffix("/"))) {
            url.setText(bad)
            assertEquals(a.getString(R.string.invalid_url), url.error.toString())
            assertEquals(serverUrl, App.prefs.serverUrl)
        }
        // The server id is stored as soon as the text changes.
        val id = a.findViewById<EditText>(R.id.etFaceServerId).apply { setText("other") }
        assertEquals("other", App.prefs.serverId)
        a.click(R.id.btnTestConnection)
        val status = a.findViewById<TextView>(R.id.tvServerStatus)
        // The status reads connecting at once, before any answer arrives.
        assertEquals("connecting…", status.text.toString())
        idleUntil { status.text.toString() == "offline" }
        // A failed test shows the failure color.
        assertEquals(a.getColor(R.color.serverFailed), status.currentTextColor)

        // The launch client must be present before it is kept for comparison.
        idleUntil { App.hasClient() }
        val old = App.client
        id.setText(SERVER_ID)
        a.click(R.id.btnTestConnection)
        idleUntil { status.text.toString() == "online" }
        assertEquals(a.getColor(R.color.serverConnected), status.currentTextColor)
        // A successful test installs a new client.
        assertNotSame(old, App.client)

        // Another tab opened before the answer: the answer is dropped with the screen.
        val errors = mutableListOf<Throwable>()
        // Errors that reach RxJava's global handler are collected instead of ending the test.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            a.click(R.id.btnTestConnection)
            a.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_persons
            Thread.sleep(1000)
            idleUntil { true }
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // The global handler is restored even if the assertion fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun shareConnection() {
        launchWithSettings()
        val a = settings()
        a.click(R.id.btnShare)
        val dialog = ShadowDialog.getLatestDialog()
        // The QR image is decoded with ZXing from its ARGB pixels.
        val qr = (dialog.findViewById<ImageView>(R.id.ivImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The link carries the server id and the URL-encoded server URL.
        val link = "person://settings/v1/connection?serverId=$SERVER_ID&faceApi=${Uri.encode(serverUrl)}"
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        dialog.findViewById<View>(R.id.btnShareLink).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a send intent whose text is the same link.
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, link),
            listOf(chooser.action, send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun featureSwitches() {
        // NFC present but off on the first launch, then switched on.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // The hardware is present but the adapter is off, so NFC starts unchecked and disabled.
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val a = settings()
        val ids = listOf(R.id.cbFeatureNFC, R.id.cbFeatureShare, R.id.cbFeatureQR, R.id.cbFeatureFace, R.id.cbFeatureEditMode)
        fun boxes(what: (CompoundButton) -> Boolean) = ids.map { what(a.findViewById(it)) }
        // The order is NFC, Share, QR, Face, Edit mode.
        assertEquals(listOf(false, true, true, true, false), boxes { it.isChecked })
        // Face is checked but cannot be changed, and edit mode is unchecked and locked.
        assertEquals(listOf(false, true, true, false, false), boxes { it.isEnabled })
        // Each click turns its feature off in the preferences.
        a.click(R.id.cbFeatureShare)
        a.click(R.id.cbFeatureQR)
        assertFalse(App.prefs.featureShare || App.prefs.featureQR)

        // With both the preference and the adapter on, a refresh checks and enables NFC, while
        // Share and QR stay off.
        App.prefs.featureNfc = true
        shadowOf(NfcAdapter.getDefaultAdapter(a)).setEnabled(true)
        settings(a)
        assertEquals(listOf(true, false, false, true, false), boxes { it.isChecked })
        assertEquals(listOf(true, true, true, false, false), boxes { it.isEnabled })
    }

    @Test
    fun cacheAndHistory() {
        // 3 shl 20 is 3,145,728 bytes, shown as 3 MB.
        val big = File(app().cacheDir, "big").apply { writeBytes(ByteArray(3 shl 20)) }
        App.viewHistory.apply { clear(); add("a"); add("b") }
        val a = settings()
        val labels = { listOf(a.text(R.id.btnClearCache), a.text(R.id.btnClearHistory)) }
        assertEquals(listOf("Clear cache (3 MB)", "Clear history (2)"), labels())
        a.click(R.id.btnClearCache)
        a.click(R.id.btnClearHistory)
        assertFalse(big.exists() || App.viewHistory.isNotEmpty())
        // Both labels are updated after clearing.
        assertEquals(listOf("Clear cache (0 kB)", "Clear history (0)"), labels())
    }

    @Test
    fun rotationAndSimilarity() {
        // Index 3 is 270 degrees, and the spinner shows it selected.
        App.prefs.imageRotationAngleIndex = 3
        App.prefs.simThreshold = 100
        val a = settings()
        val spinner = a.findViewById<Spinner>(R.id.spImageRotation)
        assertEquals(listOf("0", "90", "180", "270"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(3, spinner.selectedItemPosition)
        // Choosing 90 stores index 1.
        spinner.setSelection(1)
        idleUntil { App.prefs.imageRotationAngleIndex == 1 }

        // Plus at 100 stays at 100.
        a.click(R.id.btnSimPlus)
        assertEquals("100%", a.text(R.id.tvSim))
        // 100 clicks reach 0, and the 101st leaves it there.
        repeat(101) { a.click(R.id.btnSimMinus) }
        assertEquals("0%", a.text(R.id.tvSim))
        // Plus from 0 gives 1.
        a.click(R.id.btnSimPlus)
        assertEquals("1%", a.text(R.id.tvSim))
    }
}
