/*
 * Shows the signed-in user's account and subscription status and offers subscribe or manage,
 * delete-account and log-out rows. onCreateView binds the views and calls fetchAccountInfo, which
 * posts a request whose reply reaches handleAccountResponse through accountInfoHandler. That
 * handler stores the parsed fields and calls refreshAccountUi, which renders the text, labels the
 * rows and attaches their click listeners. Log-out and delete requests both reply to
 * logoutHandler, whose handleDeleteResponse clears local user data whatever the reply. Shared
 * state lives in the SharedData singleton, whose persistence settings are saved on pause.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;
import app.chart2.MessageDialog;
import app.chart2.ResultListener;

import app.billing.PurchasesPopup;

import app.model.AstroConstants;
import app.model.ServerUrls;

import app.onboarding.UserDataResetter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Hosted by an activity that must implement ResultListener, which onAttach checks. The String
 * account fields stay null until the first successful account reply fills them.
 */
public class SettingsAccountFragment extends Fragment {
    private TextView accountInfoTextView;
    private Context context;
    /**
     * Filled only in handleAccountResponse, using optString defaults, so they are non-null
     * whenever refreshAccountUi reads them.
     */
    private String productId, subscriptionPeriodMonths, lastSubscriberGateway, username;
    private int subscriptionLevel;
    /**
     * Renewal time in Unix seconds; 0 means no renewal date is shown.
     */
    private long renewsByUnixSeconds;
    /**
     * Spinner shown while the account request runs; handleAccountResponse dismisses it.
     */
    private ProgressDialog progressDialog = null;
    private LinearLayoutCompat purchaseButton, deleteAccount, logoutButton;
    private final SharedData sharedData = SharedData.getInstance();
    private ResultListener listener;

    public static SettingsAccountFragment newInstance() {
        return new SettingsAccountFragment();
    }

    /**
     * Network is checked first; offline, only a message is shown and no spinner or request is
     * made. The spinner is built only when context is set, which onCreateView does before calling
     * this.
     */
    private void fetchAccountInfo() {
        if (AppUtils.isNetworkConnected(context)) {

            accountInfoTextView.setText(getString(R.string.retrieving_account_info));
            //create waiting for download dialog
            if (context != null) {
                progressDialog = new ProgressDialog(context, R.style.progressDialog);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getResources().getString(R.string.updating_account));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                Objects.requireNonNull(progressDialog.getWindow()).setGravity(Gravity.CENTER);
                progressDialog.show();
            }

            String postData;
            HashMap<String, String> postDataHashmap = new HashMap<>();
            String url;
            try {
                // The request body is one form field, request_json, holding JSON built for the
                // getAccountInfo action.
                postData = AppUtils.buildRequestJson("getAccountInfo").toString();
                postDataHashmap.put("request_json", postData);
                url = ServerUrls.accountInfoUrl;
                // Tag 49 travels with the request; handleAccountResponse parses account fields
                // only when the reply message carries 49 under httpRequest.
                HttpRequestTask httpTask = new HttpRequestTask(context, postDataHashmap, 49, accountInfoHandler, false, null);
                httpTask.execute(url);
            } catch (Exception e) {
                AppUtils.logError(context, "SettingsAccountInfo", "Exception building logout request",  AppUtils.stackTraceToString(e), null);
            }
        } else {
            accountInfoTextView.setText(getString(R.string.no_network_and_no_data_cap));
        }
    }

    @SuppressLint("HandlerLeak")
    private void deleteAccount() {
        if (AppUtils.isNetworkConnected(context)) {
            String url;
            String postData;
            HashMap<String, String> postDataHashmap = new HashMap<>();
            try {
                postData = AppUtils.buildRequestJson("deleteUser").toString();
                postDataHashmap.put("request_json", postData);
                url = ServerUrls.deleteUserUrl;
                HttpRequestTask httpTask = new HttpRequestTask(context, postDataHashmap, 121, logoutHandler, true, context.getResources().getString(R.string.logging_out));
                httpTask.execute(url);
            } catch (Exception e) {
                AppUtils.logError(context, "SettingsAccountInfo", "Exception building deleteUser request", AppUtils.stackTraceToString(e), null);
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.need_network_to_delete));
        }
    }

    /**
     * Both handlers are created at construction, on the thread that builds the fragment, so
     * replies are handled on that thread's looper; returning true from the callback marks each
     * message as consumed.
     */
    private final Handler accountInfoHandler = new Handler(msg -> handleAccountResponse(msg));

    private final Handler logoutHandler = new Handler(msg -> handleDeleteResponse(msg));

    @SuppressLint("HandlerLeak")
    private void logoutUser() {
        if (AppUtils.isNetworkConnected(context)) {
            String url;
            String postData;
            HashMap<String, String> postDataHashmap = new HashMap<>();
            try {
                postData = AppUtils.buildRequestJson("logoutUser").toString();
                postDataHashmap.put("request_json", postData);
                url = ServerUrls.logoutUrl;
                HttpRequestTask httpTask = new HttpRequestTask(context, postDataHashmap, 43, logoutHandler, true, context.getResources().getString(R.string.logging_out));
                httpTask.execute(url);
            } catch (Exception e) {
                AppUtils.logError(context, "SettingsAccountInfo", "Exception building logout request", AppUtils.stackTraceToString(e), null);
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.internet_required));
        }
    }

    @SuppressLint("DefaultLocale")
    private void refreshAccountUi(){

        /////fill in account details display
        StringBuilder displayText = new StringBuilder();
        displayText.append("\n");
        // optString yields the literal text null for a JSON null, so both that and an empty name
        // skip the user line.
        if(!TextUtils.isEmpty(username) && !username.equals("null")) {
            displayText.append(String.format(getString(R.string.user_account_format), username));
            displayText.append("\n\n");
        }
        // Any exception while building the text is logged, and whatever was appended before it is
        // still shown below.
        try {
            // Level 0 means no subscription; the Google hint is added only when persistence
            // records that the Google account has one.
            if (subscriptionLevel == 0) {
                displayText.append(getString(R.string.no_subscription_found));
                if(sharedData.persistence.googleAccountHasSubscription) {
                    displayText.append("\n\n");
                    displayText.append(getString(R.string.consider_signout_google));
                }

            } else if(productId.equals("com.calranex.timepassages.lifetime")) {
                //lifetime purchase
                    displayText.append(requireActivity().getResources().getString(R.string.lifetime_subscription));
                    purchaseButton.setVisibility(View.GONE);
            } else if(subscriptionPeriodMonths.equals("Lifetime")){
                displayText.append(requireActivity().getResources().getString(R.string.lifetime_subscription));
                purchaseButton.setVisibility(View.GONE);
            } else {
                displayText.append(getString(R.string.subscription_text));
                // Only a period of 12 reads as yearly; any other value, including the default 0,
                // reads as monthly.
                if (subscriptionPeriodMonths.equals("12")) {
                    displayText.append(getString(R.string.yearly).toLowerCase());
                } else {
                    displayText.append(getString(R.string.monthly).toLowerCase());
                }
                // Gateway values other than the two matched strings, including an empty one, fall
                // through to the last text.
                if (lastSubscriberGateway.equals("google_play_store")) {
                    displayText.append(getString(R.string.google_subscription));
                } else if (lastSubscriberGateway.equals("appStore")) {
                    displayText.append(getString(R.string.apple_subscription));
                } else {
                    displayText.append(getString(R.string.chinese_subscription));
                }

                displayText.append("\n");

                // With the default 0 the renewal sentence is skipped entirely.
                if (renewsByUnixSeconds != 0) {
                    displayText.append(getString(R.string.next_renew_date));
                    displayText.append(formatRenewDate(renewsByUnixSeconds));
                    displayText.append(".");
                }
            }
        }  catch (Exception e) {
            AppUtils.logError(context, "SettingsAccountInfo", "Exception building UI", AppUtils.stackTraceToString(e), null);
        }

        accountInfoTextView.setText(displayText.toString());

        //set row labels
        setRowLabels();

        deleteAccount.setOnClickListener(this::showDeleteAccountDialog);

        purchaseButton.setClickable(true);
        purchaseButton.setOnClickListener(this::manageSubscription);

        //logout row
        logoutButton.setOnClickListener(this::onLogoutClick);
    }

    /**
     * Returns null for 0, though its only caller already filters that out.
     */
    private String formatRenewDate(long time) {
        String returnDate = null;
        if (time != 0) {
            Calendar buywhen = Calendar.getInstance();
            // Converts seconds to milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
            // Multiplying as long avoids int overflow.
            buywhen.setTimeInMillis(time *1000);
                // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged; the date
                // uses the device's default time zone from Calendar.getInstance.
                returnDate = AppUtils.formatMediumDate(buywhen.get(Calendar.YEAR),
                        buywhen.get(Calendar.MONTH),
                        buywhen.get(Calendar.DAY_OF_MONTH));


        }
        return returnDate;
    }

    /**
     * Each row layout holds its own choice_two_text view, so the lookup is scoped to the row
     * rather than the whole tree.
     */
    private void setRowLabels(){
        //note that the purchase row is hidden for lifetime purchases.
        TextView currentTextView;
        currentTextView = purchaseButton.findViewById(R.id.choice_two_text);
        // The same row reads subscribe for level 0 and manage for any other level, matching the
        // branch in manageSubscription.
        currentTextView.setText(getString(subscriptionLevel ==0 ? R.string.subscribe_now : R.string.manage_subscriptions));
        currentTextView = deleteAccount.findViewById(R.id.choice_two_text);
        currentTextView.setText(getString(R.string.delete_account));
        currentTextView = logoutButton.findViewById(R.id.choice_two_text);
        currentTextView.setText(getString(R.string.log_out));
    }

    @SuppressLint("HandlerLeak")
    private boolean handleAccountResponse(@NonNull Message msg) {
        // Dismissal is attempted only while the spinner is showing; an exception during dismissal
        // is swallowed so the reply is still processed.
        if (progressDialog != null && progressDialog.isShowing()) {
            try{
                progressDialog.dismiss();
            } catch (Exception ignore) {
                //unfortunately not unusual
            }
        }

        // The handler reads three keys from the message bundle: the request tag, the raw response
        // body and the parameters, which are used only in log text.
        int requestType = msg.getData().getInt("httpRequest");
        final String result = msg.getData().getString("httpResponse");
        String params = msg.getData().getString("TPParams");

        if ((result != null) && (!result.equals(""))) {
            try {
                JSONObject jObject = new JSONObject(result);
                int resultCode = jObject.getInt("status");
                // Statuses 12, 8 and 9 wipe local user data through UserDataResetter; any other
                // non-zero status is logged and shown as a server error.
                if (resultCode != 0) {
                    if (resultCode == 12 || resultCode == 8 || resultCode == 9) {
                        UserDataResetter userDataResetter = new UserDataResetter(context);
                        userDataResetter.resetUserData(true);
                    } else {
                        AppUtils.logError(context, "SettingsAccountInfo", "http return error"," for request:" + requestType + "\nResult: " + result + "\nParameters: " + params, null);
                        AppUtils.showToast(context.getResources().getString(R.string.server_error));
                    }
                } else {

                    // The top-level subscription_level updates the sync state before the tag
                    // check, so it applies even to replies not tagged 49.
                    AppUtils.updateSyncState(context, jObject.optInt("subscription_level", 0));
                    if (requestType == 49) {

                        // getJSONObject throws if value or userdata is missing; the catch below
                        // then shows a server error and logs the exception, and the UI is not
                        // refreshed.
                        JSONObject valueObject = jObject.getJSONObject("value");
                        lastSubscriberGateway = valueObject.optString("last_subscriber_gateway", "");
                        // Missing keys fall back to defaults: level 0, renewal 0, period 0 and
                        // empty gateway and product.
                        subscriptionLevel = valueObject.optInt("subscription_level", 0);
                        renewsByUnixSeconds = valueObject.optLong("renews_by_unix_seconds", 0);
                        subscriptionPeriodMonths = valueObject.optString("subscription_period_months","0");
                        productId = valueObject.optString("product_id", "");
                        JSONObject userInfo = valueObject.getJSONObject("userdata");
                        username = userInfo.optString("username");

                        refreshAccountUi();
                    } else {
                        AppUtils.logError(context, "SettingsAccountInfo", "bad network response"," for request:" + requestType + "\nResult: " + result + "\nParameters: " + params, null);
                    }
                }
            } catch (Exception e) {
                AppUtils.showToast(context.getResources().getString(R.string.server_error));
                AppUtils.logError(context, "SettingsAccountInfo", "JSON error", AppUtils.stackTraceToString(e), null);
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.server_error));
            AppUtils.logError(context, "SettingsAccountInfo", "Null response from cloud", " for request:" + requestType + "\nResult: " + result + "\nParameters: " + params, null);
        }

        return true;
    }

    @SuppressLint("HandlerLeak")
    private boolean handleDeleteResponse(@NonNull Message msg) {
        //logout and delete share this handler, so handle them the same.
        int requestType = msg.getData().getInt("httpRequest");
        final String result = msg.getData().getString("httpResponse");
        // The status is read only so a failed delete (tag 121, non-zero status) can warn the user;
        // parse errors are ignored.
        if ((result != null) && (!result.equals(""))) {
            try {
                JSONObject jObject = new JSONObject(result);
                int resultCode = jObject.getInt("status");
                if (requestType == 121 ) {
                    if (resultCode != 0) {
                        AppUtils.showToast(requireActivity().getResources().getString(R.string.need_network_to_delete));
                    }
                }
            } catch (Exception ignored) {    }
        }
        //purge userdata either way.
        UserDataResetter userDataResetter = new UserDataResetter(context);
        // Runs for every reply, success or failure, log-out or delete, so local data is cleared
        // even when the server call failed.
        userDataResetter.resetUserData(true);
        return true;
    }

    /**
     * Hands the back tap to the activity's back dispatcher, so the normal back stack behaviour
     * applies.
     */
    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }


    ////////////////  google signout glue    /////////////////////

    private static void onSignOutComplete(Task<Void> task) {
        // nothing to do
    }

    /**
     * Requires network and an empty chart restore queue before logging out; otherwise only a toast
     * is shown.
     */
    private void onLogoutClick(View v) {
        if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.chartRestoreQueueSize.get() <= 0) {
                if (AppUtils.isNetworkConnected(context)) {
                    // A remembered Google account is signed out first. The completion listener is
                    // empty and nothing waits for it, so logoutUser starts at once.
                    if(GoogleSignIn.getLastSignedInAccount(requireActivity()) != null) {
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
                        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);
                        mGoogleSignInClient.signOut().addOnCompleteListener(requireActivity(), SettingsAccountFragment::onSignOutComplete);
                    }
                    logoutUser();
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.internet_required_for_logout));
                }
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.try_again_later));
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.internet_required_for_logout));
        }
    }

    //////// delete account dialog glue ////////////////


    private void showDeleteAccountDialog(View v) {
        MessageDialog dialogToShow;
        // Any dialog already shown under the same tag is dismissed, so repeated taps do not stack
        // dialogs.
        dialogToShow = (MessageDialog) getParentFragmentManager()
                .findFragmentByTag(MessageDialog.TAG);
        if (dialogToShow != null) {
            dialogToShow.dismiss();
        }

        MessageDialog f = MessageDialog.newInstance(
                getString(R.string.delete_account),
                getString(R.string.delete_account_message),
                getString(R.string.delete_account_go),
                getString(R.string.cancel)
        );

        f.show(
                getParentFragmentManager(),
                MessageDialog.TAG
        );

        // The listeners are attached after show(); the positive button only closes the dialog, and
        // the negative button leads to confirmDeleteAccount.
        f.setPositiveListener(view1 -> dismissDialog(f, view1));
        f.setNegativeListener(view1 -> confirmDeleteAccount(f, view1));
    }

    /**
     * Applies the same checks as onLogoutClick, network and an empty restore queue, before
     * deleteAccount runs.
     */
    private void confirmDeleteAccount(MessageDialog dialog, View view) {
        if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.chartRestoreQueueSize.get() <= 0) {
                if (AppUtils.isNetworkConnected(context)) {
                    deleteAccount();

                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.need_network_to_delete));
                }
            } else {
                //restore still in progress
                AppUtils.showToast(context.getResources().getString(R.string.try_again_later));
            }
        } else {
            //not connected
            AppUtils.showToast(context.getResources().getString(R.string.need_network_to_delete));
        }
        // The dialog is closed on every path, whether or not the delete request was sent.
        dialog.dismiss();

    }

    //payment actions etc.

    private void manageSubscription(View view) {
        // The row is made unclickable while the tap is handled and clickable again at the end,
        // since every branch returns normally.
        purchaseButton.setClickable(false);
        //existing subscribers get local management options
        if(subscriptionLevel > 0) {
            // Existing subscribers go to FeedbackFragment with their gateway value instead of the
            // purchase flow.
            Fragment f = FeedbackFragment.newInstance(lastSubscriberGateway);
            AppUtils.startFragment(context, "manageSubscription", f);
        } else {
            if(AppUtils.isNetworkConnected(context)) {
                // Purchases are offered only when the chart restore state is ready and the device
                // is online.
                if (sharedData.chartRestoreState.isReady()) {
                    PurchasesPopup purchasesPopup = new PurchasesPopup();
                    Bundle args = new Bundle();
                    args.putString("purchaseOrderSkuName", AstroConstants.currentPlanLabel);
                    purchasesPopup.setCancelable(false);
                    purchasesPopup.setArguments(args);
                    // Request code 119 matches the branch in onActivityResult that refetches
                    // account info after a purchase.
                    purchasesPopup.setTargetFragment(this, 119);
                    purchasesPopup.show(requireActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.please_try_later));
                }
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.internet_required_to_subscribe));
            }
        }
        purchaseButton.setClickable(true);
    }


    private static void dismissDialog(MessageDialog dialog, View view) {
        dialog.dismiss();
    }

///////////////////////////////        /////////////////////////////
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a ClassCastException when the host does not implement
            // ResultListener, since onCreateView calls listener unconditionally.
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        listener.onResult("Settings", "Launching");
        View rootView = inflater.inflate(R.layout.settings_label_account, container, false);
        // context must be set before fetchAccountInfo below, which uses it for the network check,
        // spinner and request.
        context = getActivity();

        accountInfoTextView = rootView.findViewById(R.id.accountInformation);
        purchaseButton = rootView.findViewById(R.id.manage_purchases_view);
        deleteAccount = rootView.findViewById(R.id.delete_account_view);
        logoutButton = rootView.findViewById(R.id.logout_view);

        final Window window = requireActivity().getWindow();
        window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.white));
        // Lay out behind the status bar
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The account request starts on every view creation, so returning to this screen refetches
        // the data.
        fetchAccountInfo();
        rootView.findViewById(R.id.back_account).setOnClickListener(this::onBackClicked);
        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.accountRltvLyt).getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        layoutParams = (RelativeLayout.LayoutParams) accountInfoTextView.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        // After a purchase (119), account info is refetched only for an OK result with data and an
        // active cloud subscription; other results are logged.
        if (requestCode == 119) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (sharedData.persistence.hasActiveCloudSubscription) {
                    //refresh account info
                    fetchAccountInfo();
                }
            } else {
                AppUtils.logError(context, "SettingsAccountInfo", "onActivityResult error", Integer.toString(requestCode), null);
            }
        } else if(requestCode == 101) {
            // An OK result for 101 marks the user as logged in, flags current data and charts for
            // updating, then refetches account info.
            if (resultCode == Activity.RESULT_OK ) {
                sharedData.persistence.hasLoggedInForReal = true;
                sharedData.persistence.currentNeedsUpdating = true;
                sharedData.chartsDirty = true;
                fetchAccountInfo();

            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause persists any flag changes made on this screen, such as those set in
        // onActivityResult.
        sharedData.persistence.saveSettings();
    }

    @Override
    public void onResume() {
        // Restores the shared background on resume; it assumes the host is MainActivity and that
        // context was set in onCreateView.
        super.onResume();
        ((MainActivity) requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.wide_bg_seamless));
    }
}
