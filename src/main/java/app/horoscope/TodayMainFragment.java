package app.horoscope;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;

import com.calranex.timepassages.R;

/**
 * Hosts a single child fragment in main_frame_content_horoscope and hands its own arguments on to
 * it.
 */
public class TodayMainFragment extends Fragment
{
	private final String tag="TodayMainFragment";
	
	/**
	 * Both parameters are stored in the bundle; onViewCreated reads "chartId" and "callerId"
	 * from whatever arguments this fragment holds at that point.
	 */
	public static TodayMainFragment newInstance(@Nullable String callerId, @Nullable String chartId)
	{
		TodayMainFragment f=new TodayMainFragment();
		
		Bundle bundle=new Bundle();
		bundle.putString("callerId",callerId);
		bundle.putString("chartId",chartId);
		
		f.setArguments(bundle);
		
		return f;
	}
	
	/**
	 * Returns true only when the child back stack holds more than one entry and
	 * popBackStackImmediate() runs without throwing; any exception gives false.
	 */
	public boolean popChildFragment()
	{
		try
		{
			if(getChildFragmentManager().getBackStackEntryCount()>1)
			{
				getChildFragmentManager().popBackStackImmediate();
				return true;
			}
		}
		catch(Exception ex)
		{}
		
		return false;
	}
	
	public boolean popAllChildFragments()
	{
		try
		{
			// size is read once, so popBackStackImmediate() runs exactly size-1 times (4 gives 3
			// calls); an exception partway returns false even though some calls already ran.
			int size=getChildFragmentManager().getBackStackEntryCount();
			
			if(size>1)
			{
				while(size>1)
				{
					getChildFragmentManager().popBackStackImmediate();
					size--;
				}
				
				return true;
			}
		}
		catch(Exception ex)
		{}
		
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		View view=inflater.inflate(R.layout.fragment_horoscope_todo,container,false);
		
		return view;
	}
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		//setup container fragment
		
		Bundle arguments=getArguments();
		
		if(arguments!=null)
		{
			//get input from args
			
			final String chartId=arguments.getString("chartId");
			
			final String callerId=arguments.getString("callerId");
			
			Fragment f=HoroscopeFragment.newInstance(callerId,chartId);
			
			// The child gets this fragment's arguments in place of the bundle its newInstance
			// built.
			f.setArguments(getArguments());
			if(getChildFragmentManager().findFragmentById(R.id.main_frame_content_horoscope)==null)
				AppUtils.startFragmentInContainer(getChildFragmentManager(),R.id.main_frame_content_horoscope,"todo",f);
		}
	}
}
