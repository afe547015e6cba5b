/*
 * Finds the planets and aspects of a chart whose interpretation texts are not yet stored, posts
 * them to the interpretations server, and saves the returned texts through ChartsDBHelper. One
 * constructor parses a chart's JSON, so run scans its aspects and points and checks the database
 * for each. The other takes ready-made point and aspect arrays, which run posts without any
 * database check. Both paths meet in fetchInterpretations, which posts on the running thread and
 * passes the reply to parseInterpretations. For relationship charts each text is saved twice:
 * under the chart type with markup resolved, and under "harmony" with the conditional sections cut
 * out.
 */
package app.chart2;

import android.content.Context;

import app.model.AspectVersion;
import app.model.AspectValue;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.model.ServerUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.onboarding.UserDataResetter;

import org.json.JSONArray;
import org.json.JSONObject;

//Collects the chart's aspects and planets that lack stored interpretations, fetches them from the cloud and saves them
//Runs as a separate thread (Runnable)

public class InterpretationLoader implements Runnable {
    private Context context;
    private JSONObject chartJson;
    private ChartsDBHelper database;
    private JSONArray aspectsList;
    private JSONArray planetsList;
    /**
     * AspectVersion entries already looked at in this run; only the chart constructor creates it,
     * and only the chart path reads it.
     */
    private ArrayList matchedAspects;
    private String interpType;
    private HashMap requestParams;
    /**
     * Chooses the path in run: true posts the given arrays as they are, false scans chartJson
     * first.
     */
    private boolean fromArrays;
    /**
     * Its chartType keys every database lookup and every aspect save.
     */
    private ChartStructure chartData;

    public InterpretationLoader(Context incoming, String type, ChartStructure chart) {
        try {
            // A missing chart JSON or the literal text "null" returns at once, leaving chartJson
            // null and fromArrays false, so run does nothing.
            if (chart.json == null || chart.json.equals("null")) {
                return;
            }
            chartData = new ChartStructure(chart);
            context = incoming;
            chartJson = new JSONObject(chartData.json);
            interpType = type;
            database = ChartsDBHelper.getInstance(context);
            aspectsList = new JSONArray();
            planetsList = new JSONArray();
            matchedAspects = new ArrayList();
            fromArrays = false;
        } catch (Exception e) {
            // If parsing throws, chartJson stays null and run again skips the scan.
            AppUtils.logError(incoming, "LoadInterpsThread", "Error parsing interp JSON", AppUtils.stackTraceToString(e), null);
        }
    }

    public InterpretationLoader(Context incoming, String type, String index1, JSONArray points, JSONArray aspects) {
        try {
            // chartType and interpType both take type here, so planet and aspect texts are saved
            // under the same type.
            chartData = new ChartStructure();
            chartData.chartType = type;
            chartData.natalChartId1 = index1;
            context = incoming;
            interpType = type;
            database = ChartsDBHelper.getInstance(context);
            // Both arrays are rebuilt from their text, so later changes to the caller's arrays do
            // not reach the lists posted here.
            aspectsList = new JSONArray(aspects.toString());
            planetsList = new JSONArray(points.toString());
            fromArrays = true;
        } catch (Exception e) {
            AppUtils.logError(incoming, "LoadInterpsThread", "Error parsing interp planets/arrays", AppUtils.stackTraceToString(e), null);
        }

    }

    private void addAspectIfNeeded(AspectValue theAspect) {
        try {
            // Aspects are deduplicated by their major and minor keys only.
            AspectVersion aspectVersion = new AspectVersion(theAspect.majorKey, theAspect.minorKey);
            // Linear scan; an aspect matching one already seen returns at once, so each key pair
            // reaches the database check at most once per run.
            for (int index = 0; index < matchedAspects.size(); index++) {
                if (aspectVersion.matches((AspectVersion)matchedAspects.get(index))) return; //already processed
            }

            //Add to processed list
            matchedAspects.add(aspectVersion);

            //If aspect not in database, add it to list for which we will fetch interps
            if (!database.interpExists(chartData.chartType, "ASPECT", theAspect.majorKey, theAspect.minorKey, false) || (chartData.chartType.equals("relationship") && !database.interpExists("harmony", "ASPECT", theAspect.majorKey, theAspect.minorKey, false))) {
                // Reached when the chart type lacks this aspect text or, for relationship charts,
                // when the harmony copy is missing; either gap requests the pair again so both
                // copies get saved.
                try {
                    //Add value to array list of new aspects to process
                    JSONObject interpInfo = new JSONObject();
                    interpInfo.put("major", theAspect.majorKey);
                    interpInfo.put("minor", theAspect.minorKey);
                    // The raw aspect and planet names travel with the keys so the server can tell
                    // which aspect the keys belong to.
                    interpInfo.put("aspect", theAspect.rawAspect);
                    interpInfo.put("p1", theAspect.rawFirstPlanet);
                    interpInfo.put("p2", theAspect.rawSecondPlanet);
                    aspectsList.put(interpInfo);
                } catch (Exception e) {
                    AppUtils.logError(context, "LoadInterpsThread", "Error creating aspect interp list", AppUtils.stackTraceToString(e), null);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null aspect, is logged and the aspect is left out of the
            // request.
            if (theAspect != null) {
                AppUtils.logError(context, "LoadInterpsThread", "addToListIfNeeded exception for:" + theAspect, AppUtils.stackTraceToString(e), null);
            } else {
                AppUtils.logError(context, "LoadInterpsThread", "addToListIfNeeded received null aspect", null, null);
            }
        }
    }

    //Posts the aspect and planet lists to the cloud when a network is available
    private void fetchInterpretations() {
        // Without a network nothing is posted or saved, and the collected lists live only in this
        // object.
        if (AppUtils.isNetworkConnected(context)) {
            requestParams = new HashMap(); // We will fill this with all the params, then post them
            try {
                JSONObject op = AppUtils.buildRequestJson("fetchInterpretations");

                // A null interpType skips the post entirely, even when the lists hold entries.
                if (interpType != null) {
                    switch (interpType) {
                        case "transit":
                            op.put("request_subtype", "transit");
                            break;
                        case "progression":
                            op.put("request_subtype", "progression");
                            break;
                        case "solar return":
                            op.put("request_subtype", "solar return");
                            break;
                        case "current":
                            op.put("request_subtype", "current");
                            break;
                        case "solar arc":
                            op.put("request_subtype", "solar arc");
                            break;
                        case "relationship":
                            op.put("request_subtype", "relationship");
                            break;
                        case "composite":
                            op.put("request_subtype", "composite");
                            break;
                        // Any type not listed above, including "natal" itself, is sent as natal.
                        default:
                            op.put("request_subtype", "natal");
                    }

                    op.put("aspects_list", aspectsList);
                    op.put("planets_list", planetsList);
                    requestParams.put("request_json", op.toString());

                    // postForm runs directly on the current thread, so this call blocks until the
                    // reply arrives.
                    String response = AppUtils.postForm(requestParams, ServerUrls.interpretationsUrl);
                    parseInterpretations(response);
                }

            } catch (Exception e) {
                AppUtils.logError(context, "LoadInterpsThread", "Error creating fetchInterps request", AppUtils.stackTraceToString(e), null);
            }
        }
    }

    private void parseInterpretations(String response) {
        // A null or empty reply falls through to the log at the end, and nothing is saved.
        if (response != null && !response.equals("")) {
            try {
                JSONObject or = new JSONObject(response);

                int statusInt = or.getInt("status");

                // Status 0 goes on to save the texts; 12, 8 and 9 reset the local user data and
                // stop without saving; any other status is logged and the reply is dropped.
                switch (statusInt) {
                    case 0:
                        break;

                    // These statuses reset the local user data
                    case 12:
                    case 8:
                    case 9:
                        UserDataResetter resetter = new UserDataResetter(context);
                        resetter.resetUserData(true);
                        return;

                    default:
                        AppUtils.logError(context, "LoadInterpsThread", "fetchInterpretation returned error", " in result:" + response + " for params:" + requestParams.toString(), null);
                        return;
                }

                // A reply without subscription_level counts as level 0 when the sync state is
                // updated.
                int subscriptionLevel = or.optInt("subscription_level", 0);

                AppUtils.updateSyncState(context, subscriptionLevel);

                // getJSONObject throws if value is missing, which the outer catch logs.
                JSONObject ov = or.getJSONObject("value");

                //Parse response and update database.
                //The value holds an array of planet interpretations and an array of aspect interpretations.  Each entry holds an object with the keys and an object with the data
                try {
                    //Handle planet interps
                    if (ov.has("planet_interpretations")) {
                        JSONArray planetsArray = new JSONArray(ov.getJSONArray("planet_interpretations").toString());
                        for (int index = 0; index < planetsArray.length(); index++) {
                            JSONObject temp = planetsArray.getJSONObject(index);

                            JSONObject keys = temp.getJSONObject("keys");
                            JSONObject data = temp.getJSONObject("data");

                            JSONArray interps = new JSONArray(data.getJSONArray("interps").toString());

                            String planet = keys.getString("planet");
                            String sign = keys.getString("sign");
                            String house = keys.getString("house");
                            // A missing active flag reads as false, the same flag the lookup in
                            // run checks.
                            boolean active = keys.optBoolean("active", false);

                            // An empty interps array saves nothing, so the same planet is
                            // requested again on a later run.
                            if (interps.length() > 0) {
                                // The text saved is the JSON text of the whole interps array, not
                                // a single entry.
                                String interpText = interps.toString().trim();
                                // Planet texts are saved under interpType while aspect texts below
                                // use chartData.chartType; the two match when built from arrays.
                                database.saveInterpretation(interpType, planet, house, sign, active, stripTags(interpText));
                                if (interpType.equals("relationship")) {
                                    //Build the harmony text by removing each <IF R> ... <ENDIF> section;
                                    //a section starting with <IF R><PAR> leaves a paragraph break in its place
                                    while (interpText.contains("<IF R>")) {
                                        // Example: "A <IF R>x<ENDIF> B" gives pre "A " and a post
                                        // that trims to "B", so the text becomes "A B"; each pass
                                        // removes the first remaining section.
                                        int ifStart = interpText.indexOf("<IF R>");
                                        int start = interpText.indexOf("<IF R><PAR>");
                                        String pre = interpText.substring(0, ifStart);
                                        String post = interpText.substring(ifStart);
                                        // 7 is the length of "<ENDIF>". If no "<ENDIF>" follows,
                                        // indexOf gives -1 and only the six-character "<IF R>" tag
                                        // is dropped, so the loop still ends.
                                        post = post.substring(post.indexOf("<ENDIF>") + 7).trim();
                                        // The two indexes are equal only when the first section
                                        // opens with "<IF R><PAR>", and then a paragraph break
                                        // replaces it.
                                        if (ifStart == start)
                                            interpText = pre + "\n\n" + post;
                                        else
                                            interpText = pre + post;
                                    }
                                    // After the sections are gone, the remaining markup is
                                    // converted the same way as in the chart-type copy.
                                    String harmonyText = stripTags(interpText);
                                    database.saveInterpretation("harmony", planet, house, sign, active, harmonyText);
                                }
                            }
                        }
                    }

                    //Handle aspect interps
                    if (ov.has("aspect_interpretations")) {
                        JSONArray aspectsArray = new JSONArray(ov.getJSONArray("aspect_interpretations").toString());

                        for (int index = 0; index < aspectsArray.length(); index++) {
                            JSONObject temp = aspectsArray.getJSONObject(index);
                            JSONObject keys = temp.getJSONObject("keys");
                            JSONObject data = temp.getJSONObject("data");

                            JSONArray interps = new JSONArray(data.getJSONArray("interps").toString());
                            String major = keys.getString("major");
                            String minor = keys.getString("minor");

                            if (interps.length() > 0) {
                                String interpText = interps.toString().trim();
                                // Aspects use "ASPECT" in the planet slot, major in the house
                                // slot, minor in the sign slot and false for active, the same
                                // layout interpExists is given in addAspectIfNeeded.
                                database.saveInterpretation(chartData.chartType, "ASPECT", major, minor, false, stripTags(interpText));
                                if (interpType.equals("relationship")) {
                                    // The same section removal as for planets builds the harmony
                                    // copy.
                                    while (interpText.contains("<IF R>")) {
                                        int ifStart = interpText.indexOf("<IF R>");
                                        int start = interpText.indexOf("<IF R><PAR>");
                                        String pre = interpText.substring(0, ifStart);
                                        String post = interpText.substring(ifStart);
                                        post = post.substring(post.indexOf("<ENDIF>") + 7).trim();
                                        if (ifStart == start)
                                            interpText = pre + "\n\n" + post;
                                        else
                                            interpText = pre + post;
                                    }
                                    String harmonyText = stripTags(interpText);
                                    database.saveInterpretation("harmony", "ASPECT", major, minor, false, harmonyText);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Entries saved before a failing one stay saved; the remaining entries are
                    // skipped.
                    AppUtils.logError(context, "LoadInterpsThread", "JSonError parsing returned aspects", " in result:" + response + " for params:" + requestParams.toString()+ " Error: " + e.getMessage(), null);
                }
            } catch (Exception e) {
                AppUtils.logError(context, "LoadInterpsThread", "JSonError parsing returned aspects", " in result:" + response + " for params:" + requestParams.toString() + " Error: " + e.getMessage(), null);
            }
        } else {
            AppUtils.logError(context, "LoadInterpsThread", "Null response from Interpretation", " for params: " + requestParams + " Cloud response: " + response, null);
        }
    }

    /**
     * Order matters: "<IF R><PAR>" must be replaced before "<IF R>", or its "<PAR>" would be left
     * behind; for example "A<P>B" becomes "A", a blank line, then "B". A null input is returned as
     * null.
     */
    private String stripTags(String string) {
        String result = string;
        if (string != null) {
            result = string.replaceAll("<IF R><PAR>", "\n\n");
            result = result.replaceAll("<IF R>", "");
            result = result.replaceAll("<ENDIF>", "");
            result = result.replaceAll("<ELSE>", "");
            result = result.replaceAll("<P>", "\n\n");

        }
        return result;
    }

    //Builds a search list of aspects and planets to send to cloud server from chart, then sends it
    @Override
    public void run() {
        // The array path posts without checking the database, even when both arrays are empty.
        if (fromArrays) {
            fetchInterpretations();
        } else {
            if (!(chartJson == null)) {
                // Handle aspects
                try {
                    // A chart without an aspects object throws here; it is logged and the planet
                    // scan still runs.
                    JSONObject aspectsObject = chartJson.getJSONObject("aspects");
                    if (aspectsObject.length() > 0) {
                        for (Iterator<String> it = aspectsObject.keys(); it.hasNext(); ) {
                            String aspectKey = it.next();
                            JSONObject aspects = new JSONObject(aspectsObject.getJSONObject(aspectKey).toString());
                            try {
                                // An aspect that fails to convert is logged and skipped, and the
                                // loop goes on to the next key.
                                addAspectIfNeeded(new AspectValue(context, aspects));
                            } catch (Exception e) {
                                AppUtils.logError(context, "LoadInterpsThread", "Error parsing aspect to add to list:" + aspects, AppUtils.stackTraceToString(e), null);
                            }
                        }
                    }
                } catch (Exception e1) {
                    AppUtils.logError(context, "LoadInterpsThread", "Error creating aspects object:" + chartJson, AppUtils.stackTraceToString(e1), null);
                }

                // Handle planets
                try {
                    JSONObject points = chartJson.getJSONObject("points");

                    if (points.length() > 0) {
                        //Cycle through all the planets and collect those missing an interpretation
                        for (int p = 0; p < AstroConstants.planetNames.length; p++) {
                            String planet = AstroConstants.planetNames[p];
                            if (points.has(planet)) {
                                JSONObject thePlanet = points.getJSONObject(planet);
                                JSONArray thePlanetPosition = thePlanet.getJSONArray("position");
                                // The first element of position is taken as the sign.
                                String thePlanetSign = thePlanetPosition.getString(0);
                                //Get house and check if active in that house
                                String thePlanetHouse = thePlanet.getString("house");
                                // getBoolean throws when "Active in house" is missing; the outer
                                // catch takes it, so the planets after this one are not checked.
                                boolean aPlanetActive = thePlanet.getBoolean("Active in house");
                                //Validate that an interpretation exists for this planet in this house with this sign and active flag
                                //Build json array of a list of planets/houses/signs/actives to query online for interpretations
                                if (!database.interpExists(chartData.chartType, planet, thePlanetHouse, thePlanetSign, aPlanetActive) || (chartData.chartType.equals("relationship") && !database.interpExists("harmony", planet, thePlanetHouse, thePlanetSign, aPlanetActive))) {
                                    // Same rule as for aspects: the planet is requested if the
                                    // chart-type text is missing or, for relationship charts, the
                                    // harmony text is missing.
                                    try {
                                        //Add to array list of new objects to process
                                        JSONObject aJsonPlanet = new JSONObject();
                                        aJsonPlanet.put("point", planet);
                                        aJsonPlanet.put("sign", thePlanetSign);
                                        aJsonPlanet.put("house", thePlanetHouse);
                                        aJsonPlanet.put("active", aPlanetActive);
                                        planetsList.put(aJsonPlanet);
                                    } catch (Exception e) {
                                        AppUtils.logError(context, "LoadInterpsThread", "Error creating planet interp list", AppUtils.stackTraceToString(e), null);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e2) {
                    AppUtils.logError(context, "LoadInterpsThread", "Error parsing chart JSON", AppUtils.stackTraceToString(e2), null);
                }

                try {
                    int pCnt = planetsList.length();
                    int aCnt = aspectsList.length();
                    // The server is called only when at least one planet or aspect lacks stored
                    // text.
                    if (pCnt + aCnt > 0) {
                        fetchInterpretations(); //Search cloud db for interpretations for the aspectsList and planetsList
                    }
                } catch (Exception e4) {
                    AppUtils.logError(context, "LoadInterpsThread", "Failed creating planets or aspects array", AppUtils.stackTraceToString(e4), null);
                }
            }
        }
    }
}
