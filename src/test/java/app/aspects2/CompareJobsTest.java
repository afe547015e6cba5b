package app.aspects2;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.aspects.AspectInterpsFragment;
import app.aspects.CompareCompositeChooserFragment;
import app.aspects.MultiPlanetInterpretationsFragment;
import app.chart.ChartDetailsFragment;
import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;

import com.calranex.timepassages.ChartSupportViews.CustomPickers.CustomWheelPicker.CustomWheelPickerView;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.calranex.timepassages.ShadowFileImageDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Iterator;

/** Jobs of relationship and composite charts: new ones, the comparison screen and the list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class CompareJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String ann, bob;

    private ChartsDBHelper db() {
        return ChartsDBHelper.getInstance(app);
    }

    /** Ann (default) and Bob on the server, the account subscribed or not; the app starts and syncs both. */
    private MainActivity launchWithTwo(boolean subscribed, String relationshipFlavor) throws Exception {
        String user = signInWithProfile();
        bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        JSONObject list = post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
        for (Iterator<String> k = list.keys(); k.hasNext(); ) {
            String id = k.next();
            if (!id.equals(bob)) ann = id;
        }
        if (relationshipFlavor != null)
            post("makeRelationshipChart", new JSONObject().put("is_update", false).put("source1_chart_id", ann)
                    .put("source2_chart_id", bob).put("return_2charts", true).put("report_flavor", relationshipFlavor));
        if (subscribed) control(new JSONObject().put("username", user).put("subscription_level", 2));
        MainActivity activity = launch().get();
        int charts = relationshipFlavor == null ? 2 : 4;
        waitUntil(() -> db().getAllNatalCharts().size() == 2 && db().numberOfCharts() >= charts + 1);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_solar_return_card) != null);
        return activity;
    }

    /** With no comparison yet: the relationship card opens the first-chart screen, its bar the sheet. */
    private View openFirstSheet(MainActivity activity) {
        tap(activity, R.id.natal_solar_return_card);
        assertTrue(top(activity) instanceof app.aspects.ChartFragment);
        tap(activity, R.id.bar);
        return sheet(activity);
    }

    private static View sheet(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(f instanceof app.aspects.CompareCompositeChooserFragment2);
        return f.requireView();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    private static <T extends Fragment> T waitTop(MainActivity activity, Class<T> type) {
        waitUntil(() -> type.isInstance(top(activity)));
        return type.cast(top(activity));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays out a list so that its rows exist, and returns the row at this position. */
    private static View row(android.view.ViewGroup list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list instanceof RecyclerView ? ((RecyclerView) list).getLayoutManager().findViewByPosition(position)
                : list.getChildAt(position - ((ListView) list).getFirstVisiblePosition());
    }

    private JSONObject serverCharts() throws Exception {
        return post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
    }

    private int serverCount(String type) throws Exception {
        JSONObject list = serverCharts();
        int n = 0;
        for (Iterator<String> k = list.keys(); k.hasNext(); )
            if (type.equals(list.getJSONObject(k.next()).getString("chart_type"))) n++;
        return n;
    }

    @Test
    public void newRelationshipChart() throws Exception {
        MainActivity activity = launchWithTwo(true, null);
        View sheet = openFirstSheet(activity);
        CustomWheelPickerView wheel = sheet.findViewById(R.id.wheel_picker);
        assertEquals(1, wheel.adapter.getItemCount());
        assertEquals("Bob Ray", ((CustomWheelPickerView.PickerItem) wheel.adapter.getValues().get(0)).title);
        assertEquals(View.GONE, sheet.findViewById(R.id.deviceButton).getVisibility());
        wheel.setSelectedIndex(0);
        sheet.findViewById(R.id.toggole_layout).performClick(); // romantic -> harmony
        sheet.findViewById(R.id.selectButton).performClick();
        ComparisonGraphFragment graph = waitTop(activity, ComparisonGraphFragment.class);
        assertEquals("Ann", text(graph.requireView(), R.id.person1));
        assertEquals("Bob", text(graph.requireView(), R.id.person2));
        ChartStructure chart = db().getComparisonChart(ann, bob, "relationship");
        ChartStructure reciprocal = db().getComparisonChart(bob, ann, "relationship");
        for (ChartStructure c : new ChartStructure[] {chart, reciprocal}) {
            assertEquals("harmony_context", c.notes);
            assertTrue(new JSONObject(c.json).has("Compatibility Meter"));
            assertTrue(new File(app.getFilesDir(), c.chartGraphId).exists());
            assertEquals("harmony_context", serverCharts().getJSONObject(c.chartId).getString("flavor"));
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void newCompositeChart() throws Exception {
        MainActivity activity = launchWithTwo(true, null);
        View sheet = openFirstSheet(activity);
        sheet.findViewById(R.id.tab_comp).performClick();
        assertEquals(View.GONE, sheet.findViewById(R.id.toggole_layout).getVisibility());
        sheet.findViewById(R.id.selectButton).performClick();
        ChartDetailsFragment details = waitTop(activity, ChartDetailsFragment.class);
        assertEquals("composite", details.requireArguments().getString("chartType"));
        ChartStructure chart = db().getComparisonChart(ann, bob, "composite");
        assertEquals(chart.chartId, details.requireArguments().getString("chartId"));
        assertNotNull(db().getComparisonChart(bob, ann, "composite").json);
        assertEquals(2, serverCount("composite"));
        assertEquals(0, serverCount("relationship"));
    }
}
