/*
 * Tests the error dialogs of RequestManager: a minimal subclass names the activity and the action.
 * An action the API server does not know gets a plain-text 404, not JSON; a stopped server gets no
 * reply at all.
 */
package net.teltelin.bossautostatistics;

import static org.junit.Assert.*;

import android.app.Activity;

import net.teltelin.bossautostatistics.utils.AppUtils;
import net.teltelin.bossautostatistics.utils.RequestManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RequestManagerTest extends AppHarness {

    /**
     * init() takes no arguments, so the activity and action come from fields set by the
     * constructor.
     */
    static class Request extends RequestManager {
        final Activity Act;
        final String sRequestAction;

        Request(Activity Act, String sRequestAction) {
            this.Act = Act;
            this.sRequestAction = sRequestAction;
        }

        public void init() {
            Pane = Act;
            sAction = sRequestAction;
        }
    }

    @Test
    public void replyThatIsNotJsonAndUnreachableServerShowTheirMessages() throws Exception {
        LoginActivity Login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // ApiServer answers "unknown" with 404 and plain text, which cannot be read as JSON.
        new Request(Login, "unknown").execute();
        settle();
        assertEquals(Login.getString(R.string.error_server_json), String.valueOf(dialogMessage()));

        stopApi();
        // The server is stopped, so the connection is refused.
        new Request(Login, AppUtils.ApiCheck).execute();
        settle();
        assertEquals(Login.getString(R.string.error_no_internet), String.valueOf(dialogMessage()));
    }
}
