/*
 * Holds one chart point's display values: localized planet and sign names, image keys, formatted
 * position, house, retrograde and dispositor flags, declination data and station dates. Two
 * constructors read the server's chart JSON, either one planet's section or a whole chart whose
 * "points" object is searched for the planet. Both go through initFromObject, which logs failures
 * and leaves the object partly filled. The third constructor reads the camelCase JSON that
 * toString writes via toJson, so those two must stay in step, and it throws on bad input.
 * Localized names come from maps in the SharedData singleton.
 */
package app.model;

import com.calranex.timepassages.Datastructures.SharedData;

import app.chart2.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanetValue {

    /**
     * Raw sign key from the server position; it is private but is carried through toJson and
     * initFromExisting, so a copy keeps it.
     */
    private String rawSign;
    public String sign;
    public String house;
    public String rawPlanet;
    public String planetName;
    public String planetButtonName;
    public String planetGlyphName;
    public String signButtonName;
    public String signGlyphName;
    public String coordinates;
    public boolean activeHouse;
    public boolean retrograde;
    public boolean finalDispositor;
    public String declination;
    public JSONArray declinationAspects;
    public String nextStationDate;
    public String nextStationPos;
    public String dateRange;

    /**
     * Field initializers run before any constructor body, so this is set when initFromObject uses
     * it.
     */
    private final SharedData sharedData = SharedData.getInstance();

    /**
     * For one planet's section of chart JSON; errors are logged, never thrown.
     */
    public PlanetValue(String planet, JSONObject planetSection) {
        initFromObject(planet, planetSection);
    }

    /**
     * chartData is a whole chart as a JSON string, and planet must match a key under its "points"
     * object exactly.
     */
    public PlanetValue(String planet, String chartData) {
        loadFromChartPoints(planet, chartData);
    }

    /**
     * Expects the output of toString; unparsable JSON or a missing required key ends in
     * IllegalArgumentException, unlike the other two constructors.
     */
    public PlanetValue(String json) {
        try {
            initFromExisting(new JSONObject(json));
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonPlanetValue",
                "Error in String Constructor", AppUtils.stackTraceToString(e), null);
            throw new IllegalArgumentException("Error from String Constructor" + AppUtils.stackTraceToString(e));
        }
    }

    private void loadFromChartPoints(String planet, String chartData) {
        try {
            JSONObject chartObj = new JSONObject(chartData);
            JSONObject points = chartObj.getJSONObject("points");
            // An absent planet is not an error: the object is left with null strings and false
            // flags.
            if (points.has(planet)) {
                initFromObject(planet, points.getJSONObject(planet));
            }
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonPlanetValue",
                "Error in createObject", AppUtils.stackTraceToString(e), null);
        }
    }

    private void initFromObject(String planetRaw, JSONObject planetSection)  {
        try {
            //get data from json
            JSONArray position = planetSection.getJSONArray("position");
            // The lowercase copy is stored, but the name and image lookups use planetRaw as given,
            // so those lookups depend on the caller's casing.
            rawPlanet = planetRaw.toLowerCase();
            planetName = sharedData.keyToLocalizedPlanetNames.get(planetRaw);
            planetButtonName = AppUtils.getPlanetImageId(planetRaw);
            planetGlyphName = AppUtils.getPlanetImageId(planetRaw);
            // position holds the sign key at index 0 and a "deg:min:sec" string at index 1.
            rawSign = position.getString(0);
            // Null when the key is missing from the localization map; the substring at the end
            // then throws and the reformat is skipped.
            sign = sharedData.keyToLocalizeAstroSigns.get(rawSign);
            signGlyphName = AppUtils.getSignKey(sign);
            signButtonName = AppUtils.getSignKey(sign);
            // The raw position string is stored first so that, if the reformat at the end fails,
            // coordinates still holds it.
            coordinates = position.getString(1);
            house = planetSection.getString("house");
            // These keys are required: a missing one throws and is logged, and every field after
            // it keeps its default, such as null station dates.
            activeHouse = planetSection.getBoolean("Active in house");
            retrograde = planetSection.getBoolean("retrograde");
            if (planetSection.has("Final Dispositor")) {
                finalDispositor = planetSection.getBoolean("Final Dispositor");
            }else{
                finalDispositor = false;
            }
            if(planetSection.has("declination")) {
                declination = planetSection.getString("declination");
            }
            if(planetSection.has("declinational_aspects")) {
                declinationAspects = planetSection.getJSONArray("declinational_aspects");
            }
            // Missing station and range values become empty strings, not null.
            nextStationDate = planetSection.optString("next_station_date", "");
            nextStationPos = planetSection.optString("next_station_pos", "");
            dateRange = planetSection.optString("date_range", "");
            String coordPieces[] = position.getString(1).split(":");
            // Example: "7:05:30" with sign "Taurus" gives 7° Tau 5' 30"; degrees are kept as
            // written, while parseInt drops leading zeros from minutes and seconds. Fewer than
            // three pieces, or a sign shorter than three letters, throws here and is logged.
            coordinates = coordPieces[0] + "° "+ sign.substring(0,3) + " " + Integer.parseInt(coordPieces[1]) + "' " + Integer.parseInt(coordPieces[2]) + "\"";
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonPlanetValue",
                "Error in createObject", AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Reads the camelCase keys written by toJson; any failure is logged and rethrown as
     * IllegalArgumentException carrying the input JSON.
     */
    private void initFromExisting(JSONObject oldJson) {
        try {
            rawSign = oldJson.getString("rawSign");
            sign = oldJson.getString("sign");
            house = oldJson.getString("house");
            rawPlanet = oldJson.getString("rawPlanet");
            planetName = oldJson.getString("planetName");
            planetButtonName = oldJson.getString("planetButtonName");
            planetGlyphName = oldJson.getString("planetGlyphName");
            signButtonName = oldJson.getString("signButtonName");
            signGlyphName = oldJson.getString("signGlyphName");
            coordinates = oldJson.getString("coordinates");
            activeHouse = oldJson.getBoolean("activeHouse");
            retrograde = oldJson.getBoolean("retrograde");
            // The spaced key of the server format is checked first, so a server section passed
            // here is also read.
            if (oldJson.has("Final Dispositor")) {
                finalDispositor = oldJson.getBoolean("Final Dispositor");
            } else if (oldJson.has("finalDispositor")) {
                // key written by toJson()
                finalDispositor = oldJson.getBoolean("finalDispositor");
            } else {
                finalDispositor = false;
            }
            // Absent keys leave these null, which matches toJson dropping them when null.
            if(oldJson.has("declination")) {
                declination = oldJson.getString("declination");
            }
            if(oldJson.has("declinationAspects")) {
                declinationAspects = oldJson.getJSONArray("declinationAspects");
            }
            // Required: getString throws when the key is missing, so JSON written while these
            // values were null fails to load.
            nextStationDate = oldJson.getString("nextStationDate");
            nextStationPos = oldJson.getString("nextStationPos");
            dateRange = oldJson.getString("dateRange");
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonPlanetValue",
                "Error in createObjectFromExisting", AppUtils.stackTraceToString(e), null);
            throw new IllegalArgumentException("Invalid json string:" + oldJson.toString());
        }
    }

    /**
     * Writes every field under its own name, the format initFromExisting reads. A null value
     * removes its key, so an object whose required strings, such as sign, are null produces JSON
     * that the String constructor rejects.
     */
    private JSONObject toJson() {
        JSONObject oldJson = new JSONObject();
        try {
            oldJson.put("rawSign", rawSign);
            oldJson.put("sign", sign);
            oldJson.put("house", house);
            oldJson.put("rawPlanet", rawPlanet);
            oldJson.put("planetName", planetName);
            oldJson.put("planetButtonName", planetButtonName);
            oldJson.put("planetGlyphName", planetGlyphName);
            oldJson.put("signButtonName", signButtonName);
            oldJson.put("signGlyphName", signGlyphName);
            oldJson.put("coordinates", coordinates);
            oldJson.put("activeHouse", activeHouse);
            oldJson.put("retrograde", retrograde);
            oldJson.put("finalDispositor", finalDispositor);
            oldJson.put("declination", declination);
            // Left out when null, so initFromExisting keeps it null on reload.
            if(declinationAspects != null) {
                oldJson.put("declinationAspects", declinationAspects);
            }
            oldJson.put("nextStationDate", nextStationDate);
            oldJson.put("nextStationPos", nextStationPos);
            oldJson.put("dateRange", dateRange);
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonPlanetValue",
                "Error in toJson", AppUtils.stackTraceToString(e), null);
        }
        return oldJson;
    }

    /**
     * Returns "" only if building the string fails, since toJson already catches its own errors.
     */
    @Override
    public String toString() {
        String oldJson = "";
        try {
            oldJson = this.toJson().toString();
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonPlanetValue",
                "Error in toString", AppUtils.stackTraceToString(e), null);
        }
        return oldJson;
    }
}
