/*
 * Shows the current-moment chart screen: the date, the location, the moon phase and sign, the
 * void-of-course moon, the Mercury retrograde period and Sun and Moon buttons, all rendered from
 * JSON stored on one ChartStructure. On resume, needsReload decides between drawing the stored
 * chart and calling loadChartData. In GPS mode loadChartData reads the device's last location
 * first; otherwise it starts a CurrentChartTask for the saved default place. The task posts its
 * reply to handler, where handleChartResponse stores the image and JSON, stamps the refresh time
 * in the shared SharedData persistence and either redraws or opens chart details. Location
 * failures turn GPS off and fall back to the user's default city through restoreLocation, and
 * every location change is written back through ChartsDBHelper.
 */
package app.current;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.aspects.PlanetInterpretationFragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import app.chart.ChartDetailsFragment;

import app.model.ChartStructure;
import app.model.PlanetValue;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.CurrentChartTask;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;
import app.chart2.TypefaceSpan;

import app.onboarding.UserDataResetter;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement ResultListener, or onAttach throws. onCreate must run before
 * the other lifecycle methods, because it creates locationProvider, the state map and the stored
 * chart that every other method reads.
 */
public class CurrentFragment extends Fragment {
    /**
     * Raw map from lowercase full US state names to two-letter codes. It is filled once in
     * onCreate and read only by normalizeState.
     */
    private Map stateAbbreviations;
    private View rootView;
    /**
     * Set by refresh so that the next successful server response opens the details screen instead
     * of redrawing this one. handleChartResponse clears it when it acts on it.
     */
    private boolean detailsPending = false;
    private ChartsDBHelper chartStore;
    /**
     * Assigned by populateView from chart.json. The Sun and Moon click listeners that read these
     * fields are attached only after the assignment.
     */
    private PlanetValue sun;
    private PlanetValue moon;
    /**
     * The single stored current chart. It holds the place fields, the server JSON and the
     * settingsUpdated and invalidated flags, and it is saved with replaceGeneralChart after each
     * change.
     */
    private ChartStructure chart;
    /**
     * The hosting activity, taken in onCreate and again in onCreateView; every resource lookup,
     * toast and database call goes through it.
     */
    private Context context;
    private final SharedData sharedData = SharedData.getInstance();
    private FusedLocationProviderClient locationProvider;
    private ResultListener listener;

    // Receives the results of the asynchronous cloud chart request.
    private final Handler handler = new Handler(this::handleChartResponse);

    /**
     * Starts a reload of the chart. Whatever is already stored is drawn first, so the screen is
     * not blank while the request runs. Offline, it only shows a toast. In GPS mode the request is
     * started by the location callback rather than here.
     */
    private void loadChartData()
    {
        // Display what we got from the server as a courtesy
        if (chart != null && chart.json != null && chart.moonJson != null)
        {
            populateView();
        }
        if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.persistence.useGPS)
            {
                refreshGPSAndLoad();
            }
            else
            {
                // A missing city or country is logged, and restoreLocation copies the user's
                // default place onto the chart, because useGPS is false on this path.
                if (chart.currentCity == null || chart.currentCity.isEmpty() || chart.currentCountry == null || chart.currentCountry.isEmpty()) {
                    AppUtils.logError(this.context, "Current", "CurrentCity and/or currentCountry is empty and useGPS is false", "Current chart:" + chart.toJsonString(), null);
                    restoreLocation();
                }
                // The last constructor argument is false only while useGpsFallback is set.
                // handleChartResponse clears that flag after nearly every response, so later
                // requests go back to true.
                CurrentChartTask currentChartTask = sharedData.persistence.useGpsFallback ?
                        new CurrentChartTask(this.context, false, handler, false) :
                        new CurrentChartTask(this.context, false, handler, true);
                currentChartTask.execute();
            }
        }
        else
        {
           // Any exception while looking up the string or showing the toast is swallowed, so being
           // offline never throws out of a reload.
           try {
               showToast(this.context.getResources().getString(R.string.network_issue));
           }
           catch (Exception ignored){}
        }
    }

    /**
     * Compares the stored year, month and day of the last successful refresh with the local
     * calendar. Any difference counts as stale, including a clock moved backwards. For example, a
     * stored day 14 against today's 15 returns true. Calendar.MONTH is zero-based on both sides,
     * so the comparison stays consistent.
     */
    private boolean isDateStale()
    {
        Calendar nowCalanendar = Calendar.getInstance();
        if (sharedData.persistence.currentRefreshYear != nowCalanendar.get(Calendar.YEAR) ||
            sharedData.persistence.currentRefreshMonth != nowCalanendar.get(Calendar.MONTH) ||
            sharedData.persistence.currentRefreshDay != nowCalanendar.get(Calendar.DAY_OF_MONTH))
        {
            return true;
        }
        return false;
    }


    /**
     * Fills the map with 51 entries, the fifty states plus the District of Columbia, keyed by
     * lowercase name so that normalizeState can lower-case the geocoder's admin area and look it
     * up.
     */
    private void buildStateAbbreviations() {
        stateAbbreviations = new HashMap();
        stateAbbreviations.put("alabama", "AL");
        stateAbbreviations.put("alaska", "AK");
        stateAbbreviations.put("arizona", "AZ");
        stateAbbreviations.put("arkansas", "AR");
        stateAbbreviations.put("california", "CA");
        stateAbbreviations.put("colorado", "CO");
        stateAbbreviations.put("connecticut", "CT");
        stateAbbreviations.put("delaware", "DE");
        stateAbbreviations.put("district of columbia", "DC");
        stateAbbreviations.put("florida", "FL");
        stateAbbreviations.put("georgia", "GA");
        stateAbbreviations.put("hawaii", "HI");
        stateAbbreviations.put("idaho", "ID");
        stateAbbreviations.put("illinois", "IL");
        stateAbbreviations.put("indiana", "IN");
        stateAbbreviations.put("iowa", "IA");
        stateAbbreviations.put("kansas", "KS");
        stateAbbreviations.put("kentucky", "KY");
        stateAbbreviations.put("louisiana", "LA");
        stateAbbreviations.put("maine", "ME");
        stateAbbreviations.put("maryland", "MD");
        stateAbbreviations.put("massachusetts", "MA");
        stateAbbreviations.put("michigan", "MI");
        stateAbbreviations.put("minnesota", "MN");
        stateAbbreviations.put("mississippi", "MS");
        stateAbbreviations.put("missouri", "MO");
        stateAbbreviations.put("montana", "MT");
        stateAbbreviations.put("nebraska", "NE");
        stateAbbreviations.put("nevada", "NV");
        stateAbbreviations.put("new hampshire", "NH");
        stateAbbreviations.put("new jersey", "NJ");
        stateAbbreviations.put("new mexico", "NM");
        stateAbbreviations.put("new york", "NY");
        stateAbbreviations.put("north carolina", "NC");
        stateAbbreviations.put("north dakota", "ND");
        stateAbbreviations.put("ohio", "OH");
        stateAbbreviations.put("oklahoma", "OK");
        stateAbbreviations.put("oregon", "OR");
        stateAbbreviations.put("pennsylvania", "PA");
        stateAbbreviations.put("rhode island", "RI");
        stateAbbreviations.put("south carolina", "SC");
        stateAbbreviations.put("south dakota", "SD");
        stateAbbreviations.put("tennessee", "TN");
        stateAbbreviations.put("texas", "TX");
        stateAbbreviations.put("utah", "UT");
        stateAbbreviations.put("vermont", "VT");
        stateAbbreviations.put("virginia", "VA");
        stateAbbreviations.put("washington", "WA");
        stateAbbreviations.put("west virginia", "WV");
        stateAbbreviations.put("wisconsin", "WI");
        stateAbbreviations.put("wyoming", "WY");
    }

    /**
     * Called only from the location callback in gpsNeedsRefresh, and it reports its decision
     * through the shared AtomicBoolean. An unchanged position reloads only when the date is stale.
     * A moved position reloads only once 900000 ms, that is 15 × 60 × 1000, have passed since
     * lastCurrentUpdate. For example, a move 10 minutes, or 600000 ms, after the last update
     * leaves the flag false.
     */
    private void applyLocationUpdate(AtomicBoolean needsReload, Location gpsLocation) {
        if (gpsLocation != null) {
            sharedData.persistence.currentLatitude = gpsLocation.getLatitude();
            sharedData.persistence.currentLongitude = gpsLocation.getLongitude();
            // The doubles are compared exactly. The last-checked pair is written only after a
            // successful GPS-mode response, or reset to 0.0 by restoreLocation, so any small drift
            // in the reported position counts as a move.
            if (sharedData.persistence.lastCheckedCurrentLatitude == sharedData.persistence.currentLatitude &&
                    sharedData.persistence.lastCheckedCurrentLongitude == sharedData.persistence.currentLongitude) {
                needsReload.set(isDateStale());
            } else {
                long timeSinceLastUpdate = System.currentTimeMillis() - sharedData.persistence.lastCurrentUpdate;
                // Don't update more than every 15 minutes at a time
                needsReload.set(timeSinceLastUpdate >= 900000L);
            }
        } else {
            try {
                showToast(this.context.getResources().getString(R.string.Current_GPS_Access_error));
            } catch (Exception ignored) {
            }
            // A null location turns GPS mode off in persistence and forces a reload, which then
            // uses the default place.
            sharedData.persistence.useGPS = false;
            sharedData.persistence.currentNeedsUpdating = true;
            needsReload.set(true);
        }
    }

    private void onRefreshClick(View v) {
        refresh();
    }

    /**
     * Opens the shared interpretation screen for the Sun, passing its name, its sign and its
     * toString form as the only element of the list stored under the key jsonArrary. The footer is
     * made visible afterwards because showChartDetails hides it.
     */
    private void onSunClick(View v) {
        Fragment interpretationFragment = PlanetInterpretationFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("chartType", "current");
        bundle.putString("callerId", "Current");
        bundle.putString("barText", "Current");
        bundle.putString("planet", sun.planetName);
        bundle.putString("signName", sun.sign);
        bundle.putBoolean("showLinks", true);
        ArrayList<String> planetJson = new ArrayList<>();
        planetJson.add(sun.toString());
        bundle.putStringArrayList("jsonArrary", planetJson);
        interpretationFragment.setArguments(bundle);
        AppUtils.startFragment(context, "GenericPlanetInterpCurrent", interpretationFragment);
        RelativeLayout crystalBallFooter = (RelativeLayout) requireActivity().findViewById(R.id.footer);
        crystalBallFooter.setVisibility(View.VISIBLE);
    }

    /**
     * Same as onSunClick, but for the Moon value built in populateView.
     */
    private void onMoonClick(View v) {
        Fragment interpretationFragment = PlanetInterpretationFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("chartType", "current");
        bundle.putString("callerId", "Current");
        bundle.putString("barText", "Current");
        bundle.putString("planet", moon.planetName);
        bundle.putString("signName", moon.sign);
        bundle.putBoolean("showLinks", true);
        ArrayList<String> planetJson = new ArrayList<>();
        planetJson.add(moon.toString());
        bundle.putStringArrayList("jsonArrary", planetJson);
        interpretationFragment.setArguments(bundle);
        AppUtils.startFragment(context, "GenericPlanetInterpCurrent", interpretationFragment);
        RelativeLayout crystalBallFooter = (RelativeLayout) requireActivity().findViewById(R.id.footer);
        crystalBallFooter.setVisibility(View.VISIBLE);
    }

    private void onVocClick(View v) {
        showVocInterp();
    }

    private void onMercRetroClick(View v) {
        showMercRetroInterp();
    }

    /**
     * Handler callback for CurrentChartTask. It reads the command code, the response text and the
     * sent parameters from the message bundle. Only command 34 with a non-empty response is
     * parsed. Status 0 stores the chart; statuses 8, 9 and 12 reset user data; any other status, a
     * parse error or an empty response logs and shows CurrentError. Returning true tells the
     * Handler the message was consumed.
     */
    private boolean handleChartResponse(Message msg) {
        int command = msg.getData().getInt("httpRequest");
        String result = msg.getData().getString("httpResponse");
        String sentData = msg.getData().getString("TPParams");
        try {
            // Handle the error cases
            if (result != null && !result.isEmpty() && command == 34) {
                try {
                    JSONObject redistributionServerResultJson = new JSONObject(result);
                    int cloudResultStatus = redistributionServerResultJson.getInt("status");
                    if (cloudResultStatus == 0) {
                        // A missing subscription_level is passed on as 0.
                        int newSubscriptionLevel = redistributionServerResultJson.optInt("subscription_level", 0);
                        AppUtils.updateSyncState(context, newSubscriptionLevel);
                        // The two parts of the reply are stored differently: value.chart_json.data
                        // becomes moonJson, which supplies the date, void-of-course, phase and
                        // retrograde fields, and value.current_chart_data.chart_json.base becomes
                        // json, which PlanetValue reads for the Sun and Moon.
                        JSONObject chartDataFromCloud = redistributionServerResultJson.getJSONObject("value")
                                .getJSONObject("chart_json")
                                .getJSONObject("data");
                        JSONObject currentChartGeneratedFromServer = redistributionServerResultJson.getJSONObject("value").getJSONObject("current_chart_data");
                        String chartPNGData = currentChartGeneratedFromServer.getString("chart_image");
                        String currentChartJsonString = currentChartGeneratedFromServer.getString("chart_json");
                        // The org.json getString call returns a JSON null as the text null, which
                        // is why that word is compared here. An empty image also counts as no
                        // planets.
                        if (chartPNGData.isEmpty() || currentChartJsonString.equals("null")) {
                            try {
                                showToast(this.context.getResources().getString(R.string.PlanetsEmpty));
                            } catch (Exception ignored) {
                            }
                        } else {
                            try {
                                // If the image cannot be saved, give up on this response
                                this.chart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartPNGData, "CurrentGraph");
                                try {
                                    // chart_json is read again here, this time as an object. If
                                    // that read or the database write throws, the inner catch logs
                                    // and shows CurrentError, and the image id saved just before
                                    // stays on the chart.
                                    this.chart.json = currentChartGeneratedFromServer.getJSONObject("chart_json").getJSONObject("base").toString();
                                    // get the moon data from the same json
                                    this.chart.moonJson = chartDataFromCloud.toString();
                                    // Clearing these flags stops needsReload from forcing another
                                    // request on the next resume.
                                    chart.invalidated = false;
                                    chart.settingsUpdated = false;
                                    // Update the current chart
                                    chartStore.replaceGeneralChart(chart);
                                    // lastCurrentUpdate drives the 15-minute throttle and the
                                    // never-updated check in needsReload, and the day stamp below
                                    // is what isDateStale compares against.
                                    sharedData.persistence.lastCurrentUpdate = System.currentTimeMillis();
                                    sharedData.persistence.currentNeedsUpdating = false;
                                    Calendar systemCal = Calendar.getInstance();
                                    sharedData.persistence.currentRefreshYear = systemCal.get(Calendar.YEAR);
                                    sharedData.persistence.currentRefreshMonth = systemCal.get(Calendar.MONTH);
                                    sharedData.persistence.currentRefreshDay = systemCal.get(Calendar.DAY_OF_MONTH);
                                    // The position the chart was built for is recorded only in GPS
                                    // mode, so applyLocationUpdate can tell whether the next
                                    // reading has moved.
                                    if (sharedData.persistence.useGPS) {
                                        sharedData.persistence.lastCheckedCurrentLongitude = sharedData.persistence.currentLongitude;
                                        sharedData.persistence.lastCheckedCurrentLatitude = sharedData.persistence.currentLatitude;
                                    }
                                    // After a refresh click, the details screen opens instead of a
                                    // redraw, and the flag is cleared so later responses redraw
                                    // normally.
                                    if (detailsPending) {
                                        detailsPending = false;
                                        showChartDetails();
                                    } else {
                                        populateView();
                                    }
                                } catch (Exception e) {
                                    AppUtils.logError(this.context, "Current", "JSonError parsing cloud chart response", " for params: " + sentData + " Eerror: " + AppUtils.stackTraceToString(e), result);
                                    try {
                                        showToast(this.context.getResources().getString(R.string.CurrentError));
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Exception e) {
                                // If saving the image throws, the method returns at once, skipping
                                // the useGpsFallback reset at the end.
                                return true;
                            }
                        }
                    } else if (cloudResultStatus == 8 ||
                            cloudResultStatus == 9 ||
                            cloudResultStatus == 12) {
                        // These statuses require resetting the stored user data
                        UserDataResetter userDataResetter = new UserDataResetter(context);
                        // The reset call is made with true.
                        userDataResetter.resetUserData(true);
                    } else {
                        try {
                            showToast(this.context.getResources().getString(R.string.CurrentError));
                            AppUtils.logError(this.context, "Current", "getCurrentWith moon returned status:" + cloudResultStatus, " for params: " + sentData + " Result: " + result, null);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(this.context, "Current", "JSonError parsing cloud chart response", " for params: " + sentData + " Eerror: " + AppUtils.stackTraceToString(e), result);
                    try {
                        showToast(this.context.getResources().getString(R.string.CurrentError));
                    } catch (Exception ignored) {
                    }
                }
            } else {
                AppUtils.logError(this.context, "Current", "http error or null response", " for params: " + sentData + " Result: " + result, null);
                try {
                    showToast(this.context.getResources().getString(R.string.CurrentError));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            AppUtils.logError(this.context, "Current", "Exception in currentHandler", AppUtils.stackTraceToString(e), null);
        }
        // Reached after every response except a failed image save, so the fallback mode, and the
        // toast suppression tied to it, lasts for one request.
        sharedData.persistence.useGpsFallback = false;
        return true;
    }

    /**
     * Success callback of refreshGPSAndLoad. The UTC offset at this moment is converted from
     * milliseconds to hours and rounded to a whole number. For example, -18000000 ms gives -5.0
     * and then -5, while a +5:30 zone gives 5.5, which Math.round turns into 6. The place names
     * come from the first geocoder result. Any geocoder failure, an empty result list or a null
     * admin area blanks all three fields. The chart is saved before the request starts.
     */
    private void onLocationLoaded(Location location) {
        if (location != null) {
            sharedData.persistence.currentLatitude = location.getLatitude();
            sharedData.persistence.currentLongitude = location.getLongitude();
            TimeZone timeZone = TimeZone.getDefault();
            Date currentDate = new Date();
            // Math.round of a double returns a long, so the stored timezone holds whole hours
            // only.
            sharedData.persistence.currentTimezone = Math.round(timeZone.getOffset(currentDate.getTime()) / 3600000.0);
            sharedData.persistence.gpsDst = timeZone.inDaylightTime(currentDate);
            try {
                Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
                List<Address> addressList = geocoder.getFromLocation(sharedData.persistence.currentLatitude,
                        sharedData.persistence.currentLongitude, 1);
                // normalizeCountry maps the US spellings to USA, and normalizeState shortens US
                // state names using the map built in onCreate.
                chart.currentCountry = normalizeCountry(addressList.get(0).getCountryName());
                chart.currentState = normalizeState(addressList.get(0).getAdminArea());
                chart.currentCity = addressList.get(0).getLocality();
            } catch (Exception e) {
                chart.currentCountry = "";
                chart.currentState = "";
                chart.currentCity = "";
            }
            chartStore.replaceGeneralChart(chart);
            try {
                new CurrentChartTask(this.context, true, handler, true).execute();
            } catch (Exception ignored) {
            }
        } else {
            try {
                showToast(this.context.getResources().getString(R.string.Current_GPS_Access_error));
            } catch (Exception ignored) {
            }
            sharedData.persistence.useGPS = false;
            sharedData.persistence.currentNeedsUpdating = true;
            restoreLocation();
            new CurrentChartTask(this.context, false, handler, true).execute();
        }
    }

    /**
     * On a failed location read no request is started. GPS is turned off and restoreLocation
     * copies the default place, and the next needsReload call sees currentNeedsUpdating set.
     */
    private void onLocationFailure(Exception e) {
        sharedData.persistence.useGPS = false;
        sharedData.persistence.currentNeedsUpdating = true;
        restoreLocation();
    }

    private void onRefreshLocationFailure(Exception e) {
        sharedData.persistence.useGPS = false;
        sharedData.persistence.currentNeedsUpdating = true;
        restoreLocation();
    }

    /**
     * Success callback of refreshGPSCoordinates. It computes the same coordinates, timezone and
     * place names as onLocationLoaded, but only stores them and starts no request. It checks chart
     * for null before writing to it or saving it.
     */
    private void onRefreshLocationLoaded(Location location) {
        if (location != null) {
            sharedData.persistence.currentLatitude = location.getLatitude();
            sharedData.persistence.currentLongitude = location.getLongitude();
            TimeZone timeZone = TimeZone.getDefault();
            Date currentDate = new Date();
            sharedData.persistence.currentTimezone = Math.round(timeZone.getOffset(currentDate.getTime()) / 3600000.0);
            sharedData.persistence.gpsDst = timeZone.inDaylightTime(currentDate);
            try {
                Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
                List<Address> addressList = geocoder.getFromLocation(sharedData.persistence.currentLatitude,
                        sharedData.persistence.currentLongitude, 1);
                chart.currentCountry = normalizeCountry(addressList.get(0).getCountryName());
                chart.currentState = normalizeState(addressList.get(0).getAdminArea());
                chart.currentCity = addressList.get(0).getLocality();
            } catch (Exception e) {
                if (chart != null) {
                    chart.currentCountry = "";
                    chart.currentState = "";
                    chart.currentCity = "";
                }
            }
            if (chart != null) {
                chartStore.replaceGeneralChart(chart);
            }
        } else {
            sharedData.persistence.useGPS = false;
            sharedData.persistence.currentNeedsUpdating = true;
            restoreLocation();
        }
    }

    /**
     * Decides on resume whether to ask the server again. It is meant to be called only with a
     * non-null chart. Before the checks, a pending update or fallback calls restoreLocation, which
     * in GPS mode starts a background coordinate read and otherwise copies the defaults. The
     * checks then run in order: changed settings, missing JSON, stale date, never updated, update
     * pending, fallback. In GPS mode the final answer comes from gpsNeedsRefresh, which may also
     * start the reload itself later.
     */
    private boolean needsReload() {
        if (sharedData.persistence.currentNeedsUpdating || sharedData.persistence.useGpsFallback) {
            restoreLocation();
        }

        if (chart.settingsUpdated) {
            return true;
        }

        if (chart.json == null || isDateStale()) {
            return true;
        }

        if (sharedData.persistence.lastCurrentUpdate == 0
                || sharedData.persistence.currentNeedsUpdating
                || sharedData.persistence.useGpsFallback) {
            return true;
        }
        if (sharedData.persistence.useGPS) {
            return gpsNeedsRefresh();
        } else {
            return false;
        }
    }

    /**
     * Fragments must keep a public no-argument constructor so the system can recreate them;
     * newInstance is the factory other code uses.
     */
    public CurrentFragment() {
    }

    public static CurrentFragment newInstance() {
        CurrentFragment fragment = new CurrentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Three spellings, matched case-insensitively, become USA. For example, United States of
     * America becomes USA. Any other name, including null, is returned unchanged.
     */
    private String normalizeCountry(String gpsCountry) {
        return gpsCountry != null &&
                (gpsCountry.equalsIgnoreCase("united states")
                        || gpsCountry.equalsIgnoreCase("us")
                        || gpsCountry.equalsIgnoreCase("united states of america")) ?
                "USA" : gpsCountry;
    }

    /**
     * A two-character name is taken as already abbreviated. Full names are lower-cased and looked
     * up, so New York becomes new york and then NY, while a name missing from the map, such as
     * Ontario, is returned unchanged. A null name throws at the length check, and both location
     * callbacks catch that by blanking the place fields.
     */
    private String normalizeState(String gpsState) {
        if (gpsState.length() == 2) {
            return gpsState;
        }

        try {
            String normalizedState = (String) stateAbbreviations.get(gpsState.toLowerCase());
            // The length check keeps the caller's text unless the map gives a proper two-letter
            // code.
            return (normalizedState != null && normalizedState.length() == 2) ? normalizedState : gpsState;
        } catch (Exception ignored) {
        }

        return gpsState;
    }

    /**
     * Entry point for GPS mode in loadChartData. Only coarse location permission is checked.
     * Without it, GPS is turned off before restoreLocation, so the defaults are copied, and a
     * request for the default place starts at once. With it, the last known location is read
     * asynchronously, and the success listener is scoped to the activity, so the Tasks API drops
     * it when the activity stops.
     */
    @SuppressLint("MissingPermission")
    private void refreshGPSAndLoad() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                showToast(this.context.getResources().getString(R.string.location_permission_error));
            } catch (Exception ignored) {
            }
            sharedData.persistence.useGPS = false;
            sharedData.persistence.currentNeedsUpdating = true;
            restoreLocation();
            new CurrentChartTask(this.context, false, handler, true).execute();
            return;
        }

        try {
            locationProvider.getLastLocation()
                    .addOnFailureListener(e -> onLocationFailure(e))
                    .addOnSuccessListener(requireActivity(), location -> onLocationLoaded(location));
        } catch (Exception e) {
            AppUtils.logError(this.context, "Current", "Exception in refreshGPSAndLoad", AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Coordinates-only version of refreshGPSAndLoad, run on a new thread started by
     * restoreLocation. Turning GPS off before calling restoreLocation matters here:
     * restoreLocation then copies the defaults instead of starting this method again.
     */
    @SuppressLint("MissingPermission")
    private void refreshGPSCoordinates() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                showToast(this.context.getResources().getString(R.string.location_permission_error));
            } catch (Exception ignored) {
            }
            sharedData.persistence.useGPS = false;
            sharedData.persistence.currentNeedsUpdating = true;
            restoreLocation();
            return;
        }

        try {
            locationProvider.getLastLocation()
                    .addOnFailureListener(e -> onRefreshLocationFailure(e))
                    .addOnSuccessListener(requireActivity(), location -> onRefreshLocationLoaded(location));
        } catch (Exception e) {
            AppUtils.logError(this.context, "Current", "Exception in refreshGPSCoordinates", AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Reloads the current chart and opens its details once the response arrives.
     * Without a network connection the details are opened right away.
     */
    private void refresh() {
        // detailsPending must be set before loadChartData so that the response handler opens the
        // details screen. The usage counter is bumped by 5 only when the request can go out.
        if (AppUtils.isNetworkConnected(context)) {
            detailsPending = true;
            AppUtils.addUsageCount(5);
            loadChartData();
        } else {
            showToast(context.getResources().getString(R.string.network_issue_with_info));
            showChartDetails();
        }
    }

    /**
     * Hides the footer and opens chart details for the stored chart id. The details screen
     * receives the change-location text as its bar title, so it serves as the place editor for
     * this chart.
     */
    private void showChartDetails() {
        RelativeLayout crystalFooter = (RelativeLayout) requireActivity().findViewById(R.id.footer);
        crystalFooter.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        Fragment detailsFragment = ChartDetailsFragment.newInstance();
        bundle.putString("chartId", chart.chartId);
        bundle.putString("callerId", "Current");
        bundle.putString("chartType", "current");
        bundle.putString("barText", context.getResources().getString(R.string.change_current_location));
        detailsFragment.setArguments(bundle);
        AppUtils.startFragment(context, "ChartDetailsCurrent", detailsFragment);
    }

    /**
     * Builds the Mercury retrograde text from the Merc Retro From and To fields of moonJson. An
     * empty From gives the before-phrase followed by the end date; otherwise the text reads start,
     * to-phrase, end. The fixed explanation follows. The whole text goes in as the single element
     * of interpArray. Any exception, such as a missing field, is logged and nothing opens.
     */
    private void showMercRetroInterp() {
        try {
            Fragment interpretationFragment = PlanetInterpretationFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("chartType", "current");
            bundle.putString("callerId", "Current");
            bundle.putString("barText", "Current");
            bundle.putString("LeftImage", "mercury_retrograde");
            bundle.putString("RightImage", null);
            bundle.putString("TopTitle", this.context.getResources().getString(R.string.Mercury_Retro_Title));
            bundle.putString("BottomTitle", null);
            bundle.putBoolean("showLinks", false);
            StringBuilder builder = new StringBuilder();
            JSONObject mercRetroJSon = new JSONObject(chart.moonJson).getJSONObject("Merc Retro");
            String start = mercRetroJSon.getString("From");
            String end = mercRetroJSon.getString("To");
            if (start.isEmpty()) {
                builder.append(this.context.getResources().getString(R.string.last_retrograde_was_before));
            } else {
                builder.append(AppUtils.reformatCloudDate(this.context, start, false));
                builder.append(this.context.getResources().getString(R.string.to_str));
            }
            builder.append(AppUtils.reformatCloudDate(this.context, end, false));
            builder.append("\n\n").append(this.context.getResources().getString(R.string.Mercury_Retro_Text)).append("\n\n");
            JSONArray interpArray = new JSONArray();
            // this will hold the whole interpretation
            interpArray.put(0, builder);
            bundle.putString("interpArray", interpArray.toString());
            interpretationFragment.setArguments(bundle);
            AppUtils.startFragment(context, "GenericPlanetInterpCurrent", interpretationFragment);
            RelativeLayout crystalFooter = (RelativeLayout) requireActivity().findViewById(R.id.footer);
            crystalFooter.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppUtils.logError(this.context, "Current", "showMercRetroInterp", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Takes the text after the first colon-space separator of VoC Moon as the detail line. A value
     * without the separator shows only the fixed explanation, and with more than one separator
     * only the piece between the first two is kept. Exceptions are logged and nothing opens.
     */
    private void showVocInterp() {
        try {
            Fragment interpretationFragment = PlanetInterpretationFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("chartType", "current");
            bundle.putString("callerId", "Current");
            bundle.putString("barText", "Current");
            bundle.putString("LeftImage", "voc_table_img");
            bundle.putString("RightImage", null);
            bundle.putString("TopTitle", getString(R.string.void_moon));
            bundle.putString("BottomTitle", null);
            bundle.putBoolean("showLinks", false);
            StringBuilder builder = new StringBuilder();
            JSONObject moonJSon = new JSONObject(chart.moonJson);
            String vocParts[] = moonJSon.getString("VoC Moon").split(": ");
            if (vocParts.length >= 2) {
                builder.append(vocParts[1]);
            }
            builder.append("\n\n").append(this.context.getResources().getString(R.string.Voc_Moon_Text)).append("\n\n");
            JSONArray interpArray = new JSONArray();
            // this will hold the whole interpretation
            interpArray.put(0, builder);
            bundle.putString("interpArray", interpArray.toString());
            interpretationFragment.setArguments(bundle);
            AppUtils.startFragment(context, "GenericPlanetInterpCurrent", interpretationFragment);
            RelativeLayout crystalFooter = (RelativeLayout) requireActivity().findViewById(R.id.footer);
            crystalFooter.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppUtils.logError(this.context, "Current", "showVOCInterp", "Exception:" + AppUtils.stackTraceToString(e), null);
        }
    }

    // This method checks the last known GPS position.  An unchanged position reloads only on a new day,
    // a moved one at most every 15 minutes.
    @SuppressLint("MissingPermission")
    private boolean gpsNeedsRefresh() {
        // We'll use this to figure out if we need to refresh.
        AtomicBoolean needsReload = new AtomicBoolean(false);
        // Without coarse location permission, GPS mode is turned off, the defaults are restored
        // and true is returned at once, so the caller reloads for the default place.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                showToast(this.context.getResources().getString(R.string.location_permission_error));
            } catch (Exception ignored) {
            }
            sharedData.persistence.useGPS = false;
            sharedData.persistence.currentNeedsUpdating = true;
            restoreLocation();
            needsReload.set(true);
            return needsReload.get();
        }

        try {
            // The success listener runs later on the main thread. There applyLocationUpdate
            // decides, and loadChartData is called if a reload is needed.
            locationProvider.getLastLocation()
                    .addOnSuccessListener(requireActivity(), location -> {
                        applyLocationUpdate(needsReload, location);
                        // The fix arrives after this method has returned, so the reload starts here.
                        if (needsReload.get()) loadChartData();
                    });
        } catch (Exception e) {
            AppUtils.logError(this.context, "Current", "Exception in GPSNeedsRefresh", AppUtils.stackTraceToString(e), null);
        }

        // Only the permission branch sets the flag before this point, so the value returned here
        // is normally still false. onResume then draws the stored chart, and any reload comes from
        // the listener above.
        return needsReload.get();
    }

    /**
     * Returns without drawing unless both chart.json and chart.moonJson are present. Each call
     * starts an InterpretationLoader for this chart on its own thread. All parsing and view setup
     * sits in one try, so a missing JSON field leaves the remaining views as they were and is only
     * logged.
     */
    private void populateView()
    {
        if (chart == null || chart.json == null || chart.moonJson == null)
        {
           return;
        }
        InterpretationLoader interpretationLoader = new InterpretationLoader( this.context, "current", chart);
        (new Thread(interpretationLoader)).start();

        TextView titleDateOfCurrent = rootView.findViewById(R.id.first_frame_date);
        TextView titleLocationofCurrent = rootView.findViewById(R.id.first_frame_location);
        TextView moonPhaseText= rootView.findViewById(R.id.first_frame_moon_phase_sign);
        TextView vocTextPanel = rootView.findViewById(R.id.first_frame_void_of_course_end);
        TextView vocTextSign = rootView.findViewById(R.id.first_frame_void_of_course_sign);
        TextView mercRetroTextPanel = rootView.findViewById(R.id.first_frame_mercury_retrograde_text);
        ImageView moonPhaseImage = rootView.findViewById(R.id.first_frame_moon_image);
        try {
            JSONObject currentChartJsonObject = new JSONObject( chart.moonJson );
            titleDateOfCurrent.setText(AppUtils.reformatCloudDate(this.context, currentChartJsonObject.getString("date"), true));
            StringBuilder location = new StringBuilder();
            // With no city name, the coordinates are shown in formatted form. Otherwise the city
            // is followed by the state, or by the country when the state is empty, with %26 turned
            // back into an ampersand.
            if (this.chart.currentCity == null) {
                location.append(AppUtils.formatGpsString(this.context, null, sharedData.persistence.currentLatitude, sharedData.persistence.currentLongitude));
            } else {
                location.append(this.chart.currentCity);
                if (this.chart.currentState == null || this.chart.currentState.isEmpty()) {
                    location.append(", ").append(this.chart.currentCountry.replace("%26", "&"));
                } else {
                    location.append(", ").append(this.chart.currentState);
                }
            }
            if (sharedData.persistence.useGPS)
            {
                location.append(this.requireActivity().getResources().getString(R.string.current_gps_detected));
            }
            titleLocationofCurrent.setText(location.toString());
            StringBuilder vocBuilder = new StringBuilder();
            boolean showVoc = true;
            String voidOfCourseString = currentChartJsonObject.getString("VoC Moon");
            // A void-of-course value containing none hides the void button further down. Otherwise
            // the text after the first colon-space becomes its detail line, and the separate sign
            // view is hidden.
            if (voidOfCourseString.contains("none"))
            {
                showVoc = false;
            }
            else {
                String[] parts = voidOfCourseString.split(": ");
                if (parts.length >= 2) {
                    vocBuilder.append(parts[1]);
                }
                vocTextSign.setVisibility(View.GONE);
            }
            vocTextPanel.setVisibility(View.VISIBLE);

            // The phase text picks the drawable by name. For the label, Phase is removed and Moon
            // is added if missing, so Waxing Crescent Phase becomes Waxing Crescent Moon.
            String moonPhase = currentChartJsonObject.getString("Moon Phase");
            String moonPhaseImageId = AppUtils.getMoonPhaseImageId(moonPhase);
            moonPhaseImage.setImageResource(this.context.getResources().getIdentifier(moonPhaseImageId,"drawable",this.context.getPackageName()));
            moonPhase = moonPhase.replace(" Phase","");
            SpannableStringBuilder moonPhaseAndSign = new SpannableStringBuilder(moonPhase);
            if (!moonPhase.contains("Moon"))
            {
                moonPhaseAndSign.append(" Moon");
            }
            moonPhaseAndSign.append(this.context.getResources().getString(R.string.Moon_In_Phrase));

            // The sign phrase is split on the word in between spaces, and its second piece on a
            // spaced dash. With a dash, the left part is the sign and the right part the void-end
            // text. Without one, the sign is the text before the first colon, and the void panel
            // comes from VoC End. A phrase without the word in throws here. The span start is
            // taken before the sign is appended, so only the sign gets the medium font.
            String moonSign = currentChartJsonObject.getString("Sign Phrase");
            String signItems[] = moonSign.split(" in ");
            String signDetail[] = signItems[1].split(" - ");
            int moonSignStartSpan = moonPhaseAndSign.length();
            if (signDetail.length == 1) {
                int signPosition = signItems[1].indexOf(":");
                if (signPosition != -1) {
                    moonPhaseAndSign.append(signItems[1].substring(0,signPosition));
                    String voidEndInfo = currentChartJsonObject.getString("VoC End");
                    if (voidEndInfo.isEmpty()) {
                        vocTextPanel.setVisibility(View.GONE);
                    } else {
                        // After Moon enters becomes Enters and the first colon is dropped, the
                        // text is split at its third space and the Merc_Retro_Intro string is
                        // placed between the halves. For example, Enters Aries on Monday has
                        // spaces at 6, 12 and 15, giving Enters Aries on, the intro, then Monday.
                        // The search ends at -1 and hides the panel when the text has no space or
                        // exactly two.
                        voidEndInfo = voidEndInfo.replace("Moon enters","Enters");
                        voidEndInfo = voidEndInfo.replaceFirst(":","");
                        int lastSpace = voidEndInfo.indexOf(" ");
                        lastSpace = voidEndInfo.indexOf(" ",lastSpace+1);
                        lastSpace = voidEndInfo.indexOf(" ",lastSpace+1);
                        if (lastSpace != -1) {
                            StringBuilder voidEnd = new StringBuilder();
                            voidEnd.append(voidEndInfo.substring(0, lastSpace)).append(this.requireActivity().getResources().getString(R.string.Merc_Retro_Intro)).append(voidEndInfo.substring(lastSpace + 1));
                            vocTextPanel.setText(voidEnd.toString());
                        } else {
                            vocTextPanel.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {
                moonPhaseAndSign.append(signDetail[0].trim());
                vocTextPanel.setText(signDetail[1].trim().replace("Moon enters","Enters"));
            }
            Typeface typeface = ResourcesCompat.getFont(this.context, R.font.montserrat_medium);
            TypefaceSpan typefaceSpan = new TypefaceSpan(typeface);
            moonPhaseAndSign.setSpan(typefaceSpan,moonSignStartSpan,moonPhaseAndSign.length(),0);
            moonPhaseText.setText(moonPhaseAndSign);

            // The first word of Current or Next, with colons removed, decides the layout. For
            // next, the title plus the period goes into the text panel and the retrograde button
            // is hidden. Otherwise the panel is hidden and the button shows the period. The period
            // starts with a space and uses the before-phrase when From is empty.
            JSONObject mercRetroText = currentChartJsonObject.getJSONObject("Merc Retro");
            String retroTitle = mercRetroText.getString("Current or Next" );
            retroTitle = retroTitle.replace(":","");
            boolean isNext = retroTitle.split(" ")[0].trim().equalsIgnoreCase("next");
            String startString = mercRetroText.getString("From" );
            String endString = mercRetroText.getString("To" );
            StringBuilder retroPeriod = new StringBuilder();
            retroPeriod.append(" ");
            if (startString.isEmpty()) {
                retroPeriod.append(this.context.getResources().getString(R.string.last_retrograde_was_before));
            } else {
                retroPeriod.append(AppUtils.reformatCloudDate(this.context, startString, false));
                retroPeriod.append(this.context.getResources().getString(R.string.to_str));

             }
             retroPeriod.append(AppUtils.reformatCloudDate(this.context, endString, false));
            if (!isNext) {
                mercRetroTextPanel.setVisibility(View.GONE);
            } else {
                String retroText = retroTitle + retroPeriod;
                mercRetroTextPanel.setText(retroText);
            }
            // Setup the Sun button
            this.sun = new PlanetValue("Sun", this.chart.json);
            // Both values are parsed from chart.json, the base chart from the server, not from
            // moonJson.
            this.moon = new PlanetValue("Moon", this.chart.json);

            // The change button runs refresh, which reloads the chart and then opens the details
            // screen.
            RelativeLayout detailsButton = rootView.findViewById(R.id.change_button);
            TextView planetName = detailsButton.findViewById(R.id.change_button_text);
            planetName.setText(this.context.getResources().getString(R.string.change_button_title));
            detailsButton.setOnClickListener(this::onRefreshClick);
            RelativeLayout sunButton = rootView.findViewById(R.id.planet_chooser_sun);
                ImageView sunImage = sunButton.findViewById(R.id.planets_image);
                // The icon is looked up by drawable name from the planet's button name, and the
                // header shows the rising-sign label followed by the sign.
                sunImage.setImageResource(this.context.getResources().getIdentifier(sun.planetButtonName, "drawable", this.context.getPackageName()));
                TextView planetValue = sunButton.findViewById(R.id.planet_panel_header_text);
                planetValue.setText(this.context.getResources().getString(R.string.Sun_Rising_Sign) + sun.sign);
                TextView planetValueDetails = sunButton.findViewById(R.id.planet_details_text);
                planetValueDetails.setText(sun.coordinates);
                sunButton.setOnClickListener(this::onSunClick);
            RelativeLayout moonButton = rootView.findViewById(R.id.planet_chooser_moon);
                ImageView moonImage = moonButton.findViewById(R.id.planets_image);
                moonImage.setImageResource(this.context.getResources().getIdentifier(moon.planetButtonName, "drawable", this.context.getPackageName()));
                TextView moonPlanetValue = moonButton.findViewById(R.id.planet_panel_header_text);
                moonPlanetValue.setText(this.context.getResources().getString(R.string.in_str) + moon.sign);
                TextView moonPlanetValueDetails = moonButton.findViewById(R.id.planet_details_text);
                moonPlanetValueDetails.setText(moon.coordinates);
                moonButton.setOnClickListener(this::onMoonClick);
            RelativeLayout vocButton = rootView.findViewById(R.id.planet_chooser_void);
            // The void button is filled and made clickable only when a void-of-course period was
            // found; otherwise it is hidden.
            if (showVoc) {
                ImageView vocImage = vocButton.findViewById(R.id.planets_image);
                    vocImage.setImageResource(R.drawable.planet_extra_option_void_moon_icon);
                    TextView vocPlanetValue = vocButton.findViewById(R.id.planet_panel_header_text);
                    vocPlanetValue.setText(this.context.getResources().getString(R.string.void_moon));
                    TextView vocPlanetValueDetails = vocButton.findViewById(R.id.planet_details_text);
                    vocPlanetValueDetails.setText(vocBuilder.toString());
                    vocButton.setVisibility(View.VISIBLE);
                    vocButton.setOnClickListener(this::onVocClick);
            }
            else {
               vocButton.setVisibility(View.GONE);
            }
            RelativeLayout mercRetrobutton = rootView.findViewById(R.id.planet_chooser_mercury_retro);
            // The retrograde button appears only when the period is current rather than next,
            // which mirrors the text panel above.
            if (!isNext) {
                    ImageView mercImage = mercRetrobutton.findViewById(R.id.planets_image);
                    mercImage.setImageResource(R.drawable.planet_extra_option_mercury_retro_icon);
                    TextView mercTitle = mercRetrobutton.findViewById(R.id.planet_panel_header_text);
                    mercTitle.setText(this.context.getResources().getString(R.string.Mercury_Retro_Title));
                    TextView mercDetails = mercRetrobutton.findViewById(R.id.planet_details_text);
                    mercDetails.setText(retroPeriod.toString());
                    mercRetrobutton.setVisibility(View.VISIBLE);
                    mercRetrobutton.setOnClickListener(this::onMercRetroClick);
            }
            else {
               mercRetrobutton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.logError(this.context,"Current","Exception initializing Current view", AppUtils.stackTraceToString(e),null);
        }
    }


    /**
     *  This method decides whether to setup the location with GPS coordinates
     *  or use the default configured by the user in settings.
     */
    private void restoreLocation()
    {
        // Nothing happens before a chart exists.
        if (chart == null)
            return;
        // Restore the last known location
        if (sharedData.persistence.useGPS)
        {
            // In GPS mode the coordinates are refreshed on a separate thread, and the results
            // reach the chart through the location listeners rather than here.
            new Thread( this::refreshGPSCoordinates ).start();
        }
        else
        {
            // The default place is copied onto the chart and saved. The last-checked coordinates
            // are reset to 0.0, so the next GPS reading compares as a move and falls under the
            // 15-minute throttle.
            this.chart.currentCity = sharedData.persistence.chartDefaultCity;
            this.chart.currentState = sharedData.persistence.chartDefaultState;
            this.chart.currentCountry = sharedData.persistence.chartDefaultCountry;
            chartStore.replaceGeneralChart(chart);
            sharedData.persistence.lastCheckedCurrentLatitude = 0.0;
            sharedData.persistence.lastCheckedCurrentLongitude = 0.0;
        }
    }

    /**
     * Toasts are suppressed while useGpsFallback is set. Any exception from showing one is
     * swallowed.
     */
    private  void showToast(String message)
    {
        try {
            if (!sharedData.persistence.useGpsFallback) {
                AppUtils.showToast(message);
            }
        }
        catch (Exception ignored){}
    }

    /**
     * The activity is stored as the ResultListener that onCreateView notifies. A host that does
     * not implement it fails here with a ClassCastException naming the context.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location client, context, database helper and state map are all set up before
        // restoreLocation runs at the end, because the location callbacks and normalizeState need
        // them.
        locationProvider = LocationServices.getFusedLocationProviderClient(requireActivity());
        this.context = getActivity();
        chartStore = ChartsDBHelper.getInstance(requireActivity());
        buildStateAbbreviations();
        chart = chartStore.getCurrentChart();
        // On first use a blank current chart is created with a tagged id and the user's default
        // place, and saved so later reads from the store find it.
        if (chart == null)
        {
            // Create a default blank chart a use the user's default on first use.
            chart = new ChartStructure();
            chart.chartType = "current";
            chart.chartId = AppUtils.generateTaggedId("Current");
            chart.currentCountry = sharedData.persistence.chartDefaultCountry;
            chart.currentState = sharedData.persistence.chartDefaultState;
            chart.currentCity = sharedData.persistence.chartDefaultCity;
            chartStore.replaceGeneralChart(chart);
        }
        restoreLocation();
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Tells the host the screen is launching before the layout is inflated.
        listener.onResult("Current", "Launching");
        rootView = inflater.inflate(R.layout.interpretation_panel, container, false);
        context = getActivity();
        if (context != null) {
            chartStore = ChartsDBHelper.getInstance(context);
        }
        // The chart is read from the store again, replacing the one loaded in onCreate. If the
        // store returns null, restoreLocation does nothing and onResume creates a default chart.
        chart = chartStore.getCurrentChart();
        restoreLocation();
        // The status bar is set to black, and the existing system UI flags are ORed with the
        // constant shown rather than replaced.
        this.requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.black));
        this.requireActivity()
                .getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        this.requireActivity()
                                .getWindow()
                                .getDecorView()
                                .getWindowSystemUiVisibility() | 0x00000500);
        TextView titleView = rootView.findViewById(R.id.first_frame_title);
        TextView dateText = rootView.findViewById(R.id.first_frame_date);
        // The title and date are pushed down by the status bar height so they do not sit under it.
        int statusHeight = AppUtils.getStatusBarHeight(getActivity());
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).topMargin = statusHeight;
        ((RelativeLayout.LayoutParams) dateText.getLayoutParams()).topMargin = statusHeight;
        return rootView;
    }

    /**
     * Saving the shared settings here keeps GPS mode, the refresh stamps and the coordinates when
     * the app is paused. The background switches back to the standard image.
     */
    @Override
    public void onPause() {
        super.onPause();
        sharedData.persistence.saveSettings();
        ((MainActivity) requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.tp_standard_background));
    }

    /**
     * Switches to the interpretation background and shows the footer. A missing chart is created
     * with the default place and always loaded. An existing one goes through needsReload, which
     * either starts a reload or draws what is stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.interpretation_background));

        RelativeLayout crystalFooter = (RelativeLayout) requireActivity().findViewById(R.id.footer);
        crystalFooter.setVisibility(View.VISIBLE);
        if (chart == null) {
            chart = new ChartStructure();
            chart.chartType = "current";
            chart.chartId = AppUtils.generateTaggedId("Current");
            chart.currentCountry = sharedData.persistence.chartDefaultCountry;
            chart.currentState = sharedData.persistence.chartDefaultState;
            chart.currentCity = sharedData.persistence.chartDefaultCity;
            chartStore.replaceGeneralChart(chart);
            loadChartData();
        } else {
            if (needsReload()) {
                loadChartData();
            } else {
                populateView();
            }
        }
    }

}
