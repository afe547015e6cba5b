/*
 * Shows the definition page for one learn key out of a list, and lets the reader step through that
 * list with next and previous arrows that wrap around. onCreateView reads the key list, the start
 * index and the mode flags from the arguments, binds every view, then calls updateContent. Both
 * arrows also call updateContent after moving index. updateContent fills either the sign details
 * or a single word with its definition, finding each image and text by building a resource name
 * through AppUtils and looking it up by name. The host activity must implement ResultListener, is
 * told when the page launches, and handles the back button through its back-press dispatcher.
 */
package app.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.github.mmin18.widget.RealtimeBlurView;
import com.xw.repo.widget.BounceScrollView;

import app.chart2.AppUtils;
import app.chart2.ResultListener;

import java.util.ArrayList;
import java.util.Collections;

public class LearnDefinitionFragment extends Fragment {

	private TextView titleView;
	private RealtimeBlurView blurView;
	private TextView signDefinition;
	private TextView definitionText;
	private TextView wordText;
	/**
	 * Title for the top bar; on sign pages updateContent replaces it with the sign name for the
	 * current index, and onResume reapplies it.
	 */
	private String barText;
	/**
	 * Resource-name keys to page through, each read as a String; when signDefinitions is set their
	 * order must match the signs_list array, because both are indexed by index.
	 */
	private ArrayList learnKeys;
	private boolean signDefinitions;
	/**
	 * Read only from the "planetDefinitions" argument, which defaults to false; when set, non-sign
	 * pages also show a planet drawable.
	 */
	private boolean planetDefinitions;
	/**
	 * Position in learnKeys of the entry on screen; it stays within 0..size-1 because both arrows
	 * wrap.
	 */
	private int index;
	private Context context;
	private ImageView planetImage;
	private BounceScrollView scrollView;
	private ImageView signImage;
	private TextView signTitle;
	private ImageView singleSignImage;
	private LinearLayout twoSignsLayout;
	private ImageView leftSignImage;
	private ImageView rightSignImage;
	private TextView signWord;
	private ImageView leftSignIconAlt;
	private ImageView rightSignIconAlt;
	private TextView signWordAlt;
	private TextView signMeaning;
	private ImageView mainImage;
	private TextView mainCaption;
	private ImageView firstSignImage;
	private TextView firstSignName;
	private ImageView firstSignIcon;
	private TextView firstSignLabel;
	private TextView firstSignMeaning;
	private ImageView secondImage;
	private TextView secondName;
	private TextView secondNameLabel;
	private TextView secondMeaning;
	private TextView thirdCaption;
	private TextView headingText;
	private TextView thirdText;
	private ImageView fourthImage;
	private ImageView fourthIcon;
	private LinearLayout signLayout;
	private LinearLayout wordLayout;
	private ResultListener callbacks;

	/**
	 * Advances to the next key and wraps from the last to the first: with 3 keys, index 2 becomes
	 * 0. Does nothing when no key list was loaded.
	 */
	private void onNextClicked(View view){
		if (learnKeys != null) {
			if (index >= (learnKeys.size() - 1)) {
				index = 0;
			} else {
				index++;
			}
			updateContent();
		}
	}

	/**
	 * Steps back one key and wraps from the first to the last: with 3 keys, index 0 becomes 2.
	 */
	private void onPreviousClicked(View view){
		if (learnKeys != null) {
			if (index <= 0) {
				index = learnKeys.size() - 1;
			} else {
				index--;
			}
			updateContent();
		}
	}

	/**
	 * Hands the press to the activity's back-press dispatcher, so the host's back handling decides
	 * what is popped; skipped once the fragment has no activity.
	 */
	private void onBackClicked(View view) {
		if(getActivity() != null){
			requireActivity().getOnBackPressedDispatcher().onBackPressed();
		}
	}

	/**
	 * Builds arguments for showing a single key, wrapped in a one-item list so the next/previous
	 * arrows stay hidden. planetDefinitions is not put here and therefore reads as false.
	 */
	public static LearnDefinitionFragment newInstance(String barText, String learnKey, boolean signDefinitions, int index) {
		LearnDefinitionFragment fragment = new LearnDefinitionFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("learnKey", new ArrayList<>(Collections.singletonList(learnKey)));
		args.putString("barText", barText);
		args.putBoolean("signDefinitions" , signDefinitions);
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Redraws the page for learnKeys[index]. onCreateView must already have bound the views and
	 * set context.
	 */
	private void updateContent() {
		final int listIndex = R.array.signs_list;

		scrollView.fullScroll(33);

		// The key names a string resource; its text, upper-cased, is both the visible title and
		// the lookup key passed to every AppUtils sign helper below.
		String learnKey = (String) learnKeys.get(index);
		String title = requireContext().getResources().getString(AppUtils.getStringResourceId(context, learnKey)).toUpperCase();
		// The body text comes from a sibling resource named after the key plus "_def", so key
		// "mars" reads "mars_def"; two newlines are appended after it.
		String textDefKey = learnKey + "_def";
		StringBuilder textDef = new StringBuilder();
		textDef.append(requireContext().getResources().getString(AppUtils.getStringResourceId(context, textDefKey)));
		textDef.append("\n\n");
		if (signDefinitions) {
			// Sign names come from signs_list at the same index, so that array must line up with
			// learnKeys and hold at least index+1 items.
			barText = context.getResources().getStringArray(listIndex)[index];
			titleView.setText(barText.toUpperCase());
			headingText.setText(barText);
			signLayout.setVisibility(View.GONE);
			wordLayout.setVisibility(View.VISIBLE);
			String signImageId = AppUtils.getSignSymbolImageId(title);
			signImage.setImageResource(context.getResources().getIdentifier(signImageId, "drawable", context.getPackageName()));
			signTitle.setText(AppUtils.getSignSymbolName(title));
			ArrayList<String> drawablePlanetIds = AppUtils.getSignPlanetKeys(title);
			// Two planet keys fill the left/right image pair and both small icons. Any other count
			// uses only the first key and hides the right-hand icon, so the list must hold at
			// least one entry.
			if (drawablePlanetIds.size() == 2) {
				singleSignImage.setVisibility(View.GONE);
				twoSignsLayout.setVisibility(View.VISIBLE);
				leftSignImage.setImageResource(context.getResources().getIdentifier(drawablePlanetIds.get(0), "drawable", context.getPackageName()));
				rightSignImage.setImageResource(context.getResources().getIdentifier(drawablePlanetIds.get(1), "drawable", context.getPackageName()));
				rightSignIconAlt.setVisibility(View.VISIBLE);
				leftSignIconAlt.setImageResource(context.getResources().getIdentifier(drawablePlanetIds.get(0), "drawable", context.getPackageName()));
				rightSignIconAlt.setImageResource(context.getResources().getIdentifier(drawablePlanetIds.get(1), "drawable", context.getPackageName()));
			} else {
				singleSignImage.setVisibility(View.VISIBLE);
				twoSignsLayout.setVisibility(View.GONE);
				singleSignImage.setImageResource(context.getResources().getIdentifier(drawablePlanetIds.get(0), "drawable", context.getPackageName()));
				rightSignIconAlt.setVisibility(View.GONE);
				leftSignIconAlt.setImageResource(context.getResources().getIdentifier(drawablePlanetIds.get(0), "drawable", context.getPackageName()));
			}
			String rulerName = AppUtils.getSignRulerName(title);
			signWord.setText(rulerName);
			signWordAlt.setText(rulerName);
			// Each returned key names a string resource. Their texts are joined with a blank line
			// between them, so two keys give "A\n\nB" with no trailing separator.
			ArrayList<String> planetKeys = AppUtils.getRulerPlanetImageIds(rulerName);
			StringBuilder rulerBuilder = new StringBuilder();
			for (int i = 0; i < planetKeys.size(); i++) {
				String key = planetKeys.get(i);
				int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
				if (i > 0) {
					rulerBuilder.append("\n\n");
				}
				rulerBuilder.append(context.getResources().getString(resId));
			}
			signMeaning.setText(rulerBuilder.toString());
			String houseImageId = AppUtils.getSignHouseRuledImageId(title);
			mainImage.setImageResource(context.getResources().getIdentifier(houseImageId, "drawable", context.getPackageName()));
			mainCaption.setText(AppUtils.getSignHouseRuledName(title));
			String elementKey = AppUtils.getSignElementImageId(title);
			firstSignImage.setImageResource(context.getResources().getIdentifier(elementKey, "drawable", context.getPackageName()));
			firstSignIcon.setImageResource(context.getResources().getIdentifier(elementKey, "drawable", context.getPackageName()));
			String elementNameText = AppUtils.getSignElementName(title);
			firstSignName.setText(elementNameText);
			firstSignLabel.setText(elementNameText);
			// Element and mode names are mapped to string resource names and resolved at runtime;
			// getIdentifier returns 0 for an unknown name, and getString then throws
			// Resources.NotFoundException.
			String elementDef = AppUtils.getElementDefImageId(elementNameText);
			int elementDefResId = context.getResources().getIdentifier(elementDef, "string", context.getPackageName());
			firstSignMeaning.setText(context.getResources().getString(elementDefResId));
			String modeImageId = AppUtils.getSignModeImageId(title);
			secondImage.setImageResource(context.getResources().getIdentifier(modeImageId, "drawable", context.getPackageName()));
			String modeNameText = AppUtils.getSignModeName(title);
			secondName.setText(modeNameText);
			secondNameLabel.setText(modeNameText);
			String modeDef = AppUtils.getModeImageId(modeNameText);
			int modeDefResId = context.getResources().getIdentifier(modeDef, "string", context.getPackageName());
			secondMeaning.setText(context.getResources().getString(modeDefResId));
			thirdCaption.setText(AppUtils.getSignKeyword(title));
			thirdText.setText(AppUtils.getSignDuration(title));
			String symbolImageId = AppUtils.getSignKey(title);
			fourthImage.setImageResource(context.getResources().getIdentifier(symbolImageId, "drawable", context.getPackageName()));
			fourthIcon.setImageResource(context.getResources().getIdentifier(symbolImageId, "drawable", context.getPackageName()));
			signDefinition.setText(textDef);
		} else {
			// Non-sign pages show only the title word and its definition text.
			signLayout.setVisibility(View.VISIBLE);
			wordLayout.setVisibility(View.GONE);
			wordText.setText(title);
			definitionText.setText(textDef);
			// The planet drawable is named by AppUtils.getPlanetApiName for the key and is shown
			// only when planetDefinitions was set.
			if (planetDefinitions) {
				planetImage.setVisibility(View.VISIBLE);
				String planetImageId = AppUtils.getPlanetApiName(learnKey);
				planetImage.setImageResource(context.getResources().getIdentifier(planetImageId, "drawable", context.getPackageName()));
			} else {
				planetImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The host activity must implement ResultListener; otherwise attaching fails with a
	 * ClassCastException that names the context.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			callbacks = (ResultListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement onFragmentReturn");
		}
	}

	/**
	 * Inflates the page and tells the host it is launching. It adds the fullscreen and stable
	 * layout flags to the current ones, so content draws under the status bar.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		callbacks.onResult("learnDef", "Launching");
		View mContentView = inflater.inflate(R.layout.learn_fragment_definition, container, false);
		context = getActivity();
		Window window = requireActivity().getWindow();
		window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.splash_background_color));
		View decorView = requireActivity().getWindow().getDecorView();
		int flags = decorView.getWindowSystemUiVisibility();
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		decorView.setSystemUiVisibility(flags);
		Bundle args = getArguments();
		// Without arguments the fragment pops itself off the back stack and ignores any failure;
		// no views are bound or filled.
		if (args == null) {
			try {
				requireActivity().getSupportFragmentManager().popBackStackImmediate();
			} catch (Exception ignored) {
			}
		} else {
			barText = args.getString("barText");
			learnKeys = args.getStringArrayList("learnKey");
			signDefinitions = args.getBoolean("signDefinitions", false);
			planetDefinitions = args.getBoolean("planetDefinitions", false);
			index = args.getInt("index", 0);
			titleView = mContentView.findViewById(R.id.txtTitle);
			blurView = mContentView.findViewById(R.id.blurView);
			signLayout = mContentView.findViewById(R.id.layoutSymbols);
			wordLayout = mContentView.findViewById(R.id.categoryWordDisplayNode);
			signDefinition = mContentView.findViewById(R.id.txtHeading1);
			definitionText = mContentView.findViewById(R.id.txtDefinition);
			wordText = mContentView.findViewById(R.id.txtWordText);
			planetImage = mContentView.findViewById(R.id.imgPlanet);
			scrollView = mContentView.findViewById(R.id.bounceScrollView);
			signImage = mContentView.findViewById(R.id.symbolImage);
			signTitle = mContentView.findViewById(R.id.txtSymbolTitle);
			singleSignImage = mContentView.findViewById(R.id.signImage1);
			twoSignsLayout = mContentView.findViewById(R.id.twoSignsHouseImages);
			leftSignImage = mContentView.findViewById(R.id.Sign0House);
			rightSignImage = mContentView.findViewById(R.id.Sign1House);
			signWord = mContentView.findViewById(R.id.labelCaption);
			leftSignIconAlt = mContentView.findViewById(R.id.Sign0);
			rightSignIconAlt = mContentView.findViewById(R.id.Sign1);
			signWordAlt = mContentView.findViewById(R.id.labelPlaneteType);
			signMeaning = mContentView.findViewById(R.id.textPlaneteMeaning);
			mainImage = mContentView.findViewById(R.id.imgMain);
			mainCaption = mContentView.findViewById(R.id.txtMainCaption);
			firstSignImage = mContentView.findViewById(R.id.imgFirstSign);
			firstSignName = mContentView.findViewById(R.id.txtFirstSignName);
			firstSignIcon = mContentView.findViewById(R.id.imgFirstWrapped);
			firstSignLabel = mContentView.findViewById(R.id.txtFirstSignLabel);
			firstSignMeaning = mContentView.findViewById(R.id.txtFirstDef);
			secondImage = mContentView.findViewById(R.id.imgSecond);
			secondName = mContentView.findViewById(R.id.txtSecondName);
			secondNameLabel = mContentView.findViewById(R.id.txtSecondLabel);
			secondMeaning = mContentView.findViewById(R.id.txtSecondDef);
			thirdCaption = mContentView.findViewById(R.id.txtMainCaption3);
			headingText = mContentView.findViewById(R.id.txtWordHdr);
			thirdText = mContentView.findViewById(R.id.txtWordCat);
			fourthImage = mContentView.findViewById(R.id.imgSecond4);
			fourthIcon = mContentView.findViewById(R.id.imgSecond4a);
			// Fills the page only after every view above is bound, since updateContent writes to
			// all of them.
			updateContent();
		}
		RelativeLayout navigation = mContentView.findViewById(R.id.layoutScrollNav);
		// The arrows appear only when there is more than one key to move between.
		if ((learnKeys != null) && (learnKeys.size() > 1)) {
			navigation.setVisibility(View.VISIBLE);
			ImageView down = mContentView.findViewById(R.id.imgDown);
			ImageView up = mContentView.findViewById(R.id.imgUp);
			down.setOnClickListener(this::onNextClicked);
			up.setOnClickListener(this::onPreviousClicked);
		} else {
			navigation.setVisibility(View.GONE);
		}
		mContentView.findViewById(R.id.fab1).setOnClickListener(this::onBackClicked);
		// Pushes the blur bar, the sign layout and the fourth image down by the status-bar height,
		// to make up for content drawing under the status bar.
		int statusBarHeight = AppUtils.getStatusBarHeight(this.requireActivity());
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mContentView.findViewById(R.id.layoutBlur).getLayoutParams();
		layoutParams.topMargin = statusBarHeight;
		layoutParams = (RelativeLayout.LayoutParams) signLayout.getLayoutParams();
		layoutParams.topMargin = statusBarHeight;
		LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) fourthImage.getLayoutParams();
		imageParams.topMargin = statusBarHeight;
		return mContentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		blurView.setBlurRadius(0);
	}

	/**
	 * Restores the top-bar title from barText on every resume; after paging through signs, that is
	 * the last sign name shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		titleView.setText(barText.toUpperCase());
	}
}
