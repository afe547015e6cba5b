/*
 * Runs the jobs of the Settings tab end to end against the replacement server, each from a fresh
 * launch. start signs in a user with a synced default chart and waits for the store prices and the
 * language. The open helpers build on start, tapping through to the tab, the chart-settings page,
 * the account page, the plans sheet or the Me tab's purchase sheet, and each waits for a view or a
 * tagged fragment. Assertions read three places: the in-memory AppSettings through settingsNow,
 * the stored settings, and the server's replies through post. Store purchases come from
 * BillingClient.setTestPurchase, and server error statuses come from control's next_status.
 */
package com.calranex.timepassages;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calranex.timepassages.Datastructures.SharedData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.chart2.ChartsDBHelper;
import app.model.AppSettings;
import app.model.AstroConstants;
import app.settings.SettingsInfoFragment;

/** Jobs of the Settings tab, the account page and the purchase sheets, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ helpers

    private static AppSettings settingsNow() {
        // Reads the app's in-memory settings object, which can change before anything is stored;
        // settings() reads the stored file instead.
        return SharedData.getInstance().persistence;
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the fragment with this tag is on screen, and returns its view. */
    private static View shown(MainActivity activity, String tag) {
        // Both checks are needed, because a fragment can be found by its tag before its view has
        // been created.
        waitUntil(() -> fragment(activity, tag) != null && fragment(activity, tag).getView() != null);
        return fragment(activity, tag).requireView();
    }

    private static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView, which fails the test at once, even
        // inside a waitUntil condition.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String account(MainActivity activity) {
        return text(activity.findViewById(R.id.MainLayout), R.id.accountInformation);
    }

    /**
     * Lets conditions that call the server, and so throw checked exceptions, be polled. Any
     * exception ends the wait with an IllegalStateException instead of being retried.
     */
    private static void waitFor(Callable<Boolean> check) {
        waitUntil(() -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static JSONObject server(String action) throws Exception {
        return post(action, new JSONObject());
    }

    private static Purchase purchase(String productId, String token) throws Exception {
        // Only the product id and the token vary between tests; the token also lets purchaseJson
        // be checked for the right purchase.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.calranex.timepassages")
                .put("productId", productId).put("purchaseToken", token).toString(), "sig");
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no network; this affects only taps and calls
        // made after it.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A signed-in user with the default chart synced down and the store's prices in. */
    private ActivityController<MainActivity> start() throws Exception {
        signInWithProfile();
        ActivityController<MainActivity> controller = launch();
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        // The chart's json, the monthly price and the language code show that the start-up sync
        // and the store query have landed, so later assertions do not race them.
        waitUntil(() -> db.getDefaultNatalChart() != null && db.getDefaultNatalChart().json != null
                && SharedData.getInstance().monthlySubscriptionPrice != null && SharedData.getInstance().languageCode != null);
        return controller;
    }

    /** The Settings tab tapped. */
    private MainActivity openSettings() throws Exception {
        MainActivity activity = start().get();
        tap(activity, R.id.settingsTabButton);
        // This view appearing shows that the Settings tab has been drawn.
        waitUntil(() -> activity.findViewById(R.id.settingsAccountLayout0_0_ScrollView0) != null);
        return activity;
    }

    /** The chart-settings page of the Settings tab. */
    private MainActivity openChartSettings() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.settingsSettingsButtonLayout0_ScrollView0);
        waitUntil(() -> activity.findViewById(R.id.aspectSwitchThree) != null);
        return activity;
    }

    /** The account page, from the Settings tab's account row, with the account info in. */
    private MainActivity openAccount() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.settingsAccountLayout1_0_ScrollView0);
        // The page's text fills in after the account row is tapped; "Account:" appearing shows
        // that the reply has arrived.
        waitUntil(() -> activity.findViewById(R.id.accountInformation) != null && account(activity).contains("Account:"));
        return activity;
    }

    /** The plans sheet, from the account page of a user without a subscription. */
    private MainActivity openPlans() throws Exception {
        MainActivity activity = openAccount();
        tap(activity, R.id.manage_purchases_view);
        // The plans sheet is the fragment tagged dialog; openBuyMe's sheet is tagged popup.
        shown(activity, "dialog");
        return activity;
    }

    /** The Me tab's one-chart purchase sheet for the default chart, which is not purchased. */
    private MainActivity openBuyMe() throws Exception {
        MainActivity activity = start().get();
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_details_card) != null);
        tap(activity, R.id.natal_details_card);
        shown(activity, "popup");
        return activity;
    }

    private static boolean serverPurchased(String chartId) throws Exception {
        // Reads value.value.<chartId>.purchased from listCharts. A missing chart throws
        // JSONException, which waitFor turns into an immediate failure instead of a retry.
        return server("listCharts").getJSONObject("value").getJSONObject("value").getJSONObject(chartId).getBoolean("purchased");
    }

    // ------------------------------------------------------------------ Settings tab

    @Test
    public void aboutPageShowsItsText() throws Exception {
        MainActivity activity = openSettings();
        assertEquals("3.0 (300)", ((TextView) activity.findViewById(R.id.versionInfo)).getText().toString());
        tap(activity, R.id.settingsAccountLayout0_0_ScrollView0);
        View about = shown(activity, "SettingsAbout");
        assertTrue(fragment(activity, "SettingsAbout") instanceof SettingsInfoFragment);
        assertTrue(text(about, R.id.infoText).startsWith("Synastry compares two birth charts."));
    }

    @Test
    public void defaultPlaceFromChooser() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.settingsAccountLayout0_ScrollView0);
        waitUntil(() -> fragment(activity, "dialog") != null);
        android.app.Dialog chooser = ((DialogFragment) fragment(activity, "dialog")).requireDialog();
        ((TextView) chooser.findViewById(R.id.locationSearch)).setText("London");
        RecyclerView list = chooser.findViewById(R.id.locationsList);
        waitUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        View row = activity.findViewById(R.id.settingsAccountLayout0_ScrollView0);
        waitUntil(() -> text(row, R.id.labelDetail).contains("London"));
        // Runs of whitespace, such as a line break in the label, are collapsed to single spaces
        // before the comparison.
        assertEquals("London, United Kingdom", text(row, R.id.labelDetail).replaceAll("\\s+", " "));
        assertEquals("United Kingdom", settingsNow().chartDefaultCountry);
        assertTrue(settingsNow().currentNeedsUpdating);
    }

    @Test
    public void gpsSwitchStoresTheChoice() throws Exception {
        MainActivity activity = openSettings();
        CompoundButton gps = activity.findViewById(R.id.settingsSettingsLayout1_1_ScrollView0);
        // A new user starts with GPS off, so the click turns it on.
        assertFalse(gps.isChecked());
        gps.performClick();
        // The in-memory flag changes on the click itself; the stored value is checked only after
        // leaving the tab.
        assertTrue(settingsNow().useGPS);
        tap(activity, R.id.meTabButton);
        assertTrue(settings().getBoolean("useGPS", false));
    }

    /** Each tab sets the app's night mode and stores it; a mode change may recreate the activity. */
    @Test
    public void themeTabsApplyTheirModes() throws Exception {
        ActivityController<MainActivity> controller = start();
        int[][] tabs = {{R.id.toggleDark, AppCompatDelegate.MODE_NIGHT_YES}, {R.id.toggleLight, AppCompatDelegate.MODE_NIGHT_NO},
                {R.id.toggleSystem, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}};
        try {
            for (int[] tab : tabs) {
                // Each round starts again from the Settings tab and takes the activity from the
                // controller afresh.
                tap(controller.get(), R.id.settingsTabButton);
                tap(controller.get(), tab[0]);
                assertEquals(tab[1], AppCompatDelegate.getDefaultNightMode());
                assertEquals(tab[1], settings().getInt("dayNightMode", 0));
            }
        } finally {
            // The default night mode is static for the process, so it is set back to unspecified
            // even when an assertion fails; later tests then do not start in a forced mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        }
    }

    @Test
    public void leavingTheTabUploadsChangedSettings() throws Exception {
        MainActivity activity = openSettings();
        // The server starts with GPS use off, so the later wait can only pass once an upload has
        // taken place.
        assertFalse(server("listCharts").getJSONObject("global_settings").getJSONObject("global_client_settings").getBoolean("current_may_use_gps"));
        // There is no idle after this click; the upload is expected only once the Me tab is
        // tapped.
        activity.findViewById(R.id.settingsSettingsLayout1_1_ScrollView0).performClick();
        tap(activity, R.id.meTabButton);
        waitFor(() -> server("listCharts").getJSONObject("global_settings").getJSONObject("global_client_settings").getBoolean("current_may_use_gps"));
        assertTrue(settingsNow().useGpsFallback);
        waitUntil(() -> settingsNow().settingsTimeStamp > 0);
    }

    // ------------------------------------------------------------------ global chart settings

    @Test
    public void chartSettingsSavedAsDefaultsAndUploaded() throws Exception {
        MainActivity activity = openChartSettings();
        activity.findViewById(R.id.aspectSwitchThree).performClick();
        ((Spinner) activity.findViewById(R.id.spinner_houseCalc)).setSelection(2);
        // Idles so the selection has been handled before Save is tapped.
        idle();
        tap(activity, R.id.saveText);
        assertTrue(settingsNow().otherCentaursFlag);
        assertEquals("Koch", settingsNow().defaultHousecalc);
        waitFor(() -> "KOCH".equals(server("listCharts").getJSONObject("global_settings").getString("default_house_calc")));
        assertTrue(server("listCharts").getJSONObject("global_settings").getJSONObject("global_chart_settings").getBoolean("other_centaurs"));
        // Saving also closes the chart-settings page.
        assertNull(fragment(activity, "SettingsChartSettings"));
    }

    @Test
    public void allChartsMarksStoredChartsForRecalculation() throws Exception {
        MainActivity activity = openChartSettings();
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        // The stored chart starts without settingsUpdated, so the later wait shows that the save
        // reached it.
        assertFalse(db.getDefaultNatalChart().settingsUpdated);
        activity.findViewById(R.id.aspectSwitchFour).performClick();
        // The sync box is ticked before saving; it is what lets the save reach the stored chart in
        // this test.
        activity.findViewById(R.id.syncCheckBox).performClick();
        tap(activity, R.id.saveText);
        waitUntil(() -> db.getDefaultNatalChart().settingsUpdated);
        assertTrue(db.getDefaultNatalChart().majorAsteroidsFlag);
        assertTrue(settingsNow().currentNeedsUpdating);
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        MainActivity activity = openChartSettings();
        CompoundButton eris = activity.findViewById(R.id.aspectSwitchFive);
        eris.performClick();
        assertTrue(eris.isChecked());
        tap(activity, R.id.resetText);
        // In this confirmation the negative button is the one that goes ahead with the reset.
        shown(activity, "c").findViewById(R.id.negative_button).performClick();
        idle();
        assertFalse(((CompoundButton) activity.findViewById(R.id.aspectSwitchFive)).isChecked());
        assertFalse(settingsNow().includeEris);
    }

    /** Closing with unsaved changes asks first; "No" leaves without storing or uploading. */
    @Test
    public void closingWithUnsavedChangesAsksAndCanDiscard() throws Exception {
        MainActivity activity = openChartSettings();
        activity.findViewById(R.id.aspectSwitchThree).performClick();
        tap(activity, R.id.closePage);
        View ask = shown(activity, "c");
        // The page stays open while the question is shown.
        assertNotNull(fragment(activity, "SettingsChartSettings"));
        // Here the positive button is the "No" of the question: it closes the page and drops the
        // unsaved change.
        ask.findViewById(R.id.positive_button).performClick();
        idle();
        assertNull(fragment(activity, "SettingsChartSettings"));
        assertFalse(settingsNow().otherCentaursFlag);
        assertFalse(server("listCharts").getJSONObject("global_settings").getJSONObject("global_chart_settings").getBoolean("other_centaurs"));
    }

    // ------------------------------------------------------------------ account page

    @Test
    public void accountPageShowsUserPlanAndRenewalAndManageOpensStorePage() throws Exception {
        String user = signInWithProfile();
        // The subscription is registered on the server before launch, so the account page shows it
        // from its first load.
        post("adviseSubscriptionInfo", new JSONObject().put("purchased_item_id", "pro-yearly")
                .put("gateway_identifier", "google_play_store").put("gateway_transaction_auth_token", "tok-1"));
        MainActivity activity = launch().get();
        waitUntil(() -> ChartsDBHelper.getInstance(app).getDefaultNatalChart() != null);
        tap(activity, R.id.settingsTabButton);
        // Here the account page is reached through settingsChartButtonLayout0_ScrollView0, and the
        // wait is for the renewal line rather than "Account:".
        tap(activity, R.id.settingsChartButtonLayout0_ScrollView0);
        waitUntil(() -> activity.findViewById(R.id.accountInformation) != null && account(activity).contains("Renews on"));
        assertTrue(account(activity).contains("Account: " + user));
        assertTrue(account(activity).contains("Subscription: yearly plan through Google Play."));
        assertTrue(settingsNow().hasActiveCloudSubscription);
        tap(activity, R.id.manage_purchases_view);
        // With a subscription, the manage row opens the manageSubscription fragment, not the plans
        // sheet that openPlans gets.
        assertEquals(activity.getString(R.string.googleplayproper), text(shown(activity, "manageSubscription"), R.id.feedbackTxtView));
    }

    @Test
    public void logOutResetsDataAndReturnsToOnboarding() throws Exception {
        MainActivity activity = openAccount();
        // The old session is kept so the server can be asked afterwards whether it still accepts
        // it.
        String session = settingsNow().sessionId, password = settingsNow().sessionPassword;
        tap(activity, R.id.logout_view);
        waitUntil(() -> settingsNow().sessionId == null);
        assertFalse(settingsNow().hasLoggedInForReal);
        assertNull(ChartsDBHelper.getInstance(app).getDefaultNatalChart());
        // Logging out starts MainActivity again; the test builds that activity from the same
        // intent to reach the onboarding screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertNotNull(fragment(restarted, "OnBoardingNewUserTutorial"));
        // Putting the old session back into the stored settings makes post send it. Status 12 is
        // the reply that accountInfoErrorReplies uses to make the app drop its session.
        settings().edit().putString("sessionId", session).putString("sessionPassword", password).commit();
        assertEquals(12, server("listCharts").getInt("status"));
    }

    @Test
    public void deleteAccountAfterConfirming() throws Exception {
        MainActivity activity = openAccount();
        String user = settingsNow().userName;
        tap(activity, R.id.delete_account_view);
        // As in the reset dialog, the negative button confirms.
        shown(activity, "c").findViewById(R.id.negative_button).performClick();
        waitUntil(() -> settingsNow().sessionId == null);
        // loginUser answers 9 for the deleted account; failedDeleteStillClearsLocalData gets 0
        // when the server's deleteUser failed.
        assertEquals(9, post("loginUser", new JSONObject().put("username", user).put("user_password", PASSWORD)).getInt("status"));
    }

    // ------------------------------------------------------------------ plans sheet

    @Test
    public void plansSheetShowsStorePricesAndUnpaidRecordsNothing() throws Exception {
        MainActivity activity = openPlans();
        View sheet = fragment(activity, "dialog").requireView();
        assertEquals("Monthly: $4.99", text(sheet, R.id.monthly_price_text));
        assertEquals("Yearly: $39.99", text(sheet, R.id.yearly_price_text));
        sheet.findViewById(R.id.yearly_plan).performClick();
        // prepare cleared any test purchase, so the store flow ends unpaid and the sheet closes.
        sheet.findViewById(R.id.subscribe_button).performClick();
        waitUntil(() -> fragment(activity, "dialog") == null);
        assertFalse(settingsNow().hasActiveCloudSubscription);
        // Level 0 on the server shows that no subscription was registered.
        assertEquals(0, server("getAccountInfo").getJSONObject("value").getInt("subscription_level"));
    }

    @Test
    public void paidSubscriptionIsRegisteredAndTreatedAsSubscribed() throws Exception {
        MainActivity activity = openPlans();
        Purchase purchase = purchase("timepassages_pro", "tok-sub");
        // The purchase is set before the tap, so the store flow returns it.
        BillingClient.setTestPurchase(BillingClient.ProductType.SUBS, purchase);
        fragment(activity, "dialog").requireView().findViewById(R.id.subscribe_button).performClick();
        // Both the subscribed flag and the acknowledgement are waited for;
        // refusedSubscriptionRegistrationRecordsNothing shows neither happens when the server
        // refuses.
        waitUntil(() -> settingsNow().hasActiveCloudSubscription && purchase.isAcknowledged());
        JSONObject info = server("getAccountInfo").getJSONObject("value");
        assertEquals(1, info.getInt("subscription_level"));
        assertEquals("timepassages_pro", info.getString("product_id"));
        // The product id timepassages_pro shows on the account page as the monthly plan and on the
        // server as subscription_level 1.
        waitUntil(() -> account(activity).contains("Subscription: monthly plan"));
    }

    // ------------------------------------------------------------------ one-chart purchase sheet

    @Test
    public void oneChartPurchaseMarksTheChartPurchased() throws Exception {
        MainActivity activity = openBuyMe();
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("com.calranex.timepassages.birth_chart.1", "tok-chart"));
        View sheet = fragment(activity, "popup").requireView();
        assertEquals("Buy this chart for $2.99", text(sheet, R.id.mePurchaseButton));
        sheet.findViewById(R.id.mePurchaseButton).performClick();
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        // The chart id is read before buying, for the server check below.
        String id = db.getDefaultNatalChart().chartId;
        waitUntil(() -> db.getDefaultNatalChart().purchased);
        assertTrue(db.getDefaultNatalChart().purchaseJson.contains("tok-chart"));
        // The server is polled separately, because the local purchase can land before the upload.
        waitFor(() -> serverPurchased(id));
        assertNull(fragment(activity, "popup"));
        // A purchased chart's card hides its right arrow; unpaidChartPurchaseStaysLocked expects
        // the arrow to stay VISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.natal_details_card).findViewById(R.id.natal_right_arrow).getVisibility());
    }

    @Test
    public void unpaidChartPurchaseStaysLocked() throws Exception {
        MainActivity activity = openBuyMe();
        // No test purchase is set, so the flow ends unpaid and the sheet closes.
        fragment(activity, "popup").requireView().findViewById(R.id.mePurchaseButton).performClick();
        waitUntil(() -> fragment(activity, "popup") == null);
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        assertFalse(db.getDefaultNatalChart().purchased);
        assertFalse(serverPurchased(db.getDefaultNatalChart().chartId));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.natal_details_card).findViewById(R.id.natal_right_arrow).getVisibility());
    }

    /** The chart sheet's "subscriptions" button opens the plans sheet, whose one-chart button buys the chart. */
    @Test
    public void plansSheetFromChartSheetBuysJustThisChart() throws Exception {
        MainActivity activity = openBuyMe();
        fragment(activity, "popup").requireView().findViewById(R.id.go_to_subscriptions_button).performClick();
        View plans = shown(activity, "dialog");
        // Opened from a chart sheet, the plans sheet offers that one chart at the same price as
        // the chart sheet.
        assertEquals("Buy this chart for $2.99", text(plans, R.id.only_chart_purchase_button));
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("com.calranex.timepassages.birth_chart.1", "tok-chart2"));
        plans.findViewById(R.id.only_chart_purchase_button).performClick();
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        waitUntil(() -> db.getDefaultNatalChart().purchased);
        waitFor(() -> serverPurchased(db.getDefaultNatalChart().chartId));
        // Buying a single chart gives no subscription.
        assertFalse(settingsNow().hasActiveCloudSubscription);
    }

    // ------------------------------------------------------------------ background billing refresh

    @Test
    public void backgroundRefreshRegistersAnUnacknowledgedSubscription() throws Exception {
        start();
        // the refresh acknowledges only the product ids that match the store's base plans
        assertEquals("pro-monthly", AstroConstants.currentSubscription);
        Purchase purchase = purchase("pro-monthly", "tok-renew");
        BillingClient.setTestPurchase(BillingClient.ProductType.SUBS, purchase);
        // A plain idle runs no refresh, so the user is still unsubscribed here.
        idle();
        assertFalse(settingsNow().hasActiveCloudSubscription);
        // Advancing the main looper's clock by five minutes runs the delayed work that a plain
        // idle left pending; the wait then lets its server call and the acknowledgement finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil(() -> settingsNow().hasActiveCloudSubscription && purchase.isAcknowledged());
        assertEquals(1, server("getAccountInfo").getJSONObject("value").getInt("subscription_level"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void offlineRowsExplainAndChangeNothing() throws Exception {
        MainActivity activity = openSettings();
        // Connectivity is cut after the tab is open, so each row's tap meets the offline check.
        offline();
        tap(activity, R.id.settingsAccountLayout0_ScrollView0);
        assertEquals(activity.getString(R.string.offline_menu_duetoUser), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(activity, "dialog"));
        tap(activity, R.id.settingsAccountLayout1_0_ScrollView0);
        assertEquals(activity.getString(R.string.offline_manageAccount), ShadowToast.getTextOfLatestToast());
        // The account page, tagged AccoutInfo, is not opened.
        assertNull(fragment(activity, "AccoutInfo"));
        tap(activity, R.id.settingsSettingsLayout1_1_ScrollView0);
        assertEquals(activity.getString(R.string.offline_gps), ShadowToast.getTextOfLatestToast());
        // The GPS switch only shows its toast and leaves useGPS off.
        assertFalse(settingsNow().useGPS);
    }

    @Test
    public void gpsNeedsFineLocationPermission() throws Exception {
        MainActivity activity = openSettings();
        // The permission is withdrawn after the tab is open; the switch checks it on the click and
        // ends unchecked.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CompoundButton gps = activity.findViewById(R.id.settingsSettingsLayout1_1_ScrollView0);
        gps.performClick();
        idle();
        assertFalse(gps.isChecked());
        assertFalse(settingsNow().useGPS);
        assertEquals(activity.getString(R.string.settingsfragment_allow_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anonymousUserIsOfferedSignInFromAccountRow() throws Exception {
        // signIn makes an anonymous session, without the user name and hasLoggedInForReal that
        // signInWithProfile stores.
        signIn();
        MainActivity activity = launch().get();
        tap(activity, R.id.settingsTabButton);
        tap(activity, R.id.settingsAccountLayout1_0_ScrollView0);
        assertNotNull(shown(activity, "loginPopup"));
        // An anonymous user gets the login popup instead of the account page.
        assertNull(fragment(activity, "AccoutInfo"));
    }

    /** A server error leaves the page with a message; a lost session resets the user's data. */
    @Test
    public void accountInfoErrorReplies() throws Exception {
        MainActivity activity = openSettings();
        // next_status sets the status of the server's next getAccountInfo reply; with 7 the app
        // shows its server_error toast.
        control(new JSONObject().put("next_status", new JSONObject().put("getAccountInfo", 7)));
        tap(activity, R.id.settingsAccountLayout1_0_ScrollView0);
        waitUntil(() -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // The page keeps its placeholder text.
        assertEquals(activity.getString(R.string.retrieving_account_info), account(activity));
        // Back leaves the account page, so the row can be tapped again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        control(new JSONObject().put("next_status", new JSONObject().put("getAccountInfo", 12)));
        tap(activity, R.id.settingsAccountLayout1_0_ScrollView0);
        // With 12 the app drops the session and the local charts.
        waitUntil(() -> settingsNow().sessionId == null);
        assertNull(ChartsDBHelper.getInstance(app).getDefaultNatalChart());
    }

    @Test
    public void refusedSubscriptionRegistrationRecordsNothing() throws Exception {
        MainActivity activity = openPlans();
        Purchase purchase = purchase("timepassages_pro", "tok-refused");
        BillingClient.setTestPurchase(BillingClient.ProductType.SUBS, purchase);
        // The store hands over the purchase, but the server is made to answer 21 to
        // adviseSubscriptionInfo.
        control(new JSONObject().put("next_status", new JSONObject().put("adviseSubscriptionInfo", 21)));
        fragment(activity, "dialog").requireView().findViewById(R.id.subscribe_button).performClick();
        waitUntil(() -> fragment(activity, "dialog") == null);
        assertEquals(activity.getString(R.string.cloud_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(settingsNow().hasActiveCloudSubscription);
        // Without the server's acceptance, the purchase stays unacknowledged.
        assertFalse(purchase.isAcknowledged());
    }

    @Test
    public void failedDeleteStillClearsLocalData() throws Exception {
        MainActivity activity = openAccount();
        // deleteUser is made to answer 7.
        control(new JSONObject().put("next_status", new JSONObject().put("deleteUser", 7)));
        String user = settingsNow().userName;
        tap(activity, R.id.delete_account_view);
        shown(activity, "c").findViewById(R.id.negative_button).performClick();
        waitUntil(() -> settingsNow().sessionId == null);
        assertEquals(activity.getString(R.string.need_network_to_delete), ShadowToast.getTextOfLatestToast());
        // Local data is cleared anyway. loginUser answers 0 here, where
        // deleteAccountAfterConfirming gets 9 after the server removed the account.
        assertEquals(0, post("loginUser", new JSONObject().put("username", user).put("user_password", PASSWORD)).getInt("status"));
    }
}
