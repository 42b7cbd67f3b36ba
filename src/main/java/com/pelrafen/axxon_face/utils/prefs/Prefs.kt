/*
 * Exposes the app's persisted settings as delegated properties over the injected
 * SharedPreferences, each stored under its own property name.
 */
package com.pelrafen.axxon_face.utils.prefs

import android.content.SharedPreferences

import com.pelrafen.axxon_face.vision.CameraSource

class Prefs(override val preferences: SharedPreferences): PreferenceHolder {
  /**
   * Keys come from property names, so renaming a property orphans its saved value.
   */
  var isFirstLaunch by BooleanPreference(true)
  var serverUrl by StringPreference("")
  var serverId by StringPreference("")
  var simThreshold by IntPreference(50)
  var cameraFacing by IntPreference(CameraSource.CAMERA_FACING_BACK)
  var featureFace by BooleanPreference(true)
  var featureQR by BooleanPreference(true)
  var featureNfc by BooleanPreference(true)
  var featureShare by BooleanPreference(true)
  var featureEditMode by BooleanPreference(false)
  var imageRotationAngleIndex by IntPreference(0)
}
