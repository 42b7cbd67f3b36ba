/*
 * Reads text from NFC tags while an activity is in the foreground and hands it to a caller's
 * callback. start stores the callback and routes tag, NDEF and technology intents to MainActivity
 * through foreground dispatch, and stop turns that routing off. The activity passes each delivered
 * intent to dispatch. dispatch takes the Tag out, decodes the first well-known Text record of its
 * cached NDEF message and invokes the callback with that string. A failure anywhere on that path
 * is logged, and the callback is skipped.
 */
package com.pelrafen.axxon_face.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import com.pelrafen.axxon_face.ui.MainActivity
import timber.log.Timber
import java.nio.charset.Charset
import java.util.NoSuchElementException

class NfcReader {

    private var callback: ((String) -> Unit)? = null
    private lateinit var nfcPIntent: PendingIntent
    private var mNfcAdapter: NfcAdapter? = null
    private val intentFilter = IntentFilter().apply {
        addAction(NfcAdapter.ACTION_TAG_DISCOVERED)
        addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
        addAction(NfcAdapter.ACTION_TECH_DISCOVERED)
    }

    fun start(activity: Activity, callback: (String) -> Unit) {
        Timber.i("start")
        // SINGLE_TOP lets a running MainActivity receive the tag intent, rather than starting a
        // new instance.
        nfcPIntent = PendingIntent.getActivity(
            activity,
            0,
            Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            0
        )

        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        // On devices without NFC the adapter is null, so dispatch is never enabled, but the
        // callback is still stored.
        if (mNfcAdapter != null) {
            mNfcAdapter?.enableForegroundDispatch(activity, nfcPIntent, arrayOf(intentFilter), techList)
        }
        this.callback = callback
    }

    fun stop(activity: Activity) {
        Timber.i("stop")
        mNfcAdapter?.disableForegroundDispatch(activity)
    }

    fun isNfcSupported(activity: Activity): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        return adapter != null && adapter.isEnabled
    }

    fun dispatch(intent: Intent?) {
        Timber.i("dispatch")
        try {
            val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            // For a tag without Ndef, read returns null and the !! throws. That case and a missing
            // Text record both end in the catch below, so the callback runs only for a decoded
            // string.
            read(tag)!!.let { callback?.invoke(it) }
        } catch (e: Exception) {
            Timber.e(e, "error read NFC mark")
        }
    }

    private fun read(tag: Tag?): String? {
        val ndefTech = Ndef.get(tag)
        if (ndefTech != null) {
            with(ndefTech.cachedNdefMessage) {
                records
                    .filter { it.tnf == NdefRecord.TNF_WELL_KNOWN }
                    .forEach {
                        if (it.type.contentEquals(NdefRecord.RTD_TEXT)) {
                            // Bit 7 of the status byte selects UTF-16 over UTF-8, and the low six
                            // bits hold the language code length. For status 0x02 and a 7-byte
                            // payload, the text is read as UTF-8 from offset 3 with length 4.
                            val payload = it.payload
                            // Get the Text Encoding
                            val textEncoding: String =
                                if ((payload[0].toInt() and 128) == 0) "UTF-8" else "UTF-16"
                            // Get the Language Code, e.g. "en"
                            val languageCodeLength: Int = payload[0].toInt() and 63
                            // Get the Text, payload zero is the status byte.
                            return String(
                                payload,
                                languageCodeLength + 1,
                                payload.size - languageCodeLength - 1,
                                Charset.forName(textEncoding)
                            )
                        }
                    }
                // Reached when no well-known record has the Text type. dispatch catches the
                // exception.
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }
        }
        return null
    }


    companion object {

        /**
         * The techs are in one inner array, so under foreground-dispatch rules a tech-discovered
         * tag must support every listed technology to match.
         */
        val techList =
            arrayOf(
                arrayOf(
                    NfcA::class.java.name,
                    NfcB::class.java.name,
                    NfcF::class.java.name,
                    NfcV::class.java.name,
                    IsoDep::class.java.name,
                    MifareClassic::class.java.name,
                    MifareUltralight::class.java.name,
                    Ndef::class.java.name,
                    NdefFormatable::class.java.name
                )
            )
    }
}
