/*
 * Checks the Persons tab: loading the list from the server, pull-to-refresh, the stored list and
 * disk-cached faces used offline, case-insensitive search, the details sheet with sharing, and the
 * view history. openPersons resets the shared App state, starts the app with a server id and
 * selects the tab. Passing a wrong id gives a launch with no client, which is how the offline runs
 * are made. rows lays the RecyclerView out by hand so its row views exist, and the helpers read
 * titles, images and the latest dialog from those views.
 */
package com.pelrafen.axxon_face

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrafen.axxon_face.ui.MainActivity
import com.pelrafen.axxon_face.views.SearchBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PersonsTest {
    /**
     * Set anew by each openPersons call. The tests look up views on it afterwards.
     */
    private lateinit var activity: MainActivity

    /** Starts the App with the given server id, then opens the Persons tab. */
    private fun openPersons(serverId: String = SERVER_ID): RecyclerView {
        // History and client are reset so that state left by an earlier launch does not leak into
        // this one.
        App.viewHistory.clear()
        App.client = null
        launchWithSettings(serverId)
        // Only the correct id ever yields a client; with another id this wait would never end.
        if (serverId == SERVER_ID) idleUntil { App.hasClient() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_persons
        val rv = activity.findViewById<RecyclerView>(R.id.rvItems)
        // The list is complete once the adapter holds the server's five persons.
        if (serverId == SERVER_ID) idleUntil { rv.adapter!!.itemCount == 5 }
        return rv
    }

    /** Lays the list out and gives its rows. */
    private fun rows(rv: RecyclerView): List<View> {
        // Measured and laid out at an exact 2000 × 2000 so every row is attached. Without a layout
        // pass the list has no children to read.
        rv.measure(makeMeasureSpec(2000, EXACTLY), makeMeasureSpec(2000, EXACTLY))
        rv.layout(0, 0, 2000, 2000)
        // Only attached rows are children, which at this size means all of them.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(v: View, id: Int = R.id.tvTitle) = v.findViewById<TextView>(id).text.toString()

    /** The 120 px face, not a placeholder. */
    private fun hasBitmap(v: View) = (v.findViewById<ImageView>(R.id.ivImage).drawable as? BitmapDrawable)?.bitmap?.width == 120

    /**
     * The content view of the latest MaterialDialog, such as the details sheet or the share sheet.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as MaterialDialog).view

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun listLoadsOnPullStoresAndShowsCachedOnNextLaunch() {
        // Real drawing runs the pull's spinner animation, whose end calls onRefresh.
        ShadowView.setUseRealViewAnimations(true)
        ShadowView.setUseRealDrawTraversals(true)
        // Both switches are turned back off in finally, so other tests draw as before.
        try {
            var rv = openPersons()
            assertEquals(listOf("Ivanova Anna Sergeevna", "Security", "Night shift, gate 2"),
                listOf(R.id.tvTitle, R.id.tvSubtitle1, R.id.tvSubtitle2).map { text(rows(rv)[0], it) })
            // Faces load after the texts, so the test waits until every row holds a 120 px bitmap.
            idleUntil { rows(rv).all { hasBitmap(it) } }
            // A pull loads again; the loaded list stops the spinner.
            val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.laySwipeRefresh)
            // One timestamp serves as both the down time and the event time of every event in the
            // gesture.
            val t = SystemClock.uptimeMillis()
            // Down, move, move, up: a drag down from the top.
            listOf(0 to 10f, 2 to 50f, 2 to 600f, 1 to 600f)
                .forEach { (action, y) -> refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 9f, y, 0)) }
            // Refreshing starts as soon as the finger lifts after a 590 px drag, from y 10 to 600.
            assertTrue(refresh.isRefreshing)
            // Each check advances the main looper by 100 ms so the spinner animation can run to
            // its end.
            idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !refresh.isRefreshing }

            // Next launch offline: the stored persons at once, images from disk.
            rv = openPersons("other")
            assertEquals("McAllister Brian", text(rows(rv)[1]))
            idleUntil { rows(rv).all { hasBitmap(it) } }

            // Cache cleared, offline: the dimmed broken-image placeholder.
            app().cacheDir.deleteRecursively()
            rv = openPersons("other")
            // Once the placeholder is shown, each row's image is at alpha 0.33 and holds no 120 px
            // face.
            idleUntil { rows(rv).all { it.findViewById<View>(R.id.ivImage).alpha == .33f && !hasBitmap(it) } }

            // The stored persons replaced by two: the next launch shows those two.
            App.db.putPersons(App.db.getPersons().orEmpty().filterNotNull().take(2))
            assertEquals(2, rows(openPersons("other")).size)
        } finally {
            ShadowView.setUseRealDrawTraversals(false); ShadowView.setUseRealViewAnimations(false)
        }
    }

    @Test
    fun searchFiltersFiveFieldsIgnoringCase() {
        val rv = openPersons()
        val search = activity.findViewById<TextView>(R.id.etSearch)
        // Each query is typed in a case that differs from the data. The expected rows keep the
        // list's order.
        mapOf(
            "MARIA" to listOf("van der Berg Lotte Maria", "DeLaCruz Maria Jose"),
            "security" to listOf("Ivanova Anna Sergeevna", "O'Neil Sean Patrick"),
            "mcALL" to listOf("McAllister Brian"),
            "dutch" to listOf("van der Berg Lotte Maria"),
            "nobody" to listOf(),
        ).forEach { (query, expected) ->
            search.setText(query)
            // The query is the assertion message, so a failure names it.
            assertEquals(query, expected, rows(rv).map { text(it) })
        }
        // An empty query brings all five rows back.
        search.setText("")
        assertEquals(5, rows(rv).size)

        // A filter name shows its label, none hides it.
        val box = activity.findViewById<SearchBox>(R.id.searchBox)
        val label = activity.findViewById<View>(R.id.tvCurrentFilter)
        box.currentFilter = "Security"
        assertEquals(View.VISIBLE, label.visibility)
        box.currentFilter = ""
        assertEquals(View.GONE, label.visibility)
    }

    @Test
    fun rowOpensDetailsWithShareQr() {
        val rv = openPersons()
        // Index 2 is the third person in list order.
        rows(rv)[2].performClick()
        val sheet = dialog()
        assertEquals(listOf("van der Berg Lotte Maria", "Reception", "Speaks Dutch and English", "3 - C05e-7A2b-91DF"),
            listOf(R.id.tvTitle, R.id.tvSubtitle1, R.id.tvSubtitle2, R.id.tvSubtitle3).map { text(sheet, it) })
        // Opened from the list, the sheet has no similarity to show, so that line is hidden.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tvSim).visibility)
        idleUntil { hasBitmap(sheet) }

        // Share opens a second dialog, whose link button starts a chooser.
        sheet.findViewById<View>(R.id.btnShare).performClick()
        dialog().findViewById<View>(R.id.btnShareLink).performClick()
        // The chooser carries the send intent in EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("person://id/C05e-7A2b-91DF", sent.getStringExtra(Intent.EXTRA_TEXT))

        // Sharing off: no share button.
        App.prefs.featureShare = false
        rows(rv)[2].performClick()
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.btnShare).visibility)
    }

    @Test
    fun historyListsNewestFirstAndOpensPerson() {
        val rv = openPersons()
        val history = activity.findViewById<View>(R.id.btnHistory)
        history.performClick()
        // Before any person is opened, the history button only shows a toast.
        assertEquals("History is empty", ShadowToast.getTextOfLatestToast())

        // Row 0 and then row 3 are opened, so the history lists row 3's person first.
        rows(rv)[0].performClick()
        rows(rv)[3].performClick()
        history.performClick()
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        assertEquals(listOf("O'Neil Sean Patrick", "Ivanova Anna Sergeevna"),
            rows(list).map { text(it, R.id.md_title) })
        // The second entry, the earlier one, reopens that person's sheet.
        rows(list)[1].performClick()
        assertEquals("Ivanova Anna Sergeevna", text(dialog()))
    }
}
