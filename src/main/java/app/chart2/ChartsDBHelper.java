/*
 * Stores astrology charts and cached interpretation text in a local SQLite database with two
 * tables, TPCharts and TPPInterps. Callers get the single shared helper through getInstance; its
 * constructor opens one writable connection that every method then reuses. Chart rows are found by
 * a text chartId, and derived charts point back at one or two natal charts through natalChartId1
 * and natalChartId2. Many lookups first select matching chartIds and then load each row in full
 * through getGeneralChart or getChartSummary. Interpretation rows are keyed by chart type, planet
 * or aspect, two lowercased keys and a 0/1 flag, and their payload goes through
 * AppUtils.encryptAes and decryptAes with the shared user id. Most methods catch and log
 * exceptions, so callers see null, false or an empty list instead of an exception.
 */
package app.chart2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.model.ChartStructure;
import app.model.ChartSummary;

import com.calranex.timepassages.Datastructures.SharedData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * DBHelper
 *
 * Helper class for all communication with the internal database
 * holding the charts and the cached interpretations.
 */
public class ChartsDBHelper extends SQLiteOpenHelper {

    /**
     * Application context, used only when logging errors. Keeping the application context rather
     * than the caller's context stops the long-lived singleton from holding on to an Activity.
     */
    private final Context appContext;
    /**
     * Lazily created single instance; getInstance sets it and no other code does.
     */
    private static ChartsDBHelper instance;
    /**
     * The one writable connection, opened in the constructor and shared by every query, insert,
     * update and delete in this class.
     */
    private final SQLiteDatabase database;



    /**
     * Private constructor for database, singleton cases
     */
    private ChartsDBHelper(Context context) {
        // The database file name is "TimePassagesDB" at schema version 1. SQLiteOpenHelper calls
        // onCreate for a new file and onUpgrade when this version number is higher than the stored
        // one, and both of those call createTables.
        super(context, "TimePassagesDB", null, 1);
        appContext = context.getApplicationContext();
        // Opening the writable database here makes SQLiteOpenHelper run onCreate on first use, so
        // both tables exist before any other method runs. The open happens on whichever thread
        // first calls getInstance.
        database = getWritableDatabase();
    }

    /**
     * Get instance of database
     */
    public static synchronized ChartsDBHelper getInstance(Context context) {
        // getInstance is synchronized so two threads cannot both see null here and build two
        // helpers, each with its own connection.
        if (instance == null) {
            instance = new ChartsDBHelper(context);
        }
        return instance;
    }

    /**
     * Create the tables for the charts and the interpretations
     */

    private void createTables(SQLiteDatabase sqldb, int oldVersion, int newVersion) {

        // onCreate passes 0, so this block runs only for a new database. onUpgrade from version 1
        // or later skips it, so any future column or table needs its own version check here.
        if (oldVersion < 1) {
            // Column order matters. getGeneralChart queries with no projection and reads columns
            // by position, so _id is 0, chartId 1, firstName 2 and so on up to moveJson at 42.
            // Inserting a column in the middle would shift every index after it.
            String CREATE_CHARTS_TABLE = "CREATE TABLE " + "TPCharts"
                    + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "chartId" + " TEXT, "
                    + "firstName" + " TEXT, "
                    + "lastName" + " TEXT, "
                    + "birthYear" + " INTEGER, "
                    + "birthMonth" + " INTEGER, "
                    + "birthDay" + " INTEGER, "
                    + "dayLight" + " INTEGER, "
                    + "lmtAtlas" + " INTEGER, "
                    + "lmtOverride" + " INTEGER, "
                    + "sunRise" + " INTEGER, "
                    + "birthHour" + " INTEGER, "
                    + "birthMinute" + " INTEGER, "
                    + "birthCountry" + " TEXT, "
                    + "birthState" + " TEXT, "
                    + "birthCity" + " TEXT, "
                    + "currentCountry" + " TEXT, "
                    + "currentState" + " TEXT, "
                    + "currentCity" + " TEXT, "
                    + "houseCalc" + " TEXT, "
                    + "category" + " TEXT, "
                    + "notes" + " TEXT, "
                    + "json" + " TEXT, "
                    + "imagePhotoId" + " TEXT, "
                    + "chartGraphId" + " TEXT, "
                    + "defaultUser" + " INTEGER, "
                    + "chartType" + " TEXT, "
                    + "purchased" + " INTEGER, "
                    + "purchaseJson" + " TEXT, "
                    + "chartTimeStamp" + " INTEGER, "
                    + "invalidated" + " INTEGER, "
                    + "settingsUpdated" + " INTEGER, "
                    + "miscUpdateTime" + " INTEGER, "
                    + "jsonSettingsString" + " TEXT, "
                    + "natalChartId1" + " TEXT, "
                    + "natalChartId2" + " TEXT, "
                    + "transitYear" + " INTEGER, "
                    + "transitMonth" + " INTEGER, "
                    + "transitDay" + " INTEGER, "
                    + "transitHour" + " INTEGER, "
                    + "transitMinute" + " INTEGER, "
                    + "placeHolder" + " INTEGER, "
                    + "moonJson" + " TEXT, "
                    + "chartExpansion1" + " TEXT, "
                    + "chartExpansion2" + " TEXT);";

            sqldb.execSQL(CREATE_CHARTS_TABLE);

            // In this table _id is column 0 and interpjsonarray is column 6; fetchInterpretation
            // reads both by position. key3 stores the boolean flag as 0 or 1.
            String CREATE_INTERPRETATIONS_TABLE =  "CREATE TABLE " + "TPPInterps"
                    + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "chartType" + " TEXT, "
                    + "planetOrAspect" + " TEXT, "
                    + "key1" + " TEXT, "
                    + "key2" + " TEXT, "
                    + "key3" + " INTEGER, "
                    + "interpjsonarray" + " TEXT, "
                    + "interpTimeStamp" + " INTEGER, "
                    + "interpExpansion1" + " TEXT, "
                    + "interpExpansion2" + " TEXT);";

            sqldb.execSQL(CREATE_INTERPRETATIONS_TABLE);
        }

    }

    /********************************************************************************************

     *  Access interpretations table methods
     ********************************************************************************************/

    public JSONArray fetchInterpretation(String chartType, String planetOrAspect, String key1,
                                         String key2, boolean key3) {
        // A key that is null, or that is the literal text "null", is treated as missing, and the
        // method returns null without touching the database.
        if ( chartType == null || chartType.equals("null")
                || planetOrAspect == null || planetOrAspect.equals("null")
                || key1 == null || key1.equals("null")
                || key2 == null || key2.equals("null")) {
            return null;
        }

        // sharedData.userId is the key passed to decryptAes below. saveInterpretation encrypts
        // with the same field, so a row can only be read back while both methods see the same
        // userId.
        SharedData sharedData = SharedData.getInstance();

        // These three keys are lowercased exactly as saveInterpretation and interpExists lowercase
        // them, so matching ignores their case. chartType is not lowercased and must match
        // exactly.
        planetOrAspect = planetOrAspect.toLowerCase();
        key1 = key1.toLowerCase();
        key2 = key2.toLowerCase();

        // Selection arguments are bound as strings. SQLite applies the key3 column's INTEGER
        // affinity to the text "1" or "0", so it matches the stored integer 1 or 0.
        String key3String;
        if (key3) {
            key3String = Integer.toString(1);
        }
        else {
            key3String = Integer.toString(0);
        }

        Cursor cursor = null;
        JSONArray interpArray = null;
        try {
            // A null projection returns every column in table order, which is why the reads below
            // can use column 6 for the payload and column 0 for _id.
            cursor = database.query("TPPInterps",
                    null,
                    "chartType = ? AND "
                            + "planetOrAspect = ? AND "
                            + "key1 = ? AND "
                            + "key2 = ? AND "
                            + "key3 = ?",
                    new String[] {chartType, planetOrAspect, key1, key2, key3String},
                    null,
                    null,
                    null);

            // Only the first matching row is used. saveInterpretation refuses to insert a second
            // row with the same five keys, so normally there is at most one.
            if (cursor.moveToFirst()) {
                // Column 6 is interpjsonarray. If decryption or JSON parsing throws, the catch
                // logs it and interpArray stays null.
                String encryptedInterpretationJSon = cursor.getString(6);
                String interpJsonString = AppUtils.decryptAes(sharedData.userId, encryptedInterpretationJSon);
                interpArray = new JSONArray(interpJsonString);

                // Each successful read rewrites interpTimeStamp to the current time, so the column
                // holds the time of the last access, not the time of the insert.
                long timeStamp = System.currentTimeMillis();
                ContentValues cv = new ContentValues();

                cv.put("interpTimeStamp", timeStamp);
                // The row is targeted by its numeric _id from column 0. A long needs no quoting in
                // the where clause.
                String where = "_id =" + cursor.getLong(0);//ID is first

                database.update("TPPInterps", cv, where, null);
            }
            cursor.close();
        } catch (Exception ex) {
            // If only the timestamp update throws, interpArray has already been parsed and is
            // still returned.
            AppUtils.logError(appContext, "ChartsDBHelper", "fetchInterpretation-exception", AppUtils.stackTraceToString(ex), null);
        }

        return interpArray;
    }

    /**
     * Synchronized on the helper, so two concurrent saves of the same key cannot both pass the
     * existence check and insert twice. fetchInterpretation and interpExists are not synchronized.
     */
    public synchronized boolean saveInterpretation(String chartType, String planetOrAspect, String key1,
                                                   String key2, boolean key3, String interpString) {
        // The same key rules as fetchInterpretation apply: a null key or the text "null" rejects
        // the save with false before any query runs.
        if ( chartType == null || chartType.equals("null")) {
            return false;
        }
        if (planetOrAspect == null || planetOrAspect.equals("null")) {
            return false;
        }
        if (key1 == null || key1.equals("null")) {
            return false;
        }
        if (key2 == null || key2.equals("null")) {
            return false;
        }

        SharedData sharedData = SharedData.getInstance();

        planetOrAspect = planetOrAspect.toLowerCase();
        key1 = key1.toLowerCase();
        key2 = key2.toLowerCase();

        // ascendantInt holds the same flag as key3String, as an int for the insert, while
        // key3String is used only to bind the lookup.
        int ascendantInt = 0;
        String key3String;

        if (key3) {
            key3String = Integer.toString(1);
            ascendantInt = 1;
        }
        else {
            key3String = Integer.toString(0);
            ascendantInt = 0;
        }

        try {
            Cursor cursor = database.query("TPPInterps",
                    null,
                    "chartType = ? AND "
                            + "planetOrAspect = ? AND "
                            + "key1 = ? AND "
                            + "key2 = ? AND "
                            + "key3 = ?",
                    new String[] {chartType, planetOrAspect, key1, key2, key3String},
                    null,
                    null,
                    null);

            // When a row with these keys already exists it is left unchanged and false is
            // returned, so cached text is never replaced through this method.
            if (cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            ContentValues cv = new ContentValues();

            cv.put("chartType", chartType);
            cv.put("planetOrAspect", planetOrAspect);
            cv.put("key1", key1);
            cv.put("key2", key2);
            cv.put("key3", ascendantInt);
            // When interpString is null the column is omitted from the insert and is stored as
            // NULL. A later fetch of that row then ends in the logged exception path and returns
            // null.
            if (interpString != null) {
                String encryptedString = AppUtils.encryptAes(sharedData.userId, interpString);
                cv.put("interpjsonarray", encryptedString);
            }

            long timeStamp = System.currentTimeMillis();
            // A new row starts with the insert time as its timestamp. fetchInterpretation then
            // overwrites it on every read.
            cv.put("interpTimeStamp", timeStamp);
            cv.putNull("interpExpansion1");
            cv.putNull("interpExpansion2");

            // The row id returned by insert is ignored. The method returns true after an insert
            // attempt, even when an exception was caught and logged.
            database.insert("TPPInterps", null, cv);

            cursor.close();
        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "saveInterpretation-exception", AppUtils.stackTraceToString(ex), null);
        }

        return true;
    }

    /**
     * Runs the same lookup as fetchInterpretation but only tests for a row. It does not decrypt
     * anything or touch the timestamp, and it returns false for invalid keys or on error.
     */
    public boolean interpExists( String chartType, String planetOrAspect, String key1,
                                          String key2, boolean key3) {
        if ( chartType == null || chartType.equals("null") || planetOrAspect == null
                || planetOrAspect.equals("null") || key1 == null || key1.equals("null")
                || key2 == null || key2.equals("null")) {
            return false;
        }

        planetOrAspect = planetOrAspect.toLowerCase();
        key1 = key1.toLowerCase();
        key2 = key2.toLowerCase();

        String key3String;
        if (key3) {
            key3String = Integer.toString(1);
        }
        else {
            key3String = Integer.toString(0);
        }

        boolean exists = false;

        try {
            Cursor cursor = database.query("TPPInterps",
                    null,
                    "chartType = ? AND "
                            + "planetOrAspect = ? AND "
                            + "key1 = ? AND "
                            + "key2 = ? AND "
                            + "key3 = ?",
                    new String[] {chartType, planetOrAspect, key1, key2, key3String},
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                exists = true;
            }
            cursor.close();
        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "interpExists-exception", AppUtils.stackTraceToString(ex), null);
        }

        return exists;
    }


    /**
     * Loads the list-view fields for one chart. The projection is explicit, so the cursor indexes
     * below follow this array (0 = firstName through 13 = purchased), not the table's column
     * order.
     */
    public ChartSummary getChartSummary(String chartId) {
        if ( chartId == null || chartId.equals("null")) return null;

        ChartSummary chart = null;
        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"firstName", "lastName",
                            "birthYear", "birthMonth",
                            "birthDay", "birthHour",
                            "birthMinute", "sunRise",
                            "category", "json",
                            "invalidated", "natalChartId1",
                            "natalChartId2", "purchased"
                    },
                    "chartId = ?",
                    new String[]{chartId},
                    null,
                    null,
                    null);

            // Returns null when no row has this chartId. If several rows share the id, the first
            // one returned is used.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            // The object is created before the column reads, so if a read throws, the catch logs
            // it and a partly filled summary is returned.
            chart = new ChartSummary();

            chart.chartId = chartId;
            chart.firstName = cursor.getString(0);
            chart.lastName = cursor.getString(1);
            chart.birthYear = cursor.getInt(2);
            chart.birthMonth = cursor.getInt(3);
            chart.birthDay = cursor.getInt(4);
            chart.birthHour = cursor.getInt(5);
            chart.birthMinute = cursor.getInt(6);
            // Flags are stored as 0 or 1, and any nonzero value reads as true.
            chart.sunRise = (cursor.getInt(7) != 0);
            chart.category = cursor.getString(8);
            chart.json = cursor.getString(9);

            chart.invalidated = (cursor.getInt(10) != 0);
            chart.natalChartId1 = cursor.getString(11);
            chart.natalChartId2 = cursor.getString(12);

            chart.purchased = (cursor.getInt(13) != 0);

            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper", "ChartSimplifiedForList-exception", AppUtils.stackTraceToString(e), null);
        }

        return chart;

    }


    /**
     * Save an image id to the db for the entry
     */
    public synchronized void saveImageId(ChartStructure chart, String photoId) {
        // Only chart.chartId is used, so chart must not be null. The rest of the structure is
        // ignored.
        String chartId = chart.chartId;
        if (chartId == null || chartId.equals("null")) {
            return;
        }

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartId = ?", new String[]{chartId}, null, null, null);

            // The update is done only when a row already exists. A chart that was never added gets
            // no row from this method.
            boolean update = false;
            if (cursor.moveToFirst()) {
                update = true;
            }

            if (update) {
                ContentValues cv = new ContentValues();
                // A null photoId writes SQL NULL, which clears any stored image id.
                if (photoId == null)
                    cv.putNull("imagePhotoId");
                else
                    cv.put("imagePhotoId", photoId);
                // The update matches by chartId, so every row carrying this id gets the new photo
                // id.
                database.update("TPCharts", cv, "chartId = ?", new String[]{chartId});
            }

            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper","saveImageId-exception",AppUtils.stackTraceToString(e), null);
        }
    }


    /**
     * Get the ids of every chart
     *
     * @return list of chart ids, empty if there are none
     */
    public ArrayList getAllChartIds() {
        // A raw list of String chartIds covering every row of every chart type, in the order
        // SQLite returns them.
        ArrayList result = new ArrayList();

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    null,
                    null,
                    null,
                    null,
                    null);

            // Both the zero count and a failed moveToFirst lead to the same empty list.
            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;// return empty list
            }

            do {
                String chartId = cursor.getString(0);
                // In a do-while, continue jumps to the moveToNext condition, so a row with a NULL
                // chartId is skipped and the loop goes on.
                if (chartId == null) continue;
                result.add(chartId);
            } while (cursor.moveToNext());

            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper","getAllCharts-exception",AppUtils.stackTraceToString(e), null);
        }

        return result;

    }

    /**
     * Counts only rows whose chartType is one of the eight values listed below. Types such as
     * "horoscope" or "current" are not counted, so 3 natal rows plus 1 current row give 3.
     */
    public long numberOfCharts() {
        long rows = 0;
        try {
            Cursor cursor = database.query(
                    "TPCharts",
                    null,
                    "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ?",
                    new String[] {"natal", "transit",
                            "solar arc", "progression",
                            "relationship", "composite",
                            "solar return",
                            "horoscopeTransitChartType"},
                    null,
                    null,
                    null);


            // getCount is the number of matching rows. Every column is fetched even though only
            // the count is used.
            rows = cursor.getCount();

            cursor.close();

        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "numberOfCharts-exception",
                    AppUtils.stackTraceToString(ex), null);
        }

        return rows;
    }

    /**
     * Returns ChartSummary objects for every natal chart except the one with the given id, sorted
     * by first name and then last name, ignoring case. Each id costs a second query through
     * getChartSummary.
     */
    public ArrayList getListAllNatalsExcept(String notIncludeId1) {
        ArrayList result = new ArrayList();

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "chartId != ?",
                    new String[]{"natal", notIncludeId1},
                    null,
                    null,
                    "firstName COLLATE NOCASE ASC, "
                            + "lastName COLLATE NOCASE ASC");

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;//return empty list
            }

            // Equivalent to a do-while. A row whose summary comes back null is left out and the
            // loop still moves on.
            while (true) {
                ChartSummary chart = getChartSummary(cursor.getString(0));
                if (chart != null) {
                    result.add(chart);
                }
                if (!cursor.moveToNext()) {
                    break;//done
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper",
                    "getListAllNatalsExcept-exception",AppUtils.stackTraceToString(e), null);
        }

        return result;

    }

    /**
     * Returns summaries of charts of chartType whose natalChartId1 is this chart, newest
     * chartTimeStamp first. A chart linked only through natalChartId2 is not included.
     */
    public ArrayList getChartsForNatal(ChartStructure chart, String chartType) {
        ArrayList result = new ArrayList();
        String[] selectionArgs = new String[]{chartType, chart.chartId};

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "natalChartId1 = ?",
                    selectionArgs,
                    null,
                    null,
                    "chartTimeStamp DESC");

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;//return empty list
            }

            do {
                ChartSummary ch = getChartSummary(cursor.getString(0));
                if (ch != null) {
                    result.add(ch);
                }
            } while (cursor.moveToNext());

            cursor.close();
        }
        catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper",
                    "getListAllNatalsExcept-exception",AppUtils.stackTraceToString(e), null);
        }

        return result;

    }

    /**
     * Loads a full chart row into a ChartStructure. The query uses no projection, so the positions
     * below follow the table's column order from createTables.
     */
    public ChartStructure getGeneralChart(String chartId) {
        if ( chartId == null || chartId.equals("null")) return null;

        ChartStructure chart = null;

        try {
            Cursor cursor = database.query("TPCharts",
                    null,
                    "chartId = ?",
                    new String[]{chartId},
                    null,
                    null,
                    null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            chart = new ChartStructure();

            // Column 1 (chartId) is not read; the argument is used instead, since the where clause
            // already makes them equal.
            chart.chartId = chartId;

            chart.firstName = cursor.getString(2);

            chart.lastName = cursor.getString(3);

            chart.birthYear = cursor.getInt(4);

            chart.birthMonth = cursor.getInt(5);

            chart.birthDay = cursor.getInt(6);

            // The hour and minute sit at 11 and 12, after the four flag columns at 7 to 10,
            // matching the column order in createTables.
            chart.birthHour = cursor.getInt(11);

            chart.birthMinute = cursor.getInt(12);

            if (cursor.getInt(7) == 0)
                chart.dayLight = false;
            else
                chart.dayLight = true;

            if (cursor.getInt(8) == 0)
                chart.lmtAtlas = false;
            else
                chart.lmtAtlas = true;

            if (cursor.getInt(9) == 0)
                chart.lmtOverride = false;
            else
                chart.lmtOverride = true;

            if (cursor.getInt(10) == 0)
                chart.sunRise = false;
            else
                chart.sunRise = true;

            chart.birthCountry = cursor.getString(13);

            chart.birthState = cursor.getString(14);

            chart.birthCity = cursor.getString(15);

            chart.currentCountry = cursor.getString(16);

            chart.currentState = cursor.getString(17);

            chart.currentCity = cursor.getString(18);

            chart.houseCalc = cursor.getString(19);

            chart.category = cursor.getString(20);

            chart.notes = cursor.getString(21);

            chart.json = cursor.getString(22);

            chart.imagePhotoId = cursor.getString(23);

            chart.chartGraphId = cursor.getString(24);

            if (cursor.getInt(25) == 0)
                chart.defaultUser = false;
            else
                chart.defaultUser = true;

            chart.chartType = cursor.getString(26);

            chart.purchased = (cursor.getInt(27) != 0);

            chart.purchaseJson = cursor.getString(28);

            chart.chartTimeStamp = cursor.getInt(29);

            chart.invalidated = cursor.getInt(30) != 0;

            chart.settingsUpdated = cursor.getInt(31) != 0;

            chart.miscUpdateTime = cursor.getInt(32);

            // Column 33 holds the JSON that addGeneralChart builds with
            // AppUtils.buildChartSettingsJson. applyChartSettingsJson writes those settings back
            // into the chart.
            String jsonSettingsString = cursor.getString(33);

            AppUtils.applyChartSettingsJson(chart, jsonSettingsString);

            chart.natalChartId1 = cursor.getString(34);

            chart.natalChartId2 = cursor.getString(35);

            chart.transitYear = cursor.getInt(36);

            chart.transitMonth = cursor.getInt(37);

            chart.transitDay = cursor.getInt(38);

            chart.transitHour = cursor.getInt(39);

            chart.transitMinute = cursor.getInt(40);

            chart.placeHolder = (cursor.getInt(41) != 0);

            // moonJson at 42 is the last column read. chartExpansion1 and chartExpansion2 (43 and
            // 44) are never loaded.
            chart.moonJson = cursor.getString(42);

            cursor.close();

        } catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper","getGeneralChart-exception",AppUtils.stackTraceToString(e), null);
        }

        // As in getChartSummary, an exception partway through still returns the partly filled
        // chart, not null.
        return chart;

    }

    /**
     * True when at least one chart of chartType has this id as natalChartId1. False when none does
     * or the query fails.
     */
    public boolean hasChartForNatal( String natalChartId, String chartType) {
        boolean exists = false;

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "natalChartId1 = ?",
                    new String[]{chartType, natalChartId},
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                exists = true;
            }

            cursor.close();
        }
        catch( Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "compChartCountForNatal-exception", AppUtils.stackTraceToString(ex), null);
        }

        return exists;
    }

    /**
     * True when at least one natal chart other than chart exists. chart.chartId is only excluded,
     * so chart itself need not be stored.
     */
    public boolean hasNatalChartsExcept(ChartStructure chart) {
        String[] selectionArgs = new String[]{"natal", chart.chartId};
        boolean exists = false;

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "chartId != ?",
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor.getCount() != 0) {
                exists = true;
            }

            cursor.close();
        }
        catch( Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "hasNatalChartsExcept-exception", AppUtils.stackTraceToString(ex), null);
        }

        return exists;
    }

    /**
     * Add a chart, unless a chart with the same id already exists
     *
     * @param chart chart containing all information to store
     * @return true if the chart was inserted
     */
    public synchronized boolean addGeneralChart(ChartStructure chart) {
        // The table has no unique constraint on chartId, so this lookup is the only duplicate
        // check. The method is synchronized so that another synchronized writer cannot insert
        // between the check and the insert.
        String chartId = chart.chartId;
        if (chartId == null || chartId.equals("null")) {
            return false;
        }

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartId = ?",
                    new String[]{chart.chartId},
                    null, null, null);

            // An existing id is not overwritten. replaceGeneralChart deletes the old row first so
            // that this check passes.
            if (cursor.moveToFirst()) {
                cursor.close();
                return false;//already exists
            }

            ContentValues cv = new ContentValues();

            cv.put("chartId", chart.chartId);
            cv.put("firstName", chart.firstName);
            cv.put("lastName", chart.lastName);
            cv.put("birthYear", chart.birthYear);
            cv.put("birthMonth", chart.birthMonth);
            cv.put("birthDay", chart.birthDay);
            cv.put("birthHour", chart.birthHour);
            cv.put("birthMinute", chart.birthMinute);

            // Every boolean is stored as 1 or 0, which the readers turn back into a boolean with a
            // != 0 or == 0 test.
            if (chart.dayLight)
                cv.put("dayLight", 1);
            else
                cv.put("dayLight", 0);

            if (chart.lmtAtlas)
                cv.put("lmtAtlas", 1);
            else
                cv.put("lmtAtlas", 0);

            if (chart.lmtOverride)
                cv.put("lmtOverride", 1);
            else
                cv.put("lmtOverride", 0);

            if (chart.sunRise)
                cv.put("sunRise", 1);
            else
                cv.put("sunRise", 0);

            cv.put("birthCountry", chart.birthCountry);
            cv.put("birthState", chart.birthState);
            cv.put("birthCity", chart.birthCity);
            cv.put("currentCountry", chart.currentCountry);
            cv.put("currentState", chart.currentState);
            cv.put("currentCity", chart.currentCity);
            cv.put("houseCalc", chart.houseCalc);
            cv.put("category", chart.category);
            cv.put("notes", chart.notes);
            cv.put("json", chart.json);
            cv.put("imagePhotoId", chart.imagePhotoId);
            cv.put("chartGraphId", chart.chartGraphId);

            if (chart.defaultUser) {
                cv.put("defaultUser", 1);
            } else {
                cv.put("defaultUser", 0);
            }

            cv.put("chartType", chart.chartType);

            if (chart.purchased) {
                cv.put("purchased", 1);
            } else {
                cv.put("purchased", 0);
            }
            cv.put("purchaseJson", chart.purchaseJson);

            cv.put("chartTimeStamp", chart.chartTimeStamp);

            if (chart.invalidated) {
                cv.put("invalidated", 1);
            } else {
                cv.put("invalidated", 0);
            }

            if (chart.settingsUpdated) {
                cv.put("settingsUpdated", 1);
            } else {
                cv.put("settingsUpdated", 0);
            }

            cv.put("miscUpdateTime", chart.miscUpdateTime);

            // Settings fields are packed into one JSON text column instead of separate columns.
            // getGeneralChart unpacks them with AppUtils.applyChartSettingsJson.
            JSONObject jsonSettings = AppUtils.buildChartSettingsJson(chart);

            cv.put("jsonSettingsString", jsonSettings.toString());

            cv.put("natalChartId1", chart.natalChartId1);
            cv.put("natalChartId2", chart.natalChartId2);
            cv.put("transitYear", chart.transitYear);
            cv.put("transitMonth", chart.transitMonth);
            cv.put("transitDay", chart.transitDay);
            cv.put("transitHour", chart.transitHour);
            cv.put("transitMinute", chart.transitMinute);
            // placeHolder is put as a Boolean, which Android binds as 1 or 0. That matches the "1"
            // used by the placeholder deletes below.
            cv.put("placeHolder", chart.placeHolder);
            cv.put("moonJson", chart.moonJson);

            // The expansion columns are written as explicit NULLs and are not read anywhere in
            // this class.
            cv.putNull("chartExpansion1");
            cv.putNull("chartExpansion2");

            // The row id from insert is not checked, so true means only that no exception was
            // thrown.
            database.insert("TPCharts", null, cv);

            cursor.close();
        }
        catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper","addGeneralChart-exception",AppUtils.stackTraceToString(e), null);
            return false;
        }

        return true;

    }

    /**
     * Deletes every row with this chartId, then inserts the chart anew. The two calls are not one
     * transaction: if the insert fails, the old row is already gone and the failure is only
     * logged. Nested synchronized calls on the same helper are reentrant, so this does not
     * deadlock.
     */
    public synchronized void replaceGeneralChart(ChartStructure chart) {
        deleteChart(chart);
        if(!addGeneralChart(chart)) {
            AppUtils.logError(appContext, "ChartsDBHelper","replaceGeneralChart-exception","could not add chart after deleting." + chart.toJsonString(), null);
        }
    }

    /**
     * Delete all charts
     */
    public void deleteAllCharts() {
        // Unlike most methods here, this delete is neither synchronized nor wrapped in a catch, so
        // a database exception reaches the caller.
        database.delete("TPCharts", null, null);
    }

    /**
     * Delete all interpretations
     */
    public void deleteAllInterpretations() {
        // Clears the interpretation cache only; chart rows are untouched. Like deleteAllCharts, it
        // lets exceptions reach the caller.
        database.delete("TPPInterps", null, null);
    }

    /**
     * Delete a chart
     */
    public synchronized void deleteChart(ChartStructure chart) {

        // Removes only rows whose chartId matches. Derived charts that reference this chart
        // through natalChartId1 or natalChartId2 are kept; deleteChartAndAssociated removes those
        // too.
        String chartId = chart.chartId;
        if (chartId == null || chartId.equals("null")) {
            return;
        }

        // Any exception is swallowed without logging, so callers cannot tell whether the delete
        // happened.
        try {
            database.delete("TPCharts", "chartId = ?",
                    new String[]{chartId});
        } catch (Exception e) {
        }
    }

    /**
     * Collects full ChartStructure objects for every chart that names this natal chart in either
     * natal id slot and has one of the eight derived types. Natal and current charts are never
     * returned.
     */
    public ArrayList getAllAssociatedSubCharts(ChartStructure natalChart) {
        ArrayList result = new ArrayList();
        String natalChartId = natalChart.chartId;

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "(natalChartId1 = ? OR " +
                            "natalChartId2 = ?) AND (" +
                            "chartType = ? OR " +
                            "chartType = ? OR " +
                            "chartType = ? OR " +
                            "chartType = ? OR " +
                            "chartType = ? OR " +
                            "chartType = ? OR " +
                            "chartType = ? OR " +
                            "chartType = ?)",
                    new String[]{natalChartId, natalChartId,
                            "transit",
                            "progression",
                            "relationship",
                            "solar arc",
                            "horoscope",
                            "horoscopeTransitChartType",
                            "composite",
                            "solar return"},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;//return empty list
            }

            while (true) {
                ChartStructure chart = getGeneralChart(cursor.getString(0));
                if (chart != null) {
                    result.add(chart);
                }
                if (!cursor.moveToNext()) {
                    break;//done
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper","getAllAssociatedSubCharts-exception",AppUtils.stackTraceToString(e), null);
        }

        return result;
    }

    /**
     * Deletes placeholder rows (placeHolder = 1) of chartType at the chart's exact transit year,
     * month, day, hour and minute. There is no natal id filter, so matching placeholders of every
     * natal chart go.
     */
    public synchronized void deleteTransitPlaceholder (String chartType, ChartStructure chart) {
        String chartTypeString = chartType;

        String transitYearString = Integer.toString(chart.transitYear);
        String transitMonthString = Integer.toString(chart.transitMonth);
        String transitDayString = Integer.toString(chart.transitDay);
        String transitHourString = Integer.toString(chart.transitHour);
        String transitMinuteString = Integer.toString(chart.transitMinute);

        // For example, a chart with transit 2020, 5, 1, 12, 0 binds "2020", "5", "1", "12", "0".
        // Integer affinity makes these match rows with the same stored numbers.
        try {
            database.delete("TPCharts",
                    "chartType = ? AND "
                + "transitYear = ? AND "
                + "transitMonth = ? AND "
                + "transitDay = ? AND "
                + "transitHour = ? AND "
                + "transitMinute = ? AND " +
            "placeHolder = ?",
                    new String[]{chartTypeString, transitYearString, transitMonthString,
                            transitDayString, transitHourString, transitMinuteString,
                            Integer.toString(1)});
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Deletes this chart. Then, if no real (non-placeholder) transit, progression or solar arc
     * chart remains for its natal chart at the same moment, it also deletes every placeholder row
     * at that moment, whatever its type or natal chart.
     */
    public synchronized void removeOrphanPlaceholders (ChartStructure chart) {
        String transitYearString = Integer.toString(chart.transitYear);
        String transitMonthString = Integer.toString(chart.transitMonth);
        String transitDayString = Integer.toString(chart.transitDay);
        String transitHourString = Integer.toString(chart.transitHour);
        String transitMinuteString = Integer.toString(chart.transitMinute);

        String chartId = chart.chartId;
        if (chartId == null || chartId.equals("null")) {
            return;
        }

        // The chart is deleted before the lookups below, so it cannot count itself as a real
        // member of its own cluster.
        deleteChart(chart);

        int numberInCluster = 0;

        // getPremiumForDate returns only the first matching row of each type, so only that row's
        // placeHolder flag is tested.
        ChartStructure transitChart = getPremiumForDate(chart.natalChartId1,"transit", chart.transitYear, chart.transitMonth, chart.transitDay, chart.transitHour, chart.transitMinute);
        if (transitChart != null && !transitChart.placeHolder) {
            numberInCluster++;
        }

        ChartStructure progressionChart = getPremiumForDate(chart.natalChartId1,"progression", chart.transitYear, chart.transitMonth, chart.transitDay, chart.transitHour, chart.transitMinute);
        if (progressionChart != null && !progressionChart.placeHolder) {
            numberInCluster++;
        }

        ChartStructure solarArcChart = getPremiumForDate(chart.natalChartId1,"solar arc", chart.transitYear, chart.transitMonth, chart.transitDay, chart.transitHour, chart.transitMinute);
        if (solarArcChart != null && !solarArcChart.placeHolder) {
            numberInCluster++;
        }

        // For example, if a real transit chart exists but progression and solar arc are missing or
        // placeholders, the count is 1 and the placeholders are kept. Only a count of 0 triggers
        // the delete.
        if (numberInCluster == 0) {
            try {

                database.delete("TPCharts",
                        "transitYear = ? AND "
                                + "transitMonth = ? AND "
                                + "transitDay = ? AND "
                                + "transitHour = ? AND "
                                + "transitMinute = ? AND "
                                + "placeHolder = ?",
                        new String[]{transitYearString, transitMonthString,
                                transitDayString, transitHourString, transitMinuteString,
                                Integer.toString(1)});
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Deletes the chart and every row that names it in either natal id slot in a single delete.
     * This reaches one level only: rows that reference those derived charts are not removed.
     */
    public synchronized void deleteChartAndAssociated(ChartStructure chart) {

        String chartId = chart.chartId;
        if (chartId == null || chartId.equals("null")) {
            return;
        }

        try {
            database.delete("TPCharts",
                    "chartId = ? OR "
                    + "natalChartId1 = ? OR "
                    + "natalChartId2 = ?",
                    new String[]{chartId, chartId, chartId});
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same selection and newest-first order as getChartsForNatal, but each row is loaded as a full
     * ChartStructure instead of a summary.
     */
    public ArrayList getAssociatedPremiumCharts (ChartStructure natalChart, String chartType) {
        ArrayList result = new ArrayList();
        String[] selectionArgs = new String[]{chartType, natalChart.chartId};

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                    + "natalChartId1 = ?",
                    selectionArgs,
                    null,
                    null,
                    "chartTimeStamp DESC");

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;//return empty list
            }

            while (true) {
                ChartStructure chart = getGeneralChart(cursor.getString(0));
                if (chart != null) {
                    result.add(chart);
                }
                if (!cursor.moveToNext()) {
                    break;//done
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper","getAssociatedPremiumCharts-exception",AppUtils.stackTraceToString(e), null);
        }

        return result;
    }

    /**
     * Returns the first "horoscope" chart whose natalChartId1 is this natal chart, or null when
     * none exists. With no ORDER BY, which row comes first among several is not defined.
     */
    public ChartStructure getHoroscopeForNatal (ChartStructure natalChart) {
        ChartStructure chart = null;

        try {

            String chartType = "horoscope";
            String natalChartId = natalChart.chartId;

            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "natalChartId1 = ?",
                    new String[]{chartType, natalChartId},
                    null,
                    null,
                    null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            String chartId = cursor.getString(0);

            chart = new ChartStructure();

            // The object created just above is replaced by this result, so the method returns
            // whatever getGeneralChart returns, including null.
            chart = getGeneralChart(chartId);

            cursor.close();

        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getHoroscopeForNatal-exception", AppUtils.stackTraceToString(ex), null);
        }

        return chart;
    }

    /**
     * Finds the first chart of chartType for this natal chart at an exact transit moment. All five
     * time parts must match; a chart one minute off is not found.
     */
    public ChartStructure getPremiumForDate( String natalChartId, String chartType, int transitYear, int transitMonth, int transitDay, int transitHour, int transitMinute ) {
        ChartStructure chart = null;

        try {

            String transitYearString = Integer.toString(transitYear);
            String transitMonthString = Integer.toString(transitMonth);
            String transitDayString = Integer.toString(transitDay);
            String transitHourString = Integer.toString(transitHour);
            String transitMinuteString = Integer.toString(transitMinute);

            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "natalChartId1 = ? AND "
                            + "transitYear = ? AND "
                            + "transitMonth = ? AND "
                            + "transitDay = ? AND "
                            + "transitHour = ? AND "
                            + "transitMinute = ?",
                    new String[]{chartType, natalChartId, transitYearString, transitMonthString,
                            transitDayString, transitHourString, transitMinuteString},
                    null,
                    null,
                    null);

            // The zero count check and the moveToFirst check both lead to null; either one alone
            // would be enough for an empty result.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            chart = new ChartStructure();

            String chartId = cursor.getString(0);

            chart = getGeneralChart(chartId);

            cursor.close();

        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getPremiumForDate-exception", AppUtils.stackTraceToString(ex), null);
        }

        return chart;
    }

    /**
     * The two natal ids are matched by position, so a chart stored with ids (A, B) is not found
     * when called with (B, A).
     */
    public ChartStructure getComparisonChart (String natalChartId1, String natalChartId2, String chartType) {
        ChartStructure chart = null;

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? AND "
                            + "natalChartId1 = ? AND "
                            + "natalChartId2 = ?",
                    new String[]{chartType, natalChartId1, natalChartId2},
                    null,
                    null,
                    null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            chart = new ChartStructure();

            String chartId = cursor.getString(0);

            chart = getGeneralChart(chartId);

            cursor.close();

        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getComparisonChart-exception", AppUtils.stackTraceToString(ex), null);
        }

        return chart;
    }

    /**
     * Returns every transit, progression and solar arc chart, across all natal charts,
     * placeholders included, in no defined order.
     */
    public ArrayList getAllPremiumCharts () {
        ArrayList result = new ArrayList();

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? OR "
                            + "chartType = ? OR "
                            + "chartType = ?",
                    new String[]{"transit",
                            "progression",
                            "solar arc"},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;//return empty list
            }

            while (true) {
                ChartStructure chart = getGeneralChart(cursor.getString(0));
                if (chart != null) {
                    result.add(chart);
                }
                if (!cursor.moveToNext()) {
                    break;//done
                }
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getAllPremiumCharts-exception", AppUtils.stackTraceToString(e), null);
        }

        return result;
    }

    /**
     * Loads every natal chart in full, in no defined order. getListAllNatalsExcept is the sorted,
     * summary-only form.
     */
    public ArrayList getAllNatalCharts (){

        ArrayList result = new ArrayList();

        try {

            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ? ",
                    new String[]{"natal"},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
                cursor.close();
                return result;//return empty list
            }

            while (true) {
                ChartStructure chart = getGeneralChart(cursor.getString(0));
                if (chart != null) {
                    result.add(chart);
                }
                if (!cursor.moveToNext()) {
                    break;//done
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getAllNatalCharts-exception", AppUtils.stackTraceToString(e), null);
        }

        return result;
    }

    /**
     * Returns the chart of type "current", or null when there is none. With several such rows,
     * which one comes first is not defined.
     */
    public ChartStructure getCurrentChart () {
        ChartStructure chart = null;

        try {
            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "chartType = ?",
                    new String[]{"current"},
                    null,
                    null,
                    null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            chart = new ChartStructure();

            String chartId = cursor.getString(0);

            chart = getGeneralChart(chartId);

            cursor.close();

        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getCurrentChart-exception", AppUtils.stackTraceToString(ex), null);
        }

        return chart;
    }

    /**
     * Finds the natal chart flagged defaultUser = 1. The "1" matches the stored integer through
     * column affinity, and if several natal charts carry the flag only the first is returned.
     */
    public ChartStructure getDefaultNatalChart () {
        ChartStructure chart = null;

        try {

            Cursor cursor = database.query("TPCharts",
                    new String[]{"chartId"},
                    "defaultUser = ? AND "
                            + "chartType = ?",
                    new String[]{Integer.toString(1),"natal"},
                    null,
                    null,
                    null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            chart = new ChartStructure();

            String chartId = cursor.getString(0);

            chart = getGeneralChart(chartId);

            cursor.close();

        } catch (Exception ex) {
            AppUtils.logError(appContext, "ChartsDBHelper", "getDefaulNatalChart-exception", AppUtils.stackTraceToString(ex), null);
        }

        return chart;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version makes the version-1 block in createTables run on a new
        // database.
        createTables(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int prevVersion, int currentVersion) {
        // Forwards the stored and target versions to createTables. With version 1 as the only
        // schema, an upgrade from 1 or above creates nothing.
        createTables(db, prevVersion, currentVersion);
    }
}
