/*
 * Drives email login, account creation and ID-token sign-in for bottom-sheet popups, then pulls
 * the account's charts into the local store. submitAccount or authenticateWithIdToken builds a
 * JSON request, shows a SyncPopup and posts the request through HttpRequestTask. The matching
 * Handler callback parses the reply, writes the session fields into shared persistence, clears the
 * local charts and calls runSyncTask. That task fetches the chart list; its callback builds each
 * chart and then reports a result code to the target fragment through finishWithResult, which also
 * closes both popups. Subclasses must set context, chartStore, sharedData and the input fields
 * before they call the validate or submit methods.
 */
package app.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.HttpRequestTask;
import app.chart2.MessageDialog;
import app.model.ChartStructure;
import app.model.ServerUrls;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginEmailPopupBase extends BottomSheetDialogFragment {
    /**
     * Field initializers run when the fragment is constructed, before it is attached, so this
     * starts as null; the handlers and subclasses reassign it later.
     */
    protected Context context = getContext();
    protected ChartsDBHelper chartStore;
    protected String lastResponse;
    protected String email;
    protected String password;
    protected Fragment targetFragment;
    protected boolean wantsPromotions;
    protected EditText emailField;
    protected EditText passwordField;
    protected EditText confirmPasswordField;
    protected SharedData sharedData;
    /**
     * Holds the latest sync popup. showSyncPopup replaces it each time, and every dismiss path
     * checks it for null first.
     */
    private SyncPopup syncPopup;
    private final Handler googleAuthHandler;
    private final Handler loginHandler;
    private final Handler chartListHandler;
    /**
     * Set by buildChart when a chart fails, so importChartList stops its loop; by then the failure
     * has already been reported with result 6.
     */
    private boolean chartBuildFailed;

    /**
     * Each Handler binds to the looper of the thread that constructs the fragment, so HTTP replies
     * are handled on that thread. Each callback returns true to mark its message as handled.
     */
    public LoginEmailPopupBase() {
        loginHandler = new Handler(this::handleLoginResponse);
        googleAuthHandler = new Handler(this::handleGoogleAuthResponse);
        chartListHandler = new Handler(this::handleChartListResponse);
    }

    /**
     * Closes the sync popup if it is visible, reports result code 7 to the target fragment and
     * dismisses this sheet.
     */
    private void abortLogin() {
        Fragment syncPopupIfVisible = syncPopup;
        if (syncPopupIfVisible != null && syncPopupIfVisible.isVisible()) {
            try {
                syncPopup.dismissAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
        finishWithResult(7, null);
        dismissAllowingStateLoss();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The request code is 100 for loginUser and 101 for createUser, as set in submitAccount. For
     * login, status 0 stores the session and starts the chart sync, status 8 or 9 only shows a
     * bad-credentials toast and leaves the sheet open for another try, and any other status
     * aborts. For createUser, status 0 takes the same path without applyLoginResult, while status
     * 5 and any other status dismiss the sheet without reporting a result. Any other request code
     * aborts.
     */
    private boolean handleLoginResponse(Message msg) {
        BottomSheetDialogFragment syncDialog = syncPopup;
        if (syncDialog != null) {
            try {
                syncDialog.dismissAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
        int requestCode = msg.getData().getInt("httpRequest");
        lastResponse = msg.getData().getString("httpResponse");
        context = getContext();
        // A null or empty reply, bad JSON or a missing key all end in abortLogin.
        if (lastResponse != null && !lastResponse.isEmpty()) {
            try {
                JSONObject result = new JSONObject(lastResponse);
                int status = result.getInt("status");
                if (requestCode != 100) {
                    if (requestCode != 101) {
                        AppUtils.showToast(requireActivity().getResources().getString(R.string.bad_network_during_login));
                        abortLogin();
                    } else if (status == 0) {
                        AppUtils.updateSyncState(context, result.optInt("subscription_level", 0));
                        AppUtils.saveAccountInfo(context, result);
                        JSONObject value = result.getJSONObject("value");
                        sharedData.persistence.customerId = value.getString("customer_id");
                        sharedData.persistence.sessionPassword = value.getString("session_password");
                        sharedData.persistence.sessionId = value.getString("session_id");
                        sharedData.persistence.userName = email;
                        sharedData.persistence.hasLoggedInForReal = true;
                        sharedData.initialized = false;
                        sharedData.persistence.saveSettings();
                        // Local charts are deleted before runSyncTask, so the fetched list becomes
                        // the only chart data stored.
                        chartStore.deleteAllCharts();
                        runSyncTask();
                    } else if (status == 5) {
                        AppUtils.showToast(context.getResources().getString(R.string.sync_failed_session_not_found));
                        dismissAllowingStateLoss();
                    } else {
                        AppUtils.showToast(requireActivity().getResources().getString(R.string.bad_network_during_login));
                        dismissAllowingStateLoss();
                    }
                } else if (status == 0) {
                    AppUtils.updateSyncState(context, result.optInt("subscription_level", 0));
                    AppUtils.saveAccountInfo(context, result);
                    AppUtils.applyLoginResult(result);
                    JSONObject value = result.getJSONObject("value");
                    sharedData.persistence.customerId = value.getString("customer_id");
                    sharedData.persistence.sessionPassword = value.getString("session_password");
                    sharedData.persistence.sessionId = value.getString("session_id");
                    sharedData.persistence.userName = email;
                    sharedData.persistence.hasLoggedInForReal = true;
                    sharedData.initialized = false;
                    sharedData.persistence.saveSettings();
                    chartStore.deleteAllCharts();
                    runSyncTask();
                } else if (status == 9 || status == 8) {
                    AppUtils.showToast(context.getResources().getString(R.string.login_bad_username_password));
                } else {
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.bad_network_during_login));
                    abortLogin();
                }
            } catch (Exception e) {
                AppUtils.logError(context, "LoginEmailPopupBase", "JSON error parsing login", AppUtils.stackTraceToString(e), null);
                abortLogin();
            }
        } else {
            abortLogin();
        }
        return true;
    }

    /**
     * Follows the same flow as the login handler, for the ID-token request (code 100) sent by
     * authenticateWithIdToken. It re-fetches sharedData and chartStore, takes userName from the
     * reply instead of the typed email, and checks every Context use, because getContext returns
     * null once the fragment is detached.
     */
    private boolean handleGoogleAuthResponse(Message msg) {
        BottomSheetDialogFragment syncDialog = syncPopup;
        if (syncDialog != null) {
            try {
                syncDialog.dismissAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
        int requestCode = msg.getData().getInt("httpRequest");
        lastResponse = msg.getData().getString("httpResponse");
        context = getContext();
        if (lastResponse != null && !lastResponse.isEmpty()) {
            try {
                JSONObject result = new JSONObject(lastResponse);
                int status = result.getInt("status");
                if (requestCode != 100) {
                    if (context != null) {
                        AppUtils.showToast(context.getResources().getString(R.string.google_login_failed));
                    }
                    abortLogin();
                } else if (status == 0) {
                    if (context != null) {
                        AppUtils.updateSyncState(context, result.optInt("subscription_level", 0));
                    }
                    if (context != null) {
                        AppUtils.saveAccountInfo(context, result);
                    }
                    AppUtils.applyLoginResult(result);
                    JSONObject value = result.getJSONObject("value");
                    sharedData = SharedData.getInstance();
                    if (context != null) {
                        chartStore = ChartsDBHelper.getInstance(context);
                    }
                    sharedData.persistence.customerId = value.getString("customer_id");
                    sharedData.persistence.sessionPassword = value.getString("session_password");
                    sharedData.persistence.sessionId = value.getString("session_id");
                    sharedData.persistence.userName = value.getString("username");
                    chartStore.deleteAllCharts();
                    // Here runSyncTask starts before the session is marked as logged in and saved,
                    // which is the reverse of the email path's order.
                    runSyncTask();
                    sharedData.persistence.hasLoggedInForReal = true;
                    sharedData.initialized = false;
                    sharedData.persistence.saveSettings();
                } else if (status == 9 || status == 8) {
                    if (context != null) {
                        AppUtils.showToast(context.getResources().getString(R.string.login_bad_username_password));
                    }
                } else {
                    if (context != null) {
                        AppUtils.showToast(context.getResources().getString(R.string.google_login_failed));
                    }
                    abortLogin();
                }
            } catch (Exception e) {
                // Fetches the context again, because the cached field may be out of date or null.
                Context lostContext = getContext();
                if (lostContext != null) {
                    AppUtils.logError(lostContext, "LoginEmailPopupBase", "JSON error parsing login", AppUtils.stackTraceToString(e), null);
                    AppUtils.showToast(lostContext.getResources().getString(R.string.google_login_failed));
                }
                abortLogin();
            }
        } else {
            if (context != null) {
                AppUtils.showToast(context.getResources().getString(R.string.google_login_failed));
            }
            abortLogin();
        }
        return true;
    }

    /**
     * Handles the reply from ChartListFetchTask. An empty reply, a non-zero status or a parse
     * error logs the reply with its TPParams and reports result 6. Status 0 passes the whole
     * object to importChartList, which reports its own result.
     */
    private boolean handleChartListResponse(Message msg) {
        String response = msg.getData().getString("httpResponse");
        String params = msg.getData().getString("TPParams");
        if (response == null || response.equals("")) {
            AppUtils.logError(context, "LoginEmailPopupBase", "BAD RESPONSE", "Results :" + response + "\nParameters: " + params, null);
            finishWithResult(6, null);
        } else {
            try {
                JSONObject result = new JSONObject(response);
                if (result.getInt("status") == 0) {
                    importChartList(result);
                } else {
                    AppUtils.logError(context, "LoginEmailPopupBase", "BAD RESPONSE", "Results :" + response + "\nParameters: " + params, null);
                    finishWithResult(6, null);
                }
            } catch (Exception e) {
                AppUtils.logError(context, "LoginEmailPopupBase", "JSON error from listCharts", AppUtils.stackTraceToString(e), null);
                finishWithResult(6, null);
            }
        }
        return true;
    }

    /**
     * Runs on the background thread started by importChartList.
     */
    private void restoreSkeletonCharts(JSONObject result) {
        new ChartRestorer(context).restore(result);
    }

    /**
     * Reports resultCode and data to the target fragment under its target request code. It closes
     * the sync popup first and this sheet last, and each dismiss is wrapped so that an exception
     * there does not stop the other steps.
     */
    private void finishWithResult(int resultCode, Intent data) {
        try {
            BottomSheetDialogFragment syncDialog = syncPopup;
            if (syncDialog != null) syncDialog.dismissAllowingStateLoss();
        } catch (Exception ignored) {
        }
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null)
            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, data);
        try {
            dismissAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps one server chart object to a ChartStructure and stores it with replaceGeneralChart.
     * Months arrive 1-based and are stored 0-based, so birth_month 3 becomes 2 and a missing month
     * becomes 0. An empty category maps to the FRIEND key before localization. A missing required
     * key (invalid, category, names, chart_type, purchased, source ids, timestamps or
     * settings_updated) throws; the catch logs lastResponse, sets chartBuildFailed and reports
     * result 6.
     */
    private void buildChart(String chartId, JSONObject chartData) {
        try {
            ChartStructure chart = new ChartStructure();
            chart.chartId = chartId;
            chart.defaultUser = chartData.optBoolean("is_default_user");
            chart.invalidated = chartData.getBoolean("invalid");
            String category = chartData.getString("category");
            String key = category.equals("") ? "FRIEND" : category;
            chart.category = (String) sharedData.keyToLocalizedChartCategories.get(key);
            chart.firstName = chartData.getString("first_name");
            // The default user's first name is passed to the host activity; any host other than
            // MainActivity throws ClassCastException, which fails this chart.
            if (chart.defaultUser) ((MainActivity) requireActivity()).setChartName(chart.firstName);
            chart.lastName = chartData.getString("last_name");
            chart.chartType = chartData.getString("chart_type");
            if (chart.chartType.equals("relationship")) {
                chart.notes = chartData.optString("flavor", "");
            } else if (chart.chartType.equals("transit") || chart.chartType.equals("progression") || chart.chartType.equals("solar return")) {
                chart.notes = chartData.optString("name_chart");
            }
            chart.purchased = chartData.getBoolean("purchased");
            chart.natalChartId1 = chartData.getString("source_id");
            chart.natalChartId2 = chartData.getString("source_id2");
            chart.chartTimeStamp = chartData.getLong("updated_seconds");
            chart.miscUpdateTime = chartData.getLong("misc_updated_seconds");
            chart.birthYear = chartData.optInt("birth_year", 0);
            chart.birthMonth = chartData.optInt("birth_month", 1) - 1;
            chart.birthDay = chartData.optInt("birth_day", 0);
            chart.birthHour = chartData.optInt("birth_hour_24", 0);
            chart.birthMinute = chartData.optInt("birth_minutes", 0);
            chart.sunRise = chartData.optBoolean("sunrise");
            if (!chart.chartType.equals("natal")) {
                chart.natalChartId1 = chartData.optString("source_id");
                chart.natalChartId2 = chartData.optString("source_id2");
            }
            chart.invalidated = chartData.getBoolean("invalid");
            chart.settingsUpdated = chartData.getBoolean("settings_updated");
            chart.transitYear = chartData.optInt("target_year", 0);
            chart.transitMonth = chartData.optInt("target_month", 1) - 1;
            chart.transitDay = chartData.optInt("target_day", 0);
            chart.transitHour = chartData.optInt("target_hour24", 0);
            chart.transitMinute = chartData.optInt("target_minutes", 0);
            chartStore.replaceGeneralChart(chart);
        } catch (Exception e) {
            AppUtils.logError(context, "LoginEmailPopupBase", "Error building chart from listCharts", "Result: " + lastResponse + "\nError:" + AppUtils.stackTraceToString(e), null);
            chartBuildFailed = true;
            finishWithResult(6, null);
        }
    }

    private static void dismissAlert(MessageDialog alert, View view) {
        alert.dismiss();
    }

    /**
     * Expects value.count and a nested value.value object keyed by chart id. Charts are built in
     * key order, and the loop returns at the first failure without reporting again. When all
     * charts succeed, it marks charts dirty, starts the skeleton restore on a new thread and
     * reports -1 at once, without waiting for that thread. A count of 0 goes straight to -1.
     */
    private void importChartList(JSONObject response) {
        try {
            JSONObject value = response.getJSONObject("value");
            if (value.getInt("count") > 0) {
                JSONArray keys = value.getJSONObject("value").names();
                int keyCount = keys.length();
                chartBuildFailed = false;
                for (int i = 0; i < keyCount; i++) {
                    String key = keys.getString(i);
                    buildChart(key, value.getJSONObject("value").getJSONObject(key));
                    if (chartBuildFailed) return;
                }
                sharedData.chartsDirty = true;
                new Thread(() -> restoreSkeletonCharts(response)).start();
            }
            finishWithResult(-1, null);
        } catch (Exception e) {
            AppUtils.logError(context, "LoginEmailPopupBase", "Exception in saveSkeletonCharts", AppUtils.stackTraceToString(e), null);
            finishWithResult(6, null);
        }
    }

    private static void dismissAlertSecondary(MessageDialog alert, View view) {
        alert.dismiss();
    }

    /**
     * Fetches the chart list only when online, showing a SYNCING popup unless one is already
     * visible; offline it reports 6. Exceptions, such as requireContext on a detached fragment,
     * are swallowed, and then no result is reported.
     */
    private void runSyncTask() {
        try {
            if (AppUtils.isNetworkConnected(requireContext())) {
                Fragment syncPopupIfVisible = syncPopup;
                if (syncPopupIfVisible == null || !syncPopupIfVisible.isVisible()) {
                    showSyncPopup(SyncPopup.SyncStatus.SYNCING);
                }
                new ChartListFetchTask(chartListHandler, 20).execute(new String[0]);
            } else {
                finishWithResult(6, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates a new SyncPopup every time. The user cannot cancel it, it targets this fragment with
     * request code 100 and it is shown under the tag syncPopup. Because the field is replaced,
     * later dismiss calls reach only the newest popup.
     */
    private void showSyncPopup(SyncPopup.SyncStatus status) {
        syncPopup = new SyncPopup();
        requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        Bundle args = new Bundle();
        args.putString("callerId", "loginPopup");
        syncPopup.setArguments(args);
        syncPopup.setCancelable(false);
        syncPopup.setTargetFragment(this, 100);
        syncPopup.setStatus(status);
        syncPopup.show(requireActivity().getSupportFragmentManager(), "syncPopup");
    }

    // 8 to 50 characters with upper- and lower-case letters and a digit
    private boolean isValidPassword(String password) {
        int len = password.length();
        boolean validLength = len >= 8 && len <= 50;
        // A password that equals its lower-case form has no upper-case letter. For example,
        // "abcdefg1" fails here, while "Abcdefg1" passes all four checks.
        boolean noUppercase = password.equals(password.toLowerCase());
        boolean noLowercase = password.equals(password.toUpperCase());
        boolean hasNumber = password.matches(".*\\d+.*");
        return !noLowercase && !noUppercase && hasNumber && validLength;
    }

    /**
     * Both buttons only dismiss the alert; nothing is retried. Errors while building the alert are
     * logged and not rethrown.
     */
    protected void showNoNetworkDialog() {
        try {
            MessageDialog alert = MessageDialog.newInstanceWithColors(requireActivity().getResources().getString(R.string.badnetwork_alert_title), null, requireActivity().getResources().getString(R.string.badnetwork_alert_retry_button), requireActivity().getResources().getString(R.string.badnetwork_alert_dismiss_button), R.color.md_background_light_gray, R.color.md_accent_gray);
            alert.show(getParentFragmentManager(), MessageDialog.TAG);
            alert.setPositiveListener(v -> dismissAlert(alert, v));
            alert.setNegativeListener(v -> dismissAlertSecondary(alert, v));
        } catch (Exception e) {
            AppUtils.logError(context, "LoginEmailPopupBase", "No network, onboarding", "Exception building Alert:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Sends a sign-in ID token to the authUserIosGoogle endpoint with request code 100;
     * handleGoogleAuthResponse handles the reply. If a customer id exists, it is sent as
     * anonymous_customer_id, along with the default natal chart id when one is stored. Offline, it
     * shows a toast and dismisses the sheet, and any exception is swallowed.
     */
    protected void authenticateWithIdToken(String idToken, int signInType) {
        try {
            if (AppUtils.isNetworkConnected(requireActivity())) {
                HashMap<String, String> requestParams = new HashMap<>();
                JSONObject postData = new JSONObject();
                postData.put("request", "authUserIosGoogle");
                // 120 selects Google sign-in
                if (signInType == 120) {
                    postData.put("type_application", "google");
                } else {
                    postData.put("type_application", "icloud_app");
                }
                postData.put("user_domain", "vendor");
                postData.put("id_token", idToken);
                sharedData = SharedData.getInstance();
                chartStore = ChartsDBHelper.getInstance(requireActivity());
                String customerId = sharedData.persistence.customerId;
                if (customerId != null) {
                    postData.put("anonymous_customer_id", customerId);
                    ChartStructure defaultChart = chartStore.getDefaultNatalChart();
                    if (defaultChart != null) {
                        postData.put("default_user_chart_id", defaultChart.chartId);
                    }
                }
                requestParams.put("request_json", postData.toString());
                showSyncPopup(SyncPopup.SyncStatus.AUTHORIZING);
                new HttpRequestTask(context, requestParams, 100, googleAuthHandler, false, null).execute(new String[]{ServerUrls.authUserIosGoogleUrl});
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.login_bad_network));
                dismissAllowingStateLoss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a createUser or loginUser request from the email and password fields and the current
     * session, then posts it with request code 101 or 100 to loginHandler. For a new account,
     * bind_user links the existing customer only while a session id exists and no real login has
     * happened. Names come from the default natal chart, or are empty strings when it is absent.
     */
    protected void submitAccount(boolean isNewAccount) {
        if (AppUtils.isNetworkConnected(context)) {
            HashMap<String, String> requestParams = new HashMap<>();
            ChartStructure defaultChart = chartStore.getDefaultNatalChart();
            try {
                JSONObject postData = new JSONObject();
                if (isNewAccount) {
                    postData.put("request", "createUser");
                    if (!sharedData.persistence.hasLoggedInForReal && sharedData.persistence.sessionId != null) {
                        postData.put("bind_user", true);
                        postData.put("customer_id", sharedData.persistence.customerId);
                    }
                    JSONObject userData = new JSONObject();
                    if (defaultChart != null) {
                        if (defaultChart.firstName == null) {
                            userData.put("first_name", "");
                        } else {
                            userData.put("first_name", defaultChart.firstName);
                        }
                        if (defaultChart.lastName != null && !defaultChart.lastName.isEmpty()) {
                            userData.put("last_name", defaultChart.lastName);
                        } else {
                            userData.put("last_name", "");
                        }
                        userData.put("middle_name", "");
                    } else {
                        userData.put("first_name", "");
                        userData.put("middle_name", "");
                        userData.put("last_name", "");
                    }
                    userData.put("referral", "android");
                    userData.put("promotions", wantsPromotions);
                    postData.put("userdata", userData);
                } else {
                    postData.put("request", "loginUser");
                    postData.put("anonymous_customer_id", sharedData.persistence.customerId);
                    if (defaultChart != null) {
                        postData.put("default_user_chart_id", defaultChart.chartId);
                    }
                }
                postData.put("session_id", sharedData.persistence.sessionId);
                postData.put("session_password", sharedData.persistence.sessionPassword);
                postData.put("username", email);
                postData.put("client_type_id", "android");
                postData.put("user_password", password);
                postData.put("user_domain", "vendor");
                requestParams.put("request_json", postData.toString());
                showSyncPopup(SyncPopup.SyncStatus.AUTHORIZING);
                // The request name chosen above selects both the endpoint and the request code,
                // and the login handler uses that code to pick its branch.
                if (postData.get("request").equals("loginUser")) {
                    new HttpRequestTask(context, requestParams, 100, loginHandler, false, null).execute(new String[]{ServerUrls.loginUrl});
                } else {
                    new HttpRequestTask(context, requestParams, 101, loginHandler, false, null).execute(new String[]{ServerUrls.createUserUrl});
                }
            } catch (Exception ignored) {
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.login_bad_network));
            dismissAllowingStateLoss();
        }
    }

    /**
     * For a bad address, the field is cleared and the error is shown as its hint, not as text.
     */
    protected boolean validateEmail() {
        email = emailField.getText().toString().trim();
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        }
        emailField.setHint(R.string.login_bad_email);
        emailField.setText("");
        return false;
    }

    /**
     * With a confirm field (sign-up), both entries must match and pass isValidPassword; on failure
     * both fields are cleared and a complexity toast appears. Without a confirm field, any
     * non-empty password passes. Both entries are trimmed first, so leading and trailing spaces
     * never count.
     */
    protected boolean validatePasswordConfirm() {
        password = passwordField.getText().toString().trim();
        if (confirmPasswordField != null) {
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            if (isValidPassword(password) && password.equals(confirmPassword)) {
                return true;
            }
            passwordField.setHint(R.string.login_bad_password);
            passwordField.setText("");
            confirmPasswordField.setText(R.string.sign_up_confirm_password_hint);
            confirmPasswordField.setText("");
            AppUtils.showToast(context.getResources().getString(R.string.signup_password_not_complex_enough));
            return false;
        }
        if (password.isEmpty()) {
            passwordField.setHint(R.string.login_bad_password);
            passwordField.setText("");
            return false;
        }
        return true;
    }

}
