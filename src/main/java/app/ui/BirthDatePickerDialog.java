/*
 * Shows a modal date picker and reports the chosen date back to its target fragment through
 * onActivityResult. onCreateDialog seeds the picker from the "birthYear", "birthMonth" and
 * "birthDay" arguments, or from today's date, and wires the OK and Clear buttons. OK sends
 * RESULT_OK with an Intent carrying the three values, and Clear sends result code 0 with no data.
 * The dialog cannot be cancelled, so it is closed through one of the two buttons.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;

import java.util.Calendar;
import java.util.Objects;

public class BirthDatePickerDialog extends DialogFragment {
    /**
     * Create a date picker.
     */
    public BirthDatePickerDialog() {
    }

    private void onOkClick(DatePicker datePicker, View view) {
        // clearFocus commits a value still being typed into the picker's fields before it is read.
        datePicker.clearFocus();
        // getMonth is zero-based, as in Calendar, so January is sent as 0.
        sendResult(Activity.RESULT_OK, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
    }

    private void onClearClick(DatePicker datePicker, View view) {
        datePicker.clearFocus();
        sendResult(0, 0, 0, 0);
    }

    /**
     * Action 0, the value of Activity.RESULT_CANCELED, means cleared; any other value sends the
     * date. Without a target fragment nothing is reported, but the dialog still closes.
     */
    private void sendResult(int Action, int year, int month, int day) {
        Fragment target = getTargetFragment();
        if (target != null) {
            if (Action == 0) {       // Clear
                target.onActivityResult(getTargetRequestCode(), Action, null);
                dismiss();
            } else {
                Intent intent = new Intent();
                intent.putExtra("birthYear", year);
                intent.putExtra("birthMonth", month);
                intent.putExtra("birthDay", day);
                target.onActivityResult(getTargetRequestCode(), Action, intent);
            }
        }
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the animation
        try {
            // A null dialog or window throws here, and the catch leaves the default animation in
            // place.
            Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflator = requireActivity().getLayoutInflater();
        View view = inflator.inflate(R.layout.birth_date_picker, null);

        String title;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        Bundle args = getArguments();
        if (args == null) {
            title = null;
        } else {
            // A stored year of -1 keeps today's date; otherwise all three date values come from
            // the arguments.
            if (args.getInt("birthYear") != -1) {
                year = args.getInt("birthYear");
                month = args.getInt("birthMonth");
                dayOfMonth = args.getInt("birthDay");
            }
            title = args.getString("Title");
        }

        DatePicker datePicker = (DatePicker) view.findViewById(R.id.birth_date_picker);
        datePicker.updateDate(year, month, dayOfMonth);
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(title);

        TextView ok = view.findViewById(R.id.birthdate_ok);
        ok.setClickable(true);
        ok.setOnClickListener(v -> onOkClick(datePicker, v));

        TextView clear = view.findViewById(R.id.birthdate_clear);
        clear.setClickable(true);
        clear.setOnClickListener(v -> onClearClick(datePicker, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_MyDialog);
        builder.setView(view);
        // Back presses and touches outside the dialog do not close it.
        builder.setCancelable(false);

        return builder.create();
    }
}
