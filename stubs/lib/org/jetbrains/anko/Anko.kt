// Stand-in for the Anko library's toast and system-service helpers (Anko is not served here).
package org.jetbrains.anko

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

val Context.inputMethodManager: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
