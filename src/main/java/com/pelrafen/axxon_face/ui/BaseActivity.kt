/*
 * Base for the app's activities. In onCreate it creates the permission helper and runs the
 * first-launch NFC check. Subscriptions passed to autodispose go into a container that onStop
 * clears and onStart replaces, so they last only while the activity is started. showFragment swaps
 * the fragment in R.id.fragment_container at once, with no back-stack entry.
 */
package com.pelrafen.axxon_face.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.R
import com.pelrafen.axxon_face.utils.NfcReader
import com.pelrafen.axxon_face.utils.rx.permissions.RxPermissions
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity() {
    protected lateinit var rxPermissions: RxPermissions
    private var disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
        disposables = CompositeDisposable()
        handleFirstStart()
    }

    override fun onStart() {
        super.onStart()
        Timber.i("onStart")
        // Each start gets a new container, because the one cleared in onStop is not reused.
        disposables = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
        disposables.clear()
    }

    protected fun autodispose(disposable: Disposable): Disposable {
        disposables.add(disposable)
        return disposable
    }

    protected fun showFragment(fragment: BaseFragment) {
        supportFragmentManager
            .beginTransaction()
            .disallowAddToBackStack()
            .replace(R.id.fragment_container, fragment)
            .commitNow()
    }

    /**
     * On first launch, keep the nfc feature only if the device supports nfc
     */
    private fun handleFirstStart() = when {
        // The flag is set to false before the NFC check, so this branch runs only while the stored
        // preference still says first launch.
        App.prefs.isFirstLaunch -> {
            Timber.i("FIRST LAUNCH")
            App.prefs.isFirstLaunch = false

            //check nfc feature support
            val nfcSupported = NfcReader().isNfcSupported(this)
            // This can only lower the flag. A device without NFC gets false, while a device with
            // NFC keeps whatever value the preference already held.
            App.prefs.featureNfc =  App.prefs.featureNfc && nfcSupported
        }
        else -> {

        }
    }
}
