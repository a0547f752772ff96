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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6: the download after sign-in, the sign-out on 401/403 and the refetch after a kill. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private final SharedPreferences prefs = ExtensionsKt.getSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInServer server;

    @Before
    public void reset() {
        AppHelper.setCurrentUser(null);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private JsonObject seed() throws Exception {
        return new Gson().fromJson(Files.readString(Path.of("stubs/server/seed.json")), JsonObject.class);
    }

    private MainActivity main(String baseUrl, boolean fetch) {
        MainApplication.setTenantApi(new RetrofitClient(baseUrl).getApiEndpoints());
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fetchLocations", fetch)).setup().get();
    }

    private MainActivity serve(JsonObject seed, boolean fetch) throws Exception {
        Path file = Files.writeString(Files.createTempFile("seed", ".json"), seed.toString());
        file.toFile().deleteOnExit();
        server = StandInServer.start(0, file);
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        TestServer.signIn(server);
        return main(server.baseUrl(), fetch);
    }

    private List<String> dates() {
        return db.getLocations().stream().map(LocationModel::getDate).collect(toList());
    }

    @Test
    public void firstDownloadStoresLocationsMoodsThenSupportNetwork() throws Exception {
        JsonObject seed = seed();
        seed.getAsJsonArray("moods").get(1).getAsJsonObject().addProperty("date", "this afternoon");
        MainActivity main = serve(seed, true);
        TestServer.waitFor(() -> db.getSupportNetwork().size() == 3);
        assertEquals(List.of("2025-03-03 9:00", "2025-03-03 10:30", "2025-03-03 12:05", "2025-03-03 18:15",
                "2025-03-04 8:00"), dates());
        assertEquals("2025-03-04 8:00", ExtensionsKt.getLastLocation(main).getDate());
        assertEquals(List.of("2025-03-03 09:30", "2025-03-03 20:45"),
                db.getMoods().stream().map(Mood::getDate).collect(toList()));
    }

    private boolean signedOutWithDialog(String baseUrl) throws Exception {
        prefs.edit().clear().putString("auth_token", "expired").putString("base_url", baseUrl).commit();
        main(baseUrl, true);
        TestServer.waitFor(() -> prefs.getBoolean("logoutOnResume", false));
        assertFalse(prefs.contains("auth_token"));
        return prefs.getBoolean("showDialog", false);
    }

    @Test
    public void unauthorizedSignsOutWithoutTheDialogForbiddenWithIt() throws Exception {
        server = StandInServer.start(0, null);
        assertFalse(signedOutWithDialog(server.baseUrl()));
        server.stop();
        server = null;
        MockWebServer forbidding = new MockWebServer();
        for (int i = 0; i < 9; i++) forbidding.enqueue(new MockResponse().setResponseCode(403));
        assertTrue(signedOutWithDialog(forbidding.url("/api/v1/").toString()));
        forbidding.shutdown();
    }

    @Test
    public void refetchAfterKillReplacesTheRowsOfTheDayOfRemoval() throws Exception {
        Robolectric.buildService(GPSTracker.class).create().get().onTaskRemoved(new Intent());
        String day = prefs.getString("killedAt", "").split(" ")[0];
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(2).getAsJsonObject().addProperty("departed", day + "T08:00:00.000Z");
        db.addLocations(List.of(new LocationModel(1, 90, 7, "Gym", 0, 0, "", "2025-03-03 7:00", "gym"),
                new LocationModel(2, 91, 7, "Park", 0, 0, "", day + " 7:00", "park")));
        serve(seed, false);
        TestServer.waitFor(() -> db.getLocations().size() == 3);
        assertEquals(List.of("2025-03-03 7:00", "2025-03-03 18:15", day + " 8:00"), dates());
        assertFalse(prefs.getBoolean("fetchLocations", true));
    }
}
