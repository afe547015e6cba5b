/*
 * Robolectric tests that drive MainActivity through taps and dialogs, then check both the shown
 * views and the rows held by ChartsDBHelper. Helpers from AppTestSupport sign in, launch, tap,
 * idle and wait. They also reach a test server through post, which calls a server function by
 * name, and control, which takes JSON settings such as next_status and next_timeloc for upcoming
 * replies. Private helpers wrap the repeated UI steps: opening the Me tab, filling the date and
 * time dialogs, typing into the place chooser and finding a laid-out row. Most tests start from
 * launchSynced, so a default natal chart already exists before the first tap.
 */
package app.aspects;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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

import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.billing.BuyMePopup;
import app.model.ChartStructure;
import app.model.PlanetValue;
import app.onboarding.NewUserSignInPopup;
import app.ui.ChartEditFragment;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs of the Me tab: the natal profile, the chart editor and the place chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class MeJobsTest {
    /**
     * Robolectric's application, used for strings, cache and files directories, system services
     * and the chart database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ChartsDBHelper db() {
        return ChartsDBHelper.getInstance(app);
    }

    /** Launches a signed-in user whose default chart Ann Lee syncs down. */
    private MainActivity launchSynced() throws Exception {
        signInWithProfile();
        MainActivity activity = launch().get();
        // The chart arrives after launch returns, so reading the database right away could find no
        // default chart.
        waitUntil(() -> db().getDefaultNatalChart() != null);
        return activity;
    }

    /** Taps the Me tab and waits for the natal profile. */
    private static void openMe(MainActivity activity) {
        tap(activity, R.id.meTabButton);
        // Also waits for a non-empty name, because the card view can exist before the profile
        // fills it.
        waitUntil(() -> activity.findViewById(R.id.natal_card_name) != null
                && !text(activity, R.id.natal_card_name).isEmpty());
    }

    /** True when a shown TextView under root has this text. */
    private static boolean shows(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree from the match. The search is
        // depth-first and stops at the first hit.
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    private static String text(View root, int id) {
        // Throws if the id is absent or the view is not a TextView, which fails the test at that
        // step.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static Dialog dialog(MainActivity activity, String tag) {
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The assert names the missing tag, which gives a clearer failure than requireDialog
        // would.
        assertNotNull("no dialog " + tag, f);
        return ((DialogFragment) f).requireDialog();
    }

    /**
     * month0 is 0-based, as DatePicker.updateDate expects, so 2 means the third month and later
     * shows as 03 in the chart JSON.
     */
    private static void pickDate(MainActivity activity, int year, int month0, int day) {
        tap(activity, R.id.chartEditDate);
        Dialog d = dialog(activity, "dialog");
        ((DatePicker) d.findViewById(R.id.birth_date_picker)).updateDate(year, month0, day);
        d.findViewById(R.id.birthdate_ok).performClick();
        idle();
    }

    private static void pickTime(MainActivity activity, int hour, int minute) {
        tap(activity, R.id.chartEditTime);
        Dialog d = dialog(activity, "dialog");
        TimePicker picker = d.findViewById(R.id.birth_time_picker);
        // setHour takes a 24-hour value, so 20 is an evening hour.
        picker.setHour(hour);
        picker.setMinute(minute);
        d.findViewById(R.id.birthtime_ok).performClick();
        idle();
    }

    /** Row of the chooser's list showing this text, or null. */
    private static View row(RecyclerView list, String text) {
        // RecyclerView creates row children only during layout, so the list is measured and laid
        // out at a fixed 1000 by 2000 before its children are read. Rows that fall below that
        // height are never found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The row's locationText must equal the text exactly.
            if (text.equals(text(child, R.id.locationText))) return child;
        }
        return null;
    }

    /** Opens the place chooser from the editor and types text; returns its dialog. */
    private static Dialog typePlace(MainActivity activity, String typed) {
        // Returns before any prediction arrives, so callers wait for rows themselves.
        tap(activity, R.id.chartEditPlace);
        Dialog d = dialog(activity, "dialog");
        ((EditText) d.findViewById(R.id.locationSearch)).setText(typed);
        return d;
    }

    /** Types, waits for the prediction and picks it; the chooser closes after geocode and timeloc. */
    private static void choosePlace(MainActivity activity, String typed, String prediction) {
        Dialog d = typePlace(activity, typed);
        RecyclerView list = d.findViewById(R.id.locationsList);
        // Predictions arrive asynchronously, so the row is looked up again after the wait instead
        // of being kept.
        waitUntil(() -> row(list, prediction) != null);
        row(list, prediction).performClick();
        // The dialog tag disappearing is the test's only sign that the chosen place was applied.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    private static ChartEditFragment editor(MainActivity activity) {
        // Returns the first ChartEditFragment or null; tests use null to mean the editor is
        // closed.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ChartEditFragment) return (ChartEditFragment) f;
        return null;
    }

    @Test
    public void meTabShowsDefaultNatalProfile() throws Exception {
        MainActivity activity = launchSynced();
        openMe(activity);
        assertEquals("Ann Lee", text(activity, R.id.natal_card_name));
        assertEquals("May 17, 1990", text(activity, R.id.natal_card_date));
        assertEquals("New York, NY", text(activity, R.id.natal_card_city_name));
        assertNotNull(((ImageView) activity.findViewById(R.id.natal_profile_picture)).getDrawable());
        // The expected degree text comes from the stored chart JSON through PlanetValue, so the
        // cards are checked against the data rather than fixed numbers.
        ChartStructure chart = db().getDefaultNatalChart();
        // Each pair is the name passed to PlanetValue and the sign text its card shows, in the
        // same order as ids.
        String[][] cards = {{"Sun", "Taurus Sun"}, {"Moon", "Aquarius Moon"}, {"Ascendant", "Virgo Ascendant"}};
        int[] ids = {R.id.natal_sun_card, R.id.natal_moon_card, R.id.natal_asc_card};
        for (int i = 0; i < ids.length; i++) {
            View card = activity.findViewById(ids[i]);
            assertEquals(cards[i][1], text(card, R.id.natal_planet_sign_name));
            assertEquals(new PlanetValue(cards[i][0], chart.json).coordinates, text(card, R.id.natal_button_degree_text));
        }
    }

    @Test
    public void createChartFromChartsTab() throws Exception {
        MainActivity activity = launchSynced();
        tap(activity, R.id.chartsTabButton);
        tap(activity, R.id.newChartBarButton);
        assertNotNull(editor(activity));
        ((EditText) activity.findViewById(R.id.chartEditFirstName)).setText("Bob");
        ((EditText) activity.findViewById(R.id.chartEditLastName)).setText("Ray");
        // Saving with only a name must first show the missing-date toast.
        tap(activity, R.id.chartEditSave);
        assertEquals(app.getString(R.string.edit_chart_date_missing), ShadowToast.getTextOfLatestToast());
        // Month 2 is 0-based here, which matches birthMonth 2 below and 03 in the JSON.
        pickDate(activity, 1985, 2, 4);
        pickTime(activity, 6, 15);
        choosePlace(activity, "Lond", "London, England, United Kingdom");
        // The editor shows a shorter place text than the picked prediction.
        assertEquals("London, United Kingdom", text(activity, R.id.chartEditPlace));
        ((Spinner) activity.findViewById(R.id.chartEditCategory)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.chartEditHouseSystem)).setSelection(2);
        // The spinner positions 3 and 2 set above are expected to become the Family category and
        // the Koch house system asserted below.
        tap(activity, R.id.chartEditSave);
        // The editor closing is the sign that the save finished.
        waitUntil(() -> editor(activity) == null);
        ChartStructure made = natalNamed("Bob");
        assertEquals(1985, made.birthYear);
        assertEquals(2, made.birthMonth);
        assertEquals(6, made.birthHour);
        assertEquals("London", made.birthCity);
        assertEquals("Family", made.category);
        assertEquals("Koch", made.houseCalc);
        assertFalse(made.defaultUser);
        assertTrue(made.json.contains("\"date\":\"1985-03-04\""));
        // The new chart's row must appear in the charts list under the full name and be visible.
        waitUntil(() -> shows(activity.findViewById(R.id.charts_recycler_view), "Bob Ray"));
    }

    private ChartStructure natalNamed(String first) {
        // Returns the first chart with that first name, or null; the cast expects only
        // ChartStructure objects in the list.
        for (Object o : db().getAllNatalCharts())
            if (first.equals(((ChartStructure) o).firstName)) return (ChartStructure) o;
        return null;
    }

    @Test
    public void profileTutorialShownOnlyOnFirstView() throws Exception {
        // The flag is set before launch; this test expects the tutorial popup to appear on the
        // first Me view.
        SharedData.getInstance().initialized = true;
        MainActivity activity = launchSynced();
        openMe(activity);
        Fragment tutorial = activity.getSupportFragmentManager().findFragmentByTag("popup");
        assertTrue(tutorial instanceof NewUserSignInPopup);
        // callerId in the popup's arguments records which flow opened it.
        assertEquals("OnBoardingNewUserTutorial", tutorial.requireArguments().getString("callerId"));
        ((DialogFragment) tutorial).requireDialog().findViewById(R.id.popupClose).performClick();
        idle();
        // Leaving and reopening the Me tab must not bring the tutorial back.
        tap(activity, R.id.chartsTabButton);
        openMe(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
    }

    @Test
    public void invalidatedChartRecalculatedOnOpen() throws Exception {
        signInWithProfile();
        // Takes the first chart id from the server's listing, nested under value.value.
        String oldId = post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value").keys().next();
        // Creates a transit chart tied to that natal chart, so the test can later check that the
        // link moves to the rebuilt chart.
        post("makeTransitChart", new JSONObject().put("source_id", oldId).put("chart_request", new JSONObject()
                .put("request_subtype", "transit").put("target_date", new JSONObject().put("target_year", 2020)
                        .put("target_month", 1).put("target_day", 1).put("target_hour24", 12).put("target_minutes", 0))));
        MainActivity activity = launch().get();
        waitUntil(() -> db().getDefaultNatalChart() != null && db().hasChartForNatal(oldId, "transit"));
        ChartStructure chart = db().getDefaultNatalChart();
        // Only the local copy is marked invalidated; opening the Me tab is expected to rebuild it.
        chart.invalidated = true;
        db().replaceGeneralChart(chart);
        tap(activity, R.id.meTabButton);
        // A new chartId shows that the recalculation replaced the chart.
        waitUntil(() -> !oldId.equals(db().getDefaultNatalChart().chartId));
        ChartStructure fresh = db().getDefaultNatalChart();
        assertFalse(fresh.invalidated);
        // The old chart and its transit link are gone, and the transit now belongs to the new id.
        assertNull(db().getGeneralChart(oldId));
        assertTrue(db().hasChartForNatal(fresh.chartId, "transit"));
        assertFalse(db().hasChartForNatal(oldId, "transit"));
        waitUntil(() -> "Ann Lee".equals(text(activity, R.id.natal_card_name)));
    }

    @Test
    public void createChartFromMeIntroWithUnknownTime() throws Exception {
        // Signs in without a profile, so the Me tab shows the intro with a start button instead of
        // a natal card.
        signIn();
        MainActivity activity = launch().get();
        tap(activity, R.id.meTabButton);
        tap(activity, R.id.startNewChart);
        ((EditText) activity.findViewById(R.id.chartEditFirstName)).setText("Cy");
        pickDate(activity, 2000, 0, 1);
        ((CheckBox) activity.findViewById(R.id.chartEditUnknownTime)).setChecked(true);
        // Checking unknown time disables the time field, so no time is picked in this test.
        assertFalse(activity.findViewById(R.id.chartEditTime).isEnabled());
        choosePlace(activity, "Chicago", "Chicago, IL, United States");
        tap(activity, R.id.chartEditSave);
        // With no other chart present, the saved chart becomes the default natal chart.
        waitUntil(() -> db().getDefaultNatalChart() != null);
        ChartStructure made = db().getDefaultNatalChart();
        assertEquals("Cy", made.firstName);
        // sunRise is expected to be set when the birth time is unknown.
        assertTrue(made.sunRise);
        // The name is matched by prefix, because the card may show more than the first name.
        waitUntil(() -> activity.findViewById(R.id.natal_card_name) != null && text(activity, R.id.natal_card_name).startsWith("Cy"));
        assertEquals("Chicago, IL", text(activity, R.id.natal_card_city_name));
    }

    @Test
    public void editChartTimeAndPlaceRecalculates() throws Exception {
        MainActivity activity = launchSynced();
        openMe(activity);
        String oldId = db().getDefaultNatalChart().chartId;
        // The ascendant text is kept so the test can show that the recalculated chart differs.
        String oldAsc = text(activity.findViewById(R.id.natal_asc_card), R.id.natal_button_degree_text);
        tap(activity, R.id.edit_natal_chart);
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.chartEditFirstName)).getText().toString());
        pickTime(activity, 9, 0);
        choosePlace(activity, "Lond", "London, England, United Kingdom");
        tap(activity, R.id.chartEditSave);
        // Waits for both the editor closing and a new chartId, because the edit is saved under a
        // new id.
        waitUntil(() -> editor(activity) == null && !oldId.equals(db().getDefaultNatalChart().chartId));
        ChartStructure edited = db().getDefaultNatalChart();
        assertEquals(9, edited.birthHour);
        assertEquals("London", edited.birthCity);
        // The chart as it was before the edit must be removed.
        assertNull(db().getGeneralChart(oldId));
        waitUntil(() -> "London, United Kingdom".equals(text(activity, R.id.natal_card_city_name)));
        String asc = text(activity.findViewById(R.id.natal_asc_card), R.id.natal_button_degree_text);
        assertNotEquals(oldAsc, asc);
        assertEquals(new PlanetValue("Ascendant", edited.json).coordinates, asc);
    }

    @Test
    public void editorDaylightAndPhotoSheets() throws Exception {
        MainActivity activity = launchSynced();
        openMe(activity);
        // Starts true, so turning summer off below is a visible change.
        assertTrue(db().getDefaultNatalChart().dayLight);
        tap(activity, R.id.edit_natal_chart);
        tap(activity, R.id.chartEditDaylight);
        Dialog sheet = dialog(activity, "dialog");
        ((CompoundButton) sheet.findViewById(R.id.summer)).setChecked(false);
        // Unchecking summer and saving the sheet is what must turn dayLight off after the editor
        // saves.
        sheet.findViewById(R.id.save).performClick();
        idle();
        tap(activity, R.id.chartEditPhoto);
        Dialog photoSheet = dialog(activity, "dialog");
        // Delete is hidden before a picture has been chosen.
        assertEquals(View.GONE, photoSheet.findViewById(R.id.selDelete).getVisibility());
        photoSheet.findViewById(R.id.selGallery).performClick();
        idle();
        // The gallery option must start a GET_CONTENT activity for result; its intent is reused to
        // deliver the reply.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 40 by 40 PNG is written to the cache so the returned URI points at a decodable
        // file.
        File png = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric delivers this result as if the picker had returned the file URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertTrue(((ImageView) activity.findViewById(R.id.chartEditPhoto)).getDrawable() instanceof BitmapDrawable);
        tap(activity, R.id.chartEditSave);
        waitUntil(() -> editor(activity) == null);
        ChartStructure edited = db().getDefaultNatalChart();
        assertFalse(edited.dayLight);
        assertNotNull(edited.imagePhotoId);
        // The kept picture lives in the files directory under the id stored on the chart.
        File photo = new File(app.getFilesDir(), edited.imagePhotoId);
        assertTrue(photo.exists());
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.natal_card_photo)).getDrawable() != null);
        // Delete clears the kept picture.
        tap(activity, R.id.edit_natal_chart);
        tap(activity, R.id.chartEditPhoto);
        dialog(activity, "dialog").findViewById(R.id.selDelete).performClick();
        idle();
        tap(activity, R.id.chartEditSave);
        waitUntil(() -> editor(activity) == null);
        assertNull(db().getDefaultNatalChart().imagePhotoId);
        // Delete removes the file from disk as well as the id from the chart.
        assertFalse(photo.exists());
        assertFalse(db().getDefaultNatalChart().dayLight); // the server keeps the chart's override
    }

    @Test
    public void placeChooserFillsEditorPlace() throws Exception {
        MainActivity activity = launchSynced();
        tap(activity, R.id.chartsTabButton);
        tap(activity, R.id.newChartBarButton);
        Dialog d = typePlace(activity, "Springfield");
        RecyclerView list = d.findViewById(R.id.locationsList);
        waitUntil(() -> row(list, "Springfield, MA, United States") != null);
        // Both Springfield predictions are offered, and the MA one is then picked.
        assertNotNull(row(list, "Springfield, IL, United States"));
        row(list, "Springfield, MA, United States").performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        // The editor shows the server's form of the place, with USA instead of United States.
        assertEquals("Springfield, MA, USA", text(activity, R.id.chartEditPlace));
    }

    @Test
    public void detailsCardOpensChartDetailsWhenSubscribed() throws Exception {
        signInWithProfile();
        // Sets subscription level 1 on the test server for the customer id kept in settings.
        control(new JSONObject().put("customer_id", settings().getString("customerId", "")).put("subscription_level", 1));
        MainActivity activity = launch().get();
        waitUntil(() -> db().getDefaultNatalChart() != null);
        openMe(activity);
        // The details card shows no arrow for this subscribed user.
        assertEquals(View.GONE, activity.findViewById(R.id.natal_details_card).findViewById(R.id.natal_right_arrow).getVisibility());
        tap(activity, R.id.natal_details_card);
        // The tap must open chart details under the ChartDetailsMe tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ChartDetailsMe") != null);
    }

    @Test
    public void detailsCardOffersOneChartPurchaseWhenNotPurchased() throws Exception {
        MainActivity activity = launchSynced();
        openMe(activity);
        tap(activity, R.id.natal_details_card);
        Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("popup");
        assertTrue(popup instanceof BuyMePopup);
        assertEquals(119, popup.getTargetRequestCode());
        ((DialogFragment) popup).requireDialog().findViewById(R.id.mePurchaseButton).performClick();
        // The purchase button closes the popup, yet no details fragment opens and purchased stays
        // false.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("popup") == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ChartDetailsMe"));
        assertFalse(db().getDefaultNatalChart().purchased);
    }

    /**
     * With no active network info the app sees no connection, and this lasts for the rest of the
     * test.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Only the latest toast is compared, so each check must follow the action that shows it.
     */
    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorChecksFieldsInOrderAndNeedsNetwork() throws Exception {
        MainActivity activity = launchSynced();
        long charts = db().numberOfCharts();
        tap(activity, R.id.chartsTabButton);
        tap(activity, R.id.newChartBarButton);
        // The checks run in the order name, date, time, place, and each fix reveals the next
        // missing field.
        tap(activity, R.id.chartEditSave);
        assertToast(R.string.edit_chart_name_missing);
        ((EditText) activity.findViewById(R.id.chartEditFirstName)).setText("Dee");
        pickDate(activity, 1970, 6, 20);
        tap(activity, R.id.chartEditSave);
        assertToast(R.string.edit_chart_time_missing);
        pickTime(activity, 20, 5);
        tap(activity, R.id.chartEditSave);
        assertToast(R.string.edit_chart_place_missing);
        // Clearing the date once time is set brings back the date toast and empties the field, so
        // date is checked before place.
        tap(activity, R.id.chartEditDate);
        dialog(activity, "dialog").findViewById(R.id.birthdate_clear).performClick();
        idle();
        assertEquals("", text(activity, R.id.chartEditDate));
        tap(activity, R.id.chartEditSave);
        assertToast(R.string.edit_chart_date_missing);
        pickDate(activity, 1970, 6, 20);
        choosePlace(activity, "Paris", "Paris, IDF, France");
        // Offline with every field set, the save is refused with a toast, the editor stays open
        // and the chart count is unchanged.
        goOffline();
        tap(activity, R.id.chartEditSave);
        assertToast(R.string.no_internet_connection);
        assertNotNull(editor(activity));
        assertEquals(charts, db().numberOfCharts());
    }

    @Test
    public void editorSaveRefusedByServerKeepsEditorAndChart() throws Exception {
        MainActivity activity = launchSynced();
        openMe(activity);
        String id = db().getDefaultNatalChart().chartId;
        tap(activity, R.id.edit_natal_chart);
        pickTime(activity, 3, 0);
        // Each control call sets the status of the next makeNatalChart reply: 7 gives the server
        // error toast, 27 the chart limit message and 23 a MessageDialog.
        control(new JSONObject().put("next_status", new JSONObject().put("makeNatalChart", 7)));
        tap(activity, R.id.chartEditSave);
        waitUntil(() -> app.getString(R.string.connect_server_error).equals(ShadowToast.getTextOfLatestToast()));
        control(new JSONObject().put("next_status", new JSONObject().put("makeNatalChart", 27)));
        tap(activity, R.id.chartEditSave);
        waitUntil(() -> app.getString(R.string.client_cloud_chart_limit_reached_msg).equals(ShadowToast.getTextOfLatestToast()));
        control(new JSONObject().put("next_status", new JSONObject().put("makeNatalChart", 23)));
        tap(activity, R.id.chartEditSave);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG) != null);
        assertNotNull(editor(activity));
        // The stored chart keeps hour 14 rather than the edited 3, because every save was refused.
        assertEquals(14, db().getGeneralChart(id).birthHour);
    }

    @Test
    public void placeChooserOffersSelectAlternativesAndShowsRejection() throws Exception {
        MainActivity activity = launchSynced();
        tap(activity, R.id.chartsTabButton);
        tap(activity, R.id.newChartBarButton);
        // A select reply with a semicolon list makes the server offer those names as alternatives
        // after the first pick.
        control(new JSONObject().put("next_timeloc", "select:Springfield;West Springfield"));
        Dialog d = typePlace(activity, "Springfield");
        RecyclerView list = d.findViewById(R.id.locationsList);
        waitUntil(() -> row(list, "Springfield, MA, United States") != null);
        row(list, "Springfield, MA, United States").performClick();
        waitUntil(() -> row(list, "West Springfield, MA, USA") != null);
        // The alternatives list is shown with divider2 visible.
        assertEquals(View.VISIBLE, d.findViewById(R.id.divider2).getVisibility());
        assertNotNull(row(list, "Springfield, MA, USA"));
        row(list, "West Springfield, MA, USA").performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals("West Springfield, MA, USA", text(activity, R.id.chartEditPlace));
        // An error reply must make the next pick fail with the rejection toast.
        control(new JSONObject().put("next_timeloc", "error: unknown place"));
        Dialog again = typePlace(activity, "Rome");
        RecyclerView rows = again.findViewById(R.id.locationsList);
        waitUntil(() -> row(rows, "Rome, Lazio, Italy") != null);
        row(rows, "Rome, Lazio, Italy").performClick();
        waitUntil(() -> app.getString(R.string.location_rejected_error).equals(ShadowToast.getTextOfLatestToast()));
        // Closing the chooser after the rejection leaves the earlier place in the editor.
        again.findViewById(R.id.closeDialogSearch).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("West Springfield, MA, USA", text(activity, R.id.chartEditPlace));
    }

    @Test
    public void invalidatedChartRefusedOrOfflineIsNotShown() throws Exception {
        MainActivity activity = launchSynced();
        ChartStructure chart = db().getDefaultNatalChart();
        chart.invalidated = true;
        db().replaceGeneralChart(chart);
        // Status 1 makes the rebuild fail, so the chart must stay invalidated.
        control(new JSONObject().put("next_status", new JSONObject().put("makeNatalChart", 1)));
        tap(activity, R.id.meTabButton);
        waitUntil(() -> app.getString(R.string.connect_server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(db().getGeneralChart(chart.chartId).invalidated);
        tap(activity, R.id.chartsTabButton);
        // Offline, opening the Me tab gives the wifi toast and keeps the chart stored.
        goOffline();
        tap(activity, R.id.meTabButton);
        assertToast(R.string.upgrade_wifi_error_message);
        assertNotNull(db().getGeneralChart(chart.chartId));
    }

    @Test
    public void profileOfflineSkipsTutorialAndRefusesDetailsAndEdit() throws Exception {
        // With the flag set as in the tutorial test, the null popup below shows that being offline
        // skips the tutorial.
        SharedData.getInstance().initialized = true;
        MainActivity activity = launchSynced();
        goOffline();
        openMe(activity);
        // The offline toast appears on opening the profile, before any other tap.
        assertToast(R.string.login_wifi_error_message);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
        tap(activity, R.id.natal_details_card);
        assertToast(R.string.upgrade_wifi_error_message);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup"));
        tap(activity, R.id.edit_natal_chart);
        assertToast(R.string.edit_chart_error_message);
        assertNull(editor(activity));
    }

    @Test
    public void meIntroNeedsNetworkToStartChart() throws Exception {
        signIn();
        MainActivity activity = launch().get();
        tap(activity, R.id.meTabButton);
        // The icon is checked before going offline, so the null editor afterwards comes from the
        // network check.
        assertNotNull(activity.findViewById(R.id.startNewChartIcon));
        goOffline();
        tap(activity, R.id.startNewChartIcon);
        assertToast(R.string.no_internet_connection);
        assertNull(editor(activity));
    }

    @Test
    public void editorUnreadablePictureShowsError() throws Exception {
        MainActivity activity = launchSynced();
        openMe(activity);
        tap(activity, R.id.edit_natal_chart);
        tap(activity, R.id.chartEditPhoto);
        dialog(activity, "dialog").findViewById(R.id.selGallery).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The URI points at a file that was never written, so reading the picture fails.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.png"))));
        idle();
        assertToast(R.string.edit_chart_photo_error);
        ImageView photo = activity.findViewById(R.id.chartEditPhoto);
        // The editor photo keeps its placeholder drawable after the failed pick.
        assertEquals(R.drawable.chart_edit_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
