/*
 * Shows the app's stored settings in editable widgets and writes each change straight back to
 * App.prefs as it happens, with no separate save step. The server URL and ID fields feed a
 * connection test, which builds a client from the saved values and, on success, installs it as
 * App.client. The same saved values are packed into a URI that is shared as a QR code. Feature
 * toggles, the image rotation spinner and the similarity threshold each mirror one preference. The
 * cache and history buttons clear their data and then refresh their own labels, which show the
 * current size or count.
 */
package com.pelrafen.axxon_face.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.BuildConfig
import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.api.Client
import com.pelrafen.axxon_face.utils.NfcReader
import com.pelrafen.axxon_face.utils.StringUtils
import com.pelrafen.axxon_face.utils.rx.observeOnUiThread
import com.squareup.phrase.Phrase

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.jetbrains.anko.sdk27.coroutines.onCheckedChange
import org.jetbrains.anko.sdk27.coroutines.onClick

import timber.log.Timber

import java.io.File

class FragmentSettings : BaseFragment(R.layout.fragment_settings) {

    private val prefs = App.prefs
    /**
     * These mirror the two text fields and are first set at the start of onViewCreated. Reading
     * them before that throws, because they are lateinit.
     */
    private lateinit var serverUrl: String
    private lateinit var faceServerId: String
    /**
     * Each view is looked up on first access and then cached. The first access must happen while
     * the fragment has a view, or requireView throws.
     */
    private val etServerUrl by lazy { requireView().findViewById<EditText>(R.id.etUrl) }
    private val etServerId by lazy { requireView().findViewById<EditText>(R.id.etFaceServerId) }
    private val btnTestConnection by lazy { requireView().findViewById<Button>(R.id.btnTestConnection) }
    private val btnShare by lazy { requireView().findViewById<ImageButton>(R.id.btnShare) }
    private val tvServerStatus by lazy { requireView().findViewById<TextView>(R.id.tvServerStatus) }
    private val cbFeatureNFC by lazy { requireView().findViewById<CompoundButton>(R.id.cbFeatureNFC) }
    private val cbFeatureShare by lazy { requireView().findViewById<CompoundButton>(R.id.cbFeatureShare) }
    private val cbFeatureQR by lazy { requireView().findViewById<CompoundButton>(R.id.cbFeatureQR) }
    private val cbFeatureFace by lazy { requireView().findViewById<CompoundButton>(R.id.cbFeatureFace) }
    private val cbFeatureEditMode by lazy { requireView().findViewById<CompoundButton>(R.id.cbFeatureEditMode) }
    private val btnClearCache by lazy { requireView().findViewById<Button>(R.id.btnClearCache) }
    private val btnClearHistory by lazy { requireView().findViewById<Button>(R.id.btnClearHistory) }
    private val btnRateApp by lazy { requireView().findViewById<Button>(R.id.btnRateApp) }
    private val tvVersion by lazy { requireView().findViewById<TextView>(R.id.tvVersion) }
    private val tvBuildTime by lazy { requireView().findViewById<TextView>(R.id.tvBuildTime) }
    private val spImageRotation by lazy { requireView().findViewById<Spinner>(R.id.spImageRotation) }

    private val btnSimMinus by lazy { requireView().findViewById<ImageButton>(R.id.btnSimMinus) }
    private val tvSim by lazy { requireView().findViewById<TextView>(R.id.tvSim) }
    private val btnSimPlus by lazy { requireView().findViewById<ImageButton>(R.id.btnSimPlus) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        serverUrl = prefs.serverUrl
        faceServerId = prefs.serverId
        // Text is filled in before the watchers are attached, so loading the saved values does not
        // write them back or show an error.
        etServerUrl.setText(serverUrl)
        etServerId.setText(faceServerId)

        etServerUrl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                serverUrl = etServerUrl.text.toString()
                // only a parseable URL ending with a slash is saved
                if (serverUrl.toHttpUrlOrNull() != null && serverUrl.endsWith('/')) {
                    prefs.serverUrl = serverUrl
                    Timber.d("changed serverUrl = $serverUrl")
                } else {
                    etServerUrl.error = getString(R.string.invalid_url)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        etServerId.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The server ID is saved on every change with no check, so an empty field is
                // stored as it is.
                faceServerId = etServerId.text.toString()
                prefs.serverId = faceServerId
                Timber.d("changed faceServerId = $faceServerId")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        btnTestConnection.onClick {
            tvServerStatus.setTextColor(resources.getColor(R.color.colorPrimary))
            tvServerStatus.text = getString(R.string.connecting)

            // Tests the saved preferences, not the field text, so an invalid URL still in the
            // field is never tried; the last valid one is. A successful client replaces
            // App.client, unless the view is gone first.
            Client
                .createAndConnect(prefs.serverUrl, prefs.serverId)
                .observeOnUiThread()
                .subscribe({
                    Timber.i("test connection success")
                    tvServerStatus.text = getString(R.string.online)
                    tvServerStatus.setTextColor(resources.getColor(R.color.serverConnected))
                    // Replacing App.client makes the tested connection the one the rest of the app
                    // reads from App.client.
                    App.client = it
                }, {
                    Timber.e(it, "test connection failed")
                    tvServerStatus.text = getString(R.string.offline)
                    tvServerStatus.setTextColor(resources.getColor(R.color.serverFailed))
                })
                .autodisposeOnDestroyView()
        }

        // Visibility is read once here, so toggling cbFeatureShare below takes effect only when
        // the view is next created.
        btnShare.visibility = if (App.prefs.featureShare) View.VISIBLE else View.GONE
        btnShare.onClick {
            val encoded = Uri.Builder()
                .scheme("person")
                .encodedAuthority("settings")
                .appendEncodedPath("v1")
                .appendEncodedPath("connection")
                .appendQueryParameter("serverId", prefs.serverId)
                .appendQueryParameter("faceApi", prefs.serverUrl)
                .build()
                .toString()
            shareByQrCode(encoded)
        }

        val nfcReader = NfcReader()
        // activity!! throws if the fragment is not attached to an activity.
        val isNfcReaderSupported = nfcReader.isNfcSupported(activity!!)

        // NFC can be toggled only on devices that support it. Face and edit mode are always
        // disabled here, so they only show their saved state.
        cbFeatureNFC.isEnabled = isNfcReaderSupported
        cbFeatureFace.isEnabled = false
        cbFeatureEditMode.isEnabled = false

        // States are set before the listeners are attached, so this setup writes nothing back to
        // prefs.
        cbFeatureNFC.isChecked = prefs.featureNfc
        cbFeatureShare.isChecked = prefs.featureShare
        cbFeatureQR.isChecked = prefs.featureQR
        cbFeatureFace.isChecked = prefs.featureFace
        cbFeatureEditMode.isChecked = prefs.featureEditMode

        cbFeatureNFC.onCheckedChange { _, isChecked -> prefs.featureNfc = isChecked }
        cbFeatureShare.onCheckedChange { _, isChecked -> prefs.featureShare = isChecked }
        cbFeatureQR.onCheckedChange { _, isChecked -> prefs.featureQR = isChecked }
        cbFeatureFace.onCheckedChange { _, isChecked -> prefs.featureFace = isChecked }
        cbFeatureEditMode.onCheckedChange { _, isChecked -> prefs.featureEditMode = isChecked }

        btnRateApp.visibility = View.GONE
        btnRateApp.onClick {
            val appId = BuildConfig.APPLICATION_ID
            // Phrase fills the app_id placeholder of the string resource with the package name.
            // The result is then opened as a URI by any app that handles ACTION_VIEW.
            val appInPlayMarketURL = Phrase.from(context, R.string.appInPlayMarketURLblank)
                .put("app_id", appId)
                .format()
            val uri = Uri.parse(appInPlayMarketURL.toString())
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        tvVersion.text = BuildConfig.VERSION_NAME

        // Dashes in the build time become dots, T becomes a space and Z is dropped.
        val buildDate = BuildConfig.BUILD_TIME.replace("-", ".").replace("T", " ").replace("Z", "")
        tvBuildTime.text = "${getString(R.string.build_date)} $buildDate"

        btnClearCache.onClick {
            val cacheDir = context!!.cacheDir
            // deleteRecursively also removes the cache directory itself, and its success result is
            // ignored. The label is then recomputed from whatever remains.
            cacheDir.deleteRecursively()
            updateCacheSizeText()
        }

        btnClearHistory.onClick {
            App.viewHistory.clear()
            updateHistorySizeText()
        }

        // Both labels are filled once at startup, and after that only when their button is
        // pressed.
        updateCacheSizeText()
        updateHistorySizeText()

        // The spinner shows the configured angles as text, but the stored preference is the
        // position in this array, not the angle itself.
        val values = resources.getIntArray(R.array.image_rotation_values).map { it.toString() }

        spImageRotation.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, values)
        // The selection is restored before the listener is set. The spinner may still report the
        // current item once on layout, which only writes the same index back.
        spImageRotation.setSelection(prefs.imageRotationAngleIndex)
        spImageRotation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                prefs.imageRotationAngleIndex = position
            }
        }

        // The threshold is changed only through the plus and minus buttons, one percent per press.
        displaySim()
        btnSimPlus.onClick { addSim(+1) }
        btnSimMinus.onClick { addSim(-1) }
    }

    private fun displaySim() {
        // A stored value of 75 is shown as "75%".
        tvSim.text = "${prefs.simThreshold}" + "%"
    }

    private fun addSim(value: Int) {
        // The result is clamped to 0..100, so pressing plus at 100 computes 101 and stores 100,
        // and pressing minus at 0 stays at 0.
        prefs.simThreshold = (prefs.simThreshold + value).coerceIn(0..100)
        displaySim()
    }

    private fun updateHistorySizeText() {
        // The label shows the number of entries currently in App.viewHistory, for example "(12)"
        // after the localized text.
        btnClearHistory.text = getString(R.string.clear_history) + " (${App.viewHistory.size})"
    }

    private fun updateCacheSizeText() {
        // context!! throws if the fragment is detached when this runs.
        val cacheDir = context!!.cacheDir
        val size = dirSize(cacheDir)
        btnClearCache.text = getString(R.string.clear_cache) + " (${StringUtils.readableFileSize(size)})"
    }

    /**
     * Adds up the lengths of regular files by recursing into subdirectories; directory entries
     * themselves add nothing. A missing directory, or one whose listFiles returns null, counts as
     * 0, so an emptied or deleted cache reads as zero bytes.
     */
    private fun dirSize(dir: File): Long {
        var result: Long = 0
        if (dir.exists()) {
            val fileList = dir.listFiles()
            if (fileList != null) {
                for (i in fileList.indices) {
                    result += if (fileList[i].isDirectory) {
                        dirSize(fileList[i])
                    } else {
                        fileList[i].length()
                    }
                }
            }
        }
        return result
    }
}
