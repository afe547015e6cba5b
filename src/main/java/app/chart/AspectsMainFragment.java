/*
 * Hosts the aspects screens in a child fragment container. It starts an AspectsFragment there with
 * its own arguments and lets the caller step back through the screens stacked in that container.
 */
package app.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;

import com.calranex.timepassages.R;

public class AspectsMainFragment extends Fragment {

    private final String tag = "AspectsMainFragment";

    public AspectsMainFragment() { }

    public static AspectsMainFragment newInstance() {
        AspectsMainFragment fragment = new AspectsMainFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pops one child screen when more than one entry is on the child back stack and returns true.
     * Otherwise it returns false, so the caller can handle the back press.
     */
    public boolean popChildFragment() {
        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                getChildFragmentManager().popBackStack();
                return true;
            }
        } catch(Exception ignore) { }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aspects_main_layout, container,false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Fragment fragment = AspectsFragment.newInstance();
        // Passes the same bundle on, so the chart id and caller details reach AspectsFragment.
        fragment.setArguments(getArguments());
        // After recreation the child manager restores its fragment, so a new one is started only
        // when the container is empty, which avoids stacking duplicates.
        if (getChildFragmentManager().findFragmentById(R.id.fl_fragment_aspects) == null)
            AppUtils.startFragmentInContainer(getChildFragmentManager(), R.id.fl_fragment_aspects, "GenericAspectMainInterp", fragment);
    }
}
