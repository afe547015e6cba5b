/*
 * Shows one horoscope category at a time from a chart passed as JSON text: its ranked title, its
 * blurb and a list of transits, with arrows that step through the categories in a loop.
 * onCreateView parses the chart into categories once. populateUi then rebuilds the views for
 * categories[currentIndex], and the arrows change currentIndex and call populateUi again.
 * populateUi also fills transitJsons in the same order as the list rows, so a row tap can pass the
 * row index and the whole list to the interpretation fragment. Before that fragment opens, the
 * index is written back into the arguments, so a recreated view returns to the same category.
 */
package app.horoscope;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart2.AppUtils;
import app.model.HoroscopeCategory;
import app.model.HoroscopeTransit;
import app.model.ImageInfo;

import com.calranex.timepassages.R;

import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoroscopeDetailsFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;
    private TextView rankedTitle;
    private TextView blurbView;
    /**
     * Set in onCreate, which runs once per instance, so the usage count is added once even when
     * the view is rebuilt on return.
     */
    private boolean firstCreate; // Track if this is the first creation to add count

    private String callerId;//"Current" when showing the current chart
    /**
     * HoroscopeCategory items in presentation order, holding only categories that have transits.
     */
    private ArrayList categories;
    /**
     * Each transit's JSON text for the category shown, indexed like the adapter rows.
     */
    private ArrayList transitJsons;
    private int currentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstCreate= true;
    }

    private void onNextClicked(View v)
    {
        if(categories != null){
            // Wraps forward: with 3 categories, index 2 goes to 0.
            if(currentIndex >= categories.size()-1){
                currentIndex = 0;
            }
            else
                currentIndex++;

            populateUi();
        }
    }
    private void onPreviousClicked(View v)
    {
        if(categories != null){
            // Wraps backward: with 3 categories, index 0 goes to 2.
            if(currentIndex <= 0){
                currentIndex = categories.size()-1;
            }
            else
                currentIndex--;

            populateUi();
        }
    }

    /**
     * index picks the category shown first.
     */
    public static HoroscopeDetailsFragment newInstance(String callerId, String chartAsJson, int index, String barText)
    {
        HoroscopeDetailsFragment fragment = new HoroscopeDetailsFragment();

        Bundle args = new Bundle();
        args.putString("callerId", callerId);
        args.putString("chartAsJson", chartAsJson);
        args.putString("barText", barText);
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.horsocope_details, container, false);

        context = getActivity();

        Bundle args = getArguments();

        if (args == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();//pop self
            }catch (Exception e){};
        }
        else{
            try {
                callerId = args.getString("callerId");
                // A missing chart gives an empty string, which the JSONObject constructor rejects;
                // the catch below then logs it.
                String json = args.getString("chartAsJson", "");
                currentIndex = args.getInt("index");

                rankedTitle = view.findViewById(R.id.horoscopePersHeader);
                blurbView = view.findViewById(R.id.horoscopeBlurb);
                recyclerView = view.findViewById(R.id.horoscopeTransitList);

                JSONObject jsonObject = new JSONObject(json);

                categories = parseCategories(jsonObject);

                if(firstCreate){
                    firstCreate = false;
                    AppUtils.addUsageCount(5);
                }

                RelativeLayout arrowbar = view.findViewById(R.id.arrowbar);

                // The arrows appear only when there are two or more categories.
                if(categories!=null && categories.size()>1) {
                    arrowbar.setVisibility(View.VISIBLE);
                    ImageView next = view.findViewById(R.id.horoscopenext);
                    next.setOnClickListener(v -> onNextClicked(v));

                    ImageView previos = view.findViewById(R.id.horoscopeprevious);
                    previos.setOnClickListener(v -> onPreviousClicked(v));

                }else{
                    arrowbar.setVisibility(View.GONE);
                }

                populateUi();

            } catch (Exception e) {
                AppUtils.logError(context,"HoroscopeDetails","Exception building display", AppUtils.stackTraceToString(e), null);
            }
        }

        return view;
    }

    private void showDetailFragment(int index){
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction= fm.beginTransaction();

        // Any fragment tagged "dialog" is removed in its own committed transaction before the new
        // fragment is set up.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
            transaction.commit();
        }

        HoroscopeInterpretationFragment fragment = HoroscopeInterpretationFragment.newInstance();
        Bundle bundle = new Bundle();

        bundle.putString("callerId", callerId);
        bundle.putInt("index", index);
        bundle.putStringArrayList("jsonArrary", transitJsons);

        // Nothing opens when callerId is null. Otherwise "Current" picks "horsoscopeInterpCurrent"
        // and any other id picks "horsoscopeInterpsOther".
        String containerid = "";

        //the container tag depends on whether it is the current chart
        if(callerId != null) {
            if (callerId.equals("Current")) {
                containerid = "horsoscopeInterpCurrent";
            }
            else
                containerid = "horsoscopeInterpsOther";

            fragment.setArguments(bundle);
            fragment.setTargetFragment(this, 0);

            // Saves the shown category so that onCreateView reopens it after returning from the
            // interpretation view.
            if(getArguments() != null)
                getArguments().putInt("index", currentIndex);

            AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.horoscopedetailsContainer, containerid, fragment);
        }
    }

    private void populateUi()
    {
        try {
            // Any failure here, such as an index out of range or a missing key, is caught and
            // logged.
            HoroscopeCategory category = (HoroscopeCategory) categories.get(currentIndex);

            // The category is serialized and read back, so the fields used below are the ones its
            // toJson writes.
            JSONObject jsonObject = new JSONObject(category.toJson());

            rankedTitle.setText(jsonObject.getString("rankedDisplay").toUpperCase());
            blurbView.setText(jsonObject.getString("blurb"));

            JSONArray transits = jsonObject.getJSONArray("TransitsArray");

            ArrayList transitImageInfos = new ArrayList();
            // Rebuilt for each category in step with transitImageInfos, so position n in one list
            // matches position n in the other.
            transitJsons = new ArrayList();

            for(int index = 0; index<transits.length(); index++){
                ImageInfo info = new ImageInfo();

                String json = transits.getString(index);

                JSONObject object = new JSONObject(json);

                HoroscopeTransit transit = new HoroscopeTransit(requireContext(), object);

                info.description = transit.text;
                // Looks up a drawable by the transit's file name; getIdentifier returns 0 when no
                // such drawable exists.
                info.imageId = requireContext().getResources().getIdentifier(transit.fileName, "drawable", context.getPackageName());

                transitJsons.add(object.toString());

                transitImageInfos.add(info);
            }

            TransitAdapter adapter = new TransitAdapter();

            RecyclerView.LayoutManager lm = new LinearLayoutManager(context);

            recyclerView.setLayoutManager(lm);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setAdapter(adapter);

            // Row taps carry the adapter position, which showDetailFragment passes on as the index
            // into transitJsons.
            adapter.setOnItemClickListener(index -> showDetailFragment(index));

            adapter.setItems(transitImageInfos);
            OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        }catch (Exception e){
            AppUtils.logError(context,"HoroscopeDetails","Exception in resetUI", AppUtils.stackTraceToString(e), null);
        }

    }

    /**
     * Walks presentation_order and looks up each key under "categories", keeping only categories
     * whose hasTransits is set. On any JSON error the loop stops and the categories built so far
     * are returned, so the result may be shorter but is never null.
     */
    private ArrayList parseCategories(JSONObject chartJson)
    {
        ArrayList interps = new ArrayList();

        try
        {
            JSONObject categories = chartJson.getJSONObject("categories");

            JSONArray order = chartJson.getJSONArray("presentation_order");

            for(int index = 0 ; index < order.length(); index ++)
            {
                String key = order.getString(index);

                JSONObject categoryJson = categories.getJSONObject(key);

                HoroscopeCategory cat = new HoroscopeCategory(context, categoryJson, key);

                if(cat.hasTransits){
                    interps.add(cat);
                }
            }
        }catch (Exception e){
            AppUtils.logError(context, "HoroscopeDetails", "Exception sorting categories"," error:"+ AppUtils.stackTraceToString(e), null);
        }
        return interps;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
