package app.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chart2.MessageDialog;
import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;
import app.model.ChartStructure;
import app.model.ServerUrls;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Onboarding bottom sheet offering Google sign-in, the tutorial and a continue path. After a
 * successful sign-in it replaces the local charts with the server's list and passes the outcome to
 * the target fragment through finishWithResult.
 */
public class NewUserSignInPopup extends BottomSheetDialogFragment
{
    // Members

    private SharedData sharedData;
    private ChartsDBHelper chartStore;
    private SyncPopup syncPopup;
    private boolean chartBuildFailed;

    // Handlers for async HTTP responses
    private final Handler authHandler = new Handler(message ->
    {
        return onAuthResponse(message);
    });

    /**
     * Gets the reply of the ChartListFetchTask started in fetchChartList.
     */
    private final Handler chartsHandler = new Handler(message ->
    {
        return onChartsResponse(message);
    });


    /**
     * Handles the Google sign in button
     */
    private void onGoogleSignInClick(GoogleSignInClient mGoogleSignInClient, View view)
    {
        // Check if there is already a Google account signed in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireActivity());
        // Sign-out is only issued when a Google account is cached. Its completion callback does
        // nothing, and the sign-in intent below is started in this same call.
        if (account != null)
        {
            // Sign out of Google
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(requireActivity(),
                            task ->
                            {
                                onSignOutComplete(task);
                            });
        }

        // Check the network
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            // Initiate login dialog
            Intent googleSignInIntent = mGoogleSignInClient.getSignInIntent();
            // Request code 120 is matched in onActivityResult, which passes it on as signInType,
            // and that selects type_application "google".
            startActivityForResult(googleSignInIntent, 120);
        }
        else
        {
            showNoNetworkAlert();
        }
    }

    /**
     * Callback for the onboarding prompt
     */
    private void onOnboardingClick( View view)
    {
        // Only this view id reacts. Clicks reported from any other view do nothing.
        if (view.getId() == R.id.newusercreateaccountOnboardingPrompt)
        {
            if (AppUtils.isNetworkConnected(requireActivity()))
            {
                // The login fragment is shown before dismissAllowingStateLoss() is called on this popup.
                showTutorial();
                dismissAllowingStateLoss();
            }
            else
            {
                showNoNetworkAlert();
            }
        }
    }

    /**
     *  Completion handler for the Google sign out - nothing to do
     *
     * @param task, the sign out task
     */
    private static void onSignOutComplete(Task task)
    {
    }

    /**
     * Callback for the continue button
     */
    private void onContinueClick(View view)
    {
        // Check the network
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            showTutorial();
            dismissAllowingStateLoss();
        }
        else
        {
            showNoNetworkAlert();
        }
    }

    /**
     * Closes the popup on a key down
     */
    private boolean onBackKey(View v, int KeyCode, KeyEvent keyEvent)
    {
        // Action 0 is KeyEvent.ACTION_DOWN, so dismissAllowingStateLoss() runs once per press and not again on key-up.
        // Any key code qualifies, and the event is never consumed.
        if (keyEvent.getAction() == 0)
        {
            dismissAllowingStateLoss();
            return false;
        }
        return false;
    }

    /**
     * Callback for Terms of Use clicked
     */
    private void onTermsClick(View view)
    {
        // Check the network
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            // Open web page
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Offline, a toast is shown here instead of the no-network dialog used by the other
            // buttons.
            intent.setData(Uri.parse("https://www.appvendor.example/company/terms.php"));
            startActivity(intent);
        }
        else
        {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.str_badNetwork));
        }
    }


    /**
     * Force bottom sheet to be fully expanded
     *
     * @param dialog, the dialog returned by the On Show call back of the sheet
     */
    private static void expandBottomSheet(DialogInterface dialog)
    {
        // If the Material sheet container is not found, the dialog is left unchanged.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null)
        {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout)bottomSheet.getParent();
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // The height is read when the dialog is shown. It is 0 if the sheet has not been laid
            // out yet.
            bottomSheetBehavior.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();
        }
    }


    /**
     * Persist profile parameters
     *
     * @param obj: for JSONObject
     */
    private void persistProfile(Context context, JSONObject obj)
    {
        // Create and execute a Chart Saver Task
        ChartRestorer chartSaver;
        // This runs on the background thread started in parseChartList, with the context
        // captured before the thread starts.
        chartSaver = new ChartRestorer(context);
        chartSaver.restore(obj);
    }

    //**
    // Dismisses the popups and passes the result on to the target fragment
    //   */
    private void finishWithResult(int resultCode, Intent data)
    {
        // Dismiss sync popup
        try
        {
            // Exceptions from dismissAllowingStateLoss() are swallowed so the target still receives the result and dismissAllowingStateLoss() on
            // this popup still runs.
            if (syncPopup != null)
                syncPopup.dismissAllowingStateLoss();
        } catch (Exception ignored) {}

        Fragment target = getTargetFragment();
        if (target != null)
        {
            // The result goes straight to the target with the request code this fragment was
            // registered under. With no target, the result is dropped.
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
        // Dismiss this popup
        try
        {
            dismissAllowingStateLoss();
        } catch (Exception ignored) {}
    }

    //** Handle a response from listCharts
//*****************************************************
    private boolean onChartsResponse(Message msg)
    {
        // Unpack the response
        Bundle bundle = msg.getData();
        String httpParam = bundle.getString("httpResponse");
        String tpParam = bundle.getString("TPParams");
        Context cxt = getContext();

        // A null or empty body is a failure. It is logged only while a context is attached, then
        // ends with result code 6, the code every failure path here uses.
        if (httpParam == null || httpParam.equals(""))
        {
            if (cxt != null)
                AppUtils.logError(cxt,
                        "NewUserCreateAccountPopup",
                        "BAD RESPONSE",
                        "Results :" + httpParam + "\nParameters: " + tpParam,
                        null);
            finishWithResult(6, null);
        }
        else
        {
            try
            {
                JSONObject obj = new JSONObject(httpParam);

                // OK if status is OK
                if (obj.getInt("status") == 0)
                {
                    parseChartList(obj);
                }
                else
                {
                    if (cxt != null)
                        AppUtils.logError(cxt,
                                "NewUserCreateAccountPopup",
                                "BAD RESPONSE",
                                "Results :" + httpParam + "\nParameters: " + tpParam,
                                null);
                    finishWithResult(6, null);
                }
            } catch (Exception ex)
            {
                if (cxt != null)
                    AppUtils.logError(cxt,
                            "NewUserCreateAccountPopup",
                            "JSON error from listCharts",
                            AppUtils.stackTraceToString(ex),
                            null);
                finishWithResult(6, null);
            }
        }
        return true;
    }

    //** Handle response from authorization task
//***************************************************************
    private boolean onAuthResponse(Message msg)
    {
        // Dismiss sync popup
        try
        {
            // The authorizing sync popup gets dismissAllowingStateLoss() before the reply is looked at, whatever the
            // outcome.
            if (syncPopup != null)
                syncPopup.dismissAllowingStateLoss();
        } catch (Exception ignored) {}

        // 100 is the code given to HttpRequestTask in sendGoogleAuth. Any other request type is
        // handled as a failure.
        int requestType = msg.getData().getInt("httpRequest");
        String authResult = msg.getData().getString("httpResponse");
        JSONObject obj;

        // Did Auth return an empty response?
        if (authResult == null || authResult.equals(""))
        {
            // Report failure and close
            AppUtils.showToast(requireActivity().getResources().getString(R.string.str_auth_fail));
            dismissAll();
        }
        else
        {
            try
            {
                obj = new JSONObject(authResult);
                int status = obj.getInt("status");

                if (requestType == 100)
                {
                    // Status 0 continues to the chart sync. Statuses 8 and 9 only show the
                    // conflict toast and leave this popup open. Every other status ends through
                    // dismissAll.
                    if (status == 0)
                    {
                        // Set the subscription level
                        AppUtils.updateSyncState(requireContext(), obj.optInt("subscription_level", 0));

                        // Set any newly-implemented global settings from obj.
                        AppUtils.applyGlobalSettingsJson(requireContext(), obj);

                        // Adjust target for any test directives
                        AppUtils.setApiTargetFromJson(obj);

                        JSONObject success = obj.getJSONObject("value");  // This is an object parameter - not an array!!

                        // Get the datastructures for this activity
                        sharedData = SharedData.getInstance();
                        // If any of the four string keys below is missing, getString throws and
                        // the catch calls dismissAll. The subscription level and global settings
                        // applied above stay in effect, and no charts are deleted.
                        chartStore = ChartsDBHelper.getInstance((requireActivity()));

                        // Auth succeeded - set authorization parameters
                        sharedData.persistence.customerId = success.getString("customer_id");
                        sharedData.persistence.sessionPassword = success.getString("session_password");
                        sharedData.persistence.sessionId = success.getString("session_id");
                        sharedData.persistence.userName = success.getString("username");

                        // Drop all chart table rows from the local store
                        chartStore.deleteAllCharts();

                        // Fetch the charts from the web server
                        fetchChartList();

                        // Success
                        sharedData.persistence.hasLoggedInForReal = true;
                        // fetchChartList only starts the task, so settings are saved before any
                        // chart arrives. Local charts were already deleted, so a failed fetch
                        // leaves the store empty while the user is marked as logged in.
                        sharedData.persistence.saveSettings();
                    }
                    else if (status == 9 || status == 8)
                    {
                        // Account exists
                        AppUtils.showToast(requireContext().getResources().getString((R.string.str_NoAccountConflict)));
                    }
                    else
                    {
                        // Report failure and close
                        AppUtils.showToast(requireActivity().getResources().getString(R.string.str_auth_fail));
                        // Unrecognised statuses close everything after the toast.
                        dismissAll();
                    }
                }
                else
                {
                    // Response request mismatch
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.str_auth_fail));
                    // Request type mismatch.
                    dismissAll();

                }
            } catch (Exception ex)
            {
                // Report failure and close
                Context cxt = getContext();
                // Without an attached context nothing is logged or shown, but dismissAll still
                // runs.
                if (cxt != null)
                {
                    AppUtils.logError(cxt,
                            "NewUserCreateAccountPopup",
                            "JSON error parsing login",
                            AppUtils.stackTraceToString(ex),
                            null);
                    AppUtils.showToast(cxt.getResources().getString(R.string.str_auth_fail));
                }
                dismissAll();
            }
        }

        return true;
    }

    //**
    // Function to segue out of everything is syncing, w or w/o success
//******************************************************
    private void dismissAll()
    {
        // Dismiss the popup immediately
        if (syncPopup != null && syncPopup.isVisible())
        {
            // dismissAllowingStateLoss() is called only on a visible sync popup. Its exceptions are ignored so dismissAllowingStateLoss() on
            // this popup still runs.
            try { syncPopup.dismissAllowingStateLoss(); } catch (Exception ignored)  {}
        }

        dismissAllowingStateLoss();
    }

    //**
    // Handles the Ok button of a MessageDialog
    //
    private static void dismissAlertOk(MessageDialog dialog, View view)
    {
        // Both buttons only call dismiss() on the dialog. No request is repeated.
        dialog.dismiss();
    }

    //**
    // Handles the Cancel button of a MessageDialog
//
    private static void dismissAlertCancel(MessageDialog dialog, View view)
    {
        dialog.dismiss();
    }

    //**
    // Callback for x button
//
    private void onCloseClick(View view)
    {
        dismissAllowingStateLoss();
    }

    //**
    // Callback for the tutorial button
//
    private void onTutorialClick(View view)
    {
        // Check status of network
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            // Which button was clicked?
            int viewId = view.getId();
            // Only the tutorial button id opens the welcome fragment.
            if (viewId == R.id.newusercreateaccountTutorial)
            {
                showWelcome();
            }
        }
        else
        {
            showNoNetworkAlert();
        }
    }

    //**
    // Parse a JSON representation of a chart into a ChartStructure
    //
    private void buildChart(String chartId, JSONObject obj)
    {
        // Exceptions are handled here per chart: the failure is reported with result code 6, and
        // the loop in parseChartList stops.
        try
        {
            ChartStructure item = new ChartStructure();

            // Unpack this chart from JSON
            item.chartId = chartId;

            // Was this DB a default user chart?
            item.defaultUser = obj.optBoolean("is_default_user");

            // Mark as invalidated
            item.invalidated = obj.getBoolean("invalid");

            // Assign category, defaulting to FRIEND
            String localeCategory = obj.getString("category");
            // An empty category becomes the key "FRIEND" before lookup. The stored category is the
            // value from keyToLocalizedChartCategories, not the key.
            if (localeCategory.equals(""))
                localeCategory = "FRIEND";

            String localizedCategory = sharedData.keyToLocalizedChartCategories.get(localeCategory);

            item.category = localizedCategory;

            // Set name items
            item.firstName = obj.getString("first_name");
            // Only the default-user chart renames via MainActivity. The cast throws
            // ClassCastException under any other host activity, and that ends in result code 6.
            if (item.defaultUser)
                ((MainActivity)requireActivity()).setChartName(item.firstName);
            item.lastName = obj.getString("last_name");

            // notes or flavor?
            item.chartType = obj.getString("chart_type");
            // relationship charts take notes from "flavor", defaulting to "". transit, progression
            // and solar return charts take them from "name_chart". Other types leave notes unset.
            if (item.chartType.equals("relationship"))
            {
                item.notes = obj.optString("flavor", "");
            }
            else if (
                    item.chartType.equals("transit") ||
                            item.chartType.equals("progression") ||
                            item.chartType.equals("solar return"))
            {
                item.notes = obj.optString("name_chart");
            }

            // Was this chart purchased?
            item.purchased = obj.getBoolean("purchased");

            item.natalChartId1 = obj.getString("source_id");

            item.natalChartId2 = obj.getString("source_id2");

            // updated_seconds and misc_updated_seconds are required. If either is missing, the
            // exception ends the import.
            item.chartTimeStamp = obj.getLong("updated_seconds");

            item.miscUpdateTime = obj.getLong("misc_updated_seconds");

            // Date and time of chart
            item.birthYear = obj.optInt("birth_year", 0);
            // The month is shifted down by one, so 3 is stored as 2, and a missing month (default
            // 1) is stored as 0. Day, hour and minute default to 0.
            item.birthMonth = obj.optInt("birth_month", 1) - 1;
            item.birthDay = obj.optInt("birth_day", 0);
            item.birthHour = obj.optInt("birth_hour_24", 0);
            item.birthMinute = obj.optInt("birth_minutes", 0);
            item.sunRise = obj.optBoolean("sunrise");

            if (!item.chartType.equals("natal"))
            {
                // Set natal source for non-natal charts
                item.natalChartId1 = obj.optString("source_id");
                item.natalChartId2 = obj.optString("source_id2");
            }

            item.invalidated = obj.getBoolean("invalid");

            //  Settings updated boolean
            item.settingsUpdated = obj.getBoolean("settings_updated");

            // Date and time of synced transit event
            item.transitYear = obj.optInt("target_year", 0);
            // Same shift as the birth month: target_month 12 is stored as 11.
            item.transitMonth = obj.optInt("target_month", 1) - 1;
            item.transitDay = obj.optInt("target_day", 0);
            item.transitHour = obj.optInt("target_hour24", 0);
            item.transitMinute = obj.optInt("target_minutes", 0);

            // Save the chart in the local store
            chartStore.replaceGeneralChart(item);

        } catch (Exception ex)
        {
            // Report and finish
            Context cxt = getContext();
            if (cxt != null)
                AppUtils.logError(cxt, "NewUserCreateAccountPopup",
                        "Error building chart from listCharts",
                        "Result: \nError:" + AppUtils.stackTraceToString(ex),
                        null);
            chartBuildFailed = true;
            finishWithResult(6, null);
        }
    }

    //**
// Persists a JSON array of charts into local DB
//
    private void parseChartList(JSONObject obj)
    {
        try
        {
            JSONArray names;
            String chartId;
            int i;

            //traverse the array and create the chart models
            JSONObject allValues = obj.getJSONObject("value");
            // With a count of 0 or less, nothing is parsed, the store stays empty after the
            // earlier delete, and the result is still RESULT_OK.
            if (allValues.getInt("count") > 0)
            {
                // Pick out the array of charts stored under the value tag
                names = allValues.getJSONObject("value").names();
                chartBuildFailed = false;

                // Traverse the array and persist charts
                for (i = 0; i < names.length(); i++)
                {
                    // Unpack data from JSON
                    chartId = names.getString(i);
                    // Chart ids are the keys of the inner "value" object. org.json does not define
                    // the order names() returns them in.
                    JSONObject item = allValues.getJSONObject("value").getJSONObject(chartId);

                    // Save chart in local DB
                    buildChart(chartId, item);
                    if (chartBuildFailed) return;
                }

                // Mark the charts as changed
                sharedData.chartsDirty = true;


                // Persist the details of this user in a detached thread
                Context profileCxt = getContext();
                if (profileCxt != null)
                {
                    // The profile is saved concurrently with finishWithResult below, using the
                    // context captured before the thread starts.
                    new Thread(() ->
                    {
                        persistProfile(profileCxt, obj);
                    }).start();
                }
            }
            // Parse success
            finishWithResult(Activity.RESULT_OK, null);
        } catch (Exception ex)
        {
            // Report and finish
            Context cxt = getContext();
            if (cxt != null)
            {
                AppUtils.logError(cxt, "NewUserCreateAccountPopup",
                        "Exception in saveSkeletonCharts",
                        AppUtils.stackTraceToString(ex),
                        null);
            }
            // A failure outside buildChart ends with result code 6 and no chartsDirty flag.
            finishWithResult(6, null);
        }
    }
    private void fetchChartList()
    {

        try
        {
            // With no context or no network, the target gets result code 6 and no task starts. An
            // exception caught below returns without any result reaching the target.
            Context cxt = getContext();
            if (cxt == null || !AppUtils.isNetworkConnected(cxt))
            {
                // No network
                finishWithResult(6, null);
                return;
            }

            // Is syncing already running (in response to login?)
            if (syncPopup == null || !syncPopup.isVisible())
            {
                // Show the sync spinning wheel popup
                showSyncPopup(SyncPopup.SyncStatus.SYNCING);
            }

            // Launch the task
            new ChartListFetchTask(chartsHandler, 20).execute(new String[0]);

        } catch (Exception ex)
        {
            return;
        }
    }

    //**
    // Methods to fire up the sync, login and tutorial popups
    //
    private void showSyncPopup(SyncPopup.SyncStatus syncStatus)
    {
        // Each call replaces syncPopup. An earlier popup that has not had dismissAllowingStateLoss() called on it is no
        // longer reachable from this class.
        syncPopup = new SyncPopup();
        requireActivity().overridePendingTransition(R.anim.slide_enter_from_bottom, R.anim.slide_exit_to_bottom);
        Bundle args = new Bundle();
        args.putString("callerId", "loginPopup");
        syncPopup.setArguments(args);
        syncPopup.setCancelable(false);
        // Request code 100 is not 120, so the result of this popup reaches onActivityResult's else
        // branch and is forwarded through finishWithResult.
        syncPopup.setTargetFragment(this, 100);
        syncPopup.setStatus(syncStatus);
        syncPopup.show(requireActivity().getSupportFragmentManager(), "syncPopup");
    }
    private void showTutorial()
    {
        // Fire up transparent mini - window expando for nav through login

        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            NewUserLoginFragment eu = new NewUserLoginFragment();

            Fade enter = new Fade(Fade.IN);
            eu.setEnterTransition(enter);
            Fade exit = new Fade(Fade.OUT);
            eu.setExitTransition(exit);
            // The 8000 ms duration is set on the host activity window's enter transition, not on
            // the Fade set on the fragment.
            requireActivity().getWindow().getEnterTransition().setDuration(8000);

            Bundle args = new Bundle();
            args.putString("callerId", "OnBoardingNewUserTutorial");
            eu.setArguments(args);
            eu.setCancelable(false);
            // Its result also comes back under 100 and is forwarded through finishWithResult.
            eu.setTargetFragment(this, 100);

            eu.show(
                    requireActivity().getSupportFragmentManager(),
                    "loginPopup");
        }
        else
        {
            showNoNetworkAlert();
        }
    }

    private void showWelcome()
    {

        // Fire up transparent mini - window expando for nav through login
        if (AppUtils.isNetworkConnected(requireActivity()))
        {
            NewUserTutorialFragment eu = new NewUserTutorialFragment();
            requireActivity().overridePendingTransition(R.anim.slide_enter_from_bottom, R.anim.slide_exit_to_bottom);

            Bundle args = new Bundle();
            args.putString("callerId", "OnBoardingNewUserTutorial");
            eu.setArguments(args);
            eu.setCancelable(false);
            // Code 101 takes the same forwarding path as any code other than 120.
            eu.setTargetFragment(this, 101);
            eu.show(
                    requireActivity().getSupportFragmentManager(),
                    "popup");
        }
        else
        {
            showNoNetworkAlert();
        }
    }

    //**
//  Show a modal alert in case there is no network
//  **********************************************************
    protected void showNoNetworkAlert()
    {
        // Load error message fragment
        try
        {
            // Instantiate the fragment and set its settings
            MessageDialog dialog = MessageDialog.newInstanceWithColors(
                    requireActivity().getResources().getString(R.string.str_no_network),
                    null,
                    requireActivity().getResources().getString(R.string.str_retry),
                    requireActivity().getResources().getString(R.string.str_cancel),
                    R.color.sheet_background, R.color.colorAccent);
            // This uses getParentFragmentManager, unlike the popups shown through the activity's
            // support fragment manager. Listeners are attached after show() is called.
            dialog.show(
                    getParentFragmentManager(),
                    MessageDialog.TAG);

            // Set handlers
            dialog.setPositiveListener(v -> dismissAlertOk(dialog, v));
            dialog.setNegativeListener(v -> dismissAlertCancel(dialog, v));
        } catch (Exception ex)
        {
            // requireContext throws IllegalStateException here if the fragment is already
            // detached.
            AppUtils.logError(
                    requireContext(),
                    "NewUserCreateAccountPopup",
                    "No network, onboarding",
                    "Exception building Alert:" + AppUtils.stackTraceToString(ex),
                    null);
        }
    }

    //**
    // Send an authorization request to the cloud api - respond when with new settings
    //*************************************************************************************************************
    protected void sendGoogleAuth(String id_token, int signInType)
    {
        // Create thread variable to pack request in JSON, execute and return response
        HttpRequestTask httpRequestTask;

        try
        {
            // Check status of network
            if (!AppUtils.isNetworkConnected(requireActivity()))
            {
                // Offline, the user gets a toast and dismissAllowingStateLoss() is called on this popup, with no result
                // sent to the target.
                AppUtils.showToast(
                        requireContext().getResources().getString(R.string.str_deferred_request));
                dismissAllowingStateLoss();
                return;
            }

            // Bundle inputs
            HashMap<String, String> requestBundle = new HashMap<String, String>();

            try
            {
                // Pack parameters in a json string
                JSONObject json = new JSONObject();
                json.put("request", "authUserIosGoogle");
                // Only 120 selects "google". Every other code sends "icloud_app".
                if (signInType == 120)
                {
                    json.put("type_application", "google");
                }
                else
                {
                    json.put("type_application", "icloud_app");
                }
                json.put("user_domain", "appvendor");

                // The id token
                json.put("id_token", id_token);

                // Get the datastructures for this activity
                sharedData = SharedData.getInstance();
                chartStore = ChartsDBHelper.getInstance((requireActivity()));

                // Send the anonymous customer id, if any
                String id = sharedData.persistence.customerId;
                // The anonymous id is sent whenever customerId is non-null, even if it is empty.
                // The default chart id is attached only together with it.
                if (id != null)
                {
                    json.put("anonymous_customer_id", sharedData.persistence.customerId);

                    // Get the user chart, put in auth login request, keyed to anonymous customer id
                    ChartStructure chart = chartStore.getDefaultNatalChart();
                    if (chart != null)
                    {
                        json.put("default_user_chart_id", chart.chartId);
                    }
                }

                requestBundle.put("request_json", json.toString());

                // Send the request in the background
                showSyncPopup(SyncPopup.SyncStatus.AUTHORIZING);
                // Request type 100 comes back as "httpRequest" in the message handled by
                // onAuthResponse.
                httpRequestTask = new HttpRequestTask(requireContext(), requestBundle, 100, authHandler, false, null);
                httpRequestTask.execute(new String[]{ServerUrls.authUserIosGoogleUrl});
            } catch (Exception ex)
            {
                // A failure building or sending the request is only logged. No result reaches the
                // target.
                AppUtils.logError(
                        requireContext(),
                        "NewUserCreateAccountPopup",
                        "Exception building googleAuth request:",
                        AppUtils.stackTraceToString(ex),
                        null);
            }
        } catch (Exception ex)
        {
            AppUtils.logError(
                    requireContext(),
                    "NewUserCreateAccountPopup",
                    "Exception in sendLoginWithGoogleInfo",
                    AppUtils.stackTraceToString(ex),
                    null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View lp = (View) requireView().getParent();
        // A fully transparent ARGB colour on the sheet container, so only the inflated layout's
        // own background shows.
        lp.setBackgroundColor(0x00000000);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Is this a Google response?
        if (requestCode == 120)
        {
            // Google Sign In response
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try
            {
                // getResult throws ApiException when sign-in did not succeed, and that is handled
                // below.
                final GoogleSignInAccount account = task.getResult(ApiException.class);

                account.getEmail();

                // Send the google token to cloud
                sendGoogleAuth(account.getIdToken(), requestCode);
            }
            catch (ApiException e)
            {
                // Let user know
                try
                {
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.str_auth_fail));
                } catch (Exception ignored)
                { }
                // The ApiException status code becomes the result code, so the target can receive
                // values other than RESULT_OK and 6.
                finishWithResult(e.getStatusCode(), null);
            }
        }
        else
        {
            // Result from another popup - pass it on
            finishWithResult(resultCode, data);
        }
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the popup
        View view = inflater.inflate(R.layout.fragment_newuser_account, container, false);

        // Build button handlers

        // Close button
        ImageView closeBtn = view.findViewById(R.id.popupClose);
        closeBtn.setBackgroundResource(android.R.color.transparent);
        closeBtn.setOnClickListener(this::onCloseClick);

        // Tutorial button
        Button tutorialBtn = view.findViewById(R.id.newusercreateaccountTutorial);
        tutorialBtn.setOnClickListener(this::onTutorialClick);

        // Configure Google sign-in
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        final GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);

        Button btnGoogle = view.findViewById(R.id.newUserCreateAccountGoogleBtn);
        btnGoogle.setOnClickListener(v -> onGoogleSignInClick(mGoogleSignInClient, v));

        // Onboarding prompt
        TextView onBoardingPrompt = view.findViewById(R.id.newusercreateaccountOnboardingPrompt);
        onBoardingPrompt.setOnClickListener(this::onOnboardingClick);

        // Continue button
        Button contBtn = view.findViewById(R.id.newusercreateaccountContinue);
        contBtn.setOnClickListener(this::onContinueClick);

        // Implement back key to close when login view has focus
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The listener is on the root view, so it only sees key events while that view holds
        // focus.
        view.setOnKeyListener((v, KeyCode, event) -> onBackKey(v, KeyCode, event));

        // Do terms of use link
        view.findViewById(R.id.newusercreateaccountTermsOfUse).setOnClickListener(v -> onTermsClick(v));

        // Set size of popup
        Dialog dialog = getDialog();
        // getDialog() must return a dialog by the time onCreateView runs, otherwise requireNonNull throws.
        // The listener runs each time the dialog is shown.
        Objects.requireNonNull(dialog).setOnShowListener(NewUserSignInPopup::expandBottomSheet);

        // Return the Popup
        return view;
    }

}
