/*
 * Shows one natal chart as a profile screen: name, birth date and place, a photo or sign image,
 * Sun, Moon and Ascendant cards, and buttons that lead to details, horoscope, transit,
 * progression, solar return and relationship screens. onCreateView loads the chart by the chartId
 * argument and either binds it at once or sends it through NatalChartTask. It does the latter when
 * the chart is invalidated or its settings changed, and the reply reaches handleNatalResponse
 * through the handler field, which stores the recalculated chart under a new id and rebinds.
 * bindChartViews rereads the chart from ChartsDBHelper and wires the card click handlers, so it is
 * rerun after each change. Popups are opened with request codes 119, 122 and 101, and their
 * results come back through onActivityResult. Purchase, subscription, login and network state come
 * from SharedData and are checked at click time.
 */
package app.aspects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.xw.repo.widget.BounceScrollView;

import app.chart.ChartDetailsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.chart2.NatalChartTask;
import app.chart2.ResultListener;
import app.horoscope.ChartTabFragment;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.model.PlanetValue;
import app.billing.BuyMePopup;
import app.billing.PurchasesPopup;
import app.onboarding.NewUserSignInPopup;
import app.onboarding.UserDataResetter;
import app.ui.ChartEditFragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NatalProfileFragment extends Fragment {
    /**
     * Inflated layout that bindChartViews searches for every card view, so it is assigned first in
     * onCreateView, before any binding can run.
     */
    private View rootView;
    private ChartsDBHelper chartDb;
    private SharedData sharedData;
    /**
     * chartId is the key bindChartViews reloads the chart by, and it is replaced with the new id
     * after a successful recalculation; callerId comes from the arguments and picks Me versus
     * other screen tags throughout.
     */
    private String chartId, callerId;
    /**
     * In-memory copy of the displayed chart, replaced from the database on every bindChartViews
     * call and by the rebuilt chart after a recalculation.
     */
    private ChartStructure chart;
    private Context context;
    /**
     * Parsed from chart.json in bindChartViews. If parsing throws, a field keeps its earlier
     * value, possibly null, which the Sun, Moon and Ascendant click handlers check before opening
     * an interpretation.
     */
    private PlanetValue sunValues;
    private PlanetValue moonValues;
    private PlanetValue ascValues;
    /**
     * Copy of chart handed to NatalChartTask; handleNatalResponse fills it from the server reply
     * and saves it as the replacement chart. It is only assigned on the online recalculation path
     * of onCreateView.
     */
    private ChartStructure editChart;
    /**
     * Host activity, cast in onAttach; onCreateView reports individualChart with the caller id to
     * it when a chart is found.
     */
    private ResultListener listener;
    /**
     * Points at natal_card_photo when the chart has a stored photo and at natal_profile_picture
     * otherwise; loadPhoto and showPhotoFallback draw into whichever view was chosen last.
     */
    private ImageView photoView;
    /**
     * Read from the arguments; onResume uses it to show the chart popup once, clearing it here and
     * in the arguments so a recreated fragment does not show it again.
     */
    private boolean firstView = false;

    private final Handler handler;

    public NatalProfileFragment() {
        // The no-looper Handler constructor binds to the looper of the thread creating the
        // fragment; NatalChartTask receives this handler and every message it sends is processed
        // by handleNatalResponse on that thread.
        handler = new Handler(msg -> NatalProfileFragment.this.handleNatalResponse(msg));
    }

    /**
     * Opens BuyMePopup with the analyze-chart texts when chartRestoreState is ready and does
     * nothing otherwise. Request code 119 routes its result to onActivityResult, which rebinds on
     * RESULT_OK. onResume is the only caller, for a first view of a non-default chart without
     * subscription.
     */
    private void showChartPopup() {
        if (sharedData.chartRestoreState.isReady()) {
            BuyMePopup popup = new BuyMePopup();
            Bundle args = new Bundle();
            args.putString("chartId", chartId);
            args.putString("Title", requireContext().getResources().getString(R.string.analyze_chart));
            args.putString("barText", requireContext().getResources().getString(R.string.popup_another_chart_description));
            popup.setArguments(args);
            popup.setTargetFragment(NatalProfileFragment.this, 119);
            popup.setCancelable(true);
            popup.show(requireActivity().getSupportFragmentManager(), "popup");
        }
    }

    private void setPhotoUri(Uri uri) {
        // Runs on the UI thread, posted from loadPhoto once the file was found.
        photoView.setImageURI(uri);
    }

    /**
     * Runs on the UI thread when the photo file is missing. The photo id is cleared in memory and
     * in the database before the file is deleted, so later binds take the sign-image branch
     * instead of retrying the missing file.
     */
    private void showPhotoFallback(String imagePhotoId) {
        chart.imagePhotoId = null;
        chartDb.saveImageId(chart, null);
        AppUtils.deleteFile(context, imagePhotoId);
        AppUtils.logError(SharedData.getInstance().persistence.context, "NatalProfileDisplay", "Error loading photo",
                "File: " + imagePhotoId, null);
        try {
            // The sign symbol is chosen from birth month and day; any exception from the lookups
            // or the resource call is caught and only logged.
            String zodiacSign = AppUtils.getSignForDegree(chart.birthMonth, chart.birthDay);
            String imageName = AppUtils.getSignSymbolName(zodiacSign);
            int resId = getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            photoView.setImageResource(resId);
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "NatalProfileDisplay", "Error loading default photo placeholder",
                    "File: " + imagePhotoId, null);
        }
    }

    /**
     * Runs on the thread started by loadPhotoAsync, so the file check stays off the UI thread.
     * Photos are stored under the app files directory by id; for example an id p1.jpg resolves to
     * filesDir/p1.jpg. Both outcomes are posted back through runOnUiThread, which needs context to
     * be MainActivity.
     */
    private void loadPhoto(String imagePhotoId) {
        File file = new File(context.getFilesDir().getPath() + "/" + imagePhotoId);
        Uri tempPhotoHolder = null;
        if (file.exists()) {
            tempPhotoHolder = Uri.fromFile(file);
        }
        if (tempPhotoHolder != null) {
            Uri photoUri = tempPhotoHolder;
            ((MainActivity) context).runOnUiThread(() -> NatalProfileFragment.this.setPhotoUri(photoUri));
        } else {
            ((MainActivity) context).runOnUiThread(() -> NatalProfileFragment.this.showPhotoFallback(imagePhotoId));
        }
    }


    /**
     * Processes the NatalChartTask reply. The message bundle carries httpRequest, which must be
     * 10, httpResponse with the JSON text, and TPParams, used only in log messages. The JSON
     * status then selects the path: 0 saves the recalculated chart, 1 and 7 report an error, 8, 9
     * and 12 reset user data, 23 shows a confirm dialog, and any other value falls through to the
     * generic error after the switch. Every path returns true, marking the message handled.
     */
    private boolean handleNatalResponse(Message msg) {
        int responseType = msg.getData().getInt("httpRequest");
        String response = msg.getData().getString("httpResponse");
        String originalTtpParams = msg.getData().getString("TPParams");
        ChartsDBHelper dbAccess = ChartsDBHelper.getInstance(context);
        String natal_json;
        String chartImage;

        // A missing, blank or wrong-type reply is logged and the stored chart is rebound; if it is
        // still invalidated, bindChartViews backs out of the screen.
        if (response == null || response.trim().equals("") || responseType != 10) {
            AppUtils.logError(context, "NatalProfileDisplay", "Unknown Error processing natal response",
                    " for params:" + originalTtpParams + " Response: " + response, null);
            AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
            bindChartViews();
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            int error_code = jsonObject.getInt("status");
            switch (error_code) {
                case 0:
                    try {
                        String value;
                        // subscription_level defaults to 0 when absent and is passed to
                        // updateSyncState before the chart fields are checked.
                        int level = jsonObject.optInt("subscription_level", 0);
                        AppUtils.updateSyncState(context, level);
                        chartImage = jsonObject.getJSONObject("value").getString("chart_image");
                        natal_json = jsonObject.getJSONObject("value").getString("chart_json");
                        // An empty image or a chart_json that reads as the text null rejects the
                        // reply; this path shows a toast and returns without calling
                        // bindChartViews.
                        if (chartImage.equals("") || natal_json.equals("null")) {
                            AppUtils.logError(context, "NatalProfileDisplay", "bad makeNatal response", " for params:" + originalTtpParams, response);
                            AppUtils.showToast(context.getResources().getString(R.string.bad_chart_response_error));
                            return true;
                        }
                        editChart.dayLight = jsonObject.getJSONObject("value").getBoolean("dst");
                        editChart.lmtAtlas = jsonObject.getJSONObject("value").getBoolean("lmt_atlas");
                        editChart.purchased = jsonObject.getJSONObject("value").getBoolean("purchased");
                        // purchaseJson is carried over from the old chart only when the server
                        // reports the chart as purchased; otherwise it is cleared.
                        if (editChart.purchased) {
                            editChart.purchaseJson = chart.purchaseJson;
                        } else {
                            editChart.purchaseJson = null;
                        }
                        editChart.chartTimeStamp = jsonObject.getJSONObject("value").getLong("updated_seconds");
                        editChart.miscUpdateTime = jsonObject.getJSONObject("value").getLong("misc_updated_seconds");
                        //this is the newChartId
                        editChart.chartId = jsonObject.getJSONObject("value").getString("new_chart_id");
                        // Clearing both flags marks the saved chart as current, so a later
                        // onCreateView binds it directly instead of starting another
                        // recalculation.
                        editChart.invalidated = false;
                        editChart.settingsUpdated = false;
                        // The base64 image is saved under the new chart id, and chartGraphId holds
                        // what saveBase64Image returns.
                        editChart.chartGraphId = AppUtils
                                .saveBase64Image(context, chartImage, editChart.chartId);
                        // Only the base object inside chart_json is kept as the chart json;
                        // bindChartViews later parses Sun, Moon and Ascendant from it.
                        editChart.json = jsonObject.getJSONObject("value").getJSONObject("chart_json").
                                getJSONObject("base").toString();
                        // The new chart is written first, then sub-charts are repointed, then the
                        // old record is deleted. getAllAssociatedSubCharts is given the old chart,
                        // so it has to run before deleteChart removes that record.
                        dbAccess.replaceGeneralChart(editChart);
                        sharedData.chartsDirty = true;
                        ArrayList<ChartStructure> associatedCharts = dbAccess.
                                getAllAssociatedSubCharts(chart);
                        // Each sub-chart that names the old id in either natal slot is repointed.
                        // Example: old id A, new id B, a sub-chart with natalChartId1 A and
                        // natalChartId2 C ends with B and C. Every associated sub-chart is written
                        // back, changed or not.
                        for (int i = 0; i < associatedCharts.size(); i++) {
                            ChartStructure subChart = associatedCharts.get(i);
                            value = subChart.natalChartId1;
                            if (value != null && value.equals(chart.chartId)) {
                                subChart.natalChartId1 = editChart.chartId;
                            }
                            value = subChart.natalChartId2;
                            if (value != null && value.equals(chart.chartId)) {
                                subChart.natalChartId2 = editChart.chartId;
                            }
                            dbAccess.replaceGeneralChart(subChart);
                        }
                        // The old graph image file is deleted unless its id is null or the text
                        // null.
                        if (chart.chartGraphId != null && !chart.chartGraphId.equals("null")) {
                            AppUtils.deleteFile(context, chart.chartGraphId);
                        }
                        dbAccess.deleteChart(chart);
                        if (editChart.json != null) {
                            // Interpretations for the new chart load on a plain background thread;
                            // nothing here waits for them before binding.
                            InterpretationLoader task = new InterpretationLoader(context, "natal", editChart);
                            new Thread(task).start();
                        }
                        // The displayed chart becomes a copy of editChart, and chartId plus the
                        // chartId argument switch to the new id, so bindChartViews and a recreated
                        // fragment load the replacement rather than the deleted record.
                        chart = new ChartStructure(editChart);
                        chartId = chart.chartId;
                        if (getArguments() != null)
                            getArguments().putString("chartId", chartId);
                        bindChartViews();
                    } catch (Exception e) {
                        AppUtils.logError(context, "NatalProfileDisplay", "Chart engine returned error",
                                " for params:" + originalTtpParams + " error:" +
                                        AppUtils.stackTraceToString(e) + " Response: "
                                        + response, null);
                        AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
                        bindChartViews();
                    }
                    return true;
                // Statuses 1 and 7 share the generic error toast and a rebind.
                case 1:
                case 7:
                    AppUtils.logError(context, "NatalProfileDisplay", "Chart engine returned error", response, null);
                    AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
                    bindChartViews();
                    return true;
                // Statuses 8, 9 and 12 reset user data through UserDataResetter and leave the
                // views as they are.
                case 8:
                case 9:
                case 12:
                    new UserDataResetter(context).resetUserData(true);
                    return true;
                // Status 23 shows the confirm dialog from AppUtils and rebinds.
                case 23:
                    AppUtils.showConfirmDialog(context);
                    bindChartViews();
                    return true;
            }
            // Any status not matched by the switch arrives here and gets the generic error log,
            // toast and rebind.
            AppUtils.logError(context, "NatalProfileDisplay", "Chart engine returned error",
                    " for params:" + originalTtpParams + " Response: "
                            + response, null);
            AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
            bindChartViews();
        } catch (Exception e) {
            AppUtils.logError(context, "NatalProfileDisplay", "JSON Error processing natal response",
                    " for params:" + originalTtpParams + " error:" +
                            AppUtils.stackTraceToString(e) + " Response: "
                            + response, null);
            AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
            bindChartViews();
            return true;
        }
        return true;
    }

    /**
     * Runs 500 ms after a successful sign-in from request 101. It does nothing for subscribers;
     * otherwise it needs a network connection and a ready chartRestoreState, with a toast for
     * whichever is missing. The popup cannot be cancelled and returns under request code 122.
     */
    private void showPurchasePopup() {
        if (!sharedData.persistence.hasActiveCloudSubscription) {
            if (AppUtils.isNetworkConnected(context)) {
                if (sharedData.chartRestoreState.isReady()) {
                    PurchasesPopup popup = new PurchasesPopup();
                    Bundle args = new Bundle();
                    args.putString("purchaseOrderSkuName", AstroConstants.currentPlanLabel);
                    popup.setCancelable(false);
                    popup.setArguments(args);
                    popup.setTargetFragment(NatalProfileFragment.this, 122);
                    popup.show(requireActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.popup_upgrade_popup_error_message));
                }
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.wifi_unavailable));
            }
        }
    }

    /**
     * Same BuyMePopup as showChartPopup but with the unlock texts; both use request 119, so
     * onActivityResult handles their results alike. It does nothing when chartRestoreState is not
     * ready: onDetailsClicked checks readiness first to show a toast, onHoroscopeClicked does not.
     */
    private void showUpgradePopup() {
        if (sharedData.chartRestoreState.isReady()) {
            BuyMePopup popup = new BuyMePopup();
            Bundle args = new Bundle();
            args.putString("chartId", chartId);
            args.putString("Title", requireContext().getResources().getString(R.string.unlock_popup_headline));
            args.putString("barText", requireContext().getResources().getString(R.string.unlock_popup_subtitle));
            popup.setArguments(args);
            popup.setTargetFragment(NatalProfileFragment.this, 119);
            popup.setCancelable(true);
            popup.show(requireActivity().getSupportFragmentManager(), "popup");
        }
    }

    /**
     * Delegates to the activity's back dispatcher, so the on-screen back button acts like the
     * system back action.
     */
    private void onBackClicked(View view) {
        if (getActivity() != null) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Opens ChartEditFragment modally with the chart serialized to JSON, after hiding the app
     * header. callerId is reread from the arguments here. Only Me is passed through; any other
     * caller, including the single space set by newInstance, becomes Charts with the
     * EditOtherChart screen tag. Offline, a toast is shown instead.
     */
    private void onEditChartClicked(View view) {
        Fragment fragment;
        if (chart != null) {
            if (AppUtils.isNetworkConnected(context)) {
                String screenInFocus = "EditMyChart";
                if (getArguments() != null) {
                    callerId = getArguments().getString("callerId");
                }
                ((RelativeLayout) requireActivity().findViewById(R.id.header_view)).setVisibility(View.GONE);
                fragment = ChartEditFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("type", "EditChart");
                args.putString("chartAsJson", chart.toJsonString());
                if (callerId.equals("Me")) {
                    args.putString("callerId", "Me");
                } else {
                    args.putString("callerId", "Charts");
                    screenInFocus = "EditOtherChart";
                }
                fragment.setArguments(args);
                AppUtils.startModalFragment(context, screenInFocus, fragment);
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.edit_chart_error_message));
            }
        }
    }

    /**
     * Unlike Sun and Moon, which pass their parsed PlanetValue, the Ascendant looks up its
     * interpretation in the database by chart type, raw planet, house, sign and active house, and
     * sends titles and glyph names explicitly. With ascValues null nothing opens; the log
     * separates a chart without json from json that failed to parse.
     */
    private void onAscendantClicked(View view) {
        if (ascValues != null) {
            Fragment fragment = PlanetInterpretationFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartType", chart.chartType);
            args.putString("barText", chart.firstName);
            args.putString("callerId", callerId);
            args.putString("RightImage", ascValues.signGlyphName);
            args.putString("LeftImage", ascValues.planetGlyphName);
            args.putString("TopTitle", ascValues.sign + " " + context.getResources().getString(R.string.natal_default_ascendant_title));
            args.putString("BottomTitle", ascValues.coordinates);
            JSONArray response = chartDb.
                    fetchInterpretation(chart.chartType, ascValues.rawPlanet, ascValues.house, ascValues.sign, ascValues.activeHouse);
            // Put even when null: the viewer then shows its not-available text.
            args.putString("interpArray", response == null ? null : response.toString());
            args.putString("signName", ascValues.sign);
            args.putString("planet", ascValues.planetName);
            args.putBoolean("showLinks", true);
            fragment.setArguments(args);
            if (chart.defaultUser)
                AppUtils.startFragment(context, "GenericPlanetInterpMe", fragment);
            else
                AppUtils.startFragment(context, "GenericPlanetInterpOther", fragment);
        } else if (chart.json == null) {
            AppUtils.logError(context, "NatalProfileDisplay", "Chart json is null when processing click", "For chart: " + chart.toJsonString(), null);
        } else {
            AppUtils.logError(context, "NatalProfileDisplay", "Parsed values for Rising sign is null", "chart_json: " + chart.json, null);
        }
    }

    /**
     * Checks run in order: an unusable or invalidated chart gets a toast; a purchased chart or a
     * subscriber opens the details; otherwise, online with a ready restore state, the upgrade
     * popup opens, and each remaining case shows its own toast.
     */
    private void onDetailsClicked(View view) {
        if (chart.json == null || chart.invalidated || chart.json.equals("null")) {
            AppUtils.showToast(context.getResources().getString(R.string.analysis_unavailable_error_message));
            return;
        }
        if (chart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
            openChartDetails();
        } else if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.chartRestoreState.isReady()) {
                showUpgradePopup();
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.popup_upgrade_popup_error_message));
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.upgrade_wifi_error_message));
        }
    }

    /**
     * A chart flagged lmtAtlas or settingsLocked shows the internetRequired toast here. Otherwise
     * unpaid users get the upgrade popup, invalidated charts a toast, and the rest open
     * ChartTabFragment with the header hidden and the screen tag chosen by whether callerId is Me.
     */
    private void onHoroscopeClicked(View view) {
        if (!chart.lmtAtlas && !chart.settingsLocked) {
            if (chart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                if (chart.invalidated) {
                    AppUtils.showToast(context.getResources().getString(R.string.not_valid_error_message));
                } else {
                    Fragment chartTabFragment = ChartTabFragment.newInstance(callerId, chart.chartId);
                    ((RelativeLayout) requireActivity().findViewById(R.id.header_view)).setVisibility(View.GONE);
                    if (callerId.equals("Me"))
                        AppUtils.startFragment(context, "horoscopeMe", chartTabFragment);
                    else
                        AppUtils.startFragment(context, "horoscopeOther", chartTabFragment);
                }
            } else {
                showUpgradePopup();
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.internetRequired));
        }
    }

    /**
     * Transit, progression, solar return and relationship share one gate: users without
     * hasLoggedInForReal get the sign-in popup and invalidated charts a toast; there is no
     * purchase check on these paths.
     */
    private void onTransitClicked(View view) {
        if (!sharedData.persistence.hasLoggedInForReal) {
            showOnboardingTutorial();
        } else if (chart.invalidated) {
            AppUtils.showToast(context.getResources().getString(R.string.not_valid_error_message));
        } else {
            openChartTypeScreen("transit");
        }
    }

    /**
     * Goes to the progression branch of openChartTypeScreen, where an existing solar arc chart
     * also counts as an existing chart.
     */
    private void onProgressionClicked(View view) {
        if (!sharedData.persistence.hasLoggedInForReal) {
            showOnboardingTutorial();
        } else if (chart.invalidated) {
            AppUtils.showToast(context.getResources().getString(R.string.not_valid_error_message));
        } else {
            openChartTypeScreen("progression");
        }
    }

    /**
     * With no saved solar return chart for this natal chart, ChartFragment is opened directly to
     * create one; if one exists, SolarReturnChooserFragment opens instead, with a screen tag
     * chosen by callerId.
     */
    private void onSolarReturnClicked(View view) {
        if (!sharedData.persistence.hasLoggedInForReal) {
            showOnboardingTutorial();
        } else if (chart.invalidated) {
            AppUtils.showToast(context.getResources().getString(R.string.not_valid_error_message));
        } else if (!chartDb.hasChartForNatal(chart.chartId, "solar return")) {
            Fragment fragment = new ChartFragment();
            Bundle args = new Bundle();
            args.putString("callerId", callerId);
            args.putString("chartType", "solar return");
            args.putString("chartId", chart.chartId);
            args.putBoolean("defaultUser", chart.defaultUser);
            fragment.setArguments(args);
            AppUtils.startFragment(context, "solar return", fragment);
        } else {
            Fragment fragment = SolarReturnChooserFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("callerId", callerId);
            args.putString("barText", chart.firstName);
            args.putString("chartId", chart.chartId);
            args.putBoolean("defaultUser", chart.defaultUser);
            fragment.setArguments(args);
            if (callerId.equals("Me")) {
                AppUtils.startFragment(context, "solarReturnMe", fragment);
            } else {
                AppUtils.startFragment(context, "solarReturnOther", fragment);
            }
        }
    }

    /**
     * Needs at least one other natal chart to compare with, checked by hasNatalChartsExcept. With
     * no saved relationship or composite chart yet, ChartFragment is opened for a relationship
     * chart under the firstComparison tag; if either kind exists, the chooser opens instead.
     */
    private void onRelationshipClicked(View view) {
        if (!sharedData.persistence.hasLoggedInForReal) {
            showOnboardingTutorial();
        } else if (chart.invalidated) {
            AppUtils.showToast(context.getResources().getString(R.string.not_valid_error_message));
        } else if (chartDb.hasNatalChartsExcept(chart)) {
            boolean foundRelationship = chartDb.hasChartForNatal(chart.chartId,
                    "relationship");
            boolean foundComposite = chartDb.hasChartForNatal(chart.chartId,
                    "composite");

            if (!foundRelationship && !foundComposite) {
                Fragment fragment = new ChartFragment();
                Bundle args = new Bundle();
                args.putString("chartType", "relationship");
                args.putString("callerId", callerId);
                args.putString("chartId", chart.chartId);
                args.putBoolean("defaultUser", chart.defaultUser);
                fragment.setArguments(args);
                AppUtils.startFragment(context, "firstComparison", fragment);
            } else {
                Fragment fragment = CompareCompositeChooserFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("callerId", callerId);
                // chartId matches chart.chartId here, since bindChartViews loads the chart by
                // chartId and both are updated together after a recalculation.
                args.putString("chartId", chartId);
                args.putBoolean("defaultUser", chart.defaultUser);
                fragment.setArguments(args);
                if (chart.defaultUser) {
                    AppUtils.startFragment(context, "CompChooserMe", fragment);
                } else {
                    AppUtils.startFragment(context, "CompChooserOther", fragment);
                }
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.compare_chart_error_message));
        }
    }

    /**
     * Passes the Sun PlanetValue in its toString form as a one-element list under the jsonArrary
     * key, together with planet and sign names. The Moon handler below differs only in the planet
     * it uses.
     */
    private void onSunClicked(View view) {
        if (sunValues != null) {
            Fragment fragment = PlanetInterpretationFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartType", chart.chartType);
            args.putString("callerId", callerId);
            args.putString("barText", chart.firstName);
            ArrayList<String> list = new ArrayList<>();
            list.add(sunValues.toString());
            args.putStringArrayList("jsonArrary", list);
            args.putString("planet", sunValues.planetName);
            args.putString("signName", sunValues.sign);
            args.putBoolean("showLinks", true);
            fragment.setArguments(args);
            if (chart.defaultUser)
                AppUtils.startFragment(context, "GenericPlanetInterpMe", fragment);
            else
                AppUtils.startFragment(context, "GenericPlanetInterpOther", fragment);
        } else if (chart.json == null) {
            AppUtils.logError(context, "NatalProfileDisplay", "Chart json is null when processing click", "For chart: " + chart.toJsonString(), null);
        } else {
            AppUtils.logError(context, "NatalProfileDisplay", "Parsed values for Sun is null", "chart_json: " + chart.json, null);
        }
    }

    private void onMoonClicked(View view) {
        if (moonValues != null) {
            Fragment fragment = PlanetInterpretationFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartType", chart.chartType);
            args.putString("callerId", callerId);
            args.putString("barText", chart.firstName);
            ArrayList<String> list = new ArrayList<>();
            list.add(moonValues.toString());
            args.putStringArrayList("jsonArrary", list);
            args.putString("planet", moonValues.planetName);
            args.putString("signName", moonValues.sign);
            args.putBoolean("showLinks", true);
            fragment.setArguments(args);
            if (chart.defaultUser)
                AppUtils.startFragment(context, "GenericPlanetInterpMe", fragment);
            else
                AppUtils.startFragment(context, "GenericPlanetInterpOther", fragment);
        } else if (chart.json == null) {
            AppUtils.logError(context, "NatalProfileDisplay", "Chart json is null when processing click", "For chart: " + chart.toJsonString(), null);
        } else {
            AppUtils.logError(context, "NatalProfileDisplay", "Parsed values for Moon is null", "chart_json: " + chart.json, null);
        }
    }

    /**
     * Sets callerId to a single space, which matches neither Me nor Current, so the footer shows
     * and the other-chart screen tags are used. No chartId is set, so callers add one to the
     * arguments before onCreateView reads them.
     */
    public static NatalProfileFragment newInstance() {
        NatalProfileFragment f = new NatalProfileFragment();
        Bundle args = new Bundle();
        args.putString("callerId", " ");
        f.setArguments(args);

        return f;
    }

    /**
     * Starts a new thread on every call; loadPhoto posts its result back to the UI thread.
     */
    private void loadPhotoAsync(String imagePhotoId) {
        Runnable runnable = () -> NatalProfileFragment.this.loadPhoto(imagePhotoId);
        new Thread(runnable).start();
    }

    /**
     * Reloads the chart from the database on every call, replacing the in-memory copy. If the
     * chart has no usable json or is invalidated, onBackPressed is called, but binding still continues.
     */
    private void bindChartViews() {
        // Reassigned from the database each time, so flags changed elsewhere, such as purchased
        // after a BuyMePopup, appear on the next bind.
        chart = chartDb.getGeneralChart(chartId);
        if (chart.json == null || chart.json.equals("null") ||
                chart.invalidated) {
            try {
                //noinspection ConstantConditions
                if (getActivity() != null) //noinspection ConstantConditions
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
            } catch (Exception e1) {
                //do nothing
            }
        }
        TextView natalName = rootView.findViewById(R.id.natal_card_name);
        TextView natalDate = rootView.findViewById(R.id.natal_card_date);
        TextView natalBirthplace = rootView.findViewById(R.id.natal_card_city_name);

        // A parse failure is only logged; fields that were not reassigned keep earlier values,
        // possibly null, and the planet rows further down then fail inside the outer try.
        try {
            sunValues = new PlanetValue("Sun", chart.json);
            moonValues = new PlanetValue("Moon", chart.json);
            ascValues = new PlanetValue("Ascendant", chart.json);
        } catch (Exception e) {
            AppUtils.logError(context, "NatalProfileDisplay", "Exception initializing JSONPlanetValues",
                    AppUtils.stackTraceToString(e) + " for json:" + chart.json, null);
        }
        // A photo id that is not null, not the text null and not empty is loaded from file in the
        // background into natal_card_photo; otherwise natal_profile_picture gets the sign symbol
        // drawable for birth month and day.
        if (chart.imagePhotoId != null && !chart.imagePhotoId.equals("null")
                && !chart.imagePhotoId.equals("")) {
            photoView = rootView.findViewById(R.id.natal_card_photo);
            loadPhotoAsync(chart.imagePhotoId);
        } else {
            try {
                photoView = rootView.findViewById(R.id.natal_profile_picture);
                String zodiacSign = AppUtils.getSignForDegree(chart.birthMonth, chart.birthDay);
                String resourceId = AppUtils.getSignSymbolImageId(zodiacSign);
                int id = getResources().getIdentifier(resourceId, "drawable", context.getPackageName());
                photoView.setImageResource(id);
            } catch (Exception e) {
                AppUtils.logError(SharedData.getInstance().persistence.context, "NatalProfileDisplay", "Error loading default photo",
                        "Chart: " + chart.chartId, null);
            }
        }
        try {
            natalName.setText(chart.firstName + " " + chart.lastName);
            natalDate.setText(AppUtils.formatMediumDate(chart.birthYear, chart.birthMonth, chart.birthDay));
            StringBuilder cityState = new StringBuilder();
            cityState.append(chart.birthCity);
            // The state is shown when present, otherwise the country with %26 turned back into an
            // ampersand. Example: city Port of Spain, state null, country Trinidad %26 Tobago
            // gives Port of Spain, Trinidad & Tobago.
            if (chart.birthState == null || chart.birthState.equals("") ||
                    chart.birthState.equals("null")) {
                cityState.append(", ").append(chart.birthCountry.replace("%26", "&"));
            } else {
                cityState.append(", ").append(chart.birthState);
            }
            natalBirthplace.setText(cityState.toString());
            // Every card row is wired the same way: background image, label, right arrow, click
            // handler. Layout ids do not match what each row shows: natal_edit_card leads to the
            // horoscope, natal_horoscope_card to transits, natal_transits_card to progressions,
            // natal_by_progression_card to solar return and natal_solar_return_card to
            // relationships.
            RelativeLayout row = rootView.findViewById(R.id.natal_details_card);
            ImageView buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(R.drawable.natal_image_horoscope_button);
            TextView buttonText = row.findViewById(R.id.natal_button_text_basic);
            if (chart.defaultUser) {
                buttonText.setText(requireContext().getResources().getString(R.string.natal_details_chart_title_my_default_chart));
            } else {
                buttonText.setText(chart.firstName + "'s " + context.getResources().getString(R.string.natal_details_chart_title));
            }
            ImageView buttonCheckMark = row.findViewById(R.id.natal_right_arrow);
            // The arrow shows on the details and horoscope rows only while the user has neither a
            // subscription nor this chart purchased, which matches the paywall checks in their
            // click handlers.
            if (sharedData.persistence.hasActiveCloudSubscription || chart.purchased) {
                buttonCheckMark.setVisibility(View.GONE);
            } else {
                buttonCheckMark.setVisibility(View.VISIBLE);
            }
            row.setOnClickListener(this::onDetailsClicked);

            row = rootView.findViewById(R.id.natal_edit_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(R.drawable.natal_by_sign_button);
            buttonText = row.findViewById(R.id.natal_button_text_basic);
            buttonText.setText(context.getResources().getString(R.string.natal_horoscope_title));
            buttonCheckMark = row.findViewById(R.id.natal_right_arrow);
            if (sharedData.persistence.hasActiveCloudSubscription || chart.purchased) {
                buttonCheckMark.setVisibility(View.GONE);
            } else {
                buttonCheckMark.setVisibility(View.VISIBLE);
            }
            row.setOnClickListener(this::onHoroscopeClicked);

            row = rootView.findViewById(R.id.natal_horoscope_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(R.drawable.natal_by_transit_button);
            buttonText = row.findViewById(R.id.natal_button_text_basic);
            buttonText.setText(context.getResources().getString(R.string.natal_by_transit_title));
            buttonCheckMark = row.findViewById(R.id.natal_right_arrow);
            // The transit, progression, solar return and relationship rows hide the arrow, as
            // their handlers check login and validity but not purchases.
            buttonCheckMark.setVisibility(View.GONE);
            row.setOnClickListener(this::onTransitClicked);

            row = rootView.findViewById(R.id.natal_transits_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(R.drawable.natal_by_progression_button);
            buttonText = row.findViewById(R.id.natal_button_text_basic);
            buttonText.setText(context.getResources().getString(R.string.natal_progressions_title));
            buttonCheckMark = row.findViewById(R.id.natal_right_arrow);
            buttonCheckMark.setVisibility(View.GONE);
            row.setOnClickListener(this::onProgressionClicked);

            row = rootView.findViewById(R.id.natal_by_progression_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(R.drawable.natal_by_solar_return_button);
            buttonText = row.findViewById(R.id.natal_button_text_basic);
            buttonText.setText(context.getResources().getString(R.string.natal_solar_return_title));
            buttonCheckMark = row.findViewById(R.id.natal_right_arrow);
            buttonCheckMark.setVisibility(View.GONE);
            row.setOnClickListener(this::onSolarReturnClicked);

            row = rootView.findViewById(R.id.natal_solar_return_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(R.drawable.natal_by_solar_return_button);
            buttonText = row.findViewById(R.id.natal_button_text_basic);
            buttonText.setText(context.getResources().getString(R.string.natal_relationship_button_title));
            buttonCheckMark = row.findViewById(R.id.natal_right_arrow);
            buttonCheckMark.setVisibility(View.GONE);
            row.setOnClickListener(this::onRelationshipClicked);

            // Sun and Moon use planetButtonName for the background while the Ascendant uses
            // signButtonName; the Sun and Moon labels combine the sign with the localized planet
            // name from SharedData.
            row = rootView.findViewById(R.id.natal_sun_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(context.getResources().getIdentifier(sunValues.planetButtonName, "drawable", context.getPackageName()));
            buttonText = row.findViewById(R.id.natal_planet_sign_name);
            buttonText.setText(sunValues.sign + " " + sharedData.keyToLocalizedPlanetNames.get("Sun"));
            TextView degreeText = row.findViewById(R.id.natal_button_degree_text);
            degreeText.setText(sunValues.coordinates);
            row.setOnClickListener(this::onSunClicked);

            row = rootView.findViewById(R.id.natal_moon_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(context.getResources().getIdentifier(moonValues.planetButtonName, "drawable", context.getPackageName()));
            buttonText = row.findViewById(R.id.natal_planet_sign_name);
            buttonText.setText(moonValues.sign + " " + sharedData.keyToLocalizedPlanetNames.get("Moon"));
            degreeText = row.findViewById(R.id.natal_button_degree_text);
            degreeText.setText(moonValues.coordinates);
            row.setOnClickListener(this::onMoonClicked);

            row = rootView.findViewById(R.id.natal_asc_card);
            buttonBackground = row.findViewById(R.id.natal_button_image);
            buttonBackground.setImageResource(context.getResources().getIdentifier(ascValues.signButtonName, "drawable", context.getPackageName()));
            buttonText = row.findViewById(R.id.natal_planet_sign_name);
            buttonText.setText(ascValues.sign + " " + context.getResources().getString(R.string.natal_default_ascendant_title));
            degreeText = row.findViewById(R.id.natal_button_degree_text);
            degreeText.setText(ascValues.coordinates);
            row.setOnClickListener(this::onAscendantClicked);
        } catch (Exception e) {
            AppUtils.logError(context, "NatalProfileDisplay", "Error initializing view", AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Works only online: shows the NewUserSignInPopup, which cannot be cancelled, with callerId
     * OnBoardingNewUserTutorial under request 101; on success onActivityResult goes on to the
     * purchase popup.
     */
    private void showOnboardingTutorial() {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            NewUserSignInPopup createAccountPopup = new NewUserSignInPopup();
            requireActivity().overridePendingTransition(R.anim.circle_part1, R.anim.circle_part8);
            Bundle args = new Bundle();
            args.putString("callerId", "OnBoardingNewUserTutorial");
            createAccountPopup.setArguments(args);
            createAccountPopup.setCancelable(false);
            createAccountPopup.setTargetFragment(NatalProfileFragment.this, 101);
            createAccountPopup.show(requireActivity().getSupportFragmentManager(), "popup");
        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.login_wifi_error_message));
        }
    }

    /**
     * Repeats the json check, and a chart with settingsUpdated still opens, after a warning toast.
     * Arguments follow three cases: the default user's chart goes as Me, a Current caller goes as
     * a current chart, and any other caller is passed through with a natal chart type.
     */
    protected void openChartDetails() {
        if (chart.json != null && !chart.json.equals("null")) {
            if (chart.settingsUpdated) {
                AppUtils.showToast(context.getResources().getString(R.string.charted_popup_error_message));
            }
            Fragment fragment = ChartDetailsFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartId", chart.chartId);
            String screenInFocus;
            if (chart.defaultUser) {
                args.putString("callerId", "Me");
                args.putString("barText", chart.firstName);
                args.putString("chartType", "natal");
                screenInFocus = "ChartDetailsMe";
            } else if (callerId.equals("Current")) {
                screenInFocus = "ChartDetailsCurrent";
                args.putString("callerId", "Current");
                args.putString("barText", "Current");
                args.putString("chartType", "current");
            } else {
                screenInFocus = "ChartDetailsDisplayOther";
                args.putString("callerId", callerId);
                args.putString("barText", chart.firstName);
                args.putString("chartType", "natal");
            }
            ((RelativeLayout) requireActivity().findViewById(R.id.header_view)).setVisibility(View.GONE);
            fragment.setArguments(args);
            AppUtils.startFragment(context, screenInFocus, fragment);
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.analysis_unavailable_error_message));
        }
    }

    /**
     * Handles solar arc, progression and transit; any other value is only logged. Progression and
     * solar arc share one chooser: if neither kind exists for this natal chart, ChartFragment
     * creates one of the requested type under the progression tag, otherwise ProgressionChooser
     * opens. Transit works the same with TransitChooserFragment.
     */
    protected void openChartTypeScreen(String chartType) {
        switch (chartType) {
            case "solar arc":
            case "progression":
                boolean foundSolarArc = chartDb.hasChartForNatal(chart.chartId, "solar arc");
                boolean foundProgression = chartDb.hasChartForNatal(chart.chartId, "progression");
                if (!foundSolarArc && !foundProgression) {
                    Fragment fragment = new ChartFragment();
                    Bundle args = new Bundle();
                    args.putString("callerId", callerId);
                    args.putString("chartType", chartType);
                    args.putString("chartId", chart.chartId);
                    fragment.setArguments(args);
                    AppUtils.startFragment(context, "progression", fragment);
                } else {
                    Fragment fragment = ProgressionChooser.newInstance(chart.chartId,
                            callerId, chart.firstName);
                    if (chart.defaultUser) {
                        AppUtils.startFragment(context, "progressMe", fragment);
                    } else {
                        AppUtils.startFragment(context, "progressOther", fragment);
                    }
                }
                break;
            case "transit":
                if (!chartDb.hasChartForNatal(chart.chartId, "transit")) {
                    Fragment fragment = new ChartFragment();
                    Bundle args = new Bundle();
                    args.putString("callerId", callerId);
                    args.putString("chartType", chartType);
                    args.putString("chartId", chart.chartId);
                    fragment.setArguments(args);
                    AppUtils.startFragment(context, "transit", fragment);
                } else {
                    Fragment fragment = TransitChooserFragment.newInstance(chart.chartId,
                            callerId, chart.firstName);
                    if (chart.defaultUser) {
                        AppUtils.startFragment(context, "transitMe", fragment);
                    } else {
                        AppUtils.startFragment(context, "transitOther", fragment);
                    }
                }
                break;
            default:
                AppUtils.logError(context, "NatalProfileDisplay", "transferToTransits", "Invalid charttype:" + chartType, null);
                break;
        }
    }

    /**
     * Receives results from popups registered with setTargetFragment: 119 from BuyMePopup, 122
     * from PurchasesPopup and 101 from NewUserSignInPopup. Any other request code is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 119) { //Pop(119) is return from Buy me Popup
            if (resultCode == Activity.RESULT_OK) { //RESULT_OK is sent
                bindChartViews();
            }
        } else if (requestCode == 122) {
            if (resultCode == Activity.RESULT_OK) {
                // After a purchase, a Me caller switches to the Me tab through MainActivity; other
                // callers rebind to show the new purchase state.
                if (callerId.equals("Me")) {
                    ((MainActivity) context).openMeTab();
                } else {
                    bindChartViews();
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // Sign-in success sets the login and dirty flags, which onPause later persists
                // through saveSettings.
                sharedData.persistence.hasLoggedInForReal = true;
                sharedData.persistence.currentNeedsUpdating = true;
                sharedData.chartsDirty = true;
                // A new main-looper handler, separate from the handler field, shows the purchase
                // popup 500 ms later instead of inside this callback.
                final Handler handler = new Handler(Looper.getMainLooper());
                try {
                    handler.postDelayed(NatalProfileFragment.this::showPurchasePopup, 500);
                } catch (Exception e) {
                    AppUtils.logError(context, "NatalProfileDisplay", "Exception after login, displaying purchase popup:", AppUtils.stackTraceToString(e), null);
                }
            } else if (resultCode == 6) {
                // Result code 6 logs the request code, which is 101 on this branch, and shows the
                // login error toast; any other non-OK result is ignored.
                AppUtils.logError(requireActivity(), "NatalProfileDisplay", "Result Code", Integer.toString(requestCode), null);
                AppUtils.showToast(requireActivity().getResources().getString(R.string.login_error_message));
            }
        } else {
            AppUtils.logError(context, "NatalProfileDisplay", "onActivityResult error", Integer.toString(requestCode), null);
        }
    }

    /**
     * The host has to implement ResultListener; the ClassCastException is rethrown with a message
     * naming the context, so attaching to any other activity fails right away.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.natal_new_layout, container, false);
        // context is the hosting activity; loadPhoto and onActivityResult cast it to MainActivity.
        context = getActivity();
        chartDb = ChartsDBHelper.getInstance(requireContext());
        sharedData = SharedData.getInstance();
        if (getArguments() != null) {
            callerId = getArguments().getString("callerId");
            chartId = getArguments().getString("chartId");
            firstView = getArguments().getBoolean("firstView", false);
        }
        // With no chart for this id the fragment pops itself, yet the footer, button and window
        // setup below still runs.
        chart = chartDb.getGeneralChart(chartId);
        if (chart != null) {
            listener.onResult("individualChart", callerId);
            // A chart that is not natal is logged after popBackStack is called and is never bound.
            if (!chart.chartType.equals("natal")) {
                try {
                    requireActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e1) {
                    //do nothing
                }
                AppUtils.logError(context, "NatalProfileDisplay", "wrong chart type: ", chart.toJsonString(), null);
            } else if (!chart.invalidated && !chart.settingsUpdated) {
                bindChartViews();
            } else if (AppUtils.isNetworkConnected(context)) {
                editChart = new ChartStructure(chart);
                if (chart.settingsUpdated && !chart.invalidated) {
                    bindChartViews();
                    NatalChartTask task = new NatalChartTask(context, true, true,
                            false, chart.chartId,
                            editChart, null, handler);
                    task.execute();
                } else {
                    NatalChartTask task = new NatalChartTask(context, true, false,
                            false, chart.chartId,
                            editChart, null, handler);
                    task.execute();
                }
            } else {
                // Offline, a chart whose only change is its settings is still shown, with a
                // warning. An invalidated chart cannot be shown and popBackStack is called instead.
                if (chart.settingsUpdated && !chart.invalidated) {
                    AppUtils.showToast(context.getResources().getString(R.string.updating_error_message));
                    bindChartViews();
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.upgrade_wifi_error_message));
                    try {
                        requireActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e1) {
                        //do nothing
                    }
                }
            }
        } else {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e1) {
                //do nothing
            }
        }

        // Back and edit buttons are wired whichever branch above ran.
        ImageButton backButton;
        View editButton;
        FrameLayout footer = rootView.findViewById(R.id.natal_footer);
        backButton = rootView.findViewById(R.id.natal_back_button);
        editButton = rootView.findViewById(R.id.edit_natal_chart);
        // The footer is hidden for the Me caller and shown for every other caller id.
        if (callerId.equals("Me")) {
            footer.setVisibility(View.GONE);
        } else {
            footer.setVisibility(View.VISIBLE);
        }
        backButton.setOnClickListener(this::onBackClicked);
        editButton.setOnClickListener(this::onEditChartClicked);
        // The window draws behind the status bar because of LAYOUT_FULLSCREEN, so the photo block
        // and the scroll view get a top margin equal to the status bar height; for example a 24 px
        // bar moves both down 24 px.
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.cardinal));
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        BounceScrollView bounceScrollView = rootView.findViewById(R.id.natal_scroll);
        int top = AppUtils.getStatusBarHeight(requireActivity());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.natal_photo_layout).getLayoutParams();
        layoutParams.topMargin = top;
        layoutParams = (RelativeLayout.LayoutParams) bounceScrollView.getLayoutParams();
        layoutParams.topMargin = top;
        return rootView;
    }

    /**
     * Persists settings such as hasLoggedInForReal, which is set after a successful sign-in.
     */
    @Override
    public void onPause() {
        super.onPause();
        sharedData.persistence.saveSettings();
    }

    /**
     * Each resume resets the background and shows the header, which the detail and edit screens
     * hide. SharedData.initialized is consumed once and triggers the sign-in popup; otherwise a
     * first view of a non-default chart by a non-subscriber shows the chart popup.
     */
    @Override
    public void onResume() {
        super.onResume();
        //noinspection ConstantConditions
        ((MainActivity) requireActivity()).setBackgroundImage(ContextCompat.getDrawable(requireContext(), R.drawable.onboard2));
        ((RelativeLayout) requireActivity().findViewById(R.id.header_view)).setVisibility(View.VISIBLE);
        if (SharedData.getInstance().initialized) {
            SharedData.getInstance().initialized = false;
            showOnboardingTutorial();
        } else if (firstView && !sharedData.persistence.hasActiveCloudSubscription
                && !chart.defaultUser) {
            //Don't do the following code more than 1X
            //noinspection ConstantConditions
            getArguments().putBoolean("firstView", false);
            firstView = false;
            showChartPopup();
        }
    }
}
