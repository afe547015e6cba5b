/*
 * Finds which planet and aspect interpretations a chart needs that the local database lacks,
 * fetches them in one blocking server request and caches the replies. The constructor parses the
 * chart's JSON. loadInterpretations then fills aspectInterps through addAspectIfNeeded and fills
 * planetInterps itself. It then calls fetchInterpretations, which posts both lists and passes the
 * reply to parseInterpretations to be saved. For relationship charts each reply is saved a second
 * time under the harmony type, with its conditional blocks resolved. The lists and addedAspects
 * are never cleared, so an instance serves one loadInterpretations call.
 */
package app.onboarding;

import android.content.Context;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.AspectValue;
import app.model.AspectVersion;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.model.ServerUrls;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterpretationLoader {

    /**
     * Parsed chart JSON. It stays null when the chart has no JSON or the constructor fails, which
     * makes loadInterpretations return at once.
     */
    private JSONObject chartJSON;
    /**
     * Sent as the request subtype and used as the type key for saved planet interpretations.
     * Aspect interpretations are saved and looked up under chart.chartType instead.
     */
    private String requestType;
    /**
     * Aspect request items with major, minor, aspect, p1 and p2 keys, filled by addAspectIfNeeded.
     */
    private JSONArray aspectInterps;
    /**
     * Planet request items with point, sign, house and active keys, filled by loadInterpretations.
     */
    private JSONArray planetInterps;
    private ChartsDBHelper chartsDBHelper;
    private ChartStructure chart;
    /**
     * Form fields of the fetch; parseInterpretations puts them into its log messages.
     */
    private HashMap requestParams;
    /**
     * AspectVersion keys already seen by this instance, so each major/minor pair is considered
     * only once.
     */
    private ArrayList addedAspects;

    private Context context;

    /* Synchronous: the interpretations are requested on the calling thread */
    public InterpretationLoader(Context context, String requestType, ChartStructure chart) {
        try {
            // A chart whose json is null or the text "null" leaves every field unset.
            if (chart.json == null || chart.json.equals("null")) {
                return;
            }
            this.chart = new ChartStructure(chart);

            this.context = context;
            this.chartJSON = new JSONObject(this.chart.json);
            this.requestType = requestType;
            this.chartsDBHelper = ChartsDBHelper.getInstance(context);
            this.aspectInterps = new JSONArray();
            this.planetInterps = new JSONArray();
            this.addedAspects = new ArrayList();
        } catch (Exception e) {
            AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error parsing interp JSON", AppUtils.stackTraceToString(e),
                    null);
        }
    }

    private void addAspectIfNeeded (AspectValue av) {
        try {
            // avoid us sending more than one of the same aspect interpretation request.
            AspectVersion newAspect = new AspectVersion(av.majorKey, av.minorKey);
            // Linear scan; AspectVersion.matches decides whether two pairs count as the same.
            for (int i = 0; i < this.addedAspects.size(); i++) {
                if (newAspect.matches((AspectVersion) this.addedAspects.get(i))) {
                    return;
                }
            }
            // The key is recorded before the cache check, so a pair found in the database is also
            // not looked up again.
            this.addedAspects.add(newAspect);

            // do not send aspect request if it exists in the local db.
            if (chartsDBHelper.interpExists(this.chart.chartType, "ASPECT", av.majorKey, av.minorKey, false)) {
                // Localized relationship charts require harmony interp to be in the local database
                if (this.chart.chartType.equals("relationship")) {
                    // For relationship charts, skipping the request needs both the relationship
                    // entry and the harmony entry cached. A missing harmony entry still sends the
                    // aspect.
                    if (chartsDBHelper.interpExists("harmony", "ASPECT", av.majorKey, av.minorKey, false)) {
                        return;
                    }
                } else {
                    return;
                }
            }

            // add the aspect to the list of aspects that need interpretations
            try {
                JSONObject aspect = new JSONObject();
                aspect.put("major", av.majorKey);
                aspect.put("minor", av.minorKey);
                aspect.put("aspect", av.rawAspect);
                aspect.put("p1", av.rawFirstPlanet);
                aspect.put("p2", av.rawSecondPlanet);
                this.aspectInterps.put(aspect);
            } catch (Exception e) {
                AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error creating aspect interp list",
                        AppUtils.stackTraceToString(e), null);
            }

        } catch (Exception e) {
            // A null av fails at its first field access and lands here; it is logged without a
            // stack trace.
            if (av != null) {
                AppUtils.logError(context, "LoadInterpretationsSynchronously", "addToListIfNeeded exception for:" + av,
                        AppUtils.stackTraceToString(e), null);
            } else {
                AppUtils.logError(context, "LoadInterpretationsSynchronously", "addToListIfNeeded received null aspect", null, null);
            }

        }
    }

    private void parseInterpretations(String json) {
        // A null or empty reply is logged with the request params, and nothing is cached.
        if (json == null || json.equals("")) {
            // No interps
            AppUtils.logError(context, "LoadInterpretationsSynchronously", "Null response from Interpretation", " for params: "
                    + this.requestParams + " Cloud response: " + json, null);
            return;
        }

        try {
            JSONObject interpsList = new JSONObject(json);

            // A missing status key throws, and the outer catch below logs it.
            int status = interpsList.getInt("status");
            if (status != 0) {
                // Statuses 12, 8 and 9 reset the user data; any other nonzero status is only
                // logged.
                if (status == 12 || status == 8 || status == 9) {
                    UserDataResetter upgradeDialog = new UserDataResetter(context);
                    upgradeDialog.resetUserData(true);
                } else {
                    AppUtils.logError(context, "LoadInterpretationsSynchronously", "fetchInterpretation returned error", " in result:" + json + " for params:"
                            + this.requestParams.toString(), null);
                }
                return;
            }

            // pass on the subscription level from the message
            int subscriptionLevel = interpsList.optInt("subscription_level", 0);
            // The level defaults to 0 when absent. It is passed on before "value" is read, so it
            // applies even if parsing fails later.
            AppUtils.updateSyncState(context, subscriptionLevel);

            interpsList = interpsList.getJSONObject("value");


            if (interpsList.has("planet_interpretations")) {
                /* save the planet interps to the cache table for future reference */
                try {
                    // Iterate through the planet interps and save them in the cache db table
                    JSONArray planetInterpsValues = new JSONArray(interpsList.getJSONArray("planet_interpretations").toString());
                    for (int i = 0; i < planetInterpsValues.length(); i++) {
                        JSONObject planetInterpretation = planetInterpsValues.getJSONObject(i);
                        JSONObject planetData = planetInterpretation.getJSONObject("keys");
                        JSONArray interps = new JSONArray(planetInterpretation.getJSONObject("data").getJSONArray("interps").toString());

                        String planet = planetData.getString("planet");
                        String sign = planetData.getString("sign");
                        String house = planetData.getString("house");
                        boolean activeInHouse = planetData.optBoolean("active", false);

                        if (interps.length() <= 0 ) {
                            // This planet does not have an interpretation returned for it. Continue on to next one.
                            continue;

                        }

                        // The text saved is the JSON text of the interps array, markup included
                        // until stripMarkup converts it.
                        String interpretation = interps.toString().trim();
                        // save the planet interpretation to the local planet interpretations database table
                        this.chartsDBHelper.saveInterpretation(requestType, planet, house, sign, activeInHouse, stripMarkup(interpretation));

                        // Interpretation to use for harmony is the same as for relationship.
                        if (requestType.equals("relationship")) {
                            // Each pass keeps the text before the first "<IF R>" and the text
                            // after the next "<ENDIF>" (7 characters, hence +7), dropping the
                            // block. For example, "A <IF R>B<ENDIF> C" becomes "A C", while "A <IF
                            // R><PAR>B<ENDIF> C" has equal indexes and becomes "A \n\nC". With no
                            // "<ENDIF>", -1 + 7 = 6 is the length of "<IF R>", so only the tag
                            // goes. The string shrinks each pass, so the loop ends.
                            while (interpretation.contains("<IF R>")) {
                                int ideal = interpretation.indexOf("<IF R>");
                                int realistic = interpretation.indexOf("<IF R><PAR>");
                                String ideal_interp = interpretation.substring(0,ideal);
                                String remainder = interpretation.substring(ideal);
                                remainder = remainder.substring(remainder.indexOf("<ENDIF>") + 7).trim();
                                if (ideal == realistic) {
                                    interpretation = ideal_interp + "\n\n" + remainder;
                                } else {
                                    interpretation = ideal_interp + remainder;
                                }
                            }

                            // With no "<IF R>" left, stripMarkup turns "<P>" into blank lines and
                            // removes any leftover "<ENDIF>" and "<ELSE>".
                            interpretation = stripMarkup(interpretation);
                            // save the planet interpretation to the local planet interpretations database table
                            this.chartsDBHelper.saveInterpretation("harmony", planet, house, sign, activeInHouse, interpretation);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(context, "LoadInterpretationsSynchronously", "JSonError parsing returned aspects", " in result:" + json
                            + " for params:" + this.requestParams.toString() + " Error: " + e.getMessage(), null);
                    // Returning here means an error in the planet section also skips the aspect
                    // section.
                    return;
                }
            }

            if (interpsList.has("aspect_interpretations")) {
                /* save the aspect interps to the cache table for future reference */
                try {
                    // Iterate through the aspect interps and save them in the cache db table.
                    JSONArray aspectInterpsValues = new JSONArray(interpsList.getJSONArray("aspect_interpretations").toString());
                    for (int i = 0; i < aspectInterpsValues.length(); i++) {
                        JSONObject aspectInterpretation = aspectInterpsValues.getJSONObject(i);
                        JSONObject aspectData = aspectInterpretation.getJSONObject("keys");
                        JSONArray interps = new JSONArray(aspectInterpretation.getJSONObject("data").getJSONArray("interps").toString());

                        String majorPlanetName = aspectData.getString("major");
                        String minorPlanetName = aspectData.getString("minor");

                        if (interps.length() <= 0 ) {
                            // This aspect does not have an interpretation returned for it. Continue on to next one.
                            continue;

                        }

                        String interpretation = interps.toString().trim();
                        // save the aspect interpretation to the local interpretations database table
                        this.chartsDBHelper.saveInterpretation(this.chart.chartType, "ASPECT", majorPlanetName, minorPlanetName, false, stripMarkup(interpretation));

                        // Interpretation to use for harmony is the same as for relationship
                        if (requestType.equals("relationship")) {
                            // Same block resolution as for planets, so the harmony copy drops the
                            // conditional text.
                            while (interpretation.contains("<IF R>")) {
                                int ideal = interpretation.indexOf("<IF R>");
                                int realistic = interpretation.indexOf("<IF R><PAR>");
                                String ideal_interp = interpretation.substring(0,ideal);
                                String remainder = interpretation.substring(ideal);
                                remainder = remainder.substring(remainder.indexOf("<ENDIF>") + 7).trim();
                                if (ideal == realistic) {
                                    interpretation = ideal_interp + "\n\n" + remainder;
                                } else {
                                    interpretation = ideal_interp + remainder;
                                }
                            }

                            interpretation = stripMarkup(interpretation);
                            // save the aspect interpretation to the local interpretations database table
                            this.chartsDBHelper.saveInterpretation("harmony", "ASPECT", majorPlanetName, minorPlanetName, false, interpretation);
                        }
                    }
                } catch (Exception e) {
                    // Unlike the planet section, an error here only logs.
                    AppUtils.logError(context, "LoadInterpretationsSynchronously", "JSonError parsing returned aspects", " in result:" + json
                            + " for params:" + this.requestParams.toString() + " Error: " + e.getMessage(), null);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(context, "LoadInterpretationsSynchronously", "JSonError parsing returned aspects", " in result:" + json + " for params:"
                    + this.requestParams.toString() + " Error: " + e.getMessage(), null);
        }

    }

    /**
     * Returns null for null input; otherwise converts the markup tags to plain text.
     */
    private String stripMarkup(String interp){
        String stripped;
        if (interp != null) {
            // cleanup the ideal/realistic tags
            interp = interp.replaceAll("<IF R><PAR>","\n\n");
            interp = interp.replaceAll("<IF R>","");
            interp = interp.replaceAll("<ENDIF>","");
            interp = interp.replaceAll("<ELSE>","");
            interp = interp.replaceAll("<P>","\n\n");
            stripped = interp;
        } else {
            stripped = null;
        }

        return stripped;
    }

    private void fetchInterpretations() {
        // Without a network connection nothing is sent or logged, and the collected lists go
        // unused.
        if (AppUtils.isNetworkConnected(this.context)) {
            this.requestParams = new HashMap();
            try {
                JSONObject request = AppUtils.buildRequestJson("fetchInterpretations");
                // tell the server which chart type the interpretations are for
                if (requestType != null) {
                    switch (requestType) {
                        case "transit":
                            request.put("request_subtype", "transit");
                            break;
                        case "progression":
                            request.put("request_subtype", "progression");
                            break;
                        case "solar arc":
                            request.put("request_subtype", "solar arc");
                            break;
                        case "current":
                            request.put("request_subtype", "current");
                            break;
                        case "solar return":
                            request.put("request_subtype", "solar return");
                            break;
                        case "relationship":
                            request.put("request_subtype", "relationship");
                            break;
                        case "composite":
                            request.put("request_subtype", "composite");
                            break;
                        default:
                            request.put("request_subtype", "natal");
                            break;
                    }

                    // Both lists go in one request, even when one of them is empty.
                    request.put("aspects_list", aspectInterps);
                    request.put("planets_list", planetInterps);

                    requestParams.put("request_json", request.toString());

                    // send the request
                    String json = AppUtils.postForm(requestParams, ServerUrls.interpretationsUrl);
                    parseInterpretations(json);
                }
            } catch (Exception e) {
                AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error creating fetchInterps request", AppUtils.stackTraceToString(e), null);
            }
        }
    }

    /* loadInterpretations() does three things:
        1 - Loop through the aspects and call addAspectIfNeeded()
        2 - Loop through the planets and add those whose interpretations are not cached
        3 - If any interps were needed, call fetchInterpretations()
     */
    public void loadInterpretations() {
        if (this.chartJSON == null) {
            return;
        }
        try {
            // A missing "aspects" object throws and is logged, and planets are still processed
            // afterwards.
            JSONObject aspectsJSON = this.chartJSON.getJSONObject("aspects");
                if (aspectsJSON.length() > 0) {
                    Iterator<String> keys = aspectsJSON.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Avoid corrupting aspectJSON by making a copy.
                        JSONObject aspectCopy = new JSONObject(aspectsJSON.getJSONObject(key).toString());
                        /* add to the list if needed */
                        try {
                            // Replaces the stored context with the application context. Later
                            // logging and the network check in fetchInterpretations use that
                            // context.
                            Context context = this.context = SharedData.getInstance().getApplicationContext();
                            // An aspect that fails to build or add is logged, and the loop moves
                            // on to the next key.
                            AspectValue aspectValue = new AspectValue(context, aspectCopy);
                            // aspect interpretation request content gets built here.
                            addAspectIfNeeded(aspectValue);
                        } catch (Exception e) {
                            AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error parsing aspect to add to list:" + aspectCopy,
                                    AppUtils.stackTraceToString(e), null);

                        }
                    }
                }

        } catch (Exception e) {
            AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error creating aspects object:" + this.chartJSON, AppUtils.stackTraceToString(e),
                    null);
        }

        try {
            // Build the list of planets that need interpretations
            JSONObject pointsJSON = this.chartJSON.getJSONObject("points");

            if (pointsJSON.length() > 0) {
                // Only names in AstroConstants.planetNames are checked, in that order; other
                // points in the chart are ignored.
                for (int i = 0; i < AstroConstants.planetNames.length; i++) {
                    String planet = AstroConstants.planetNames[i];
                    if (pointsJSON.has(planet)) {
                        JSONObject pointJSON = pointsJSON.getJSONObject(planet);
                        JSONArray positionJSON = pointJSON.getJSONArray("position");
                        // The sign is the first element of "position". A missing "Active in house"
                        // makes getBoolean throw, which ends the planet loop through the outer
                        // catch.
                        String sign = positionJSON.getString(0);
                        String house = pointJSON.getString("house");
                        boolean activeInHouse = pointJSON.getBoolean("Active in house");

                        // add the planet unless its interpretations already exist in the local database
                        if (!this.chartsDBHelper.interpExists(this.chart.chartType, planet, house, sign, activeInHouse)
                                || this.chart.chartType.equals("relationship")
                                && !this.chartsDBHelper.interpExists("harmony", planet, house, sign, activeInHouse)) {
                            // add the planet to the list of planets that need interpretations
                            try {
                                // Reached when the planet is missing for the chart type or, for
                                // relationship charts (&& binds before ||), when its harmony entry
                                // is missing.
                                JSONObject planetItem = new JSONObject();
                                planetItem.put("point", planet);
                                planetItem.put("sign", sign);
                                planetItem.put("house", house);
                                planetItem.put("active", activeInHouse);
                                this.planetInterps.put(planetItem);
                            } catch (Exception e) {
                                AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error creating planet interp list", AppUtils.stackTraceToString(e), null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(context, "LoadInterpretationsSynchronously", "Error parsing chart JSON", AppUtils.stackTraceToString(e), null);
        }

        try {
            // One request covers both lists. For example, no aspects and two planets gives 0 + 2 >
            // 0, so a fetch is made.
            if (this.planetInterps.length() + this.aspectInterps.length() > 0 ) {
                // make http request
                fetchInterpretations();
            }
        } catch (Exception e) {
            AppUtils.logError(context, "LoadInterpretationsSynchronously", "Failed creating planets or aspects array", AppUtils.stackTraceToString(e), null);
        }

    }

}
