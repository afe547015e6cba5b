/*
 * Lists the categories of the yesterday section of the horoscope chart linked to the chosen natal
 * chart. onViewCreated reads chartId and callerId and loads the natal chart, then loadHoroscope
 * keeps only the "yesterday" object. setupUi builds a TransitAdapter from the categories parsed
 * from that object, and a tapped row opens HoroscopeDetailsFragment through openCategory. Fields
 * set early in this chain are read by later steps, and a lookup or JSON failure is logged and ends
 * with a back-stack pop.
 */
package app.horoscope;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.model.HoroscopeCategory;
import app.model.ChartStructure;
import app.model.ImageInfo;

import com.calranex.timepassages.R;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class YesterdayHoroscope extends Fragment
{
	private ChartsDBHelper repository;
	private ChartStructure chart;
	private String chartId, callerId;
	private String title;
	private RecyclerView recyclerView;
	/**
	 * Once loaded, this is the "yesterday" sub-object rather than the whole chart JSON, and
	 * openCategory serialises it for the details screen.
	 */
	private JSONObject horoscopeJson;
	private ChartStructure horoscopeChart;
	/**
	 * Filled by parseCategories with transit-bearing categories only, so its indices match the
	 * adapter rows built from it in setupUi.
	 */
	private ArrayList<HoroscopeCategory> categories;
	
	public static YesterdayHoroscope newInstance(@Nullable String callerId, @Nullable String chartId)
	{
		YesterdayHoroscope f=new YesterdayHoroscope();
		Bundle bundle=new Bundle();
		// putting data,
		bundle.putString("callerId",callerId);
		bundle.putString("chartId",chartId);
		
		f.setArguments(bundle);
		
		return f;
	}
	
	/**
	 * The toast is always shown; the back stack is popped only when isExitNeeded, and any
	 * failure there is ignored.
	 */
	private void showMessage(@NonNull String message, final boolean isExitNeeded)
	{
		AppUtils.showToast(message);
		
		if(isExitNeeded)
		{
			try
			{
				// navigate back
				Objects.requireNonNull(requireActivity()).getSupportFragmentManager().popBackStackImmediate();
			}
			
			catch(Exception x)
			{
			}
		}
	}
	
	private void setupUi()
	{
		categories=new ArrayList<>();
		// parseCategories never returns null. After an exception it returns whatever was collected
		// so far, possibly nothing, so the loop below still runs.
		categories=parseCategories(horoscopeJson);
		
		ArrayList<ImageInfo> headings=new ArrayList<>();
		
		try
		{
			for(int i=0;i<categories.size();i++)
			{
				ImageInfo arrow=new ImageInfo();
				arrow.description=categories.get(i).rankedDisplay;
				
				// The category's fileName is resolved as a drawable in this package. getIdentifier
				// returns 0 when nothing matches, and that 0 becomes imageId.
				int resId=requireContext().getResources().getIdentifier(categories.get(i).fileName,"drawable",requireContext().getPackageName());
				arrow.imageId=resId;
				
				headings.add(arrow);
			}
			
			// create an adapter
			TransitAdapter transitAdapter=new TransitAdapter();
			
			LinearLayoutManager layoutManager=new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemViewCacheSize(20);
			recyclerView.setAdapter(transitAdapter);
			
			// Click handling is wired before setItems. Each click delivers a row position that
			// openCategory treats as an index into categories.
			transitAdapter.setOnItemClickListener(this::openCategory);
			
			transitAdapter.setItems(headings);
			
			OverScrollDecoratorHelper.setUpOverScroll(recyclerView,0);
		}
		
		catch(Exception ex)
		{
			AppUtils.logError(getContext(),"YesterdayHoroscope","setUI","Exception: "+AppUtils.stackTraceToString(ex),null);
		}
	}
	
	private void loadHoroscope()
	{
		try
		{
			title=requireContext().getResources().getString(R.string.horoscope_yesterday_title);
			
			horoscopeChart=repository.getHoroscopeForNatal(chart);
			
			if(horoscopeChart!=null)
			{
				// Parses the stored chart text and keeps its "yesterday" object. If either step
				// throws, the catch at the end logs the error and pops back.
				horoscopeJson=new JSONObject(horoscopeChart.json);
				horoscopeJson=horoscopeJson.getJSONObject("yesterday");
				
				setupUi();
			}
			
			else
			{
				// With no horoscope chart for this natal chart, the error is logged and
				// popBackStack schedules the pop instead of running it immediately.
				AppUtils.logError(getContext(),"YesterdayHoroscope","Horoscope chart not found:Yesterday","For natal chart:"+chartId,null);
				
				try
				{
					// navigate back
					Objects.requireNonNull(requireActivity()).getSupportFragmentManager().popBackStack();
				}
				
				catch(Exception x)
				{
				}
			}
		}
		
		catch(Exception ex)
		{
			AppUtils.logError(getContext(),"YesterdayHoroscope","Exception Parsing today json",AppUtils.stackTraceToString(ex),null);
			
			try
			{
				// navigate back
				Objects.requireNonNull(requireActivity()).getSupportFragmentManager().popBackStack();
			}
			
			catch(Exception x)
			{
			}
		}
	}
	
	/**
	 * Walks presentation_order in order, fetching each named entry from the categories object and
	 * keeping it only when hasTransits is set. For ["x","y"] where only y has transits, the list
	 * is [y].
	 */
	private ArrayList<HoroscopeCategory> parseCategories(JSONObject horoscopeJson)
	{
		ArrayList<HoroscopeCategory> categoryList=new ArrayList<>();
		JSONObject categoryJson;
		
		try
		{
			// get categories root
			JSONObject categories=horoscopeJson.getJSONObject("categories");
			// get presention category sort order
			JSONArray sortOrder=horoscopeJson.getJSONArray("presentation_order");
			int size=sortOrder.length();
			
			String key;
			
			for(int i=0;i<size;i++)
			{
				// get key
				key=sortOrder.getString(i);
				// get json category
				categoryJson=categories.getJSONObject(key);
				// create category object
				HoroscopeCategory categoryItem=new HoroscopeCategory(getContext(),categoryJson,key);
				
				if(categoryItem.hasTransits)
					categoryList.add(categoryItem);
			}
		}
		
		catch(Exception ex)
		{
			
			// A missing key or bad entry stops the loop. The chart info is deleted and a toast
			// appears, but showMessage receives false, so the fragment stays open.
			AppUtils.logError(requireContext(),"YesterdayHoroscope","Exception sorting categories"," error:"+AppUtils.stackTraceToString(ex),null);
			AppUtils.deleteAllChartInfo(requireContext(),horoscopeChart,true);
			
			showMessage(requireContext().getResources().getString(R.string.horoscope_dataunavailable_report_error),false);
		}
		
		return categoryList;
	}
	
	/**
	 * pos refers to the filtered categories list. The same value reaches HoroscopeDetailsFragment
	 * with the yesterday JSON string and a title built from planet_interp plus title.
	 */
	public void openCategory(int pos)
	{
		// check category has atleastone transit available
		if(categories.get(pos).hasTransits)
		{
			// hide progressbar
			RelativeLayout r=requireActivity().findViewById(R.id.importProgressLayout);
			r.setVisibility(View.GONE);
			
			Fragment f=HoroscopeDetailsFragment.newInstance(callerId,horoscopeJson.toString(),pos,requireContext().getResources().getString(R.string.planet_interp)+title);
			// Uses the manager that hosts this fragment. Under YesterdayMainFragment that is its
			// child manager, so the details fill the same main_frame_content_horoscope container.
			AppUtils.startFragmentInContainer(getParentFragmentManager(),R.id.main_frame_content_horoscope,"GenericPlanetInterpCurrent",f);
		}
		
		else
			AppUtils.showToast(requireContext().getResources().getString(R.string.horoscope_no_planets_found));
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_horoscope_yesterday,container,false);
	}
	
	/**
	 * Copies callerId and the loaded chart's chartId into the arguments, so later onViewCreated
	 * calls on this instance see the same values. If there are no arguments, nothing is written.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		try
		{
			Bundle bundle=getArguments();
			
			if(bundle!=null)
			{
				if(callerId!=null)
					bundle.putString("callerId",callerId);
				
				if(chart!=null)
					bundle.putString("chartId",chart.chartId);
			}
		}
		
		catch(Exception x)
		{
		
		}
	}
	
	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view,savedInstanceState);
		
		FragmentActivity activity=getActivity();
		
		// chartId stays empty unless arguments supply it. getGeneralChart below is still called
		// when the arguments are missing, right after the pop.
		chartId="";
		
		if(activity!=null)
			repository=ChartsDBHelper.getInstance(activity);
		
		Bundle bundle=getArguments();
		
		if(bundle!=null)
		{
			callerId=bundle.getString("callerId");
			
			chartId=bundle.getString("chartId");
		}
		
		else
		{
			try
			{
				// go back
				requireActivity().getSupportFragmentManager().popBackStackImmediate();
			}
			
			catch(Exception x)
			{
			}
		}
		
		chart=repository.getGeneralChart(chartId);
		
		// The recycler view is looked up only when the natal chart was found, and before
		// loadHoroscope, because setupUi configures it.
		if(chart!=null)
		{
			recyclerView=view.findViewById(R.id.tomorrow_recycleview);
			
			loadHoroscope();
		}
		
		else
		{
			try
			{
				// go back
				Objects.requireNonNull(requireActivity()).getSupportFragmentManager().popBackStack();
			}
			
			catch(Exception x)
			{
			}
		}
	}
}
