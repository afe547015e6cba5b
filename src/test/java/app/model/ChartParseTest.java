/*
 * Checks that a stored chart round-trips through ChartStructure's JSON form, and that one planet
 * and one aspect of a chart reply are read into PlanetValue and AspectValue, including the string
 * forms they rebuild from. setUp first fills SharedData's localisation maps with identity
 * mappings, since parsed names go through them. The second test covers a key that is optional, a
 * missing key that stops parsing partway, and aspect values that are rejected.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.calranex.timepassages.Datastructures.SharedData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chart reply's base object read into ChartStructure, PlanetValue and AspectValue. */
@RunWith(RobolectricTestRunner.class)
public class ChartParseTest {
    /**
     * One Sun and one Moon, plus one aspect that carries a Matching Aspect with use_matching true
     * and an empty Date_R_Orb.
     */
    private static final String BASE = "{\"points\":{"
            + "\"Sun\":{\"position\":[\"Taurus\",\"23:05:09\"],\"house\":\"10\",\"Active in house\":true,\"retrograde\":false,\"Final Dispositor\":true},"
            + "\"Moon\":{\"position\":[\"Cancer\",\"02:40:00\"],\"house\":\"12\",\"Active in house\":false,\"retrograde\":false}},"
            + "\"aspects\":{\"a1\":{\"Asp_Name\":\"semi-square\",\"Planet_i\":\"Sun\",\"Planet_j\":\"Moon\",\"Diff\":-1.25,"
            + "\"Strength\":\"strong\",\"Interp_Major\":\"Sun\",\"Interp_Minor\":\"Moon\",\"Date_R_Orb\":\"\","
            + "\"Matching Aspect\":{\"Asp_Name\":\"Trine\",\"Planet_i\":\"Moon\",\"Planet_j\":\"Sun\",\"Diff\":2.5,"
            + "\"Strength\":\"weak\",\"use_matching\":true,\"flip_names\":false}}}}";

    @Before
    public void setUp() {
        // MainActivity fills these maps at start; English names map to themselves.
        SharedData sharedData = SharedData.getInstance();
        // put overwrites existing entries, so running setUp before each test leaves the maps the
        // same size.
        for (String s : AstroConstants.zodiacSigns) sharedData.keyToLocalizeAstroSigns.put(s, s);
        for (String p : AstroConstants.planetNames) sharedData.keyToLocalizedPlanetNames.put(p, p);
        for (String a : AstroConstants.aspectNames) sharedData.keyToLocalizedAspects.put(a, a);
    }

    @Test
    public void baseObjectIsParsed() throws Exception {
        ChartStructure stored = new ChartStructure();
        stored.chartId = "N1";
        stored.chartType = "natal";
        stored.json = BASE;
        // Round-trips through toJsonString, so both the string form and the fields are checked.
        ChartStructure chart = new ChartStructure(stored.toJsonString());
        assertEquals("N1", chart.chartId);
        assertEquals(BASE, chart.json);

        PlanetValue sun = new PlanetValue("Sun", chart.json);
        assertEquals("Taurus", sun.sign);
        assertEquals("10", sun.house);
        assertTrue(sun.activeHouse);
        assertTrue(sun.finalDispositor);
        assertEquals("planet_sun", sun.planetGlyphName);
        assertEquals("sign_taurus", sun.signGlyphName);
        // Position 23:05:09 in Taurus becomes the degrees, the sign's first three letters, then
        // minutes and seconds without leading zeros: 23° Tau 5' 9".
        assertEquals("23° Tau 5' 9\"", sun.coordinates);
        // Round-trips the Moon through toString and the string constructor.
        assertEquals("Cancer", new PlanetValue(new PlanetValue("Moon", chart.json).toString()).sign);

        JSONObject aspectJson = new JSONObject(chart.json).getJSONObject("aspects").getJSONObject("a1");
        AspectValue aspect = new AspectValue(RuntimeEnvironment.getApplication(), aspectJson);
        // Names are capitalised: semi-square becomes Semi-square, and strong becomes Strong.
        assertEquals("Semi-square", aspect.rawAspect);
        assertEquals("Sun", aspect.firstPlanetName);
        // secondPlanetValue holds the Moon's index in AstroConstants.planetNames rather than its
        // name.
        assertEquals(java.util.Arrays.asList(AstroConstants.planetNames).indexOf("Moon"), aspect.secondPlanetValue);
        // Diff -1.25 is shown without its sign.
        assertEquals("1.25", aspect.deviationString);
        assertEquals("Strong", aspect.strengthString);
        // The empty Date_R_Orb leaves withinString null.
        assertNull(aspect.withinString);
        // use_matching true makes the aspect bidirectional and takes its second name, Trine, from
        // Matching Aspect.
        assertTrue(aspect.isBidirectional);
        assertEquals("Trine", aspect.aspectName2);
        assertEquals("Semi-square", new AspectValue(aspect.toString()).rawAspect);
    }

    @Test
    public void missingRequiredKeys() throws Exception {
        JSONObject stored = new ChartStructure().toJson();
        stored.put("chartId", "N1").put("lilithVertexFlag", true);
        // lilithVertexFlag is read when present and defaults to false when removed, without any
        // failure.
        assertTrue(new ChartStructure(stored.toString()).lilithVertexFlag);
        stored.remove("lilithVertexFlag");
        ChartStructure chart = new ChartStructure(stored.toString());
        assertEquals("N1", chart.chartId);
        assertFalse(chart.lilithVertexFlag);

        // Fields before the missing key are kept, the rest stay unset.
        JSONObject moon = new JSONObject(BASE).getJSONObject("points").getJSONObject("Moon");
        moon.remove("retrograde");
        // With retrograde removed, house, read before it, is kept, while the later fields keep
        // their defaults, false and null.
        PlanetValue broken = new PlanetValue("Moon", moon);
        assertEquals("12", broken.house);
        assertFalse(broken.retrograde);
        assertNull(broken.nextStationDate);

        JSONObject aspect = new JSONObject(BASE).getJSONObject("aspects").getJSONObject("a1");
        aspect.remove("Strength");
        // A missing Strength throws IllegalArgumentException, and so does an Asp_Name of Novile
        // even after Strength is restored.
        assertThrows(IllegalArgumentException.class,
                () -> new AspectValue(RuntimeEnvironment.getApplication(), aspect));
        aspect.put("Strength", "weak").put("Asp_Name", "Novile");
        assertThrows(IllegalArgumentException.class,
                () -> new AspectValue(RuntimeEnvironment.getApplication(), aspect));
    }
}
