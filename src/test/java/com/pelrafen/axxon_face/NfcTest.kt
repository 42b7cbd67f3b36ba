/*
 * Checks NFC reading on the Scanner tab and the boot broadcast. The NFC button opens a dialog,
 * hands tag dispatch to the activity and releases the camera. A tag intent delivered through the
 * controller is handled like a scanned code: it opens the person's details, adds to the view
 * history and closes the dialog. A tag without a Text record leaves the dialog open, and
 * cancelling it brings the camera back.
 */
package com.pelrafen.axxon_face

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    @Test
    fun tagTextIsHandledLikeAScannedCode() {
        // The device has NFC, switched on, so the first launch keeps the feature.
        shadowOf(app().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // With the hardware present and the adapter on, the first launch keeps the NFC feature
        // enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true)
        // Camera permission lets the scanner open the camera, so the test can see it released
        // while the reader waits.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        val controller = launchApp()
        val activity = controller.get()
        val scanner = showScanner(activity)
        idleUntil { scanner.camera() != null }
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        val button = activity.findViewById<View>(R.id.btnNfc)

        // Both a bare language code and one with a region must be accepted. i counts the history
        // entries expected after each pass.
        for ((i, language) in listOf("en", "en-US").withIndex()) {
            button.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            // The click enables the reader for this activity.
            assertSame(activity, adapter.enabledActivity)
            assertNull(scanner.camera())
            // newIntent delivers the tag intent to the running activity, as Android does for a
            // discovered tag.
            controller.newIntent(tag(NdefRecord.createTextRecord(language, "person://id/b81D-44aE-0F9c")))
            // The dialog closes and stops the reader.
            idleUntil { !dialog.isShowing && adapter.disabledActivity === activity }
            // Each read opens the same person once more, so the history grows by one per pass: 1,
            // then 2.
            assertEquals(i + 1, App.viewHistory.size)
            assertEquals("McAllister Brian", detailsTitle())
        }

        // A tag without a Text record changes nothing; cancelling restarts the camera.
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        controller.newIntent(tag(NdefRecord.createUri("https://example.com/person")))
        // The looper is run so the intent is fully handled before the dialog and the history are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        // Still 2: the URI record was ignored.
        assertEquals(2, App.viewHistory.size)
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        idleUntil { scanner.camera() != null }
    }

    @Test
    fun bootShowsToast() {
        // A boot-completed broadcast is answered with a toast.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("startup!", ShadowToast.getTextOfLatestToast())
    }

    /** An intent as Android delivers a discovered NDEF tag holding the record. */
    private fun tag(record: NdefRecord): Intent {
        // The NDEF message travels in the tag's extras for the NDEF technology, under
        // Ndef.EXTRA_NDEF_MSG.
        val extras = Bundle().apply { putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(record)) }
        // A mock tag with a one-byte id and NDEF as its only technology, with one extras bundle
        // per technology.
        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
        return Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }
}
