/*
 * Implements property delegation onto SharedPreferences: getValue and setValue pick the typed
 * accessor by comparing the stored Class. Both use preferenceName as the key, or the property name
 * when it is null. Writes are committed asynchronously with apply.
 */
package com.pelrafen.axxon_face.utils.prefs

import android.content.SharedPreferences

import kotlin.reflect.KProperty

open class KPreference<T>(private val defVal: T?, private val preferenceName: String? = null, private val clazz: Class<T>) {

  operator fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T {

    return with(thisRef.preferences) {
      // Int::class.java is the primitive int class, which matches what the subclasses pass; any
      // unlisted type throws NullPointerException.
      val res: Any? = when (clazz) {
        Int::class.java -> getInt(preferenceName ?: property.name, defVal as Int)
        Long::class.java -> getLong(preferenceName ?: property.name, defVal as Long)
        Float::class.java -> getFloat(preferenceName ?: property.name, defVal as Float)
        // Only the String branch uses a safe cast, so a null default is accepted here.
        String::class.java -> getString(preferenceName ?: property.name, defVal as? String)
        Boolean::class.java -> getBoolean(
            preferenceName ?: property.name,
            defVal as Boolean
        )
        else -> throw NullPointerException()
      }

      @Suppress("UNCHECKED_CAST")
      res as T
    }
  }

  operator fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T) {
    return with(thisRef.preferences.edit()) {
      when (clazz) {
        Int::class.java -> putInt(preferenceName ?: property.name, value as Int)
        Long::class.java -> putLong(preferenceName ?: property.name, value as Long)
        Float::class.java -> putFloat(preferenceName ?: property.name, value as Float)
        String::class.java -> putString(preferenceName ?: property.name, value as String)
        Boolean::class.java -> putBoolean(
            preferenceName ?: property.name,
            value as Boolean
        )
        else -> {
        }
      }
      apply()
    }
  }
}
