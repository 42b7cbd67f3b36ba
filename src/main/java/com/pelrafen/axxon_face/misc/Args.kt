/*
 * Collects fixed string identifiers: an eventJson key, three action strings, two notification
 * channel IDs and a notification group ID.
 */
package com.pelrafen.axxon_face.misc

object Args {
    const val eventJson = "eventJson"

    val ACTION_SHOW   = "com.pelrafen.axxon_face.ACTION_SHOW"
    val ACTION_START  = "com.pelrafen.axxon_face.ACTION_START"
    val ACTION_STOP   = "com.pelrafen.axxon_face.ACTION_STOP"
    val FRGND_CHANNEL_ID = "com.pelrafen.axxon_face.FOREGROUND_CHANNEL"
    val GROUP_STR_ID = "com.pelrafen.axxon_face.NOTIFICATION_GROUP"
    val NOTIF_CHANNEL_ID = "com.pelrafen.axxon_face.NOTIFICATION_CHANNEL"
}
