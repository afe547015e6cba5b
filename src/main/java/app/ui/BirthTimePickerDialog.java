/*
 * Modal time picker that reports a birth hour and minute back to its target fragment via
 * onActivityResult. The picker starts from the "birthHour" and "birthMinute" arguments, or from
 * the current time. OK sends RESULT_OK with both values in an Intent, and Clear sends result code
 * 0 with no data. The dialog cannot be cancelled, so one of the two buttons ends it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;

import java.util.Calendar;
import java.util.Objects;

public class BirthTimePickerDialog extends DialogFragment {
    public BirthTimePickerDialog() {
    }

    private void onOkClick(TimePicker timePicker, View view) {
        // clearFocus commits a value still being edited in the picker before it is read.
        timePicker.clearFocus();
        // The hour is in 24-hour form, 0 to 23.
        sendResult(Activity.RESULT_OK, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    }

    private void onClearClick(TimePicker timePicker, View view) {
        timePicker.clearFocus();
        sendResult(0, 0, 0);
    }

    /**
     * Action 0 is the clear case and carries no Intent.
     */
    private void sendResult(int Action, int hour, int minute) {
        Fragment target = getTargetFragment();
        if (target != null) {
            if (Action == 0) {       // Clear
                target.onActivityResult(getTargetRequestCode(), Action, null);
            } else {
                Intent intent = new Intent();
                intent.putExtra("birthHour", hour);
                intent.putExtra("birthMinute", minute);
                target.onActivityResult(getTargetRequestCode(), Action, intent);
            }
            // Without a target fragment, no result is sent and dismiss() is not called either.
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the animation
        try {
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflator = requireActivity().getLayoutInflater();
        View view = inflator.inflate(R.layout.birth_time_picker, null);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.birth_time_picker);
        Bundle args = getArguments();
        if (args == null) {
            // Without arguments the clear result is sent, as if Clear had been pressed, and the
            // picker keeps its own default time.
            sendResult(0, 0, 0);
        } else {
            int hour = args.getInt("birthHour", -1);
            int minute = args.getInt("birthMinute", -1);

            // Only a missing hour triggers the fallback. For example, at 14:05 with no stored
            // time, the picker opens at hour 14, minute 5.
            if (hour == -1) {
                Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
            }
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }

        TextView ok = view.findViewById(R.id.birthtime_ok);
        ok.setClickable(true);
        ok.setOnClickListener(v -> onOkClick(timePicker, v));

        TextView clear = view.findViewById(R.id.birthtime_clear);
        clear.setClickable(true);
        clear.setOnClickListener(v -> onClearClick(timePicker, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_MyDialog);
        builder.setView(view);
        builder.setCancelable(false);

        return builder.create();
    }
}
