/*
 * Shows one HTML-formatted information page, and the synastry meaning type passed to newInstance
 * is the only type it fills. The host context must implement ResultListener: onAttach casts it and
 * onCreateView notifies it before inflating. onCreateView joins string resources and inline HTML
 * tags into one string and renders it with clickable links. For any other type it pops the back
 * stack, and in both cases it moves the header and text below the status bar. onResume sets the
 * host MainActivity background through the activity field that onCreateView stores.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import app.chart2.AppUtils;
import app.chart2.ResultListener;

public class SettingsInfoFragment extends Fragment {

    private Context activity;
    private ResultListener listener;

    /**
     * Click handler for the header's back button, which sends the press through the activity's
     * back dispatcher so the usual back handling runs.
     */
    private void goBack(View view) {
        if (getActivity() != null) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * onCreateView compares the stored type with the synastry menu-item string resource, so
     * callers must pass exactly that localized string.
     */
    public static SettingsInfoFragment newInstance(String type) {
        SettingsInfoFragment fragment = new SettingsInfoFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement ResultListener fails here, at attach time, with a message
        // naming the context.
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is always set by onAttach, which runs before onCreateView.
        listener.onResult("Settings", "Launching");
        View view = inflater.inflate(R.layout.fragment_layout_settings_info, container, false);
        // Kept for onResume, which loads the background drawable through it.
        activity = getActivity();
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(),R.color.BackgroundColorAboutTransparent));
        // These flags let content draw behind the status bar, and the top margins set at the end
        // push the header and text back down by the bar's height.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        TextView info = view.findViewById(R.id.infoText);
        Bundle args = getArguments();
        // Without arguments there is no type to show, so the fragment tries to remove itself, and
        // any failure of the pop is swallowed.
        if(args == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) {}
        }
        String type = args.getString("type");

        if (type != null && type.equals(activity.getResources().getString(R.string.info_layout_menu_item_text_meaning_synastry))) {
            // The page is built as raw HTML by joining resource strings with <b> and <br> tags,
            // then parsed once by Html.fromHtml. The text_2 resource is appended twice, and the
            // four closing breaks leave space at the bottom.
            SpannableStringBuilder fullText = new SpannableStringBuilder();
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_1));
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_2));
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_3));
            fullText.append("<br><br>");
            fullText.append("<b>").append(activity.getResources().getString(R.string.settings_synastry_text_4)).append("</b><br>");
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_5));
            fullText.append("<br><br>");
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_6));
            fullText.append("<br><br>");
            fullText.append("<b>").append(activity.getResources().getString(R.string.settings_synastry_text_7)).append("</b><br>");
            fullText.append(activity.getResources().getString(R.string.meaning_partners));
            fullText.append("<br><br>");
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_8));
            fullText.append("<br><br>");
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_9));
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_2));
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_10));
            fullText.append("<br><br>");
            fullText.append(activity.getResources().getString(R.string.settings_synastry_text_11));
            fullText.append("<br><br><br><br>");
            info.setText(Html.fromHtml(fullText.toString()));
            // LinkMovementMethod makes the link spans produced by fromHtml respond to taps.
            info.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // This type has no content here, so the fragment pops itself off the back stack.
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) { }
        }

        view.findViewById(R.id.button_info).setOnClickListener(this::goBack);
        // The same value goes to both margins, so a 24 px status bar gives the header and the text
        // each a topMargin of 24. The casts assume the layout places them in a RelativeLayout and
        // a LinearLayout.
        int height = AppUtils.getStatusBarHeight(requireActivity());
        ((RelativeLayout.LayoutParams)view.findViewById(R.id.header_info).getLayoutParams()).topMargin = height;
        ((LinearLayout.LayoutParams)info.getLayoutParams()).topMargin = height;
        return view;
    }

    @Override
    public void onResume(){
        // This runs on every resume, and the cast requires the host to be MainActivity.
        super.onResume();
        ((MainActivity)requireActivity()).setBackgroundImage(ContextCompat.getDrawable(activity, R.drawable.background_greyfade));
    }


}
