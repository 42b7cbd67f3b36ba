// Stand-in for the sublime picker library's SublimeOptions (the library is not served here): the
// picker options that the app sets, kept as a Parcelable for the picker fragment's arguments.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {
    /**
     * This stub's Picker has only TIME_PICKER, unlike the library's, which also has DATE_PICKER
     * and REPEAT_OPTION_PICKER.
     */
    public enum Picker { TIME_PICKER }

    public static final int ACTIVATE_DATE_PICKER = 0x01;
    /**
     * The library also defines ACTIVATE_RECURRENCE_PICKER, which this stub lacks.
     */
    public static final int ACTIVATE_TIME_PICKER = 0x02;

    private long dateRangeStart = Long.MIN_VALUE;
    private long dateRangeEnd = Long.MAX_VALUE;
    private Picker pickerToShow = Picker.TIME_PICKER;
    private int displayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER;
    private SublimeRecurrencePicker.RecurrenceOption recurrenceOption =
            SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT;
    private String recurrenceRule = "";
    private int hourOfDay;
    private int minute;
    private boolean is24HourView;
    private long date = System.currentTimeMillis();

    public SublimeOptions() {
    }

    public SublimeOptions setDateRange(long start, long end) {
        dateRangeStart = start;
        dateRangeEnd = end;
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        pickerToShow = picker;
        return this;
    }

    /**
     * Stores any value unchecked, unlike the library, whose setDisplayOptions throws
     * IllegalArgumentException for invalid options.
     */
    public SublimeOptions setDisplayOptions(int options) {
        displayOptions = options;
        return this;
    }

    public SublimeOptions setRecurrenceParams(SublimeRecurrencePicker.RecurrenceOption option, String rule) {
        recurrenceOption = option;
        recurrenceRule = rule;
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourView = is24HourView;
        return this;
    }

    public SublimeOptions setDateParams(Calendar calendar) {
        date = calendar.getTimeInMillis();
        return this;
    }

    public long getDateRangeStart() {
        return dateRangeStart;
    }

    public long getDateRangeEnd() {
        return dateRangeEnd;
    }

    public boolean isDisplayed(int option) {
        return (displayOptions & option) != 0;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinute() {
        return minute;
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    public Calendar getDateParams() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(dateRangeStart);
        out.writeLong(dateRangeEnd);
        out.writeInt(pickerToShow.ordinal());
        out.writeInt(displayOptions);
        out.writeInt(recurrenceOption.ordinal());
        out.writeString(recurrenceRule);
        out.writeInt(hourOfDay);
        out.writeInt(minute);
        out.writeInt(is24HourView ? 1 : 0);
        out.writeLong(date);
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            SublimeOptions options = new SublimeOptions();
            options.dateRangeStart = in.readLong();
            options.dateRangeEnd = in.readLong();
            options.pickerToShow = Picker.values()[in.readInt()];
            options.displayOptions = in.readInt();
            options.recurrenceOption = SublimeRecurrencePicker.RecurrenceOption.values()[in.readInt()];
            options.recurrenceRule = in.readString();
            options.hourOfDay = in.readInt();
            options.minute = in.readInt();
            options.is24HourView = in.readInt() == 1;
            options.date = in.readLong();
            return options;
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
