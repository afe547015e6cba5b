/*
 * Robolectric tests that drive the app from launch to the Me tab and then create, open and delete
 * transit, progression, solar arc and solar return charts, checking after each step the local
 * chart database, the files dir and the chart list the server reports. launchMe signs a user in
 * once per test instance, launches MainActivity and waits for the natal chart to sync before
 * tapping the Me tab. Dialogs are found under the fragment tag "dialog", and list rows are made to
 * exist by laying a RecyclerView out at a fixed size, since no real screen is drawn. Server state
 * is read through listCharts, and nextStatus queues a status for an action's next call so that
 * error paths can be reached. Tests that seed a server chart must sign in before calling
 * serverTransit, so that launchMe reuses that user.
 */
package app.aspects;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.ChartSupportViews.CustomPickers.DatePicker.DatePickerView;
import com.calranex.timepassages.ChartSupportViews.CustomPickers.DatePicker.TimePickerView;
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
import java.lang.reflect.Field;

import sh.tyy.wheelpicker.core.TextWheelPickerView;

import app.chart.ChartDetailsFragment;
import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;

/** Jobs of transits, progressions, solar arcs and solar returns (issue 9), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class TransitsJobsTest {
    /**
     * Robolectric's application; the chart database singleton is fetched from it on each use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first sign-in; once set, launchMe reuses it instead of signing in a second
     * user.
     */
    private String user;

    /**
     * Looked up on every call rather than cached, so each test reads whichever instance belongs to
     * the current application.
     */
    private ChartsDBHelper db() {
        return ChartsDBHelper.getInstance(app);
    }

    /** A logged-in user (subscribed on the server or not) whose chart Ann syncs down; the Me tab shown. */
    private MainActivity launchMe(boolean subscribed) throws Exception {
        // Reuses a user a test already signed in, so charts seeded on the server before launch
        // belong to the user the app syncs.
        if (user == null) user = signInWithProfile();
        // Only when subscribed is true is subscription_level set to 2; otherwise the user keeps
        // the level the sign-in gave.
        if (subscribed) control(new JSONObject().put("username", user).put("subscription_level", 2));
        MainActivity activity = launch().get();
        // The Me tab's cards depend on the synced natal chart, so the tap waits until the database
        // holds a default one.
        waitUntil(() -> db().getDefaultNatalChart() != null);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_horoscope_card) != null);
        return activity;
    }

    /**
     * The fragment in the MainLayout container; tests use it to see which screen a card tap
     * opened.
     */
    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    /** The view of the dialog shown under the tag "dialog". */
    private static View dialog(MainActivity activity) {
        // Idles first so a dialog transaction committed by the last click is applied; otherwise
        // the tag lookup could find nothing.
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("no dialog", f);
        // A dialog fragment built without its own view has no getView, so the dialog window's
        // decor view is used; either root supports findViewById for the fields.
        return f.getView() != null ? f.getView() : ((DialogFragment) f).requireDialog().getWindow().getDecorView();
    }

    /** Fills the transit dialog's date (month 0-based), time and notes. */
    private static View fillTransitDialog(MainActivity activity, int year, int month, int day, int hour, int minute, String notes) {
        // Months are 0-based here: 2 means March, which the server stores as target_month 3, as
        // firstTransitFromTransitsCard checks.
        View d = dialog(activity);
        ((DatePickerView) d.findViewById(R.id.datepicker1)).setDate(year, month, day);
        ((TimePickerView) d.findViewById(R.id.timepicker1)).setTime(hour, minute);
        ((EditText) d.findViewById(R.id.notes)).setText(notes);
        // Returned so callers can check button visibility or click save on the same dialog.
        return d;
    }

    /** Waits for the details screen under this tag and returns its chart. */
    private ChartStructure waitDetails(MainActivity activity, String tag) {
        // Waits both for a ChartDetailsFragment under the tag and for dateView in the hierarchy,
        // so the screen is drawn and not only added.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof ChartDetailsFragment
                && activity.findViewById(R.id.dateView) != null);
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment's chartId argument is read back from the local database; the result is null
        // if that chart isn't stored.
        return db().getGeneralChart(details.requireArguments().getString("chartId"));
    }

    private static JSONObject serverCharts() throws Exception {
        // The response nests the chart map twice under "value"; the map is keyed by chart id, as
        // serverHas and the getJSONObject(chartId) calls rely on.
        return post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
    }

    /** A transit of Ann's chart made on the server before the app starts (as another device would). */
    private static String serverTransit(int year, String notes) throws Exception {
        // The first key is taken as the source chart, which holds when the signed-in profile's
        // natal chart is the only chart on the server.
        JSONObject charts = serverCharts();
        // Target date 1 January at 12:00 of the given year, with notes sent as name_chart; this
        // month is 1-based, unlike fillTransitDialog.
        JSONObject request = new JSONObject().put("request_subtype", "transit").put("name_chart", notes).put("target_date", new JSONObject()
                .put("target_year", year).put("target_month", 1).put("target_day", 1).put("target_hour24", 12).put("target_minutes", 0));
        // Returns the id the server gave the new chart, which tests then wait for in the local
        // database.
        return post("makeTransitChart", new JSONObject().put("source_id", charts.keys().next()).put("chart_request", request))
                .getJSONObject("value").getString("new_chart_id");
    }

    /** Lays out a list so that its rows exist, and returns the row at this position. */
    private static View row(RecyclerView list, int position) {
        // EXACTLY specs of 1000 by 3000 pixels force a full layout; rows below 3000 pixels are not
        // laid out and come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // Null when the position lies outside the laid-out area, which rowShowing tolerates.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A left swipe on a row, through the ItemTouchHelper callback the list's fragment attached. */
    private static void swipeLeft(RecyclerView list, int position) throws Exception {
        // Laying out first makes the view holder at this position exist; without it
        // findViewHolderForAdapterPosition would return null.
        row(list, position);
        // An ItemTouchHelper adds itself to the list as an item decoration when attached, so
        // scanning decorations finds it.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is a private field read by reflection; calling onSwiped directly
                // runs the fragment's swipe handling without simulating a drag.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
        // Lets the work started by the swipe run, so the row's delete control is shown before the
        // caller clicks it.
        idle();
    }

    /**
     * Fails with a ClassCastException if the id isn't a TextView, and with a NullPointerException
     * if the root lacks it.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Position of the first row of the list whose text view shows this text. */
    private static int rowShowing(RecyclerView list, int textId, String text) {
        // Lays the list out again for each position, so the search works whichever order the
        // adapter sorts rows in; it returns -1 when no row matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Rows outside the laid-out area are null, and rows without this text view are skipped
            // rather than failing.
            if (row != null && row.findViewById(textId) != null && text.equals(text(row, textId))) return i;
        }
        return -1;
    }

    /**
     * Wraps the checked exception so the check can run inside waitUntil lambdas.
     */
    private static boolean serverHas(String chartId) {
        try {
            return serverCharts().has(chartId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's data is gone and the app starts again (statuses 8, 9 and 12). */
    private void assertUserDataReset() {
        // The reset happens after the server's answer arrives, so it is awaited rather than
        // checked at once.
        waitUntil(() -> db().getDefaultNatalChart() == null);
        assertEquals(0, db().numberOfCharts());
        // The session id is cleared along with the charts, so the restarted app has no signed-in
        // session.
        assertNull(SharedData.getInstance().persistence.sessionId);
        // The next activity started must be MainActivity again, showing the app restarted itself
        // after wiping the data.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void nextStatus(String action, int status) throws Exception {
        // Sends a map from the action name to the status; the server answers that action's next
        // call with this status.
        control(new JSONObject().put("next_status", new JSONObject().put(action, status)));
    }

    private static void back(MainActivity activity) {
        // Goes through the back dispatcher, then idles so the fragment pop is applied before the
        // next lookup.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private long interpretations(String type) {
        // Counts the rows of TPPInterps whose chartType matches, which shows interpretations were
        // stored for that kind of chart.
        return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "TPPInterps", "chartType = ?", new String[] {type});
    }

    @Test
    public void firstTransitFromTransitsCard() throws Exception {
        // With no transit yet, the horoscope card opens ChartFragment directly instead of a list.
        MainActivity activity = launchMe(true);
        tap(activity, R.id.natal_horoscope_card);
        assertTrue(top(activity) instanceof ChartFragment);
        tap(activity, R.id.bar);
        View d = fillTransitDialog(activity, 2024, 2, 1, 10, 15, "spring");
        // progressionParent is hidden in the transit dialog, while the progressions flow shows it.
        assertEquals(View.GONE, d.findViewById(R.id.progressionParent).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.transitSaveBtn).getVisibility());
        d.findViewById(R.id.transitSaveBtn).performClick();
        ChartStructure transit = waitDetails(activity, "transit");
        assertEquals("transit", transit.chartType);
        // The typed note "spring" is stored capitalised as "Spring".
        assertEquals("Spring", transit.notes);
        assertEquals(2024, transit.transitYear);
        assertEquals(2, transit.transitMonth);
        assertEquals(15, transit.transitMinute);
        assertFalse(transit.placeHolder);
        // The chart's graph image is saved in the app's files dir under chartGraphId.
        assertTrue(new File(app.getFilesDir(), transit.chartGraphId).exists());
        ChartStructure natal = db().getDefaultNatalChart();
        for (String type : new String[] {"progression", "solar arc"}) {
            // Progression and solar arc charts for the same natal chart and moment exist only as
            // placeholders, since only a transit was requested.
            ChartStructure related = db().getPremiumForDate(natal.chartId, type, 2024, 2, 1, 10, 15);
            assertTrue(type, related.placeHolder);
        }
        JSONObject onServer = serverCharts().getJSONObject(transit.chartId);
        assertEquals("transit", onServer.getString("chart_type"));
        assertEquals(3, onServer.getInt("target_month"));
        // Interpretations arrive after the chart itself, so their rows are awaited.
        waitUntil(() -> interpretations("transit") > 0);
    }

    @Test
    public void transitListAddOpenAndDelete() throws Exception {
        // Signs in before launch so that serverTransit can seed a chart, as another device would.
        user = signInWithProfile();
        String first = serverTransit(2020, "Old one");
        MainActivity activity = launchMe(true);
        waitUntil(() -> db().getGeneralChart(first) != null);
        tap(activity, R.id.natal_horoscope_card);
        // With a transit already present, the horoscope card opens TransitChooserFragment instead
        // of ChartFragment.
        assertTrue(top(activity) instanceof TransitChooserFragment);
        tap(activity, R.id.topheaderaddbutton);
        fillTransitDialog(activity, 2025, 6, 4, 9, 0, "second").findViewById(R.id.transitSaveBtn).performClick();
        ChartStructure second = waitDetails(activity, "ChartDetailsTrans");
        assertEquals("Second", second.notes);
        assertEquals("transit", serverCharts().getJSONObject(second.chartId).getString("chart_type"));
        back(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Two transits exist at this point and the list holds three rows; after one is deleted it
        // holds two.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // The row is found by its text, since its position depends on how the list orders the
        // charts.
        int oldRow = rowShowing(list, R.id.textView_chartchooser_chartdescription, "Old one");
        row(list, oldRow).performClick();
        assertEquals(first, waitDetails(activity, "ChartDetailsTrans").chartId);
        back(activity);
        // Fetched again after coming back from details, since the chooser's view may have been
        // rebuilt.
        RecyclerView again = activity.findViewById(R.id.recyclerview);
        swipeLeft(again, oldRow);
        // The swipe reveals the confirm button in the row, and clicking it deletes the chart.
        row(again, oldRow).findViewById(R.id.imageButton_chartchooser_deleteconfirm).performClick();
        idle();
        assertNull(db().getGeneralChart(first));
        assertEquals(-1, rowShowing(again, R.id.textView_chartchooser_chartdescription, "Old one"));
        assertEquals(2, again.getAdapter().getItemCount());
        // Deletion on the server finishes after the local removal, so it is awaited.
        waitUntil(() -> !serverHas(first));
    }

    @Test
    public void progressionsAndSolarArcs() throws Exception {
        MainActivity activity = launchMe(true);
        // Despite its id, natal_transits_card leads to the progressions flow: ChartFragment first,
        // then ProgressionChooser once a chart exists.
        tap(activity, R.id.natal_transits_card);
        assertTrue(top(activity) instanceof ChartFragment);
        tap(activity, R.id.bar);
        View d = fillTransitDialog(activity, 2024, 0, 10, 8, 0, "prog");
        // progressionParent is visible here; without touching it the chart is saved as a
        // progression.
        assertEquals(View.VISIBLE, d.findViewById(R.id.progressionParent).getVisibility());
        d.findViewById(R.id.transitSaveBtn).performClick();
        ChartStructure progression = waitDetails(activity, "progression");
        assertEquals("progression", progression.chartType);
        assertEquals("progression", serverCharts().getJSONObject(progression.chartId).getString("chart_type"));
        back(activity);
        // Two backs leave the details and then the ChartFragment, returning to the Me tab.
        back(activity);
        waitUntil(() -> activity.findViewById(R.id.natal_transits_card) != null);
        tap(activity, R.id.natal_transits_card);
        assertTrue(top(activity) instanceof ProgressionChooser);
        tap(activity, R.id.addChartButton);
        View d2 = fillTransitDialog(activity, 2026, 5, 20, 18, 30, "arc");
        // Clicking solarArcTxtView switches the dialog so that this chart is saved as a solar arc.
        d2.findViewById(R.id.solarArcTxtView).performClick();
        d2.findViewById(R.id.transitSaveBtn).performClick();
        ChartStructure arc = waitDetails(activity, "ChartDetailsProgress");
        assertEquals("solar arc", arc.chartType);
        assertEquals("solar arc", serverCharts().getJSONObject(arc.chartId).getString("chart_type"));
        back(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        int position = rowShowing(list, R.id.titleTextView, "Prog");
        swipeLeft(list, position);
        row(list, position).findViewById(R.id.deleteIcon).performClick();
        idle();
        assertNull(db().getGeneralChart(progression.chartId));
        waitUntil(() -> !serverHas(progression.chartId));
        // Deleting the progression leaves the solar arc on the server.
        assertTrue(serverHas(arc.chartId));
    }

    @Test
    public void solarReturnForYearAndPlace() throws Exception {
        MainActivity activity = launchMe(true);
        // natal_by_progression_card leads to the solar return flow.
        tap(activity, R.id.natal_by_progression_card);
        assertTrue(top(activity) instanceof ChartFragment);
        tap(activity, R.id.bar);
        View picker = dialog(activity);
        ((TextWheelPickerView) picker.findViewById(R.id.yearWheel)).setSelectedIndex(2029);
        picker.findViewById(R.id.locationIcon).performClick();
        View chooser = dialog(activity);
        ((EditText) chooser.findViewById(R.id.locationSearch)).setText("Lond");
        RecyclerView places = chooser.findViewById(R.id.locationsList);
        // Search results come back asynchronously, so the London row is awaited before it is
        // clicked.
        waitUntil(() -> rowShowing(places, R.id.locationText, "London, England, United Kingdom") >= 0);
        row(places, rowShowing(places, R.id.locationText, "London, England, United Kingdom")).performClick();
        // Choosing a place closes the location chooser, and YearPickerDialog is back under the tag
        // "dialog".
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof YearPickerDialog);
        // The label shows the city and the country joined by two spaces, without the region.
        assertEquals("London  United Kingdom", text(picker, R.id.locationTxtView));
        ((EditText) picker.findViewById(R.id.yearNotes)).setText("Trip");
        picker.findViewById(R.id.saveBtn).performClick();
        ChartStructure solarReturn = waitDetails(activity, "solar return");
        assertEquals(2030, solarReturn.transitYear);
        assertEquals("London", solarReturn.currentCity);
        assertEquals("Trip", solarReturn.notes);
        assertEquals(2030, serverCharts().getJSONObject(solarReturn.chartId).getInt("target_year"));
        back(activity);
        back(activity);
        waitUntil(() -> activity.findViewById(R.id.natal_by_progression_card) != null);
        tap(activity, R.id.natal_by_progression_card);
        RecyclerView list = activity.findViewById(R.id.list_manager_recycler_view);
        // The list row's title is the note typed in the year dialog.
        assertEquals("Trip", text(row(list, 0), R.id.item_title));
        row(list, 0).performClick();
        assertEquals(solarReturn.chartId, waitDetails(activity, "solarReturDetailsMe").chartId);
        back(activity);
        RecyclerView again = activity.findViewById(R.id.list_manager_recycler_view);
        swipeLeft(again, 0);
        row(again, 0).findViewById(R.id.item_icon).performClick();
        idle();
        assertNull(db().getGeneralChart(solarReturn.chartId));
        waitUntil(() -> !serverHas(solarReturn.chartId));
    }

    @Test
    public void notSubscribedSheetAnsweredUnpaidRequestsNoChart() throws Exception {
        // The user is signed in without the subscription control, so the transit dialog offers
        // buying instead of saving.
        MainActivity activity = launchMe(false);
        tap(activity, R.id.natal_horoscope_card);
        tap(activity, R.id.bar);
        View d = fillTransitDialog(activity, 2024, 2, 1, 10, 15, "");
        assertEquals(View.GONE, d.findViewById(R.id.transitSaveBtn).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.buyBtn).getVisibility());
        // Save-only opens PurchasesPopup rather than requesting a chart.
        d.findViewById(R.id.saveOnlyBtn).performClick();
        idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(sheet instanceof app.billing.PurchasesPopup);
        sheet.requireView().findViewById(R.id.only_chart_purchase_button).performClick();
        // Choosing the single-chart purchase closes the sheet and returns to ChartFragment without
        // any transit being made.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertTrue(top(activity) instanceof ChartFragment);
        assertFalse(db().hasChartForNatal(db().getDefaultNatalChart().chartId, "transit"));
        // The server still holds only the natal chart.
        assertEquals(1, serverCharts().length());
    }

    @Test
    public void firstChartStatus27ShowsLimitAnd12ResetsUserData() throws Exception {
        MainActivity activity = launchMe(true);
        String natal = db().getDefaultNatalChart().chartId;
        tap(activity, R.id.natal_horoscope_card);
        tap(activity, R.id.bar);
        // Status 27 for the next makeTransitChart call makes the app show the cloud chart limit
        // toast and stay on ChartFragment.
        nextStatus("makeTransitChart", 27);
        fillTransitDialog(activity, 2024, 2, 1, 10, 15, "").findViewById(R.id.transitSaveBtn).performClick();
        String limit = app.getString(R.string.client_cloud_chart_limit_reached_msg);
        waitUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top(activity) instanceof ChartFragment);
        assertFalse(db().hasChartForNatal(natal, "transit"));
        tap(activity, R.id.bar);
        // Status 12 on the next request wipes the user's data and restarts the app.
        nextStatus("makeTransitChart", 12);
        fillTransitDialog(activity, 2024, 2, 1, 10, 15, "").findViewById(R.id.transitSaveBtn).performClick();
        assertUserDataReset();
    }

    @Test
    public void staleTransitRowIsReRequested() throws Exception {
        user = signInWithProfile();
        String transit = serverTransit(2020, "Old one");
        MainActivity activity = launchMe(true);
        waitUntil(() -> db().getGeneralChart(transit) != null);
        tap(activity, R.id.natal_horoscope_card);
        // Waits until the chart body has been fetched, so the invalidation below marks a complete
        // chart as stale.
        waitUntil(() -> db().getGeneralChart(transit).json != null);
        ChartStructure stale = db().getGeneralChart(transit);
        stale.invalidated = true;
        // A timestamp of 1 marks the stored copy as old; opening the row must fetch it again.
        stale.chartTimeStamp = 1;
        db().replaceGeneralChart(stale);
        row(activity.findViewById(R.id.recyclerview), 0).performClick();
        assertEquals(transit, waitDetails(activity, "ChartDetailsTrans").chartId);
        ChartStructure fresh = db().getGeneralChart(transit);
        assertFalse(fresh.invalidated);
        // After the new request the stored timestamp equals the server's updated_seconds and the
        // invalidated flag is cleared.
        assertEquals(serverCharts().getJSONObject(transit).getLong("updated_seconds"), fresh.chartTimeStamp);
    }

    @Test
    public void deleteRefusedOfflineAndStatus8ResetsUserData() throws Exception {
        user = signInWithProfile();
        String transit = serverTransit(2020, "Old one");
        MainActivity activity = launchMe(true);
        waitUntil(() -> db().getGeneralChart(transit) != null);
        tap(activity, R.id.natal_horoscope_card);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitUntil(() -> db().getGeneralChart(transit).json != null);
        swipeLeft(list, 0);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is saved so it can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app treats itself as offline and refuses to delete.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(list, 0).findViewById(R.id.imageButton_chartchooser_deleteconfirm).performClick();
        idle();
        assertEquals(app.getString(R.string.CouldNotConnectToServerToDelete), ShadowToast.getTextOfLatestToast());
        assertNotNull(db().getGeneralChart(transit));
        // The chart, its row and the server copy all remain after the refused delete.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(serverHas(transit));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, status 8 for the next deleteInvalidateCharts call wipes the user's data.
        nextStatus("deleteInvalidateCharts", 8);
        swipeLeft(list, 0);
        row(list, 0).findViewById(R.id.imageButton_chartchooser_deleteconfirm).performClick();
        assertUserDataReset();
    }
}
