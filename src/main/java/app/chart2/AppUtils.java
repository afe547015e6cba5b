/*
 * Holds stateless static helpers and one piece of shared state, the request code sent with cloud
 * error reports. Most account and settings helpers change the AppSettings reached through
 * SharedData.getInstance().persistence and call saveSettings after each change, so every change is
 * stored at once. Cloud requests start from buildRequestJson's session fields and go out through
 * postForm. postForm blocks, so it must run off the main thread, as logError does by starting its
 * own thread. Chart settings move between a ChartStructure, its JSON form and the user's defaults
 * through buildChartSettingsJson, applyChartSettingsJson and applyChartSettings. The name helpers
 * turn sign, planet and house texts into resource names via slug, signIndex and houseNumber.
 */
package app.chart2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.model.AppSettings;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.model.ServerUrls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: cloud requests and session fields, logging, navigation,
 * chart files and settings, formatting and the resource names of astrological items.
 * Resource names: planet drawables planet_&lt;name&gt;, aspects aspect_&lt;name&gt;, sign glyphs
 * sign_&lt;sign&gt;, sign symbols symbol_&lt;sign&gt;, houses house_&lt;n&gt;, elements element_&lt;e&gt;,
 * modes mode_&lt;m&gt;, moon phases moon_&lt;phase&gt;; learn strings learn_&lt;name&gt; and
 * learn_&lt;name&gt;_def (names lower case, other characters as "_").
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * Indexed like AstroConstants.zodiacSigns, as are RULERS, KEYWORDS and DURATIONS; signIndex
     * supplies the index.
     */
    private static final String[] SIGN_SYMBOLS = {"ram", "bull", "twins", "crab", "lion", "virgin",
            "scales", "scorpion", "archer", "goat", "waterbearer", "fish"};
    /**
     * Used with index % 4, so the elements repeat every four signs: index 5 gives Earth.
     */
    private static final String[] ELEMENTS = {"Fire", "Earth", "Air", "Water"};
    /**
     * Used with index % 3: index 5 gives Mutable, and index 3 gives Cardinal again.
     */
    private static final String[] MODES = {"Cardinal", "Fixed", "Mutable"};
    /**
     * Two rulers are joined by ", ", the separator that getSignPlanetKeys and
     * getRulerPlanetImageIds split on.
     */
    private static final String[] RULERS = {"Mars", "Venus", "Mercury", "Moon", "Sun", "Mercury",
            "Venus", "Pluto, Mars", "Jupiter", "Saturn", "Uranus, Saturn", "Neptune, Jupiter"};
    private static final String[] KEYWORDS = {"I am", "I have", "I think", "I feel", "I will",
            "I analyze", "I balance", "I desire", "I see", "I use", "I know", "I believe"};
    private static final String[] DURATIONS = {"March 21 - April 19", "April 20 - May 20",
            "May 21 - June 20", "June 21 - July 22", "July 23 - August 22", "August 23 - September 22",
            "September 23 - October 22", "October 23 - November 21", "November 22 - December 21",
            "December 22 - January 19", "January 20 - February 18", "February 19 - March 20"};
    // First day of the later sign in each month (0-based months)
    private static final int[] SIGN_CUSP_DAY = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    /** Request code of the request being started; logged with errors. */
    private static int requestCode;

    private AppUtils() {
    }

    // ------------------------------------------------------------------ logging

    /** Logs the error and reports it to the cloud error log when a network is there. */
    public static void logError(Context context, String tag, String message, String detail, String extra) {
        // Always logged locally first, whatever then happens to the cloud report.
        Log.e(tag, message + (detail != null ? " " + detail : "") + (extra != null ? " " + extra : ""));
        // The cloud report needs a configured URL, a context and a connected network; without any
        // of them only the local log remains.
        if (ServerUrls.logErrorToCloudUrl == null || context == null || !isNetworkConnected(context)) return;
        try {
            JSONObject request = buildRequestJson("logErrorToCloud");
            // With org.json, put with a null value removes the key, so a null detail or extra is
            // simply absent from the report.
            request.put("tag", tag).put("message", message).put("detail", detail).put("extra", extra)
                    .put("request_code", requestCode);
            HashMap<String, String> params = new HashMap<>();
            params.put("request_json", request.toString());
            // postForm blocks on the network, so it runs on its own thread and logError can be
            // called from the main thread; the reply is ignored.
            new Thread(() -> postForm(params, ServerUrls.logErrorToCloudUrl)).start();
        } catch (Exception e) {
            // Failures here go only to Log.e and never back into logError, so a failing report
            // cannot start another one.
            Log.e(TAG, "logError", e);
        }
    }

    public static String stackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void setRequestCode(int code) {
        requestCode = code;
    }

    public static void logFacebookEvent(String sku) {
        Log.i("AppEvents", "purchase " + sku);
    }

    // ------------------------------------------------------------------ UI

    public static void showToast(String text) {
        Context context = SharedData.getInstance();
        // Posting to the main looper lets callers on any thread show the toast;
        // SharedData.getInstance() serves as its Context.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /** Server status 23: the user must confirm the account before the request can go through. */
    public static void showConfirmDialog(Context context) {
        String message = context.getResources().getString(R.string.confirm_account_message);
        // A dialog needs a FragmentActivity's fragment manager, so any other context shows the
        // message as a toast instead.
        if (!(context instanceof FragmentActivity)) {
            showToast(message);
            return;
        }
        MessageDialog dialog = MessageDialog.newInstance(null, message, null,
                context.getResources().getString(R.string.ok_button));
        dialog.setPositiveListener(v -> dialog.dismiss());
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), MessageDialog.TAG);
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's status_bar_height dimension; an id of 0 means it was not found,
        // and the height is then 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int dpToPixels(int dp) {
        // Uses the system display density: at density 2.75, 1 dp gives round(2.75) = 3 pixels, and
        // 0 dp gives 0.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static CharSequence underlineText(String text) {
        SpannableString underlined = new SpannableString(text);
        underlined.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        return underlined;
    }

    public static int getStringResourceId(Context context, String name) {
        // Returns 0 when no string resource has that name.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    // ------------------------------------------------------------------ navigation

    /** Replaces the main screen and puts the change on the back stack under the tag. */
    public static void startFragment(Context context, String tag, Fragment fragment) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.MainLayout, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * Shows a tab's root screen again: clears the back stack and makes the screen its one entry,
     * named by the tag (MainActivity reads that name, and acts on back only above that entry).
     */
    public static void restoreFragment(Context context, String tag, Fragment fragment) {
        // The context must be a FragmentActivity; any other context throws ClassCastException
        // here.
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        // The pop and the new transaction are both queued on the manager and run in that order, so
        // the new screen lands on an empty stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.MainLayout, fragment, tag).addToBackStack(tag).commit();
    }

    /** Opens the fragment over the current screen, which stays below it. */
    public static void startModalFragment(Context context, String tag, Fragment fragment) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(R.id.MainLayout, fragment, tag).addToBackStack(tag).commit();
    }

    public static void startFragmentInContainer(FragmentManager fm, int containerId, String tag, Fragment fragment) {
        // Called with a fragment's child manager, as PlanetsFragment does, the entry goes on that
        // fragment's own back stack rather than the activity's.
        fm.beginTransaction().replace(containerId, fragment, tag).addToBackStack(tag).commit();
    }

    // ------------------------------------------------------------------ network

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, or no active network, counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Blocking form POST of the params; returns the reply body, or null on any failure. */
    public static String postForm(Map<?, ?> params, String url) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<?, ?> e : params.entrySet()) {
                // Pairs are joined with '&', each key and value URL-encoded as UTF-8, in the map's
                // iteration order.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect time-out is 30 seconds and the read time-out 90 seconds; hitting either
            // one throws and ends in the null return below.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(90000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The try-with-resources closes the request stream before the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200..299 returns null without reading the body, the same result a
            // caller gets for a network failure.
            if (conn.getResponseCode() / 100 != 2) return null;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads until the stream ends; the whole reply is held in memory and then decoded
                // as UTF-8.
                for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
                return reply.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "postForm " + url, e);
            return null;
        } finally {
            // Runs on every path, including the early null return for a bad status.
            if (conn != null) conn.disconnect();
        }
    }

    /** The common request fields: the action and the session of the user. */
    public static JSONObject buildRequestJson(String action) {
        // The session is read from the stored AppSettings on each call, so a new login shows up in
        // the next request built.
        AppSettings settings = SharedData.getInstance().persistence;
        JSONObject request = new JSONObject();
        try {
            // Null session values are left out, because org.json's put removes a key given null. A
            // JSONException stops the chain and keeps the keys put so far.
            request.put("request", action).put("session_id", settings.sessionId)
                    .put("session_password", settings.sessionPassword).put("customer_id", settings.customerId)
                    .put("client_type_id", "android").put("user_domain", "calranex");
        } catch (Exception ignored) {
        }
        return request;
    }

    public static void setApiTargetUrl(String url) {
        ServerUrls.setBaseUrl(url);
    }

    /** A reply may redirect the app to another server (test directive "api_target_url"). */
    public static void setApiTargetFromJson(JSONObject json) {
        // A missing or empty api_target_url changes nothing; otherwise the base URL switches and
        // is saved with the settings.
        String url = json.optString("api_target_url", "");
        if (!url.isEmpty()) {
            setApiTargetUrl(url);
            SharedData.getInstance().persistence.saveSettings();
        }
    }

    /** The Places/Geocoding key (userEmail) and the interpretation cache key (userId). */
    public static void setApiKeys() {
        SharedData sharedData = SharedData.getInstance();
        sharedData.userEmail = sharedData.getString(R.string.places_api_key);
        sharedData.userId = sharedData.getString(R.string.interp_cache_key);
    }

    /** After a failed request the local charts may differ from the server: sync them again. */
    public static void handleSessionError(Context context) {
        SharedData sharedData = SharedData.getInstance();
        sharedData.syncPending = true;
        sharedData.persistence.chartsLastSynch = 0;
        sharedData.persistence.saveSettings();
    }

    // ------------------------------------------------------------------ account

    public static void updateSyncState(Context context, int subscriptionLevel) {
        AppSettings settings = SharedData.getInstance().persistence;
        // Any level above 0 sets both flags, and a level of 0 or below clears both.
        settings.hasActiveCloudSubscription = subscriptionLevel > 0;
        settings.cloudAcknowledgedSubscription = subscriptionLevel > 0;
        settings.saveSettings();
    }

    /** Keeps the account data of a login or sign-up reply: user name and global settings. */
    public static void saveAccountInfo(Context context, JSONObject result) {
        JSONObject value = result.optJSONObject("value");
        // The user name comes from the reply's value object, while applyGlobalSettingsJson below
        // reads its keys from the top level of the reply.
        if (value != null && value.has("username")) {
            SharedData.getInstance().persistence.userName = value.optString("username");
        }
        applyGlobalSettingsJson(context, result);
    }

    public static void applyLoginResult(JSONObject result) {
        SharedData sharedData = SharedData.getInstance();
        sharedData.persistence.hasLoggedInForReal = true;
        sharedData.persistence.currentNeedsUpdating = true;
        sharedData.chartsDirty = true;
        sharedData.persistence.saveSettings();
    }

    /** Global settings of a reply: global_chart_settings, global_client_settings, default_house_calc. */
    public static void applyGlobalSettingsJson(Context context, JSONObject root) {
        SharedData sharedData = SharedData.getInstance();
        AppSettings settings = sharedData.persistence;
        JSONObject chartSettings = root.optJSONObject("global_chart_settings");
        if (chartSettings != null) {
            // The reply's settings are laid over a new ChartStructure. Once applyChartSettings
            // copies it, a key the reply omits takes that new chart's value, not the user's
            // current default.
            ChartStructure chart = new ChartStructure();
            applyChartSettingsJson(chart, chartSettings.toString());
            applyChartSettings(chart);
        }
        JSONObject clientSettings = root.optJSONObject("global_client_settings");
        if (clientSettings != null) {
            // A missing key keeps the current GPS choice.
            settings.useGPS = clientSettings.optBoolean("current_may_use_gps", settings.useGPS);
        }
        String houseKey = root.optString("default_house_calc", "");
        if (!houseKey.isEmpty()) {
            Object name = sharedData.keyToLocalizedHouseCalc.get(houseKey);
            // A known key is stored as its localized name; an unknown one is stored as the key
            // itself.
            settings.defaultHousecalc = name != null ? (String) name : houseKey;
        }
        // This one save covers the GPS and house changes; applyChartSettings has already saved on
        // its own.
        settings.saveSettings();
    }

    /** Points toward the review prompt. */
    public static void addUsageCount(int points) {
        AppSettings settings = SharedData.getInstance().persistence;
        // PlanetsFragment adds 5 on its first load; the total is saved at once.
        settings.nagPoints += points;
        settings.saveSettings();
    }

    /** Global settings changed: the current chart must be computed again. */
    public static void markCurrentChartViewed() {
        AppSettings settings = SharedData.getInstance().persistence;
        settings.currentNeedsUpdating = true;
        settings.saveSettings();
    }

    // ------------------------------------------------------------------ purchase

    public static JSONObject buildPurchaseJson(String orderId, String token, String packageName, String sku) {
        JSONObject purchase = new JSONObject();
        try {
            // Describes a store purchase for the cloud: the gateway name plus the order, token,
            // package and product ids. A JSON error keeps the keys put so far.
            purchase.put("gateway", "google_play_store").put("order_id", orderId)
                    .put("purchase_token", token).put("package_name", packageName).put("product_id", sku);
        } catch (Exception ignored) {
        }
        return purchase;
    }

    public static JSONObject buildFreeChartPurchaseJson() {
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("gateway", "free").put("product_id", "free_chart")
                    .put("purchase_time", System.currentTimeMillis() / 1000);
        } catch (Exception ignored) {
        }
        return purchase;
    }

    // ------------------------------------------------------------------ settings

    public static JSONObject buildChartSettingsJson(ChartStructure c) {
        JSONObject json = new JSONObject();
        try {
            // The keys match those applyChartSettingsJson reads, so a chart's settings survive a
            // round trip. default_house_calc carries houseCalc as the chart holds it, with no key
            // lookup.
            json.put("house_cusp_margin", c.houseCuspMargin).put("other_centaurs", c.otherCentaursFlag)
                    .put("major_asteroids", c.majorAsteroidsFlag).put("eris_tnos", c.erisTNOFlag)
                    .put("smaller_tnos", c.includeSmallerTNOs).put("lilith_vertex", c.lilithVertexFlag)
                    .put("day_night_formula", c.dayNightFormulaFlag).put("mean_node", c.meanNodeFlag)
                    .put("minor_aspects", c.minorAspectsFlag).put("one_degree_only", c.oneDegreeOnlyFlag)
                    .put("include_lunar_nodes", c.includeLunarFlag).put("include_asteroids", c.includeAsteroidsFlag)
                    .put("include_centaurs", c.includeCentaursFlag).put("include_eris_tnos", c.includeErisTNOsFlag)
                    .put("show_aspect_lines", c.showAspectLines).put("draw_thin_aspects", c.drawThinAspects)
                    .put("aspect_lines_to_biwheel", c.aspectLinesToBiWheel).put("include_eris", c.includeEris)
                    .put("include_makemake", c.includeMakemake).put("include_haumea", c.includeHaumea)
                    .put("include_sedna", c.includeSedna).put("include_chiron", c.includeChiron)
                    .put("default_house_calc", c.houseCalc);
        } catch (Exception ignored) {
        }
        return json;
    }

    /** The inverse of buildChartSettingsJson; keys that are absent leave the chart's value. */
    public static void applyChartSettingsJson(ChartStructure c, String settings) {
        try {
            // Text that is not JSON fails here, before any field changes, and is logged with the
            // text as extra.
            JSONObject j = new JSONObject(settings);
            c.houseCuspMargin = j.optInt("house_cusp_margin", c.houseCuspMargin);
            c.otherCentaursFlag = j.optBoolean("other_centaurs", c.otherCentaursFlag);
            c.majorAsteroidsFlag = j.optBoolean("major_asteroids", c.majorAsteroidsFlag);
            c.erisTNOFlag = j.optBoolean("eris_tnos", c.erisTNOFlag);
            c.includeSmallerTNOs = j.optBoolean("smaller_tnos", c.includeSmallerTNOs);
            c.lilithVertexFlag = j.optBoolean("lilith_vertex", c.lilithVertexFlag);
            c.dayNightFormulaFlag = j.optBoolean("day_night_formula", c.dayNightFormulaFlag);
            c.meanNodeFlag = j.optBoolean("mean_node", c.meanNodeFlag);
            c.minorAspectsFlag = j.optBoolean("minor_aspects", c.minorAspectsFlag);
            c.oneDegreeOnlyFlag = j.optBoolean("one_degree_only", c.oneDegreeOnlyFlag);
            c.includeLunarFlag = j.optBoolean("include_lunar_nodes", c.includeLunarFlag);
            c.includeAsteroidsFlag = j.optBoolean("include_asteroids", c.includeAsteroidsFlag);
            c.includeCentaursFlag = j.optBoolean("include_centaurs", c.includeCentaursFlag);
            c.includeErisTNOsFlag = j.optBoolean("include_eris_tnos", c.includeErisTNOsFlag);
            c.showAspectLines = j.optBoolean("show_aspect_lines", c.showAspectLines);
            c.drawThinAspects = j.optBoolean("draw_thin_aspects", c.drawThinAspects);
            c.aspectLinesToBiWheel = j.optBoolean("aspect_lines_to_biwheel", c.aspectLinesToBiWheel);
            c.includeEris = j.optBoolean("include_eris", c.includeEris);
            c.includeMakemake = j.optBoolean("include_makemake", c.includeMakemake);
            c.includeHaumea = j.optBoolean("include_haumea", c.includeHaumea);
            c.includeSedna = j.optBoolean("include_sedna", c.includeSedna);
            c.includeChiron = j.optBoolean("include_chiron", c.includeChiron);
            // the cloud sends the house system as a key (EQUAL for EQUALHSE), the app keeps its localized name
            String house = j.optString("default_house_calc", c.houseCalc);
            Object name = SharedData.getInstance().keyToLocalizedHouseCalc.get("EQUAL".equals(house) ? "EQUALHSE" : house);
            // A house value with no localized name, such as an unknown key, is kept as given.
            c.houseCalc = name != null ? (String) name : house;
        } catch (Exception e) {
            logError(SharedData.getInstance(), TAG, "applyChartSettingsJson", stackTraceToString(e), settings);
        }
    }

    /** The user's defaults, as sent with updateGlobalSettings. */
    public static JSONObject buildDefaultSettingsJson() {
        SharedData sharedData = SharedData.getInstance();
        JSONObject json = new JSONObject();
        try {
            // The chart settings come from a new ChartStructure, not from
            // defaultChartSettingsString.
            json.put("global_chart_settings", buildChartSettingsJson(new ChartStructure()));
            json.put("global_client_settings", new JSONObject().put("current_may_use_gps", sharedData.persistence.useGPS));
            Object key = sharedData.localizedToKeyHouseCalc.get(sharedData.persistence.defaultHousecalc);
            // The stored localized name goes out as its key when one is known, and otherwise as
            // the stored text; applyGlobalSettingsJson maps it back the other way.
            json.put("default_house_calc", key != null ? key : sharedData.persistence.defaultHousecalc);
        } catch (Exception e) {
            logError(sharedData, TAG, "buildDefaultSettingsJson", stackTraceToString(e), null);
        }
        return json;
    }

    /** Makes the chart's settings the user's defaults. */
    public static void applyChartSettings(ChartStructure c) {
        AppSettings s = SharedData.getInstance().persistence;
        // houseCuspMargin goes to defaultHouseCuspMargin, the one field stored under a different
        // name.
        s.defaultHouseCuspMargin = c.houseCuspMargin;
        s.otherCentaursFlag = c.otherCentaursFlag;
        s.majorAsteroidsFlag = c.majorAsteroidsFlag;
        s.erisTNOFlag = c.erisTNOFlag;
        s.includeSmallerTNOs = c.includeSmallerTNOs;
        s.lilithVertexFlag = c.lilithVertexFlag;
        s.dayNightFormulaFlag = c.dayNightFormulaFlag;
        s.meanNodeFlag = c.meanNodeFlag;
        s.minorAspectsFlag = c.minorAspectsFlag;
        s.oneDegreeOnlyFlag = c.oneDegreeOnlyFlag;
        s.includeLunarFlag = c.includeLunarFlag;
        s.includeAsteroidsFlag = c.includeAsteroidsFlag;
        s.includeCentaursFlag = c.includeCentaursFlag;
        s.includeErisTNOsFlag = c.includeErisTNOsFlag;
        s.showAspectLines = c.showAspectLines;
        s.drawThinAspects = c.drawThinAspects;
        s.aspectLinesToBiWheel = c.aspectLinesToBiWheel;
        s.includeEris = c.includeEris;
        s.includeMakemake = c.includeMakemake;
        s.includeHaumea = c.includeHaumea;
        s.includeSedna = c.includeSedna;
        s.includeChiron = c.includeChiron;
        // A null houseCalc leaves the previous default house system in place.
        if (c.houseCalc != null) s.defaultHousecalc = c.houseCalc;
        // Keeps a JSON snapshot of the same settings beside the separate fields.
        s.defaultChartSettingsString = buildChartSettingsJson(c).toString();
        s.saveSettings();
    }

    // ------------------------------------------------------------------ storage

    /** Writes the decoded image to the files dir under the name; returns the name, null on failure. */
    public static String saveBase64Image(Context context, String base64, String name) {
        // MODE_PRIVATE replaces any file of the same name. Base64 text that cannot be decoded
        // throws, is logged and gives null.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
            // The returned name can be stored as a file id such as chartGraphId, which
            // deleteOneChartInfo later removes with deleteFile.
            return name;
        } catch (Exception e) {
            logError(context, TAG, "saveBase64Image " + name, stackTraceToString(e), null);
            return null;
        }
    }

    public static void deleteFile(Context context, String name) {
        if (name != null && !name.isEmpty()) context.deleteFile(name);
    }

    public static void deleteAllDataFiles(Context context) {
        // listFiles gives null when the directory cannot be read, and then nothing is deleted.
        File[] files = context.getFilesDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only plain files at the top level are deleted; subdirectories and their contents
            // stay.
            if (file.isFile()) file.delete();
        }
    }

    public static String encryptAes(String key, String plain) throws Exception {
        // A fresh random 16-byte IV on each call means the same text and key give different output
        // each time.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The output is the IV followed by the ciphertext, in Base64 without line breaks. For
        // example, 5 bytes of text pad to 16, giving 32 bytes in all, or 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptAes(String key, String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Takes the IV from the first 16 decoded bytes, where encryptAes writes it, and decrypts
        // the rest; input shorter than 16 bytes throws.
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        // The SHA-256 digest turns any text into a 32-byte AES key; a null key is hashed as the
        // text "null".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static void saveChart(Context context, ChartStructure chart) {
        ChartsDBHelper.getInstance(context).replaceGeneralChart(chart);
    }

    /** Deletes the chart's image files and, when deleteRow, its database row. */
    public static void deleteOneChartInfo(Context context, ChartStructure chart, boolean deleteRow) {
        // The files are deleted even when deleteRow is false, which leaves the row in place.
        deleteFile(context, chart.chartGraphId);
        deleteFile(context, chart.imagePhotoId);
        if (deleteRow) ChartsDBHelper.getInstance(context).deleteChart(chart);
    }

    /** deleteOneChartInfo for the chart and every chart made from it. */
    public static void deleteAllChartInfo(Context context, ChartStructure chart, boolean deleteRow) {
        // Sub-charts are handled before the chart itself.
        for (Object sub : ChartsDBHelper.getInstance(context).getAllAssociatedSubCharts(chart)) {
            deleteOneChartInfo(context, (ChartStructure) sub, deleteRow);
        }
        deleteOneChartInfo(context, chart, deleteRow);
    }

    /**
     * A transit, progression or solar arc chart comes with rows of the other two types for the
     * same natal chart and moment; missing ones are added as placeholders.
     */
    public static void addRelatedCharts(Context context, ChartStructure chart) {
        String[] types = {"transit", "progression", "solar arc"};
        if (!Arrays.asList(types).contains(chart.chartType)) return;
        ChartsDBHelper db = ChartsDBHelper.getInstance(context);
        for (String type : types) {
            // A type is skipped when it is the chart's own, or when getPremiumForDate finds a row
            // for the same natal chart, type, date and time. A transit chart therefore adds at
            // most progression and solar arc rows.
            if (type.equals(chart.chartType) || db.getPremiumForDate(chart.natalChartId1, type, chart.transitYear,
                    chart.transitMonth, chart.transitDay, chart.transitHour, chart.transitMinute) != null) continue;
            // Built from the chart, then given a new id and type, with chart data, graph file and
            // purchase state cleared, so the row holds no computed chart.
            ChartStructure placeholder = new ChartStructure(chart);
            placeholder.chartId = generateTaggedId("Placeholder");
            placeholder.chartType = type;
            placeholder.placeHolder = true;
            placeholder.json = null;
            placeholder.chartGraphId = null;
            placeholder.purchased = false;
            placeholder.purchaseJson = null;
            db.addGeneralChart(placeholder);
        }
    }

    public static void addAllRelatedCharts(Context context) {
        ChartsDBHelper db = ChartsDBHelper.getInstance(context);
        for (Object natal : db.getAllNatalCharts()) {
            for (Object sub : db.getAllAssociatedSubCharts((ChartStructure) natal)) {
                // Placeholders are skipped, so only real sub-charts add their missing types.
                if (!((ChartStructure) sub).placeHolder) addRelatedCharts(context, (ChartStructure) sub);
            }
        }
    }

    // ------------------------------------------------------------------ ids and compare

    public static String generateTaggedId(String prefix) {
        // For example, "Placeholder_" followed by a random 36-character UUID.
        return prefix + "_" + UUID.randomUUID();
    }

    public static boolean equalsNullSafe(String a, String b) {
        // Two nulls count as equal; a null and a non-null never do.
        return a == null ? b == null : a.equals(b);
    }

    // ------------------------------------------------------------------ formatting

    private static Date date(int year, int month0, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the seconds, milliseconds and every field not set next, so the result
        // depends only on the arguments and the default time zone.
        cal.clear();
        cal.set(year, month0, day, hour, minute);
        return cal.getTime();
    }

    public static String formatMediumDate(int year, int month0, int day) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date(year, month0, day, 0, 0));
    }

    public static String formatLongDate(int year, int month0, int day) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date(year, month0, day, 0, 0));
    }

    public static String formatTime(int hour, int minute) {
        // The fixed day only carries the hour and minute; the SHORT time format shows the time
        // alone.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date(2000, 0, 1, hour, minute));
    }

    public static String formatCurrentTime() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }

    /** The chart time ("time", "HH:MM[:SS]") from a chart's base json. */
    public static String formatTimeFromJson(Context context, String json, String caller) {
        try {
            String[] hm = new JSONObject(json).getString("time").split(":");
            // Seconds, when present, are ignored: "14:30:00" gives hour 14 and minute 30. A
            // missing time or bad JSON is logged under the caller's tag and gives an empty string.
            return formatTime(Integer.parseInt(hm[0].trim()), Integer.parseInt(hm[1].trim()));
        } catch (Exception e) {
            logError(context, caller, "formatTimeFromJson", stackTraceToString(e), json);
            return "";
        }
    }

    /** A cloud date "yyyy-MM-dd[ HH:mm[:ss]]" as a medium date, with the time when withTime. */
    public static String reformatCloudDate(Context context, String cloudDate, boolean withTime) {
        try {
            // Replacing 'T' lets ISO-style text, with a T between date and time, parse the same
            // way.
            String text = cloudDate.trim().replace('T', ' ');
            // Any text longer than 10 characters is taken to have a time, and only its first 16
            // characters, through the minutes, are parsed; seconds are dropped.
            boolean hasTime = text.length() > 10;
            Date parsed = new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.US)
                    .parse(hasTime ? text.substring(0, 16) : text);
            String out = DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed);
            return withTime && hasTime ? out + ", " + DateFormat.getTimeInstance(DateFormat.SHORT).format(parsed) : out;
        } catch (Exception e) {
            logError(context, TAG, "reformatCloudDate", stackTraceToString(e), cloudDate);
            // On failure the input is returned unchanged, so callers show the raw text.
            return cloudDate;
        }
    }

    public static String formatGpsString(Context context, String prefix, double latitude, double longitude) {
        // Signs become hemisphere letters and values keep two decimals in the default locale:
        // -12.3 and 45.678 give "12.30°S, 45.68°E".
        String text = String.format(Locale.getDefault(), "%.2f°%s, %.2f°%s", Math.abs(latitude),
                latitude < 0 ? "S" : "N", Math.abs(longitude), longitude < 0 ? "W" : "E");
        return prefix == null ? text : prefix + text;
    }

    // ------------------------------------------------------------------ astrological names

    private static String slug(String name) {
        // Lower-cases the text, turns each run of other characters into one '_' and trims edge
        // underscores: " Part of Fortune " gives "part_of_fortune", and "(Mars)" gives "mars".
        return name.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    private static int signIndex(String sign) {
        // A leading "learn_" is dropped in any case, so a learn id also finds its sign; matching
        // ignores case, and -1 means no match.
        String s = sign.trim().replaceFirst("(?i)^learn_", "");
        for (int i = 0; i < 12; i++) {
            if (AstroConstants.zodiacSigns[i].equalsIgnoreCase(s)) return i;
        }
        return -1;
    }

    private static String signSlug(String sign) {
        int i = signIndex(sign);
        // An unknown sign falls back to the slug of the text as given.
        return slug(i >= 0 ? AstroConstants.zodiacSigns[i] : sign);
    }

    private static int houseNumber(String text) {
        // Takes the first run of digits: "5th House" gives 5, "House 10" gives 10, and text with
        // no digits gives 0.
        String digits = text.replaceAll("\\D+", " ").trim().split(" ")[0];
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static String getPlanetImageId(String planet) {
        return "planet_" + slug(planet);
    }

    /** The learn key of a body; the angles are explained with the houses. */
    public static String getPlanetLearnKey(String planet) {
        // Any body other than the two angles becomes "learn_" plus its slug: "North Node" gives
        // "learn_north_node".
        if (planet.equalsIgnoreCase("Ascendant")) return "houses_001_ascendant";
        if (planet.equalsIgnoreCase("Midheaven")) return "houses_003_midheaven_or_mc";
        return "learn_" + slug(planet);
    }

    /** The planet drawable of a planet learn key. */
    public static String getPlanetApiName(String learnKey) {
        // "learn_mars" gives "planet_mars"; text without the prefix just gets "planet_" added to
        // its slug.
        return "planet_" + slug(learnKey).replaceFirst("^learn_", "");
    }

    public static int getPlanetIndex(String planet) {
        for (int i = 0; i < AstroConstants.planetNames.length; i++) {
            // Matching ignores case; the result is -1 when the name is not in
            // AstroConstants.planetNames.
            if (AstroConstants.planetNames[i].equalsIgnoreCase(planet)) return i;
        }
        return -1;
    }

    public static String getAspectImageId(String aspect) {
        return "aspect_" + slug(aspect);
    }

    public static String getSignKey(String sign) {
        return "sign_" + signSlug(sign);
    }

    /** The sun sign of a birthday (0-based month). */
    public static String getSignForDegree(int month0, int day) {
        // Wraps any month into 0..11, so -1 is read as 11.
        int m = ((month0 % 12) + 12) % 12;
        // Before the cusp day the sign index is (m + 9) % 12, and from it on (m + 10) % 12. Month
        // 2, day 21 gives index 0, whose DURATIONS entry starts on March 21; day 20 gives index
        // 11.
        return AstroConstants.zodiacSigns[(day < SIGN_CUSP_DAY[m] ? m + 9 : m + 10) % 12];
    }

    public static String getSignSymbolName(String sign) {
        int i = signIndex(sign);
        // An unknown sign gives an empty string, as do the other signIndex lookups below.
        return i >= 0 ? SIGN_SYMBOLS[i] : "";
    }

    public static String getSignSymbolImageId(String sign) {
        return "symbol_" + signSlug(sign);
    }

    public static String getSignLearnId(String sign) {
        return "learn_" + signSlug(sign);
    }

    public static String getSignKeyword(String sign) {
        int i = signIndex(sign);
        return i >= 0 ? KEYWORDS[i] : "";
    }

    public static String getSignDuration(String sign) {
        int i = signIndex(sign);
        return i >= 0 ? DURATIONS[i] : "";
    }

    public static String getSignElementName(String sign) {
        int i = signIndex(sign);
        return i >= 0 ? ELEMENTS[i % 4] : "";
    }

    public static String getSignElementImageId(String sign) {
        return "element_" + slug(getSignElementName(sign));
    }

    /** The string name of an element's definition. */
    public static String getElementDefImageId(String element) {
        return "element_" + slug(element) + "_def";
    }

    public static String getSignModeName(String sign) {
        int i = signIndex(sign);
        return i >= 0 ? MODES[i % 3] : "";
    }

    public static String getSignModeImageId(String sign) {
        return "mode_" + slug(getSignModeName(sign));
    }

    /** The string name of a mode's definition. */
    public static String getModeImageId(String mode) {
        return "mode_" + slug(mode) + "_def";
    }

    public static String getSignRulerName(String sign) {
        int i = signIndex(sign);
        return i >= 0 ? RULERS[i] : "";
    }

    /** The ruling planets' drawables. */
    public static ArrayList<String> getSignPlanetKeys(String sign) {
        ArrayList<String> keys = new ArrayList<>();
        // Each ruler of a pair becomes one drawable name: "Pluto, Mars" gives planet_pluto and
        // planet_mars. An unknown sign gives the single entry "planet_".
        for (String ruler : getSignRulerName(sign).split(", ")) keys.add(getPlanetImageId(ruler));
        return keys;
    }

    /** The definition strings of the planets in a ruler name such as "Pluto, Mars". */
    public static ArrayList<String> getRulerPlanetImageIds(String rulerName) {
        ArrayList<String> keys = new ArrayList<>();
        // "Pluto, Mars" gives learn_pluto_def and learn_mars_def; "Ascendant" gives
        // houses_001_ascendant_def.
        for (String ruler : rulerName.split(", ")) keys.add(getPlanetLearnKey(ruler) + "_def");
        return keys;
    }

    public static String getSignHouseRuledName(String sign) {
        int house = signIndex(sign) + 1;
        String[] suffix = {"th", "st", "nd", "rd"};
        // The suffix follows the last digit, except that 11 to 13 always take "th". Index 0 gives
        // "1st House", 10 gives "11th House" and 11 gives "12th House"; an unknown sign, index -1,
        // gives "0th House".
        return house + (house % 10 < 4 && (house < 11 || house > 13) ? suffix[house % 10] : "th") + " House";
    }

    public static String getSignHouseRuledImageId(String sign) {
        // Uses the same numbering as getSignHouseRuledName, so an unknown sign gives house_0.
        return "house_" + (signIndex(sign) + 1);
    }

    /** The house drawable of a text such as "5th". */
    public static String getHouseImageId(String house) {
        // Goes through houseNumber: "5th" gives house_5, and text without digits gives house_0.
        return "house_" + houseNumber(house);
    }

    /** The learn key of a text such as "5th House". */
    public static String getHouseLearnId(String house) {
        return "learn_house_" + houseNumber(house);
    }

    public static String getMoonPhaseImageId(String moonPhase) {
        // The phase name is slugged, so "Waxing Crescent" gives moon_waxing_crescent.
        return "moon_" + slug(moonPhase);
    }
}
