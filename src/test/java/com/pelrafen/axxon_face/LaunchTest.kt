/*
 * Checks which tab the main screen opens with: Settings on the first launch, Scanner afterwards,
 * and the selected tab kept across recreation. It also checks that a wrong server id leaves
 * App.client null. The first test depends on its order: the first setup clears the first-launch
 * flag that the second setup then reads.
 */
package com.pelrafen.axxon_face

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrafen.axxon_face.ui.FragmentPersons
import com.pelrafen.axxon_face.ui.FragmentScanner
import com.pelrafen.axxon_face.ui.FragmentSettings
import com.pelrafen.axxon_face.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstLaunchOpensSettingsThenScannerAndConnects() {
        launchWithSettings()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.id.menu_settings, first.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(first.supportFragmentManager.fragments.any { it is FragmentSettings })
        // Robolectric's device has no NFC: the feature is switched off on the first launch.
        assertFalse(App.prefs.featureNfc)
        // The first start clears the flag, so the next activity built below opens on the Scanner
        // tab.
        assertFalse(App.prefs.isFirstLaunch)
        // The version texts are checked only once the client has connected.
        idleUntil { App.hasClient() }
        assertEquals("1.0.0 (40)", first.findViewById<TextView>(R.id.tvVersion).text)
        assertEquals("Build date: 2021.03.11 12:36", first.findViewById<TextView>(R.id.tvBuildTime).text)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val next = controller.get()
        assertEquals(R.id.menu_scanner, next.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(next.supportFragmentManager.fragments.any { it is FragmentScanner })

        // Recreated on the Persons tab, as a rotation does: the tab and its screen stay.
        next.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_persons
        // recreate rebuilds the activity from its saved state, as on a configuration change.
        val again = controller.recreate().get()
        assertEquals(R.id.menu_persons, again.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.fragment_container) is FragmentPersons)
    }

    @Test
    fun wrongServerIdLeavesNoClient() {
        // Cleared first, so a client left by another test cannot make the final assertion pass.
        App.client = null
        launchWithSettings("other")
        // The sleep lets the connection attempt end off the main thread. idleUntil then runs
        // whatever it posted back.
        Thread.sleep(1000)
        idleUntil { true }
        assertNull(App.client)
    }
}
