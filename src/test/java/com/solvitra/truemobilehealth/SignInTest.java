package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solvitra.truemobilehealth.services.SyncService;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signInOpensMainActivityWhichDownloadsTheClientsData() throws Exception {
        // The service is built here because Robolectric only records startService calls;
        // startCommand runs each recorded start.
        var sync = Robolectric.buildService(SyncService.class).create();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(SyncService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        sync.startCommand(0, 1);
        ((EditText) login.findViewById(R.id.login_email)).setText(TestServer.EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(TestServer.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // The login request completes off the main thread, so the looper is idled until
        // LoginActivity has started its next activity.
        TestServer.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(SyncService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        sync.startCommand(0, 2);
        DatabaseHandler db = DatabaseHandler.getInstance(login);
        // The second sync run must store the conversation for coach 11 before the next activity is
        // checked.
        TestServer.waitFor(() -> db.getConversationByCoach(11) != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent to MainActivity must ask for locations to be fetched, and the server's base
        // URL must be kept in the "preferences" file.
        assertTrue(next.getBooleanExtra("fetchLocations", false));
        assertEquals(server.baseUrl(), login.getSharedPreferences("preferences", 0).getString("base_url", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Launching MainActivity from that intent must download three support contacts, five
        // locations and three moods and record a last location.
        TestServer.waitFor(() -> db.getSupportNetwork().size() == 3);
        assertEquals(5, db.getLocations().size());
        assertEquals(3, db.getMoods().size());
        assertFalse(ExtensionsKt.getSharedPreferences(main).getString("last_location", "").isEmpty());
    }
}
