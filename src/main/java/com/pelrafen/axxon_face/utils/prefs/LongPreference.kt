/*
 * Delegates a Long property to SharedPreferences, keyed by property name by default.
 */
package com.pelrafen.axxon_face.utils.prefs

class LongPreference(defVal: Long, preferenceName: String? = null): KPreference<Long>(defVal, preferenceName, Long::class.java)
