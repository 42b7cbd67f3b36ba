/*
 * Builds and shows a SublimePicker dialog for choosing a date and time within a range, and reports
 * the chosen moment in milliseconds. Calls chain from create through withRange and withListener to
 * show. withRange fills the shared SublimeOptions, and show hands those options to the fragment as
 * arguments and forwards the picked value to the listener.
 */
package com.pelrafen.axxon_face.utils

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.FragmentManager
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker
import com.pelrafen.axxon_face.views.SublimePickerFragment
import timber.log.Timber
import java.util.Calendar

class TimePicker(context: Context, private val title: String) {
    private val options = SublimeOptions()
    private val is24hour = DateFormat.is24HourFormat(context)

    private var onTimeChosenListener: ((Long) -> Unit)? = null

    fun withRange(begin: Long, end: Long, current: Long) : TimePicker {

        // A current time before begin or after end falls back to end; a time inside the range is
        // kept.
        val curTime = when {
            current < begin -> end
            current > end -> end
            else -> current
        }

        // This Calendar supplies both the initial hour and minute and the initial date.
        val cal = Calendar.getInstance().apply {
            timeInMillis = curTime
        }

        options.apply {
            setDateRange(begin, end)
            setPickerToShow(SublimeOptions.Picker.TIME_PICKER)
            setDisplayOptions(SublimeOptions.ACTIVATE_TIME_PICKER or SublimeOptions.ACTIVATE_DATE_PICKER)
            setRecurrenceParams(
                SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT,
                ""
            )
            setTimeParams(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24hour)
            setDateParams(cal)
        }
        return this
    }

    fun withListener(listener : (Long) -> Unit) : TimePicker {
        this.onTimeChosenListener = listener
        return this
    }

    fun show(fm : FragmentManager) {
        // A missing listener is only logged. The dialog still opens, and the chosen time is then
        // dropped.
        if (onTimeChosenListener == null)Timber.e("TimePicker listener not set")
        val picker = SublimePickerFragment()
        picker.setCallback(object : SublimePickerFragment.Callback {
            // Cancelling reports nothing to the caller.
            override fun onCancelled() {}

            override fun onDateTimeSet(timeMillis: Long) {
                onTimeChosenListener?.invoke(timeMillis)
            }
        })
        val bundle = Bundle()
        bundle.putParcelable("SUBLIME_OPTIONS", options)
        picker.arguments = bundle
        picker.show(fm, "SUBLIME_PICKER")
    }

    companion object {
        fun create(context: Context, title : String) = TimePicker(context, title)
    }
}
