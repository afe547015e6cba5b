/*
 * Builds the app's main settings screen and sends each row's tap to its handler. onCreateView
 * wires every view to a private handler and reads the starting state from the SharedData
 * singleton, whose persistence fields the handlers also write. When the user leaves with Back, the
 * settings are compared with a JSON snapshot taken from the fragment arguments and uploaded only
 * if they differ; onPause saves persistence locally. Child dialogs report back through
 * onActivityResult by request code, and the logout request answers through the Handler field,
 * which resets user data. The context field is set only in onCreateView, so the click and result
 * handlers depend on the view having been created first.
 */
package com.calranex.timepassages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.AstroConstants;
import app.model.ServerUrls;

import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;
import app.chart2.ResultListener;

import app.billing.PurchasesPopup;

import app.onboarding.NewUserSignInPopup;
import app.onboarding.UserDataResetter;

import app.settings.SettingsAccountFragment;
import app.settings.SettingsInfoFragment;
import app.settings.SettingsSyncer;

import app.location.LocationsChooserDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    /**
     * Process-wide shared state. Its persistence holds the stored settings this screen reads and
     * writes, while chartRestoreState and chartRestoreQueueSize gate the purchase and logout
     * paths.
     */
    private final SharedData sharedData = SharedData.getInstance();
    /**
     * The host activity, cast in onAttach. It receives a launch event at the very start of
     * onCreateView.
     */
    private ResultListener listener;
    /**
     * Assigned from getActivity in onCreateView and null before that; every handler below reads
     * resources and connectivity through it.
     */
    private Context context;
    /**
     * JSON text of the settings as they stood when the view was created; hasClientSettingsChanged
     * uses it as the baseline.
     */
    private String defaultSettings;
    /**
     * Detail label of the default-location row. It is assigned in onCreateView before the first
     * updateLocationText call, which writes into it.
     */
    private TextView locationText;
    /**
     * Built with a callback, so it binds to the looper of the thread that constructs the fragment
     * and hands each message to handleMessage. Only the logout request task is given this handler.
     */
    private final Handler handler = new Handler(this::handleMessage);

    /**
     * Compares the global_client_settings object built from the current settings with the same
     * object parsed from defaultSettings. A missing key, an unparsable baseline or any other
     * exception is logged and reported as no change (false).
     */
    private boolean hasClientSettingsChanged() {
        boolean isDifferent;

        try {
            JSONObject defaultSettingsJson = AppUtils.buildDefaultSettingsJson();
            JSONObject expectedSettingsJson = new JSONObject(defaultSettings);
            JSONObject currentClientSettings = defaultSettingsJson.getJSONObject("global_client_settings");
            JSONObject expectedClientSettings = expectedSettingsJson.getJSONObject("global_client_settings");
            // This one flag is checked before the whole-object comparison so that a flip raises
            // useGpsFallback. The flag stays raised whatever the comparison then finds and whether
            // or not the caller uploads.
            if (expectedClientSettings.getBoolean("current_may_use_gps") != currentClientSettings.getBoolean("current_may_use_gps")) {
                sharedData.persistence.useGpsFallback = true;
            }
            // Compares the serialized text of both objects, so one differing key or value, for
            // example a single boolean flipped, makes the strings unequal and the method report a
            // change.
            isDifferent = !expectedClientSettings.toString().equals(currentClientSettings.toString());
        } catch (Exception e) {
            AppUtils.logError(context, "Settings", "clientSettingsChanges exception", AppUtils.stackTraceToString(e), null);
            return false;
        }
        return isDifferent;
    }

    /**
     * Callback for the logout request. Whatever the message holds, it resets local user data and
     * returns true to mark the message handled. An exception from the reset is caught here so it
     * does not reach the looper.
     */
    private boolean handleMessage(Message message) {
        try {
            new UserDataResetter(context).resetUserData(true);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Runs only for users without an active cloud subscription. It needs a reported network and a
     * ready chartRestoreState, and shows a toast when either is missing. The popup cannot be
     * cancelled and receives the current plan label under purchaseOrderSkuName.
     */
    private void showPurchaseDialog() {
        if (!sharedData.persistence.hasActiveCloudSubscription) {
            if (AppUtils.isNetworkConnected(context)) {
                if (sharedData.chartRestoreState.isReady()) {
                    PurchasesPopup purchasesPopup = new PurchasesPopup();
                    Bundle payloadBundle = new Bundle();
                    payloadBundle.putString("purchaseOrderSkuName", AstroConstants.currentPlanLabel);
                    purchasesPopup.setCancelable(false);
                    purchasesPopup.setArguments(payloadBundle);
                    purchasesPopup.show(requireActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.plan_already_purchased));
                }
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.uh));
            }
        }
    }

    /**
     * Key listener on the root view, which onCreateView makes focusable and focused so hardware
     * keys reach it. Only the down event of Back is consumed, so settings are saved once before
     * the dispatcher navigates; every other event returns false and passes on.
     */
    private boolean onBackKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            saveSettingsIfChanged();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Opens the info screen with a string resource as its argument. Clickable is cleared and
     * restored within the same call, as in the other row and link handlers.
     */
    private void onAboutClicked(LinearLayout clickedLayout, View clickedView) {
        clickedLayout.setClickable(false);
        SettingsInfoFragment settingsInfoFragment = SettingsInfoFragment.newInstance(context.getResources().getString(R.string.info_layout_menu_item_text_meaning_synastry));
        AppUtils.startFragment(context, "SettingsAbout", settingsInfoFragment);
        clickedLayout.setClickable(true);
    }

    /**
     * Opens the page in whatever app handles ACTION_VIEW for the URI, but only when a network is
     * reported; otherwise a toast appears. The link handlers below follow the same shape with
     * different URIs.
     */
    private void openWebsite(TextView clickedLabel, View clickedView) {
        clickedLabel.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example"));
            startActivity(intent);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_webBrowsing));
        }
        clickedLabel.setClickable(true);
    }

    private void openInstagram(ImageView clickedLabel, View clickedView) {
        clickedLabel.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.instagram.com/exampleproduct/"));
            startActivity(intent);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_webBrowsing));
        }
        clickedLabel.setClickable(true);
    }

    private void openFacebook(ImageView clickedLabel, View clickedView) {
        clickedLabel.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/exampleproduct/"));
            startActivity(intent);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_webBrowsing));
        }
        clickedLabel.setClickable(true);
    }

    private void openThreads(ImageView clickedLabel, View clickedView) {
        clickedLabel.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.threads.net/@exampleproduct"));
            startActivity(intent);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_webBrowsing));
        }
        clickedLabel.setClickable(true);
    }

    /**
     * As with the other links, startActivity throws ActivityNotFoundException if no installed app
     * can handle the intent.
     */
    private void openSupport(TextView clickedLabel, View clickedView) {
        clickedLabel.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.vendor.example/support/solutions/66000228757"));
            startActivity(intent);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_webBrowsing));
        }
        clickedLabel.setClickable(true);
    }

    /**
     * Logout proceeds only when no chart restores are queued (queue size zero) and a network is
     * reported; otherwise a toast explains why. onCreateView sets this row to GONE, so the handler
     * runs only if the row is made visible.
     */
    private void onLogoutClicked(TextView clickedLabel, View clickedView) {
        clickedLabel.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.chartRestoreQueueSize.get() > 0) {
                AppUtils.showToast(context.getResources().getString(R.string.warning_mustWaitForRestoresToFinish));
            } else if (AppUtils.isNetworkConnected(context)) {
                logoutUser();
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.offline_needToLogout));
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_needToLogout));
        }
        clickedLabel.setClickable(true);
    }

    /**
     * Users who have not logged in for real get the login popup instead. The account screen is
     * only opened online, after the subscription details are queried again.
     */
    private void onAccountClicked(RelativeLayout clickedLayout, View clickedView) {
        clickedLayout.setClickable(false);
        // Guests get the login popup instead. Its result returns as request code 101 and, on
        // RESULT_OK, leads to the purchase popup through onActivityResult.
        if (!sharedData.persistence.hasLoggedInForReal) {
            showLoginPopup();
            clickedLayout.setClickable(true);
            return;
        }
        if (AppUtils.isNetworkConnected(context)) {
            sharedData.chartRestoreState.querySubscriptionDetails();
            AppUtils.startFragment(context, "AccoutInfo", SettingsAccountFragment.newInstance());
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_manageAccount));
        }
        clickedLayout.setClickable(true);
    }

    /**
     * Same as the logged-in branch of onAccountClicked but without the login check. It uses the
     * same fragment tag string, AccoutInfo.
     */
    private void onAccountInfoClicked(RelativeLayout clickedLayout, View clickedView) {
        clickedLayout.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            sharedData.chartRestoreState.querySubscriptionDetails();
            AppUtils.startFragment(context, "AccoutInfo", SettingsAccountFragment.newInstance());
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_manageAccount));
        }
        clickedLayout.setClickable(true);
    }

    /**
     * Opens the chart-settings screen from the app.settings package, a different class with the
     * same simple name, hence the fully qualified reference.
     */
    private void onChartSettingsClicked(RelativeLayout clickedLayout, View clickedView) {
        clickedLayout.setClickable(false);
        AppUtils.startFragment(context, "SettingsChartSettings", app.settings.SettingsFragment.newInstance());
        clickedLayout.setClickable(true);
    }

    /**
     * Shows the chooser for the default chart location, prefilled with the stored country, state
     * and city. An earlier fragment tagged dialog is removed in its own transaction, committed
     * only when one exists. The choice comes back through onActivityResult under request code 105.
     */
    private void onLocationClicked(RelativeLayout clickedLayout, View clickedView) {
        clickedLayout.setClickable(false);
        if (AppUtils.isNetworkConnected(context)) {
            FragmentManager myFragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction ft = myFragmentManager.beginTransaction();
            Fragment prev = myFragmentManager.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            LocationsChooserDialog customPickerLocationDialog = new LocationsChooserDialog();
            customPickerLocationDialog.setTargetFragment(this, 105);
            Bundle bundle = new Bundle();
            bundle.putInt("locationType", 107);
            bundle.putString("Title", context.getResources().getString(R.string.star_title_defaultLocation));
            bundle.putString("currentCountry", sharedData.persistence.chartDefaultCountry);
            bundle.putString("currentState", sharedData.persistence.chartDefaultState);
            bundle.putString("currentCity", sharedData.persistence.chartDefaultCity);
            bundle.putString("type", "EditLocation");
            customPickerLocationDialog.setArguments(bundle);
            customPickerLocationDialog.show(myFragmentManager, "dialog");
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_menu_duetoUser));
        }
        clickedLayout.setClickable(true);
    }

    /**
     * useGPS changes only while online and with fine-location permission granted. Without
     * permission the switch is forced back off and the user is asked to allow GPS. Offline, only a
     * toast is shown and useGPS keeps its previous value.
     */
    private void onGpsSwitchChanged(SwitchCompat gpsSwitch, CompoundButton buttonView, boolean isChecked) {
        if (AppUtils.isNetworkConnected(context)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                sharedData.persistence.useGPS = isChecked;
            } else {
                gpsSwitch.setChecked(false);
                AppUtils.showToast(context.getResources().getString(R.string.settingsfragment_allow_gps));
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_gps));
        }
    }

    /**
     * Mode values follow the tabs: 2 dark, 1 light, -1 system. Each select method only restyles
     * the tabs and applies a mode when the stored mode differs, so tapping the current tab does
     * nothing. The styling must stay in step with the matching block in onCreateView.
     */
    private void selectFirstTab(TextView darkTab, TextView lightTab, TextView systemTab, View clickedView) {
        if (sharedData.persistence.dayNightMode != 2) {
            darkTab.setBackgroundResource(R.drawable.more_seg_selected);
            darkTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            darkTab.setAlpha(1.0f);
            lightTab.setBackgroundResource(R.color.black);
            lightTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            lightTab.setAlpha(0.6f);
            systemTab.setBackgroundResource(R.color.black);
            systemTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            systemTab.setAlpha(0.6f);
            ((MainActivity)requireActivity()).applyThemeMode(2);
        }
    }

    private void selectSecondTab(TextView darkTab, TextView lightTab, TextView systemTab, View clickedView) {
        if (sharedData.persistence.dayNightMode != 1) {
            darkTab.setBackgroundResource(R.color.black);
            darkTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            darkTab.setAlpha(0.6f);
            lightTab.setBackgroundResource(R.drawable.more_seg_selected);
            lightTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            lightTab.setAlpha(1.0f);
            systemTab.setBackgroundResource(R.color.black);
            systemTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            systemTab.setAlpha(0.6f);
            ((MainActivity)requireActivity()).applyThemeMode(1);
        }
    }

    private void selectThirdTab(TextView darkTab, TextView lightTab, TextView systemTab, View clickedView) {
        if (sharedData.persistence.dayNightMode != -1) {
            darkTab.setBackgroundResource(R.color.black);
            darkTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            darkTab.setAlpha(0.6f);
            lightTab.setBackgroundResource(R.color.black);
            lightTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            lightTab.setAlpha(0.6f);
            systemTab.setBackgroundResource(R.drawable.more_seg_selected);
            systemTab.setTextColor(ContextCompat.getColor(context, R.color.white));
            systemTab.setAlpha(1.0f);
            ((MainActivity)requireActivity()).applyThemeMode(-1);
        }
    }

    /**
     * The argument bundle must exist, because onCreateView pops the fragment off the back stack
     * when getArguments is null. onCreateView copies the DefaultSettings entry into
     * defaultSettings.
     */
    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        args.putString("DefaultSettings", " ");
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a logoutUser request JSON to the logout URL on an HttpRequestTask. Because the task is
     * given handler, its reply ends in handleMessage, which resets user data. If building the
     * request fails, the error is logged and nothing is sent.
     */
    private void logoutUser() {
        if (AppUtils.isNetworkConnected(context)) {
            HashMap<String, String> requestTaskData = new HashMap<>();
            try {
                requestTaskData.put("request_json", AppUtils.buildRequestJson("logoutUser").toString());
                new HttpRequestTask(context, requestTaskData, 43, handler, true, context.getResources().getString(R.string.status_logout)).execute(ServerUrls.logoutUrl);
            } catch (Exception e) {
                AppUtils.logError(context, "Settings", "Exception building logout request", AppUtils.stackTraceToString(e), null);
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.offline_logout));
        }
    }

    /**
     * Formats the stored default location as city, optional state, then country, and shows an
     * empty label when city is null or empty. City Lyon, empty state and country France give
     * "Lyon, " + " " + "France"; with state Rhone the text is "Lyon, Rhone,  France".
     */
    private void updateLocationText() {
        StringBuilder builder = new StringBuilder();
        if (sharedData.persistence.chartDefaultCity != null && !sharedData.persistence.chartDefaultCity.equals("")) {
            builder.append(sharedData.persistence.chartDefaultCity);
            builder.append(", ");
            if (sharedData.persistence.chartDefaultState != null && !sharedData.persistence.chartDefaultState.equals("")) {
                builder.append(sharedData.persistence.chartDefaultState);
                builder.append(", ");
            }
            builder.append(" ");
            builder.append(sharedData.persistence.chartDefaultCountry);
        }
        // Flag 0 is the legacy parsing mode of Html.fromHtml, so the text is read as HTML before
        // display.
        locationText.setText(Html.fromHtml(builder.toString(), 0));
    }

    /**
     * settingsTimeStamp is set to -1 before the popup opens. Fade(1) and Fade(2) are the library's IN
     * and OUT modes. The 8000 ms duration applies to the activity window's enter transition, not
     * to the popup.
     */
    private void showLoginPopup() {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            sharedData.persistence.settingsTimeStamp = -1L;
            NewUserSignInPopup signInPopup = new NewUserSignInPopup();
            signInPopup.setEnterTransition(new Fade(1));
            signInPopup.setExitTransition(new Fade(2));
            requireActivity().getWindow().getEnterTransition().setDuration(8000L);
            Bundle loginArgs = new Bundle();
            loginArgs.putString("callerId", "Settings");
            signInPopup.setArguments(loginArgs);
            signInPopup.setCancelable(false);
            // Request code 101 sends a successful sign-in to the login branch of onActivityResult.
            signInPopup.setTargetFragment(SettingsFragment.this, 101);
            signInPopup.show(requireActivity().getSupportFragmentManager(), "loginPopup");
        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.offline_logout));
        }
    }

    /**
     * Public; in this file it is called from onBackKey. The change check runs before the network
     * check, so the comparison and its useGpsFallback side effect happen even offline. After an
     * upload, the current settings JSON is written into the arguments under DefaultSettings, which
     * onCreateView reads when the view is next created.
     */
    public void saveSettingsIfChanged() {
        try {
            if (hasClientSettingsChanged() && AppUtils.isNetworkConnected(context)) {
                new SettingsSyncer(context, false, true, false, false).uploadSettings();
                if (getArguments() != null) {
                    getArguments().putString("DefaultSettings", AppUtils.buildDefaultSettingsJson().toString());
                }
            }
        } catch (Exception e) {
            AppUtils.logError(context, "Settings", "settingsChanged exception", AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Handles results from child dialogs and popups by their request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Codes 100, 101 and 120 share the sign-in path. On RESULT_OK the user is marked
            // logged in, currentNeedsUpdating and chartsDirty are set, tempMeChartString is
            // cleared, and the purchase popup is posted to run 500 ms later on the main looper.
            case 100:
            case 101:
            case 120:
                if (resultCode == Activity.RESULT_OK) {
                    sharedData.persistence.hasLoggedInForReal = true;
                    sharedData.persistence.currentNeedsUpdating = true;
                    sharedData.chartsDirty = true;
                    sharedData.persistence.tempMeChartString = null;
                    Handler purchasePopupHandler = new Handler(Looper.getMainLooper());
                    // The try covers only the posting; an exception thrown later inside
                    // showPurchaseDialog is not caught here.
                    try {
                        purchasePopupHandler.postDelayed(this::showPurchaseDialog, 500L);
                        return;
                    } catch (Exception e) {
                        AppUtils.logError(context, "Settings", "Exception after login, displaying purchase popup:", AppUtils.stackTraceToString(e), null);
                        return;
                    }
                }
                return;
            // On RESULT_OK, the three strings from the location chooser become the new default
            // location and the row is refreshed. data is dereferenced in that case, so the chooser
            // must supply an Intent.
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    sharedData.persistence.chartDefaultCountry = data.getStringExtra("currentCountry");
                    sharedData.persistence.chartDefaultState = data.getStringExtra("currentState");
                    sharedData.persistence.chartDefaultCity = data.getStringExtra("currentCity");
                    sharedData.persistence.currentNeedsUpdating = true;
                    updateLocationText();
                    return;
                }
                return;
            // Only redraws the location row from the values already stored.
            case 45:
                updateLocationText();
                return;
            // Any other request code is logged, with the code as the detail text.
            default:
                AppUtils.logError(context, "Settings", "onActivityResult error", Integer.toString(requestCode), null);
                return;
        }
    }

    /**
     * The host must implement ResultListener; otherwise attachment fails with a ClassCastException
     * whose message names the context.
     */
    @Override
    public void onAttach(Context myContext) {
        super.onAttach(myContext);
        try {
            listener = (ResultListener) myContext;
        } catch (ClassCastException castException) {
            throw new ClassCastException(myContext + " must implement onFragmentReturn");
        }
    }

    /**
     * Counts a use of this screen once per fragment creation, not each time the view is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addUsageCount(5);
    }

    /**
     * Inflates the screen, draws it under a black status bar and wires each row to its handler.
     * The listener call comes first, so onAttach must already have run; context is set only after
     * it. With no arguments the fragment pops itself and skips the wiring, but the status-bar
     * margins below are still applied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listener.onResult("Settings", "Launching");
        View inflatedView = inflater.inflate(R.layout.fragment_final_settings, container, false);
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireActivity(), R.color.black));
        // Adds LAYOUT_STABLE and LAYOUT_FULLSCREEN to the existing flags so content extends under
        // the status bar. The top margins set at the end make room for it.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Focus is required for onBackKey to receive Back through this view's key listener.
        inflatedView.setFocusableInTouchMode(true);
        inflatedView.requestFocus();
        inflatedView.setOnKeyListener(this::onBackKey);
        context = getActivity();
        Bundle args = getArguments();
        if (args == null) {
            try {
                // An exception from the immediate pop is ignored and the view is still returned.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception unused) {
            }
        } else {
            defaultSettings = args.getString("DefaultSettings");
            // about >
            LinearLayout aboutLayout = inflatedView.findViewById(R.id.settingsAccountLayout0_0_ScrollView0);
            TextView clickableText = aboutLayout.findViewById(R.id.labelClickable);
            TextView versionInfoView = aboutLayout.findViewById(R.id.versionInfo);
            clickableText.setText(context.getResources().getString(R.string.about));
            try {
                // The version label shows versionName followed by the long version code in
                // parentheses, for example 3.2 (412). If the package lookup fails, the label keeps
                // its inflated text.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionInfoView.setText( packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")");
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            aboutLayout.setClickable(true);
            aboutLayout.setOnClickListener(clickedView -> onAboutClicked(aboutLayout,clickedView));
            // account login or overview >
            RelativeLayout accountLayout = inflatedView.findViewById(R.id.settingsAccountLayout1_0_ScrollView0);
            TextView labelView = accountLayout.findViewById(R.id.labelClickable);
            labelView.setText(context.getResources().getString(R.string.settings_account));
            accountLayout.setClickable(true);
            accountLayout.setOnClickListener(clickedView -> onAccountClicked(accountLayout, clickedView));
            // account info >
            RelativeLayout layout15 = inflatedView.findViewById(R.id.settingsChartButtonLayout0_ScrollView0);
            TextView label15 = layout15.findViewById(R.id.labelClickable);
            label15.setText(context.getResources().getString(R.string.menu_over_account));
            layout15.setClickable(true);
            layout15.setOnClickListener(clickedView -> onAccountInfoClicked(layout15, clickedView));
            // chart settings >
            RelativeLayout layout3_0 = inflatedView.findViewById(R.id.settingsSettingsButtonLayout0_ScrollView0);
            TextView label3_0 = layout3_0.findViewById(R.id.labelClickable);
            label3_0.setText(context.getResources().getString(R.string.chart_settings));
            layout3_0.setClickable(true);
            layout3_0.setOnClickListener(clickedView -> onChartSettingsClicked(layout3_0, clickedView));
            // location >
            RelativeLayout layout3_1= inflatedView.findViewById(R.id.settingsAccountLayout0_ScrollView0);
            TextView label3_1_1 = layout3_1.findViewById(R.id.labelClickable);
            label3_1_1.setText(context.getResources().getString(R.string.star_title_defaultLocation));
            // Must be assigned before updateLocationText runs, since that method writes into it.
            locationText = layout3_1.findViewById(R.id.labelDetail);
            updateLocationText();
            layout3_1.setClickable(true);
            layout3_1.setOnClickListener(clickedView -> onLocationClicked(layout3_1, clickedView));
            // gps switch >
            SwitchCompat gpsSwitch = inflatedView.findViewById(R.id.settingsSettingsLayout1_1_ScrollView0);
            // The stored value is set before the listener is attached, so restoring it does not
            // call onGpsSwitchChanged.
            gpsSwitch.setChecked(sharedData.persistence.useGPS);
            gpsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onGpsSwitchChanged(gpsSwitch, buttonView, isChecked));
            // dark, light & system tab >
            TextView darkTab = inflatedView.findViewById(R.id.toggleDark);
            TextView lightTab = inflatedView.findViewById(R.id.toggleLight);
            TextView systemTab = inflatedView.findViewById(R.id.toggleSystem);

            // Initial tab styling for the stored mode, matching what the select methods draw. Any
            // value other than 2, 1 or -1 leaves all three tabs as inflated.
            int savedMode = sharedData.persistence.dayNightMode;
            if (savedMode == 2) {
                darkTab.setBackgroundResource(R.drawable.more_seg_selected);
                darkTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                darkTab.setAlpha(1.0f);
                lightTab.setBackgroundResource(R.color.black);
                lightTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                lightTab.setAlpha(0.6f);
                systemTab.setBackgroundResource(R.color.black);
                systemTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                systemTab.setAlpha(0.6f);
            } else if (savedMode == 1) {
                darkTab.setBackgroundResource(R.color.black);
                darkTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                darkTab.setAlpha(0.6f);
                lightTab.setBackgroundResource(R.drawable.more_seg_selected);
                lightTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                lightTab.setAlpha(1.0f);
                systemTab.setBackgroundResource(R.color.black);
                systemTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                systemTab.setAlpha(0.6f);
            } else if (savedMode == -1) {
                darkTab.setBackgroundResource(R.color.black);
                darkTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                darkTab.setAlpha(0.6f);
                lightTab.setBackgroundResource(R.color.black);
                lightTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                lightTab.setAlpha(0.6f);
                systemTab.setBackgroundResource(R.drawable.more_seg_selected);
                systemTab.setTextColor(ContextCompat.getColor(context, R.color.white));
                systemTab.setAlpha(1.0f);
            }
            darkTab.setOnClickListener(clickedView -> selectFirstTab(darkTab, lightTab, systemTab, clickedView));
            lightTab.setOnClickListener(clickedView -> selectSecondTab(darkTab, lightTab, systemTab, clickedView));
            systemTab.setOnClickListener(clickedView -> selectThirdTab(darkTab, lightTab, systemTab, clickedView));
            // links >
            // website link >
            TextView websiteLabel = inflatedView.findViewById(R.id.siteLinkText);
            websiteLabel.setClickable(true);
            websiteLabel.setOnClickListener(clickedView -> openWebsite(websiteLabel, clickedView));
            // instagram link >
            ImageView instagramLabel = inflatedView.findViewById(R.id.instargramImage);
            instagramLabel.setClickable(true);
            instagramLabel.setOnClickListener(clickedView -> openInstagram(instagramLabel, clickedView));
            // facebook link >
            ImageView facebookLabel = inflatedView.findViewById(R.id.facebookImage);
            facebookLabel.setClickable(true);
            facebookLabel.setOnClickListener(clickedView -> openFacebook(facebookLabel, clickedView));
            // threads link >
            ImageView threadsLabel = inflatedView.findViewById(R.id.threadsImage);
            threadsLabel.setClickable(true);
            threadsLabel.setOnClickListener(clickedView -> openThreads(threadsLabel, clickedView));
            // support link >
            TextView supportLabel = inflatedView.findViewById(R.id.supportText);
            supportLabel.setClickable(true);
            supportLabel.setOnClickListener(clickedView -> openSupport(supportLabel, clickedView));
            // log out label >
            TextView logoutLabel = inflatedView.findViewById(R.id.logoutText);
            // The logout row is hidden but still fully wired, so making it visible needs no
            // further setup.
            logoutLabel.setVisibility(View.GONE);
            logoutLabel.setText(context.getResources().getString(R.string.prompt_log_out));
            logoutLabel.setClickable(true);
            logoutLabel.setOnClickListener(clickedView -> onLogoutClicked(logoutLabel, clickedView));
        }
        // set margin to compensate for statusbar
        final int deviceStatusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        View titleView = inflatedView.findViewById(R.id.layout_chart_settings_0);
        ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).topMargin = deviceStatusBarHeight;
        View titleViewMain = inflatedView.findViewById(R.id.layout_main);
        ((LinearLayout.LayoutParams) titleViewMain.getLayoutParams()).topMargin = deviceStatusBarHeight;

        return inflatedView;
    }

    /**
     * Saves settings locally whenever the screen leaves the foreground, apart from the server
     * upload done on Back.
     */
    @Override
    public void onPause() {
        super.onPause();
        sharedData.persistence.saveSettings();
    }

    /**
     * Restores the background drawable and shows the bottom menu each time the screen returns. It
     * needs a MainActivity host, and context is non-null here because onCreateView sets it before
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.front_bg));
        RelativeLayout bottomMenuLayout = requireActivity().findViewById(R.id.bottom_menu);
        bottomMenuLayout.setVisibility(View.VISIBLE);
    }
}
