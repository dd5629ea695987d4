/*
 * Tests MainActivity against the API server from AppHarness. openWith() stores a session before
 * the activity is built and waits for the requests made on start. The tests cover the status,
 * counter and animation with and without GPS or network, the minute check that ends the session,
 * teardown on destroy and logout from the menu. assertSessionEnded() bundles what an ended session
 * must leave behind: no stored session, LoginActivity started, DataService stopped and Main
 * finishing.
 */
package net.teltelin.bossautostatistics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import net.teltelin.bossautostatistics.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends AppHarness {

    ActivityController<MainActivity> openWith(String sSession) throws Exception {
        // Stored before setup so that the activity finds the session when it is created.
        DataManager.setSession(App, sSession);
        ActivityController<MainActivity> Controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the requests the activity makes on start, so tests begin from their results.
        settle();
        return Controller;
    }

    static String text(MainActivity Main, int iId) {
        return ((TextView) Main.findViewById(iId)).getText().toString();
    }

    void assertSessionEnded(MainActivity Main) {
        assertNull(DataManager.getSession(App));
        // getNextStartedActivity and getNextStoppedService remove what they return, so a later
        // call sees only newer intents.
        assertEquals(LoginActivity.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DataService.class.getName(), shadowOf(App).getNextStoppedService().getComponent().getClassName());
        assertTrue(Main.isFinishing());
    }

    @Test
    public void statusCollectsWithGpsAndNetworkAndHoldsWithout() throws Exception {
        // The stored counter "7" is shown as "$7".
        DataManager.setCounter(App, "7");
        ActivityController<MainActivity> Controller = openWith(login());
        MainActivity Main = Controller.get();
        ProgressBar Progress = Main.findViewById(R.id.progressBar);
        assertEquals(Main.getString(R.string.data_collecting), text(Main, R.id.dataInfo));
        assertEquals("$7", text(Main, R.id.counterText));
        assertEquals(View.VISIBLE, Main.findViewById(R.id.loadingDots).getVisibility());
        int iProgress = Progress.getProgress();
        idleFor(Duration.ofMillis(1500));  // past 100, where it switches to the alternate drawable
        // Only a change is checked, since the amount the bar moves in 1.5 s is not fixed here.
        assertNotEquals(iProgress, Progress.getProgress());

        // GPS off, seen on resume
        shadowOf((LocationManager) App.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Pausing and resuming makes the activity read the GPS state again.
        Controller.pause().resume();
        assertEquals(Main.getString(R.string.data_hold), text(Main, R.id.dataInfo));
        // While holding, the counter shows "$0" and the dots are hidden, while the stored counter
        // stays unchanged.
        assertEquals("$0", text(Main, R.id.counterText));
        assertEquals(View.INVISIBLE, Main.findViewById(R.id.loadingDots).getVisibility());
        iProgress = Progress.getProgress();
        idleFor(Duration.ofMillis(100));
        // The bar no longer moves while holding.
        assertEquals(iProgress, Progress.getProgress());

        // GPS back on, network off, seen at the minute's refresh
        shadowOf((LocationManager) App.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Controller.pause().resume();
        // The stored counter is shown again as soon as GPS is back.
        assertEquals("$7", text(Main, R.id.counterText));
        shadowOf((ConnectivityManager) App.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network is checked only at the minute's refresh, so the hold shows only after a
        // minute.
        idleFor(Duration.ofMinutes(1));
        assertEquals(Main.getString(R.string.data_hold), text(Main, R.id.dataInfo));
        assertEquals("$0", text(Main, R.id.counterText));
    }

    @Test
    public void liveSessionStaysUntilTheMinuteCheckIsRefused() throws Exception {
        String sSession = login();
        MainActivity Main = openWith(sSession).get();
        assertEquals(sSession, DataManager.getSession(App));
        assertFalse(Main.isFinishing());

        // Ended on the server as another client would; the activity is expected to learn of it
        // only at the next minute's check.
        post("logout", "session=" + sSession);
        idleFor(Duration.ofMinutes(1));
        assertSessionEnded(Main);
    }

    @Test
    public void failedCheckKeepsTheSessionAndAGoneOneEndsItOnce() throws Exception {
        MainActivity Main = openWith(login()).get();
        // With the server gone the check fails, but the session stays and the activity stays open.
        stopApi();
        idleFor(Duration.ofMinutes(1));
        assertNotNull(DataManager.getSession(App));
        assertFalse(Main.isFinishing());

        DataManager.deleteSession(App);  // as DataService does when the server refuses data
        idleFor(Duration.ofMinutes(1));
        assertSessionEnded(Main);
        // A further minute starts no LoginActivity again, so the ending happens only once.
        idleFor(Duration.ofMinutes(1));
        assertNull(shadowOf(App).getNextStartedActivity());
    }

    @Test
    public void destroyStopsTheDotsTheBarAndTheMinuteCheck() throws Exception {
        ActivityController<MainActivity> Controller = openWith(login());
        MainActivity Main = Controller.get();
        ProgressBar Progress = Main.findViewById(R.id.progressBar);
        Controller.pause().stop().destroy();
        // Loading is used as a thread: join waits up to a second for it to end after destroy.
        Main.Loading.join(1000);
        assertFalse(Main.Loading.isAlive());
        int iProgress = Progress.getProgress();
        // With the session deleted, a running minute check would open LoginActivity, so the null
        // below shows the check has stopped too.
        DataManager.deleteSession(App);
        idleFor(Duration.ofMinutes(1));
        assertEquals(iProgress, Progress.getProgress());
        assertNull(shadowOf(App).getNextStartedActivity());
    }

    @Test
    public void logoutFromTheMenuEndsTheSession() throws Exception {
        String sSession = login();
        MainActivity Main = openWith(sSession).get();
        Menu Options = new RoboMenu(Main);
        // onCreateOptionsMenu must return true for the menu to be shown.
        assertTrue(Main.onCreateOptionsMenu(Options));
        Main.onOptionsItemSelected(Options.findItem(R.id.action_logout));
        settle();
        assertSessionEnded(Main);
        // The server refuses the old session, so the app did send the logout.
        assertEquals("ERROR", post("check", "session=" + sSession).getString("result"));
    }
}
