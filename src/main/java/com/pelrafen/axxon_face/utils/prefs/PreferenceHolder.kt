/*
 * Supplies the SharedPreferences that KPreference delegates read and write.
 */
package com.pelrafen.axxon_face.utils.prefs

import android.content.SharedPreferences

interface PreferenceHolder {
  val preferences: SharedPreferences
}
