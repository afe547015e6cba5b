/*
 * Lightweight description of a saved chart: the person's names, birth date and time, category and
 * flags, plus the chart's JSON text and the ids of two natal charts. A new instance starts from
 * reset's defaults, the copy constructor duplicates another summary field by field, and toJson
 * exports every field under its own name.
 */
package app.model;

import com.calranex.timepassages.Datastructures.SharedData;

import app.chart2.AppUtils;

import org.json.JSONObject;

public class ChartSummary {
    public String chartId;
    public String firstName;
    public String lastName;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public int birthHour;
    public int birthMinute;
    public boolean sunRise;
    public String category;
    public String json;
    public boolean invalidated;
    public boolean purchased;
    public String natalChartId1;
    public String natalChartId2;

    public ChartSummary() {
        reset();
    }

    /**
     * A field-by-field copy; the strings are shared with the source, and Java strings cannot
     * change.
     */
    public ChartSummary(ChartSummary chart) {
        chartId = chart.chartId;
        firstName = chart.firstName;
        lastName = chart.lastName;
        birthYear = chart.birthYear;
        birthMonth = chart.birthMonth;
        birthDay = chart.birthDay;
        birthHour = chart.birthHour;
        birthMinute = chart.birthMinute;
        sunRise = chart.sunRise;
        category = chart.category;
        json = chart.json;
        invalidated = chart.invalidated;
        purchased = chart.purchased;
        natalChartId1 = chart.natalChartId1;
        natalChartId2 = chart.natalChartId2;
    }

    /**
     * -1 marks each birth field as not set, since 0 is a real hour or minute; category starts as
     * "Friend".
     */
    private void reset() {
        chartId = null;
        firstName = null;
        lastName = null;
        birthYear = -1;
        birthMonth = -1;
        birthDay = -1;
        birthHour = -1;
        birthMinute = -1;
        sunRise = false;
        category = "Friend";
        json = null;
        invalidated = false;
        purchased = false;

        natalChartId1 = null;
        natalChartId2 = null;
    }

    /**
     * A JSON error is only logged, and whatever was added so far is returned. Null fields such as
     * an unset chartId drop out of the object, because org.json's put removes a key given null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("chartId", chartId);
            jsonObject.put("firstName", firstName);
            jsonObject.put("lastName", lastName);
            jsonObject.put("birthYear", birthYear);
            jsonObject.put("birthMonth", birthMonth);
            jsonObject.put("birthDay", birthDay);
            jsonObject.put("birthHour", birthHour);
            jsonObject.put("birthMinute", birthMinute);
            jsonObject.put("sunRise", sunRise);
            jsonObject.put("category", category);
            jsonObject.put("json", json);
            jsonObject.put("invalidated", invalidated);
            jsonObject.put("purchased", purchased);

            jsonObject.put("natalChartId1", natalChartId1);
            jsonObject.put("natalChartId2", natalChartId2);
        } catch (Exception ex) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "ChartSimplifiedForList", "JSON error",
                           AppUtils.stackTraceToString(ex), null);
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
