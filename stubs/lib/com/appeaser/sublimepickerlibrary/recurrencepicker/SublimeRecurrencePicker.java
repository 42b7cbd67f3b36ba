// Stand-in for the sublime picker library's recurrence picker (the library is not served here):
// only the recurrence options that the app names.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    /**
     * The library's RecurrenceOption also has DAILY, WEEKLY, MONTHLY, YEARLY and CUSTOM.
     */
    public enum RecurrenceOption { DOES_NOT_REPEAT }
}
