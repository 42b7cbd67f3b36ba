package com.pelrafen.axxon_face.ui

import android.content.Intent
import android.os.Bundle

import com.pelrafen.axxon_face.App
import com.pelrafen.axxon_face.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : BaseActivity() {

    private var selectedItemId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<BottomNavigationView>(R.id.bottomNavigation)
            .setOnNavigationItemSelectedListener { item ->
                selectedItemId = item.itemId
                when (item.itemId) {
                    // Each selection creates a new fragment, so that screen starts again from its
                    // cache.
                    R.id.menu_persons -> showFragment(FragmentPersons())
                    R.id.menu_scanner -> showFragment(FragmentScanner())
                    R.id.menu_settings -> showFragment(FragmentSettings())
                }
                // Returning true marks the tapped item as selected.
                true
            }

        // Set after the listener is installed, so it triggers the first fragment. A recreated
        // activity keeps the tab and the fragment that were restored from its saved state.
        if (savedInstanceState == null) {
            findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId =
                defaultSelectedNavItemId
        }
    }

    /**
     * Computed at construction, before onCreate, so App.prefs must already be usable then.
     */
    private val defaultSelectedNavItemId: Int =
        if (App.prefs.isFirstLaunch) {
            R.id.menu_settings
        } else {
            R.id.menu_scanner
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        App.nfcReader.dispatch(intent)
    }
}
