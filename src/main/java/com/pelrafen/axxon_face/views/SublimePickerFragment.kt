/*
 * Shows the platform DatePicker and TimePicker in an AlertDialog, seeded from the SublimeOptions
 * argument, and reports through a Callback set on the fragment. onCreateDialog builds both
 * pickers, adds only those the options activate, and turns OK into one millisecond value. The
 * cancel button and cancelling the dialog both report onCancelled.
 */
package com.pelrafen.axxon_face.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions
import java.util.Calendar

/**
 * Date and time picker dialog for the SublimeOptions in its "SUBLIME_OPTIONS" argument. The date
 * stays within the options' range; OK hands the chosen moment in millis to the callback.
 */
class SublimePickerFragment : DialogFragment() {

    interface Callback {
        fun onCancelled()
        fun onDateTimeSet(timeMillis: Long)
    }

    /**
     * Kept only in this field, not in the arguments, so after the fragment is recreated it is null
     * until set again and the buttons report nothing.
     */
    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument throws here, before any view is built.
        val options = requireArguments().getParcelable<SublimeOptions>("SUBLIME_OPTIONS")!!
        val date = options.dateParams
        val datePicker = DatePicker(requireContext()).apply {
            minDate = options.dateRangeStart
            maxDate = options.dateRangeEnd
            updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        }
        val timePicker = TimePicker(requireContext()).apply {
            setIs24HourView(options.is24HourView)
            currentHour = options.hourOfDay
            currentMinute = options.minute
        }
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            if (options.isDisplayed(SublimeOptions.ACTIVATE_DATE_PICKER)) addView(datePicker)
            if (options.isDisplayed(SublimeOptions.ACTIVATE_TIME_PICKER)) addView(timePicker)
        }
        return AlertDialog.Builder(requireContext())
            .setView(ScrollView(requireContext()).apply { addView(layout) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val chosen = Calendar.getInstance().apply {
                    // clear() drops the seconds and millis that getInstance() took from now, so
                    // 14:05 gives a time with zero seconds, in the default time zone. Both pickers
                    // are read even when hidden, so a hidden one adds its seeded value.
                    clear()
                    set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.currentHour, timePicker.currentMinute)
                }
                callback?.onDateTimeSet(chosen.timeInMillis)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback?.onCancelled() }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancelled()
    }
}
