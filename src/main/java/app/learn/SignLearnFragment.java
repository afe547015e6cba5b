/*
 * Shows twelve fixed sign slots, sign0 through sign11. Each slot gets a drawable, the label at the
 * same index of R.array.signs_list, and a handler that calls openSign with that index. JSON keys
 * from "jsonArrary" are parsed into keys and passed whole, with the tapped index, to
 * LearnDefinitionFragment, so slot i, label i and key i line up only by position. The host must
 * implement ResultListener and is notified on creation. Missing arguments pop the back stack.
 */
package app.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.ResultListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class SignLearnFragment extends Fragment {
    private ResultListener listener;
    /**
     * Source tag used when logging key-parsing errors.
     */
    private final String tag = "LearnSigns";
    /**
     * Set in onCreateView; openSign reads resources through it.
     */
    private Context context;
    /**
     * Stays null if parsing fails; openSign then passes a null list.
     */
    private ArrayList keys;
    private TextView title;
    /**
     * Read once in onCreateView, which runs before onResume, so onResume can set the title without
     * a lookup.
     */
    private String signsTitle;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            this.listener = (ResultListener) context;
        }catch (ClassCastException castException){throw new ClassCastException(context + " must " +
                "implement onFragmentReturn");}
    }

    public static SignLearnFragment newInstance() {return new SignLearnFragment();}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_list_fragment, container, false);
        // Notifies the host with "learnDef", unlike the planet screen's "subLearn".
        listener.onResult("learnDef", "Launching");
        context = getActivity();
        signsTitle = requireContext().getResources().getString(R.string.Signs);
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor
                (requireContext(), R.color.statusbarColor));
        // The layout flags are ORed onto the existing ones so content draws under the status bar;
        // the margins set below offset it.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Bundle args = this.getArguments();

        if (args == null) {
            // After the pop, the method still sets up the header and returns the view.
            requireActivity().getSupportFragmentManager().popBackStackImmediate();
        }
        else {
            // Load the keys to know which sign definitions are available
            String keysJson = args.getString("jsonArrary");

            try {
                JSONArray keyArray = new JSONArray(keysJson);
                keys = new ArrayList();

                for (int i = 0; i < keyArray.length(); ++i) {
                    // add(i, …) appends in JSON order, because i equals the list's size.
                    keys.add(i, keyArray.get(i).toString());
                }
            }
            catch (Exception ex) {
                AppUtils.logError(SharedData.getInstance().persistence.context, tag, "Exception building keys: ", AppUtils.stackTraceToString(ex), null);
            }

            // signs_list needs at least twelve entries; indices 0 to 11 are read below, and a
            // shorter array throws ArrayIndexOutOfBoundsException.
            String[] signList = context.getResources().getStringArray(R.array.signs_list);
            RelativeLayout item;
            TextView tv;
            ImageView iv;

            // Every slot follows this pattern: the slot view, its item_image and item_text
            // children, and a drawable whose name repeats the index. For example, sign3 gets
            // sign33px, signList[3] and onSign3Clicked, which calls openSign(3).
            item = view.findViewById(R.id.sign0);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign00px));
            tv.setText(signList[0]);
            item.setOnClickListener(this::onSign0Clicked);

            item = view.findViewById(R.id.sign1);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign11px));
            tv.setText(signList[1]);
            item.setOnClickListener(this::onSign1Clicked);

            item = view.findViewById(R.id.sign2);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign22px));
            tv.setText(signList[2]);
            item.setOnClickListener(this::onSign2Clicked);

            item = view.findViewById(R.id.sign3);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign33px));
            tv.setText(signList[3]);
            item.setOnClickListener(this::onSign3Clicked);

            item = view.findViewById(R.id.sign4);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign44px));
            tv.setText(signList[4]);
            item.setOnClickListener(this::onSign4Clicked);

            item = view.findViewById(R.id.sign5);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign55px));
            tv.setText(signList[5]);
            item.setOnClickListener(this::onSign5Clicked);

            // Slots 6 to 11 keep the same index-to-drawable pairing as the first six.
            item = view.findViewById(R.id.sign6);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign66px));
            tv.setText(signList[6]);
            item.setOnClickListener(this::onSign6Clicked);

            item = view.findViewById(R.id.sign7);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign77px));
            tv.setText(signList[7]);
            item.setOnClickListener(this::onSign7Clicked);

            item = view.findViewById(R.id.sign8);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign88px));
            tv.setText(signList[8]);
            item.setOnClickListener(this::onSign8Clicked);

            item = view.findViewById(R.id.sign9);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign99px));
            tv.setText(signList[9]);
            item.setOnClickListener(this::onSign9Clicked);

            // Two-digit indices repeat the whole number too, as in sign1010px and sign1111px.
            item = view.findViewById(R.id.sign10);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign1010px));
            tv.setText(signList[10]);
            item.setOnClickListener(this::onSign10Clicked);

            item = view.findViewById(R.id.sign11);
            iv = item.findViewById(R.id.item_image);
            tv = item.findViewById(R.id.item_text);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sign1111px));
            tv.setText(signList[11]);
            item.setOnClickListener(this::onSign11Clicked);
        }

        // Looked up outside the argument check, so onResume can set it even after a pop.
        title = (TextView) view.findViewById(R.id.titleText);
        view.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        // Both headers drop by the status bar height. titleBar sits in a LinearLayoutCompat, so
        // its params need that cast; any other parent would throw ClassCastException.
        int topMargin = AppUtils.getStatusBarHeight(requireActivity());
        ((RelativeLayout.LayoutParams) view.findViewById(R.id
                        .descTextHeader).getLayoutParams()).topMargin = topMargin;
        ((LinearLayoutCompat.LayoutParams) view.findViewById(R.id.titleBar).getLayoutParams()).topMargin = topMargin;

        return view;
    }

    private void onBackClicked(View view) {
        // Skips the back press once detached, since requireActivity would throw.
        if (getActivity() != null) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * One method per slot gives each slot a matching click reference; each only forwards its fixed
     * index.
     */
    private void onSign0Clicked(View view) {
        openSign(0);
    }

    private void onSign1Clicked(View view) {
        openSign(1);
    }

    private void onSign2Clicked(View view) {
        openSign(2);
    }

    private void onSign3Clicked(View view) {
        openSign(3);
    }

    private void onSign4Clicked(View view) {
        openSign(4);
    }

    private void onSign5Clicked(View view) {
        openSign(5);
    }

    private void onSign6Clicked(View view) {
        openSign(6);
    }

    private void onSign7Clicked(View view) {
        openSign(7);
    }

    private void onSign8Clicked(View view) {
        openSign(8);
    }

    private void onSign9Clicked(View view) {
        openSign(9);
    }

    private void onSign10Clicked(View view) {
        openSign(10);
    }

    private void onSign11Clicked(View view) {
        openSign(11);
    }

    /**
     * Re-reads signs_list and uses the index for both the label and keys. Example: index 4 sends
     * signList[4] as title and barText, index 4, and the full key list. The learn mask is hidden
     * before the definition opens.
     */
    private void openSign(int index) {
        String[] signList = context.getResources().getStringArray(R.array.signs_list);
        Fragment map;
        ((RelativeLayout) requireActivity().findViewById(R.id.learnMask)).setVisibility(View.GONE);
        map = LearnDefinitionFragment.newInstance(signList[index], "", true, 0);
        Bundle args = new Bundle();
        args.putStringArrayList("learnKey", keys);
        args.putInt("index", index);
        args.putString("barText", signList[index]);
        args.putBoolean("signDefinitions", true);
        map.setArguments(args);
        AppUtils.startFragment(context, "learnDef", map);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is restored after returning from a definition;
        // uppercasing uses the default locale.
        title.setText(signsTitle.toUpperCase());
    }
}
