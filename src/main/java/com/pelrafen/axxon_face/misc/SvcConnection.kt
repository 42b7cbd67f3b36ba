/*
 * Tracks whether a bound service is connected by setting a public flag in the two connection
 * callbacks and logging each change; the binder passed in is not kept.
 */
package com.pelrafen.axxon_face.misc

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import timber.log.Timber

class SvcConnection : ServiceConnection {
    var bound = false
        set(value) { field = value }

    override fun onServiceDisconnected(name: ComponentName?) {
        bound = false
        Timber.i("service disconnected")
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        bound = true
        Timber.i("service connected")
    }
}
