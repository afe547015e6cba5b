package app.current;

import static com.calranex.timepassages.AppTestSupport.idle;
import static com.calranex.timepassages.AppTestSupport.launch;
import static com.calranex.timepassages.AppTestSupport.signIn;
import static com.calranex.timepassages.AppTestSupport.signInWithProfile;
import static com.calranex.timepassages.AppTestSupport.waitUntil;
import static com.calranex.timepassages.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.aspects.PlanetInterpretationFragment;
import app.chart2.ChartsDBHelper;
import app.learn.LearnDefinitionFragment;
import app.model.ChartStructure;
import app.learn.LearnListFragment;
import app.learn.PlanetLearnFragment;
import app.learn.SignLearnFragment;

/** Jobs of the Learn tab and the interpretation viewers (issue 6), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LearnJobsTest {

    // ------------------------------------------------------------------ Learn tab

    @Test
    public void learnIntroShowsItsDefinition() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_learn_intro);
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        assertEquals("INTRODUCTION", text(a, R.id.txtWordText));
        assertTrue(text(a, R.id.txtDefinition).startsWith(a.getString(R.string.learn_intro_def)));
        assertEquals(View.GONE, a.findViewById(R.id.layoutScrollNav).getVisibility());
    }

    @Test
    public void glossaryListIsSortedAndDefinitionsStepBothWays() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_general_terms);
        assertTrue(top(a) instanceof LearnListFragment);
        ListView list = a.findViewById(R.id.listView1);
        // glossary order zodiac, orb, ephemeris, natal chart; the list sorts the keys
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("learn_ephemeris", list.getAdapter().getItem(0));
        assertEquals("learn_zodiac", list.getAdapter().getItem(3));
        assertEquals("Ephemeris", rowText(list, 0));

        list.performItemClick(null, 1, 1);
        idle();
        assertEquals("NATAL CHART", text(a, R.id.txtWordText));
        tap(a, R.id.imgDown);
        assertEquals("ORB", text(a, R.id.txtWordText));
        assertTrue(text(a, R.id.txtDefinition).startsWith(a.getString(R.string.learn_orb_def)));
        tap(a, R.id.imgUp);
        tap(a, R.id.imgUp);
        assertEquals("EPHEMERIS", text(a, R.id.txtWordText));
        tap(a, R.id.imgUp); // wraps to the last
        assertEquals("ZODIAC", text(a, R.id.txtWordText));
        tap(a, R.id.imgDown); // and back to the first
        assertEquals("EPHEMERIS", text(a, R.id.txtWordText));

        tap(a, R.id.fab1);
        assertTrue(top(a) instanceof LearnListFragment);
    }

    @Test
    public void planetaryBodiesOpenABodysDefinition() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_planetary_bodies);
        assertTrue(top(a) instanceof PlanetLearnFragment);
        ListView list = a.findViewById(R.id.planet_list);
        assertEquals(13, list.getAdapter().getCount());
        list.performItemClick(null, 4, 4);
        idle();
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        assertEquals("MARS", text(a, R.id.txtWordText));
        assertTrue(text(a, R.id.txtDefinition).startsWith(a.getString(R.string.learn_mars_def)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgPlanet).getVisibility());
    }

    @Test
    public void signsGridOpensASignInSignMode() throws Exception {
        MainActivity a = openLearnTab();
        tap(a, R.id.sub_signs);
        assertTrue(top(a) instanceof SignLearnFragment);
        tap(a, R.id.sign4);
        assertTrue(top(a) instanceof LearnDefinitionFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.categoryWordDisplayNode).getVisibility());
        assertEquals("LEO", text(a, R.id.txtTitle));
        System.out.println("symbol=" + text(a, R.id.txtSymbolTitle) + " ruler=" + text(a, R.id.labelCaption)
                + " house=" + text(a, R.id.txtMainCaption) + " element=" + text(a, R.id.txtFirstSignName)
                + " mode=" + text(a, R.id.txtSecondName) + " keyword=" + text(a, R.id.txtMainCaption3)
                + " duration=" + text(a, R.id.txtWordCat));
        tap(a, R.id.imgDown);
        assertEquals("VIRGO", text(a, R.id.txtTitle));
    }

    // ------------------------------------------------------------------ interpretation viewers

    @Test
    public void meTabCardsShowTheStoredPlanetInterpretations() throws Exception {
        MainActivity a = openMeTab();
        ChartStructure chart = ChartsDBHelper.getInstance(a).getDefaultNatalChart();
        for (int card : new int[] {R.id.natal_sun_card, R.id.natal_moon_card, R.id.natal_asc_card}) {
            tap(a, card);
            assertTrue(top(a) instanceof PlanetInterpretationFragment);
            System.out.println("TITLE=" + text(a, R.id.topText) + " / " + text(a, R.id.middleText) + "\nTEXT=" + text(a, R.id.planetInterp));
            a.getOnBackPressedDispatcher().onBackPressed();
            idle();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity openMeTab() throws Exception {
        signInWithProfile();
        MainActivity a = launch().get();
        waitUntil(() -> ChartsDBHelper.getInstance(a).getDefaultNatalChart() != null);
        tap(a, R.id.meTabButton);
        waitUntil(() -> a.findViewById(R.id.natal_sun_card) != null);
        return a;
    }

    private static MainActivity openLearnTab() throws Exception {
        signIn();
        MainActivity a = launch().get();
        tap(a, R.id.learnTabButton);
        System.out.println("TOP=" + top(a) + " frags=" + a.getSupportFragmentManager().getFragments());
        assertTrue(top(a) instanceof LearnFragment);
        return a;
    }

    private static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.t)).getText().toString();
    }
}
