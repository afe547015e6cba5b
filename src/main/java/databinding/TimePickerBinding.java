/*
 * Inflates the time_picker layout into the given parent and then looks up the hour, minute and
 * period wheels by id. The lookup searches the parent, not the inflate result, because a merge
 * layout adds its wheels directly to the parent. inflate therefore needs a real parent to attach
 * to.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calranex.timepassages.R;

import sh.tyy.wheelpicker.core.TextWheelPickerView;

/**
 * View binding of the time_picker layout, a &lt;merge&gt; whose three wheels are added to the
 * given parent.
 */
public final class TimePickerBinding {
    public final TextWheelPickerView hourPicker;
    public final TextWheelPickerView minutePicker;
    public final TextWheelPickerView periodPicker;

    private TimePickerBinding(ViewGroup root) {
        hourPicker = root.findViewById(R.id.hourPicker);
        minutePicker = root.findViewById(R.id.minutePicker);
        periodPicker = root.findViewById(R.id.periodPicker);
    }

    public static TimePickerBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.time_picker, parent);
        return new TimePickerBinding(parent);
    }
}
