/*
 * Drives the whole app under Robolectric from its launcher activity. run() launches the app, fills
 * and submits the login form if LoginActivity is on top, lets the given number of minutes pass and
 * can tap logout. Each action ends in step(), which waits for the app's requests and then starts,
 * stops and destroys components as the system would, until a pass starts nothing new. Activities
 * serves as a back stack whose last entry is the screen shown, and show() prints that screen.
 * There is no AppHarness here: the API address comes from -Dapi.link.
 */
package net.teltelin.bossautostatistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, its host here: it does the system's part (launching,
 * creating what the app starts, destroying what it finishes or stops) and the user's taps, and
 * prints what the screen shows after each step. Not a test: the plain test run skips it.
 * mvn -q test -Dtest=AppRun -Dapi.link=URL -Demail=EMAIL -Dpassword=PASSWORD [-Dminutes=3] [-Dlogout=true]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    final Application App = RuntimeEnvironment.getApplication();
    /**
     * Kept in launch order; top() reads the last one, and step() removes those that finish.
     */
    final List<ActivityController<? extends Activity>> Activities = new ArrayList<>();
    /**
     * Services started through startService, removed in step() once they stop themselves or are
     * stopped.
     */
    final List<ServiceController<? extends Service>> Services = new ArrayList<>();
    /**
     * Incremented before each startCommand, so the first service gets id 1 and each later start a
     * new id.
     */
    int iStartId;

    @Test
    public void run() throws Exception {
        // Installed before the launch so that requests made while the first activity is created
        // are counted and settle() waits for them.
        AppHarness.countRequests();
        start(App.getPackageManager().getLaunchIntentForPackage(App.getPackageName()));
        step("Launched");
        // When LoginActivity finished at once, step() has already destroyed it and another screen
        // is on top, so the form is skipped.
        if (top() instanceof LoginActivity) {
            ((EditText) top().findViewById(R.id.email)).setText(System.getProperty("email", ""));
            ((EditText) top().findViewById(R.id.password)).setText(System.getProperty("password", ""));
            top().findViewById(R.id.submit).performClick();
            step("Submit tapped");
        }
        // Integer.getInteger gives 3 when the property is missing or not a number; with 0 no
        // minute passes.
        for (int i = 1; i <= Integer.getInteger("minutes", 3); i++) {
            // Moves the main looper's clock a minute, firing the app's timers; step() then waits
            // for the requests they make.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            step("Minute " + i);
        }
        // Boolean.getBoolean is true only when the property is "true", in any case.
        if (Boolean.getBoolean("logout") && top() instanceof MainActivity) {
            // The options menu is built and filled by hand, as the system would before the user
            // picks an item.
            Menu Options = new RoboMenu(top());
            top().onCreateOptionsMenu(Options);
            top().onOptionsItemSelected(Options.findItem(R.id.action_logout));
            step("Logout tapped");
        }
    }

    void start(Intent Launch) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the intent names a class that is not an
        // Activity.
        Class<? extends Activity> Type = Class.forName(Launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // as after a real launch.
        Activities.add(Robolectric.buildActivity(Type, Launch).setup());
    }

    Activity top() {
        // Null once every activity has finished, which show() prints as "none".
        return Activities.isEmpty() ? null : Activities.get(Activities.size() - 1).get();
    }

    /* Waits for the app's requests, then does what the system would with what the app asked for. */
    void step(String sLabel) throws Exception {
        // A pass that starts an activity or service is repeated, since the new component can make
        // requests or start others in turn.
        boolean bChanged = true;
        while (bChanged) {
            AppHarness.settle();
            bChanged = false;
            Intent Next;
            // Drains the queue of intents given to startActivity, oldest first.
            while ((Next = shadowOf(App).getNextStartedActivity()) != null) {
                start(Next);
                bChanged = true;
            }
            while ((Next = shadowOf(App).getNextStartedService()) != null) {
                Class<? extends Service> Type = Class.forName(Next.getComponent().getClassName()).asSubclass(Service.class);
                Services.add(Robolectric.buildService(Type, Next).create().startCommand(0, ++iStartId));
                bChanged = true;
            }
            // Names of the classes passed to stopService; each running instance of such a class is
            // destroyed below.
            List<String> Stopped = new ArrayList<>();
            while ((Next = shadowOf(App).getNextStoppedService()) != null) {
                Stopped.add(Next.getComponent().getClassName());
            }
            // Iterates over a copy, as removing from the list being iterated would throw
            // ConcurrentModificationException.
            for (ServiceController<? extends Service> Service : new ArrayList<>(Services)) {
                if (shadowOf(Service.get()).isStoppedBySelf() || Stopped.contains(Service.get().getClass().getName())) {
                    Service.destroy();
                    Services.remove(Service);
                }
            }
            for (ActivityController<? extends Activity> Activity : new ArrayList<>(Activities)) {
                if (Activity.get().isFinishing()) {
                    // Taken down in lifecycle order before leaving the stack, so the activity
                    // below becomes the top.
                    Activity.pause().stop().destroy();
                    Activities.remove(Activity);
                }
            }
        }
        show(sLabel);
    }

    void show(String sLabel) {
        System.out.println("== " + sLabel);
        Activity Top = top();
        System.out.println("screen: " + (Top == null ? "none" : Top.getClass().getSimpleName()));
        // Ids missing from the top screen give null and are skipped, so each screen prints only
        // its own fields.
        for (int iId : new int[] {R.id.email, R.id.password, R.id.dataInfo, R.id.loadingDots, R.id.counterText}) {
            TextView View = Top == null ? null : Top.findViewById(iId);
            if (View == null) continue;
            // The password is masked with one star per character, so "secret" prints as "******".
            String sText = iId == R.id.password ? "*".repeat(View.length()) : View.getText().toString();
            System.out.println("  " + Top.getResources().getResourceEntryName(iId) + ": " + sText
                    + (View.getError() == null ? "" : "  [error: " + View.getError() + "]"));
        }
        AlertDialog Dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays returned after it closes, so dismissing it here and checking
        // isShowing keeps it from printing again in later steps.
        if (Dialog != null && Dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(Dialog).getTitle() + ": " + shadowOf(Dialog).getMessage());
            Dialog.dismiss();
        }
        for (ServiceController<? extends Service> Service : Services) {
            System.out.println("  running: " + Service.get().getClass().getSimpleName());
        }
    }
}
