/*
 * Holds the server endpoint URLs as static fields shared across the app. They stay null until
 * setBaseUrl is called. setBaseUrl records the base on the shared persistence object and rebuilds
 * every endpoint from it, so calling it again with a new base repoints all of them at once.
 */
package app.model;

import com.calranex.timepassages.Datastructures.SharedData;

public abstract class ServerUrls {

    // ---------------------------------------------------------------------------------
    // URL setup function. All url globals need to be set here.
    public static String natalChartUrl;
    public static String interpretationsUrl;
    public static String loginUrl;
    public static String logoutUrl;
    public static String createUserUrl;
    public static String listChartsUrl;
    public static String deleteInvalidateChartsUrl;
    public static String flagChartPurchaseUrl;
    public static String getChartUrl;
    public static String updatePhoto64Url;
    public static String updateChartMiscUrl;
    public static String transitChartUrl;
    public static String solarReturnChartUrl;
    public static String dailyChartUrl;
    public static String currentWithMoonUrl;
    public static String relationshipChartUrl;
    public static String compositeChartUrl;
    public static String adviseSubscriptionInfoUrl;
    public static String updateGlobalSettingsUrl;
    public static String logErrorToCloudUrl;

    public static String accountInfoUrl;
    public static String timelocUrl;

    public static String deleteUserUrl;

    public static String authUserIosGoogleUrl;

    /**
     * Each URL is the base followed by "/<endpoint>/index.php"; for example, base B gives
     * B/loginUser/index.php for loginUrl. The base is used as given, so a trailing slash yields a
     * double slash. It is also stored on persistence.apiBaseUrl, so code reading that field sees
     * the same base.
     */
    public static void setBaseUrl(String apiBaseUrl) {
        SharedData.getInstance().persistence.apiBaseUrl = apiBaseUrl;
        natalChartUrl = apiBaseUrl + "/makeNatalChart/index.php";
        interpretationsUrl = apiBaseUrl + "/fetchInterpretations/index.php";
        loginUrl = apiBaseUrl + "/loginUser/index.php";
        logoutUrl = apiBaseUrl + "/logoutUser/index.php";
        createUserUrl = apiBaseUrl + "/createUser/index.php";
        listChartsUrl = apiBaseUrl + "/listCharts/index.php";
        deleteInvalidateChartsUrl = apiBaseUrl + "/deleteInvalidateCharts/index.php";
        flagChartPurchaseUrl = apiBaseUrl + "/flagChartPurchase/index.php";
        getChartUrl = apiBaseUrl + "/getChart/index.php";
        updatePhoto64Url = apiBaseUrl + "/updatePhoto64/index.php";
        updateChartMiscUrl = apiBaseUrl + "/updateChartMisc/index.php";
        transitChartUrl = apiBaseUrl + "/makeTransitChart/index.php";
        solarReturnChartUrl = apiBaseUrl + "/makeSolarReturnChart/index.php";
        dailyChartUrl = apiBaseUrl + "/makeDailyChart/index.php";
        currentWithMoonUrl = apiBaseUrl + "/getCurrentWithMoon/index.php";
        relationshipChartUrl = apiBaseUrl + "/makeRelationshipChart/index.php";
        compositeChartUrl = apiBaseUrl + "/makeCompositeChart/index.php";
        adviseSubscriptionInfoUrl = apiBaseUrl + "/adviseSubscriptionInfo/index.php";
        updateGlobalSettingsUrl = apiBaseUrl + "/updateGlobalSettings/index.php";
        logErrorToCloudUrl = apiBaseUrl + "/logErrorToCloud/index.php";
        accountInfoUrl = apiBaseUrl + "/getAccountInfo/index.php";
        timelocUrl = apiBaseUrl + "/timeloc/index.php";
        deleteUserUrl = apiBaseUrl + "/deleteUser/index.php";
        authUserIosGoogleUrl = apiBaseUrl + "/authUserIosGoogle/index.php";
    }
}
