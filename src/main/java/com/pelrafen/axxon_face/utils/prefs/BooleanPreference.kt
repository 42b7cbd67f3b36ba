/*
 * Delegates a Boolean property to SharedPreferences, keyed by property name by default.
 */
package com.pelrafen.axxon_face.utils.prefs

class BooleanPreference(defVal: Boolean, preferenceName: String? = null): KPreference<Boolean>(defVal, preferenceName, Boolean::class.java)
