/*
 * Exercises the daily horoscope screens end to end under Robolectric for a subscribed user.
 * launchMe signs in, sets the subscription level on the test server and opens the Me tab;
 * openHoroscope then taps the card and returns today's category list. Expected row texts are
 * rebuilt from the horoscope JSON stored in the chart database (shown keeps the categories that
 * have transits, in order, and expectedRows adds the rank and title strings) and compared with
 * what rows lays out. Other tests step through category and transit details, the transit wheel,
 * back navigation, the cache and server refusals, using control to set the server's next status.
 */
package app.horoscope;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.calranex.timepassages.ShadowFileImageDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.aspects.InfoSheetFragment;
import app.aspects.NatalProfileFragment;
import app.billing.BuyMePopup;
import app.chart.ChartDetailsFragment;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.learn.LearnMoreSheet;
import app.model.ChartStructure;

/** Jobs of the daily horoscope (issue 11), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class HoroscopeJobsTest {
    /**
     * The application context is used to reach the chart database and to resolve string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ChartsDBHelper db() {
        return ChartsDBHelper.getInstance(app);
    }

    /** A subscribed user whose chart Ann syncs down; the Me tab shown. */
    private MainActivity launchMe() throws Exception {
        String user = signInWithProfile();
        // control gives this user a subscription level on the test server; without it,
        // onlyAPayingUserOpensTheHoroscope shows the card opening the purchase popup instead.
        control(new JSONObject().put("username", user).put("subscription_level", 2));
        MainActivity activity = launch().get();
        waitUntil(() -> db().getDefaultNatalChart() != null);
        tap(activity, R.id.meTabButton);
        // The Me tab's card is created asynchronously, so it is awaited before any caller taps it.
        waitUntil(() -> activity.findViewById(R.id.natal_edit_card) != null);
        return activity;
    }

    /** Taps the horoscope card and waits for Today's category list. */
    private static RecyclerView openHoroscope(MainActivity activity) {
        tap(activity, R.id.natal_edit_card);
        // The list and its adapter are both awaited, because the adapter is set only once the
        // horoscope is available.
        waitUntil(() -> list(activity, R.id.interp_recycler_view) != null
                && list(activity, R.id.interp_recycler_view).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the tab's first selection, delayed for layout
        return list(activity, R.id.interp_recycler_view);
    }

    private static RecyclerView list(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Lays out a list so that its rows exist, and returns the texts of the rows' titles. */
    private static List<String> rows(RecyclerView list, int textId) {
        // Measuring at an exact 1000 by 4000 pixels makes the RecyclerView bind rows;
        // findViewByPosition returns null for rows outside that height, so every row is expected
        // to fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) list.getLayoutManager().findViewByPosition(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * The fragment currently shown in MainLayout, which the back tests compare against.
     */
    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    /** The categories of a day of the stored horoscope that have transits, in the server's order. */
    private static List<JSONObject> shown(JSONObject day) throws Exception {
        // presentation_order gives the server's order of the category keys; categories without
        // transits are left out.
        JSONArray order = day.getJSONArray("presentation_order");
        List<JSONObject> categories = new ArrayList<>();
        for (int i = 0; i < order.length(); i++) {
            JSONObject c = day.getJSONObject("categories").getJSONObject(order.getString(i));
            // put adds the category's key to its own object, so that expectedRows can later map it
            // to a title.
            if (c.getBoolean("category_has_transits")) categories.add(c.put("key", order.getString(i)));
        }
        return categories;
    }

    /** The row texts a day should give: its shown categories, ranked by score. */
    private List<String> expectedRows(JSONObject day) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JSONObject c : shown(day)) {
            String key = c.getString("key");
            // Strong wins first; otherwise a score above 10 ranks as multiple transits, so a score
            // of 10 gives no_transits and 11 gives multiple_transits.
            int rank = c.getBoolean("strong") ? R.string.strong_transits : c.getInt("score") > 10 ? R.string.multiple_transits : R.string.no_transits;
            // Finance maps to financial_title and Romance to romantic_title; any other key is
            // lowercased and given _title, and getIdentifier finds the string resource by that
            // name.
            int title = app.getResources().getIdentifier((key.equals("Finance") ? "financial" : key.equals("Romance") ? "romantic"
                    : key.toLowerCase()) + "_title", "string", app.getPackageName());
            // Each row reads as the rank text, a space, then the category title.
            texts.add(app.getString(rank) + " " + app.getString(title));
        }
        return texts;
    }

    @Test
    public void opensTodayFromTheMeTabAndStoresTheHoroscope() throws Exception {
        MainActivity activity = launchMe();
        ChartStructure natal = db().getDefaultNatalChart();
        RecyclerView list = openHoroscope(activity);
        // The horoscope opens as a ChartTabFragment under the tag "horoscopeMe", and the top bar
        // is hidden while it shows.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("horoscopeMe") instanceof ChartTabFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.topbar).getVisibility());

        ChartStructure horoscope = db().getHoroscopeForNatal(natal);
        Calendar now = Calendar.getInstance();
        // The stored transit month is compared directly with Calendar.MONTH, so it follows
        // Calendar's numbering from zero.
        assertEquals(now.get(Calendar.DAY_OF_MONTH), horoscope.transitDay);
        assertEquals(now.get(Calendar.MONTH), horoscope.transitMonth);
        List<String> expected = expectedRows(new JSONObject(horoscope.json).getJSONObject("today"));
        // A non-empty expectation keeps the row comparison from passing on two empty lists.
        assertFalse(expected.isEmpty());
        assertEquals(expected, rows(list, R.id.horoscpetransitTitle));
        // Opening the horoscope also stores a premium transit chart for the horoscope's day.
        assertNotNull(db().getPremiumForDate(natal.chartId, "horoscopeTransitChartType", horoscope.transitYear, horoscope.transitMonth,
                horoscope.transitDay, 8, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circle_container).getVisibility());
    }

    @Test
    public void yesterdayAndTomorrowComeFromTheStoredHoroscopeAndReopeningUsesTheCache() throws Exception {
        MainActivity activity = launchMe();
        ChartStructure natal = db().getDefaultNatalChart();
        openHoroscope(activity);
        ChartStructure horoscope = db().getHoroscopeForNatal(natal);
        JSONObject days = new JSONObject(horoscope.json);
        // Tabs 0 and 2 hold yesterday and tomorrow, and both are filled from the same stored JSON.
        tap(activity, R.id.horoscopeTab0Title);
        assertEquals(expectedRows(days.getJSONObject("yesterday")), rows(dayList(activity, 0), R.id.horoscpetransitTitle));
        tap(activity, R.id.horoscopeTab2Title);
        assertEquals(expectedRows(days.getJSONObject("tomorrow")), rows(dayList(activity, 2), R.id.horoscpetransitTitle));

        back(activity);
        offline();
        RecyclerView list = openHoroscope(activity); // offline: only the cache can fill it
        assertEquals(expectedRows(days.getJSONObject("today")), rows(list, R.id.horoscpetransitTitle));
        // The same chart id after reopening shows that the cached horoscope was reused rather than
        // fetched again.
        assertEquals(horoscope.chartId, db().getHoroscopeForNatal(natal).chartId);
    }

    @Test
    public void categoryDetailsListItsTransitsAndTheArrowsStepThroughCategories() throws Exception {
        MainActivity activity = launchMe();
        RecyclerView list = openHoroscope(activity);
        List<String> categories = rows(list, R.id.horoscpetransitTitle);
        JSONObject today = new JSONObject(db().getHoroscopeForNatal(db().getDefaultNatalChart()).json).getJSONObject("today");
        openRow(list, 0);
        // The detail header shows the category's row text in capitals.
        assertEquals(categories.get(0).toUpperCase(), text(activity, R.id.horoscopePersHeader));
        assertFalse(text(activity, R.id.horoscopeBlurb).isEmpty());
        // The detail list shows the text of each of the category's transits, in order.
        assertEquals(transitTexts(shown(today).get(0)), rows(list(activity, R.id.horoscopeTransitList), R.id.horoscpetransitTitle));

        tap(activity, R.id.horoscopenext); // the arrows wrap; with one category they are hidden
        // With three categories, for example, next shows index 1, and two taps on previous go 1 to
        // 0 and then wrap to 2.
        assertEquals(categories.get(1 % categories.size()).toUpperCase(), text(activity, R.id.horoscopePersHeader));
        tap(activity, R.id.horoscopeprevious);
        tap(activity, R.id.horoscopeprevious); // wraps to the last
        assertEquals(categories.get(categories.size() - 1).toUpperCase(), text(activity, R.id.horoscopePersHeader));
    }

    @Test
    public void aTransitShowsItsInterpretationWithNextPreviousAndLearnLinks() throws Exception {
        MainActivity activity = launchMe();
        RecyclerView list = openHoroscope(activity);
        // the category holding the Moon's house transit (Emotional and the house's), with the most transits
        JSONObject today = new JSONObject(db().getHoroscopeForNatal(db().getDefaultNatalChart()).json).getJSONObject("today");
        List<JSONObject> shown = shown(today);
        JSONObject category = null;
        // Picks the category with a Moon transit that has the most transits, so the next and
        // previous arrows have rows to step through.
        for (JSONObject c : shown)
            if (moonHouse(c) >= 0 && (category == null || c.getJSONArray("transits").length() > category.getJSONArray("transits").length())) category = c;
        openRow(list, shown.indexOf(category));
        List<String> titles = transitTexts(category);
        // house is the index of the Moon transit within this category's transits list.
        int house = moonHouse(category);
        // minor names the house, for example "House 5", which the learn link below turns into
        // learn_house_5.
        String minor = category.getJSONArray("transits").getJSONObject(house).getString("minor");
        // The interpretation text is shown only once it is stored locally, so it is awaited before
        // the row is opened.
        waitUntil(() -> db().interpExists("transit", "ASPECT", "moon", minor, false));
        openRow(list(activity, R.id.horoscopeTransitList), house);
        assertEquals(titles.get(house).toUpperCase(), text(activity, R.id.HI_title));
        assertTrue(text(activity, R.id.HI_text), text(activity, R.id.HI_text).startsWith("Moon moves through your "));

        // The house link opens the learn sheet with house definitions on; the planet link opens it
        // with them off.
        assertEquals("learn_house_" + minor.replace("House ", ""), learnKeyOpenedBy(activity, R.id.HI_learnMoreHouse, true));
        assertEquals("learn_moon", learnKeyOpenedBy(activity, R.id.HI_learnMore, false));

        tap(activity, R.id.HI_nextArrow); // the arrows wrap; with one transit they are hidden
        // From the Moon transit at index house, next shows the following transit, wrapping to 0
        // after the last.
        assertEquals(titles.get((house + 1) % titles.size()).toUpperCase(), text(activity, R.id.HI_title));
        tap(activity, R.id.HI_previousArrow);
        assertEquals(titles.get(house).toUpperCase(), text(activity, R.id.HI_title));
    }

    @Test
    public void todaysTransitWheelOpensTheChartDetails() throws Exception {
        MainActivity activity = launchMe();
        ChartStructure natal = db().getDefaultNatalChart();
        openHoroscope(activity);
        ChartStructure horoscope = db().getHoroscopeForNatal(natal);
        ChartStructure transit = db().getPremiumForDate(natal.chartId, "horoscopeTransitChartType", horoscope.transitYear,
                horoscope.transitMonth, horoscope.transitDay, 8, 0);
        tap(activity, R.id.circle_container);
        // The details fragment and its date view appear asynchronously, so both are awaited.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ChartDetailsMe") instanceof ChartDetailsFragment
                && activity.findViewById(R.id.dateView) != null);
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag("ChartDetailsMe");
        // The details open on the stored transit chart, with the chart type "transit".
        assertEquals(transit.chartId, details.requireArguments().getString("chartId"));
        assertEquals("transit", details.requireArguments().getString("chartType"));

        back(activity); // the horoscope's page is made again over the list it kept, and starts no second one
        // ViewPager2 tags each page's fragment "f" plus its item id, so "f1" is today's page.
        Fragment today = top(activity).getChildFragmentManager().findFragmentByTag("f1");
        // One back-stack entry means returning from the details did not push the today page a
        // second time.
        assertEquals(1, today.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backStepsOutOfDetailsThenClosesAndOfflineWithoutCacheCloses() throws Exception {
        MainActivity activity = launchMe();
        RecyclerView list = openHoroscope(activity);
        openRow(list, 0);
        // Back first closes the category details and leaves the horoscope tabs in place.
        back(activity);
        assertNull(activity.findViewById(R.id.horoscopePersHeader));
        assertTrue(top(activity) instanceof ChartTabFragment);
        // The back arrow then returns to the natal profile and shows the top bar again.
        tap(activity, R.id.horoscopeBackArrow);
        assertTrue(top(activity) instanceof NatalProfileFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topbar).getVisibility());

        // With the cached horoscope deleted and no network, the card has nothing to show: it gives
        // a timeout toast and stays on the profile.
        db().deleteChart(db().getHoroscopeForNatal(db().getDefaultNatalChart()));
        offline();
        tap(activity, R.id.natal_edit_card);
        assertEquals(app.getString(R.string.timeOutError), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof NatalProfileFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topbar).getVisibility());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void onlyAPayingUserOpensTheHoroscope() throws Exception {
        signInWithProfile();
        MainActivity activity = launch().get();
        waitUntil(() -> db().getDefaultNatalChart() != null);
        tap(activity, R.id.meTabButton);
        tap(activity, R.id.natal_edit_card);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("popup") instanceof BuyMePopup);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("horoscopeMe"));
        // Nothing is requested or stored for a user who is not subscribed.
        assertNull(db().getHoroscopeForNatal(db().getDefaultNatalChart()));
    }

    @Test
    public void aHoroscopeOfAnotherDayIsRequestedAgainAndReplaced() throws Exception {
        MainActivity activity = launchMe();
        ChartStructure natal = db().getDefaultNatalChart();
        openHoroscope(activity);
        tap(activity, R.id.horoscopeBackArrow);
        ChartStructure old = db().getHoroscopeForNatal(natal);
        // Moving the stored year back one makes the cached horoscope belong to another day.
        old.transitYear--;
        db().replaceGeneralChart(old);

        openHoroscope(activity);
        // A new chart id shows that the horoscope was requested again for the current year.
        waitUntil(() -> !old.chartId.equals(db().getHoroscopeForNatal(natal).chartId));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), db().getHoroscopeForNatal(natal).transitYear);
        // Exactly one horoscope row remains for the natal chart, so the old one was replaced, not
        // kept beside the new one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "TPCharts", "chartType = ? AND natalChartId1 = ?",
                new String[] {"horoscope", natal.chartId}));
    }

    @Test
    public void tappingTheShownTabAgainResetsItsPageAndInfoExplainsTheChoice() throws Exception {
        MainActivity activity = launchMe();
        openRow(openHoroscope(activity), 0);
        assertNotNull(activity.findViewById(R.id.horoscopePersHeader));
        // Tapping the already selected today tab drops the category details and shows the category
        // list again.
        tap(activity, R.id.horoscopeTab1Title);
        assertNull(activity.findViewById(R.id.horoscopePersHeader));
        assertNotNull(activity.findViewById(R.id.interp_recycler_view));

        tap(activity, R.id.horoscpeChooseBtn);
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("chooser_popup");
        assertTrue(info instanceof InfoSheetFragment);
        // The choose button opens an info sheet whose title argument is the choose-transits title
        // string.
        assertEquals(app.getString(R.string.chooseteritstitle), info.requireArguments().getString("Title"));
    }

    @Test
    public void cloudRefusalsShowTheirMessageAndAnUnknownStatusCloses() throws Exception {
        MainActivity activity = launchMe();
        ChartStructure natal = db().getDefaultNatalChart();
        // The toast count is noted so that only a toast from this tap ends the wait.
        int toasts = ShadowToast.shownToastCount();
        // With this status, the error toast shows but the horoscope tabs stay open.
        control(new JSONObject().put("next_status", new JSONObject().put("makeDailyChart", 1)));
        tap(activity, R.id.natal_edit_card);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.unknownInterpError), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof ChartTabFragment);
        tap(activity, R.id.horoscopeBackArrow);

        // With this status, a message dialog is shown; it is dismissed so that the next tap
        // reaches the activity.
        control(new JSONObject().put("next_status", new JSONObject().put("makeDailyChart", 23)));
        tap(activity, R.id.natal_edit_card);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG) != null);
        ((MessageDialog) activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG)).dismiss();
        tap(activity, R.id.horoscopeBackArrow);

        // With this status, the horoscope closes back to the profile with the top bar visible, and
        // no horoscope is stored.
        control(new JSONObject().put("next_status", new JSONObject().put("makeDailyChart", 21)));
        tap(activity, R.id.natal_edit_card);
        waitUntil(() -> top(activity) instanceof NatalProfileFragment);
        assertEquals(app.getString(R.string.unknownInterpError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topbar).getVisibility());
        assertNull(db().getHoroscopeForNatal(natal));
    }

    // ------------------------------------------------------------------ helpers

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void back(MainActivity activity) {
        // MainActivity's own back handling is called directly, then the looper is idled so its
        // fragment changes run.
        activity.onBackPressed(); // the back key, as MainActivity handles it
        idle();
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is cleared; it stays cleared for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The category list of a day page of the pager (0 yesterday, 2 tomorrow). */
    private static RecyclerView dayList(MainActivity activity, int page) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("horoscopeMe");
        waitUntil(() -> {
            Fragment f = tabs.getChildFragmentManager().findFragmentByTag("f" + page);
            RecyclerView l = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.tomorrow_recycleview);
            return l != null && l.getAdapter() != null;
        });
        return tabs.getChildFragmentManager().findFragmentByTag("f" + page).requireView().findViewById(R.id.tomorrow_recycleview);
    }

    private static void openRow(RecyclerView list, int position) {
        // Laying out first makes the row exist, so findViewByPosition does not return null.
        rows(list, R.id.horoscpetransitTitle);
        list.getLayoutManager().findViewByPosition(position).performClick();
        idle();
    }

    /**
     * Returns the index of the first transit whose major is "Moon", or -1 when the category has
     * none.
     */
    private static int moonHouse(JSONObject category) throws Exception {
        for (int i = 0; i < category.getJSONArray("transits").length(); i++)
            if (category.getJSONArray("transits").getJSONObject(i).getString("major").equals("Moon")) return i;
        return -1;
    }

    /** Taps a learn link and returns the key of the sheet it opened (closing the sheet). */
    private static String learnKeyOpenedBy(MainActivity activity, int link, boolean houseDefinitions) {
        tap(activity, link);
        LearnMoreSheet sheet = (LearnMoreSheet) activity.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals(houseDefinitions, sheet.requireArguments().getBoolean("houseDefinitions"));
        assertTrue(sheet.getDialog().isShowing());
        sheet.dismiss();
        idle();
        return sheet.requireArguments().getString("learnKey");
    }

    /**
     * Collects each transit's text in list order, matching the rows of the transit list.
     */
    private static List<String> transitTexts(JSONObject category) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < category.getJSONArray("transits").length(); i++)
            texts.add(category.getJSONArray("transits").getJSONObject(i).getString("text"));
        return texts;
    }
}
