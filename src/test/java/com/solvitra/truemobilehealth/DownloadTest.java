/*
 * Robolectric tests of MainActivity's downloads against a StandInServer started from a seed JSON
 * file that each test can edit first. serve loads the seed, applies the change, writes the copy
 * under target/, starts the server, signs in and launches. main resets the current user and the
 * tenant client, then launches with the fetchLocations extra. Downloads finish asynchronously, so
 * the tests poll the database with waitFor.
 */
package com.solvitra.truemobilehealth;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.journey.LocationModel;
import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import java.nio.file.*;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Jobs 5 and 6: the first download, the sign-out on 401/403, the refetch after a kill. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Database singleton for the test application. Rows added earlier in a test, like those in
     * refetchAfterKill, stay visible to the activity.
     */
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private final SharedPreferences prefs = ExtensionsKt.getSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * A fresh tenant client for baseUrl makes each launch talk to that server. fetch goes in as
     * the fetchLocations intent extra.
     */
    private MainActivity main(String baseUrl, boolean fetch) {
        AppHelper.setCurrentUser(null);
        MainApplication.setTenantApi(new RetrofitClient(baseUrl).getApiEndpoints());
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fetchLocations", fetch)).setup().get();
    }

    private MainActivity serve(Consumer<JsonObject> change, boolean fetch) throws Exception {
        // The seed is read fresh on each call, so edits go only into the copy written below and
        // never into the source file.
        var seed = new Gson().fromJson(Files.readString(Path.of("stubs/server/seed.json")), JsonObject.class);
        change.accept(seed);
        var file = Files.writeString(Path.of("target/seed.json"), seed.toString());
        server = StandInServer.start(0, file);
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        TestServer.signIn(server);
        return main(server.baseUrl(), fetch);
    }

    /**
     * Location dates in the order the database returns them.
     */
    private List<String> dates() {
        return db.getLocations().stream().map(LocationModel::getDate).collect(toList());
    }

    @Test
    public void firstDownload() throws Exception {
        // The second mood gets the date "soon", which is not a date. The mood check below expects
        // only two stored dates.
        var main = serve(seed -> seed.getAsJsonArray("moods").get(1).getAsJsonObject().addProperty("date", "soon"), true);
        // Waits until three support contacts are stored before checking the other downloads.
        TestServer.waitFor(() -> db.getSupportNetwork().size() == 3);
        assertEquals(List.of("2025-03-03 9:00", "2025-03-03 10:30", "2025-03-03 12:05", "2025-03-03 18:15",
                "2025-03-04 8:00"), dates());
        // The last location held for the activity is expected to be the latest downloaded one.
        assertEquals("2025-03-04 8:00", ExtensionsKt.getLastLocation(main).getDate());
        assertEquals(List.of("2025-03-03 09:30", "2025-03-03 20:45"),
                db.getMoods().stream().map(Mood::getDate).collect(toList()));
    }

    private boolean signedOutWithDialog(String baseUrl) throws Exception {
        // Clears every preference, then stores an expired token and the base url, so the launch's
        // requests are refused.
        prefs.edit().clear().putString("auth_token", "expired").putString("base_url", baseUrl).commit();
        main(baseUrl, true);
        // logoutOnResume being set shows the sign-out path ran. The returned flag tells whether a
        // dialog was also requested.
        TestServer.waitFor(() -> prefs.getBoolean("logoutOnResume", false));
        return prefs.getBoolean("showDialog", false);
    }

    @Test
    public void signOutOn401And403() throws Exception {
        server = StandInServer.start(0, null);
        // With the expired token, StandInServer is expected to sign the user out without the
        // dialog flag. The 403 case below expects the flag.
        assertFalse(signedOutWithDialog(server.baseUrl()));
        server.stop();
        server = null;
        var web = new MockWebServer();
        // Nine queued 403 answers, one for each request the launch is expected to make.
        for (int i = 0; i < 9; i++) web.enqueue(new MockResponse().setResponseCode(403));
        assertTrue(signedOutWithDialog(web.url("/api/v1/").toString()));
        web.shutdown();
    }

    @Test
    public void refetchAfterKill() throws Exception {
        // Calls the kill handling directly. It stores killedAt and sets fetchLocations to true.
        Robolectric.buildService(GPSTracker.class).create().get().onTaskRemoved(new Intent());
        // The day part of killedAt, the text before the space.
        var day = prefs.getString("killedAt", "").split(" ")[0];
        // One stored location on an earlier day and one at 7:00 on the kill day.
        db.addLocations(List.of(new LocationModel(1, 90, 7, "Gym", 0, 0, "", "2025-03-03 7:00", ""),
                new LocationModel(2, 91, 7, "Park", 0, 0, "", day + " 7:00", "")));
        // fetch is false, so the refetch has to come from the stored fetchLocations flag. The
        // third seeded location's departure moves to the kill day at 8:00 UTC.
        serve(seed -> seed.getAsJsonArray("locations").get(2).getAsJsonObject().addProperty("departed", day + "T08:00:00.000Z"), false);
        TestServer.waitFor(() -> db.getLocations().size() == 3);
        // The earlier day's row stays and the kill day's 7:00 row is gone, with the downloaded
        // rows in its place. That gives three rows.
        assertEquals(List.of("2025-03-03 7:00", "2025-03-03 18:15", day + " 8:00"), dates());
        // The flag is cleared once the refetch has run.
        assertFalse(prefs.getBoolean("fetchLocations", true));
    }
}
