/*
 * Robolectric tests of MainActivity built on SignedIn, which resets static state, starts a test
 * server, signs in and offers helpers to launch the activity and drain the main looper. The tests
 * cover stored settings, starting and stopping the sync service with the activity, tab switching,
 * conversations opened from a push, host links, posting a mood, the inbox badge, back handling,
 * voice registration, and the birthday and sober-day alarms and greetings. Dialogs and analytics
 * logs build up across steps, so several tests count or read the latest entry.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvitra.truemobilehealth.inbox.*;
import com.solvitra.truemobilehealth.receivers.*;
import com.solvitra.truemobilehealth.services.SyncService;
import com.solvitra.truemobilehealth.stubserver.StandInServer;
import com.twilio.voice.Voice;

import java.time.Duration;
import java.util.*;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The jobs that run through MainActivity: 2, 3, 7-9, 12-16 and 18. */
public class MainActivityTest extends SignedIn {

    /**
     * Extras that ask the activity to open conversation 5, as a push message would.
     */
    private static Intent push() {
        return new Intent().putExtra("goToFragment", "ConversationFragment").putExtra("id", 5);
    }

    /**
     * Drains the looper first so any pending fragment transaction has been committed.
     */
    private static ConversationFragment conversation(MainActivity activity) {
        idle();
        return (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
    }

    @Test
    public void settingsStored() throws Exception {
        launch(null);
        var settings = prefs("settings");
        // Settings arrive asynchronously. The presence of coach_term shows the download has
        // finished.
        TestServer.waitFor(() -> settings.contains("coach_term"));
        assertTrue(settings.getBoolean("calls_enabled", false));
        assertFalse(settings.getBoolean("disable_phone_calls", true));
        // With the default server settings, the stored coach term is Coach.
        assertEquals("Coach", settings.getString("coach_term", ""));
    }

    @Test
    public void settingsMissingKeys() throws Exception {
        var web = new MockWebServer();
        // An array so the dispatcher's anonymous class sees the body when it is swapped later in
        // the test.
        var body = new String[]{"{\"calls_enabled\":false,\"disable_phone_calls\":true}"};
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Settings requests get the current body, and any other path gets a token object.
                return new MockResponse().setBody(request.getPath().contains("settings") ? body[0] : "{\"token\":\"t\"}");
            }
        });
        MainApplication.setTenantApi(new RetrofitClient(web.url("/api/v1/").toString()).getApiEndpoints());
        var settings = prefs("settings");
        launch(null);
        TestServer.waitFor(() -> settings.contains("disable_phone_calls"));
        assertFalse(settings.getBoolean("calls_enabled", true));
        // A key missing from the response is not written.
        assertFalse(settings.contains("coach_term"));
        // The second response turns disable_phone_calls off and adds coach_term.
        body[0] = "{\"disable_phone_calls\":false,\"coach_term\":\"Mentor\"}";
        launch(null);
        // Waits for the second launch's requests, then pauses and drains the looper so their
        // callbacks have run.
        TestServer.waitFor(() -> web.getRequestCount() >= 6);
        Thread.sleep(200);
        idle();
        // The earlier value is kept and coach_term stays absent, so the second response is
        // expected not to be stored.
        assertTrue(settings.getBoolean("disable_phone_calls", false));
        assertFalse(settings.contains("coach_term"));
        web.shutdown();
    }

    @Test
    public void foregroundAndBackground() {
        var main = launch(null);
        // Launching starts SyncService.
        assertEquals(SyncService.class.getName(), name(shadowOf(app).getNextStartedService()));
        // Set here so the test can check that going to the background clears it.
        AppHelper.skipPinForTwilio = true;
        main.pause().resume();
        main.pause().stop();
        // One second of looper time lets any delayed background work run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SyncService.class.getName(), name(shadowOf(app).getNextStoppedService()));
        assertFalse(AppHelper.skipPinForTwilio);
        // Going to the background logs an analytics event with the action Backgrounded.
        assertTrue(FirebaseAnalytics.getLoggedParams().stream().anyMatch(p -> "Backgrounded".equals(p.getString("action"))));
    }

    @Test
    public void tabs() {
        var activity = launch(null).get();
        int[] buttons = {R.id.actionBarBtn, R.id.composeMsgBtn, R.id.selectRecordBtn, R.id.abFabSos, R.id.abFabServiceCoordinatorContainer};
        String[] screens = {"Support", "Screenings", "Resources", "Inbox", "Activities"};
        for (int i = 0; i < 5; i++) {
            // Makes every action button visible so the test can check that each tab switch hides
            // them.
            for (int button : buttons) activity.findViewById(button).setVisibility(View.VISIBLE);
            // Clicks child (i + 1) % 5: i = 0 clicks child 1, the Support tab, and i = 4 wraps to
            // child 0, the Activities tab.
            activity.bottomBar.getChildAt((i + 1) % 5).performClick();
            idle();
            assertEquals(screens[i] + "Fragment", activity.getFragmentManager().findFragmentById(R.id.selectedTabFrame).getClass().getSimpleName());
            var logged = FirebaseAnalytics.getLoggedParams();
            // The latest analytics label is the screen name, except Inbox, which is logged as
            // Messages.
            assertEquals(screens[i].replace("Inbox", "Messages"), logged.get(logged.size() - 1).getString("label"));
            for (int button : buttons) assertEquals(View.GONE, activity.findViewById(button).getVisibility());
        }
    }

    @Test
    public void pushConversation() {
        // Runs once with the push extras at launch and once with them delivered later as a new
        // intent.
        for (boolean atStart : new boolean[]{true, false}) {
            var main = launch(atStart ? push() : null);
            if (!atStart) main.newIntent(push());
            assertEquals(5, conversation(main.get()).getConversationId());
            // The inbox tab sits at position 4.
            assertEquals(4, main.get().bottomBar.getCurrentTabPosition());
        }
    }

    @Test
    public void hostUrl() {
        // A bare url, one with a path, and one with an invitation token.
        for (String url : new String[]{"http://x.test", "http://x.test/r", "http://x.test/r?invitation_token=t"}) {
            var opened = shadowOf(launch(new Intent().putExtra("hostUrl", url)).get()).getNextStartedActivity();
            // A url carrying invitation_token opens nothing.
            if (url.contains("invitation_token")) {
                assertNull(opened);
            } else {
                // Other urls open in a fixed browser package, with the url as data.
                assertEquals("com.android.chrome", opened.getPackage());
                assertEquals(url, opened.getDataString());
            }
        }
    }

    @Test
    public void moodPostedOnPause() throws Exception {
        // A stored last location with id 103, which the posted mood has to carry.
        prefs("preferences").edit().putString("last_location", "{\"id\":103}").commit();
        var main = launch(null);
        View emoji = main.get().findViewById(R.id.mood_good);
        emoji.performClick();
        // Pausing is what sends the selected mood.
        main.pause();
        TestServer.waitFor(() -> FirebaseAnalytics.getLoggedEvents().contains("Mood"));
        // Reads the moods back from the server with the signed-in token.
        var sent = MainApplication.tenantApi.getMoods(token).execute().body();
        // The server's last mood and the database's first mood must both carry the same type and
        // location id.
        for (var mood : new Mood[]{sent.get(sent.size() - 1), DatabaseHandler.getInstance(app).getMoods().get(0)}) {
            assertEquals(4, mood.getType());
            assertEquals(103, mood.getLocationId());
        }
        // The selection and the emoji's highlight are cleared after posting.
        assertNull(AppHelper.getSelectedEmoji());
        assertNull(emoji.getBackground());
    }

    @Test
    public void inboxBadge() {
        var db = DatabaseHandler.getInstance(app);
        // One conversation with two unread messages from different senders. The tab is expected to
        // count one of them.
        db.insertConversation(new Conversation(5, 7, 11, "Dana", "", 0, ""));
        db.insertMessage(new Message(1, 5, "Hi", "Coach", "in_app", "", false));
        db.insertMessage(new Message(2, 5, "Fine", "Client", "in_app", "", false));
        TextView inbox = launch(null).get().findViewById(R.id.tab_inbox);
        assertEquals("Inbox (1)", inbox.getText().toString());
    }

    @Test
    public void backOnInboxOnly() {
        var activity = launch(push()).get();
        // selectedTab is static. With Support selected, back leaves the conversation in place, and
        // with Inbox selected it removes it.
        MainActivity.selectedTab = R.id.tab_support;
        activity.onBackPressed();
        assertNotNull(conversation(activity));
        MainActivity.selectedTab = R.id.tab_inbox;
        activity.onBackPressed();
        assertNull(conversation(activity));
    }

    @Test
    public void twilioRegistration() throws Exception {
        // Clears the stored push token. The first launch must then store no voice access token,
        // and the second launch is expected to register.
        TestServer.field(FirebaseInstanceId.class, "token").set(null, null);
        launch(null);
        Thread.sleep(500);
        idle();
        assertFalse(prefs("preferences").contains("twilio_access_token"));
        launch(null);
        TestServer.waitFor(() -> prefs("preferences").contains("twilio_access_token"));
        assertTrue(Voice.isRegistered(FirebaseInstanceId.getInstance().getToken()));
    }

    private static List<Dialog> shown(int nameId) {
        idle();
        // Drains the looper, then returns the dialogs shown so far that contain the given view id.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(nameId) != null).toList();
    }

    private static String birthdate(Calendar day) {
        // Keeps the given day's month and day, fixes the year at 2000, and sets the time to
        // midnight UTC.
        return String.format("2000-%1$tm-%1$tdT00:00:00.000Z", day);
    }

    @Test
    public void birthdayAlarmAndGreeting() {
        var today = Calendar.getInstance();
        prefs("preferences").edit().putString("birthdate", birthdate(today)).commit();
        var main = launch(null);
        var alarm = Calendar.getInstance();
        alarm.clear();
        // Expected trigger: 8:00 on today's date, moved one year on if that time has already
        // passed.
        alarm.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 8, 0);
        if (alarm.before(Calendar.getInstance())) alarm.add(Calendar.YEAR, 1);
        var scheduled = alarm(NotificationPublisher.class);
        assertEquals(alarm.getTimeInMillis(), scheduled.getTriggerAtMs());
        // The alarm repeats every 365 days.
        assertEquals(365 * AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());

        var greeting = shown(R.id.birthdayName).get(0);
        assertEquals("Jamie", ((TextView) greeting.findViewById(R.id.birthdayName)).getText().toString());
        // Dismissing the greeting records birthdaySeen.
        greeting.findViewById(R.id.birthdayDismiss).performClick();
        assertTrue(prefs("preferences").contains("birthdaySeen"));
        main.pause().resume();
        // Still one greeting after pause and resume, so a seen birthday does not show again.
        assertEquals(1, shown(R.id.birthdayName).size());
    }

    @Test
    public void birthdayDateRules() {
        var day = Calendar.getInstance();
        String today = birthdate(day), seenToday = String.format("%tF 00:00:00", day);
        day.add(Calendar.DATE, -1);
        String seenYesterday = String.format("%tF 23:59:59", day);
        day.add(Calendar.DATE, 2);
        // Cases: a birthday tomorrow shows nothing, one seen at the start of today shows nothing,
        // and one last seen late yesterday shows once.
        String[][] cases = {{birthdate(day), "", "0"}, {today, seenToday, "0"}, {today, seenYesterday, "1"}};
        for (String[] birthday : cases) {
            prefs("preferences").edit().putString("birthdate", birthday[0]).putString("birthdaySeen", birthday[1]).commit();
            // Counts before each launch, since dialogs from earlier cases stay in the shown list.
            int before = shown(R.id.birthdayName).size();
            launch(null);
            assertEquals(before + Integer.parseInt(birthday[2]), shown(R.id.birthdayName).size());
        }
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        // Picks the first scheduled alarm whose saved intent targets the receiver class. get
        // throws if there is none.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> name(shadowOf(a.operation).getSavedIntent()).equals(receiver.getName())).findFirst().get();
    }

    @Test
    public void soberDayGreeting() throws Exception {
        prefs("preferences").edit().putString("sober_date", "2025-01-15T00:00:00.000Z").commit();
        launch(null);
        var scheduled = alarm(SoberDayNotificationPublisher.class);
        var trigger = Calendar.getInstance();
        trigger.setTimeInMillis(scheduled.getTriggerAtMs());
        // The alarm fires at 8:00 on day 15, the sober date's day of the month.
        assertEquals(List.of(15, 8, 0), List.of(trigger.get(Calendar.DATE), trigger.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.MINUTE)));
        assertTrue(trigger.after(Calendar.getInstance()));
        // It repeats every 30 days, so later firings drift away from day 15 in months that are not
        // 30 days long.
        assertEquals(30 * AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
        // Sending the alarm's intent runs the receiver, whose broadcast makes the activity show
        // the greeting.
        scheduled.operation.send();
        var greeting = shown(R.id.soberDayName).get(0);
        assertEquals("Jamie", ((TextView) greeting.findViewById(R.id.soberDayName)).getText().toString());
        greeting.findViewById(R.id.soberDayDismiss).performClick();
        assertFalse(greeting.isShowing());
        assertTrue(prefs("preferences").contains("soberDateSeen"));
    }
}

/**
 * Base class that runs each subclass test under Robolectric with a fresh test server, a signed-in
 * token and the application.
 */
@RunWith(RobolectricTestRunner.class)
abstract class SignedIn {
    StandInServer server;
    String token;
    Application app;

    /**
     * Resets static flags, the current user, the activity count and the logged analytics. It runs
     * before and after each test, so no state carries over.
     */
    static void freshProcess() throws Exception {
        AppHelper.permissionRequested = AppHelper.skipPinForTwilio = false;
        AppHelper.setCurrentUser(null);
        MainApplication.numberOfActivities = 0;
        FirebaseAnalytics.getLoggedParams().clear();
        FirebaseAnalytics.getLoggedEvents().clear();
    }

    @Before
    public void start() throws Exception {
        freshProcess();
        server = TestServer.start();
        token = TestServer.signIn(server);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        freshProcess();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /**
     * Builds the activity and runs it through setup, then drains the looper so posted work is
     * done. A null intent means no extras.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        var main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }
}
