/*
 * Presents a 12-hour time picker built from three text wheels (hour, minute and AM/PM) inflated
 * through a binding, with a bar drawn across the middle row. The constructor fills each wheel's
 * adapter, overlays the bar, registers this view as listener on all three wheels and then selects
 * the current time. setTime maps a 24-hour time onto wheel indices, and getHour and getMinute map
 * the selected indices back, so callers read and write times in 24-hour form.
 */
package com.calranex.timepassages.ChartSupportViews.CustomPickers.DatePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.calranex.timepassages.R;

import databinding.TimePickerBinding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.jvm.JvmOverloads;

import sh.tyy.wheelpicker.core.BaseWheelPickerView;
import sh.tyy.wheelpicker.core.TextWheelAdapter;
import sh.tyy.wheelpicker.core.TextWheelPickerView;

public class TimePickerView extends FrameLayout implements BaseWheelPickerView.WheelPickerViewListener {

    public interface WheelListener {
    }

    private final TimePickerBinding binding;

    private final View separatorView;
    private final TextWheelPickerView hourWheel;
    private final TextWheelPickerView minuteWheel;
    private final TextWheelPickerView periodWheel;
    private final TextWheelAdapter hourAdapter = new TextWheelAdapter();
    private final TextWheelAdapter minuteAdapter = new TextWheelAdapter();
    private final TextWheelAdapter periodAdapter = new TextWheelAdapter();

    @JvmOverloads
    public TimePickerView(
            @NonNull Context context,
            @Nullable AttributeSet attrs
    ) {
        this(context, attrs, 0);
    }

    public TimePickerView(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
        this.binding = TimePickerBinding.inflate(LayoutInflater.from(context), this);

        this.hourWheel = this.binding.hourPicker;
        this.hourWheel.setAdapter(this.hourAdapter);

        // Index i shows the clock label: index 0 shows 12 and indices 1 to 11 show themselves. The
        // index therefore equals the hour modulo 12, while the label follows 12-hour convention.
        List<TextWheelPickerView.Item> hourData = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            final int value = i % 12 == 0 ? 12 : i % 12;

            hourData.add(
                    new TextWheelPickerView.Item(
                            i + "",
                            value + "",
                            true
                    )
            );
        }
        this.hourAdapter.setValues(hourData);

        this.minuteWheel = this.binding.minutePicker;
        this.minuteWheel.setAdapter(this.minuteAdapter);

        List<TextWheelPickerView.Item> minuteData = new ArrayList<>();
        // Adds one row per minute. The index equals the minute and the label is zero-padded, so
        // minute 5 shows as 05.
        for (int i = 0; i < 60; i++) {
            minuteData.add(
                    new TextWheelPickerView.Item(
                            i + "",
                            String.format("%02d", i),
                            true
                    )
            );
        }
        this.minuteAdapter.setValues(minuteData);

        this.periodWheel = this.binding.periodPicker;
        this.periodWheel.setAdapter(this.periodAdapter);

        // Index 0 is AM and index 1 is PM, and both setTime and getHour depend on this order.
        List<TextWheelPickerView.Item> periodData = new ArrayList<>();
        periodData.add(
                new TextWheelPickerView.Item(
                        "am",
                        "AM",
                        true
                )
        );
        periodData.add(
                new TextWheelPickerView.Item(
                        "pm",
                        "PM",
                        true
                )
        );
        this.periodAdapter.setValues(periodData);

        this.separatorView = new View(context);
        this.separatorView.setBackground(ContextCompat.getDrawable(context, R.drawable.separator_bar_vertical));
        // The bar is added after the inflated wheels, so it is the last child and is drawn over
        // them. The FrameLayout gives it FrameLayout layout params, which is why the cast below
        // holds.
        addView(this.separatorView);
        LayoutParams layoutParams = (LayoutParams) this.separatorView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The bar is one text item tall and vertically centered so that it frames the selected
        // row.
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.day_picker_text_item_height);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        this.hourWheel.setWheelListener(this);
        this.minuteWheel.setWheelListener(this);
        this.periodWheel.setWheelListener(this);

        // This runs last so that every adapter already holds its values when indices are selected.
        Calendar calendar = Calendar.getInstance();
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Expects a 24-hour hour (0-23) and a minute (0-59). For example, 15:07 selects hour index 3
     * (label 3), minute index 7 and PM, while 0:30 selects label 12 with AM.
     */
    public void setTime(int hour, int minutes) {
        hourWheel.setSelectedIndex(hour % 12);
        minuteWheel.setSelectedIndex(minutes);
        periodWheel.setSelectedIndex(hour < 12 ? 0 : 1);
    }
    public void setWheelListener(@Nullable WheelListener wheelListener) {

    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        // Falls back to the listener interface's default behavior.
        BaseWheelPickerView.WheelPickerViewListener.DefaultImpls.onScrollStateChanged(this, scrollState);
    }

    @Override
    public void didSelectItem(@NonNull BaseWheelPickerView wheel, int selectedPosition) {

    }

    public final int getHour() {
        int period = periodWheel.getSelectedIndex();
        int hour = hourWheel.getSelectedIndex();

        // Rebuilds the 24-hour value. Label 3 with PM gives 3 + 12 = 15, and label 12 (index 0)
        // gives 0 with AM and 12 with PM.
        return hour + 12 * period;
    }

    public final int getMinute() {
        return minuteWheel.getSelectedIndex();
    }

    @Override
    public void setHapticFeedbackEnabled(boolean hapticFeedbackEnabled) {
        super.setHapticFeedbackEnabled(hapticFeedbackEnabled);
        this.hourWheel.setHapticFeedbackEnabled(hapticFeedbackEnabled);
        this.minuteWheel.setHapticFeedbackEnabled(hapticFeedbackEnabled);
        this.periodWheel.setHapticFeedbackEnabled(hapticFeedbackEnabled);
    }
}
