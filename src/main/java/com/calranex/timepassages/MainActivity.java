/*
 * Runs the app's main screen. On creation it loads saved settings into the shared SharedData
 * singleton, records device and version details, and builds lookup maps between astrology
 * constants and their localized names. It then checks platform services and asks for location and
 * image permissions before choosing a start path. routeOnStart picks between onboarding, a
 * no-network exit dialog, or initViews. initViews wires the five-tab bottom bar, opens a first tab
 * and starts two repeating five-minute handlers, one for billing refresh and one for chart-list
 * sync. Tab clicks and fragment callbacks through onResult swap fragments and move the tab
 * highlight, and a chain of MessageDialogs asks eligible users for a review.
 */
package com.calranex.timepassages;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chart.ChartDetailsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.chart2.ResultListener;
import app.aspects.NatalProfileFragment;
import app.aspects2.ComparisonGraphFragment;
import app.billing.BillingManager;
import app.current.ChartsFragment;
import app.current.CurrentFragment;
import app.current.LearnFragment;
import app.current.OnBoardingFragment;
import app.horoscope.ChartTabFragment;
import app.learn.LearnListFragment;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.onboarding.ChartListSyncTask;
import app.ui.MeProfileIntroFragment;

import com.calranex.timepassages.Datastructures.SharedData;

import java.util.Objects;

import org.json.JSONObject;

import events.EventLogger;

import sdk.LogCategory;
import sdk.SdkConfig;

import services.ServicesAvailability;

/**
 * Implements ResultListener so fragments can report through onResult(name, data). The activity
 * answers by moving the tab highlight or by finishing onboarding and routing again.
 */
public class MainActivity extends AppCompatActivity implements ResultListener {
    /**
     * Request code for the combined permission request. onRequestPermissionsResult only resumes
     * routing when a result carries this code.
     */
    private final int permissionRequestCode = 333;
    //menu layouts
    private LinearLayout currentLayout;
    /**
     * The tab-bar views stay null until initViews runs, and that only happens after routing.
     * Methods that can be called earlier, such as openMeTab or the dim and select helpers, check
     * for null for that reason.
     */
    private LinearLayout meLayout;
    private LinearLayout chartsLayout;
    private LinearLayout learnLayout;
    private LinearLayout settingsLayout;
    //menu icons
    private ImageView currentIcon;
    private ImageView meIcon;
    private ImageView chartsIcon;
    private ImageView learnIcon;
    private ImageView settingsIcon;
    //menu labels
    private TextView currentLabel;
    private TextView meLabel;
    private TextView chartsLabel;
    private TextView learnLabel;
    private TextView settingsLabel;
    //state
    private Context context;
    /**
     * True while a permission request is outstanding. onCreate then skips routeOnStart, and
     * onRequestPermissionsResult resets the flag and routes instead.
     */
    private boolean permissionRequested=false;
    /**
     * Set by routeOnStart when freshInstall3 is still on but earlier use is detected. initViews
     * reads it once to open the Current tab instead of the Me tab.
     */
    private boolean pendingCurrentOpen = false;
    /**
     * Assigned in routeOnStart. dimMeTab and the click handlers read it, so no tab may be dimmed
     * or clicked before routing has run.
     */
    private ChartsDBHelper chartManager;
    private SharedData sharedData;

    /**
     * Drives the repeating chart-sync check. scheduleChartSync creates it on first use and
     * onDestroy clears its callbacks.
     */
    private Handler syncHandler;
    /**
     * Drives the five-minute billing refresh loop that initViews starts.
     */
    private Handler refreshHandler;
    // receives the results of the chart list sync task
    private final Handler syncReturnHandler = new Handler(this::handleSyncResponse);

    /**
     * Full-screen loading overlay, shown by initViews and after a generic back pop.
     * hideLoadingLayout is the public way to remove it.
     */
    private RelativeLayout loadingLayout;

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Copies the incoming configuration and pins fontScale to 1.0, so text in this activity
        // keeps its designed size whatever the system font setting is. The override is applied
        // before the base context is attached so that resources are built from it.
        final Configuration override = new Configuration(baseContext.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(baseContext);
    }
    /**
     * Back handling only acts when more than one back-stack entry exists. With zero or one entry
     * the press is consumed and the activity stays open. Some fragments get their own close method
     * instead of a plain pop, and any exception is swallowed.
     */
    @Override
    public void onBackPressed() {
        // Get the FragmentManager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Check if there are any fragments in the back stack
        try {
            if (fragmentManager.getBackStackEntryCount() > 1) {
                // Get the current fragment
                Fragment currentFragment = fragmentManager.findFragmentById(R.id.MainLayout);
                if (currentFragment != null) {
                    // Uses exact class comparison rather than instanceof, so a subclass of one of
                    // these fragments falls through to the default pop below.
                    if (currentFragment.getClass() == ChartDetailsFragment.class) {
                        ChartDetailsFragment chartDetails = (ChartDetailsFragment) currentFragment;
                        chartDetails.navigateBack();
                        return;
                    } else if (currentFragment.getClass() == ComparisonGraphFragment.class) {
                        ComparisonGraphFragment comparisonGraph = (ComparisonGraphFragment) currentFragment;
                        comparisonGraph.closeFragment();
                        return;
                    } else if (currentFragment.getClass() == ChartTabFragment .class) {
                        ChartTabFragment chartDetails = (ChartTabFragment) currentFragment;
                        chartDetails.dismissIfReady();
                        return;
                    } else if (currentFragment.getClass() == LearnListFragment.class) {
                        // The learn list pops normally but, unlike the fallback below, does not
                        // show the loading overlay.
                        super.onBackPressed();
                        return;
                    }
                }
                // Perform the default back navigation behavior
                super.onBackPressed();
                // After a generic pop the loading overlay is made visible again. It stays up until
                // something calls hideLoadingLayout.
                RelativeLayout loadingLayout = findViewById(R.id.loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }
    /**
     * Order matters here. Settings are loaded before anything reads persistence, and the content
     * view is set before routeOnStart or initViews look up views. Routing only starts when
     * services are available and no permission request is pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Astrolabe.ActivityInitializer.initialize(this);
        super.onCreate(savedInstanceState);

        sharedData = SharedData.getInstance();
        context = this;

        // Load persisted settings and preferences
        sharedData.refreshPersistence();

        setContentView(R.layout.activity_main);

        AppUtils.setApiKeys();

        // Retrieve device model and OS level
        sharedData.deviceModel = Build.MODEL;
        // Device model and API level are stored in SharedData so other code can read them without
        // a Context.
        sharedData.deviceOSLevel = Build.VERSION.SDK_INT;
        // Retrieve application package name
        sharedData.applicationName = getApplicationContext().getPackageName();
        // Attempt to retrieve and log the application version
        try {
            // If package info cannot be read, the error is logged and startup continues with
            // versionString and userToken left unchanged.
            PackageManager manager = context.getPackageManager();
            // Get PackageInfo for this app
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            sharedData.versionString = info.versionName;
            // The build number is wrapped with spaces and a label, e.g. version code 412 gives "
            // (Build:412) ".
            sharedData.userToken = " (Build:" + info.getLongVersionCode() + ") ";
        } catch (Exception nameNotFoundException) {
            AppUtils.logError(this, "MainActivity", "Error reading VersionName", AppUtils.stackTraceToString(nameNotFoundException), null);
        }
        // Populate localized string lists
        String [] signNames= context.getResources().getStringArray(R.array.zodiacs_list);
        String [] planetNames= context.getResources().getStringArray(R.array.planets_list);
        String [] aspectNames= context.getResources().getStringArray(R.array.aspects_list);
        String [] houseSystems= context.getResources().getStringArray(R.array.house_calcs_list);
        String [] chartCategoryNames= context.getResources().getStringArray(R.array.astrology_charts_array);
        // Index to match constants and localized names
        for (int i=0; i< signNames.length; i++) {
            // Each localized resource array is paired by index with the matching AstroConstants
            // array. Both must list entries in the same order, and each constant array needs at
            // least as many entries as its resource array, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            sharedData.keyToLocalizeAstroSigns.put(AstroConstants.zodiacSigns[i],signNames[i]);
        }
        for (int i=0; i< planetNames.length; i++) {
            sharedData.keyToLocalizedPlanetNames.put(AstroConstants.planetNames[i],planetNames[i]);
        }
        for (int i=0; i< aspectNames.length; i++) {
            sharedData.keyToLocalizedAspects.put(AstroConstants.aspectNames[i],aspectNames[i]);
        }
        for (int i=0; i< houseSystems.length; i++) {
            // House systems and chart categories are also mapped in reverse, so a name chosen from
            // a localized list can be turned back into its key.
            sharedData.keyToLocalizedHouseCalc.put(AstroConstants.houseSystems[i],houseSystems[i]);
            sharedData.localizedToKeyHouseCalc.put(houseSystems[i],AstroConstants.houseSystems[i]);
        }
        for (int i=0; i< chartCategoryNames.length; i++) {
            sharedData.keyToLocalizedChartCategories.put(AstroConstants.categoryNames[i],chartCategoryNames[i]);
            sharedData.localizedToKeyChartCategories.put(chartCategoryNames[i],AstroConstants.categoryNames[i]);
        }

        //check that the required services are available
        if (checkPlayServices()) {
            // Reached only when services are available. Otherwise billing, event logging and
            // routing are never set up, and checkPlayServices has already shown a dialog or
            // finished the activity.
            sharedData.chartRestoreState = BillingManager.getInstance(this);
            EventLogger.initialize(getApplication());
            SdkConfig.setDebugEnabled(false);
            SdkConfig.addLogCategory(LogCategory.APP_EVENTS);

            permissionRequested = false;
            // From API 33 image access is requested as READ_MEDIA_IMAGES; older levels ask for
            // READ_EXTERNAL_STORAGE instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // checkSelfPermission returns 0 for granted and -1 for denied, so the sum equals
                // PERMISSION_GRANTED only when both are granted. For example, location granted and
                // images denied gives 0 + -1 = -1, which requests both again.
                int permissionStatus = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) +
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES));
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_MEDIA_IMAGES,},
                            permissionRequestCode);
                }
            } else {
                int permissionStatus = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) +
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE));
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,},
                            permissionRequestCode);
                }
            }
            // When a request is pending, routing waits for onRequestPermissionsResult, which calls
            // routeOnStart itself.
            if (!permissionRequested) {
                routeOnStart();
            }
        }
    }
    /**
     * Chooses the start path. It can run more than once: from onCreate, after a permission result,
     * and after onboarding reports back through onResult.
     */
    private void routeOnStart() {
        // chartManager must be set here, before initViews runs, because dimMeTab reads the default
        // chart from it.
        this.chartManager = ChartsDBHelper.getInstance(context);
        ChartStructure defaultNatal = this.chartManager.getDefaultNatalChart();
        if (defaultNatal!=null){
            // sharedData.timeZone holds the chartId of the default natal chart. onMeClick compares
            // against it to decide between restoring and starting the natal fragment.
            sharedData.timeZone = defaultNatal.chartId;
        }

        // The API base URL comes from saved settings, which is why it can only be set after
        // refreshPersistence in onCreate.
        AppUtils.setApiTargetUrl(sharedData.persistence.apiBaseUrl);

        // A set freshInstall3 flag is overridden when any sign of earlier use exists: positive
        // nagPoints, a session, a customer or user name, or at least one stored chart. Such users
        // skip onboarding and land on the Current tab.
        if (sharedData.persistence.freshInstall3 &&
                ((sharedData.persistence.nagPoints>0)||
                (sharedData.persistence.sessionId != null) ||
                (sharedData.persistence.customerId != null)||
                (sharedData.persistence.userName != null)||
                (this.chartManager.numberOfCharts()>0))) {
            pendingCurrentOpen=true;
            sharedData.persistence.currentNeedsUpdating = true;
            initViews();
        } else if (sharedData.persistence.sessionId == null) {

            // Onboarding needs a connection. Offline, the no-network dialog is shown instead, and
            // both of its buttons end the process.
            if (AppUtils.isNetworkConnected(this)) {
                // Clearing freshInstall3 here means later passes through routeOnStart cannot take
                // the first branch.
                sharedData.persistence.freshInstall3 = false;
                Fragment onboardingFragment = new OnBoardingFragment();
                Bundle args = new Bundle();
                args.putString("callerId", "mainActivity");
                onboardingFragment.setArguments(args);
                //start onboarding from main view
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The tag OnBoardingNewUserTutorial is the name onResult uses to find and remove
                // this fragment when onboarding reports back.
                ft.replace(R.id.MainLayout, onboardingFragment, "OnBoardingNewUserTutorial");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            } else {
                showOnboardingNoNetwork();
            }
        } else {
            initViews();
        }
    }

    /**
     * Binds the bottom bar, chooses the starting tab and starts the repeating sync and refresh
     * handlers. It runs only after routeOnStart has set chartManager.
     */
    private void initViews() {
        LinearLayout bottomBar = findViewById(R.id.bottomTabNavBar);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.VISIBLE);

        //top icons
        currentIcon = bottomBar.findViewById(R.id.currentTabIcon);
        currentLabel = bottomBar.findViewById(R.id.currentTabTitle);

        meIcon = bottomBar.findViewById(R.id.meTabIcon);
        // meLabel is looked up on the whole activity rather than on the bar. setChartName and
        // dimMeTab later write the chart name into it.
        meLabel = findViewById(R.id.meTabTitle);

        chartsIcon = bottomBar.findViewById(R.id.chartsTabIcon);
        chartsLabel = bottomBar.findViewById(R.id.chartsTabTitle);

        learnIcon = bottomBar.findViewById(R.id.learnTabIcon);
        learnLabel = bottomBar.findViewById(R.id.learnTabTitle);

        settingsIcon = bottomBar.findViewById(R.id.settingsTabIcon);
        settingsLabel = bottomBar.findViewById(R.id.settingsTabTitle);

        // Menu layouts
        currentLayout = bottomBar.findViewById(R.id.currentTabButton);
        meLayout = bottomBar.findViewById(R.id.meTabButton);
        chartsLayout = bottomBar.findViewById(R.id.chartsTabButton);
        learnLayout = bottomBar.findViewById(R.id.learnTabButton);
        settingsLayout = bottomBar.findViewById(R.id.settingsTabButton);

        // Dimming every tab also installs each tab's click listener. This must come before any
        // performClick below, or those clicks would find no listener and do nothing.
        initTabStyles();
        // A theme change recorded by applyThemeMode is handled once here. During a fresh install
        // the activity restarts with a fade; otherwise the Settings tab is opened.
        if (sharedData.persistence.nightModeChanged) {
            sharedData.persistence.nightModeChanged = false;
            // Handle night mode change by restarting the activity cleanly
            if (sharedData.persistence.freshInstall3) {
                finish();
                startActivity(new Intent(MainActivity.this, MainActivity.class));
                MainActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                settingsLayout.performClick();
            }
        } else if (!sharedData.persistence.freshInstall3 && !sharedData.initialized) {
            // When freshInstall3 is off and sharedData.initialized is false, the Current tab opens
            // without the usage updates of the last branch.
            currentLayout.performClick();
        } else {
            // Remaining cases: the install is marked no longer fresh and saved at once, usage
            // counts are added, and the tab chosen depends on whether a default natal chart
            // exists.
            sharedData.persistence.freshInstall3 = false;
            sharedData.persistence.saveSettings();
            if (sharedData.persistence.hasActiveCloudSubscription){
                AppUtils.addUsageCount(25);
            }
            if (chartManager.getDefaultNatalChart() != null) {
                AppUtils.addUsageCount(30);
                // pendingCurrentOpen, set by routeOnStart, takes priority over the Me tab. It is
                // cleared so it applies only once.
                if (pendingCurrentOpen) {
                    pendingCurrentOpen = false;
                    currentLayout.performClick();
                } else {
                    meLayout.performClick();
                }
            } else {
                currentLayout.performClick();
            }
        }
        // Initialize chart sync scheduling
        scheduleChartSync();
        // scheduleChartSync waits five minutes before its first check, so this immediate check
        // covers a sync that is already due at startup.
        syncNowIfNeeded();
        // Every 300000 ms (5 minutes) the runnable reposts itself. Subscription status and
        // purchases are refreshed only for logged-in users, but the loop keeps running either way
        // until onDestroy clears the handler.
        refreshHandler = new Handler() ;
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh the charts
                if (sharedData.persistence.hasLoggedInForReal) {
                    // Subscription status is updated here in every case, and again inside
                    // refreshChartData when the device is online and the billing state is ready.
                    sharedData.chartRestoreState.updateGoogleSubscriptionStatus();
                    refreshChartData();
                }

                // Schedule the next refresh
                refreshHandler.postDelayed(this, 300000);
            }
        }, 300000); // 5 minutes in milliseconds.
    }
    /**
     * Settings are saved whenever the activity leaves the foreground. In-memory changes made
     * through sharedData.persistence, such as hasReviewed, reach storage here at the latest.
     */
    @Override
    public void onPause() {
        super.onPause();
        sharedData.persistence.saveSettings();
    }

    /**
     * Both repeating runnables refer to this activity. Removing all their callbacks stops further
     * sync and refresh runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove any pending callbacks from both handlers
        if (syncHandler != null) {
            syncHandler.removeCallbacksAndMessages(null);
        }

        if (refreshHandler!= null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reapplies the saved day/night preference when it differs from the expected value for the
     * current system state, and sets status-bar flags. Exceptions are logged instead of thrown.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Retrieve the current system configuration
            Configuration config = getResources().getConfiguration();

            // Get the current night mode from the configuration
            int currentNightMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // UI_MODE_NIGHT_MASK isolates the night bits of uiMode, leaving NO, YES or UNDEFINED.
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // The system is in light mode
                    if (sharedData.persistence.dayNightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                        // Example: the system is light and the saved preference is MODE_NIGHT_YES.
                        // That is not MODE_NIGHT_NO, so the saved value is applied.
                        AppCompatDelegate.setDefaultNightMode(sharedData.persistence.dayNightMode);
                    }
                    // The light-status-bar flag gives dark status icons on the light background.
                    // Both modes let the layout draw behind the status bar.
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    );
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // The system is in night mode
                    if (sharedData.persistence.dayNightMode != AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(sharedData.persistence.dayNightMode);
                    }
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    );
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // The system will use the application's default theme
                    if (sharedData.persistence.dayNightMode != AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                        AppCompatDelegate.setDefaultNightMode(sharedData.persistence.dayNightMode);
                    }
                    break;
            }
        } catch (Exception ex) {
            AppUtils.logError(this, "MainActivity", "onResume", AppUtils.stackTraceToString(ex), null);
        }
    }
    /**
     * useGPS follows only the first result, the location permission, and only when exactly two
     * results arrive for this request code. A cancelled request arrives with empty arrays and
     * turns GPS off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // We use GPS if allowed
        if(requestCode == permissionRequestCode && permissions.length==2 && grantResults.length == 2) {
            sharedData.persistence.useGPS = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        else{
            sharedData.persistence.useGPS = false;
        }
        permissionRequested=false;
        // Routing resumes only for this activity's own request code; other codes just update
        // useGPS.
        if(requestCode == permissionRequestCode) {
            routeOnStart();
        }
    }

    @Override
    protected void onNightModeChanged(int mode) {
        super.onNightModeChanged(mode);
    }
    /**
     * Any call to recreate finishes this instance and starts a new one with a fade instead of
     * recreating in place. The new instance runs onCreate from scratch and reads nightModeChanged
     * in initViews.
     */
    @Override
    public void recreate() {
        finish();
        startActivity(new Intent(MainActivity.this, MainActivity.class));
        MainActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    /**
     * Does nothing when the mode is unchanged. Otherwise it raises nightModeChanged and saves the
     * new mode before switching, so the next initViews knows to restart or to reopen Settings.
     */
    protected void applyThemeMode(int mode) {

        if (sharedData.persistence.dayNightMode != mode) {
            sharedData.persistence.nightModeChanged = true;

            // Execute the code block associated with the selected mode
            sharedData.persistence.dayNightMode = mode;
            sharedData.persistence.saveSettings();
            AppCompatDelegate.setDefaultNightMode(mode);

        }

    }

    //reusable function for opening the maintab via callback or other methods.
    public void openCurrentChart() {
        if (currentLayout != null) {
            currentLayout.performClick();
        }
    }

    /**
     * MainLayout is also the container that back handling inspects for the current fragment, so
     * this background shows behind every fragment placed there.
     */
    public void setBackgroundImage(Drawable newBackground) {
        RelativeLayout backgroundLayout = findViewById(R.id.MainLayout);
        backgroundLayout.setBackground(newBackground);
    }
    /**
     * Billing work runs only when online and once the billing state reports ready. Subscription
     * details are queried only when subscriptions are supported.
     */
    public void refreshChartData() {
        if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.chartRestoreState.isReady()) {
                sharedData.chartRestoreState.updateGoogleSubscriptionStatus();
                sharedData.chartRestoreState.consumeUnconsumedChartPurchases();
                sharedData.chartRestoreState.acknowledgeUnacknowledgedSubscriptions();
                if (sharedData.subscriptionsSupported) {
                    sharedData.chartRestoreState.querySubscriptionDetails();
                }
            }
        }
    }
    public void openMeTab() {
        if (meLayout != null) {
            meLayout.performClick();
        }
    }

    /**
     * The text set here lasts until the next dimMeTab, which resets the label from the default
     * chart.
     */
    public void setChartName(String chartName) {
        if (meLabel != null) {
            meLabel.setText(chartName);
        }
    }

    public void showLoadingLayout() {
        if (this.loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }
    public void hideLoadingLayout() {
        if (this.loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fragments report by name in result, with a status or caller string in data. Most cases only
     * move the tab highlight. data must be non-null for every case that calls toString on it, or a
     * NullPointerException is thrown.
     */
    @Override
    public void onResult(String result, Object data) {
        switch (result) {
            case "Charts":
                if (data.toString().equals("Launching")) {
                    selectChartsTab();
                }
                break;
            case "Current":
                if (data.toString().equals("Launching")) {
                    selectCurrentTab();
                }
                break;
            case "Me":
                if (data.toString().equals("Launching")) {
                    selectMeTab();
                }
                break;
            case "Learn":
                if (data.toString().equals("Launching")) {
                    selectLearnTab();
                }
                break;
            case "Settings":
                if (data.toString().equals("Launching")) {
                    selectSettingsTab();
                }
                break;
            // Detail screens belong to no tab, so all tabs are dimmed.
            case "rulers":
            case "HoroscopeChart":
            case "HoroscopeInterps":
            case "SabianSymbols":
            case "Comparison":
            case "chartDetailsDisplay":
                dimAllTabs();
                break;
            case "GenericAspectInterp":
            case "GenericPlanetInterp":
                // Interpretation screens keep the highlight of the tab named in data (Current or
                // Me); any other caller dims all tabs.
                if (data.toString().equals("Current")) {
                    selectCurrentTab();
                } else if (data.toString().equals("Me")) {
                    selectMeTab();
                } else {
                    dimAllTabs();
                }
                break;
            case "subLearn":
            case "learnDef":
                if (data.toString().equals("Launching")) {
                    dimAllTabs();
                }
                break;
            // Any caller other than Settings or Me falls back to the Charts tab.
            case "locationChooser":
                if (data.toString().equals("Settings")) {
                    selectSettingsTab();
                } else if (data.toString().equals("Me")) {
                    selectMeTab();
                } else {
                    selectChartsTab();
                }
                break;
            // Both loadedFromCharts and Charts highlight Charts. Any value other than those or Me
            // leaves the highlight unchanged.
            case "EditChart":
                if (data.toString().equals("loadedFromCharts")) {
                    selectChartsTab();
                } else if (data.toString().equals("Charts")) {
                    selectChartsTab();
                } else if (data.toString().equals("Me")) {
                    selectMeTab();
                }
                break;
            // A Charts caller dims every tab. Any value other than Charts or Current selects Me.
            case "individualChart":
                if (data.toString().equals("Charts")) {
                    dimAllTabs();
                } else if (data.toString().equals("Current")) {
                    selectCurrentTab();
                } else {
                    selectMeTab();
                }
                break;
            // Onboarding has finished. Its fragment is removed and the back stack popped, with
            // failures ignored so that routing still proceeds.
            case "OnBoardingNewUserTutorial":
                FragmentManager temp = getSupportFragmentManager();
                FragmentTransaction ft = temp.beginTransaction();
                Fragment fragment = temp.findFragmentByTag("OnBoardingNewUserTutorial");
                if (fragment != null) {
                    try {
                        ft.remove(fragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                        temp.popBackStack();
                    } catch (Exception ignored) {
                    }
                }
                // Set the last sync time to now, preventing a sync on startup
                sharedData.persistence.chartsLastSynch = System.currentTimeMillis();
                // Stamping chartsLastSynch with the current time just before this call makes
                // isSyncDue false during this routing pass, so initViews does not start a sync
                // right after onboarding.
                routeOnStart();
                // The unsupported-subscriptions toast is shown only to users who have really
                // logged in.
                if (sharedData.persistence.hasLoggedInForReal) {
                    if (!sharedData.subscriptionsSupported) {
                        AppUtils.showToast(context.getResources().getString(R.string.automatic_subscriptions_not_supported));
                    }
                }
                break;
            // Unknown names are logged together with the result and data text, not thrown.
            default:
                AppUtils.logError(this, "MainActivity", "Fragment callback error", "fragment: " + result + " data: " + data, null);
        }
    }

    // Handles the result of a chart list sync
    private boolean handleSyncResponse(Message msg) {
        // Returns true on every path, so the Handler treats each message as handled. The bundle
        // must carry httpRequest 45, the id the sync task is started with, and a true
        // httpResponse. A missing key reads as 0 or false and is logged as a bad response.
        boolean cachedSync = false;
        try {
            int httpRequest = msg.getData().getInt("httpRequest");
            boolean httpResponse = msg.getData().getBoolean("httpResponse");
            boolean chartsChanged = msg.getData().getBoolean("hasChanged");
            // The changed flag is copied out of the first try block so the second block can still
            // use it after validation.
            cachedSync = chartsChanged;
            if (httpRequest != 45 || !httpResponse) {
                AppUtils.logError(context, "MainActivity", "syncReturnHandler received bad response", "Request:" + httpRequest +
                        " Response:" + httpResponse, null);
                return true;
            }

        } catch (Exception ex) {
            AppUtils.logError(context, "MainActivity", "syncReturnHandler", "Exception:" + AppUtils.stackTraceToString(ex), null);
            return true;
        }
        try {
            //don't want error here to cause error
            if (cachedSync) {
                // Only a sync that reports changes sets chartsDirty; an unchanged sync leaves the
                // flag as it was.
                sharedData.chartsDirty = true;
            }

            // The default chart may have changed during sync, so its first name is written into
            // the Me label. context is this activity, so the cast succeeds. Errors here are
            // ignored.
            ChartsDBHelper chartManager = ChartsDBHelper.getInstance(context);
            ChartStructure defaultNatal = chartManager.getDefaultNatalChart();
            if (defaultNatal != null) {
                MainActivity mainActivity = ((MainActivity) context);
                mainActivity.setChartName(defaultNatal.firstName);
            }

        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * A result of 0 means services are available. A resolvable problem shows the dialog from
     * createErrorDialog with request code 9000; any other problem finishes the activity. Both
     * failure paths return false, so onCreate skips the rest of its setup.
     */
    private boolean checkPlayServices() {
        ServicesAvailability availability = ServicesAvailability.getInstance();
        int result = availability.checkAvailability(this);
        if (result != 0) {
            if(availability.isResolvable(result)) {
                Dialog errorDialog = availability.createErrorDialog(this, result, 9000);
                Objects.requireNonNull(errorDialog).show();
            }
            else{
                finish();
            }
            return false;
        }
        return true;
    }

    //saves pending changes of the settings fragment when it is on top of the back stack
    private void saveUnsavedSettings(){
        // Only the top back-stack entry is checked. If it is named Settings, the fragment tagged
        // Settings is asked to save its changes before a tab switch replaces it. Errors are logged
        // and the switch goes on.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int entrycount = fragmentManager.getBackStackEntryCount();
            if (entrycount > 0) {
                FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(entrycount - 1);
                String str = backEntry.getName();
                if (str != null) {
                    if(str.equals("Settings")){
                        //get local settings to save
                        Fragment dataQueried = fragmentManager.findFragmentByTag("Settings");
                        if (dataQueried!=null) {
                            ((SettingsFragment) dataQueried).saveSettingsIfChanged();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(this, "MainActivity", "unsavedSettingsChanges exception", AppUtils.stackTraceToString(ex), null);
        }


    }

    //creating a reusable method for opeing support page.
    private void openSupportPage() {
        // Offline, a toast is shown instead of launching the browser intent.
        if (AppUtils.isNetworkConnected(context)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://help.app-vendor.example/support/solutions/66000228757"));
            startActivity(browserIntent);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.no_network_connection));
        }
    }
    //reusable method to open play store
    private void openPlayStore() {
        // The market URI opens the store listing for this package. If no app can handle it, the
        // ActivityNotFoundException leads to a toast.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(context.getResources().getString(R.string.unable_to_open_play_store));
        }
    }

    /**
     * The prompt is allowed only when the user has not reviewed, is logged in, is online and
     * nagPoints has reached 180. For example, 179 returns false and 180 returns true.
     */
    private boolean shouldPromptEnjoying() {
        //we ask if the user likes the app
        if (sharedData.persistence.hasReviewed) {
            return false;
        } else if (!sharedData.persistence.hasLoggedInForReal) {
            return false;
        } else if (!AppUtils.isNetworkConnected(context)) {
            return false;
        } else if (sharedData.persistence.nagPoints < 180) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * When due, this stamps chartsLastSynch with the current time. A second call right after
     * therefore returns false, and the caller is responsible for running the sync.
     */
    private boolean isSyncDue() {
        // don't sync unless logged in
        if (!sharedData.persistence.hasLoggedInForReal) {
            return false;
        }
        long lastSync = sharedData.persistence.chartsLastSynch;
        long now = System.currentTimeMillis();
        // The L suffix keeps the product in long arithmetic. Example: syncRefreshMinutes 30 needs
        // 30 × 60000 = 1,800,000 ms since the last sync, so after 20 minutes (1,200,000 ms) the
        // method returns false.
        if ((now - lastSync) >= (sharedData.persistence.syncRefreshMinutes*60000L)){
            sharedData.persistence.chartsLastSynch = now;
            return true;
        }
        return false;
    }
    /**
     * Calling this again cancels whatever was queued before rescheduling, so one handler carries a
     * single sync loop. A syncRefreshMinutes of 0 leaves nothing scheduled.
     */
    public void scheduleChartSync() {
        int refreshInterval = 300000; //5 minutes in milliseconds

        if (syncHandler == null) {
            syncHandler = new Handler();
        } else {
            //cancel any existing scheduled executions
            syncHandler.removeCallbacksAndMessages(null);
        }

        if (sharedData.persistence.syncRefreshMinutes == 0) {
            return; //don't run if sync time is none
        }

        //schedule the first sync event
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While online, a sync starts only when none is pending and isSyncDue agrees. It
                // uses request id 45 so handleSyncResponse accepts the reply. Exceptions are
                // logged and the loop keeps going.
                long nextRefresh = refreshInterval;
                    if (AppUtils.isNetworkConnected(MainActivity.this)) {
                        if (!sharedData.syncPending) {
                            try {
                                if (isSyncDue()) {
                                    new ChartListSyncTask(context, 45, syncReturnHandler)
                                            .execute();
                                }
                            } catch (Exception ex) {
                                AppUtils.logError(context, "MainActivity", "ChartSync handler Exception", AppUtils.stackTraceToString(ex), null);
                            }
                        }
                    } else {
                        // Resetting to 0 makes now - 0 exceed any interval, so the first check
                        // after reconnecting starts a sync.
                        sharedData.persistence.chartsLastSynch = 0;//if we lost connection try not to miss a sync
                        nextRefresh = 2 * refreshInterval;//wait 10 minutes before we check again
                    }
                    // Reschedule the handler for the next refresh
                    syncHandler.postDelayed(this, nextRefresh);
            }
        }, refreshInterval);
    }

    //reusable method to sync now if needed
    private void syncNowIfNeeded() {
        // A single immediate check. It shares isSyncDue's timestamp with the repeating loop, so
        // the loop will not repeat a sync this started until the interval has passed again.
        if (AppUtils.isNetworkConnected(this)) {
            try {
                if (isSyncDue()) {
                    new ChartListSyncTask(this, 45, syncReturnHandler).execute();
                }
            } catch (Exception ex) {
                AppUtils.logError(context, "MainActivity", "syncNowIfNeeded Exception", AppUtils.stackTraceToString(ex), null);
            }
        }
    }

    //reusable method to set tab display
    private void initTabStyles() {
        // Every tab starts dimmed with its listener attached. A tab is highlighted only by a
        // select method.
        dimCurrentTab();
        dimMeTab();
        dimChartsTab();
        dimLearnTab();
        dimSettingsTab();
    }

    //Select tabs methods
    private void selectCurrentTab() {
        // Selecting dims the other four, which also reattaches their listeners, then raises this
        // tab to full opacity. The selected tab keeps the listener it already had.
        dimMeTab();
        dimChartsTab();
        dimLearnTab();
        dimSettingsTab();
        if (currentIcon != null) {
            currentIcon.setAlpha(1f);
        }
        if (currentLabel != null) {
            currentLabel.setAlpha(1f);
        }
    }
    private void selectMeTab() {
        dimCurrentTab();
        dimChartsTab();
        dimLearnTab();
        dimSettingsTab();
        if (meIcon != null) {
            meIcon.setAlpha(1f);
        }
        if (meLabel != null) {
            meLabel.setAlpha(1f);
        }
    }
    private void selectChartsTab() {
        dimCurrentTab();
        dimMeTab();
        dimLearnTab();
        dimSettingsTab();
        if (chartsIcon != null) {
            chartsIcon.setAlpha(1f);
        }
        if (chartsLabel != null) {
            chartsLabel.setAlpha(1f);
        }
    }
    private void selectLearnTab() {
        dimCurrentTab();
        dimMeTab();
        dimChartsTab();
        dimSettingsTab();
        if (learnIcon != null) {
            learnIcon.setAlpha(1f);
        }
        if (learnLabel != null) {
            learnLabel.setAlpha(1f);
        }
    }
    private void selectSettingsTab() {
        dimCurrentTab();
        dimMeTab();
        dimChartsTab();
        dimLearnTab();
        if (settingsIcon != null) {
            settingsIcon.setAlpha(1f);
        }
        if (settingsLabel != null) {
            settingsLabel.setAlpha(1f);
        }
    }

    //dim tabs methods
    private void dimAllTabs(){
        dimCurrentTab();
        dimMeTab();
        dimLearnTab();
        dimSettingsTab();
        dimChartsTab();
    }
    private void dimChartsTab() {
        // Dimming sets half opacity on icon and label and reattaches the click listener. The null
        // check on the icon covers all three views because initViews sets them together.
        if (chartsIcon != null) {
            chartsIcon.setAlpha(0.5f);
            chartsLabel.setAlpha(0.5f);
            chartsLayout.setOnClickListener(this::onChartsClick);
        }
    }
    private void dimCurrentTab() {
        if (currentIcon != null) {
            currentIcon.setAlpha(0.5f);
            currentLabel.setAlpha(0.5f);
            currentLayout.setOnClickListener(this::onCurrentClick);
        }
    }
    private void dimLearnTab() {
        if (learnIcon != null) {
            learnIcon.setAlpha(0.5f);
            learnLabel.setAlpha(0.5f);
            learnLayout.setOnClickListener(this::onLearnClick);
        }
    }
    private void dimMeTab() {
        // Dimming Me also resets its label to the default chart's first name, or to the me_name
        // string when there is none, overwriting text set by setChartName. It reads chartManager,
        // so routeOnStart must have run.
        if (meIcon != null) {
            meIcon.setAlpha(0.5f);
            meLabel.setAlpha(0.5f);
            //default the label text to name if set
            ChartStructure defaultNatal = chartManager.getDefaultNatalChart();
            if (defaultNatal != null) {
                meLabel.setText(defaultNatal.firstName);
            } else {
                meLabel.setText(getString(R.string.me_name));
            }

            meLayout.setOnClickListener(this::onMeClick);
        }
    }
    private void dimSettingsTab() {
        if (settingsIcon!=null) {
            settingsIcon.setAlpha(0.5f);
            settingsLabel.setAlpha(0.5f);
            settingsLayout.setOnClickListener(this::onSettingsClick);
        }
    }


    //----------------------------   callbacks   ---------------------------- //
    private void onChartsClick(View v) {
        // Pending settings are saved first, then a new Charts fragment is handed to
        // AppUtils.restoreFragment under the name Charts.
        saveUnsavedSettings(); // Save any unsaved data
            ChartsFragment mainCharts = ChartsFragment.newInstance();
            AppUtils.restoreFragment(context, "Charts", mainCharts);
    }

    private void onCurrentClick(View v) {
        saveUnsavedSettings(); // Ensure unsaved data is saved
        // Offline, the Current view opens only when a cached current chart with JSON exists;
        // online it always opens. A review prompt may follow in either case.
        ChartStructure currentChart = chartManager.getCurrentChart();
        if (!AppUtils.isNetworkConnected(context)) {
            if (currentChart == null) {
                AppUtils.showToast(context.getResources().getString(R.string.no_chart_to_load));
            } else if (currentChart.json == null) {
                AppUtils.showToast(context.getResources().getString(R.string.no_chart_to_load));
            } else {
                CurrentFragment currentFragment = CurrentFragment.newInstance();
                AppUtils.restoreFragment(context, "Current", currentFragment);
                if (shouldPromptEnjoying()) {
                    showNagDialog();
                }
            }
        } else {
            CurrentFragment currentFragment = CurrentFragment.newInstance();
            AppUtils.restoreFragment(context, "Current", currentFragment);
            if (shouldPromptEnjoying()) {
                showNagDialog();
            }
        }
    }

    private void onLearnClick(View v) {
        saveUnsavedSettings();// Ensure unsaved data is saved
        //open learn main
        LearnFragment learnFragment = LearnFragment.newInstance();
        AppUtils.restoreFragment(context, "Learn", learnFragment);
    }

    private void onMeClick(View v) {
        saveUnsavedSettings();// Ensure unsaved data is saved
        //get default chart from manager
        ChartStructure defaultNatal = chartManager.getDefaultNatalChart();
        // With no default chart, the intro fragment needs a connection, otherwise a toast is
        // shown. With a default chart whose JSON is null or the literal string "null", the Current
        // tab is opened instead.
        if (defaultNatal == null) {
            //defaulting to me when no chart loaded
            if (AppUtils.isNetworkConnected(context)) {
                MeProfileIntroFragment meIntro = MeProfileIntroFragment.newInstance();
                AppUtils.restoreFragment(context, "Me", meIntro);
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.no_chart_to_load));
            }
        } else {
            if (defaultNatal.json != null && !defaultNatal.json.equals("null")) {
                Fragment natalFragment = NatalProfileFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("callerId", "Me");
                args.putString("chartId", defaultNatal.chartId);
                natalFragment.setArguments(args);

                // sharedData.timeZone remembers the chartId last shown here. A match restores the
                // natal fragment; a different or null value records the new id and starts a fresh
                // one.
                String timeZonePref = sharedData.timeZone;
                if (timeZonePref != null) {
                    if (timeZonePref.equals(defaultNatal.chartId)) {
                        AppUtils.restoreFragment(context, "loadedFromMe", natalFragment);
                    } else {
                        sharedData.timeZone = defaultNatal.chartId;
                        AppUtils.startFragment(context, "loadedFromMe", natalFragment);
                    }
                } else {
                    sharedData.timeZone = defaultNatal.chartId;
                    AppUtils.startFragment(context, "loadedFromMe", natalFragment);
                }
                if (shouldPromptEnjoying()) {
                    showNagDialog();
                }
            } else {
                currentLayout.performClick();
            }
        }
    }
    /**
     * The settings fragment receives the default values as a JSON string argument under
     * DefaultSettings.
     */
    private void onSettingsClick(View v) {
        Fragment settingsFragment = SettingsFragment.newInstance();
        Bundle args = new Bundle();
        JSONObject defaults = AppUtils.buildDefaultSettingsJson();
        args.putString("DefaultSettings", defaults.toString());
        settingsFragment.setArguments(args);
        AppUtils.restoreFragment(context, "Settings", settingsFragment);
    }

    //----------------------------   Dialogs   ---------------------------- //
    private void showNagDialog() {
        //Show the dialog
        try {
            // Any MessageDialog already shown under the shared tag is dismissed first, so only one
            // prompt is on screen. The button listeners are attached after show.
            FragmentManager parentFragmentManager = getSupportFragmentManager();
            MessageDialog dialog = (MessageDialog) parentFragmentManager.findFragmentByTag(MessageDialog.TAG);
            if (dialog != null) {
                //if it exists, dismiss it
                dialog.dismiss();
            }

            dialog = MessageDialog.newInstanceWithColors(
                    context.getResources().getString(R.string.enjoying),
                    context.getResources().getString(R.string.enjoying_yes),
                    context.getResources().getString(R.string.enjoying_yes_button),
                    context.getResources().getString(R.string.not_now),
                    R.color.colorPrimary,
                    R.color.colorPrimary);

            dialog.show(getSupportFragmentManager(), MessageDialog.TAG);
            final MessageDialog finalDialog = dialog;
            // The negative button leads to the review-request dialog and the positive button to
            // the feedback dialog.
            dialog.setNegativeListener(v -> onEnjoyingYes(finalDialog, v));
            dialog.setPositiveListener(v -> onEnjoyingNo(finalDialog, v));
        } catch (Exception ex) {
            AppUtils.logError(context, "MainActivity", "startNag", "Exception building Alert:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    private void showEnjoyingDialog() {
        //Show the dialog
        try {
            FragmentManager parentFragmentManager = getSupportFragmentManager();
            MessageDialog dialog = (MessageDialog) parentFragmentManager.findFragmentByTag(MessageDialog.TAG);
            if (dialog != null) {
                //if it exists, dismiss it
                dialog.dismiss();
            }

            dialog = MessageDialog.newInstanceWithColors(
                    context.getResources().getString(R.string.enjoying_dialog_title),
                    context.getResources().getString(R.string.give_review_no_star),
                    context.getResources().getString(R.string.give_review_okay_button),
                    context.getResources().getString(R.string.no_not_now),
                    R.color.colorPrimary,
                    R.color.colorPrimary);

            dialog.show(getSupportFragmentManager(), MessageDialog.TAG);
            final MessageDialog finalDialog = dialog;
            // Negative marks the user as reviewed, zeroes nagPoints and opens the store listing.
            // Positive lowers the usage count by 360 and leaves hasReviewed unset.
            dialog.setNegativeListener(v -> onEnjoyingRate(finalDialog, v));
            dialog.setPositiveListener(v -> onEnjoyingDismiss(finalDialog, v));
        } catch (Exception ex) {
            AppUtils.logError(context, "MainActivity", "enjoying()", "Exception building Alert:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    private void showNotEnjoyingDialog() {
        //Show the dialog
        try {
            FragmentManager parentFragmentManager = getSupportFragmentManager();
            MessageDialog dialog = (MessageDialog) parentFragmentManager.findFragmentByTag(MessageDialog.TAG);
            if (dialog != null) {
                //if it exists, dismiss it
                dialog.dismiss();
            }

            dialog = MessageDialog.newInstanceWithColors(
                    context.getResources().getString(R.string.not_enjoying_title),
                    context.getResources().getString(R.string.better_app_is_possible),
                    context.getResources().getString(R.string.open_website),
                    context.getResources().getString(R.string.no_not_now),
                    R.color.colorPrimary,
                    R.color.colorPrimary);

            dialog.show(getSupportFragmentManager(), MessageDialog.TAG);
            final MessageDialog finalDialog = dialog;
            // Negative lowers the usage count by 540 and opens the support page. Positive marks
            // the user as reviewed and resets nagPoints, so shouldPromptEnjoying returns false
            // while hasReviewed stays set.
            dialog.setNegativeListener(v -> onNotEnjoyingRate(finalDialog, v));
            dialog.setPositiveListener(v -> onNotEnjoyingDismiss(finalDialog, v));
        } catch (Exception ex) {
            AppUtils.logError(context, "MainActivity", "notEnjoying()", "Exception building Alert:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    private void showOnboardingNoNetwork() {
        //Show the dialog
        try {
            FragmentManager parentFragmentManager = getSupportFragmentManager();
            MessageDialog dialog = (MessageDialog) parentFragmentManager.findFragmentByTag(MessageDialog.TAG);
            if (dialog != null) {
                //if it exists, dismiss it
                dialog.dismiss();
            }

            // A null message is passed, so the dialog shows only the title text. Both buttons end
            // the app.
            dialog = MessageDialog.newInstanceWithColors(
                    context.getResources().getString(R.string.must_connect_to_setup_device),
                    null,
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.exit_edit),
                    R.color.colorPrimary,
                    R.color.logout_orange);

            dialog.show(getSupportFragmentManager(), MessageDialog.TAG);
            final MessageDialog finalDialog = dialog;
            dialog.setPositiveListener(v -> exitOnNoNetworkAction(finalDialog, v));
            dialog.setNegativeListener(v -> exitOnOnboardingAction(finalDialog, v));
        } catch (Exception ex) {
            AppUtils.logError(context, "MainActivity", "No network, onboarding", "Exception building Alert:" + AppUtils.stackTraceToString(ex), null);
        }
    }
    //----------------------------   Dialogs Callbacks   ---------------------------- //
    private void onEnjoyingYes(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        showEnjoyingDialog();

    }
    private void onEnjoyingNo(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        showNotEnjoyingDialog();
    }

    /**
     * hasReviewed and nagPoints change only in memory here. They reach storage on the next
     * saveSettings, such as the one in onPause.
     */
    private void onEnjoyingRate(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        sharedData.persistence.hasReviewed = true;
        sharedData.persistence.nagPoints = 0;
        openPlayStore();
    }

    private void onEnjoyingDismiss(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        // Declining the review lowers the usage count by 360 without setting hasReviewed.
        AppUtils.addUsageCount(-360);
    }

    private void onNotEnjoyingRate(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        AppUtils.addUsageCount(-540);
        openSupportPage();
    }

    private void onNotEnjoyingDismiss(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        sharedData.persistence.hasReviewed = true;
        sharedData.persistence.nagPoints = 0;
    }

    private void exitOnOnboardingAction(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        // System.exit(0) after finish ends the whole process, so the next launch starts from
        // onCreate with a fresh SharedData instance.
        finish();
        System.exit(0);
    }

    private void exitOnNoNetworkAction(MessageDialog finalDialog, View v) {
        finalDialog.dismiss();
        finish();
        System.exit(0);
    }

}
