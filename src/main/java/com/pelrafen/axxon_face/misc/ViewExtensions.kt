/*
 * Maps true to VISIBLE and false to GONE, so hidden views free their layout space.
 */
package com.pelrafen.axxon_face.misc

import android.view.View

fun View.setVisibility(visible: Boolean) =
    setVisibility(if (visible) View.VISIBLE else View.GONE)
