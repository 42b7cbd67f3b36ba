/*
 * Turns runtime permission requests into Observables. RxPermissions answers true at once for a
 * held permission. Otherwise it goes through one PermissionsFragment per activity, found by tag or
 * added on first need. The fragment makes the system request and pushes each answer into a
 * subject, and the returned Observable filters that subject by permission name. The system request
 * is made only when that Observable is subscribed.
 */
package com.pelrafen.axxon_face.utils.rx.permissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Runtime permission requests as an Observable of one Boolean. The system request is made by a
 * headless fragment added to the activity on the first request, so it works at any time after
 * the activity is created.
 */
class RxPermissions(private val activity: FragmentActivity) {

    /**
     * Finding by tag first reuses a fragment the manager already holds, for example after the
     * activity is recreated, instead of adding a second one.
     */
    private val fragment: PermissionsFragment by lazy {
        val fm = activity.supportFragmentManager
        fm.findFragmentByTag(TAG) as PermissionsFragment?
            ?: PermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitAllowingStateLoss() }
    }

    /**
     * Emits true at once when the permission is held, else the user's answer to the system request.
     */
    fun request(permission: String): Observable<Boolean> =
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            Observable.just(true)
        else
            fragment.request(permission)

    class PermissionsFragment : Fragment() {
        private val results = PublishSubject.create<Pair<String, Boolean>>()
        private val pending = mutableListOf<String>()

        // The subject doesn't replay, so only answers after subscription count; take(1) ends with
        // the first answer for this permission.
        fun request(permission: String): Observable<Boolean> = results
            .filter { it.first == permission }
            .map { it.second }
            .take(1)
            .doOnSubscribe {
                // Until the transaction that adds this fragment has run, the request waits here.
                if (isAdded) requestPermissions(arrayOf(permission), REQUEST_CODE) else pending.add(permission)
            }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Requests queued before the fragment was added go out together in one system request.
            if (pending.isNotEmpty()) requestPermissions(pending.toTypedArray(), REQUEST_CODE)
            pending.clear()
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Every reported permission is emitted whatever the request code, and a missing grant
            // entry counts as denied.
            permissions.forEachIndexed { i, permission ->
                results.onNext(permission to (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
            }
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
        private const val REQUEST_CODE = 42
    }
}
