package app.aspects;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.calranex.timepassages.Datastructures.SharedData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;

// scratch probe by ME=transits; deleted right after the run
@RunWith(RobolectricTestRunner.class)
public class ScratchTransitsProbeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void probe() throws Exception {
        String user = signInWithProfile();
        control(new JSONObject().put("username", user).put("subscription_level", 2));
        MainActivity activity = launch().get();
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        waitUntil(() -> db.getDefaultNatalChart() != null);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_horoscope_card) != null);
        System.out.println("SUB " + SharedData.getInstance().persistence.hasActiveCloudSubscription);
        SharedData.getInstance().persistence.hasActiveCloudSubscription = true;
        tap(activity, R.id.natal_horoscope_card);
        waitUntil(() -> activity.findViewById(R.id.bar) != null);
        tap(activity, R.id.bar);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        TransitDialog d = (TransitDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        d.requireView().findViewById(R.id.transitSaveBtn).performClick();
        ChartStructure natal = db.getDefaultNatalChart();
        waitUntil(() -> db.getAssociatedPremiumCharts(natal, "transit").size() == 1
                && ((ChartStructure) db.getAssociatedPremiumCharts(natal, "transit").get(0)).json != null);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("transit") != null);
        System.out.println("TOP " + activity.getSupportFragmentManager().findFragmentByTag("transit"));
        System.out.println("PROG " + db.getAssociatedPremiumCharts(natal, "progression").size()
                + " SA " + db.getAssociatedPremiumCharts(natal, "solar arc").size());
    }
}
