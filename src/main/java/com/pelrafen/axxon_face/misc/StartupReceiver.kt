/*
 * A broadcast receiver that, for any broadcast it is given, only logs a debug line and shows a
 * short toast, never reading the intent.
 */
package com.pelrafen.axxon_face.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import timber.log.Timber

class StartupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Timber.d("startup")
        Toast.makeText(context, "startup!", Toast.LENGTH_SHORT).show()
    }
}
