/*
 * Delegates an Int property to SharedPreferences, keyed by property name by default.
 */
package com.pelrafen.axxon_face.utils.prefs

class IntPreference(defVal: Int, preferenceName: String? = null): KPreference<Int>(defVal, preferenceName, Int::class.java)
