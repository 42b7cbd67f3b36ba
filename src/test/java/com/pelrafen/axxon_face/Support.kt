/*
 * Holds the helpers shared by the tests and Start. serverUrl is lazy, so the server process starts
 * at its first read, which launchWithSettings performs. idleUntil is how the tests wait for work
 * that is posted to the main looper.
 */
package com.pelrafen.axxon_face

import android.os.Looper
import android.preference.PreferenceManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Passed to the server as its id and saved as the app's serverId. The server answers any other
 * server_id with a 404 error.
 */
const val SERVER_ID = "srv1"

fun app(): App = RuntimeEnvironment.getApplication() as App

/**
 * The face-server stand-in, run once for all tests with `java stubs/FaceServer.java 0 srv1`.
 */
val serverUrl: String by lazy {
    val process = ProcessBuilder("java", "stubs/FaceServer.java", "0", SERVER_ID).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    // Blocks until the server prints its listening line. Port 0 lets the OS pick a free port, so
    // the actual port is read from this line. A server that exits before printing makes this read
    // throw.
    val line = process.inputStream.bufferedReader().readLine()
    Regex("http://127.0.0.1:\\d+/").find(line)!!.value
}

/**
 * Saves the server settings, then starts the App again, as a process start with them saved would.
 */
fun launchWithSettings(serverId: String = SERVER_ID) {
    PreferenceManager.getDefaultSharedPreferences(app()).edit()
        .putString("serverUrl", serverUrl)
        .putString("serverId", serverId)
        .commit()
    App.db.close()
    app().onCreate()
}

/**
 * Runs the main looper, where Rx results arrive, until the condition holds.
 */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    // Idles once before the first check, so results already posted count; idleUntil { true }
    // therefore drains the looper exactly once. After that it polls every 20 ms and fails with a
    // "timed out" AssertionError once the deadline, 10 s by default, passes.
    shadowOf(Looper.getMainLooper()).idle()
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
