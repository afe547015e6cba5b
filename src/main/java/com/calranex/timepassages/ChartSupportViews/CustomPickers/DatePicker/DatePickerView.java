/*
 * Inflates a layout of three wheels, fills the month wheel with the locale's short month names and
 * the year wheel with every year from 1800 to 2200, then selects today's date. The selected
 * indices are the only state: the year is FIRST_YEAR plus the year index, the month is its index,
 * and the day is its index plus one. Only the month and year wheels report selections to this
 * view, and each report rebuilds the day list through fillDays.
 */
package com.calranex.timepassages.ChartSupportViews.CustomPickers.DatePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calranex.timepassages.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import sh.tyy.wheelpicker.core.BaseWheelPickerView;
import sh.tyy.wheelpicker.core.TextWheelAdapter;
import sh.tyy.wheelpicker.core.TextWheelPickerView;

/**
 * Three-wheel date picker, the date twin of TimePickerView: month, day and year. The month is
 * 0-based as in Calendar. The day wheel always holds the days of the selected month, so a
 * change of month or year clamps the day to that month's length.
 */
public class DatePickerView extends FrameLayout implements BaseWheelPickerView.WheelPickerViewListener {
    /**
     * Both bounds are inclusive, so the year wheel has 401 items and index 0 means 1800.
     */
    private static final int FIRST_YEAR = 1800;
    private static final int LAST_YEAR = 2200;

    private final TextWheelPickerView monthWheel;
    private final TextWheelPickerView dayWheel;
    private final TextWheelPickerView yearWheel;
    /**
     * Kept as a field, unlike the other adapters, because fillDays replaces its items when the
     * month length changes and setDate reads its count.
     */
    private final TextWheelAdapter dayAdapter = new TextWheelAdapter();

    public DatePickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.date_picker, this);
        monthWheel = findViewById(R.id.monthPicker);
        dayWheel = findViewById(R.id.dayPicker);
        yearWheel = findViewById(R.id.yearPicker);

        TextWheelAdapter monthAdapter = new TextWheelAdapter();
        List<TextWheelPickerView.Item> months = new ArrayList<>();
        String[] monthNames = new DateFormatSymbols().getShortMonths();
        for (int i = 0; i < 12; i++) {
            // Item ids are the 0-based month index as text, so a wheel index equals the Calendar
            // month number.
            months.add(new TextWheelPickerView.Item(i + "", monthNames[i], true));
        }
        monthAdapter.setValues(months);
        monthWheel.setAdapter(monthAdapter);

        TextWheelAdapter yearAdapter = new TextWheelAdapter();
        List<TextWheelPickerView.Item> years = new ArrayList<>();
        for (int year = FIRST_YEAR; year <= LAST_YEAR; year++) {
            years.add(new TextWheelPickerView.Item(year + "", year + "", true));
        }
        yearAdapter.setValues(years);
        yearWheel.setAdapter(yearAdapter);
        dayWheel.setAdapter(dayAdapter);

        // The day wheel gets no listener, because scrolling days never changes the month length.
        monthWheel.setWheelListener(this);
        yearWheel.setWheelListener(this);

        // The initial selection is today's date.
        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** Expects a 0-based month; a year outside the wheel's range is clamped to it. */
    public void setDate(int year, int month, int day) {
        // Out-of-range years go to the nearest bound: 1750 gives index 0 and 2300 gives index 400.
        yearWheel.setSelectedIndex(Math.max(FIRST_YEAR, Math.min(LAST_YEAR, year)) - FIRST_YEAR);
        monthWheel.setSelectedIndex(month);
        // fillDays must run after the year and month are set, because the day count depends on
        // both. For example, setDate(2100, 1, 30) selects index 300, fills 28 days because 2100 is
        // not a leap year, and picks index 27, which is day 28.
        fillDays();
        dayWheel.setSelectedIndex(Math.min(day, dayAdapter.getItemCount()) - 1);
    }

    private void fillDays() {
        // A calendar set to the 1st of the selected month gives the month's actual length, so leap
        // years count: February gives 29 in 2000 and 28 in 1900.
        int days = new GregorianCalendar(getYear(), getMonth(), 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        // Skips the rebuild when the length is unchanged, which leaves the current day selection
        // untouched.
        if (days == dayAdapter.getItemCount()) return;
        List<TextWheelPickerView.Item> items = new ArrayList<>();
        for (int d = 1; d <= days; d++) {
            items.add(new TextWheelPickerView.Item(d + "", d + "", true));
        }
        dayAdapter.setValues(items);
        // After a shorter month replaces the list, an out-of-range day index falls to the last
        // day, so day 31 becomes day 30 when a 30-day month is picked.
        if (dayWheel.getSelectedIndex() >= days) dayWheel.setSelectedIndex(days - 1);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        // Delegates to the Kotlin interface's DefaultImpls, because Java does not inherit that
        // default body.
        BaseWheelPickerView.WheelPickerViewListener.DefaultImpls.onScrollStateChanged(this, scrollState);
    }

    @Override
    public void didSelectItem(@NonNull BaseWheelPickerView wheel, int selectedPosition) {
        // Any month or year selection may change the month length, so the day list is recomputed.
        fillDays();
    }

    public final int getYear() {
        return FIRST_YEAR + yearWheel.getSelectedIndex();
    }

    /** 0-based, as setDate takes it. */
    public final int getMonth() {
        return monthWheel.getSelectedIndex();
    }

    public final int getDay() {
        return dayWheel.getSelectedIndex() + 1;
    }
}
