/*
 * Shows a scrollable list of learn keys, each displayed as the text of its string resource, and
 * opens the definition page for a tapped entry. onCreateView parses the keys from a JSON array
 * string in the arguments, optionally sorts them, and hands them to WordAdapter. An over-scroll
 * listener records the bounce offset, so taps made while the list is bouncing are ignored. A tap
 * passes the whole list and the tapped position to LearnDefinitionFragment, which then pages
 * through the same list. The host must implement ResultListener and is told when the list
 * launches.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.ResultListener;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class LearnListFragment extends Fragment {

	/**
	 * Latest over-scroll offset reported by the bounce decorator; zero while the list is at rest.
	 */
	private float scrollOffset = 0;
	private ResultListener callbacks;
	/**
	 * Keys read from the arguments; stays null if parsing fails before the list is created.
	 */
	private ArrayList words;
	private Context context;
	Bundle args;
	private TextView titleView;

	private void onPageScrolled(IOverScrollDecor view, int position, float positionOffset){
		scrollOffset = positionOffset;
	}

	/**
	 * Ignores taps while the list is over-scrolled by more than 1 dp. The bundle set here replaces
	 * the one newInstance built, so the definition page receives the full key list and the tapped
	 * position. It also hides the activity's learnMask overlay.
	 */
	private void onItemClicked(boolean signDefinitions, AdapterView<?> parent, View view, int position, long id){
		if(Math.abs(scrollOffset) > AppUtils.dpToPixels(1)) return;
		Fragment f = LearnDefinitionFragment.newInstance("", "", false, 0);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("learnKey", words);
		bundle.putInt("index", position);
		bundle.putString("barText", "" );
		bundle.putBoolean("signDefinitions", signDefinitions );
		f.setArguments(bundle);
		AppUtils.startFragment(context,"learnDef",f);
		RelativeLayout overlay = requireActivity().findViewById(R.id.learnMask);
		overlay.setVisibility(View.GONE);
	}

	private void onBackClicked(View view) {
		if(getActivity() != null){
			requireActivity().getOnBackPressedDispatcher().onBackPressed();
		}
	}

	class WordAdapter extends ArrayAdapter {
		final ArrayList items;
		final Context context;
		final int layoutResourceId;

		WordAdapter(Context context, int layoutResourceId, ArrayList data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = data;
		}

		@Override
		public int getCount() {
			// A null list shows as empty instead of failing in the base adapter.
			if(items == null) return 0;
			else {
				return super.getCount();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, and inflates a new row only
			// otherwise.
			if (convertView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);
			}
			String item = (String) items.get(position);
			// Each item is a string resource name, and the row shows that resource's text rather
			// than the key.
			String word = getString(AppUtils.getStringResourceId(LearnListFragment.this.context,item));
			TextView v = convertView.findViewById(R.id.t);
			v.setText(word);
			return convertView;
		}
	}

	/**
	 * Only puts the description used as the title. The caller must also add "jsonArrary",
	 * "alphabetize" and "signDefinitions" for a list to show; missing booleans read as false.
	 */
	public static LearnListFragment newInstance(String description) {
		LearnListFragment fragment = new LearnListFragment();
		Bundle args = new Bundle();
		args.putString("description", description);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			callbacks = (ResultListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement onFragmentReturn");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		callbacks.onResult("subLearn", "Launching");
		View mContentView = inflater.inflate(R.layout.learn_fragment_list, container, false);
		requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.splash_background_color));
		int uiFlags = requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility();
		uiFlags = (uiFlags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); // Set bits
		requireActivity().getWindow().getDecorView().setSystemUiVisibility(uiFlags);
		boolean signDefinitions;
		args = getArguments();
		boolean alphabetize;
		if (args == null) {
			try {
				requireActivity().getSupportFragmentManager().popBackStackImmediate();
			} catch (Exception ignored) {
			}
		} else {
			alphabetize = args.getBoolean("alphabetize");
			signDefinitions = args.getBoolean("signDefinitions");
			// The key is spelled "jsonArrary" and must match the caller's spelling exactly.
			String jsonArray = args.getString("jsonArrary");
			context = getActivity();
			// Any parse failure is logged; the list keeps whatever was added before the failure,
			// or stays null.
			try {
				JSONArray jsonArrId = new JSONArray(jsonArray);
				words = new ArrayList();
				for (int index = 0; index < jsonArrId.length(); index++) {
					// Elements are stored as their string form, so numbers or nested objects
					// become text keys.
					words.add(index, jsonArrId.get(index).toString());
				}
				if (alphabetize){
					// Sorts ignoring case, so "b" and "B" sort together ahead of "c".
					words.sort(String.CASE_INSENSITIVE_ORDER);
				}
			} catch (Exception e) {
				AppUtils.logError(SharedData.getInstance().persistence.context, "SecondLevelLearn", "Exception building keys: ", AppUtils.stackTraceToString(e), null);
			}
			final ListView listView = mContentView.findViewById(R.id.listView1);
			WordAdapter wordAdapter;
			wordAdapter = new WordAdapter(context, R.layout.learn_list_item, words);
			listView.setAdapter(wordAdapter);
			OverScrollDecoratorHelper.setUpOverScroll(listView).setOverScrollUpdateListener(this::onPageScrolled);
			listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(signDefinitions, parent, view, position,id));
		}
		titleView = mContentView.findViewById(R.id.txtTitle);
		mContentView.findViewById(R.id.fab1).setOnClickListener(this::onBackClicked);
		int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mContentView.findViewById(R.id.layoutBlur).getLayoutParams();
		p.topMargin = statusBarHeight;
		p = (RelativeLayout.LayoutParams) mContentView.findViewById(R.id.layoutActionBarBG).getLayoutParams();
		p.topMargin = statusBarHeight;
		return mContentView;
	}

	@Override
	public void onResume() {
		// The title is the upper-cased description argument. A missing description throws on
		// toUpperCase; that exception is ignored and the title stays unchanged.
		super.onResume();
		if (getArguments() != null) {
			try {
				titleView.setText(args.getString("description").toUpperCase());
			} catch (Exception ignored) {
			}
		}
	}
}
