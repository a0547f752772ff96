package com.solvitra.truemobilehealth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.USE_FULL_SCREEN_INTENT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.solvitra.truemobilehealth.activities.AddProgressService;
import com.solvitra.truemobilehealth.activities.DeleteProgressService;
import com.solvitra.truemobilehealth.activities.Progress;
import com.solvitra.truemobilehealth.receivers.NetworkChangeReceiver;
import com.solvitra.truemobilehealth.receivers.RequestPermissionReceiver;
import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 19, 20 and 24: network changes, permission requests and GPS tracking. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = StandInServer.start(0, null);
    private String token;

    @Before
    public void signIn() throws Exception {
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        token = TestServer.signIn(server);
        AppHelper.setLastNetworkStatus(1000);
        AppHelper.getOfflineProgressAdd().clear();
        AppHelper.getOfflineProgressDel().clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void network(Integer type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private String started() {
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void reconnectingSendsDeletionsThenAdditionsAndRestartsTracking() throws Exception {
        int id = MainApplication.tenantApi.addProgress(token, new Progress(0, 3, "2025-03-03")).execute().body().getId();
        AppHelper.getOfflineProgressDel().add(new Progress(id, 3, "2025-03-03"));
        AppHelper.getOfflineProgressAdd().add(new Progress(50, 4, "2025-03-04"));
        network(null);
        assertNull(started());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(DeleteProgressService.class.getName(), started());
        assertEquals(AddProgressService.class.getName(), started());
        assertEquals(GPSTracker.class.getName(), started());
        Robolectric.buildService(DeleteProgressService.class).create().startCommand(0, 1);
        Robolectric.buildService(AddProgressService.class).create().startCommand(0, 1);
        TestServer.waitFor(() -> AppHelper.getOfflineProgressDel().isEmpty() && AppHelper.getOfflineProgressAdd().isEmpty());
        assertEquals(404, MainApplication.tenantApi.deleteProgress(token, id).execute().code());
        assertEquals(204, MainApplication.tenantApi.deleteProgress(token, 50).execute().code());
    }

    @Test
    public void firstBroadcastOnlyRecordsTheBaseline() {
        AppHelper.getOfflineProgressAdd().add(new Progress(0, 4, "2025-03-04"));
        network(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_WIFI);
        assertNull(started());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(AddProgressService.class.getName(), started());
        assertEquals(GPSTracker.class.getName(), started());
    }

    @Test
    public void permissionBroadcastAsksTheCurrentActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent(app, RequestPermissionReceiver.class);
        app.sendBroadcast(intent.putExtra("permission", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getLastRequestedPermission());
        app.sendBroadcast(intent.putExtra("permission", ACCESS_FINE_LOCATION));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, USE_FULL_SCREEN_INTENT}, request.requestedPermissions);
    }

    @Test
    public void trackerPostsFixesOnlyWithPermission() throws Exception {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<GPSTracker> tracker = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1);
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        tracker.startCommand(0, 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.98);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        for (int i = 0; i < 100 && MainApplication.tenantApi.getLocations(token).execute().body().size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(40.75, MainApplication.tenantApi.getLocations(token).execute().body().get(3).getLatitude(), 0);
    }
}
