package com.solvitra.truemobilehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.*;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvitra.truemobilehealth.Screenings.ScreeningsFragment;
import com.solvitra.truemobilehealth.activities.ActivitiesFragment;
import com.solvitra.truemobilehealth.inbox.*;
import com.solvitra.truemobilehealth.resources.ResourcesFragment;
import com.solvitra.truemobilehealth.services.SyncService;
import com.solvitra.truemobilehealth.stubserver.StandInServer;
import com.solvitra.truemobilehealth.support.SupportFragment;
import com.twilio.voice.Voice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's jobs: settings, lifecycle, tabs, push, host URL, mood, badge, back, Twilio (2, 3, 7, 8, 9, 14, 15, 16, 18). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;
    private String token;
    private Application app;

    /** Each test starts as a new process would: the process lifecycle hooked to this test's application. */
    static void freshProcess() throws Exception {
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
            field.setAccessible(true);
            field.setInt(ProcessLifecycleOwner.get(), 0);
        }
        AppHelper.permissionRequested = AppHelper.skipPinForTwilio = false;
        MainApplication.numberOfActivities = 0;
        AppHelper.setCurrentUser(null);
        FirebaseAnalytics.getLoggedEvents().clear();
        FirebaseAnalytics.getLoggedParams().clear();
    }

    @Before
    public void start() throws Exception {
        freshProcess();
        server = TestServer.start();
        token = TestServer.signIn(server);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent push() {
        return new Intent(app, MainActivity.class).putExtra("goToFragment", "ConversationFragment").putExtra("id", 5).putExtra("coachId", 11);
    }

    private static ConversationFragment conversation(MainActivity activity) {
        idle();
        return (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
    }

    @Test
    public void settingsAreStoredWhenMainActivityStarts() throws Exception {
        launch(null);
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        TestServer.waitFor(() -> settings.contains("coach_term"));
        assertTrue(settings.getBoolean("calls_enabled", false));
        assertFalse(settings.getBoolean("disable_phone_calls", true));
        assertEquals("Coach", settings.getString("coach_term", ""));
    }

    @Test
    public void syncRunsInTheForegroundAndBackgroundingClearsTheTwilioSkip() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AppHelper.skipPinForTwilio = true;
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppHelper.skipPinForTwilio);
        assertTrue(FirebaseAnalytics.getLoggedParams().stream().anyMatch(params -> "Backgrounded".equals(params.getString("action"))));
    }

    @Test
    public void eachTabLoadsItsScreenLogsItsViewAndHidesTheActionBarButtons() {
        MainActivity activity = launch(null);
        int[] buttons = {R.id.actionBarBtn, R.id.composeMsgBtn, R.id.selectRecordBtn, R.id.abFabSos, R.id.abFabServiceCoordinatorContainer};
        Class<?>[] screens = {SupportFragment.class, ScreeningsFragment.class, ResourcesFragment.class, InboxFragment.class, ActivitiesFragment.class};
        String[] views = {"Support", "Screenings", "Resources", "Messages", "Activities"};
        for (int i = 0; i < 5; i++) {
            for (int button : buttons) activity.findViewById(button).setVisibility(View.VISIBLE);
            activity.bottomBar.getChildAt((i + 1) % 5).performClick();
            idle();
            assertEquals(screens[i], activity.getFragmentManager().findFragmentById(R.id.selectedTabFrame).getClass());
            List<Bundle> logged = FirebaseAnalytics.getLoggedParams();
            assertEquals(views[i], logged.get(logged.size() - 1).getString("label"));
            for (int button : buttons) assertEquals(View.GONE, activity.findViewById(button).getVisibility());
        }
    }

    @Test
    public void pushOpensTheConversationOnTheInboxTabAtStartAndOnNewIntent() {
        for (boolean atStart : new boolean[]{true, false}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, atStart ? push() : null).setup();
            if (!atStart) {
                assertNull(conversation(controller.get()));
                controller.newIntent(push());
            }
            assertEquals(5, conversation(controller.get()).getConversationId());
            assertEquals(4, controller.get().bottomBar.getCurrentTabPosition());
        }
    }

    @Test
    public void hostUrlOpensInChromeUnlessItCarriesAnInvitationToken() {
        String[] urls = {"https://meet.example.com", "https://meet.example.com/room/4", "https://meet.example.com/room/4?invitation_token=abc"};
        for (String url : urls) {
            Intent opened = shadowOf(launch(new Intent(app, MainActivity.class).putExtra("hostUrl", url))).getNextStartedActivity();
            if (url.contains("invitation_token")) {
                assertNull(opened);
            } else {
                assertEquals("com.android.chrome", opened.getPackage());
                assertEquals(url, opened.getDataString());
            }
        }
    }

    @Test
    public void moodIsPostedOnPauseWithTheLastLocationStoredAndCleared() throws Exception {
        app.getSharedPreferences("preferences", 0).edit().putString("last_location", "{\"id\":103}").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View emoji = controller.get().findViewById(R.id.mood_good);
        emoji.performClick();
        assertNotNull(emoji.getBackground());
        controller.pause();
        TestServer.waitFor(() -> FirebaseAnalytics.getLoggedEvents().contains("Mood"));
        List<Mood> sent = MainApplication.tenantApi.getMoods(token).execute().body();
        assertEquals(4, sent.get(sent.size() - 1).getType());
        assertEquals(103, sent.get(sent.size() - 1).getLocationId());
        Mood stored = DatabaseHandler.getInstance(app).getMoods().get(0);
        assertEquals(4, stored.getType());
        assertEquals(103, stored.getLocationId());
        assertNull(AppHelper.getSelectedEmoji());
        assertNull(emoji.getBackground());
    }

    @Test
    public void inboxTabShowsTheUnreadCountOnResume() {
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        db.insertConversation(new Conversation(5, 7, 11, "Dana Okafor", "", 0, ""));
        db.insertMessage(new Message(1, 5, "How are you?", "Coach", "in_app", "", false));
        db.insertMessage(new Message(2, 5, "Fine", "Client", "in_app", "", false));
        assertEquals("Inbox (1)", ((TextView) launch(null).findViewById(R.id.tab_inbox)).getText().toString());
    }

    @Test
    public void backClosesAnOpenConversationOnlyOnTheInboxTab() {
        MainActivity activity = launch(push());
        MainActivity.selectedTab = R.id.tab_support;
        activity.onBackPressed();
        assertNotNull(conversation(activity));
        MainActivity.selectedTab = R.id.tab_inbox;
        activity.onBackPressed();
        assertNull(conversation(activity));
    }

    @Test
    public void twilioRegistersTheAccessTokenOnlyOnceAnFcmTokenExists() throws Exception {
        Field fcm = FirebaseInstanceId.class.getDeclaredField("token");
        fcm.setAccessible(true);
        fcm.set(null, null);
        SharedPreferences preferences = app.getSharedPreferences("preferences", 0);
        launch(null);
        Thread.sleep(500);
        idle();
        assertFalse(preferences.contains("twilio_access_token"));
        launch(null);
        TestServer.waitFor(() -> preferences.contains("twilio_access_token"));
        assertTrue(Voice.isRegistered(FirebaseInstanceId.getInstance().getToken()));
    }
}
