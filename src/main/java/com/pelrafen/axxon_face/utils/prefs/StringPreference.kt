/*
 * Delegates a String property to SharedPreferences; its default value may be null.
 */
package com.pelrafen.axxon_face.utils.prefs

class StringPreference(defVal: String? = null, preferenceName: String? = null): KPreference<String>(defVal, preferenceName, String::class.java)
