/*
 * Drives the app's TimePicker helper inside a real MainActivity. show() builds the picker with a
 * range, a current moment and a listener that records into chosen, then waits for the fragment
 * tagged SUBLIME_PICKER and returns its AlertDialog. find() locates the dialog's DatePicker and
 * TimePicker. at() builds local-time millis for the expected values. The tests cover three things:
 * seeding from the current moment, clamping an out-of-range moment to the end, and which button
 * hands a value to the listener.
 */
package com.pelrafen.axxon_face

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TimePicker as TimeView
import androidx.fragment.app.DialogFragment
import com.pelrafen.axxon_face.ui.MainActivity
import com.pelrafen.axxon_face.utils.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TimePickerTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own activity and chosen
     * starts as null.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var chosen: Long? = null

    private fun show(begin: Long, end: Long, current: Long): AlertDialog {
        TimePicker.create(activity, "time").withRange(begin, end, current).withListener { chosen = it }
            .show(activity.supportFragmentManager)
        // The fragment transaction is committed asynchronously, so the fragment appears only after
        // the main looper has run.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("SUBLIME_PICKER") != null }
        return (activity.supportFragmentManager.findFragmentByTag("SUBLIME_PICKER") as DialogFragment).dialog as AlertDialog
    }

    /**
     * Returns the view itself when it has the type. Otherwise it returns the first match among the
     * children, in order, or null.
     */
    private fun <T : View> find(type: Class<T>, view: View): T? =
        if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(type, g.getChildAt(it)) } }

    /**
     * clear() zeroes seconds and milliseconds, so results compare exactly. Months are zero-based:
     * at(2021, 2, 11, 12, 36) is 11 March 2021, 12:36 local time.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { clear(); set(year, month, day, hour, minute) }.timeInMillis

    @Test
    fun pickerIsSeededAndHandsTheChosenMomentToTheListener() {
        val dialog = show(at(2021, 0, 1, 0, 0), at(2021, 11, 31, 0, 0), at(2021, 2, 11, 12, 36))
        val date = find(DatePicker::class.java, dialog.window!!.decorView)!!
        val time = find(TimeView::class.java, dialog.window!!.decorView)!!
        assertEquals(listOf(2021, 2, 11, 12, 36), listOf(date.year, date.month, date.dayOfMonth, time.currentHour, time.currentMinute))

        date.updateDate(2021, 4, 9)
        time.currentHour = 8
        time.currentMinute = 5
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the looper once so the work posted by the click reaches the listener. Here 9 May
        // 2021 08:05 is expected.
        idleUntil { true }
        assertEquals(at(2021, 4, 9, 8, 5), chosen)
    }

    @Test
    fun currentOutsideTheRangeSeedsTheEndAndCancelHandsNothing() {
        // The current moment, 1 January 2022, lies after the end, 30 June 2021 18:00. The picker
        // is therefore seeded with the end: month 5 (June), day 30, hour 18.
        val dialog = show(at(2021, 0, 1, 0, 0), at(2021, 5, 30, 18, 0), at(2022, 0, 1, 0, 0))
        val date = find(DatePicker::class.java, dialog.window!!.decorView)!!
        assertEquals(listOf(2021, 5, 30), listOf(date.year, date.month, date.dayOfMonth))
        assertEquals(18, find(TimeView::class.java, dialog.window!!.decorView)!!.currentHour)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { true }
        // The negative button never calls the listener, so chosen keeps its initial null.
        assertNull(chosen)
    }
}
