package app.chart;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chart2.ChartsDBHelper;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartDetailsJobsTest {

    private MainActivity openDetails() throws Exception {
        signInWithProfile();
        JSONObject charts = post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
        String id = charts.keys().next();
        System.out.println("FLAG " + post("flagChartPurchase", new JSONObject().put("chart_id_to_flag", id).put("purchase_json", "{\"orderId\":\"t\"}")));
        MainActivity activity = launch().get();
        waitUntil(() -> ChartsDBHelper.getInstance(RuntimeEnvironment.getApplication()).getDefaultNatalChart() != null);
        System.out.println("FRAG " + activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout));
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_details_card) != null);
        System.out.println("FRAG " + activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout));
        tap(activity, R.id.natal_details_card);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout) instanceof ChartDetailsFragment);
        return activity;
    }

    @Test
    public void openDetails_showsWheelPlanetsAspects() throws Exception {
        MainActivity activity = openDetails();
        waitUntil(() -> activity.findViewById(R.id.dateView) != null);
        dump(activity.findViewById(R.id.MainLayout), "");
    }

    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "" + v.getId(); }
    }
}
