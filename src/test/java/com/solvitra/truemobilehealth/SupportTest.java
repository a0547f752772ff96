/*
 * Robolectric tests of the support list in MainActivity and its phone, SMS and mail buttons.
 * Before each test a session is signed in on the StandInServer, its support network and first
 * conversation are stored in DatabaseHandler, and MainActivity is launched. Rows are built
 * straight from the list's adapter and their buttons clicked; the started activity intents are
 * then checked. The coach term preference is overwritten once the app has set it, so the coach
 * row's title is predictable.
 */
package com.solvitra.truemobilehealth;

import static com.solvitra.truemobilehealth.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.stubserver.StandInServer;
import com.solvitra.truemobilehealth.support.*;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: the support list and its buttons, with the order-based e-mail match. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final StandInServer server = StandInServer.start(0, null);
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private final SharedPreferences settings = ExtensionsKt.settingsPrefsOf(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void open() throws Exception {
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        var token = TestServer.signIn(server);
        // The database is filled from the server before MainActivity is built, so the support list
        // has rows when it is created.
        db.addSupportNetwork(MainApplication.tenantApi.getSupportNetwork(token).execute().body());
        db.insertConversation(MainApplication.tenantApi.getConversations(token).execute().body().get(0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app writes "coach_term" itself; the test waits for that write so its own value is
        // not overwritten afterwards.
        waitFor(() -> settings.contains("coach_term"));
        settings.edit().putString("coach_term", "COACH").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    private View row(int position) {
        idleMainLooper();
        ListView list = main.findViewById(R.id.support_list);
        // Passing null as the convert view makes the adapter inflate a fresh row each call.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row) {
        return ((TextView) row.findViewById(R.id.sponsorName)).getText() + " " + ((TextView) row.findViewById(R.id.sponsorTitle)).getText();
    }

    private Intent tap(View row, int button) {
        row.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private String mailed(View row) {
        // The mail button starts a chooser that wraps the mail intent in EXTRA_INTENT; the first
        // recipient address is returned.
        Intent mail = tap(row, R.id.mailBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        return mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    @Test
    public void supportList() throws Exception {
        main.bottomBar.selectTabAtPosition(1);
        View coach = row(0), family = row(1);
        // The coach row's title comes from the "coach_term" setting rather than the stored title
        // "Coach".
        assertEquals("Dana Okafor COACH", text(coach));
        assertEquals("Sam Rivera Family", text(family));
        coach.findViewById(R.id.phoneBtn).performClick();
        // For the coach, the phone button asks first; confirming opens a call link ending in
        // "/calls/1?role=host".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/calls/1?role=host"));
        // With calls disabled, the family row's phone button dials the number directly and its SMS
        // button sends a chooser around an sms: intent.
        settings.edit().putBoolean("calls_enabled", false).commit();
        assertEquals("tel:+15555550112", tap(family, R.id.phoneBtn).getDataString());
        Intent sms = tap(family, R.id.smsBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:+15555550112", sms.getDataString());
        // The coach's SMS button opens the in-app conversation fragment for conversation 5 instead
        // of an SMS app.
        coach.findViewById(R.id.smsBtn).performClick();
        idleMainLooper();
        assertEquals(5, ((ConversationFragment) main.getFragmentManager().findFragmentByTag("conversation")).getConversationId());
    }

    @Test
    public void coachRowReusesHiddenSms() {
        db.addSupportNetwork(List.of(new SupportContact(21, "Bo", "Ng", "Friend", null, "bo@x.org", 1),
                new SupportContact(11, "Dana", "Okafor", "Coach", null, "dana@x.org", 2)));
        main.getFragmentManager().beginTransaction().replace(R.id.selectedTabFrame, new SupportFragment()).commit();
        View friend = row(0);
        assertEquals(View.GONE, friend.findViewById(R.id.smsBtn).getVisibility());
        ListView list = main.findViewById(R.id.support_list);
        // The friend row, whose SMS button is hidden, is passed back as the convert view; the
        // adapter must make the button visible again for the coach row.
        View coach = list.getAdapter().getView(1, friend, list);
        assertEquals(View.VISIBLE, coach.findViewById(R.id.smsBtn).getVisibility());
    }

    @Test
    public void mailMatchesOrder() {
        db.addSupportNetwork(List.of(new SupportContact(21, "Bo", "Ng", "Friend", "1", "bo@x.org", 2),
                new SupportContact(22, "Al", "Li", "Family", "2", "al@x.org", 1),
                new SupportContact(23, "Cy", "Ho", "Family", "3", "cy@x.org", 5)));
        main.getFragmentManager().beginTransaction().replace(R.id.selectedTabFrame, new SupportFragment()).commit();
        assertEquals("bo@x.org", mailed(row(1)));
        assertEquals("", mailed(row(2)));
    }
}
