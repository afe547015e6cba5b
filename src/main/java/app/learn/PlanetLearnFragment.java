/*
 * Lists planetary bodies full-screen from a JSON array of keys passed under "jsonArrary". onAttach
 * requires the host to be a ResultListener, which onCreateView notifies. Each key becomes a row
 * whose name is a string resource found by the key and whose icon is a drawable named by
 * AppUtils.getPlanetApiName. A tap is ignored while the overscroll offset exceeds 1dp; otherwise
 * LearnDefinitionFragment starts with the whole key list and the tapped index, and the learn mask
 * is hidden. Missing arguments pop the back stack instead.
 */
package app.learn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.ResultListener;
import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollUpdateListener;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class PlanetLearnFragment extends Fragment {
    private ResultListener listener;
    /**
     * Holds the last overscroll offset. onScrollChanged writes it and onPlanetClicked reads it to
     * tell taps from drags.
     */
    private float scrollOffset = 0;
    /**
     * Set from getActivity only when arguments exist; the adapter and startFragment use it.
     */
    private Context context;
    /**
     * Holds keys in JSON order. It stays null if the JSON parse fails before the list is created.
     */
    private ArrayList keys;
    private TextView title;

    Bundle args;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            // A host that is not a ResultListener gets a ClassCastException naming the context.
            this.listener = (ResultListener) context;
        }catch (ClassCastException castException){throw new ClassCastException(context + " must " +
                "implement onFragmentReturn");}
    }

    public static PlanetLearnFragment newInstance(){return new PlanetLearnFragment();}

    private void onScrollChanged(IOverScrollDecor view, final int i, final float offset) {
        scrollOffset = offset;
    }

    private void onPlanetClicked(final AdapterView<?> adapterView, final View view, final int position,
                                 final long id) {
        // Ignore taps while the list is being scrolled
        if (Math.abs(scrollOffset) > AppUtils.dpToPixels(1))
            return;

        Fragment map;
        // barText is empty and planetDefinitions is true here, whereas the sign path passes the
        // sign name and signDefinitions.
        map = LearnDefinitionFragment.newInstance("", "", false, 0);
        Bundle args = new Bundle();
        // Adapter rows map one to one onto keys, so the row position is the key index passed on.
        args.putStringArrayList("learnKey", keys);
        args.putInt("index", position);
        args.putString("barText", "");
        args.putBoolean("planetDefinitions", true);
        map.setArguments(args);
        // Opened under the tag "learnDef".
        AppUtils.startFragment(context, "learnDef", map);
        ((RelativeLayout) requireActivity().findViewById(R.id.learnMask)).setVisibility(View.GONE);
    }

    private void onBackClicked(final View view) {
        // The guard skips the back press when the fragment is detached, since requireActivity
        // would throw.
        if (getActivity() != null) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup,
                             final Bundle bundle) {
        // Notifies the host with "subLearn", the same tag LearnMoreSheet uses to start this
        // fragment.
        listener.onResult("subLearn", "Launching");
        final View rootView = layoutInflater.inflate(R.layout.planet_learn_fragment, viewGroup, false);
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor
                (requireContext(), R.color.statusbarColor));
        // The new flags are ORed onto the current visibility so existing flags survive; content
        // then draws under the status bar, which the top margins below offset.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        args = this.getArguments();

        if (args == null) {
            try {
                // A failed pop is swallowed, and the header setup below still runs on the returned
                // view.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ex1) { }
        }
        else {
            // Load the keys to know which planet definitions are available
            context = getActivity();
            final String keysJson = args.getString("jsonArrary");

            try {
                final JSONArray keyArray = new JSONArray(keysJson);
                keys = new ArrayList();

                for (int i = 0; i < keyArray.length(); ++i) {
                    // add(i, …) appends, because i always equals the list's current size.
                    keys.add(i, keyArray.get(i).toString());
                }
            }
            catch (Exception ex) {
                // Logs through the shared persistence context rather than this fragment's context.
                AppUtils.logError(SharedData.getInstance().persistence.context, "LearnPlanetary", "Exception building keys: ", AppUtils.stackTraceToString(ex), null);
            }

            ListView listView = rootView.findViewById(R.id.planet_list);
            // keys may be null here; the adapter's getCount then reports no rows.
            listView.setAdapter(new PlanetKeyAdapter(context, R.layout.planet_list_item, keys));
            // The overscroll decorator reports bounce offsets, which the listener copies into
            // scrollOffset.
            final IOverScrollDecor onScrolChangedListener = OverScrollDecoratorHelper.setUpOverScroll(listView);
            onScrolChangedListener.setOverScrollUpdateListener(new IOverScrollUpdateListener() {
                @Override
                public void onOverScrollUpdate(final IOverScrollDecor chartView, final int state,
                                            final float offset) {
                    PlanetLearnFragment.this.onScrollChanged(chartView, state, offset);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> adapterView, final View view, final
                int position, final long id) {
                    onPlanetClicked(adapterView, view, position, id);
                }
            });
        }

        // title is looked up on both paths; onResume fills it.
        title = rootView.findViewById(R.id.titleText);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                onBackClicked(view);
            }
        });
        // Both headers are pushed down by the status bar height because the layout flags above let
        // content draw under it.
        final int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        ((RelativeLayout.LayoutParams)rootView.findViewById(R.id.descTextHeader).getLayoutParams()).topMargin = statusBarHeight;
        ((RelativeLayout.LayoutParams)rootView.findViewById(R.id.contentHeader).getLayoutParams()).topMargin = statusBarHeight;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when arguments exist. Exceptions, such as requireActivity on a
        // detached fragment, are swallowed.
        if (getArguments() != null) {
            try {
                title.setText(requireActivity().getResources().getString(R.string.PlanetaryBodies).toUpperCase());
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Row adapter over the key list; the row position equals the key index.
     */
    class PlanetKeyAdapter extends ArrayAdapter {
        final Context context;
        final int layoutResId;
        final ArrayList keys;

        public PlanetKeyAdapter(final Context context, final int layoutResId,
                                final ArrayList list) {
            super(context, layoutResId, list);
            this.layoutResId = layoutResId;
            this.context = context;
            this.keys = list;
        }

        @Override
        public int getCount() { return keys == null ? 0 : super.getCount(); }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled rows are reused, and new ones are inflated only when none is given. The
            // context must be an Activity for the cast.
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
            }

            final String planetKey = (String)keys.get(position);
            final Context fragmentContext = PlanetLearnFragment.this.context;
            // Uses the fragment's context field and Fragment.getString to resolve the key's
            // display name.
            final String name = getString(AppUtils.getStringResourceId(fragmentContext, planetKey));
            ((TextView) convertView.findViewById(R.id.textListEntry)).setText(name);
            ((ImageView) convertView.findViewById(R.id.image)).setImageResource(fragmentContext.getResources().getIdentifier(AppUtils.getPlanetApiName(planetKey), "drawable", fragmentContext.getPackageName()));
            return convertView;
        }
    }
}
