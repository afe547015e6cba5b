/*
 * Drives the app's first-run and account flows end to end under Robolectric. Each test launches
 * MainActivity through AppTestSupport, taps views by id and types into fragments found by tag,
 * then checks the stored settings, the local chart database and the test server's replies. Server
 * work finishes asynchronously, so results are awaited with waitUntil polling a condition. The
 * helpers firstRun, fragment and tapIn chain together so that a fragment tag is used only once
 * that fragment has a view. Profile creation is followed screen by screen with next, and several
 * tests read or change the SharedData singleton directly.
 */
package app.current;

import static com.calranex.timepassages.AppTestSupport.post;
import static com.calranex.timepassages.AppTestSupport.settings;
import static com.calranex.timepassages.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calranex.timepassages.AppTestSupport;
import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileBirthLocationActivity;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileCurrentLocationActivity;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileDateActivity;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileNameActivity;
import com.calranex.timepassages.R;

import app.aspects.NatalProfileFragment;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.model.ChartStructure;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the first run, sign-up, login, Google sign-in and chart sync, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingJobsTest {

    @Test
    public void firstRunShowsTourAndCreatesAnonymousAccount() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        Fragment onboarding = activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial");
        assertTrue(onboarding instanceof OnBoardingFragment);
        View view = onboarding.requireView();
        ViewPager2 pager = view.findViewById(R.id.viewpager);
        // The tour pager and its indicator must agree: four pages and one indicator child per
        // page.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, ((ViewGroup) view.findViewById(R.id.indicator)).getChildCount());

        // The anonymous account is created in the background after launch, so the session id is
        // polled for rather than read at once; the later listCharts call must then answer with
        // status 0.
        waitUntil(() -> settings().getString("sessionId", null) != null);
        assertTrue(settings().getString("customerId", null) != null);
        assertEquals(0, post("listCharts", new JSONObject()).getInt("status"));
    }

    @Test
    public void createMyProfile() throws Exception {
        MainActivity main = AppTestSupport.launch().get();
        // Waiting for the session first means the profile flow starts with an account already in
        // place.
        waitUntil(() -> settings().getString("sessionId", null) != null);
        AppTestSupport.tap(main, R.id.profile_button);
        Activity name = next(main, CreateProfileNameActivity.class);
        ((EditText) name.findViewById(R.id.create_profile_name_edittext)).setText("Dee");
        ((EditText) name.findViewById(R.id.create_profile_second_name_edittext)).setText("Fox");
        AppTestSupport.tap(name, R.id.next_button);

        Activity date = next(name, CreateProfileDateActivity.class);
        AppTestSupport.tap(date, R.id.continue_button);
        // Continuing with neither field set gives one toast that lists the time message and then
        // the date message, each ending in a newline.
        assertEquals(date.getString(R.string.birth_time_missing) + "\n" + date.getString(R.string.birth_date_missing) + "\n",
                ShadowToast.getTextOfLatestToast());
        AppTestSupport.tap(date, R.id.date_edit);
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(1992, 2, 4);
        AppTestSupport.tap(date, R.id.fragment_date_done_button);
        AppTestSupport.tap(date, R.id.time_edit);
        ((TimePicker) date.findViewById(R.id.time_picker)).setHour(8);
        ((TimePicker) date.findViewById(R.id.time_picker)).setMinute(15);
        AppTestSupport.tap(date, R.id.time_done_button);
        AppTestSupport.tap(date, R.id.continue_button);

        Activity birth = next(date, CreateProfileBirthLocationActivity.class);
        AppTestSupport.tap(birth, R.id.location_text_view);
        // choosePlace waits for the chooser's results and picks the first one, so the typed name
        // is what ends up as the city.
        choosePlace((AppCompatActivity) birth, "London");
        AppTestSupport.tap(birth, R.id.continue_button);

        Activity current = next(birth, CreateProfileCurrentLocationActivity.class);
        AppTestSupport.tap(current, R.id.location_text);
        choosePlace((AppCompatActivity) current, "New York");
        AppTestSupport.tap(current, R.id.continue_button);
        // The last screen finishes itself and starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK,
        // so none of the profile screens stays below the main tabs.
        waitUntil(current::isFinishing);
        Intent started = shadowOf(current).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ChartsDBHelper db = ChartsDBHelper.getInstance(main);
        ChartStructure chart = db.getDefaultNatalChart();
        assertEquals("Dee", chart.firstName);
        assertEquals(1992, chart.birthYear);
        assertEquals("London", chart.birthCity);
        assertEquals("New York", chart.currentCity);
        assertTrue(chart.purchased);
        // Both the settings timestamp and the server's purchased flag arrive asynchronously after
        // the local save, so each is polled instead of asserted.
        waitUntil(() -> settings().getLong("settingsTimeStamp", -1) > 0);
        waitUntil(() -> serverChart(chart.chartId).optBoolean("purchased"));

        // Building MainActivity from the recorded intent stands in for the restart; after the
        // looper idles, the main layout must hold the natal profile.
        MainActivity tabs = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        AppTestSupport.idle();
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.MainLayout) instanceof NatalProfileFragment);
    }

    @Test
    public void anUnreadableChartReplyKeepsTheDraftForAnotherTry() throws Exception {
        AppTestSupport.launch();
        ChartStructure draft = new ChartStructure();
        draft.firstName = "Dee";
        draft.currentCity = "New York";
        // The draft is written and saved to settings first, so the test can check afterwards that
        // the failed reply left it in place.
        SharedData.getInstance().persistence.tempMeChartString = draft.toJsonString();
        SharedData.getInstance().persistence.saveSettings();
        Activity current = Robolectric.buildActivity(CreateProfileCurrentLocationActivity.class).setup().get();
        // responseHandler is a private field, so reflection reaches it to feed a server reply
        // straight in without any network call.
        Field handler = CreateProfileCurrentLocationActivity.class.getDeclaredField("responseHandler");
        handler.setAccessible(true);
        // This reply looks like a success (status 0 below) but its value lacks dst; the test
        // expects the stored draft to survive it so the user can try again.
        JSONObject value = new JSONObject().put("chart_image", "AA==").put("chart_json", new JSONObject().put("base", new JSONObject()))
                .put("lmt_atlas", false).put("updated_seconds", 1).put("misc_updated_seconds", 1).put("new_chart_id", "c1"); // no "dst"
        Message reply = Message.obtain();
        // The handler reads the request kind from httpRequest and the raw reply text from
        // httpResponse.
        reply.getData().putInt("httpRequest", 10);
        reply.getData().putString("httpResponse", new JSONObject().put("status", 0).put("value", value).toString());
        ((Handler) handler.get(current)).dispatchMessage(reply);
        assertEquals("Dee", new ChartStructure(settings().getString("tempMeChartString", null)).firstName);
    }

    @Test
    public void logInWithEmail() throws Exception {
        // Clearing settings after the sign-in makes the next launch a first run, while the server
        // still knows this user and their chart.
        String user = AppTestSupport.signInWithProfile();
        settings().edit().clear().commit();
        MainActivity activity = firstRun();
        // The continue button in the login sheet replaces it with the email form under the tag
        // "popup".
        tapIn(activity, "loginPopup", R.id.newUserContinueButton);
        Fragment login = fragment(activity, "popup");
        type(login, R.id.loginemail_email, user);
        type(login, R.id.loginemail_password, "Wrongpass1");
        tapIn(activity, "popup", R.id.loginemail_login);
        // A wrong password only shows the toast; hasLoggedInForReal stays false.
        waitUntil(() -> activity.getString(R.string.login_bad_username_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings().getBoolean("hasLoggedInForReal", false));

        type(login, R.id.loginemail_password, AppTestSupport.PASSWORD);
        tapIn(activity, "popup", R.id.loginemail_login);
        waitUntil(() -> settings().getBoolean("hasLoggedInForReal", false));
        assertEquals(user, settings().getString("userName", null));
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        // The default chart, its JSON and its natal interpretation rows are downloaded one after
        // another after login, so all three are awaited together.
        waitUntil(() -> db.getDefaultNatalChart() != null && db.getDefaultNatalChart().json != null && natalInterpretations(db) > 0);
        assertEquals("Ann", db.getDefaultNatalChart().firstName);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial") == null);
    }

    @Test
    public void signUpBindsAnonymousAccountAndSyncsItsCharts() throws Exception {
        MainActivity activity = firstRun();
        String anonymous = settings().getString("customerId", null);
        // The chart is added on the server while the session is still anonymous; finding it
        // locally after sign-up shows that the anonymous account's charts carry over.
        AppTestSupport.addServerChart("Bo", "Ray", 1985, 2, 3, 4, 5, "London", "", "United Kingdom", true);
        tapIn(activity, "loginPopup", R.id.view3);
        type(fragment(activity, "popup"), R.id.editTextEmailAddress, "new@example.com");
        tapIn(activity, "popup", R.id.continue_button);
        Fragment signUp = fragment(activity, "popup");
        type(signUp, R.id.m_password_text, AppTestSupport.PASSWORD);
        // A confirmation that differs from the password is refused with the toast checked below,
        // and no login is recorded.
        type(signUp, R.id.m_confirm_password_text, "Other1234");
        tapIn(activity, "popup", R.id.sign_up_button);
        assertEquals(activity.getString(R.string.signup_password_not_complex_enough), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().getBoolean("hasLoggedInForReal", false));

        type(signUp, R.id.m_password_text, AppTestSupport.PASSWORD);
        type(signUp, R.id.m_confirm_password_text, AppTestSupport.PASSWORD);
        tapIn(activity, "popup", R.id.sign_up_button);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial") == null);
        assertTrue(settings().getBoolean("hasLoggedInForReal", false));
        assertEquals("new@example.com", settings().getString("userName", null));
        // customerId is unchanged, so sign-up binds the anonymous account instead of creating a
        // new one.
        assertEquals(anonymous, settings().getString("customerId", null));
        // The new credentials must also work directly against the server.
        assertEquals(0, post("loginUser", new JSONObject().put("username", "new@example.com")
                .put("user_password", AppTestSupport.PASSWORD)).getInt("status"));
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        waitUntil(() -> db.getDefaultNatalChart() != null && db.getDefaultNatalChart().json != null);
        assertEquals("Bo", db.getDefaultNatalChart().firstName);
    }

    @Test
    public void googleSignInLogsInAndSyncs() throws Exception {
        MainActivity activity = firstRun();
        String anonymous = settings().getString("customerId", null);
        AppTestSupport.addServerChart("Cy", "Moss", 1979, 7, 8, 9, 10, "New York", "NY", "United States", true);
        // Without an account the sign-in ends cancelled: a toast, and the anonymous session stays.
        googleSignIn(activity);
        assertEquals(activity.getString(R.string.alert_message_google_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().getBoolean("hasLoggedInForReal", false));
        assertEquals(anonymous, settings().getString("customerId", null));

        // With a test account set, the same button press now completes the sign-in.
        GoogleSignIn.setTestAccount("gee@example.com", "gee@example.com");
        googleSignIn(activity);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial") == null);
        assertTrue(settings().getBoolean("hasLoggedInForReal", false));
        assertEquals("gee@example.com", settings().getString("userName", null));
        // As with email sign-up, the anonymous customer id is kept.
        assertEquals(anonymous, settings().getString("customerId", null));
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        waitUntil(() -> db.getDefaultNatalChart() != null && db.getDefaultNatalChart().json != null);
        assertEquals("Cy", db.getDefaultNatalChart().firstName);
    }

    /**
     * Taps the Google button and answers the started sign-in intent with RESULT_OK and an empty
     * intent; whether sign-in then succeeds depends on the GoogleSignIn test account.
     */
    private static void googleSignIn(MainActivity activity) {
        tapIn(activity, "loginPopup", R.id.googleSignInButton);
        // The intent started for a result is captured so that receiveResult can hand the answer
        // back to the same request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // Idling lets the result callback and any fragment changes it makes run before the caller
        // asserts.
        AppTestSupport.idle();
    }

    @Test
    public void periodicSyncFollowsTheServer() throws Exception {
        AppTestSupport.signInWithProfile();
        String gone = AppTestSupport.addServerChart("Cal", "Gray", 1970, 1, 2, 3, 4, "London", "", "United Kingdom", false);
        MainActivity activity = AppTestSupport.launch().get();
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        // The first sync must have stored the chart and finished (syncPending false) before the
        // server is changed, or the later checks could see the first sync's results.
        waitUntil(() -> db.getGeneralChart(gone) != null && !SharedData.getInstance().syncPending);
        ChartStructure ann = db.getDefaultNatalChart();

        String added = AppTestSupport.addServerChart("Bea", "Holt", 2001, 11, 12, 13, 14, "New York", "NY", "United States", false);
        // The server now differs from the local copy in three ways: one chart added, one deleted
        // and one renamed below.
        post("deleteInvalidateCharts", new JSONObject().put("chart_id_to_delete", gone));
        // The server stamps changes in whole seconds: rename until the stamp differs from the local one.
        waitUntil(() -> renamed(ann.chartId) != ann.miscUpdateTime);
        // fiveMinutesPass makes the periodic sync due and fires its timer.
        fiveMinutesPass();
        waitUntil(() -> db.getGeneralChart(added) != null && db.getGeneralChart(gone) == null
                && db.getGeneralChart(ann.chartId) != null // the sync stores a reloaded chart anew
                && "Anna".equals(db.getGeneralChart(ann.chartId).firstName) && !SharedData.getInstance().syncPending);

        // A sync answered with "unknown session" resets the user's data and restarts the app.
        AppTestSupport.control(new JSONObject().put("next_status", new JSONObject().put("listCharts", 12)));
        fiveMinutesPass();
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The reset empties the chart database and removes both the session and the user name.
        assertEquals(0, db.numberOfCharts());
        assertNull(settings().getString("sessionId", null));
        assertNull(settings().getString("userName", null));
    }

    @Test
    public void withoutNetworkTheAppAsksForOne() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so that it can be restored for the second launch.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = AppTestSupport.launch().get();
        // Launching with no active network shows the must-connect alert; no tour and no session
        // follow.
        assertEquals(offline.getString(R.string.must_connect_to_setup_device), alertTitle(offline));
        assertNull(offline.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial"));
        assertNull(settings().getString("sessionId", null));

        shadowOf(cm).setActiveNetworkInfo(online);
        MainActivity activity = AppTestSupport.launch().get();
        waitUntil(() -> settings().getString("sessionId", null) != null);
        // Going offline after the session exists makes the login button show the no-network alert
        // instead of opening the login sheet.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppTestSupport.tap(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.no_network), alertTitle(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loginPopup"));
    }

    @Test
    public void failedAccountCreationStoresNoSession() throws Exception {
        // The server answers the automatic createUser call with a non-zero status, so account
        // creation fails at launch.
        AppTestSupport.control(new JSONObject().put("next_status", new JSONObject().put("createUser", 7)));
        MainActivity activity = AppTestSupport.launch().get();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(settings().getString("sessionId", null));
        // The tour is still shown, so the user can continue without a session.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial") instanceof OnBoardingFragment);
    }

    @Test
    public void loginChecksEmailAndPasswordBeforeSending() throws Exception {
        MainActivity activity = firstRun();
        String anonymous = settings().getString("sessionId", null);
        tapIn(activity, "loginPopup", R.id.newUserContinueButton);
        Fragment login = fragment(activity, "popup");
        type(login, R.id.loginemail_email, "not-an-address");
        type(login, R.id.loginemail_password, AppTestSupport.PASSWORD);
        tapIn(activity, "popup", R.id.loginemail_login);
        EditText email = login.requireView().findViewById(R.id.loginemail_email);
        // An invalid address is cleared from the field and the validation message is put in its
        // hint, so the user sees why.
        assertEquals("", email.getText().toString());
        assertEquals(activity.getString(R.string.validate_email), email.getHint().toString());

        type(login, R.id.loginemail_email, "someone@example.com");
        // A password with no capital letter fails the complexity check locally: the complexity
        // toast shows, no sync popup opens and the anonymous session is kept.
        type(login, R.id.loginemail_password, "alllowercase1");
        tapIn(activity, "popup", R.id.loginemail_login);
        assertEquals(activity.getString(R.string.pswd_complexity), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("syncPopup"));
        assertEquals(anonymous, settings().getString("sessionId", null));
    }

    @Test
    public void unknownBirthTimeNeedsOnlyTheDate() throws Exception {
        MainActivity main = AppTestSupport.launch().get();
        AppTestSupport.tap(main, R.id.profile_button);
        Activity name = next(main, CreateProfileNameActivity.class);
        ((EditText) name.findViewById(R.id.create_profile_name_edittext)).setText("Eve");
        AppTestSupport.tap(name, R.id.next_button);
        Activity date = next(name, CreateProfileDateActivity.class);
        // With the unknown-time box checked, only the date is required, so the toast carries just
        // the date message.
        AppTestSupport.tap(date, R.id.unknown_time_checkbox);
        AppTestSupport.tap(date, R.id.continue_button);
        assertEquals(date.getString(R.string.birth_date_missing) + "\n", ShadowToast.getTextOfLatestToast());

        AppTestSupport.tap(date, R.id.date_edit);
        // Closing the picker without changing it accepts its default date, which is enough to
        // continue.
        AppTestSupport.tap(date, R.id.fragment_date_done_button);
        AppTestSupport.tap(date, R.id.continue_button);
        next(date, CreateProfileBirthLocationActivity.class);
        // The draft in tempMeChartString records the unknown time as sunRise true and birthHour
        // -1.
        ChartStructure draft = new ChartStructure(settings().getString("tempMeChartString", null));
        assertTrue(draft.sunRise);
        assertEquals(-1, draft.birthHour);
    }

    @Test
    public void syncOfAnEmptyServerListClearsLocalCharts() throws Exception {
        AppTestSupport.signInWithProfile();
        MainActivity activity = AppTestSupport.launch().get();
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        waitUntil(() -> db.getDefaultNatalChart() != null && !SharedData.getInstance().syncPending);
        // The server's only chart is deleted, so the next sync receives an empty list.
        post("deleteInvalidateCharts", new JSONObject().put("chart_id_to_delete", db.getDefaultNatalChart().chartId));
        fiveMinutesPass();
        waitUntil(() -> db.numberOfCharts() == 0);
        // Unlike the unknown-session reply, an empty list clears only the charts and keeps the
        // session.
        assertNotNull(settings().getString("sessionId", null));
    }

    private static String alertTitle(AppCompatActivity activity) {
        // Idling first lets the dialog be attached before the fragment is looked up by
        // MessageDialog.TAG.
        AppTestSupport.idle();
        Fragment alert = activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG);
        return ((TextView) alert.requireView().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Five minutes pass: the sync timer fires on the looper's clock, and the app's last-sync stamp,
     * which the app compares with the wall clock, is five minutes older.
     */
    private static void fiveMinutesPass() {
        // 300000 ms is taken off the stamp before the looper advances, so when the timer fires
        // during idleFor the app already sees five minutes since the last sync.
        SharedData.getInstance().persistence.chartsLastSynch -= Duration.ofMinutes(5).toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    /**
     * Renames the chart on the server and returns the server's misc_updated_seconds stamp; checked
     * exceptions are wrapped so that the call fits inside a waitUntil lambda.
     */
    private static long renamed(String chartId) {
        try {
            return post("updateChartMisc", new JSONObject().put("chart_id", chartId).put("first_name", "Anna"))
                    .getJSONObject("value").getLong("misc_updated_seconds");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity this one started, built from its intent as the app would. */
    private static Activity next(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns, so each start can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types a place into the place chooser and picks the first answer. */
    private static void choosePlace(AppCompatActivity activity, String place) {
        // The chooser is a dialog fragment under the tag "dialog"; its views live in its Dialog,
        // so they are found through requireDialog.
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = ((DialogFragment) chooser).requireDialog().findViewById(R.id.locationSearch);
        ((EditText) view).setText(place);
        RecyclerView list = ((DialogFragment) chooser).requireDialog().findViewById(R.id.locationsList);
        // Search results arrive asynchronously, so the first row is awaited before it is clicked.
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // Waiting for the dialog to close keeps the caller's next tap from landing while the
        // chooser is still up.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    /**
     * The listCharts reply nests the charts under value.value, keyed by chart id; JSON exceptions
     * are wrapped so the method fits inside a lambda.
     */
    private static JSONObject serverChart(String id) {
        try {
            return post("listCharts", new JSONObject()).getJSONObject("value").getJSONObject("value").getJSONObject(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        // Fragment transactions commit asynchronously, so both the fragment and its view are
        // awaited before a caller looks up its children.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Launches with no session and waits for the anonymous account; then opens the login sheet. */
    private static MainActivity firstRun() {
        // The session is awaited before the login button is tapped, so every caller starts from an
        // anonymous account.
        MainActivity activity = AppTestSupport.launch().get();
        waitUntil(() -> settings().getString("sessionId", null) != null);
        AppTestSupport.tap(activity, R.id.login_button);
        return activity;
    }

    private static void tapIn(MainActivity activity, String tag, int id) {
        fragment(activity, tag).requireView().findViewById(id).performClick();
        // Idling lets the fragment transactions started by the click run before the next lookup.
        AppTestSupport.idle();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.requireView().findViewById(id)).setText(text);
    }

    private static long natalInterpretations(ChartsDBHelper db) {
        // Counts the rows in TPPInterps whose chartType is "natal".
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "TPPInterps", "chartType = ?", new String[] {"natal"});
    }
}
