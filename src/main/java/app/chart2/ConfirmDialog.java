/*
 * Shows a confirmation with a message and Cancel and OK labels taken from the arguments bundle,
 * and reports the choice to the target fragment through its onActivityResult with the target
 * request code: RESULT_OK for OK, RESULT_CANCELED for Cancel. The dialog is built in
 * onCreateDialog from an inflated layout, and each button click reports before dismissing.
 */
package app.chart2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;

import java.util.Objects;

public class ConfirmDialog extends androidx.fragment.app.DialogFragment {

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requireNonNull throws NullPointerException if getDialog() returns null.
        Objects.requireNonNull(getDialog()).getWindow().getAttributes().windowAnimations = R.style.DialogAnimations;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_cancel_ok, null);
        final TextView tvMessage = (TextView)v.findViewById(R.id.tv_message);
        final TextView tvCancel = (TextView)v.findViewById(R.id.tv_cancel);
        final TextView tvOk = (TextView)v.findViewById(R.id.tv_ok);

        Bundle args = this.getArguments();
        // Without arguments the target is sent 0, the same value as RESULT_CANCELED, and the
        // dialog closes.
        if(args==null) {
            // A target fragment is required on this path; requireNonNull throws if none was set.
            Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(),
                    0, null);
            dismissAllowingStateLoss();
            // A plain dialog is still returned because onCreateDialog must return one, even though
            // dismissal has already been requested.
            return super.onCreateDialog(savedInstanceState);
        }

        // Keys are case-sensitive: "Message", "Cancel" and "Ok"; a missing key leaves that text
        // view empty.
        tvMessage.setText(args.getString("Message"));
        tvCancel.setText(args.getString("Cancel"));
        tvCancel.setOnClickListener(v1->{ onCancelClicked(v1); });
        tvOk.setText(args.getString("Ok"));
        tvOk.setOnClickListener(v12->{ onOkClicked(v12); });

        Context styledContext = new ContextThemeWrapper(getActivity(), R.style.MaterialAlertDialog_Material3);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(styledContext);
        builder.setView(v)
                .setCancelable(false);

        Dialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own look visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    private void onCancelClicked(View v) {
        dismissWithResult(Activity.RESULT_CANCELED);
    }

    private void onOkClicked(View v) {
        dismissWithResult(Activity.RESULT_OK);

    }

    private void dismissWithResult(int result) {
        Fragment targetFragment = getTargetFragment();
        // With no target the choice is reported nowhere, but the dialog still closes.
        if(targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), result, null);
        }
        dismiss();
    }
}
