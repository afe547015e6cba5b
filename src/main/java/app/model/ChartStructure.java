/*
 * Holds one chart's birth data, locations, cloud metadata and display settings as public fields,
 * and converts them between several forms. A chart can start from local defaults (the no-argument
 * constructor), from the app's own flat JSON (the string constructor, mirrored by toJson), from
 * another instance (the copy constructor), or from a cloud chart result (fromChartResult).
 * fromChartResult also saves photo and graph images, and it deletes the chart from the local
 * database if conversion fails. The settings flags can be overwritten from shared persistence,
 * from a stored default-settings string, or from another chart, and settingsMatch compares exactly
 * the fields that copySettings copies. A failed conversion sets chartId to "-1" instead of
 * throwing.
 */
package app.model;

import android.content.Context;

import com.calranex.timepassages.Datastructures.SharedData;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is public and mutable, and callers read and write them directly. Each conversion
 * method below rebuilds or overwrites a defined subset of the fields, so check which subset a
 * method touches before relying on it.
 */
public class ChartStructure
{
    /**
     * Starts a new, unsaved chart. Identity and birth fields stay null or -1 so they read as
     * unset, while current location, house system, cusp margin and display flags come from the
     * shared persistence defaults.
     */
    public ChartStructure()
    {
        setDefaults();
    }

    /**
     * Rebuilds a chart from the string produced by toJsonString. setDefaults is not called, so a
     * key missing from the string gets the fromJson fallback ("", -1, 0 or false), not the
     * persistence default.
     */
    public ChartStructure(String jsonString)
    {
        fromJson(jsonString);
    }

    /**
     * Copies each public field one by one; strings are immutable, so sharing them with the source
     * is enough. A field added to the class must also be added here, in fromJson, toJson and
     * equals, or copies will drop it without notice.
     */
    public ChartStructure(ChartStructure chart)
    {
        this.chartId = chart.chartId;
        this.firstName = chart.firstName;
        this.lastName = chart.lastName;
        this.birthYear = chart.birthYear;
        this.birthMonth = chart.birthMonth;
        this.birthDay = chart.birthDay;
        this.birthHour = chart.birthHour;
        this.birthMinute = chart.birthMinute;
        this.dayLight = chart.dayLight;
        this.lmtAtlas = chart.lmtAtlas;
        this.lmtOverride = chart.lmtOverride;
        this.sunRise = chart.sunRise;
        this.birthCountry = chart.birthCountry;
        this.birthState = chart.birthState;
        this.birthCity = chart.birthCity;
        this.currentCountry = chart.currentCountry;
        this.currentState = chart.currentState;
        this.currentCity = chart.currentCity;
        this.houseCalc = chart.houseCalc;
        this.category = chart.category;
        this.notes = chart.notes;
        this.json = chart.json;
        this.imagePhotoId = chart.imagePhotoId;
        this.chartGraphId = chart.chartGraphId;
        this.defaultUser = chart.defaultUser;
        this.chartType = chart.chartType;
        this.purchased = chart.purchased;
        this.purchaseJson = chart.purchaseJson;
        this.chartTimeStamp = chart.chartTimeStamp;
        this.invalidated = chart.invalidated;
        this.settingsUpdated = chart.settingsUpdated;
        this.miscUpdateTime = chart.miscUpdateTime;
        this.settingsLocked = chart.settingsLocked;
        this.otherCentaursFlag = chart.otherCentaursFlag;
        this.majorAsteroidsFlag = chart.majorAsteroidsFlag;
        this.erisTNOFlag = chart.erisTNOFlag;
        this.includeSmallerTNOs = chart.includeSmallerTNOs;
        this.lilithVertexFlag = chart.lilithVertexFlag;
        this.dayNightFormulaFlag = chart.dayNightFormulaFlag;
        this.meanNodeFlag = chart.meanNodeFlag;
        this.minorAspectsFlag = chart.minorAspectsFlag;
        this.oneDegreeOnlyFlag = chart.oneDegreeOnlyFlag;
        this.includeLunarFlag = chart.includeLunarFlag;
        this.includeAsteroidsFlag = chart.includeAsteroidsFlag;
        this.includeCentaursFlag = chart.includeCentaursFlag;
        this.includeErisTNOsFlag = chart.includeErisTNOsFlag;
        this.showAspectLines = chart.showAspectLines;
        this.drawThinAspects = chart.drawThinAspects;
        this.aspectLinesToBiWheel = chart.aspectLinesToBiWheel;
        this.includeEris = chart.includeEris;
        this.includeMakemake = chart.includeMakemake;
        this.includeHaumea = chart.includeHaumea;
        this.includeSedna = chart.includeSedna;
        this.includeChiron = chart.includeChiron;
        this.houseCuspMargin = chart.houseCuspMargin;
        this.natalChartId1 = chart.natalChartId1;
        this.natalChartId2 = chart.natalChartId2;
        this.transitYear = chart.transitYear;
        this.transitMonth = chart.transitMonth;
        this.transitDay = chart.transitDay;
        this.transitHour = chart.transitHour;
        this.transitMinute = chart.transitMinute;
        this.placeHolder = chart.placeHolder;
        this.moonJson = chart.moonJson;
    }

    /**
     * Reads the same camelCase keys that toJson writes. Every read uses opt*, so only input that
     * cannot be parsed as a JSON object reaches the catch. There, chartId becomes "-1" and the
     * other fields keep the Java defaults (null, 0, false), because this path never ran
     * setDefaults.
     */
    private void fromJson(String jsonString)
    {
        try
        {
            JSONObject jsonChart = new JSONObject(jsonString);
            // toJson leaves out keys whose value is null, so a null string in the source comes
            // back here as "". For example, a default chart with chartId null round-trips to
            // chartId "", and equals then treats the two as different.
            this.chartId = jsonChart.optString("chartId","");
            this.firstName = jsonChart.optString("firstName","");
            this.lastName = jsonChart.optString("lastName","");
            // -1 is the unset marker for birth date and time, the same value setDefaults uses.
            this.birthYear = jsonChart.optInt("birthYear",-1);
            this.birthMonth = jsonChart.optInt("birthMonth",-1);
            this.birthDay = jsonChart.optInt("birthDay",-1);
            this.birthHour = jsonChart.optInt("birthHour",-1);
            this.birthMinute = jsonChart.optInt("birthMinute",-1);
            this.dayLight = jsonChart.optBoolean("dayLight", false);
            this.lmtAtlas = jsonChart.optBoolean("lmtAtlas", false);
            this.lmtOverride = jsonChart.optBoolean("lmtOverride", false);
            this.sunRise = jsonChart.optBoolean("sunRise", false);
            this.birthCountry = jsonChart.optString("birthCountry","");
            this.birthState = jsonChart.optString("birthState","");
            this.birthCity = jsonChart.optString("birthCity","");
            this.currentCountry = jsonChart.optString("currentCountry","");
            this.currentState = jsonChart.optString("currentState","");
            this.currentCity = jsonChart.optString("currentCity","");
            this.houseCalc = jsonChart.optString("houseCalc","");
            this.category = jsonChart.optString("category","");
            this.notes = jsonChart.optString("notes","");
            this.json = jsonChart.optString("json","");
            this.imagePhotoId = jsonChart.optString("imagePhotoId","");
            this.chartGraphId = jsonChart.optString("chartGraphId","");
            // Missing booleans read as false, which can differ from the persistence defaults a new
            // chart would get.
            this.defaultUser = jsonChart.optBoolean("defaultUser",false);
            this.chartType = jsonChart.optString("chartType","");
            this.purchased = jsonChart.optBoolean("purchased",false);
            this.purchaseJson = jsonChart.optString("purchaseJson","");
            // Timestamps fall back to 0 when absent.
            this.chartTimeStamp = jsonChart.optLong("chartTimeStamp",0);
            this.invalidated = jsonChart.optBoolean("invalidated", false);
            this.settingsUpdated = jsonChart.optBoolean("settingsUpdated", false);
            this.miscUpdateTime = jsonChart.optLong("miscUpdateTime",0);
            this.settingsLocked = jsonChart.optBoolean("settingsLocked", false);
            this.otherCentaursFlag = jsonChart.optBoolean("otherCentaursFlag", false);
            this.majorAsteroidsFlag = jsonChart.optBoolean("majorAsteroidsFlag", false);
            this.erisTNOFlag = jsonChart.optBoolean("erisTNOFlag", false);
            this.includeSmallerTNOs = jsonChart.optBoolean("includeSmallerTNOs",false);
            // Like its neighbours this key is optional, and a missing value reads as false.
            this.lilithVertexFlag = jsonChart.optBoolean("lilithVertexFlag", false);
            this.dayNightFormulaFlag = jsonChart.optBoolean("dayNightFormulaFlag",false);
            this.meanNodeFlag = jsonChart.optBoolean("meanNodeFlag",false);
            this.minorAspectsFlag = jsonChart.optBoolean("minorAspectsFlag", false);
            this.oneDegreeOnlyFlag = jsonChart.optBoolean("oneDegreeOnlyFlag", false);
            this.includeLunarFlag = jsonChart.optBoolean("includeLunarFlag",false);
            this.includeAsteroidsFlag = jsonChart.optBoolean("includeAsteroidsFlag",false);
            this.includeCentaursFlag = jsonChart.optBoolean("includeCentaursFlag",false);
            this.includeErisTNOsFlag = jsonChart.optBoolean("includeErisTNOsFlag",false);
            this.showAspectLines = jsonChart.optBoolean("showAspectLines",false);
            this.drawThinAspects = jsonChart.optBoolean("drawThinAspects",false);
            this.aspectLinesToBiWheel = jsonChart.optBoolean("aspectLinesToBiWheel",false);
            this.includeEris = jsonChart.optBoolean("includeEris",false);
            this.includeMakemake = jsonChart.optBoolean("includeMakemake",false);
            this.includeHaumea = jsonChart.optBoolean("includeHaumea",false);
            this.includeSedna = jsonChart.optBoolean("includeSedna",false);
            // includeChiron is the one flag whose fallback is true, the same fallback loadSettings
            // uses for include_chiron.
            this.includeChiron = jsonChart.optBoolean("includeChiron",true);
            this.houseCuspMargin = jsonChart.optInt("houseCuspMargin",0);
            this.natalChartId1 = jsonChart.optString("natalChartId1","");
            this.natalChartId2 = jsonChart.optString("natalChartId2","");
            // Transit fields fall back to 0, the same values setDefaults uses.
            this.transitYear = jsonChart.optInt("transitYear",0);
            this.transitMonth = jsonChart.optInt("transitMonth",0);
            this.transitDay = jsonChart.optInt("transitDay",0);
            this.transitHour = jsonChart.optInt("transitHour",0);
            this.transitMinute = jsonChart.optInt("transitMinute",0);
            this.placeHolder = jsonChart.optBoolean("placeHolder",false);
            this.moonJson = jsonChart.optString("moonJson","");
        }
        catch (Exception ex)
        {
            // sharedData can be used here although it is declared below: instance field
            // initializers run before any constructor body, and fromJson is private and only
            // called from a constructor.
            AppUtils.logError(sharedData.persistence.context, "ChartStructure", "ConvertFromJson error,", AppUtils.stackTraceToString(ex), null);
            // "-1" is the same failure marker that fromChartResult sets.
            chartId = "-1";
        }
    }

    /**
     * Initialised for each instance before the constructor body runs, so setDefaults and fromJson
     * can read persistence through it. equals, copySettings and the copy constructor never read or
     * copy it.
     */
    private final SharedData sharedData = SharedData.getInstance();

    /**
     * Null for a new chart, "-1" after a failed fromJson or fromChartResult, and otherwise the
     * cloud chart key or whatever a caller assigns.
     */
    public String chartId;
    public String firstName;
    public String lastName;
    public int birthYear;
    /**
     * fromChartResult stores this one below the cloud birth_month, so a cloud 3 is kept as 2; -1
     * means unset.
     */
    public int birthMonth;
    public int birthDay;
    public int birthHour;
    public int birthMinute;
    public boolean dayLight;
    public boolean lmtAtlas;
    public boolean lmtOverride;
    public boolean sunRise;
    public String birthCountry;
    public String birthState;
    public String birthCity;

    /**
     * The current-location fields start from the persistence chart defaults in setDefaults, while
     * the birth location starts null.
     */
    public String currentCountry;
    public String currentState;
    public String currentCity;
    public String houseCalc;
    public String category;
    public String notes;
    /**
     * The serialized text of the cloud chart_json.base object, as set by fromChartResult.
     */
    public String json;
    /**
     * Both image ids hold whatever AppUtils.saveBase64Image returns for the photo and graph files
     * written by fromChartResult.
     */
    public String imagePhotoId;
    public String chartGraphId;
    public boolean defaultUser;
    public String chartType;
    public boolean purchased;
    public String purchaseJson;
    /**
     * Copied from the cloud updated_seconds value; miscUpdateTime below comes from
     * misc_updated_seconds.
     */
    public long chartTimeStamp;
    public boolean invalidated;
    public boolean settingsUpdated;
    public long miscUpdateTime;
    public boolean settingsLocked;
    public boolean otherCentaursFlag;
    public boolean majorAsteroidsFlag;
    public boolean erisTNOFlag;
    public boolean includeSmallerTNOs;
    public boolean lilithVertexFlag;
    public boolean dayNightFormulaFlag;
    public boolean meanNodeFlag;
    public boolean minorAspectsFlag;
    public boolean oneDegreeOnlyFlag;
    public boolean includeLunarFlag;
    public boolean includeAsteroidsFlag;
    public boolean includeCentaursFlag;
    public boolean includeErisTNOsFlag;
    public boolean showAspectLines;
    public boolean drawThinAspects;
    public boolean aspectLinesToBiWheel;
    public boolean includeEris;
    public boolean includeMakemake;
    public boolean includeHaumea;
    public boolean includeSedna;
    public boolean includeChiron;
    public int houseCuspMargin;

    /**
     * The cloud source_id and source_id2 values, set to "" by fromChartResult when they are
     * absent.
     */
    public String natalChartId1;
    public String natalChartId2;
    public int transitYear;
    /**
     * Stored one below the cloud target_month, as with birthMonth; a cloud 12 is kept as 11.
     */
    public int transitMonth;
    public int transitDay;
    public int transitHour;
    public int transitMinute;
    public boolean placeHolder;
    public String moonJson;

    /**
     * Called only by the no-argument constructor. Birth identity and birth location stay null, and
     * birth date and time stay -1. Current location, house system, cusp margin and every display
     * flag are copied from sharedData.persistence, so a new chart reflects the defaults
     * persistence holds at the moment it is created.
     */
    private void setDefaults()
    {
        this.chartId = null;
        this.firstName = null;
        this.lastName = null;
        this.birthYear = -1;
        this.birthMonth = -1;
        this.birthDay =-1;
        this.birthHour = -1;
        this.birthMinute = -1;
        this.dayLight = false;
        this.lmtAtlas = false;
        this.lmtOverride =  false;
        this.sunRise = false;
        this.birthCountry = null;
        this.birthState = null;
        this.birthCity = null;
        this.currentCountry = sharedData.persistence.chartDefaultCountry;
        this.currentState = sharedData.persistence.chartDefaultState;
        this.currentCity = sharedData.persistence.chartDefaultCity;
        this.houseCalc = sharedData.persistence.defaultHousecalc;
        // The category is a fixed literal here, while fromChartResult maps the cloud key through
        // keyToLocalizedChartCategories.
        this.category = "Friend";
        this.notes = null;
        this.json = null;
        this.imagePhotoId = null;
        this.chartGraphId = null;
        this.defaultUser = false;
        this.chartType = null;
        this.purchased = false;
        this.purchaseJson = null;
        this.chartTimeStamp = 0;
        this.invalidated = false;
        this.settingsUpdated = false;
        this.miscUpdateTime = 0;
        this.settingsLocked = false;
        this.otherCentaursFlag = sharedData.persistence.otherCentaursFlag;
        this.majorAsteroidsFlag = sharedData.persistence.majorAsteroidsFlag;
        this.erisTNOFlag = sharedData.persistence.erisTNOFlag;
        this.includeSmallerTNOs = sharedData.persistence.includeSmallerTNOs;
        this.lilithVertexFlag = sharedData.persistence.lilithVertexFlag;
        this.dayNightFormulaFlag = sharedData.persistence.dayNightFormulaFlag;
        this.meanNodeFlag = sharedData.persistence.meanNodeFlag;
        this.minorAspectsFlag = sharedData.persistence.minorAspectsFlag;
        this.oneDegreeOnlyFlag = sharedData.persistence.oneDegreeOnlyFlag;
        this.includeLunarFlag = sharedData.persistence.includeLunarFlag;
        this.includeAsteroidsFlag = sharedData.persistence.includeAsteroidsFlag;
        this.includeCentaursFlag = sharedData.persistence.includeCentaursFlag;
        this.includeErisTNOsFlag = sharedData.persistence.includeErisTNOsFlag;
        this.showAspectLines = sharedData.persistence.showAspectLines;
        this.drawThinAspects = sharedData.persistence.drawThinAspects;
        this.aspectLinesToBiWheel = sharedData.persistence.aspectLinesToBiWheel;
        this.includeEris = sharedData.persistence.includeEris;
        this.includeMakemake = sharedData.persistence.includeMakemake;
        this.includeHaumea = sharedData.persistence.includeHaumea;
        this.includeSedna = sharedData.persistence.includeSedna;
        this.includeChiron = sharedData.persistence.includeChiron;
        // Comes from defaultHouseCuspMargin, the same source applySharedSettings uses.
        this.houseCuspMargin = sharedData.persistence.defaultHouseCuspMargin;
        this.natalChartId1 = null;
        this.natalChartId2 = null;
        this.transitYear = 0;
        this.transitMonth = 0;
        this.transitDay = 0;
        this.transitHour = 0;
        this.transitMinute = 0;
        this.placeHolder = false;
        this.moonJson = null;
    }

    /**
     * Fills this chart from a cloud result whose chart map sits at value.value, keyed by chart id.
     * Required keys are read with get*, which throw when a key is missing or has the wrong type;
     * the catch then deletes the chart from the local database and marks it "-1". Fields assigned
     * before the failing read keep their new values, so a failed call can leave a half-filled
     * object.
     */
    public void fromChartResult(Context context, JSONObject chart)
    {
        try
        {
            JSONObject chartResults = chart.getJSONObject("value").getJSONObject("value");
            // names() gives null for an empty object, and requireNonNull turns that into an
            // exception, so an empty chart map goes to the catch. Only the first name is used; any
            // further entries are ignored.
            JSONArray chartIds = chartResults.names();
            Objects.requireNonNull(chartIds);
            String strChartId = String.valueOf(chartIds.get(0));
            JSONObject cloudChartObj = chartResults.getJSONObject(strChartId);
            // chartId is set before any other field is read, so from here on a failure makes the
            // catch delete this chart from the local database.
            this.chartId = strChartId;

            // optString gives "" when chart_type is missing, and then none of the type branches
            // below match. Lowercasing lets a cloud "Natal" match "natal".
            chartType = cloudChartObj.optString("chart_type").toLowerCase();
            firstName = cloudChartObj.getString("first_name");
            lastName = cloudChartObj.getString("last_name");
            birthYear = cloudChartObj.optInt("birth_year", -1);
            // A missing birth_month gives 0 - 1 = -1, the same unset value setDefaults uses; the
            // other date parts fall back to -1 directly.
            birthMonth = cloudChartObj.optInt("birth_month", 0) - 1;
            birthDay = cloudChartObj.optInt("birth_day", -1);
            birthHour = cloudChartObj.optInt("birth_hour_24", -1);
            birthMinute = cloudChartObj.optInt("birth_minutes", -1);
            // These flags are required: a missing dst, lmt_atlas, lmt_override or sunrise key
            // throws and sends the conversion to the catch.
            dayLight = cloudChartObj.getBoolean("dst");
            lmtAtlas = cloudChartObj.getBoolean("lmt_atlas");
            lmtOverride = cloudChartObj.getBoolean("lmt_override");
            sunRise = cloudChartObj.getBoolean("sunrise");

            birthCountry = cloudChartObj.getString("country");
            birthState = cloudChartObj.getString("state");
            birthCity = cloudChartObj.getString("city");
            currentCountry = cloudChartObj.getString("current_country");
            currentState = cloudChartObj.getString("current_state");
            currentCity = cloudChartObj.getString("current_city");

            // The cloud key EQUAL is renamed to EQUALHSE before the lookup. An empty or missing
            // house_calc is not looked up and falls back to the persistence default.
            String cloudHouseCalc = cloudChartObj.optString("house_calc","");
            if (cloudHouseCalc.equals("EQUAL")) cloudHouseCalc = "EQUALHSE";

            if (cloudHouseCalc.equals(""))
            {
                houseCalc = sharedData.persistence.defaultHousecalc;
            }
            else
            {
                // Any other key is translated through keyToLocalizedHouseCalc, so houseCalc holds
                // the localized name, not the cloud key.
                houseCalc = sharedData.keyToLocalizedHouseCalc.get(cloudHouseCalc);
            }

            // is_default_user and category are required keys; a missing one throws.
            defaultUser = cloudChartObj.getBoolean("is_default_user");
            String cloudCategory = cloudChartObj.getString("category");
            // An empty category is treated as FRIEND before the same kind of localized lookup.
            if (cloudCategory.equals("")) cloudCategory = "FRIEND";
            category = sharedData.keyToLocalizedChartCategories.get(cloudCategory);

            notes = cloudChartObj.getString("notes");

            // Photo data is read only when has_photo64 is true; otherwise imagePhotoId keeps its
            // previous value. The file name is the chart id plus "_photo", which keeps it apart
            // from the graph file saved under the bare chart id below.
            if (cloudChartObj.getBoolean("has_photo64"))
            {
                String photoFileName = strChartId + "_photo";
                String photoBase64 = cloudChartObj.getString("photo_base64");
                imagePhotoId = AppUtils.saveBase64Image(context, photoBase64, photoFileName);
            }
            // updated_seconds, invalid, settings_updated and misc_updated_seconds are required.
            // settings_locked is optional and defaults to false.
            this.chartTimeStamp = cloudChartObj.getLong("updated_seconds");
            invalidated = cloudChartObj.getBoolean("invalid");
            settingsUpdated = cloudChartObj.getBoolean("settings_updated");
            miscUpdateTime = cloudChartObj.getLong("misc_updated_seconds");
            settingsLocked = cloudChartObj.optBoolean("settings_locked", false);

            // Only natal charts take display settings here. If the cloud reports settingsUpdated,
            // the local shared settings win; otherwise the chart's own chart_settings string is
            // applied. Other chart types keep their current settings.
            if (chartType.equals("natal"))
            {
                if (settingsUpdated)
                {
                    // birthMode is the inverse of sunRise. For a sunrise chart, houseCalc keeps
                    // the value mapped from house_calc above, while every other setting still
                    // comes from persistence.
                    applySharedSettings(!sunRise);
                }
                else
                {
                    // chart_settings is required only on this path, and
                    // AppUtils.applyChartSettingsJson receives this chart and the raw string.
                    String settingsStr = cloudChartObj.getString("chart_settings");
                    AppUtils.applyChartSettingsJson(this,settingsStr);
                }
            }
            else if (chartType.equals("relationship"))
            {
                // For relationship charts, the notes read above are replaced by the flavor value,
                // or by "" when it is missing.
                notes = cloudChartObj.optString("flavor","");
            }
            else if (chartType.equals("transit") || chartType.equals("progression") || chartType.equals("solar return"))
            {
                // For transit, progression and solar return charts, notes are replaced by
                // name_chart; org.json's optString returns "" when the key is absent.
                notes = cloudChartObj.optString("name_chart");
            }

            // Only the base part of chart_json is kept, as a string; a missing chart_json or base
            // throws.
            this.json = cloudChartObj.getJSONObject("chart_json").getJSONObject("base").toString();
            // Only a valid chart has a graph image to store
            if (!invalidated)
            {
                String graphBase64 = cloudChartObj.getString("chart_base64");
                // The graph file is named by the bare chart id.
                chartGraphId = AppUtils.saveBase64Image(context, graphBase64, strChartId);
            }
            // purchased and purchase_json are required, so a result without them fails even after
            // its images have been saved.
            purchased = cloudChartObj.getBoolean("purchased");
            purchaseJson = cloudChartObj.getString("purchase_json");

            // The source ids and target date are optional. target_month defaults to 1 so that,
            // after subtracting one, a missing month lands on 0, the same value setDefaults uses.
            natalChartId1 = cloudChartObj.optString("source_id","");
            natalChartId2 = cloudChartObj.optString("source_id2","");
            transitYear = cloudChartObj.optInt("target_year", 0);
            transitMonth = cloudChartObj.optInt("target_month", 1) - 1;
            transitDay = cloudChartObj.optInt("target_day", 0);
            transitHour = cloudChartObj.optInt("target_hour24", 0);
            transitMinute = cloudChartObj.optInt("target_minutes", 0);
        }
        catch (Exception ex)
            {
                // The whole input object goes into the error log. chartId is the newly read id or,
                // if the failure came before the id was read, the value this object already held.
                // It is deleted from the local database only when non-null, and then marked "-1".
                AppUtils.logError(sharedData.persistence.context, "ChartStructure", "Error converting results from getChart():" + chart, AppUtils.stackTraceToString(ex), null);
                ChartsDBHelper cloudDb = ChartsDBHelper.getInstance(context);
                if (this.chartId != null) cloudDb.deleteChart(this);
                this.chartId = "-1";
            }
    }

    /**
     * Copies exactly the fields settingsMatch compares, so after a.copySettings(b),
     * a.settingsMatch(b) is true. Birth data, ids and cloud metadata are left untouched.
     */
    public void copySettings(ChartStructure copyFrom)
    {
        // settingsLocked and settingsUpdated move with the flags, so the copy also takes over
        // whether the source was locked or already updated.
        settingsLocked = copyFrom.settingsLocked;
        settingsUpdated = copyFrom.settingsUpdated;
        houseCalc = copyFrom.houseCalc;
        otherCentaursFlag = copyFrom.otherCentaursFlag;
        majorAsteroidsFlag = copyFrom.majorAsteroidsFlag;
        erisTNOFlag = copyFrom.erisTNOFlag;
        includeSmallerTNOs = copyFrom.includeSmallerTNOs;
        lilithVertexFlag = copyFrom.lilithVertexFlag;
        dayNightFormulaFlag = copyFrom.dayNightFormulaFlag;
        meanNodeFlag = copyFrom.meanNodeFlag;
        minorAspectsFlag = copyFrom.minorAspectsFlag;
        oneDegreeOnlyFlag = copyFrom.oneDegreeOnlyFlag;
        includeLunarFlag = copyFrom.includeLunarFlag;
        includeAsteroidsFlag = copyFrom.includeAsteroidsFlag;
        includeCentaursFlag = copyFrom.includeCentaursFlag;
        includeErisTNOsFlag = copyFrom.includeErisTNOsFlag;
        showAspectLines = copyFrom.showAspectLines;
        drawThinAspects = copyFrom.drawThinAspects;
        aspectLinesToBiWheel = copyFrom.aspectLinesToBiWheel;
        includeEris = copyFrom.includeEris;
        includeMakemake = copyFrom.includeMakemake;
        includeHaumea = copyFrom.includeHaumea;
        includeSedna = copyFrom.includeSedna;
        includeChiron = copyFrom.includeChiron;
        houseCuspMargin = copyFrom.houseCuspMargin;
    }

    /**
     * Overwrites the display settings from the stored default-settings JSON when persistence has
     * one, and from hard-coded values otherwise. Both cases set settingsUpdated; settingsLocked is
     * not changed.
     */
    public void loadSettings()
    {

        if (sharedData.persistence.defaultChartSettingsString != null)
        {
            try
            {
                // These keys use the cloud snake_case names, not the camelCase keys that toJson
                // writes.
                JSONObject jsonSettings = new JSONObject(sharedData.persistence.defaultChartSettingsString);
                // Keys up to aspect_lines_to_biwheel are required. Reading stops at the first
                // missing or malformed key and the exception is dropped, so earlier fields keep
                // their new values and later ones their old values. For example, if
                // major_asteroids were missing, only houseCuspMargin and otherCentaursFlag would
                // change, and houseCalc, which is read last, would keep its prior value.
                houseCuspMargin = jsonSettings.getInt("house_cusp_margin");
                otherCentaursFlag = jsonSettings.getBoolean("other_centaurs");
                majorAsteroidsFlag = jsonSettings.getBoolean("major_asteroids");
                erisTNOFlag = jsonSettings.getBoolean("eris_tnos");
                includeSmallerTNOs = jsonSettings.getBoolean("smaller_tnos");
                lilithVertexFlag = jsonSettings.getBoolean("lilith_vertex");
                dayNightFormulaFlag = jsonSettings.getBoolean("day_night_formula");
                meanNodeFlag = jsonSettings.getBoolean("mean_node");
                minorAspectsFlag = jsonSettings.getBoolean("minor_aspects");
                oneDegreeOnlyFlag = jsonSettings.getBoolean("one_degree_only");
                includeLunarFlag = jsonSettings.getBoolean("include_lunar_nodes");
                includeAsteroidsFlag = jsonSettings.getBoolean("include_asteroids");
                includeCentaursFlag = jsonSettings.getBoolean("include_centaurs");
                includeErisTNOsFlag = jsonSettings.getBoolean("include_eris_tnos");
                showAspectLines = jsonSettings.getBoolean("show_aspect_lines");
                drawThinAspects = jsonSettings.getBoolean("draw_thin_aspects");
                aspectLinesToBiWheel = jsonSettings.getBoolean("aspect_lines_to_biwheel");
                // The five body-inclusion keys are optional; each defaults to false except
                // include_chiron, which defaults to true.
                includeEris = jsonSettings.optBoolean("include_eris",false);
                includeMakemake = jsonSettings.optBoolean("include_makemake",false);
                includeHaumea = jsonSettings.optBoolean("include_haumea",false);
                includeSedna = jsonSettings.optBoolean("include_sedna",false);
                includeChiron = jsonSettings.optBoolean("include_chiron",true);
                houseCalc = jsonSettings.getString("default_house_calc");
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // Built-in default chart settings
            houseCuspMargin = 1;
            otherCentaursFlag = false;
            majorAsteroidsFlag = false;
            erisTNOFlag = false;
            includeSmallerTNOs = false;
            lilithVertexFlag = false;
            dayNightFormulaFlag = true;
            meanNodeFlag = false;
            minorAspectsFlag = true;
            oneDegreeOnlyFlag = false;
            includeLunarFlag = false;
            includeAsteroidsFlag = true;
            includeCentaursFlag = true;
            includeErisTNOsFlag = true;
            showAspectLines = true;
            drawThinAspects = false;
            aspectLinesToBiWheel = false;
            includeEris = false;
            includeMakemake = false;
            includeHaumea = false;
            includeSedna = false;
            includeChiron = true;
            // These built-in values differ from setDefaults, which takes the house system and
            // flags from persistence; in this branch the house system is the literal "Placidus"
            // and the cusp margin is 1.
            houseCalc = "Placidus";
        }
        // Set even when parsing stopped part-way, because this line is outside the try.
        settingsUpdated = true;
    }

    /**
     * Compares every public field and leaves sharedData out. Strings compare null-safely: two
     * nulls match, a null never matches a non-null, and null differs from "". So a chart rebuilt
     * through toJson and fromJson may not equal its source.
     */
    @Override
    public boolean equals(Object compare_to)
    {
        // quick test for reference equality
        if (this == compare_to)
        {
            return true;
        }

        // quick check for null and different class
        if (compare_to == null || !(compare_to instanceof ChartStructure))
        {
            return false;
        }

        ChartStructure that = (ChartStructure)compare_to;

        // This pattern repeats for every string field: the block is entered only when at least one
        // side is non-null, and it fails if either side is null or the contents differ.
        if ((this.chartId != null) || (that.chartId != null))
        {
            if (this.chartId == null) return false;
            if (that.chartId == null) return false;
            if (this.chartId.equals(that.chartId) == false) return false;
        }

        if ((this.firstName != null) || (that.firstName != null))
        {
            if (this.firstName == null) return false;
            if (that.firstName == null) return false;
            if (this.firstName.equals(that.firstName) == false) return false;
        }

        if ((this.lastName != null) || (that.lastName != null))
        {
            if (this.lastName == null) return false;
            if (that.lastName == null) return false;
            if (this.lastName.equals(that.lastName) == false) return false;
        }

        if (this.birthYear != that.birthYear) return false;
        if (this.birthMonth != that.birthMonth) return false;
        if (this.birthDay != that.birthDay) return false;
        if (this.birthHour != that.birthHour) return false;
        if (this.birthMinute != that.birthMinute) return false;
        if (this.dayLight != that.dayLight) return false;
        if (this.lmtAtlas != that.lmtAtlas) return false;
        if (this.lmtOverride != that.lmtOverride) return false;
        if (this.sunRise != that.sunRise) return false;
        if ((this.birthCountry != null) || (that.birthCountry != null))
        {
            if (this.birthCountry == null) return false;
            if (that.birthCountry == null) return false;
            if (this.birthCountry.equals(that.birthCountry) == false) return false;
        }
        if ((this.birthState != null) || (that.birthState != null))
        {
            if (this.birthState == null) return false;
            if (that.birthState == null) return false;
            if (this.birthState.equals(that.birthState) == false) return false;
        }
        if ((this.birthCity != null) || (that.birthCity != null))
        {
            if (this.birthCity == null) return false;
            if (that.birthCity == null) return false;
            if (this.birthCity.equals(that.birthCity) == false) return false;
        }
        if ((this.currentCountry != null) || (that.currentCountry != null))
        {
            if (this.currentCountry == null) return false;
            if (that.currentCountry == null) return false;
            if (this.currentCountry.equals(that.currentCountry) == false) return false;
        }
        if ((this.currentState != null) || (that.currentState != null))
        {
            if (this.currentState == null) return false;
            if (that.currentState == null) return false;
            if (this.currentState.equals(that.currentState) == false) return false;
        }
        if ((this.currentCity != null) || (that.currentCity != null))
        {
            if (this.currentCity == null) return false;
            if (that.currentCity == null) return false;
            if (this.currentCity.equals(that.currentCity) == false) return false;
        }
        if ((this.houseCalc != null) || (that.houseCalc != null))
        {
            if (this.houseCalc == null) return false;
            if (that.houseCalc == null) return false;
            if (this.houseCalc.equals(that.houseCalc) == false) return false;
        }
        if ((this.category != null) || (that.category != null))
        {
            if (this.category == null) return false;
            if (that.category == null) return false;
            if (this.category.equals(that.category) == false) return false;
        }
        if ((this.notes != null) || (that.notes != null))
        {
            if (this.notes == null) return false;
            if (that.notes == null) return false;
            if (this.notes.equals(that.notes) == false) return false;
        }
        if ((this.json != null) || (that.json != null))
        {
            if (this.json == null) return false;
            if (that.json == null) return false;
            if (this.json.equals(that.json) == false) return false;
        }
        if ((this.imagePhotoId != null) || (that.imagePhotoId != null))
        {
            if (this.imagePhotoId == null) return false;
            if (that.imagePhotoId == null) return false;
            if (this.imagePhotoId.equals(that.imagePhotoId) == false) return false;
        }
        if ((this.chartGraphId != null) || (that.chartGraphId != null))
        {
            if (this.chartGraphId == null) return false;
            if (that.chartGraphId == null) return false;
            if (this.chartGraphId.equals(that.chartGraphId) == false) return false;
        }
        if (this.defaultUser != that.defaultUser) return false;
        if ((this.chartType != null) || (that.chartType != null))
        {
            if (this.chartType == null) return false;
            if (that.chartType == null) return false;
            if (this.chartType.equals(that.chartType) == false) return false;
        }
        if (this.purchased != that.purchased) return false;
        if ((this.purchaseJson != null) || (that.purchaseJson != null))
        {
            if (this.purchaseJson == null) return false;
            if (that.purchaseJson == null) return false;
            if (this.purchaseJson.equals(that.purchaseJson) == false) return false;
        }
        // Timestamps are compared too, so two copies of the same chart with different update times
        // are unequal.
        if (this.chartTimeStamp != that.chartTimeStamp) return false;
        if (this.invalidated != that.invalidated) return false;
        if (this.settingsUpdated != that.settingsUpdated) return false;
        if (this.miscUpdateTime != that.miscUpdateTime) return false;
        if (this.settingsLocked != that.settingsLocked) return false;
        if (this.otherCentaursFlag != that.otherCentaursFlag) return false;
        if (this.majorAsteroidsFlag != that.majorAsteroidsFlag) return false;
        if (this.erisTNOFlag != that.erisTNOFlag) return false;
        if (this.includeSmallerTNOs != that.includeSmallerTNOs) return false;
        if (this.lilithVertexFlag != that.lilithVertexFlag) return false;
        if (this.dayNightFormulaFlag != that.dayNightFormulaFlag) return false;
        if (this.meanNodeFlag != that.meanNodeFlag) return false;
        if (this.minorAspectsFlag != that.minorAspectsFlag) return false;
        if (this.oneDegreeOnlyFlag != that.oneDegreeOnlyFlag) return false;
        if (this.includeLunarFlag != that.includeLunarFlag) return false;
        if (this.includeAsteroidsFlag != that.includeAsteroidsFlag) return false;
        if (this.includeCentaursFlag != that.includeCentaursFlag) return false;
        if (this.includeErisTNOsFlag != that.includeErisTNOsFlag) return false;
        if (this.showAspectLines != that.showAspectLines) return false;
        if (this.drawThinAspects != that.drawThinAspects) return false;
        if (this.aspectLinesToBiWheel != that.aspectLinesToBiWheel) return false;
        if (this.includeEris != that.includeEris) return false;
        if (this.includeMakemake != that.includeMakemake) return false;
        if (this.includeHaumea != that.includeHaumea) return false;
        if (this.includeSedna != that.includeSedna) return false;
        if (this.includeChiron != that.includeChiron) return false;
        if (this.houseCuspMargin != that.houseCuspMargin) return false;
        if ((this.natalChartId1 != null) || (that.natalChartId1 != null))
        {
            if (this.natalChartId1 == null) return false;
            if (that.natalChartId1 == null) return false;
            if (this.natalChartId1.equals(that.natalChartId1) == false) return false;
        }
        if ((this.natalChartId2 != null) || (that.natalChartId2 != null))
        {
            if (this.natalChartId2 == null) return false;
            if (that.natalChartId2 == null) return false;
            if (this.natalChartId2.equals(that.natalChartId2) == false) return false;
        }
        if (this.transitYear != that.transitYear) return false;
        if (this.transitMonth != that.transitMonth) return false;
        if (this.transitDay != that.transitDay) return false;
        if (this.transitHour != that.transitHour) return false;
        if (this.transitMinute != that.transitMinute) return false;
        if (this.placeHolder != that.placeHolder) return false;
        if ((this.moonJson != null) || (that.moonJson != null))
        {
            if (this.moonJson == null) return false;
            if (that.moonJson == null) return false;
            if (this.moonJson.equals(that.moonJson) == false) return false;
        }
        // Reached only when every field matched.
        return true;
    }

    /**
     * Compares only houseCalc, settingsLocked, settingsUpdated, the display flags and
     * houseCuspMargin, using the same null-safe string rule as equals. compare_to must not be
     * null, because its fields are read without a check.
     */
    public boolean settingsMatch(ChartStructure compare_to)
    {
        if ((this.houseCalc != null) || (compare_to.houseCalc != null))
        {
            if (this.houseCalc == null) return false;
            if (compare_to.houseCalc == null) return false;
            if (this.houseCalc.equals(compare_to.houseCalc) == false) return false;
        }
        if (this.settingsLocked != compare_to.settingsLocked) return false;
        if (this.settingsUpdated != compare_to.settingsUpdated) return false;
        if (this.otherCentaursFlag != compare_to.otherCentaursFlag) return false;
        if (this.majorAsteroidsFlag != compare_to.majorAsteroidsFlag) return false;
        if (this.erisTNOFlag != compare_to.erisTNOFlag) return false;
        if (this.includeSmallerTNOs != compare_to.includeSmallerTNOs) return false;
        if (this.lilithVertexFlag != compare_to.lilithVertexFlag) return false;
        if (this.dayNightFormulaFlag != compare_to.dayNightFormulaFlag) return false;
        if (this.meanNodeFlag != compare_to.meanNodeFlag) return false;
        if (this.minorAspectsFlag != compare_to.minorAspectsFlag) return false;
        if (this.oneDegreeOnlyFlag != compare_to.oneDegreeOnlyFlag) return false;
        if (this.includeLunarFlag != compare_to.includeLunarFlag) return false;
        if (this.includeAsteroidsFlag != compare_to.includeAsteroidsFlag) return false;
        if (this.includeCentaursFlag != compare_to.includeCentaursFlag) return false;
        if (this.includeErisTNOsFlag != compare_to.includeErisTNOsFlag) return false;
        if (this.showAspectLines != compare_to.showAspectLines) return false;
        if (this.drawThinAspects != compare_to.drawThinAspects) return false;
        if (this.aspectLinesToBiWheel != compare_to.aspectLinesToBiWheel) return false;
        if (this.includeEris != compare_to.includeEris) return false;
        if (this.includeMakemake != compare_to.includeMakemake) return false;
        if (this.includeHaumea != compare_to.includeHaumea) return false;
        if (this.includeSedna != compare_to.includeSedna) return false;
        if (this.includeChiron != compare_to.includeChiron) return false;
        if (this.houseCuspMargin != compare_to.houseCuspMargin) return false;
        return true;
    }

    /**
     * Writes every public field under its Java name, in the format fromJson reads back.
     * JSONObject.put removes a key whose value is null instead of storing it, which is why
     * fromJson has to supply fallbacks. If a put throws, the error is logged and the object built
     * so far is still returned.
     */
    public JSONObject toJson()
    {
        JSONObject chartJson = new JSONObject();
        try
        {
            chartJson.put("chartId", chartId);
            chartJson.put("chartType", chartType);
            chartJson.put("firstName", firstName);
            chartJson.put("lastName", lastName);
            chartJson.put("birthYear", birthYear);
            chartJson.put("birthMonth", birthMonth);
            chartJson.put("birthDay", birthDay);
            chartJson.put("birthHour", birthHour);
            chartJson.put("birthMinute", birthMinute);
            chartJson.put("dayLight", dayLight);
            chartJson.put("lmtAtlas", lmtAtlas);
            chartJson.put("lmtOverride",  lmtOverride);
            chartJson.put("sunRise", sunRise);
            chartJson.put("birthCountry", birthCountry);
            chartJson.put("birthState", birthState);
            chartJson.put("birthCity", birthCity);
            chartJson.put("currentCountry", currentCountry);
            chartJson.put("currentState", currentState);
            chartJson.put("currentCity", currentCity);
            chartJson.put("houseCalc", houseCalc);
            chartJson.put("category", category);
            chartJson.put("notes", notes);
            chartJson.put("imagePhotoId", imagePhotoId);
            chartJson.put("chartGraphId", chartGraphId);
            chartJson.put("defaultUser", defaultUser);
            chartJson.put("purchased", purchased);
            chartJson.put("purchaseJson", purchaseJson);
            chartJson.put("chartTimeStamp", chartTimeStamp);
            chartJson.put("invalidated", invalidated);
            chartJson.put("settingsUpdated", settingsUpdated);
            chartJson.put("miscUpdateTime",miscUpdateTime);
            chartJson.put("settingsLocked",settingsLocked);
            chartJson.put("otherCentaursFlag",otherCentaursFlag);
            chartJson.put("majorAsteroidsFlag", majorAsteroidsFlag);
            chartJson.put("erisTNOFlag", erisTNOFlag);
            chartJson.put("includeSmallerTNOs", includeSmallerTNOs);
            chartJson.put("lilithVertexFlag", lilithVertexFlag);
            chartJson.put("dayNightFormulaFlag", dayNightFormulaFlag);
            chartJson.put("meanNodeFlag", meanNodeFlag);
            chartJson.put("minorAspectsFlag", minorAspectsFlag);
            chartJson.put("oneDegreeOnlyFlag", oneDegreeOnlyFlag);
            chartJson.put("includeLunarFlag", includeLunarFlag);
            chartJson.put("includeAsteroidsFlag", includeAsteroidsFlag);
            chartJson.put("includeCentaursFlag", includeCentaursFlag);
            chartJson.put("includeErisTNOsFlag", includeErisTNOsFlag);
            chartJson.put("showAspectLines", showAspectLines);
            chartJson.put("drawThinAspects", drawThinAspects);
            chartJson.put("aspectLinesToBiWheel", aspectLinesToBiWheel);
            chartJson.put("includeEris",includeEris);
            chartJson.put("includeMakemake",includeMakemake);
            chartJson.put("includeHaumea",includeHaumea);
            chartJson.put("includeSedna",includeSedna);
            chartJson.put("includeChiron",includeChiron);
            chartJson.put("houseCuspMargin",houseCuspMargin);
            chartJson.put("natalChartId1", natalChartId1);
            chartJson.put("natalChartId2", natalChartId2);
            chartJson.put("transitYear",transitYear);
            chartJson.put("transitMonth",transitMonth);
            chartJson.put("transitDay",transitDay);
            chartJson.put("transitHour",transitHour);
            chartJson.put("transitMinute",transitMinute);
            chartJson.put("placeHolder",placeHolder);
            chartJson.put("moonJson", moonJson);
            // Key order does not matter to fromJson, which reads every key by name.
            chartJson.put("json", json);
        }
        catch(Exception ex)
        {
            AppUtils.logError(sharedData.persistence.context, "ChartStructure", "JSON error", AppUtils.stackTraceToString(ex),null);
        }
        return chartJson;
    }

    /**
     * Gives the same text as toString, and this is the string the String constructor expects.
     */
    public String toJsonString()
    {
        return toJson().toString();
    }

    /**
     * Replaces the display flags and cusp margin with the current persistence values and sets
     * settingsUpdated. houseCalc is replaced only when birthMode is true; fromChartResult passes
     * !sunRise, so sunrise charts keep their house system. settingsLocked is never changed.
     */
    public void applySharedSettings(boolean birthMode)
    {
        if (birthMode) houseCalc = sharedData.persistence.defaultHousecalc;
        otherCentaursFlag = sharedData.persistence.otherCentaursFlag;
        majorAsteroidsFlag = sharedData.persistence.majorAsteroidsFlag;
        erisTNOFlag = sharedData.persistence.erisTNOFlag;
        includeSmallerTNOs = sharedData.persistence.includeSmallerTNOs;
        lilithVertexFlag = sharedData.persistence.lilithVertexFlag;
        dayNightFormulaFlag = sharedData.persistence.dayNightFormulaFlag;
        meanNodeFlag = sharedData.persistence.meanNodeFlag;
        minorAspectsFlag = sharedData.persistence.minorAspectsFlag;
        oneDegreeOnlyFlag = sharedData.persistence.oneDegreeOnlyFlag;
        includeLunarFlag = sharedData.persistence.includeLunarFlag;
        includeAsteroidsFlag = sharedData.persistence.includeAsteroidsFlag;
        includeCentaursFlag = sharedData.persistence.includeCentaursFlag;
        includeErisTNOsFlag = sharedData.persistence.includeErisTNOsFlag;
        showAspectLines = sharedData.persistence.showAspectLines;
        drawThinAspects = sharedData.persistence.drawThinAspects;
        aspectLinesToBiWheel = sharedData.persistence.aspectLinesToBiWheel;
        includeEris = sharedData.persistence.includeEris;
        includeMakemake = sharedData.persistence.includeMakemake;
        includeHaumea = sharedData.persistence.includeHaumea;
        includeSedna = sharedData.persistence.includeSedna;
        includeChiron = sharedData.persistence.includeChiron;
        houseCuspMargin = sharedData.persistence.defaultHouseCuspMargin;
        settingsUpdated = true;
    }

    /**
     * Delegates to toJson, so string concatenation or logging of a chart produces its full JSON,
     * including every field.
     */
    @Override
    public String toString()
    {
        return toJson().toString();
    }
}
