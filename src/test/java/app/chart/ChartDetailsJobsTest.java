package app.chart;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.aspects.AspectInterpsFragment;
import app.aspects.ChartSettingsFragment;
import app.aspects.IconPickerDialog;
import app.aspects.InfoSheetFragment;
import app.aspects.NatalProfileFragment;
import app.aspects.PlanetInterpretationFragment;
import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;
import app.model.ImageInfo;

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

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

/** Jobs of the chart details screen (issue 7), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class ChartDetailsJobsTest {

    /** Ann's chart, bought as the app flags a purchase, opened from the Me tab's details card. */
    private MainActivity openDetails() throws Exception {
        signInWithProfile();
        JSONObject charts = post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value");
        post("flagChartPurchase", new JSONObject().put("chart_id_to_flag", charts.keys().next()).put("purchase_json", "{\"orderId\":\"GPA.1\"}"));
        MainActivity activity = launch().get();
        waitUntil(() -> chart() != null);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_details_card) != null);
        tap(activity, R.id.natal_details_card);
        waitUntil(() -> activity.findViewById(R.id.dateView) != null);
        return activity;
    }

    private static ChartStructure chart() {
        return ChartsDBHelper.getInstance(RuntimeEnvironment.getApplication()).getDefaultNatalChart();
    }

    /** Lets delayed work (tab moves, the share image's 100 ms post) run. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user's defaults as the server keeps them (listCharts carries them). */
    private static JSONObject serverDefaults() {
        try {
            return post("listCharts", new JSONObject()).getJSONObject("global_settings");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.MainLayout);
    }

    private static String row(ListView list, int i) {
        return ((ImageInfo) list.getAdapter().getItem(i)).description;
    }

    @Test
    public void openDetails_showsWheelPlanetsAspectsAndInterpretations() throws Exception {
        MainActivity activity = openDetails();
        assertEquals("Ann", text(activity, R.id.titleTextView));
        assertEquals("Natal Chart", text(activity, R.id.headerView));
        assertEquals("May 17, 1990", text(activity, R.id.dateView));
        assertEquals("2:30 PM", text(activity, R.id.timeView));
        assertEquals("New York, NY", text(activity, R.id.locationView));
        assertEquals(View.GONE, activity.findViewById(R.id.card_view_buttons).getVisibility());

        tap(activity, R.id.planets_tab);
        settle();
        ListView planets = activity.findViewById(R.id.planets_list);
        assertEquals("Sun in Taurus, 9th House", row(planets, 0));
        assertEquals("Moon in Aquarius, 6th House", row(planets, 1));
        shadowOf(planets).performItemClick(0);
        settle();
        assertEquals("SUN IN TAURUS", text(activity, R.id.topText));
        assertTrue(text(activity, R.id.planetInterp).startsWith("Sun in Taurus"));
        tap(activity, R.id.planets_tab);
        settle();
        assertNull(activity.findViewById(R.id.planetInterp));
        assertEquals(View.VISIBLE, planets.getVisibility());

        tap(activity, R.id.aspect_tab);
        settle();
        ListView aspects = activity.findViewById(R.id.aspectListView);
        int count = aspects.getAdapter().getCount();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) rows.append(row(aspects, i)).append('|');
        assertTrue(rows.toString(), rows.toString().matches("Strong Aspects\\|Sun Square Moon\\|.*\\|Medium Aspects\\|.*\\|Weak Aspects\\|.*"));
        shadowOf(aspects).performItemClick(1);
        settle();
        assertEquals("SUN IN STRONG SQUARE WITH MOON", text(activity, R.id.title_text));
        assertTrue(text(activity, R.id.interp).startsWith("Sun square Moon"));
        tap(activity, R.id.aspect_tab);
        settle();
        assertNull(activity.findViewById(R.id.title_text));
        assertNotNull(activity.findViewById(R.id.aspectListView));
    }

    @Test
    public void shareChart_writesImageAndStartsChooser() throws Exception {
        MainActivity activity = openDetails();
        settle();
        File png = new File(activity.getExternalFilesDir(null), "SharedChart.png");
        waitUntil(() -> png.length() > 8);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3));

        tap(activity, R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("content://com.calranex.fileprovider/shared/SharedChart.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Ann Lee") && body.contains("May 17, 1990 2:30 PM") && body.contains("New York, NY"));
    }

    @Test
    public void chartSettings_saveAsDefault_storesRecalculatesAndUploads() throws Exception {
        MainActivity activity = openDetails();
        tap(activity, R.id.settingsButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SettingsChartSettings") instanceof ChartSettingsFragment);
        assertFalse(chart().includeAsteroidsFlag);
        tap(activity, R.id.switch_include_asteroids);
        ((Spinner) activity.findViewById(R.id.houseCalcSpinner)).setSelection(2);
        settle();
        tap(activity, R.id.saveSettingsCheckbox);
        tap(activity, R.id.doneButton);

        // the details close, and the Me profile recalculates the chart with the new settings
        waitUntil(() -> top(activity) instanceof NatalProfileFragment && chart() != null && !chart().settingsUpdated
                && chart().includeAsteroidsFlag && "Koch".equals(chart().houseCalc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_buttons).getVisibility());
        // "save as default": the defaults are kept and sent to the server
        assertTrue(SharedData.getInstance().persistence.includeAsteroidsFlag);
        waitUntil(() -> "KOCH".equals(serverDefaults().optString("default_house_calc")));
        assertTrue(serverDefaults().getJSONObject("global_chart_settings").getBoolean("include_asteroids"));
    }

    @Test
    public void infoSheetLegendAndBack_fromDetails() throws Exception {
        MainActivity activity = openDetails();
        tap(activity, R.id.infoButton);
        InfoSheetFragment info = (InfoSheetFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(activity.getString(R.string.titleNatalChart), info.requireArguments().getString("Title"));
        info.dismiss();
        idle();
        tap(activity, R.id.popupBtn);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("popup") instanceof IconPickerDialog);
        ((IconPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("popup")).dismiss();
        idle();

        tap(activity, R.id.backButton);
        assertTrue(top(activity) instanceof NatalProfileFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_buttons).getVisibility());
    }
}
