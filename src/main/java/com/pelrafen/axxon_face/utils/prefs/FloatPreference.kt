/*
 * Delegates a Float property to SharedPreferences, keyed by property name by default.
 */
package com.pelrafen.axxon_face.utils.prefs

class FloatPreference(defVal: Float, preferenceName: String? = null): KPreference<Float>(defVal, preferenceName, Float::class.java)
