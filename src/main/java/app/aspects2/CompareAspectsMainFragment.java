/*
 * Hosts the aspect comparison list as a child fragment and lets the activity step back inside it.
 * onViewCreated forwards its five arguments to CompareAspectsFragment.newInstance and adds that
 * fragment to the child container. Interpretation screens opened from the list go into the same
 * child container, which lets handleBackPress pop them.
 */
package app.aspects2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;

import com.calranex.timepassages.R;

public class CompareAspectsMainFragment extends Fragment {
    private final String logTag = "CompareAspectsMainFragment";

    /**
     * The five values are stored under the keys onViewCreated forwards to the child. scrollIndex
     * is unboxed by putInt, so it must not be null.
     */
    public static CompareAspectsMainFragment newInstance(String callerId, String chartId, String natalId1, String natalId2, Integer scrollIndex) {
        CompareAspectsMainFragment fragment = new CompareAspectsMainFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("aspectsIndex", scrollIndex);
        bundle.putString("callerId", callerId);
        bundle.putString("chartId", chartId);
        bundle.putString("natalChartId1", natalId1);
        bundle.putString("natalChartId2", natalId2);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Pops one child entry only while more than one is on the stack, so the last entry, the list
     * itself, stays. It returns true when it popped; false tells the caller to handle back itself,
     * including when the child manager throws.
     */
    public boolean handleBackPress() {
        // get the number of entries in the back stack
        int backStackCount;
        try {
            backStackCount = getChildFragmentManager().getBackStackEntryCount();
            if (backStackCount > 1) {
                // redisplay the second from last transaction in the fragment
                getChildFragmentManager().popBackStackImmediate();
                return true;
            }
        } catch (Exception ignored) {
            // do nothing
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_aspects_compare_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();

        // Without arguments the fragment removes itself from the activity's back stack, ignoring
        // any exception.
        if (args == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) {
            }
        } else {
            // Passes the arguments to the child unchanged. A view made again over the child stack
            // the child manager kept, or restored, starts no second list.
            CompareAspectsFragment aspectsFragment = CompareAspectsFragment.newInstance(args.getString("callerId"), args.getString("chartId"),
                    args.getString("natalChartId1"), args.getString("natalChartId2"), args.getInt("aspectsIndex", 0));
            if (getChildFragmentManager().findFragmentById(R.id.container_comparison_aspects_child) == null)
                AppUtils.startFragmentInContainer(getChildFragmentManager(), R.id.container_comparison_aspects_child,"GenericAspectMainInterp",
                        aspectsFragment);

        }
    }

}
