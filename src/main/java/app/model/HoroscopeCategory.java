/*
 * Turns one category block of a horoscope result into display data: a localized title, a ranked
 * heading, an image name, a blurb and a score used for ordering, plus the HoroscopeTransit entries
 * parsed from its transits array. The constructor picks a rank from the strong flag and the score,
 * applyCategoryStyle or applyDefaultCategory fill in the text for the six known category names,
 * and compareTo orders categories by that score. toJson writes the state back out, including each
 * transit's own JSON text.
 */
package app.model;

import android.content.Context;

import com.calranex.timepassages.R;

import app.chart2.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoroscopeCategory implements Comparable {
    private final String category;
    private String titleDisplay;
    public String rankedDisplay;
    public String fileName;
    private String blurb;
    /**
     * 100, 50 or 0 for a category with transits and -1 for one without; it is used only for
     * ordering.
     */
    private int adjustedScore;
    public boolean hasTransits;
    private ArrayList transits;

    /**
     * Parse errors are logged and swallowed, leaving a partly filled object: if "score" is
     * missing, hasTransits stays true but adjustedScore keeps its default 0 and transits stays
     * null.
     */
    public HoroscopeCategory(Context context, JSONObject jobj, String category) {
        this.category = category;

        try {
            hasTransits = jobj.optBoolean("category_has_transits", false);

            if (hasTransits) {
                int score = jobj.getInt("score");
                boolean strong = jobj.getBoolean("strong");

                // The strong flag outranks the score. Examples: strong with score 3 gives 100; not
                // strong with score 11 gives 50; score 10 or less gives 0 and the no-transits
                // heading, while the transits are still parsed.
                if (strong) {
                    String rankedString = context.getResources().getString(R.string.strong_transits);
                    applyCategoryStyle(context, category, rankedString);
                    adjustedScore = 100;
                } else if (score > 10) {
                    String rankedString = context.getResources().getString(R.string.multiple_transits);
                    applyCategoryStyle(context, category, rankedString);
                    adjustedScore = 50;
                } else {
                    String rankedString = context.getResources().getString(R.string.no_transits);
                    applyCategoryStyle(context, category, rankedString);
                    adjustedScore = 0;
                }

                JSONArray items = jobj.getJSONArray("transits");
                transits = new ArrayList();

                // Each entry becomes a HoroscopeTransit, which logs its own parse errors instead
                // of throwing, so a bad entry is still added with null fields.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    transits.add(new HoroscopeTransit(context, item));
                }
            } else {
                applyDefaultCategory(context, category);
            }
        } catch (Exception ex) {
            AppUtils.logError(context, "HoroscopeCategory", "Error parsing first level horoscope category",
                           AppUtils.stackTraceToString(ex), null);
        }
    }

    /**
     * Matches the six category names exactly; any other name leaves titleDisplay, rankedDisplay,
     * fileName and blurb null. The heading is the rank text, a space and then the title.
     */
    private void applyCategoryStyle(Context context, String category, String rankedString) {
        switch (category) {
            case "Mental":
                titleDisplay = context.getResources().getString(R.string.mental_title);
                rankedDisplay = rankedString + " " + titleDisplay;
                fileName = "horoscope_mental_img";
                blurb = context.getResources().getString(R.string.mental_blurb);
                break;
            case "Emotional":
                titleDisplay = context.getResources().getString(R.string.emotional_title);
                rankedDisplay = rankedString + " " + titleDisplay;
                fileName = "horoscope_emotional_img";
                blurb = context.getResources().getString(R.string.emotional_blurb);
                break;
            case "Physical":
                titleDisplay = context.getResources().getString(R.string.physical_title);
                rankedDisplay = rankedString + " " + titleDisplay;
                fileName = "horoscope_physical_img";
                blurb = context.getResources().getString(R.string.physical_blurb);
                break;
            case "Spiritual":
                titleDisplay = context.getResources().getString(R.string.spiritual_title);
                rankedDisplay = rankedString + " " + titleDisplay;
                fileName = "horoscope_spiritual_img";
                blurb = context.getResources().getString(R.string.spiritual_blurb);
                break;
            case "Finance":
                titleDisplay = context.getResources().getString(R.string.financial_title);
                rankedDisplay = rankedString + " " + titleDisplay;
                fileName = "horoscope_financial_img";
                blurb = context.getResources().getString(R.string.financial_blurb);
                break;
            case "Romance":
                titleDisplay = context.getResources().getString(R.string.romantic_title);
                rankedDisplay = rankedString + " " + titleDisplay;
                fileName = "horoscope_romantic_img";
                blurb = context.getResources().getString(R.string.romantic_blurb);
                break;
        }
    }

    /**
     * Used when the block reports no transits: score -1 puts the category after every ranked one,
     * there is no blurb or transit list, the heading is the bare title and fileName holds a
     * different image name from the ranked form.
     */
    private void applyDefaultCategory(Context context, String category) {
        adjustedScore = -1;
        blurb = null;
        transits = null;

        switch (category) {
            case "Mental":
                titleDisplay = context.getResources().getString(R.string.mental_title);
                rankedDisplay = titleDisplay;
                fileName = "head";
                break;
            case "Emotional":
                titleDisplay = context.getResources().getString(R.string.emotional_title);
                rankedDisplay = titleDisplay;
                fileName = "home";
                break;
            case "Physical":
                titleDisplay = context.getResources().getString(R.string.physical_title);
                rankedDisplay = titleDisplay;
                fileName = "runner";
                break;
            case "Spiritual":
                titleDisplay = context.getResources().getString(R.string.spiritual_title);
                rankedDisplay = titleDisplay;
                fileName = "yinyang";
                break;
            case "Finance":
                titleDisplay = context.getResources().getString(R.string.financial_title);
                rankedDisplay = titleDisplay;
                fileName = "money";
                break;
            case "Romance":
                titleDisplay = context.getResources().getString(R.string.romantic_title);
                rankedDisplay = titleDisplay;
                fileName = "heart";
                break;
        }
    }

    /**
     * The arguments are reversed so higher scores sort first: 100 comes before 50, and -1 comes
     * last.
     */
    public int compareByScore(HoroscopeCategory other) {
        return Integer.compare(other.adjustedScore, adjustedScore);
    }

    @Override
    public int compareTo(Object o) {
        // Comparable is used raw, so an object of any other type makes this cast throw
        // ClassCastException.
        HoroscopeCategory other = (HoroscopeCategory) o;

        return compareByScore(other);
    }

    /**
     * Every error is swallowed and the object built so far is returned as text. The TransitsArray
     * key is added only when at least one transit exists, and a null blurb is dropped by put.
     */
    public String toJson() {
        String json;
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("category", category);
            jobj.put("titleDisplay", titleDisplay);
            jobj.put("adjustedScore", adjustedScore);
            jobj.put("rankedDisplay", rankedDisplay);
            jobj.put("fileName", fileName);
            jobj.put("blurb", blurb);

            jobj.put("hasTransits", hasTransits);

            JSONArray transitsArray = new JSONArray();

            if (transits != null) {
                for (int i = 0; i < transits.size(); i++) {
                    HoroscopeTransit childTransit = (HoroscopeTransit) transits.get(i);
                    // A transit's toJson returns a String, so the array holds one JSON text per
                    // transit rather than nested objects.
                    transitsArray.put(childTransit.toJson());
                }
            }

            if (transitsArray.length() > 0) {
                jobj.put("TransitsArray", transitsArray);
            }
        } catch (Exception ex) {
        }

        json = jobj.toString();
        return json;
    }
}
