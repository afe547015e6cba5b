/*
 * Holds one aspect between two planets, both as the raw keys of a calculation result and as
 * localized names, glyph ids and strength text ready for display. The JSONObject constructor reads
 * the calculation format (keys such as Asp_Name, Planet_i and Diff), checks the aspect against
 * AstroConstants.aspectNames and localizes through SharedData's key maps. toJson writes every
 * field under its own name, and populateFromJson or the String constructor read that form back, so
 * a stored value skips the lookups. A parse failure is logged and turned into an
 * IllegalArgumentException.
 */
package app.model;

import android.content.Context;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.mapping.AspectNameMapper;

import java.util.Arrays;

import org.json.JSONObject;

public class AspectValue {
    /**
     * Localized names come from SharedData.keyToLocalizedPlanetNames; the int values are indexes
     * looked up from those localized names, not from the raw keys.
     */
    public String firstPlanetName;
    public String aspectName;
    public String secondPlanetName;
    public int firstPlanetValue;
    public int secondPlanetValue;

    /**
     * Raw keys as received, with the aspect name normalized; these, not the localized names, pick
     * the glyph images.
     */
    public String rawAspect;
    public String rawFirstPlanet;
    public String rawSecondPlanet;

    /**
     * strengthString is a localized strong, medium or weak label and deviationString the absolute
     * orb as text; the within, date range and exact-time strings stay null when the source sends
     * an empty or "null" value.
     */
    public String strengthString;
    public String withinString;
    public String dateRangeString;
    public String timeOfExact;
    public String deviationString;

    public String firstPlanetGlyphImg;
    public String secondPlanetGlyphImg;
    public String aspectGlyphImg;
    public String aspectButtonImg;

    public String majorKey;
    public String minorKey;

    /**
     * True whenever the source carries a Matching Aspect; the match fields below then describe
     * that second aspect and otherwise stay null.
     */
    public boolean isBidirectional = false;

    public boolean useMatching = false;
    public boolean flipNames = false;

    public String matchPlanet;
    public String matchPlanet2;
    public String aspectName2;
    public String strengthString2;
    public String deviationString2;

    public AspectValue() {
    }

    /**
     * Rebuilds a value from text made by toJson or toString. A failure inside populateFromJson,
     * which logs it itself, is caught here too and logged again with the raw string before the
     * IllegalArgumentException is thrown.
     */
    public AspectValue(String jsonString) {
        try {
            JSONObject jobj = new JSONObject(jsonString);
            populateFromJson(jobj);
        } catch (Exception ex) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonAspectValue",
                    jsonString + ": Exception in JsonAspectValue(String str)",
                    AppUtils.stackTraceToString(ex), null);
            throw new IllegalArgumentException("Error from String Constructor" + AppUtils.stackTraceToString(ex));
        }
    }

    /**
     * Builds a value from one calculation entry. The main aspect must pass the name check before
     * anything else is read; a missing required key such as Planet_j, Diff, Strength or
     * Interp_Major makes getString or getDouble throw, and the catch below logs the whole source
     * object and rethrows.
     */
    public AspectValue(Context context, JSONObject jobj) {
        SharedData shared = SharedData.getInstance();
        try {
            // The normalized name is the one matched exactly, through List.contains, against
            // aspectNames and then used as the key for localization and images.
            rawAspect = AspectNameMapper.normalize(jobj.getString("Asp_Name"));

            // Sanity check for known aspect
            boolean validAspect = Arrays.asList(AstroConstants.aspectNames).contains(rawAspect);
            if (!validAspect) {
                AppUtils.logError(SharedData.getInstance().persistence.context, "JsonAspectValue", "Received unknown Main aspect",  rawAspect, null);
                throw new IllegalArgumentException("Unknown Aspect:" + rawAspect);
            }

            rawFirstPlanet = jobj.getString("Planet_i");
            rawSecondPlanet = jobj.getString("Planet_j");
            // Only the size of the difference is kept: a Diff of -2.5 is stored as "2.5".
            deviationString = Double.toString(Math.abs(jobj.getDouble("Diff")));

            // A key missing from the map gives a null name, and that null is what getPlanetIndex
            // receives.
            firstPlanetName = shared.keyToLocalizedPlanetNames.get(rawFirstPlanet);
            firstPlanetValue = AppUtils.getPlanetIndex(firstPlanetName);

            aspectName = shared.keyToLocalizedAspects.get(rawAspect);

            secondPlanetName = shared.keyToLocalizedPlanetNames.get(rawSecondPlanet);
            secondPlanetValue = AppUtils.getPlanetIndex(secondPlanetName);

            aspectButtonImg = AppUtils.getAspectImageId(rawAspect);
            aspectGlyphImg = AppUtils.getAspectImageId(rawAspect);
            firstPlanetGlyphImg = AppUtils.getPlanetImageId(rawFirstPlanet);
            secondPlanetGlyphImg = AppUtils.getPlanetImageId(rawSecondPlanet);

            // compute the string
            String strength = jobj.getString("Strength");
            Context appContext = shared.getApplicationContext();
            // Strength values other than the three lowercase words match no case and leave
            // strengthString null; the labels come from the application context held by
            // SharedData, not the context argument.
            switch (strength) {
                case "strong":
                    strengthString = appContext.getResources().getString(R.string.strong_strength);
                    break;
                case "medium":
                    strengthString = appContext.getResources().getString(R.string.medium_strength);
                    break;
                case "weak":
                    strengthString = appContext.getResources().getString(R.string.weak_strength);
                    break;
            }

            majorKey = jobj.getString("Interp_Major");
            minorKey = jobj.getString("Interp_Minor");

            if (jobj.has("Date_R_Orb")) {
                withinString = jobj.getString("Date_R_Orb");

                // org.json's getString returns a JSON null as the text "null", so both that and an
                // empty string are turned back into a real null.
                if (withinString.equals("") || withinString.equals("null")) {
                    withinString = null;
                }
            }

            if (jobj.has("Date_Range")) {
                dateRangeString = jobj.getString("Date_Range");

                if (dateRangeString.equals("") || dateRangeString.equals("null")) {
                    dateRangeString = null;
                }
            }

            if (jobj.has("Time_of_Exact")) {
                timeOfExact = jobj.getString("Time_of_Exact");

                if (timeOfExact.equals("") || timeOfExact.equals("null")) {
                    timeOfExact = null;
                }
            }

            // If there is another aspect to consolidate with
            if (jobj.has("Matching Aspect")) {
                JSONObject matchingAspect = jobj.getJSONObject("Matching Aspect");
                isBidirectional = true;

                useMatching = matchingAspect.getBoolean("use_matching");
                flipNames = matchingAspect.getBoolean("flip_names");

                String tempPlanetString = matchingAspect.getString("Planet_i");
                matchPlanet = shared.keyToLocalizedPlanetNames.get(tempPlanetString);

                tempPlanetString = matchingAspect.getString("Planet_j");
                matchPlanet2 = shared.keyToLocalizedPlanetNames.get(tempPlanetString);

                // The matching aspect's name is kept apart, so rawAspect stays the main aspect.
                String matchAspect = AspectNameMapper.normalize(matchingAspect.getString("Asp_Name"));
                // Sanity check for known aspect
                validAspect = Arrays.asList(AstroConstants.aspectNames).contains(matchAspect);
                if (!validAspect) {
                    AppUtils.logError(SharedData.getInstance().persistence.context, "JsonAspectValue", "Received unknown Matching aspect",  matchAspect, null);
                    throw new IllegalArgumentException("Unknown Aspect:" + matchAspect);
                }
                // Only the localized name of the matching aspect is kept; its normalized key is
                // not stored, so rawAspect still names the main aspect.
                aspectName2 = shared.keyToLocalizedAspects.get(matchAspect);

                deviationString2 = Double.toString(Math.abs(matchingAspect.getDouble("Diff")));

                // The strength variable is reused; an unknown value leaves strengthString2 null,
                // as for the main aspect.
                strength = matchingAspect.getString("Strength");
                switch (strength) {
                    case "strong":
                        strengthString2 = appContext.getResources().getString(R.string.strong_strength);
                        break;
                    case "medium":
                        strengthString2 = appContext.getResources().getString(R.string.medium_strength);
                        break;
                    case "weak":
                        strengthString2 = appContext.getResources().getString(R.string.weak_strength);
                        break;
                }
            }
        } catch (Exception ex) {
            // This also catches the unknown-aspect exceptions thrown above, so each failure is
            // logged together with the full source object before rethrowing.
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonAspectValue", jobj.toString() + ": Exception in JsonAspectValue(JSONObject jobj)", AppUtils.stackTraceToString(ex), null);
            throw new IllegalArgumentException( ex.getCause());
        }
    }

    /**
     * Reads the form written by toJson. Core keys are required and make the call fail if absent;
     * strengthString, withinString, dateRangeString and the match fields are read only when
     * present and otherwise keep their current values. timeOfExact uses optString and becomes an
     * empty string, not null, when missing, and flipNames defaults to false.
     */
    public void populateFromJson(JSONObject jobj) {
        try {
            rawAspect = jobj.getString("rawAspect");
            rawFirstPlanet = jobj.getString("rawFirstPlanet");
            rawSecondPlanet = jobj.getString("rawSecondPlanet");
            firstPlanetName = jobj.getString("firstPlanetName");
            firstPlanetValue = jobj.getInt("firstPlanetValue");
            secondPlanetName = jobj.getString("secondPlanetName");
            secondPlanetValue = jobj.getInt("secondPlanetValue");

            aspectName = jobj.getString("aspectName");
            if (jobj.has("strengthString")) {
                strengthString = jobj.getString("strengthString");
            }
            if (jobj.has("withinString")) {
                withinString = jobj.getString("withinString");
            }
            if (jobj.has("dateRangeString")) {
                dateRangeString = jobj.getString("dateRangeString");
            }
            timeOfExact = jobj.optString("timeOfExact");

            deviationString = jobj.getString("deviationString");
            firstPlanetGlyphImg = jobj.getString("firstPlanetGlyphImg");
            secondPlanetGlyphImg = jobj.getString("secondPlanetGlyphImg");

            aspectButtonImg = jobj.getString("aspectButtonImg");
            aspectGlyphImg = jobj.getString("aspectGlyphImg");

            majorKey = jobj.getString("majorKey");
            minorKey = jobj.getString("minorKey");

            isBidirectional = jobj.getBoolean("isBidirectional");
            useMatching = jobj.getBoolean("useMatching");
            flipNames = jobj.optBoolean("flipNames", false);

            if (jobj.has("matchPlanet")) {
                matchPlanet = jobj.getString("matchPlanet");
            }
            if (jobj.has("matchPlanet2")) {
                matchPlanet2 = jobj.optString("matchPlanet2");
            }
            if (jobj.has("aspectName2")) {
                aspectName2 = jobj.optString("aspectName2");
            }
            if (jobj.has("strengthString2")) {
                strengthString2 = jobj.optString("strengthString2");
            }
            if (jobj.has("deviationString2")) {
                deviationString2 = jobj.optString("deviationString2");
            }
        } catch (Exception ex) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonAspectValue", jobj.toString() + ": Exception in JsonAspectValue(JSONObject jobj)", AppUtils.stackTraceToString(ex), null);
            throw new IllegalArgumentException("Invalid json string:" + jobj);
        }
    }

    /**
     * Writes each field under its own name for populateFromJson to read back. org.json's put
     * removes the key when given null, so null fields such as withinString or the match fields are
     * left out of the result.
     */
    public JSONObject toJson() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("rawAspect", rawAspect);
            jobj.put("rawFirstPlanet", rawFirstPlanet);
            jobj.put("rawSecondPlanet", rawSecondPlanet);

            jobj.put("rawSecondPlanet", rawSecondPlanet);
            jobj.put("firstPlanetName", firstPlanetName);
            jobj.put("firstPlanetValue", firstPlanetValue);
            jobj.put("secondPlanetName", secondPlanetName);
            jobj.put("secondPlanetValue", secondPlanetValue);

            jobj.put("aspectName", aspectName);
            jobj.put("strengthString", strengthString);
            jobj.put("withinString", withinString);
            jobj.put("dateRangeString", dateRangeString);
            jobj.put("timeOfExact", timeOfExact);

            jobj.put("deviationString", deviationString);
            jobj.put("firstPlanetGlyphImg", firstPlanetGlyphImg);
            jobj.put("secondPlanetGlyphImg", secondPlanetGlyphImg);

            jobj.put("aspectButtonImg", aspectButtonImg);
            jobj.put("aspectGlyphImg", aspectGlyphImg);

            jobj.put("majorKey", majorKey);
            jobj.put("minorKey", minorKey);

            jobj.put("isBidirectional", isBidirectional);
            jobj.put("useMatching", useMatching);
            jobj.put("flipNames", flipNames);

            jobj.put("matchPlanet", matchPlanet);
            jobj.put("matchPlanet2", matchPlanet2);
            jobj.put("aspectName2", aspectName2);
            jobj.put("strengthString2", strengthString2);
            jobj.put("deviationString2", deviationString2);
        } catch (Exception ex) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "JsonAspectValue", "Error building JSON object", AppUtils.stackTraceToString(ex), null);
            throw new IllegalArgumentException(ex.getCause());
        }
        return jobj;
    }

    @Override
    public String toString() {
        // Gives the same JSON text that the String constructor accepts.
        return toJson().toString();
    }
}
