/*
 * Tests of the broadcast receivers and GPSTracker against a StandInServer, with the Retrofit
 * clients pointed at it and a session stored before each test. NetworkChangeReceiver is fed a
 * faked active network and must start the delete-queue, add-queue and GPS services in that order.
 * Robolectric only records service starts, so the tests inspect the recorded starts and drive the
 * services by hand. The offline progress queues and the last network status are static AppHelper
 * state, reset in signIn because they outlive a test.
 */
package com.solvitra.truemobilehealth;

import static android.Manifest.permission.*;
import static android.net.ConnectivityManager.*;
import static com.solvitra.truemobilehealth.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.*;
import android.net.*;

import com.solvitra.truemobilehealth.activities.*;
import com.solvitra.truemobilehealth.receivers.*;
import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Jobs 19, 20 and 24: network change, permission request, GPS tracking. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own server, stopped in stop().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = StandInServer.start(0, null);
    private String token;

    @Before
    public void signIn() throws Exception {
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        token = TestServer.signIn(server);
        // The static network status and offline queues are reset here so each test's first network
        // change is judged from the same starting state.
        AppHelper.setLastNetworkStatus(1000);
        AppHelper.getOfflineProgressAdd().clear();
        AppHelper.getOfflineProgressDel().clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void network(Integer type) {
        // A null type sets no active network; otherwise a connected NetworkInfo of that type is
        // installed before the broadcast is delivered straight to a new receiver.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkChangeReceiver().onReceive(app, new Intent(CONNECTIVITY_ACTION));
    }

    private void assertStarted(Class<?>... services) {
        // Checks the recorded starts in the given order, then that nothing else was started; with
        // no arguments it asserts that nothing started at all.
        for (var service : services) assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void reconnectSendsQueues() throws Exception {
        // The progress is first added on the server, so the queued delete of the same progress has
        // something to remove.
        MainApplication.tenantApi.addProgress(token, new Progress(1, 3, null)).execute();
        AppHelper.getOfflineProgressDel().add(new Progress(1, 3, null));
        AppHelper.getOfflineProgressAdd().add(new Progress(2, 4, null));
        // Losing the network starts nothing; reconnecting on Wi-Fi starts the delete service, the
        // add service and GPSTracker.
        network(null);
        assertStarted();
        network(TYPE_WIFI);
        assertStarted(DeleteProgressService.class, AddProgressService.class, GPSTracker.class);
        // The recorded starts are run by hand; the test passes once both services have drained
        // their queues.
        buildService(DeleteProgressService.class).create().startCommand(0, 1);
        buildService(AddProgressService.class).create().startCommand(0, 1);
        waitFor(() -> AppHelper.getOfflineProgressDel().isEmpty() && AppHelper.getOfflineProgressAdd().isEmpty());
    }

    @Test
    public void networkBaseline() {
        AppHelper.getOfflineProgressAdd().add(new Progress(2, 4, null));
        // A repeated Wi-Fi change starts nothing, while a switch to mobile starts the add service
        // (the delete queue is empty here) and GPSTracker.
        network(TYPE_WIFI);
        network(TYPE_WIFI);
        assertStarted();
        network(TYPE_MOBILE);
        assertStarted(AddProgressService.class, GPSTracker.class);
    }

    @Test
    public void permissionRequest() {
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty permission extra requests nothing; fine location is requested together with
        // USE_FULL_SCREEN_INTENT under request code 1000.
        new RequestPermissionReceiver().onReceive(app, new Intent().putExtra("permission", ""));
        assertNull(shadowOf(main).getLastRequestedPermission());
        new RequestPermissionReceiver().onReceive(app, new Intent().putExtra("permission", ACCESS_FINE_LOCATION));
        var request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, USE_FULL_SCREEN_INTENT}, request.requestedPermissions);
    }

    @Test
    public void gpsTracking() throws Exception {
        var manager = shadowOf(app.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Started without the location permission, the tracker stops itself.
        var tracker = buildService(GPSTracker.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // After the grant, a second start with a null intent must begin tracking.
        tracker.onStartCommand(null, 0, 2);
        var fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        manager.simulateLocation(fix);
        // Polls the server up to 99 times, idling the main looper so the tracker's callbacks run,
        // until it lists at least four locations; the fourth must carry the simulated latitude.
        for (int i = 0; i < 99 && MainApplication.tenantApi.getLocations(token).execute().body().size() < 4; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(40.75, MainApplication.tenantApi.getLocations(token).execute().body().get(3).getLatitude(), 0);
    }
}
