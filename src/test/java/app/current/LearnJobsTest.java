/*
 * Drives the app from launch through the Learn tab and the planet, aspect and multi-planet
 * interpretation viewers. It checks what each screen shows against the glossary strings and the
 * interpretations stored in ChartsDBHelper. Each test signs in through AppTestSupport, launches
 * MainActivity and taps through the UI. openMeTab and openComparison first wait for the start-up
 * sync to bring charts, subscription state and interpretations into the database. Expected texts
 * come from the same resources or the stored JSONArray, so the assertions check how a viewer
 * assembles them, such as the two newlines after a definition.
 */
package app.current;

import static com.calranex.timepassages.AppTestSupport.addServerChart;
import static com.calranex.timepassages.AppTestSupport.control;
import static com.calranex.timepassages.AppTestSupport.idle;
import static com.calranex.timepassages.AppTestSupport.launch;
import static com.calranex.timepassages.AppTestSupport.post;
import static com.calranex.timepassages.AppTestSupport.signIn;
import static com.calranex.timepassages.AppTestSupport.signInWithProfile;
import static com.calranex.timepassages.AppTestSupport.tap;
import static com.calranex.timepassages.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.calranex.timepassages.ShadowFileImageDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Iterator;

import app.aspects.AspectInterpsFragment;
import app.aspects.IconPickerDialog;
import app.aspects.InfoSheetFragment;
import app.aspects.MultiPlanetInterpretationsFragment;
import app.aspects.PlanetInterpretationFragment;
import app.aspects2.ComparisonGraphFragment;
import app.chart2.ChartsDBHelper;
import app.learn.LearnDefinitionFragment;
import app.learn.LearnListFragment;
import app.learn.LearnMoreSheet;
import app.learn.PlanetLearnFragment;
import app.learn.SignLearnFragment;
import app.model.AspectValue;
import app.model.ChartStructure;
import app.model.PlanetValue;

/** Jobs of the Learn tab and the interpretation viewers (issue 6), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class LearnJobsTest {

    // ------------------------------------------------------------------ Learn tab

    @Test
    public void learnIntroShowsItsDefinition() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_learn_intro);
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        // Titles are shown upper case, and every definition body ends with two appended newlines.
        assertEquals("INTRODUCTION", text(a, R.id.txtWordText));
        assertEquals(a.getString(R.string.learn_intro_def) + "\n\n", text(a, R.id.txtDefinition));
        // The intro is shown alone, so its scroll navigation is hidden, unlike the glossary
        // entries below that step with imgUp and imgDown.
        assertEquals(View.GONE, a.findViewById(R.id.layoutScrollNav).getVisibility());
    }

    @Test
    public void glossaryListIsSortedAndDefinitionsStepBothWays() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_general_terms);
        assertTrue(top(a) instanceof LearnListFragment);
        assertEquals("GENERAL TERMS", text(a, R.id.txtTitle));
        ListView list = a.findViewById(R.id.listView1);
        // the glossary holds zodiac, orb, ephemeris, natal chart; the list is sorted
        assertEquals(4, list.getCount());
        // Sorted, the four read Ephemeris, Natal chart, Orb, Zodiac; positions 0 and 3 pin both
        // ends.
        assertEquals("Ephemeris", rowText(list, 0));
        assertEquals("Zodiac", rowText(list, 3));

        // Position 1 is "Natal chart" in that sorted order.
        list.performItemClick(null, 1, 1);
        // Unlike tap, a direct performItemClick is followed by idle() before the new screen's
        // views are read.
        idle();
        assertEquals("NATAL CHART", text(a, R.id.txtWordText));
        // Down moves forward one entry, from position 1 to 2, ORB.
        tap(a, R.id.imgDown);
        assertEquals("ORB", text(a, R.id.txtWordText));
        assertEquals(a.getString(R.string.learn_orb_def) + "\n\n", text(a, R.id.txtDefinition));
        tap(a, R.id.imgUp);
        // Two steps up from ORB pass NATAL CHART and land on EPHEMERIS, position 0.
        tap(a, R.id.imgUp);
        assertEquals("EPHEMERIS", text(a, R.id.txtWordText));
        tap(a, R.id.imgUp); // wraps to the last
        assertEquals("ZODIAC", text(a, R.id.txtWordText));
        tap(a, R.id.imgDown); // and on to the first
        assertEquals("EPHEMERIS", text(a, R.id.txtWordText));

        // fab1 leaves the definition and returns to the list it was opened from.
        tap(a, R.id.fab1);
        assertTrue(top(a) instanceof LearnListFragment);
    }

    @Test
    public void planetaryBodiesOpenABodysDefinition() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_planetary_bodies);
        assertTrue(top(a) instanceof PlanetLearnFragment);
        ListView list = a.findViewById(R.id.planet_list);
        // Thirteen bodies; position 4 is Mars, and down steps on to Jupiter.
        assertEquals(13, list.getCount());
        list.performItemClick(null, 4, 4);
        idle();
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        assertEquals("MARS", text(a, R.id.txtWordText));
        assertEquals(a.getString(R.string.learn_mars_def) + "\n\n", text(a, R.id.txtDefinition));
        // A body's definition shows its image, which the glossary entries do not assert.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgPlanet).getVisibility());
        tap(a, R.id.imgDown);
        assertEquals("JUPITER", text(a, R.id.txtWordText));
    }

    @Test
    public void signsGridOpensASignInSignMode() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_signs);
        assertTrue(top(a) instanceof SignLearnFragment);
        // Tiles are indexed from zero, so sign4 is the fifth sign, Leo.
        assertEquals("Leo", text(a.findViewById(R.id.sign4), R.id.item_text));
        tap(a, R.id.sign4);
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        // Sign mode shows the category block and hides the symbols layout; the body goes to
        // txtHeading1, not txtDefinition.
        assertEquals(View.VISIBLE, a.findViewById(R.id.categoryWordDisplayNode).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutSymbols).getVisibility());
        assertEquals("LEO", text(a, R.id.txtTitle));
        // The sign's symbol, ruler, house, element, mode, motto and date range each fill their own
        // field.
        assertEquals("lion", text(a, R.id.txtSymbolTitle));
        assertEquals("Sun", text(a, R.id.labelCaption));
        assertEquals("5th House", text(a, R.id.txtMainCaption));
        assertEquals("Fire", text(a, R.id.txtFirstSignName));
        assertEquals("Fixed", text(a, R.id.txtSecondName));
        assertEquals("I will", text(a, R.id.txtMainCaption3));
        assertEquals("July 23 - August 22", text(a, R.id.txtWordCat));
        assertEquals(a.getString(R.string.learn_leo_def) + "\n\n", text(a, R.id.txtHeading1));
        tap(a, R.id.imgDown);
        // Stepping down moves to the next sign, and every field follows: Virgo's ruler is Mercury
        // and its mode Mutable.
        assertEquals("VIRGO", text(a, R.id.txtTitle));
        assertEquals("Mercury", text(a, R.id.labelCaption));
        assertEquals("Mutable", text(a, R.id.txtSecondName));
    }

    /** Elements and modes keep the glossary's order; the other topics are sorted. */
    @Test
    public void elementsAndModesKeepGlossaryOrder() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_elements_modes);
        ListView list = a.findViewById(R.id.listView1);
        // Seven rows with Fire first and Cardinal at 4; a sorted list would put Cardinal before
        // Fire, so this order is the glossary's own.
        assertEquals(7, list.getCount());
        assertEquals("Fire", rowText(list, 0));
        assertEquals("Water", rowText(list, 3));
        assertEquals("Cardinal", rowText(list, 4));
    }

    // ------------------------------------------------------------------ interpretation viewers

    @Test
    public void meTabCardsShowTheStoredPlanetInterpretations() throws Exception {
        // Without a subscription, the Me tab's sun, moon and ascendant cards still open their
        // interpretations.
        MainActivity a = openMeTab(false);
        ChartsDBHelper db = ChartsDBHelper.getInstance(a);
        ChartStructure chart = db.getDefaultNatalChart();
        String[] planets = {"Sun", "Moon", "Ascendant"};
        String[] titles = {"SUN IN TAURUS", "MOON IN AQUARIUS", "VIRGO ASCENDANT"};
        int[] cards = {R.id.natal_sun_card, R.id.natal_moon_card, R.id.natal_asc_card};
        for (int i = 0; i < cards.length; i++) {
            // The interpretation key (rawPlanet, house, sign, activeHouse) comes from the chart
            // JSON, the same way the viewer looks it up.
            PlanetValue p = new PlanetValue(planets[i], chart.json);
            // The start-up sync fetches interpretations in the background, so the test waits until
            // this one is stored.
            waitUntil(() -> db.fetchInterpretation("natal", p.rawPlanet, p.house, p.sign, p.activeHouse) != null);
            JSONArray stored = db.fetchInterpretation("natal", p.rawPlanet, p.house, p.sign, p.activeHouse);
            tap(a, cards[i]);
            assertTrue(top(a) instanceof PlanetInterpretationFragment);
            // A planet's title reads "SUN IN TAURUS", while the ascendant puts the sign first:
            // "VIRGO ASCENDANT".
            assertEquals(titles[i], text(a, R.id.topText));
            assertEquals(p.coordinates, text(a, R.id.middleText));
            assertEquals(2, stored.length());
            // The two stored paragraphs are joined by a blank line, and the text ends with three
            // newlines.
            assertEquals(stored.getString(0) + "\n\n" + stored.getString(1) + "\n\n\n", text(a, R.id.planetInterp));
            // Back returns to the Me tab so the next card can be tapped.
            a.getOnBackPressedDispatcher().onBackPressed();
            idle();
        }
    }

    /** Nothing stored for the chart: the viewer says so, for a planet and for the ascendant. */
    @Test
    public void planetInterpretationWithoutStoredTextSaysSo() throws Exception {
        MainActivity a = openMeTab(false);
        ChartsDBHelper db = ChartsDBHelper.getInstance(a);
        PlanetValue sun = new PlanetValue("Sun", db.getDefaultNatalChart().json);
        // Waiting until the sun's text is stored means the deletion removes what the sync already
        // wrote, rather than running before it.
        waitUntil(() -> db.fetchInterpretation("natal", sun.rawPlanet, sun.house, sun.sign, sun.activeHouse) != null);
        db.deleteAllInterpretations();
        for (int card : new int[] {R.id.natal_sun_card, R.id.natal_asc_card}) {
            tap(a, card);
            assertTrue(top(a) instanceof PlanetInterpretationFragment);
            // Trimmed because the viewer appends newlines to the message, as it does to real text.
            assertEquals(a.getString(R.string.interp_not_available), text(a, R.id.planetInterp).trim());
            a.getOnBackPressedDispatcher().onBackPressed();
            idle();
        }
    }

    @Test
    public void currentTabSunCardShowsTheStoredInterpretation() throws Exception {
        signIn();
        MainActivity a = launch().get();
        ChartsDBHelper db = ChartsDBHelper.getInstance(a);
        // The current chart and its JSON arrive with the sync, and the PlanetValue below needs
        // both.
        waitUntil(() -> db.getCurrentChart() != null && db.getCurrentChart().json != null);
        PlanetValue sun = new PlanetValue("Sun", db.getCurrentChart().json);
        // The Current tab uses the "current" chart type as its key, not "natal".
        waitUntil(() -> db.fetchInterpretation("current", sun.rawPlanet, sun.house, sun.sign, sun.activeHouse) != null);
        JSONArray stored = db.fetchInterpretation("current", sun.rawPlanet, sun.house, sun.sign, sun.activeHouse);
        tap(a, R.id.planet_chooser_sun);
        assertTrue(top(a) instanceof PlanetInterpretationFragment);
        // The title is built as "Sun in " plus the sign, upper-cased.
        assertEquals(("Sun in " + sun.sign).toUpperCase(), text(a, R.id.topText));
        assertEquals(stored.getString(0) + "\n\n" + stored.getString(1) + "\n\n\n", text(a, R.id.planetInterp));
    }

    @Test
    public void aspectInterpretationsStepThroughTheChartsAspects() throws Exception {
        MainActivity a = openMeTab(true);
        ArrayList<String> aspects = openAspectViewer(a);
        // More than two aspects are needed so that wrapping back from the first reaches a last
        // entry distinct from both first and second.
        assertTrue(aspects.size() > 2);
        assertAspectShown(a, aspects.get(0));
        tap(a, R.id.next_indicator);
        assertAspectShown(a, aspects.get(1));
        tap(a, R.id.prev_indicator);
        // From the second aspect, two steps back reach the first and then wrap to the last.
        tap(a, R.id.prev_indicator); // wraps to the last
        assertAspectShown(a, aspects.get(aspects.size() - 1));
        tap(a, R.id.next_indicator); // and on to the first
        assertAspectShown(a, aspects.get(0));
    }

    /** An aspect's learn links: a planet opens the bodies list, the ascendant the houses (glossary order). */
    @Test
    public void aspectLearnLinksOpenBodiesOrHouses() throws Exception {
        MainActivity a = openMeTab(true);
        ArrayList<String> aspects = openAspectViewer(a);
        // Rotates the list and the viewer in step, so aspects.get(0) always matches the aspect
        // shown, until the second planet is the Ascendant.
        while (!new AspectValue(aspects.get(0)).secondPlanetName.equals("Ascendant")) {
            aspects.add(aspects.remove(0));
            tap(a, R.id.next_indicator);
        }
        tap(a, R.id.left_link);
        // Learn links open a LearnMoreSheet tagged "popup"; its button text is "Learn more" plus
        // the list it leads to.
        LearnMoreSheet sheet = (LearnMoreSheet) a.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals(new AspectValue(aspects.get(0)).firstPlanetName, text(sheet.requireView(), R.id.popupTitle));
        assertEquals(a.getString(R.string.LearnMore) + a.getString(R.string.PlanetaryBodies), text(sheet.requireView(), R.id.learnMore));
        // Cancel closes the sheet before the other link is tried.
        sheet.requireView().findViewById(R.id.cancel).performClick();
        idle();

        tap(a, R.id.right_link);
        sheet = (LearnMoreSheet) a.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals("Ascendant", text(sheet.requireView(), R.id.popupTitle));
        assertEquals(a.getString(R.string.LearnMore) + a.getString(R.string.Houses), text(sheet.requireView(), R.id.learnMore));
        // For the Ascendant, learnMore opens the houses list rather than the bodies.
        sheet.requireView().findViewById(R.id.learnMore).performClick();
        idle();
        assertTrue(top(a) instanceof LearnListFragment);
        ListView houses = a.findViewById(R.id.listView1);
        // Fifteen rows in glossary order: the note on house calculations first, and the first
        // house at position 3.
        assertEquals(15, houses.getCount());
        assertEquals(a.getString(R.string.houses_000_about_house_calculations), rowText(houses, 0));
        assertEquals(a.getString(R.string.learn_house_1), rowText(houses, 3));
    }

    @Test
    public void multiPlanetInterpretationsStepWithWrapAround() throws Exception {
        MainActivity a = openComparison();
        tap(a, R.id.planets);
        // The planets list fills after the comparison data loads; more than two rows lets
        // wrap-around be checked.
        waitUntil(() -> a.findViewById(R.id.planets_list) != null && ((ListView) a.findViewById(R.id.planets_list)).getCount() > 2);
        ((ListView) a.findViewById(R.id.planets_list)).performItemClick(null, 0, 0);
        idle();
        // The viewer may sit inside another fragment, so it is found by searching the nested
        // managers; its arguments list the planets it steps through.
        MultiPlanetInterpretationsFragment viewer = find(a.getSupportFragmentManager(), MultiPlanetInterpretationsFragment.class);
        ArrayList<String> planets = viewer.requireArguments().getStringArrayList("jsonArrary");
        assertPlanetShown(a, planets.get(0));
        // Left from the first planet wraps to the last.
        tap(a, R.id.leftArrowIcon); // wraps to the last
        assertPlanetShown(a, planets.get(planets.size() - 1));
        tap(a, R.id.rightArrowIcon); // and on to the first
        assertPlanetShown(a, planets.get(0));
        tap(a, R.id.rightArrowIcon);
        assertPlanetShown(a, planets.get(1));

        tap(a, R.id.signInfoButton);
        LearnMoreSheet sheet = (LearnMoreSheet) a.getSupportFragmentManager().findFragmentByTag("popup");
        // The sign info sheet is titled with the sign of the planet now shown, the second one.
        assertEquals(new PlanetValue(planets.get(1)).sign, text(sheet.requireView(), R.id.popupTitle));
        sheet.requireView().findViewById(R.id.learnMore).performClick();
        idle();
        assertTrue(top(a) instanceof SignLearnFragment);
    }

    @Test
    public void learnMoreSheetOpensTheMatchingList() throws Exception {
        MainActivity a = openMeTab(false);
        tap(a, R.id.natal_sun_card);
        tap(a, R.id.planetLink);
        LearnMoreSheet sheet = (LearnMoreSheet) a.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals("Sun", text(sheet.requireView(), R.id.popupTitle));
        assertEquals(a.getString(R.string.LearnMore) + a.getString(R.string.PlanetaryBodies), text(sheet.requireView(), R.id.learnMore));
        sheet.requireView().findViewById(R.id.learnMore).performClick();
        idle();
        // learnMore closes the sheet as well as opening the bodies list.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("popup"));
        assertTrue(top(a) instanceof PlanetLearnFragment);
        assertEquals(13, ((ListView) a.findViewById(R.id.planet_list)).getCount());

        // Back returns to the sun's interpretation, whose sign link is used next.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
        tap(a, R.id.signLink);
        sheet = (LearnMoreSheet) a.getSupportFragmentManager().findFragmentByTag("popup");
        assertEquals("Taurus", text(sheet.requireView(), R.id.popupTitle));
        // The sign sheet shows the sign's definition with the same two trailing newlines.
        assertEquals(a.getString(R.string.learn_taurus_def) + "\n\n", text(sheet.requireView(), R.id.popupText));
        sheet.requireView().findViewById(R.id.cancel).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("popup"));
        // Opened again after cancel, to check that learnMore leads to the signs grid.
        tap(a, R.id.signLink);
        ((LearnMoreSheet) a.getSupportFragmentManager().findFragmentByTag("popup")).requireView().findViewById(R.id.learnMore).performClick();
        idle();
        assertTrue(top(a) instanceof SignLearnFragment);
    }

    @Test
    public void infoSheetAndGlyphLegendOpenAndClose() throws Exception {
        MainActivity a = openMeTab(true);
        tap(a, R.id.natal_details_card);
        tap(a, R.id.infoButton);
        // The info sheet is tagged "dialog"; for the natal chart it hides more_info, which the
        // house-systems sheet below shows.
        InfoSheetFragment info = (InfoSheetFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(a.getString(R.string.titleNatalChart), text(info.requireView(), R.id._title));
        assertEquals(a.getString(R.string.natalInfo), text(info.requireView(), R.id.description));
        assertEquals(View.GONE, info.requireView().findViewById(R.id.more_info).getVisibility());
        info.requireView().findViewById(R.id.close).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));

        tap(a, R.id.popupBtn);
        // The glyph legend is an IconPickerDialog tagged "popup" whose picker lists at least one
        // glyph.
        IconPickerDialog legend = (IconPickerDialog) a.getSupportFragmentManager().findFragmentByTag("popup");
        assertTrue(legend.getDialog().isShowing());
        assertTrue(((RecyclerView) legend.requireView().findViewById(R.id.planetPicker)).getAdapter().getItemCount() > 0);
        legend.requireView().findViewById(R.id.doneButton).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("popup"));
    }

    @Test
    public void houseSystemsInfoLearnMoreOpensItsDefinition() throws Exception {
        MainActivity a = openMeTab(true);
        tap(a, R.id.natal_details_card);
        tap(a, R.id.settingsButton);
        // The chart settings open as a fragment tagged "SettingsChartSettings", and the info
        // button lives in its view.
        Fragment settings = a.getSupportFragmentManager().findFragmentByTag("SettingsChartSettings");
        settings.requireView().findViewById(R.id.houseCalcInfo).performClick();
        idle();
        // This info sheet is tagged "chooser_popup" and, unlike the natal one, offers more_info.
        InfoSheetFragment info = (InfoSheetFragment) a.getSupportFragmentManager().findFragmentByTag("chooser_popup");
        View more = info.requireView().findViewById(R.id.more_info);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idle();
        // more_info dismisses the sheet and opens the definition, titled with the upper-cased
        // string.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("chooser_popup"));
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        assertEquals(a.getString(R.string.houses_000_about_house_calculations).toUpperCase(), text(a, R.id.txtWordText));
        assertEquals(a.getString(R.string.houses_000_about_house_calculations_def) + "\n\n", text(a, R.id.txtDefinition));
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity openLearnTab() throws Exception {
        signIn();
        MainActivity a = launch().get();
        tap(a, R.id.learnTabButton);
        // openLearnTab asserts the Learn menu fragment fills MainLayout, so callers start from it.
        assertTrue(top(a) instanceof LearnFragment);
        return a;
    }

    /** A logged-in user whose default chart the start-up sync brings in; subscribed when asked. */
    private static MainActivity openMeTab(boolean subscribed) throws Exception {
        String user = signInWithProfile();
        // control sets the server account's subscription level before launch, so the start-up sync
        // sees it.
        if (subscribed) control(new JSONObject().put("username", user).put("subscription_level", 1));
        MainActivity a = launch().get();
        // Short-circuits when not subscribed; otherwise the test also waits for the sync to set
        // the subscription flag.
        waitUntil(() -> ChartsDBHelper.getInstance(a).getDefaultNatalChart() != null
                && (!subscribed || SharedData.getInstance().persistence.hasActiveCloudSubscription));
        tap(a, R.id.meTabButton);
        // The Me tab builds its cards after the tap, so the sun card is waited for.
        waitUntil(() -> a.findViewById(R.id.natal_sun_card) != null);
        return a;
    }

    /** Chart details > Aspects > the first aspect; returns the aspects the viewer steps through. */
    private static ArrayList<String> openAspectViewer(MainActivity a) {
        tap(a, R.id.natal_details_card);
        tap(a, R.id.aspect_tab);
        waitUntil(() -> a.findViewById(R.id.aspectListView) != null && ((ListView) a.findViewById(R.id.aspectListView)).getCount() > 2);
        ((ListView) a.findViewById(R.id.aspectListView)).performItemClick(null, 1, 1);
        idle();
        return find(a.getSupportFragmentManager(), AspectInterpsFragment.class).requireArguments().getStringArrayList("jsonArrary");
    }

    /** Ann (default) and Bob with their relationship chart on the server, subscribed; Me tab > relationship > the comparison. */
    private static MainActivity openComparison() throws Exception {
        String user = signInWithProfile();
        String bob = addServerChart("Bob", "Ray", 1985, 3, 4, 6, 15, "London", "England", "United Kingdom", false);
        String ann = null;
        // Only the profile's chart and Bob's are on the server, so the id that isn't Bob's is
        // Ann's default chart.
        JSONObject list = post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
        for (Iterator<String> k = list.keys(); k.hasNext(); ) {
            String id = k.next();
            if (!id.equals(bob)) ann = id;
        }
        // Builds the relationship chart on the server before launch, so the sync brings it in.
        post("makeRelationshipChart", new JSONObject().put("is_update", false).put("source1_chart_id", ann)
                .put("source2_chart_id", bob).put("return_2charts", true).put("report_flavor", "romantic_context"));
        control(new JSONObject().put("username", user).put("subscription_level", 1));
        MainActivity a = launch().get();
        ChartsDBHelper db = ChartsDBHelper.getInstance(a);
        // ann is reassigned in the loop and so can't be captured by the lambda; this copy is
        // effectively final.
        String annId = ann;
        // Waits until four charts are stored, the relationship chart for Ann and Bob has its JSON
        // and the subscription is active.
        waitUntil(() -> db.numberOfCharts() == 4 && db.getComparisonChart(annId, bob, "relationship").json != null
                && SharedData.getInstance().persistence.hasActiveCloudSubscription);
        tap(a, R.id.meTabButton);
        waitUntil(() -> a.findViewById(R.id.natal_solar_return_card) != null);
        tap(a, R.id.natal_solar_return_card);
        RecyclerView rows = a.findViewById(R.id.update_chart_list);
        // RecyclerView rows have views only after layout, so the list is measured and laid out at
        // a fixed 1000 by 3000 before findViewByPosition.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);
        rows.getLayoutManager().findViewByPosition(1).performClick(); // row 0 is the header
        idle();
        waitUntil(() -> top(a) instanceof ComparisonGraphFragment);
        return a;
    }

    /** The aspect viewer shows the aspect's planets and name in its title, and the stored interpretation. */
    private static void assertAspectShown(MainActivity a, String aspectJson) throws Exception {
        AspectValue aspect = new AspectValue(aspectJson);
        String title = text(a, R.id.title_text);
        // The title is given as the failure message; it must begin with the first planet, end with
        // the second and name the aspect.
        assertTrue(title, title.startsWith(aspect.firstPlanetName.toUpperCase()) && title.endsWith(aspect.secondPlanetName.toUpperCase())
                && title.contains(aspect.aspectName.toUpperCase()));
        // Aspects are stored under the planet key "ASPECT", with the aspect's major and minor keys
        // as house and sign.
        JSONArray stored = ChartsDBHelper.getInstance(a).fetchInterpretation("natal", "ASPECT", aspect.majorKey, aspect.minorKey, false);
        // Only the last stored paragraph, trimmed, is checked, as contained anywhere in the shown
        // text.
        assertTrue(text(a, R.id.interp).contains(stored.getString(stored.length() - 1).trim()));
    }

    /** The multi-planet viewer shows the planet, its place and the stored relationship interpretation. */
    private static void assertPlanetShown(MainActivity a, String planetJson) throws Exception {
        PlanetValue p = new PlanetValue(planetJson);
        assertTrue(text(a, R.id.header), text(a, R.id.header).contains(p.planetName.toUpperCase()));
        assertEquals(p.coordinates, text(a, R.id.sub_title));
        // Comparison planets use the "relationship" chart type; the body must begin with the first
        // stored paragraph.
        JSONArray stored = ChartsDBHelper.getInstance(a).fetchInterpretation("relationship", p.rawPlanet, p.house, p.sign, p.activeHouse);
        assertTrue(text(a, R.id.bodyText).startsWith(stored.getString(0)));
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Depth-first through the fragments and their child managers; returns null when no
        // fragment of the type is found.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            // Fragments not yet added are not descended into.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static Fragment top(MainActivity a) {
        // The fragment filling MainLayout is the current screen.
        return a.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position) {
        // Builds the row through the adapter with no recycled view, so its text can be read
        // without laying out the ListView.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.t)).getText().toString();
    }
}
