package net.teltelin.bossautostatistics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import java.time.Duration;

import net.teltelin.bossautostatistics.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class DataServiceTest extends AppHarness {

    int counter() {
        return Integer.parseInt(DataManager.getCounter(App));
    }

    /* The counter as the server holds it */
    int served() throws Exception {
        return loginData().getInt("counter");
    }

    @Test
    public void postsEveryMinuteUntilRefusedAndNeverAfterDestroy() throws Exception {
        String sSession = login();
        DataManager.setSession(App, sSession);
        ServiceController<DataService> Controller = Robolectric.buildService(DataService.class).create().startCommand(0, 1);
        settle();
        int iCounter = counter();
        idleFor(Duration.ofMinutes(1));
        assertEquals(iCounter + 1, counter());

        // Started again: it sends once more now, and still once a minute
        Controller.startCommand(0, 2);
        settle();
        idleFor(Duration.ofMinutes(1));
        assertEquals(iCounter + 3, served());

        // GPS off: nothing is sent
        LocationManager Location = (LocationManager) App.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idleFor(Duration.ofMinutes(1));
        shadowOf(Location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(iCounter + 3, counter());

        // The server can't be reached: the session and the service stay
        stopApi();
        idleFor(Duration.ofMinutes(1));
        assertEquals(sSession, DataManager.getSession(App));
        assertFalse(shadowOf(Controller.get()).isStoppedBySelf());

        // Back, but it no longer knows the session: it is deleted and the service stops
        startApi();
        idleFor(Duration.ofMinutes(1));
        assertNull(DataManager.getSession(App));
        assertTrue(shadowOf(Controller.get()).isStoppedBySelf());

        // Once destroyed, the service posts no more, even with a new session stored
        Controller.destroy();
        DataManager.setSession(App, login());
        idleFor(Duration.ofMinutes(1));
        assertEquals(0, served());
    }
}
