/*
 * Checks that charts built from server getChart replies round-trip through the ChartsDBHelper
 * database, and that interpretation text is stored encrypted. setUp clears the helper's singleton
 * by reflection and seeds the localized lookup maps the chart parser reads. Only then does it ask
 * for a fresh helper, so every test starts with an empty database. fromReply wraps one chart
 * object in the status/value/value/id nesting that fromChartResult expects. The tests store, read,
 * replace and delete those results, or write and read cached interpretations.
 */
package app.chart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.ChartStructure;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Charts from getChart replies stored, replaced, read and deleted; the encrypted interpretation cache. */
@RunWith(RobolectricTestRunner.class)
public class ChartsDBHelperTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    private Context context;
    private ChartsDBHelper db;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test gets its own application and database.
        Field instance = ChartsDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        SharedData sharedData = SharedData.getInstance();
        // "PLACIDUS" and "FRIEND" are the keys fromReply sends; the read-back houseCalc is
        // asserted as the localized "Placidus" from this map.
        sharedData.keyToLocalizedHouseCalc.put("PLACIDUS", "Placidus");
        sharedData.keyToLocalizedChartCategories.put("FRIEND", "Friend");
        AppUtils.setApiKeys();
        // Created after the reset and the map setup, so the singleton is built against this test's
        // application context.
        db = ChartsDBHelper.getInstance(context);
    }

    /** A getChart reply as the server sends it, read into a ChartStructure as the app does. */
    private ChartStructure fromReply(String id, String type, String sourceId, String firstName) throws Exception {
        JSONObject c = new JSONObject().put("chart_type", type).put("first_name", firstName).put("last_name", "Lee")
                .put("birth_year", 1990).put("birth_month", 5).put("birth_day", 14).put("birth_hour_24", 8).put("birth_minutes", 30)
                .put("dst", true).put("lmt_atlas", false).put("lmt_override", false).put("sunrise", false)
                .put("country", "USA").put("state", "CA").put("city", "San Francisco")
                .put("current_country", "USA").put("current_state", "CA").put("current_city", "San Francisco")
                .put("house_calc", "PLACIDUS").put("is_default_user", false).put("category", "FRIEND").put("notes", "")
                .put("has_photo64", false).put("updated_seconds", 1700000000L).put("misc_updated_seconds", 1700000000L)
                .put("invalid", false).put("settings_updated", false).put("chart_settings", "{\"minor_aspects\":true}")
                .put("chart_json", new JSONObject().put("base", new JSONObject().put("points", new JSONObject())))
                .put("chart_base64", PNG).put("purchased", false).put("purchase_json", "")
                .put("source_id", sourceId).put("target_year", 2024).put("target_month", 3).put("target_day", 1);
        // Status 0 with the chart nested under value.value and keyed by its id; the chart object
        // carries no id of its own, yet it is later found as "N1", so the key becomes the chart
        // id.
        JSONObject reply = new JSONObject().put("status", 0)
                .put("value", new JSONObject().put("value", new JSONObject().put(id, c)));
        ChartStructure chart = new ChartStructure();
        chart.fromChartResult(context, reply);
        return chart;
    }

    @Test
    public void chartsAreStoredReplacedReadAndDeleted() throws Exception {
        ChartStructure natal = fromReply("N1", "natal", "", "Ada");
        // A source_id of "N1" ties the transit to the natal chart; it reads back as natalChartId1.
        ChartStructure transit = fromReply("T1", "transit", "N1", "Ada");
        ChartStructure other = fromReply("N2", "natal", "", "Bo");
        assertTrue(db.addGeneralChart(natal));
        assertTrue(db.addGeneralChart(transit));
        assertTrue(db.addGeneralChart(other));
        // Adding a chart whose id is already stored returns false rather than writing a second
        // row.
        assertFalse(db.addGeneralChart(natal));
        // Storing a chart also writes a file named by its id in the app's files directory; the
        // delete below must remove it.
        assertTrue(new File(context.getFilesDir(), "N1").exists());

        ChartStructure read = db.getGeneralChart("N1");
        assertEquals("Ada", read.firstName);
        // The reply's birth_month 5 reads back as 4, so the month is held zero-based after
        // parsing.
        assertEquals(4, read.birthMonth);
        assertEquals("Placidus", read.houseCalc);
        // minorAspectsFlag comes from the "minor_aspects" key inside the chart_settings string.
        assertTrue(read.minorAspectsFlag);
        assertEquals(natal.json, read.json);
        assertEquals("N1", db.getGeneralChart("T1").natalChartId1);
        // Two natal charts, N1 and N2; the transit counts only as N1's one associated sub chart.
        assertEquals(2, db.getAllNatalCharts().size());
        assertEquals(1, db.getAllAssociatedSubCharts(read).size());

        read.firstName = "Grace";
        db.replaceGeneralChart(read);
        assertEquals("Grace", db.getGeneralChart("N1").firstName);
        // Replace updates the N1 row in place, so the count stays at three.
        assertEquals(3, db.numberOfCharts());

        // With true, the natal chart's sub charts are removed too: T1 and the N1 file go, while
        // the unrelated N2 stays.
        AppUtils.deleteAllChartInfo(context, read, true);
        assertNull(db.getGeneralChart("N1"));
        assertNull(db.getGeneralChart("T1"));
        assertFalse(new File(context.getFilesDir(), "N1").exists());
        assertEquals("Bo", db.getGeneralChart("N2").firstName);
    }

    @Test
    public void interpretationCacheIsEncrypted() throws Exception {
        String text = new JSONArray().put("The Sun in Taurus.").toString();
        // The arguments are chart type, planet, house, sign and the active-house flag; saving the
        // same key again returns false.
        assertTrue(db.saveInterpretation("natal", "Sun", "1", "Taurus", false, text));
        assertFalse(db.saveInterpretation("natal", "Sun", "1", "Taurus", false, text));

        // Reads the raw column directly to show the stored value is not the plain JSON text.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT interpjsonarray FROM TPPInterps", null)) {
            assertTrue(cursor.moveToFirst());
            assertNotEquals(text, cursor.getString(0));
            assertFalse(cursor.getString(0).contains("Taurus"));
        }
        // Lookups ignore case in planet and sign: "SUN" and "taurus" find the row saved as "Sun"
        // and "Taurus".
        assertTrue(db.interpExists("natal", "SUN", "1", "taurus", false));
        assertEquals("The Sun in Taurus.", db.fetchInterpretation("natal", "sun", "1", "TAURUS", false).getString(0));

        // Another key cannot read the cache.
        SharedData.getInstance().userId = "another key";
        // Changing SharedData userId changes the key; the row is still there, but
        // fetchInterpretation then returns null rather than throwing.
        assertNull(db.fetchInterpretation("natal", "sun", "1", "taurus", false));
    }
}
