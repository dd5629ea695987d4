package net.teltelin.bossautostatistics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import net.teltelin.bossautostatistics.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ApiServer;

/**
 * What the tests share: the API replacement, started in-process once for the whole run with
 * api.link pointed at it, and a wait for the app's requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final String EMAIL = "boss@example.com";
    static final String PASSWORD = "secret";
    static ApiServer Api;
    static int Port;
    static final AtomicInteger Pending = new AtomicInteger();
    final Application App = RuntimeEnvironment.getApplication();

    @Before
    public void startApi() throws IOException {
        if (Api == null) {
            Api = new ApiServer(Port, EMAIL + ":" + PASSWORD);
            Port = Api.Server.getAddress().getPort();
            System.setProperty("api.link", "http://127.0.0.1:" + Port + "/mobileapp/");
        }
        countRequests();
    }

    /* Every request fails from here on; the next test starts the API again on the same port. */
    static void stopApi() {
        Api.Server.stop(0);
        Api = null;
    }

    /* The app's requests run on threads of their own, counted until each has posted its result. */
    static void countRequests() {
        ShadowPausedAsyncTask.overrideExecutor(Task -> {
            Pending.incrementAndGet();
            new Thread(() -> {
                try { Task.run(); } finally { Pending.decrementAndGet(); }
            }).start();
        });
    }

    /* Runs the main looper until every request has finished and its result is handled. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 500 && Pending.get() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Lets app time pass, firing the app's timers, and waits for the requests they make. */
    static void idleFor(Duration Time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Time);
        settle();
    }

    static CharSequence dialogMessage() {
        AlertDialog Dialog = ShadowAlertDialog.getLatestAlertDialog();
        return Dialog == null ? null : shadowOf(Dialog).getMessage();
    }

    /* A request to the API replacement straight from the test, as another client would make it. */
    static JSONObject post(String sAction, String sBody) throws Exception {
        HttpURLConnection Connection = (HttpURLConnection) new URL(AppUtils.ApiLink + sAction).openConnection();
        Connection.setDoOutput(true);
        Connection.getOutputStream().write(sBody.getBytes(UTF_8));
        return new JSONObject(new String(Connection.getInputStream().readAllBytes(), UTF_8));
    }

    /* A fresh login's data: a new session and the account's counter as the server holds it */
    static JSONObject loginData() throws Exception {
        return post("login", "login=" + EMAIL + "&password=" + PASSWORD).getJSONObject("data");
    }

    static String login() throws Exception {
        return loginData().getString("session");
    }
}
