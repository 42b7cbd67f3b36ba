/*
 * Groups plain Int timeout values for the connect, read and write steps.
 */
package com.pelrafen.axxon_face.misc

object C {

    object Timeout {
        val connect = 5
        val read = 10
        val write = 5
    }
}
