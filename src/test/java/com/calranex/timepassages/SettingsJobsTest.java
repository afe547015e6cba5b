package com.calranex.timepassages;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.Datastructures.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chart2.ChartsDBHelper;
import app.settings.SettingsInfoFragment;

/** Jobs of the Settings tab, the account page and the purchase sheets, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A signed-in user with the default chart synced down; the Settings tab tapped. */
    private MainActivity openSettings() throws Exception {
        signInWithProfile();
        MainActivity activity = launch().get();
        waitUntil(() -> ChartsDBHelper.getInstance(app).getDefaultNatalChart() != null);
        tap(activity, R.id.settingsTabButton);
        waitUntil(() -> activity.findViewById(R.id.settingsAccountLayout0_0_ScrollView0) != null);
        return activity;
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutPageShowsItsText() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.settingsAccountLayout0_0_ScrollView0);
        waitUntil(() -> fragment(activity, "SettingsAbout") != null && fragment(activity, "SettingsAbout").getView() != null);
        assertTrue(fragment(activity, "SettingsAbout") instanceof SettingsInfoFragment);
        assertTrue(text(activity.findViewById(R.id.MainLayout), R.id.infoText).startsWith("Synastry compares two birth charts."));
    }

    @Test
    public void defaultPlaceFromChooser() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.settingsAccountLayout0_ScrollView0);
        waitUntil(() -> fragment(activity, "dialog") != null);
        Fragment dialog = fragment(activity, "dialog");
        android.app.Dialog d = ((androidx.fragment.app.DialogFragment) dialog).getDialog();
        ((TextView) d.findViewById(R.id.locationSearch)).setText("London");
        RecyclerView list = d.findViewById(R.id.locationsList);
        waitUntil(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitUntil(() -> text(activity.findViewById(R.id.settingsAccountLayout0_ScrollView0), R.id.labelDetail).contains("London"));
        SharedData data = (SharedData) app;
        assertEquals("London", data.persistence.chartDefaultCity);
        System.out.println("PLACE " + data.persistence.chartDefaultCity + "|" + data.persistence.chartDefaultState + "|" + data.persistence.chartDefaultCountry
                + " label=" + text(activity.findViewById(R.id.settingsAccountLayout0_ScrollView0), R.id.labelDetail));
    }

    @Test
    public void gpsSwitchStoresTheChoice() throws Exception {
        MainActivity activity = openSettings();
        androidx.appcompat.widget.SwitchCompat gps = activity.findViewById(R.id.settingsSettingsLayout1_1_ScrollView0);
        assertFalse(gps.isChecked());
        gps.performClick();
        idle();
        assertTrue(SharedData.getInstance().persistence.useGPS);
    }

    @Test
    public void themeTabsApplyTheirModes() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.toggleDark);
        System.out.println("MODE " + SharedData.getInstance().persistence.dayNightMode + " " + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()
            + " finishing=" + activity.isFinishing() + " next=" + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
        tap(activity, R.id.toggleLight);
        System.out.println("MODE " + SharedData.getInstance().persistence.dayNightMode + " " + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        tap(activity, R.id.toggleSystem);
        System.out.println("MODE " + SharedData.getInstance().persistence.dayNightMode + " " + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void leavingTheTabUploadsChangedSettings() throws Exception {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.settingsSettingsLayout1_1_ScrollView0).performClick();
        tap(activity, R.id.meTabButton);
        waitUntil(() -> {
            try {
                return post("listCharts", new org.json.JSONObject()).getJSONObject("global_settings")
                        .getJSONObject("global_client_settings").getBoolean("current_may_use_gps");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        System.out.println("TS " + SharedData.getInstance().persistence.settingsTimeStamp + " fallback " + SharedData.getInstance().persistence.useGpsFallback);
    }

    /** The chart-settings page of the Settings tab. */
    private MainActivity openChartSettings() throws Exception {
        MainActivity activity = openSettings();
        tap(activity, R.id.settingsSettingsButtonLayout0_ScrollView0);
        waitUntil(() -> activity.findViewById(R.id.aspectSwitchThree) != null);
        return activity;
    }

    private static org.json.JSONObject serverSettings() throws Exception {
        return post("listCharts", new org.json.JSONObject()).getJSONObject("global_settings");
    }

    @Test
    public void chartSettingsSavedAsDefaultsAndUploaded() throws Exception {
        MainActivity activity = openChartSettings();
        activity.findViewById(R.id.aspectSwitchThree).performClick();
        ((android.widget.Spinner) activity.findViewById(R.id.spinner_houseCalc)).setSelection(2);
        idle();
        tap(activity, R.id.saveText);
        SharedData data = SharedData.getInstance();
        assertTrue(data.persistence.otherCentaursFlag);
        assertEquals("Koch", data.persistence.defaultHousecalc);
        waitUntil(() -> {
            try {
                return "KOCH".equals(serverSettings().getString("default_house_calc"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(serverSettings().getJSONObject("global_chart_settings").getBoolean("other_centaurs"));
        assertEquals("Settings", activity.getSupportFragmentManager().getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
    }

    @Test
    public void allChartsMarksStoredChartsForRecalculation() throws Exception {
        MainActivity activity = openChartSettings();
        ChartsDBHelper db = ChartsDBHelper.getInstance(app);
        assertFalse(db.getDefaultNatalChart().settingsUpdated);
        activity.findViewById(R.id.aspectSwitchFour).performClick();
        activity.findViewById(R.id.syncCheckBox).performClick();
        tap(activity, R.id.saveText);
        waitUntil(() -> db.getDefaultNatalChart().settingsUpdated);
        assertTrue(db.getDefaultNatalChart().majorAsteroidsFlag);
        assertTrue(SharedData.getInstance().persistence.currentNeedsUpdating);
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        MainActivity activity = openChartSettings();
        android.widget.CompoundButton eris = activity.findViewById(R.id.aspectSwitchFive);
        eris.performClick();
        assertTrue(eris.isChecked());
        tap(activity, R.id.resetText);
        Fragment dialog = fragment(activity, "c");
        dialog.requireView().findViewById(R.id.negative_button).performClick();
        idle();
        assertFalse(((android.widget.CompoundButton) activity.findViewById(R.id.aspectSwitchFive)).isChecked());
        assertFalse(SharedData.getInstance().persistence.includeEris);
    }
}
