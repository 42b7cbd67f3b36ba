package com.pelrafen.axxon_face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrafen.axxon_face.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as Android does, against the face-server stand-in, prints what the screen shows
 * and writes target/start.png. Not a test: run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        launchWithSettings()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runCatching { idleUntil(5) { App.hasClient() } }
        println("server $serverUrl, connected: ${App.hasClient()}")
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        println("selected: ${nav.menu.findItem(nav.selectedItemId).title}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this relies on setup() having already
        // laid out the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    /**
     * Walks the tree depth first, in child order. isShown is false when the view or any ancestor
     * is hidden, so a whole hidden subtree is skipped.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // exitProcess also runs the shutdown hook set up in serverUrl, which destroys the
            // server process.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
