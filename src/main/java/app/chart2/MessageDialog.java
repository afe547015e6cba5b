/*
 * A dialog with an optional title, an optional message, a positive button and an optional negative
 * button. The static factories store all texts and colour resources in the arguments bundle.
 * onCreateView inflates the layout and keeps its views; onViewCreated then reads the bundle,
 * applies the defaults held in the fields and wires the buttons to listeners set through the two
 * setters. Clicks only call those listeners and nothing here dismisses the dialog, so a listener
 * has to do that.
 */
package app.chart2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calranex.timepassages.R;

import java.util.Objects;

public class MessageDialog extends androidx.fragment.app.DialogFragment {

    public static final String TAG = "c";

    /**
     * Kept only in fields, not in the arguments, so an instance made through the no-argument
     * constructor starts with both null, and a null listener makes its button do nothing.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private TextView titleView;
    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private View buttonDivider;

    /**
     * Defaults used when the arguments give no text: the positive button reads "Ok", and with null
     * text the negative button is hidden.
     */
    private String positiveText = "Ok";
    private String negativeText = null;

    /**
     * Colour resource ids, replaced only by a positive id from the arguments.
     */
    private int positiveColorRes = R.color.colorAccent;
    private int negativeColorRes = R.color.secondary_text;

    /**
     * Fragments need a public no-argument constructor; the factories are what set the arguments.
     */
    public MessageDialog() {
    }

    private void onPositiveClicked(View v) {
        if(positiveListener != null) positiveListener.onClick(v);
    }

    private void onNegativeClicked(View v) {
        if(negativeListener != null) negativeListener.onClick(v);
    }

    public static MessageDialog newInstance(final String title,
                                     final String message,
                                     final String negativeText,
                                     final String positiveText) {

        // Colours 0 and 0 keep the default colour resources, since onViewCreated only takes ids
        // above zero.
        return newInstanceWithColors(title, message, negativeText, positiveText, 0, 0);
    }

    public static MessageDialog newInstanceWithColors(final String title,
                                                      final String message,
                                                      final String negativeText,
                                                      final String positiveText,
                                                      final int negativeColor,
                                                      final int positiveColor){

        MessageDialog dialog = new MessageDialog();
        // Not cancelable, so back presses and outside touches do not close it; it has to be closed
        // from code, such as a listener.
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("negativeButtonText", negativeText);
        args.putString("positiveButtonText", positiveText);
        args.putInt("negativeButtonTextColor", negativeColor);
        args.putInt("positiveButtonTextColor", positiveColor);
        dialog.setArguments(args);

        return dialog;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // requireNonNull throws NullPointerException if getDialog() returns null.
        Objects.requireNonNull(dialog).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View v = inflater.inflate(R.layout.layout_message_dialog, container, false);

        titleView = (TextView) v.findViewById(R.id.title);
        messageView = (TextView) v.findViewById(R.id.message);
        positiveButton = (TextView) v.findViewById(R.id.positive_button);
        negativeButton = (TextView) v.findViewById(R.id.negative_button);
        buttonDivider = v.findViewById(R.id.button_divider);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String title = null;
        String message = null;

        Bundle args = getArguments();
        if(args != null) {
            title = args.getString("title");
            message = args.getString("message");
            String negativeText = args.getString("negativeButtonText");
            // A null text keeps the default, but an empty string replaces it. An empty positive
            // text shows a blank button, and an empty negative text still hides the negative
            // button below.
            if(negativeText != null) this.negativeText = negativeText;
            String positiveText = args.getString("positiveButtonText");
            if(positiveText != null) this.positiveText = positiveText;

            // getInt returns 0 for a missing key, so 0 and negatives both keep the field default.
            // For example, newInstance passes 0 for both, giving colorAccent for the positive
            // button and secondary_text for the negative one.
            int negativeColorRes = args.getInt("negativeButtonTextColor");
            if(negativeColorRes > 0) this.negativeColorRes = negativeColorRes;
            int positiveColorRes = args.getInt("positiveButtonTextColor");
            if(positiveColorRes > 0) this.positiveColorRes = positiveColorRes;
        }

        if(TextUtils.isEmpty(title)) { // if title not set, hide the title view
            titleView.setVisibility(View.GONE);
        }else{
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if(TextUtils.isEmpty(message)) { // if message not set, hide the message view
            messageView.setVisibility(View.GONE);
        }else{
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }

        positiveButton.setText(positiveText);
        positiveButton.setTextColor(requireContext().getColor(positiveColorRes));

        // The divider is hidden with the negative button so a lone positive button has no
        // separator beside it.
        if(TextUtils.isEmpty(negativeText)) {
            buttonDivider.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }else{
            buttonDivider.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
            negativeButton.setTextColor(requireContext().getColor(negativeColorRes));
        }

        positiveButton.setOnClickListener(v->{
            onPositiveClicked(v);
        });

        // The listener is attached even when the button is hidden; a gone view receives no clicks,
        // so it has no effect there.
        negativeButton.setOnClickListener(v->{
            onNegativeClicked(v);
        });

    }
}
