package app.current;

import static com.calranex.timepassages.AppTestSupport.post;
import static com.calranex.timepassages.AppTestSupport.settings;
import static com.calranex.timepassages.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.calranex.timepassages.AppTestSupport;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import app.chart2.ChartsDBHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the first run, sign-up, login, Google sign-in and chart sync, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingJobsTest {

    @Test
    public void firstRunShowsTourAndCreatesAnonymousAccount() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        Fragment onboarding = activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial");
        assertTrue(onboarding instanceof OnBoardingFragment);
        View view = onboarding.requireView();
        ViewPager2 pager = view.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(4, ((ViewGroup) view.findViewById(R.id.indicator)).getChildCount());

        waitUntil(() -> settings().getString("sessionId", null) != null);
        assertTrue(settings().getString("customerId", null) != null);
        assertEquals(0, post("listCharts", new JSONObject()).getInt("status"));
    }

    @Test
    public void logInWithEmail() throws Exception {
        String user = AppTestSupport.signInWithProfile();
        settings().edit().clear().commit();
        MainActivity activity = firstRun();
        tapIn(activity, "loginPopup", R.id.newUserContinueButton);
        Fragment login = activity.getSupportFragmentManager().findFragmentByTag("popup");
        type(login, R.id.loginemail_email, user);
        type(login, R.id.loginemail_password, "Wrongpass1");
        tapIn(activity, "popup", R.id.loginemail_login);
        waitUntil(() -> activity.getString(R.string.login_bad_username_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings().getBoolean("hasLoggedInForReal", false));

        type(login, R.id.loginemail_password, AppTestSupport.PASSWORD);
        tapIn(activity, "popup", R.id.loginemail_login);
        waitUntil(() -> settings().getBoolean("hasLoggedInForReal", false));
        assertEquals(user, settings().getString("userName", null));
        ChartsDBHelper db = ChartsDBHelper.getInstance(activity);
        waitUntil(() -> db.getDefaultNatalChart() != null && db.getDefaultNatalChart().json != null && interps(db) > 0);
        assertEquals("Ann", db.getDefaultNatalChart().firstName);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("OnBoardingNewUserTutorial") == null);
    }

    /** Launches with no session and waits for the anonymous account; then opens the login sheet. */
    private static MainActivity firstRun() {
        MainActivity activity = AppTestSupport.launch().get();
        waitUntil(() -> settings().getString("sessionId", null) != null);
        AppTestSupport.tap(activity, R.id.login_button);
        return activity;
    }

    private static void tapIn(MainActivity activity, String tag, int id) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.requireView().findViewById(id)).setText(text);
    }

    private static long interps(ChartsDBHelper db) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "TPPInterps");
    }
}
