// Stand-in for Anko's sdk27 listener helpers (Anko is not served here): plain listeners that run
// the given handler on the main thread.
package org.jetbrains.anko.sdk27.coroutines

import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton

/**
 * Calls the handler directly, unlike Anko, which launches it as a coroutine.
 */
fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }

fun View.onKey(handler: (v: View?, keyCode: Int, event: KeyEvent?) -> Unit) =
    setOnKeyListener { v, keyCode, event -> handler(v, keyCode, event); false }
