package app.aspects;

import static com.calranex.timepassages.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chart2.ChartsDBHelper;
import app.model.ChartStructure;

@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signed-in user with the default chart Ann Lee synced down; the Me tab tapped. */
    private MainActivity openMe() throws Exception {
        signInWithProfile();
        MainActivity activity = launch().get();
        waitUntil(() -> ChartsDBHelper.getInstance(app).getDefaultNatalChart() != null);
        tap(activity, R.id.meTabButton);
        waitUntil(() -> activity.findViewById(R.id.natal_card_name) != null);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsDefaultNatalProfile() throws Exception {
        MainActivity activity = openMe();
        ChartStructure chart = ChartsDBHelper.getInstance(app).getDefaultNatalChart();
        assertEquals("Ann Lee", text(activity.findViewById(android.R.id.content), R.id.natal_card_name));
        System.out.println("DATE " + text(activity.findViewById(android.R.id.content), R.id.natal_card_date));
        System.out.println("CITY " + text(activity.findViewById(android.R.id.content), R.id.natal_card_city_name));
        for (int card : new int[]{R.id.natal_sun_card, R.id.natal_moon_card, R.id.natal_asc_card}) {
            View v = activity.findViewById(card);
            System.out.println("CARD " + text(v, R.id.natal_planet_sign_name) + " | " + text(v, R.id.natal_button_degree_text));
        }
    }
}
