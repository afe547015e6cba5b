/*
 * Parses one transit entry of a horoscope category into its major and minor keys, its text and an
 * image name chosen from the hint fields, and writes them back out as JSON text.
 */
package app.model;

import android.content.Context;

import app.chart2.AppUtils;

import org.json.JSONObject;

public class HoroscopeTransit {
    /**
     * Kept only so toJson can log errors.
     */
    private final Context context;
    public String fileName;
    public String major;
    public String minor;
    public String text;
    public String iconHint;
    public String hintType;

    public HoroscopeTransit(Context context, JSONObject jobj) {
        this.context = context;

        try {
            StringBuilder majorBuilder = new StringBuilder(jobj.getString("major"));
            // Lowercases just the first character, so "Sun square Moon" becomes "sun square Moon";
            // an empty major makes setCharAt throw, and the catch then leaves every field null.
            majorBuilder.setCharAt(0, Character.toLowerCase(majorBuilder.charAt(0)));
            this.major = majorBuilder.toString();

            this.minor = jobj.getString("minor");
            this.text = jobj.getString("text");

            this.hintType = jobj.getString("hint_type");
            this.iconHint = jobj.getString("icon_hint");

            // A hint type other than aspect or planet leaves fileName null.
            if (hintType != null) {
                if (hintType.equals("aspect")) {
                    fileName = AppUtils.getAspectImageId(iconHint);
                } else if (hintType.equals("planet")) {
                    fileName = AppUtils.getPlanetImageId(iconHint);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(context, "HoroscopeTransit", "Error parsing transits array",
                           AppUtils.stackTraceToString(ex), null);
        }
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Uses the input's icon_hint and hint_type key names for those two fields.
     */
    public String toJson() {
        String json;
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("major", major);
            jobj.put("minor", minor);
            jobj.put("text", text);
            jobj.put("fileName", fileName);
            jobj.put("icon_hint", iconHint);
            jobj.put("hint_type", hintType);
        } catch (Exception ex) {
            AppUtils.logError(context, "HoroscopeTransit", "JSON error in toString",
                           AppUtils.stackTraceToString(ex), null);
        }

        json = jobj.toString();
        return json;
    }
}
