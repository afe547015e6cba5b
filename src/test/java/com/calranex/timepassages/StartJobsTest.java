/*
 * Robolectric tests that drive MainActivity through launch, tab taps and back presses, then check
 * which fragment sits in the MainLayout container, the tab icons' alpha, the latest toast, any
 * MessageDialog, the local chart database and the test server's chart list. The tests share the
 * Application field, the SharedData persistence singleton, the ChartsDBHelper singleton and the
 * ConnectivityManager shadow that offline and online switch. Most tests sign in and seed server
 * charts before launching, then waitUntil the sync has landed before they tap, because the app
 * fills its data in the background.
 */
package com.calranex.timepassages;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.Datastructures.SharedData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import app.aspects.InfoSheetFragment;
import app.aspects.NatalProfileFragment;
import app.aspects.PlanetInterpretationFragment;
import app.chart.ChartDetailsFragment;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.current.ChartsFragment;
import app.current.CurrentFragment;
import app.current.LearnFragment;
import app.current.OnBoardingFragment;
import app.horoscope.ChartTabFragment;
import app.model.ChartStructure;
import app.model.PlanetValue;
import app.onboarding.NewUserSignInPopup;
import app.ui.ChartEditFragment;
import app.ui.MeProfileIntroFragment;

/** Jobs of the app's start (issue 14): routing, the tab bar, the Current and Charts tabs, back and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class StartJobsTest {
    /**
     * The Robolectric application; both the database helper and the connectivity service are
     * looked up through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ start routing

    @Test
    public void launchWithoutSessionShowsOnboarding() {
        // No sign-in happens before launch, so the start routes to the tutorial, clears
        // freshInstall3 and never adds the Current tab.
        MainActivity a = launch().get();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial") instanceof OnBoardingFragment);
        assertFalse(SharedData.getInstance().persistence.freshInstall3);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Current"));
    }

    @Test
    public void launchOfflineWithoutSessionShowsTheExitDialog() {
        // Going offline before launch matters because the route is chosen during start; without a
        // session and a network, the exit dialog replaces the tutorial.
        offline();
        MainActivity a = launch().get();
        MessageDialog dialog = (MessageDialog) a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG);
        assertNotNull(dialog);
        assertEquals(a.getString(R.string.must_connect_to_setup_device), text(dialog.requireView(), R.id.title));
        assertEquals(a.getString(R.string.exit_edit), text(dialog.requireView(), R.id.positive_button));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial"));
    }

    // ------------------------------------------------------------------ tabs

    @Test
    public void tabsOpenTheirScreensAndMarkTheSelectedTab() throws Exception {
        // launchSynced only returns once the default natal chart exists, so the Me tab opens the
        // profile and shows the signed-in user's name "Ann".
        MainActivity a = launchSynced();
        assertTrue(top(a) instanceof CurrentFragment);
        assertSelected(a, R.id.currentTabIcon);
        tap(a, R.id.meTabButton);
        assertTrue(top(a) instanceof NatalProfileFragment);
        assertSelected(a, R.id.meTabIcon);
        assertEquals("Ann", text(a, R.id.meTabTitle));
        tap(a, R.id.chartsTabButton);
        assertTrue(top(a) instanceof ChartsFragment);
        assertSelected(a, R.id.chartsTabIcon);
        tap(a, R.id.learnTabButton);
        assertTrue(top(a) instanceof LearnFragment);
        assertSelected(a, R.id.learnTabIcon);
        tap(a, R.id.settingsTabButton);
        assertTrue(top(a) instanceof SettingsFragment);
        assertSelected(a, R.id.settingsTabIcon);
        // After four tab switches the back stack still holds one entry, so switching tabs does not
        // stack screens.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        tap(a, R.id.currentTabButton);
        assertTrue(top(a) instanceof CurrentFragment);
        assertSelected(a, R.id.currentTabIcon);
    }

    @Test
    public void meTabWithoutDefaultChartOpensTheIntroOnlineOnly() throws Exception {
        // signIn alone leaves no default natal chart; online the Me tab opens the intro, offline
        // it stays on Current and toasts. Returning to Current first makes the second Me tap a
        // fresh navigation.
        signIn();
        MainActivity a = launch().get();
        tap(a, R.id.meTabButton);
        assertTrue(top(a) instanceof MeProfileIntroFragment);
        tap(a, R.id.currentTabButton);
        offline();
        tap(a, R.id.meTabButton);
        assertTrue(top(a) instanceof CurrentFragment);
        assertEquals(a.getString(R.string.no_chart_to_load), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ Current tab

    @Test
    public void currentTabShowsTheSkyAndOpensItsCards() throws Exception {
        MainActivity a = launchSynced();
        // The expected texts are derived from the stored moonJson rather than fixed strings, since
        // the sky data changes from day to day.
        ChartStructure current = waitForCurrent(a);
        JSONObject moon = new JSONObject(current.moonJson);
        assertEquals(day(moon.getString("date")), text(a, R.id.first_frame_date));
        assertEquals("San Francisco, CA", text(a, R.id.first_frame_location));
        // Takes the text between the first " in " and the next colon, so "Moon in Leo: x" gives
        // "Leo".
        String sign = moon.getString("Sign Phrase").split(" in ")[1].split(":")[0];
        String phase = moon.getString("Moon Phase").replace(" Phase", "");
        // The regex takes the optional " Moon", so both "Full Moon in Leo" and "Waxing Gibbous in
        // Leo" pass for their phases.
        assertTrue(text(a, R.id.first_frame_moon_phase_sign).matches(phase + "( Moon)? in " + sign));
        // Worked example: "Moon enters Virgo: Fri 2:10 PM" splits into the event and the time, and
        // the expected text becomes "Enters Virgo Fri at 2:10 PM"; replaceFirst only touches the
        // first space of the time part.
        String[] vocEnd = moon.getString("VoC End").split(": ");
        assertEquals(vocEnd[0].replace("Moon enters", "Enters") + " " + vocEnd[1].replaceFirst(" ", " at "),
                text(a, R.id.first_frame_void_of_course_end));
        JSONObject retro = moon.getJSONObject("Merc Retro");
        // When the retrograde is next, only the date text shows; when it is current, only the
        // Mercury card in the planet chooser shows.
        boolean retroNext = retro.getString("Current or Next").startsWith("Next");
        assertEquals(retroNext ? View.VISIBLE : View.GONE, a.findViewById(R.id.first_frame_mercury_retrograde_text).getVisibility());
        assertEquals(retroNext ? View.GONE : View.VISIBLE, a.findViewById(R.id.planet_chooser_mercury_retro).getVisibility());
        if (retroNext) {
            assertEquals("Next Mercury Retrograde " + day(retro.getString("From")) + " to " + day(retro.getString("To")),
                    text(a, R.id.first_frame_mercury_retrograde_text));
        }
        // The Sun's sign is parsed from the chart's json, not from moonJson, to check the Sun
        // card's header.
        PlanetValue sun = new PlanetValue("Sun", current.json);
        assertEquals("Sun in " + sun.sign, text(a.findViewById(R.id.planet_chooser_sun), R.id.planet_panel_header_text));

        // The interpretation opens with a "planet" argument while the Current icon stays lit; it
        // is left once by the back_text button and once by system back, to cover both exits.
        tap(a, R.id.planet_chooser_sun);
        assertTrue(top(a) instanceof PlanetInterpretationFragment);
        assertEquals("Sun", top(a).requireArguments().getString("planet"));
        assertSelected(a, R.id.currentTabIcon);
        tap(a, R.id.back_text);
        assertFalse(top(a) instanceof PlanetInterpretationFragment);
        tap(a, R.id.planet_chooser_moon);
        assertTrue(top(a) instanceof PlanetInterpretationFragment);
        // The screen title is the upper-cased card phrase, e.g. "MOON IN LEO".
        assertEquals(("Moon in " + sign).toUpperCase(), text(a, R.id.topText));
        back(a);

        // The change button reloads first, so the details screen has to be awaited rather than
        // checked at once.
        tap(a, R.id.change_button); // reloads, then opens the details
        waitUntil(() -> top(a) instanceof ChartDetailsFragment);
        assertEquals(current.chartId, top(a).requireArguments().getString("chartId"));
        // 0 matches no icon id, so every tab icon must be at the dimmed alpha.
        assertSelected(a, 0); // detail screens dim every tab
        assertEquals("current", top(a).requireArguments().getString("chartType"));
    }

    @Test
    public void currentTabShowsVoidMoonAndMercuryRetrogradeCards() throws Exception {
        MainActivity a = launchSynced();
        ChartStructure current = waitForCurrent(a);
        // Fixed moon values replace the server's so that the void-of-course and current-retrograde
        // branches are always exercised.
        JSONObject moon = new JSONObject(current.moonJson)
                .put("Sign Phrase", "Moon in Leo - Moon enters Virgo Fri 2:10 PM")
                .put("VoC Moon", "Void of course: Thu 9:00 PM - Fri 2:10 PM")
                .put("Merc Retro", new JSONObject().put("Current or Next", "Current Mercury Retrograde:").put("From", "").put("To", "2026-12-30"));
        current.moonJson = moon.toString();
        db().replaceGeneralChart(current);
        tap(a, R.id.chartsTabButton);
        // Leaving and returning to the tab rebuilds Current from the database row just replaced.
        tap(a, R.id.currentTabButton); // the stored sky of today is shown as it is
        assertTrue(text(a, R.id.first_frame_moon_phase_sign).endsWith(" in Leo"));
        // This end text matches the part of the overridden Sign Phrase after the dash, with "Moon
        // enters" shortened, and has no "at", unlike the previous test's "VoC End" format.
        assertEquals("Enters Virgo Fri 2:10 PM", text(a, R.id.first_frame_void_of_course_end));
        assertEquals(View.GONE, a.findViewById(R.id.first_frame_mercury_retrograde_text).getVisibility());
        assertEquals("Thu 9:00 PM - Fri 2:10 PM", text(a.findViewById(R.id.planet_chooser_void), R.id.planet_details_text));

        tap(a, R.id.planet_chooser_void);
        assertEquals(a.getString(R.string.void_moon).toUpperCase(), text(a, R.id.topText));
        // The void card's interpretation starts with the void span, then the shared explanation
        // text.
        assertTrue(text(a, R.id.planetInterp).startsWith("Thu 9:00 PM - Fri 2:10 PM\n\n" + a.getString(R.string.Voc_Moon_Text)));
        back(a);
        tap(a, R.id.planet_chooser_mercury_retro);
        assertEquals(a.getString(R.string.Mercury_Retro_Title).toUpperCase(), text(a, R.id.topText));
        // "2026-12-30" is expected back as "Dec 30, 2026", the same form day() produces.
        assertTrue(text(a, R.id.planetInterp).contains("Dec 30, 2026\n\n" + a.getString(R.string.Mercury_Retro_Text)));
    }

    @Test
    public void currentTabOfflineShowsTheStoredSky() throws Exception {
        // The date and moon texts are captured online, then compared after an offline return, so
        // Current must show its stored copy.
        MainActivity a = launchSynced();
        waitForCurrent(a);
        String date = text(a, R.id.first_frame_date);
        String moon = text(a, R.id.first_frame_moon_phase_sign);
        tap(a, R.id.chartsTabButton);
        offline();
        tap(a, R.id.currentTabButton);
        assertTrue(top(a) instanceof CurrentFragment);
        assertEquals(date, text(a, R.id.first_frame_date));
        assertEquals(moon, text(a, R.id.first_frame_moon_phase_sign));
    }

    @Test
    public void currentTabWithoutStoredSkyOfflineOrOnAServerErrorSaysSo() throws Exception {
        // A session without a profile and without network gives an empty MainLayout and the
        // no-chart toast.
        signIn();
        offline();
        MainActivity a = launch().get();
        assertNull(top(a));
        assertEquals(a.getString(R.string.no_chart_to_load), ShadowToast.getTextOfLatestToast());

        online();
        // The status is set before the tap so that the next getCurrentWithMoon call is the one
        // affected; the test then expects the CurrentError toast, a current-chart row whose json
        // is null and an empty date field.
        control(new JSONObject().put("next_status", new JSONObject().put("getCurrentWithMoon", 7)));
        tap(a, R.id.currentTabButton);
        waitUntil(() -> a.getString(R.string.CurrentError).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(db().getCurrentChart().json);
        assertEquals("", text(a, R.id.first_frame_date));
    }

    // ------------------------------------------------------------------ Charts tab

    @Test
    public void chartsTabGroupsOtherChartsAndOpensAProfile() throws Exception {
        // Bob is tagged FAMILY, Cy is untagged and Di is tagged EVENT; the list shows them under
        // Family, Friends and Other, each header followed by its one chart, six rows in all.
        signInWithProfile();
        category(addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false), "FAMILY");
        addServerChart("Cy", "Fox", 1979, 7, 1, 9, 0, "New York", "NY", "United States", false);
        category(addServerChart("Di", "Moe", 2001, 1, 2, 3, 4, "New York", "NY", "United States", false), "EVENT");
        MainActivity a = launch().get();
        // Waits for at least four charts: the three added plus the user's own.
        waitUntil(() -> db().numberOfCharts() >= 4);
        tap(a, R.id.chartsTabButton);
        RecyclerView list = layout(a);
        assertEquals("Family", rowText(list, 0, R.id.header_title));
        assertEquals("Bob Ray", rowText(list, 1, R.id.chart_name_text));
        assertEquals("Friends", rowText(list, 2, R.id.header_title));
        assertEquals("Cy Fox", rowText(list, 3, R.id.chart_name_text));
        assertEquals("Other", rowText(list, 4, R.id.header_title));
        assertEquals("Di Moe", rowText(list, 5, R.id.chart_name_text));
        assertEquals(6, list.getAdapter().getItemCount()); // Ann, the user's own chart, is not listed

        // Position 3 is Cy's row; the profile opens with callerId "Charts" and every tab dimmed.
        list.getLayoutManager().findViewByPosition(3).performClick();
        idle();
        assertTrue(top(a) instanceof NatalProfileFragment);
        assertEquals("Charts", top(a).requireArguments().getString("callerId"));
        assertSelected(a, 0);
        assertEquals("Cy", db().getGeneralChart(top(a).requireArguments().getString("chartId")).firstName);
    }

    @Test
    public void chartsTabDeletesAChartHereAndOnTheServer() throws Exception {
        signInWithProfile();
        String bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        MainActivity a = launch().get();
        waitUntil(() -> db().getGeneralChart(bob) != null);
        tap(a, R.id.chartsTabButton);
        RecyclerView list = layout(a);
        // Row 1 is Bob's row after the Family header; its trash icon stays hidden until the row is
        // marked deleting.
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(1).findViewById(R.id.delete_icon).getVisibility());
        markDeleting(list, 1); // what a swipe to the left does
        // layout is called again so the row view is the one rebound after the deleting flag was
        // set.
        View trash = layout(a).getLayoutManager().findViewByPosition(1).findViewById(R.id.delete_icon);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        assertEquals(0, list.getAdapter().getItemCount()); // the row and its lone header
        waitUntil(() -> db().getGeneralChart(bob) == null);
        // listCharts nests the chart map under value.value, keyed by chart id.
        assertFalse(post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value").has(bob));
    }

    /**
     * Bob's row is deleted, then Cy, who has moved up to row 1, is clicked before the delete
     * finishes; only Bob may disappear.
     */
    @Test
    public void chartsTabDeleteRemovesThatChartEvenWhenAnotherIsOpenedFirst() throws Exception {
        signInWithProfile();
        String bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        String cy = addServerChart("Cy", "Fox", 1990, 5, 6, 7, 8, "London", "England", "United Kingdom", false);
        MainActivity a = launch().get();
        waitUntil(() -> db().getGeneralChart(bob) != null && db().getGeneralChart(cy) != null);
        tap(a, R.id.chartsTabButton);
        markDeleting(layout(a), 1);
        layout(a).getLayoutManager().findViewByPosition(1).findViewById(R.id.delete_icon).performClick();
        // Cy is opened before the server answers the delete
        layout(a).getLayoutManager().findViewByPosition(1).performClick();
        waitUntil(() -> db().getGeneralChart(bob) == null);
        assertNotNull(db().getGeneralChart(cy));
    }

    @Test
    public void chartsTabDeleteRefusedByTheServerKeepsTheChart() throws Exception {
        signInWithProfile();
        String bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        MainActivity a = launch().get();
        waitUntil(() -> db().getGeneralChart(bob) != null);
        tap(a, R.id.chartsTabButton);
        // The status is set before the delete click so that the delete call is the one affected;
        // the test then expects the error_leaving toast and Bob kept both locally and on the
        // server.
        control(new JSONObject().put("next_status", new JSONObject().put("deleteInvalidateCharts", 7)));
        markDeleting(layout(a), 1);
        layout(a).getLayoutManager().findViewByPosition(1).findViewById(R.id.delete_icon).performClick();
        waitUntil(() -> a.getString(R.string.error_leaving).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(db().getGeneralChart(bob));
        assertTrue(post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value").has(bob));
    }

    @Test
    public void newChartOpensTheEditorWhenLoggedIn() throws Exception {
        // The profile user has no other charts, so the empty layout shows; the new-chart button
        // opens the editor with type NewChart, callerId Charts and the global panel hidden.
        MainActivity a = launchSynced();
        tap(a, R.id.chartsTabButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyChartsLayout).getVisibility());
        tap(a, R.id.newChartBarButton);
        ChartEditFragment editor = find(a, ChartEditFragment.class);
        assertEquals("NewChart", editor.requireArguments().getString("type"));
        assertEquals("Charts", editor.requireArguments().getString("callerId"));
        assertEquals(View.GONE, a.findViewById(R.id.globalPanel).getVisibility());
    }

    @Test
    public void chartsTabForAnAnonymousUserOffersSignInAndHelp() throws Exception {
        // With signIn alone the fab opens the help sheet; it is dismissed and idled so it is gone
        // before the next tap.
        signIn();
        MainActivity a = launch().get();
        tap(a, R.id.chartsTabButton);
        tap(a, R.id.fab);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("chooser_popup") instanceof InfoSheetFragment);
        ((InfoSheetFragment) a.getSupportFragmentManager().findFragmentByTag("chooser_popup")).dismiss();
        idle();
        tap(a, R.id.emptyCreateLabel);
        Fragment popup = a.getSupportFragmentManager().findFragmentByTag("popup");
        assertTrue(popup instanceof NewUserSignInPopup);
        // The empty-list label opens the sign-in popup with target request code 101 instead of the
        // editor.
        assertEquals(101, popup.getTargetRequestCode());
        assertNull(find(a, ChartEditFragment.class));
    }

    // ------------------------------------------------------------------ back

    @Test
    public void backFromDetailsAndHoroscopeReturnsToTheProfile() throws Exception {
        signInWithProfile();
        // The customer id is read from the app's settings so the subscription level is set for
        // this user; the wait also covers hasActiveCloudSubscription becoming true.
        control(new JSONObject().put("customer_id", settings().getString("customerId", "")).put("subscription_level", 1));
        String bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        MainActivity a = launch().get();
        waitUntil(() -> db().getGeneralChart(bob) != null && SharedData.getInstance().persistence.hasActiveCloudSubscription);
        tap(a, R.id.chartsTabButton);
        layout(a).getLayoutManager().findViewByPosition(1).performClick();
        idle();
        waitUntil(() -> a.findViewById(R.id.natal_details_card) != null);
        tap(a, R.id.natal_details_card);
        waitUntil(() -> top(a) instanceof ChartDetailsFragment);
        // The card buttons are hidden while details are open and shown again after back.
        assertEquals(View.GONE, a.findViewById(R.id.card_view_buttons).getVisibility());
        back(a);
        assertTrue(top(a) instanceof NatalProfileFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_view_buttons).getVisibility());
        // Back steps from horoscope to profile to Charts, and at the Charts root it neither
        // changes screen nor finishes the activity.
        tap(a, R.id.natal_edit_card); // the horoscope
        waitUntil(() -> top(a) instanceof ChartTabFragment);
        back(a);
        assertTrue(top(a) instanceof NatalProfileFragment);
        back(a);
        assertTrue(top(a) instanceof ChartsFragment);
        back(a); // a tab's root screen: back does nothing
        assertTrue(top(a) instanceof ChartsFragment);
        assertFalse(a.isFinishing());
    }

    // ------------------------------------------------------------------ rating prompt

    @Test
    public void ratingPromptAsksOnceAndOpensTheStore() throws Exception {
        signInWithProfile();
        // Committed before launch so the startup Current tab already sees 200 points and shows the
        // prompt.
        settings().edit().putInt("nagPoints", 200).commit();
        MainActivity a = launch().get(); // the start opens Current
        MessageDialog ask = prompt(a);
        assertEquals(a.getString(R.string.enjoying), text(ask.requireView(), R.id.title));
        ask.requireView().findViewById(R.id.negative_button).performClick(); // "Yes, I do"
        idle();
        MessageDialog rate = prompt(a);
        assertEquals(a.getString(R.string.enjoying_dialog_title), text(rate.requireView(), R.id.title));
        rate.requireView().findViewById(R.id.negative_button).performClick(); // "Rate it"
        idle();
        // Choosing to rate starts a market intent for the app's own package and sets hasReviewed,
        // so later tab switches do not ask again.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
        assertTrue(SharedData.getInstance().persistence.hasReviewed);
        tap(a, R.id.meTabButton);
        tap(a, R.id.currentTabButton);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
    }

    @Test
    public void ratingPromptNotEnjoyingOpensTheSupportPage() throws Exception {
        MainActivity a = launchSynced();
        // 180 points, set directly in memory, are enough for the next tab switch to ask.
        SharedData.getInstance().persistence.nagPoints = 180;
        tap(a, R.id.meTabButton);
        prompt(a).requireView().findViewById(R.id.positive_button).performClick(); // "Not now"
        idle();
        MessageDialog sorry = prompt(a);
        assertEquals(a.getString(R.string.not_enjoying_title), text(sorry.requireView(), R.id.title));
        sorry.requireView().findViewById(R.id.negative_button).performClick(); // "Open support page"
        idle();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://"));
        // Opening the support page takes 540 points off: 180 - 540 = -360, below the 180 needed,
        // so the next tab switch asks nothing.
        assertEquals(180 - 540, SharedData.getInstance().persistence.nagPoints);
        tap(a, R.id.currentTabButton);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
    }

    /**
     * Each step blocks the prompt with one condition alone (179 points, no real login, already
     * reviewed, offline) and restores the previous one, so each condition is shown to be required.
     */
    @Test
    public void ratingPromptNeedsRealLoginPointsNoReviewAndNetwork() throws Exception {
        MainActivity a = launchSynced();
        waitForCurrent(a);
        app.model.AppSettings s = SharedData.getInstance().persistence;
        s.nagPoints = 179;
        tap(a, R.id.currentTabButton);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
        s.nagPoints = 180;
        s.hasLoggedInForReal = false;
        tap(a, R.id.currentTabButton);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
        s.hasLoggedInForReal = true;
        s.hasReviewed = true;
        tap(a, R.id.meTabButton);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
        s.hasReviewed = false;
        offline();
        tap(a, R.id.currentTabButton);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG));
    }

    // ------------------------------------------------------------------ helpers

    /** A server date (2026-12-15) as the app shows it (Dec 15, 2026). */
    private static String day(String ymd) {
        // Locale.US keeps the month abbreviation in English whatever the device locale is.
        return LocalDate.parse(ymd).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
    }

    private ChartsDBHelper db() {
        // The same singleton the app writes to, so reads here see its synced data.
        return ChartsDBHelper.getInstance(app);
    }

    /**
     * Signs in with a profile, launches, and returns only once the default natal chart is stored,
     * so taps start from a synced state.
     */
    private MainActivity launchSynced() throws Exception {
        signInWithProfile();
        MainActivity a = launch().get();
        waitUntil(() -> db().getDefaultNatalChart() != null);
        return a;
    }

    /**
     * Idles first so a dialog posted after the last tap is attached; fails with "no prompt"
     * otherwise.
     */
    private static MessageDialog prompt(MainActivity a) {
        idle();
        MessageDialog d = (MessageDialog) a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG);
        assertNotNull("no prompt", d);
        return d;
    }

    /**
     * Waits both for the stored moon data and for the date field to be filled, so callers read
     * views that are already bound.
     */
    private ChartStructure waitForCurrent(MainActivity a) {
        waitUntil(() -> db().getCurrentChart() != null && db().getCurrentChart().moonJson != null
                && !text(a, R.id.first_frame_date).isEmpty());
        return db().getCurrentChart();
    }

    private void offline() {
        // A null active network is how the app sees no connection; it stays in effect until online
        // is called.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private void online() {
        // A connected Wi-Fi network restores the online state for the rest of the test.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sets a chart's category on the test server before launch, so the app syncs it with the
     * category.
     */
    private static void category(String chartId, String category) throws Exception {
        post("updateChartMisc", new JSONObject().put("chart_id", chartId).put("category", category));
    }

    /**
     * Reflection reaches the adapter's setItemDeleting, which the test cannot call by type;
     * setAccessible allows the call even when the class is not public, and idle lets the rebind
     * happen.
     */
    private static void markDeleting(RecyclerView list, int position) throws Exception {
        java.lang.reflect.Method m = list.getAdapter().getClass().getMethod("setItemDeleting", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(list.getAdapter(), position, true);
        idle();
    }

    /**
     * Measures and lays out the list at 1000 by 3000 pixels so findViewByPosition returns bound
     * rows; call it again after the adapter changes.
     */
    private static RecyclerView layout(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.charts_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /**
     * Throws if the row at that position is not laid out.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return text(list.getLayoutManager().findViewByPosition(position), id);
    }

    /**
     * The selected icon must be at alpha 1 and every other at 0.5; an id matching none expects all
     * dimmed.
     */
    private static void assertSelected(MainActivity a, int iconId) {
        for (int id : new int[] {R.id.currentTabIcon, R.id.meTabIcon, R.id.chartsTabIcon, R.id.learnTabIcon, R.id.settingsTabIcon}) {
            assertEquals(id == iconId ? 1f : 0.5f, a.findViewById(id).getAlpha(), 0.001f);
        }
    }

    private static void back(MainActivity a) {
        a.onBackPressed();
        idle();
    }

    private static <T extends Fragment> T find(MainActivity a, Class<T> type) {
        // Searches every fragment in the manager, not just the one in MainLayout, and returns the
        // first of the type or null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static Fragment top(MainActivity a) {
        // Null when nothing is in the container, as when a start routes nowhere.
        return a.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    private static String text(MainActivity a, int id) {
        // Searches the whole window, so views in any fragment of the activity can be read.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
