/*
 * Robolectric tests that drive relationship and composite comparisons end to end against a test
 * server reached through the post and control helpers. launchWithTwo seeds the server, launches
 * MainActivity and waits until the local ChartsDBHelper holds every chart before opening the Me
 * tab. Navigation helpers find fragments through the activity's fragment manager, and row and
 * pageRow force a layout so that list rows exist before they are read or tapped. The fields ann
 * and bob hold server ids that launchWithTwo sets, so they are valid only after it has run. Each
 * test then checks the screen, the local database and the server's chart list together.
 */
package app.aspects2;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.aspects.ChartFragment;
import app.aspects.CompareCompositeChooserFragment;
import app.aspects.CompareCompositeChooserFragment2;
import app.billing.PurchasesPopup;
import app.chart.ChartDetailsFragment;
import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calranex.timepassages.ChartSupportViews.CustomPickers.CustomWheelPicker.CustomWheelPickerView;
import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.calranex.timepassages.ShadowFileImageDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Iterator;

/** Jobs of relationship and composite charts: new ones, the comparison screen and the list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class CompareJobsTest {
    /**
     * The Robolectric application; every ChartsDBHelper lookup and file check in the tests goes
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server chart ids filled in by launchWithTwo; a helper that reads them must run after it.
     */
    private String ann, bob;

    private ChartsDBHelper db() {
        return ChartsDBHelper.getInstance(app);
    }

    /** Ann (default) and Bob on the server, the account subscribed or not; the app starts and syncs both. */
    private MainActivity launchWithTwo(boolean subscribed, String relationshipFlavor) throws Exception {
        // The returned username is needed later, because control addresses the account by it when
        // the subscription is set.
        String user = signInWithProfile();
        // Bob's id comes back from the call, while Ann's, the profile's default chart, has to be
        // found in the server list.
        bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        JSONObject list = serverCharts();
        // At this point the server holds exactly Ann and Bob, so the one key that is not Bob's is
        // Ann's. With more charts, ann would end up as the last non-Bob key in iteration order.
        for (Iterator<String> k = list.keys(); k.hasNext(); ) {
            String id = k.next();
            if (!id.equals(bob)) ann = id;
        }
        // return_2charts asks for both directions of the pair, which is why the expected local
        // count becomes 4 below.
        if (relationshipFlavor != null)
            post("makeRelationshipChart", new JSONObject().put("is_update", false).put("source1_chart_id", ann)
                    .put("source2_chart_id", bob).put("return_2charts", true).put("report_flavor", relationshipFlavor));
        // Set before launch, so the started app already finds the account subscribed when it first
        // syncs.
        if (subscribed) control(new JSONObject().put("username", user).put("subscription_level", 2));
        MainActivity activity = launch().get();
        // Two natal charts, plus the relationship pair (Ann with Bob and Bob with Ann) when a
        // flavor is given: 2 + 2 = 4.
        int charts = relationshipFlavor == null ? 2 : 4;
        // The count alone does not show that the comparison's json has been stored, so the wait
        // also requires the Ann-to-Bob relationship body.
        waitUntil(() -> db().numberOfCharts() == charts && (relationshipFlavor == null
                || db().getComparisonChart(ann, bob, "relationship").json != null));
        tap(activity, R.id.meTabButton);
        // The relationship card exists only once the Me tab has built its views, so the helper
        // returns only after it appears.
        waitUntil(() -> activity.findViewById(R.id.natal_solar_return_card) != null);
        return activity;
    }

    /** With no comparison yet: the relationship card opens the first-chart screen, its bar the sheet. */
    private View openFirstSheet(MainActivity activity) {
        tap(activity, R.id.natal_solar_return_card);
        assertTrue(top(activity) instanceof ChartFragment);
        tap(activity, R.id.bar);
        return sheet(activity);
    }

    private static View sheet(MainActivity activity) {
        // The chooser sheet is shown under the tag "dialog"; the assertion fails the test early if
        // another dialog holds that tag.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(f instanceof CompareCompositeChooserFragment2);
        return f.requireView();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    private static <T extends Fragment> T waitTop(MainActivity activity, Class<T> type) {
        // Polls until the fragment in R.id.MainLayout has the wanted type, then returns it already
        // cast.
        waitUntil(() -> type.isInstance(top(activity)));
        return type.cast(top(activity));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays out a list so that its rows exist, and returns the row at this position. */
    private static View row(ViewGroup list, int position) {
        // Exact 1000 by 3000 pixel specs give the list a fixed size, so it builds as many rows as
        // fit; a position past the fitted rows yields null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // A RecyclerView is asked through its layout manager by adapter position. A ListView's
        // children are indexed from its first visible row, so the position is shifted by
        // getFirstVisiblePosition. Any other ViewGroup fails the ListView cast.
        return list instanceof RecyclerView ? ((RecyclerView) list).getLayoutManager().findViewByPosition(position)
                : list.getChildAt(position - ((ListView) list).getFirstVisiblePosition());
    }

    private JSONObject serverCharts() throws Exception {
        // listCharts nests the chart map twice under "value"; its keys are chart ids, and each
        // entry carries the chart_type, flavor and purchased fields the tests read.
        return post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
    }

    private int serverCount(String type) throws Exception {
        JSONObject list = serverCharts();
        int n = 0;
        // Counts by chart_type only, so one relationship pair counts as 2.
        for (Iterator<String> k = list.keys(); k.hasNext(); )
            if (type.equals(list.getJSONObject(k.next()).getString("chart_type"))) n++;
        return n;
    }

    /** With a comparison stored: the relationship card opens the list; its first chart row opens the comparison. */
    private ComparisonGraphFragment openFromList(MainActivity activity) {
        tap(activity, R.id.natal_solar_return_card);
        CompareCompositeChooserFragment chooser = waitTop(activity, CompareCompositeChooserFragment.class);
        // Position 1, because position 0 is the "RELATIONSHIPS" header row, as comparisonList
        // checks.
        row(chooser.requireView().findViewById(R.id.update_chart_list), 1).performClick();
        return waitTop(activity, ComparisonGraphFragment.class);
    }

    /** Lays out the pager page's list and returns its row. */
    private static View pageRow(ComparisonGraphFragment graph, int listId, int position) {
        // The pager builds a page's list only after the tab switch has been processed, so the view
        // is polled for before it is laid out.
        waitUntil(() -> graph.requireView().findViewById(listId) != null);
        return row(graph.requireView().findViewById(listId), position);
    }

    private static void pinch(View view, float from, float to) {
        // Two pointers move symmetrically about x = 300 on y = 300, their half-distance going from
        // "from" to "to" in ten equal steps. For example, from 50 to 150, step 5 gives half = 100,
        // with the pointers at 200 and 400.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        for (int step = 0; step <= 10; step++) {
            float half = from + (to - from) * step / 10f;
            coords[0].x = 300 - half; coords[0].y = 300;
            coords[1].x = 300 + half; coords[1].y = 300;
            // The first step sends ACTION_POINTER_DOWN for pointer index 1, shifted into the
            // action's index bits. It follows the single-finger ACTION_DOWN below, because a
            // gesture must start with one finger before the second joins.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // This ACTION_DOWN reports a pointer count of 1, so only pointer 0, at its starting
            // spot, is seen.
            if (step == 0) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            // Event times grow by 20 ms per step from the same down time t, spanning 0 to 200 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lets posted work from the scale run before the caller compares the image's width.
        idle();
    }

    /** Taps a list row as the user does (a ListView reports the row's position). */
    private static void tapRow(ComparisonGraphFragment graph, int listId, int position) {
        // The row is laid out first so the click carries a real view. performItemClick then calls
        // the ListView's item-click listener with the position and the adapter's id for it.
        View row = pageRow(graph, listId, position);
        ListView list = graph.requireView().findViewById(listId);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Swipes a list row to the left with the finger, as the user does. */
    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // Every event stays on the row's vertical middle, so the whole gesture targets that one
        // row.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        // Ten moves of 80 px take x from 900 down to 100 over 100 ms, an 800 px leftward drag. The
        // up event at 110 ms ends at x = 100.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 900 - i * 80, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, y, 0));
        // A full second lets the swipe's settle animation finish before the row's delete icon is
        // tapped.
        idleFor(1000);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock, running any delayed posts and animation frames that
        // fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void newRelationshipChart() throws Exception {
        // Subscribed, with no comparison yet, so the card leads to the first-chart screen and its
        // sheet.
        MainActivity activity = launchWithTwo(true, null);
        View sheet = openFirstSheet(activity);
        CustomWheelPickerView wheel = sheet.findViewById(R.id.wheel_picker);
        // Only Bob is offered; the user's own chart is not in the wheel.
        assertEquals(1, wheel.adapter.getItemCount());
        assertEquals("Bob Ray", ((CustomWheelPickerView.PickerItem) wheel.adapter.getValues().get(0)).title);
        // For a subscriber the store button stays hidden; notSubscribedBuysTheChartThroughTheStore
        // checks the opposite case.
        assertEquals(View.GONE, sheet.findViewById(R.id.deviceButton).getVisibility());
        wheel.setSelectedIndex(0);
        sheet.findViewById(R.id.toggole_layout).performClick(); // romantic (default) -> harmony
        sheet.findViewById(R.id.selectButton).performClick();
        ComparisonGraphFragment graph = waitTop(activity, ComparisonGraphFragment.class);
        // The sheet is dismissed once the comparison screen is on top.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("Ann", text(graph.requireView(), R.id.person1));
        assertEquals("Bob", text(graph.requireView(), R.id.person2));
        ChartStructure chart = db().getComparisonChart(ann, bob, "relationship");
        ChartStructure reciprocal = db().getComparisonChart(bob, ann, "relationship");
        // Both directions must carry the chosen flavor locally (in notes) and on the server, a
        // json with the Compatibility Meter, and a graph file under the files dir named by
        // chartGraphId.
        for (ChartStructure c : new ChartStructure[] {chart, reciprocal}) {
            assertEquals("harmony_context", c.notes);
            assertTrue(new JSONObject(c.json).has("Compatibility Meter"));
            assertTrue(new File(app.getFilesDir(), c.chartGraphId).exists());
            assertEquals("harmony_context", serverCharts().getJSONObject(c.chartId).getString("flavor"));
        }
        tap(activity, R.id.compatibilityTab); // harmony: the romantic row is hidden
        waitUntil(() -> graph.requireView().findViewById(R.id.love_layout) != null);
        assertEquals(View.GONE, graph.requireView().findViewById(R.id.love_layout).getVisibility());
        assertEquals(View.VISIBLE, graph.requireView().findViewById(R.id.money_layout).getVisibility());
    }

    @Test
    public void newCompositeChart() throws Exception {
        MainActivity activity = launchWithTwo(true, null);
        View sheet = openFirstSheet(activity);
        // A composite has no flavor choice: the toggle goes away on this tab, and the chart then
        // opens in the details screen rather than the comparison screen.
        sheet.findViewById(R.id.tab_comp).performClick();
        assertEquals(View.GONE, sheet.findViewById(R.id.toggole_layout).getVisibility());
        sheet.findViewById(R.id.selectButton).performClick();
        ChartDetailsFragment details = waitTop(activity, ChartDetailsFragment.class);
        assertEquals("composite", details.requireArguments().getString("chartType"));
        ChartStructure chart = db().getComparisonChart(ann, bob, "composite");
        assertEquals(chart.chartId, details.requireArguments().getString("chartId"));
        assertNotNull(db().getComparisonChart(bob, ann, "composite").json);
        // The server receives both directions of the composite and no relationship chart.
        assertEquals(2, serverCount("composite"));
        assertEquals(0, serverCount("relationship"));
    }

    @Test
    public void comparisonScreen() throws Exception {
        // Seeded with a romantic relationship pair already on the server, so the card opens the
        // list instead of the sheet.
        MainActivity activity = launchWithTwo(true, "romantic_context");
        ComparisonGraphFragment graph = openFromList(activity);
        View root = graph.requireView();
        ImageView image = root.findViewById(R.id.imageViewChart);
        waitUntil(() -> image.getDrawable() != null);
        // The width is read from the layout params, which the pinch changes; spreading from 50 to
        // 150 zooms in.
        int width = image.getLayoutParams().width;
        pinch(image, 50, 150);
        assertTrue(image.getLayoutParams().width > width);

        tap(activity, R.id.planets); // Bob's planets in Ann's houses
        assertEquals("Bob's Sun in Ann's 6th House", text(pageRow(graph, R.id.planets_list, 0), R.id.image_title));
        tapRow(graph, R.id.planets_list, 0);
        waitUntil(() -> root.findViewById(R.id.rightArrowIcon) != null);
        assertEquals("BOB'S SUN IN ANN'S 6TH HOUSE", text(root, R.id.header));
        // The arrows step through the planet rows in list order and back again.
        tap(activity, R.id.rightArrowIcon);
        assertEquals("BOB'S MOON IN ANN'S 11TH HOUSE", text(root, R.id.header));
        tap(activity, R.id.leftArrowIcon);
        assertEquals("BOB'S SUN IN ANN'S 6TH HOUSE", text(root, R.id.header));

        tap(activity, R.id.aspects); // grouped by strength: Strong first
        assertEquals("Strong Aspects", text(pageRow(graph, R.id.listViewComparison, 0), R.id.text_view_aspect_header));
        assertEquals("Bob's Sun Sextile Ann's Neptune", text(pageRow(graph, R.id.listViewComparison, 1), R.id.text_view_aspect));
        // Position 1 is the first aspect under the "Strong Aspects" header.
        tapRow(graph, R.id.listViewComparison, 1);
        waitUntil(() -> root.findViewById(R.id.title_text) != null);
        assertEquals("BOB'S SUN IN STRONG SEXTILE WITH ANN'S NEPTUNE", text(root, R.id.title_text));

        tap(activity, R.id.compatibilityTab);
        waitUntil(() -> root.findViewById(R.id.love_layout) != null);
        // Each score must read as one decimal over ten, for example "7.5/10".
        for (int id : new int[] {R.id.overall_score, R.id.long_term_score, R.id.career_score, R.id.home_score, R.id.comm_score, R.id.money_score, R.id.love_score})
            assertTrue(text(root, id).matches("\\d+\\.\\d/10"));
        // With the romantic flavor the love row shows, unlike harmony in newRelationshipChart.
        assertEquals(View.VISIBLE, root.findViewById(R.id.love_layout).getVisibility());
        // Tapping the row toggles its label; 400 ms lets the expand or collapse finish before
        // visibility is read.
        tap(activity, R.id.long_layout);
        idleFor(400);
        assertEquals(View.VISIBLE, root.findViewById(R.id.long_term_label).getVisibility());
        tap(activity, R.id.long_layout);
        idleFor(400);
        assertEquals(View.GONE, root.findViewById(R.id.long_term_label).getVisibility());

        tap(activity, R.id.shareIcon);
        // Sharing starts a chooser whose inner intent sends a PNG, backed by SharedChart.png
        // written under external files.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Ann wants to share"));
        assertTrue(new File(activity.getExternalFilesDir(null), "SharedChart.png").length() > 0);
        // Closing returns to the list because the comparison was opened from it.
        tap(activity, R.id.closeImageView2);
        waitTop(activity, CompareCompositeChooserFragment.class);
    }

    @Test
    public void comparisonList() throws Exception {
        MainActivity activity = launchWithTwo(true, "romantic_context");
        // Kept so its ids can be compared after the stale row is asked for again.
        ChartStructure old = db().getComparisonChart(ann, bob, "relationship");
        tap(activity, R.id.natal_solar_return_card);
        RecyclerView list = waitTop(activity, CompareCompositeChooserFragment.class).requireView().findViewById(R.id.update_chart_list);
        assertEquals("RELATIONSHIPS", text(row(list, 0), R.id.header_text));
        assertEquals("Ann with Bob", text(row(list, 1), R.id.chart_description));
        row(list, 1).performClick();
        assertEquals(old.chartId, waitTop(activity, ComparisonGraphFragment.class).requireArguments().getString("chartId"));
        tap(activity, R.id.closeImageView2);

        old.invalidated = true; // a stale row is asked for again (task 40), the old pair deleted
        // The flag is written to the database before the list is fetched again, so the tap below
        // finds the row stale. A new pair is then made instead of the old one being opened.
        db().replaceGeneralChart(old);
        list = waitTop(activity, CompareCompositeChooserFragment.class).requireView().findViewById(R.id.update_chart_list);
        row(list, 1).performClick();
        ComparisonGraphFragment graph = waitTop(activity, ComparisonGraphFragment.class);
        ChartStructure fresh = db().getComparisonChart(ann, bob, "relationship");
        // The renewed pair has new ids; the old local row and its server chart are removed.
        assertNotEquals(old.chartId, fresh.chartId);
        assertFalse(fresh.invalidated);
        assertEquals(fresh.chartId, graph.requireArguments().getString("chartId"));
        assertNull(db().getGeneralChart(old.chartId));
        // serverHas gives null when a request fails, so comparing with Boolean.FALSE keeps polling
        // through errors instead of unboxing null.
        waitUntil(() -> serverHas(old.chartId) == Boolean.FALSE);
        // Only the fresh pair is left on the server: 2 relationship charts, not 4.
        assertEquals(2, serverCount("relationship"));
        assertEquals("romantic_context", serverCharts().getJSONObject(fresh.chartId).getString("flavor"));

        tap(activity, R.id.closeImageView2); // delete: swipe, then the row's delete icon
        RecyclerView list3 = waitTop(activity, CompareCompositeChooserFragment.class).requireView().findViewById(R.id.update_chart_list);
        // The swipe reveals the row's lock_indicator view, which then acts as the delete button.
        swipeLeft(list3, row(list3, 1));
        row(list3, 1).findViewById(R.id.lock_indicator).performClick();
        waitUntil(() -> serverHas(fresh.chartId) == Boolean.FALSE);
        assertNull(db().getComparisonChart(ann, bob, "relationship"));
        assertEquals(1, list3.getAdapter().getItemCount()); // only the add row is left
    }

    /**
     * Three-valued: true or false from the server list, or null when the request throws, so a poll
     * can tell a missing chart from a failed call.
     */
    private Boolean serverHas(String chartId) {
        try {
            return serverCharts().has(chartId);
        } catch (Exception e) {
            return null;
        }
    }

    private String toast() {
        // The text of Robolectric's most recent toast, or null when none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void notSubscribedBuysTheChartThroughTheStore() throws Exception {
        // Unsubscribed, so the sheet offers the store's buttons instead of select.
        MainActivity activity = launchWithTwo(false, null);
        View sheet = openFirstSheet(activity);
        assertEquals(View.GONE, sheet.findViewById(R.id.selectButton).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.openButton).getVisibility());
        sheet.findViewById(R.id.deviceButton).performClick(); // the store answers unpaid: nothing is asked for
        idleFor(500);
        // After the unpaid answer, no chart exists locally or on the server.
        assertNull(db().getComparisonChart(ann, bob, "relationship"));
        assertEquals(0, serverCount("relationship"));

        // Registered before the popup is opened, so the store answers paid; its orderId is what
        // purchaseJson must contain afterwards.
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, new Purchase(new JSONObject().put("orderId", "GPA.1")
                .put("packageName", app.getPackageName()).put("productId", "com.calranex.timepassages.comparison_chart.1")
                .put("purchaseToken", "token-1").toString(), "sig"));
        sheet.findViewById(R.id.openButton).performClick(); // purchase options (request 119), one chart
        idle();
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(popup instanceof PurchasesPopup);
        popup.requireView().findViewById(R.id.only_chart_purchase_button).performClick();
        waitTop(activity, ComparisonGraphFragment.class);
        ChartStructure chart = db().getComparisonChart(ann, bob, "relationship");
        // The purchase flag must be set on both directions and on the server copy.
        assertTrue(chart.purchased && chart.purchaseJson.contains("GPA.1"));
        assertTrue(db().getComparisonChart(bob, ann, "relationship").purchased);
        assertTrue(serverCharts().getJSONObject(chart.chartId).getBoolean("purchased"));
    }

    @Test
    public void personsAlreadyComparedAreLeftOut() throws Exception {
        MainActivity activity = launchWithTwo(true, "romantic_context");
        tap(activity, R.id.natal_solar_return_card);
        waitTop(activity, CompareCompositeChooserFragment.class);
        // From the list's add button, Bob is already paired with Ann as a relationship, so the
        // wheel is empty and the empty-group toast shows.
        tap(activity, R.id.add_chart);
        View sheet = sheet(activity);
        CustomWheelPickerView wheel = sheet.findViewById(R.id.wheel_picker);
        assertEquals(0, wheel.adapter.getItemCount());
        assertEquals(app.getString(R.string.chartgroupisempty), toast());
        // On the composite tab Bob is still offered, because no composite exists for the pair yet.
        sheet.findViewById(R.id.tab_comp).performClick();
        assertEquals("Bob Ray", ((CustomWheelPickerView.PickerItem) wheel.adapter.getValues().get(0)).title);
    }

    @Test
    public void serverStatusesOnANewChart() throws Exception {
        MainActivity activity = launchWithTwo(true, null);
        View sheet = openFirstSheet(activity);
        // Each pair holds a status for the server to answer makeRelationshipChart with and the
        // string the app must toast for it. The sheet stays open, so the same button is tapped
        // again for the next case.
        int[][] cases = {{27, R.string.maxUserRecords}, {7, R.string.network_trouble}};
        for (int[] c : cases) {
            // Set before each tap, so the status applies to the request that tap makes.
            control(new JSONObject().put("next_status", new JSONObject().put("makeRelationshipChart", c[0])));
            sheet.findViewById(R.id.selectButton).performClick();
            waitUntil(() -> app.getString(c[1]).equals(toast()));
            assertNull(db().getComparisonChart(ann, bob, "relationship"));
        }
        // 21: the subscription has lapsed; the app clears it and offers the purchase instead
        control(new JSONObject().put("next_status", new JSONObject().put("makeRelationshipChart", 21)));
        sheet.findViewById(R.id.selectButton).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PurchasesPopup);
        // The cleared flag lives in SharedData's persistence; no relationship reached the server.
        assertFalse(SharedData.getInstance().persistence.hasActiveCloudSubscription);
        assertEquals(0, serverCount("relationship"));
    }

    @Test
    public void offlineNothingIsAskedFor() throws Exception {
        MainActivity activity = launchWithTwo(true, "romantic_context");
        tap(activity, R.id.natal_solar_return_card);
        RecyclerView list = waitTop(activity, CompareCompositeChooserFragment.class).requireView().findViewById(R.id.update_chart_list);
        // A null active network makes the app see no connection from here on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChartStructure stale = db().getComparisonChart(ann, bob, "relationship");
        stale.invalidated = true;
        db().replaceGeneralChart(stale);
        row(list, 1).performClick();
        idle();
        // A stale row needs the server, so offline the app only toasts and the list stays on top.
        assertEquals(app.getString(R.string.error_demo_needs_connection), toast());
        assertTrue(top(activity) instanceof CompareCompositeChooserFragment);
        tap(activity, R.id.add_chart);
        View sheet = sheet(activity);
        sheet.findViewById(R.id.tab_comp).performClick();
        // A new composite offline gives a different message and nothing is stored; the stale chart
        // stays flagged, not deleted.
        sheet.findViewById(R.id.selectButton).performClick();
        idle();
        assertEquals(app.getString(R.string.network_is_down), toast());
        assertNull(db().getComparisonChart(ann, bob, "composite"));
        assertTrue(db().getGeneralChart(stale.chartId).invalidated);
    }
}
