/*
 * Robolectric tests that sign in on the test server, launch MainActivity and drive the chart
 * details screen. They cover its planet and aspect lists with their interpretations, sharing, the
 * info and legend popups, and the chart settings sheet on its save, cancel, back and offline
 * paths. signInWithBoughtChart flags the user's chart purchased on the server before launch;
 * launchToDetails then waits for the local default natal chart and opens it from the Me tab.
 * Checks read the screen, the local ChartsDBHelper, SharedData's persistence and the server's
 * global settings, and settle runs a second of delayed main-looper work.
 */
package app.chart;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.aspects.ChartSettingsFragment;
import app.aspects.IconPickerDialog;
import app.aspects.InfoSheetFragment;
import app.aspects.NatalProfileFragment;
import app.billing.BuyMePopup;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.current.CurrentFragment;
import app.model.AppSettings;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs of the chart details screen (issue 7), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class ChartDetailsJobsTest {

    /** Ann's chart, bought as the app flags a purchase, opened from the Me tab's details card. */
    private MainActivity openDetails() throws Exception {
        // The purchase must be flagged before launch so the first sync brings the chart in as
        // bought; an unbought chart's card opens the purchase sheet instead, as
        // detailsCard_unboughtChart_opensPurchaseSheet shows.
        signInWithBoughtChart();
        return launchToDetails();
    }

    /** Returns the server id of the user's chart, flagged purchased. */
    private static String signInWithBoughtChart() throws Exception {
        signInWithProfile();
        // The fresh account holds one chart, so the first key of listCharts' inner map is its id.
        String id = post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value").keys().next();
        post("flagChartPurchase", new JSONObject().put("chart_id_to_flag", id).put("purchase_json", "{\"orderId\":\"GPA.1\"}"));
        return id;
    }

    private static MainActivity launchToDetails() {
        MainActivity activity = launch().get();
        // chart() stays null until the first sync has stored the default natal chart.
        waitUntil(() -> chart() != null);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_details_card) != null);
        tap(activity, R.id.natal_details_card);
        waitUntil(() -> activity.findViewById(R.id.dateView) != null);
        return activity;
    }

    private static ChartStructure chart() {
        // Read fresh from the database on every call, so waits see recalculated values.
        return ChartsDBHelper.getInstance(RuntimeEnvironment.getApplication()).getDefaultNatalChart();
    }

    /** Lets delayed work (tab moves, the share image's 100 ms post) run. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user's defaults as the server keeps them (listCharts carries them). */
    private static JSONObject serverDefaults() {
        try {
            // Any request failure becomes an unchecked exception, so the helper can be called from
            // waitUntil conditions without handling checked exceptions.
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
        // Rows are ImageInfo items read from the adapter's data, not from views, so no layout is
        // needed.
        return ((ImageInfo) list.getAdapter().getItem(i)).description;
    }

    private static void tapInDialog(FragmentManager fm, int id) {
        // Finds the open MessageDialog by its TAG, clicks a button in its view, then idles so the
        // fragment changes that answer triggers are applied.
        fm.findFragmentByTag(MessageDialog.TAG).requireView().findViewById(id).performClick();
        idle();
    }

    private static void pressBack(MainActivity activity) {
        // A down followed by an up, as a real key press, so the activity's back handling runs
        // once.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void openDetails_showsWheelPlanetsAspectsAndInterpretations() throws Exception {
        MainActivity activity = openDetails();
        assertEquals("Ann", text(activity, R.id.titleTextView));
        assertEquals("Natal Chart", text(activity, R.id.headerView));
        assertEquals("May 17, 1990", text(activity, R.id.dateView));
        assertEquals("2:30 PM", text(activity, R.id.timeView));
        assertEquals("New York, NY", text(activity, R.id.locationView));
        // The Me profile's card buttons are hidden while the details screen is on top.
        assertEquals(View.GONE, activity.findViewById(R.id.card_view_buttons).getVisibility());

        tap(activity, R.id.planets_tab);
        settle();
        ListView planets = activity.findViewById(R.id.planets_list);
        assertEquals("Sun in Taurus, 9th House", row(planets, 0));
        assertEquals("Moon in Aquarius, 6th House", row(planets, 1));
        // Opening row 0 shows its interpretation; tapping the tab again returns to the list.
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
        // Header rows sit among the aspects; the pattern requires Strong, then Medium, then Weak
        // groups, with Sun Square Moon first under Strong, which puts that aspect at position 1.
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
        File png = new File(activity.getExternalFilesDir(null), "SharedChart.png");
        // The image is written after a delayed post, so each poll runs a second of looper time and
        // waits until the file is longer than the 8-byte PNG signature.
        waitUntil(() -> {
            settle();
            return png.length() > 8;
        });
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        // Bytes 1 to 3 of the PNG signature are the ASCII letters "PNG"; byte 0 is not ASCII, so
        // it is skipped.
        assertEquals("PNG", new String(head, 1, 3));

        tap(activity, R.id.shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is a content URI for the shared file, not a raw file path.
        assertEquals(Uri.parse("content://com.calranex.fileprovider/shared/SharedChart.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.startsWith("Ann shared a chart:"));
        // The body must carry the full name, the date with its time, and the place.
        assertTrue(body, body.contains("Ann Lee") && body.contains("May 17, 1990 2:30 PM") && body.contains("New York, NY"));
    }

    @Test
    public void chartSettings_saveAsDefault_storesRecalculatesAndUploads() throws Exception {
        MainActivity activity = openDetails();
        tap(activity, R.id.settingsButton);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SettingsChartSettings") instanceof ChartSettingsFragment);
        assertFalse(chart().minorAspectsFlag);
        tap(activity, R.id.switch_minor_aspects);
        ((Spinner) activity.findViewById(R.id.houseCalcSpinner)).setSelection(2);
        settle();
        // Ticking "save as default" before Done is what makes the defaults persist and upload.
        tap(activity, R.id.saveSettingsCheckbox);
        tap(activity, R.id.doneButton);

        // the details close, and the Me profile recalculates the chart with the new settings
        waitUntil(() -> top(activity) instanceof NatalProfileFragment && chart() != null && !chart().settingsUpdated
                && chart().minorAspectsFlag && "Koch".equals(chart().houseCalc));
        // "save as default": the defaults are kept and sent to the server
        assertTrue(SharedData.getInstance().persistence.minorAspectsFlag);
        // The server keeps the house system upper-case, while the local chart holds "Koch".
        waitUntil(() -> "KOCH".equals(serverDefaults().optString("default_house_calc")));
        assertTrue(serverDefaults().getJSONObject("global_chart_settings").getBoolean("minor_aspects"));
    }

    @Test
    public void infoSheetLegendAndBack_fromDetails() throws Exception {
        MainActivity activity = openDetails();
        tap(activity, R.id.infoButton);
        InfoSheetFragment info = (InfoSheetFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The info sheet receives its title through its arguments.
        assertEquals(activity.getString(R.string.titleNatalChart), info.requireArguments().getString("Title"));
        info.dismiss();
        idle();
        tap(activity, R.id.popupBtn);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("popup") instanceof IconPickerDialog);
        ((IconPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("popup")).dismiss();
        idle();

        // Back returns to the profile, whose card buttons show again.
        tap(activity, R.id.backButton);
        assertTrue(top(activity) instanceof NatalProfileFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_buttons).getVisibility());
    }

    // ---- rules and branches the jobs rest on ----

    @Test
    public void chartSettings_withoutSaveAsDefault_marksSubChartsAndUploadsNothing() throws Exception {
        String natalId = signInWithBoughtChart();
        // A transit sub-chart is made from the natal chart before launch, so
        // getAllAssociatedSubCharts has something to mark.
        post("makeTransitChart", new JSONObject().put("source_id", natalId).put("chart_request", new JSONObject()
                .put("request_subtype", "transit").put("target_date", new JSONObject().put("target_year", 2024)
                        .put("target_month", 3).put("target_day", 1).put("target_hour24", 12).put("target_minutes", 0))));
        MainActivity activity = launchToDetails();
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        // Every sub-chart starts unmarked.
        for (Object sub : db.getAllAssociatedSubCharts(chart())) assertFalse(((ChartStructure) sub).settingsUpdated);
        tap(activity, R.id.settingsButton);
        tap(activity, R.id.switch_minor_aspects);
        tap(activity, R.id.doneButton);

        waitUntil(() -> chart() != null && !chart().settingsUpdated && chart().minorAspectsFlag);
        // the sub-charts, now pointing at the recalculated chart, are marked for recalculation
        ArrayList<?> subCharts = db.getAllAssociatedSubCharts(chart());
        assertFalse(subCharts.isEmpty());
        for (Object sub : subCharts) assertTrue(((ChartStructure) sub).settingsUpdated);
        // Without "save as default", neither the shared default nor the server's default changes.
        assertFalse(SharedData.getInstance().persistence.minorAspectsFlag);
        assertFalse(serverDefaults().getJSONObject("global_chart_settings").getBoolean("minor_aspects"));
    }

    @Test
    public void chartSettings_backAsksFirst_cancelAndDiscardKeepTheChart() throws Exception {
        MainActivity activity = openDetails();
        FragmentManager fm = activity.getSupportFragmentManager();
        // back or cancel without edits just close the settings
        tap(activity, R.id.settingsButton);
        // With no edit, back closes the settings without asking.
        pressBack(activity);
        assertNull(fm.findFragmentByTag("SettingsChartSettings"));
        assertNull(fm.findFragmentByTag(MessageDialog.TAG));
        tap(activity, R.id.settingsButton);
        tap(activity, R.id.switch_minor_aspects);
        tap(activity, R.id.saveSettingsCheckbox);
        tap(activity, R.id.cancelButton);
        assertNull(fm.findFragmentByTag("SettingsChartSettings"));
        assertTrue(top(activity) instanceof ChartDetailsFragment);
        // a cancelled edit is not kept as the default, even with "save as default" ticked
        assertFalse(SharedData.getInstance().persistence.minorAspectsFlag);

        // back with an edit asks; discard keeps the chart as it was
        tap(activity, R.id.settingsButton);
        tap(activity, R.id.switch_minor_aspects);
        pressBack(activity);
        assertNotNull(fm.findFragmentByTag(MessageDialog.TAG));
        // In this dialog positive_button discards the edit.
        tapInDialog(fm, R.id.positive_button);
        assertNull(fm.findFragmentByTag("SettingsChartSettings"));
        assertTrue(top(activity) instanceof ChartDetailsFragment);
        assertFalse(chart().minorAspectsFlag || chart().settingsUpdated);

        // back with an edit, then save: the chart takes the edit
        tap(activity, R.id.settingsButton);
        tap(activity, R.id.switch_minor_aspects);
        pressBack(activity);
        // Here negative_button keeps the edit, so the chart is recalculated and the profile comes
        // to the top.
        tapInDialog(fm, R.id.negative_button);
        waitUntil(() -> top(activity) instanceof NatalProfileFragment && chart() != null && chart().minorAspectsFlag);
    }

    @Test
    public void systemBack_popsOpenInterpretationFirst_thenClosesDetails() throws Exception {
        MainActivity activity = openDetails();
        tap(activity, R.id.planets_tab);
        settle();
        // Row 2 is Mercury, as the header check below expects.
        shadowOf((ListView) activity.findViewById(R.id.planets_list)).performItemClick(2);
        settle();
        assertEquals("MERCURY IN TAURUS", text(activity, R.id.topText));
        // The first back closes only the interpretation; the second leaves the details.
        pressBack(activity);
        assertNull(activity.findViewById(R.id.topText));
        assertTrue(top(activity) instanceof ChartDetailsFragment);
        pressBack(activity);
        assertTrue(top(activity) instanceof NatalProfileFragment);
    }

    @Test
    public void chartSettings_offline_showsToastAndStaysOnDetails() throws Exception {
        MainActivity activity = openDetails();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the settings button does not open the sheet and a no-connection toast shows
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(activity, R.id.settingsButton);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsChartSettings"));
        assertEquals(activity.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof ChartDetailsFragment);
    }

    @Test
    public void detailsCard_unboughtChart_opensPurchaseSheet() throws Exception {
        signInWithProfile();
        MainActivity activity = launch().get();
        waitUntil(() -> chart() != null);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_details_card) != null);
        tap(activity, R.id.natal_details_card);
        // Without a purchase, BuyMePopup opens under the tag "popup" and the details screen is not
        // opened.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("popup") instanceof BuyMePopup);
        assertFalse(top(activity) instanceof ChartDetailsFragment);
    }

    @Test
    public void currentChartDetails_settingsChangeRecomputesTheCurrentChart() throws Exception {
        signInWithProfile();
        MainActivity activity = launch().get();
        // the Current tab binds its button once its chart has come in
        waitUntil(() -> activity.findViewById(R.id.change_button) != null && activity.findViewById(R.id.change_button).hasOnClickListeners());
        tap(activity, R.id.change_button);
        waitUntil(() -> top(activity) instanceof ChartDetailsFragment && activity.findViewById(R.id.dateView) != null);
        assertEquals("Current", text(activity, R.id.titleTextView));
        // A current chart shows no header line.
        assertEquals(View.GONE, activity.findViewById(R.id.headerView).getVisibility());
        AppSettings persistence = SharedData.getInstance().persistence;
        // Kept so the test can prove the current chart was computed again after the change.
        long computed = persistence.lastCurrentUpdate;
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        assertFalse(db.getCurrentChart().minorAspectsFlag);

        tap(activity, R.id.settingsButton);
        tap(activity, R.id.switch_minor_aspects);
        tap(activity, R.id.doneButton);
        // current charts have no sub-charts: the current chart is marked for update and computed again
        waitUntil(() -> top(activity) instanceof CurrentFragment && persistence.lastCurrentUpdate > computed
                && !persistence.currentNeedsUpdating && db.getCurrentChart().minorAspectsFlag && !db.getCurrentChart().settingsUpdated);
    }
}
