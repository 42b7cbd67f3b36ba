/*
 * Sets up process-wide singletons when the app process starts: a crash screen, preferences, a disk
 * image cache, an event bus and a database, all held in the companion object. It then connects a
 * Client in the background. Until that succeeds, client stays null, so code that needs the server
 * checks hasClient first. onTerminate closes the database.
 */
package com.pelrafen.axxon_face

import android.app.Application
import android.preference.PreferenceManager
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.pelrafen.axxon_face.api.Client
import com.pelrafen.axxon_face.utils.DiskLruImageCache
import com.pelrafen.axxon_face.utils.NfcReader
import com.pelrafen.axxon_face.utils.db.Db
import com.pelrafen.axxon_face.utils.db.IDb
import com.pelrafen.axxon_face.utils.prefs.Prefs
import com.pelrafen.axxon_face.utils.rx.rxBus.RxBus
import timber.log.Timber

class App: Application() {

    companion object {
        lateinit var instance: App
        lateinit var prefs: Prefs
        lateinit var db: IDb

        /**
         * Assigned only in the success callback below, so a failed connection leaves it null.
         */
        var client: Client? = null

        fun hasClient() = client != null

        val nfcReader = NfcReader()

        lateinit var imageCache: DiskLruImageCache
        lateinit var rxBus: RxBus

        val viewHistory = mutableListOf<String>()
    }

    override fun onCreate() {
        super.onCreate()
        CaocConfig.Builder.create()
            .enabled(true)
            .showErrorDetails(true)
            .showRestartButton(true)
            .logErrorOnRestart(true)
            .trackActivities(true)
            .minTimeBetweenCrashesMs(2000)
            .apply()
        instance = this
        prefs = Prefs(PreferenceManager.getDefaultSharedPreferences(this))
        imageCache = DiskLruImageCache(this, "com.pelrafen.axxon_face.imageCache", 10000 * 1000)
        rxBus = RxBus()
        db = Db.create(this)

        // Runs after prefs is assigned, since it reads the saved server URL and id.
        Client.createAndConnect(prefs.serverUrl, prefs.serverId)
            .subscribe(
                { Timber.i("test connection success"); client = it },
                { Timber.e(it, "test connection failed") })

    }

    override fun onTerminate() {
        super.onTerminate()
        db.close()
    }
}
