/*
 * Shows a feedback page whose heading names an app store or a bug report, picked by the "type"
 * argument that newInstance stores. The host must be a ResultListener; onCreateView notifies it,
 * styles the status bar, places the page beneath it and sends the close control to the activity's
 * back dispatcher.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;
import app.chart2.ResultListener;

import com.calranex.timepassages.R;

public class FeedbackFragment extends Fragment {
    private ResultListener listener;
    String storeName;

    private void onBackClicked(View view) {
        // The getActivity() check means a click that arrives after detach does nothing, where
        // requireActivity would throw.
        if (getActivity() != null) requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    public FeedbackFragment() {
    }
    public static FeedbackFragment newInstance(String filter) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        // onCreateView reads this key through getArguments() with no null check, so the fragment
        // must be built here and not with the empty constructor.
        args.putString("type", filter);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a ResultListener fails at attach, with a message naming the
            // context.
            listener = (ResultListener) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listener.onResult("Settings", "Launching");
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireActivity(),R.color.backColor));
        View decor = requireActivity().getWindow().getDecorView();
        // These flags let the content draw behind the status bar, and the top margins set below
        // move the header and text back under it.
        decor.setSystemUiVisibility(decor.getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        rootView.findViewById(R.id.closePage).setOnClickListener(this::onBackClicked);
        // Any value other than the two store keys selects the bug text, and so does a missing key,
        // which defaults to "bug". For example, "google_play_store" selects googleplayproper.
        String filter = getArguments().getString("type", "bug");
        switch (filter) {
            case "appStore":
                storeName = requireActivity().getResources().getString(R.string.appleappstoreproper);
                break;
            case "google_play_store":
                storeName = requireActivity().getResources().getString(R.string.googleplayproper);
                break;
            default:
                storeName = requireActivity().getResources().getString(R.string.bugproper);
                break;
        }
        TextView storeProperNameTxtView = rootView.findViewById(R.id.feedbackTxtView);
        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        // Both views get the status bar height as their top margin. The casts require pageHeader
        // to sit in a RelativeLayout and the text view in a LinearLayout.
        View pageHeader = rootView.findViewById(R.id.pageHeader);
        ((RelativeLayout.LayoutParams) pageHeader.getLayoutParams()).topMargin = statusBarHeight;
        ((LinearLayout.LayoutParams) storeProperNameTxtView.getLayoutParams()).topMargin = statusBarHeight;
        storeProperNameTxtView.setText(storeName);
        return rootView;
    }
}
