/*
 * Robolectric tests of the inbox. Before each test, the field initializer starts a StandInServer,
 * and setup signs in, launches MainActivity, waits for the settings download and starts
 * SyncService. conversation waits for conversation 5's three messages and attaches its fragment,
 * and send types into the chat box and clicks send. The tests cover the tab badge, sending and
 * calling, a failed send, leaving while a send is running, and the image grid adapter.
 */
package com.solvitra.truemobilehealth;

import static com.solvitra.truemobilehealth.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.solvitra.truemobilehealth.inbox.*;
import com.solvitra.truemobilehealth.services.SyncService;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Jobs 22, 23 and 25: conversation, image grid, background sync. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Field initializer, so each test instance starts its own server. stop shuts it down after
     * each test.
     */
    private final StandInServer server = StandInServer.start(0, null);
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void open() throws Exception {
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        TestServer.signIn(server);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for coach_term makes sure the settings download finished before the sync service
        // starts.
        waitFor(() -> ExtensionsKt.settingsPrefsOf(main).contains("coach_term"));
        // Starting the service posts its first sync round, which fills the conversations, messages
        // and badge.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    private View conversation() throws Exception {
        // Three stored messages for conversation 5 show the sync has reached it.
        waitFor(() -> db.getMessages(5).size() == 3);
        var fragment = ConversationFragment.Companion.newInstance(5, 11);
        main.getFragmentManager().beginTransaction().add(R.id.selectedTabFrame, fragment, "conversation").commit();
        // Runs the queued commit so the fragment's view exists before it is returned.
        idleMainLooper();
        return fragment.getView();
    }

    private EditText send(View view, String text) {
        EditText box = view.findViewById(R.id.edittext_chatbox);
        box.setText(text);
        // Send uses whatever text is in the box when clicked.
        view.findViewById(R.id.button_chatbox_send).performClick();
        return box;
    }

    @Test
    public void backgroundSync() throws Exception {
        // The seeded inbox is expected to give the inbox tab a badge of two after background sync.
        waitFor(() -> main.bottomBar.getTabWithId(R.id.tab_inbox).getBadgeCount() == 2);
    }

    @Test
    public void sendAndVideoCall() throws Exception {
        var view = conversation();
        var box = send(view, "See you at 5");
        // The box empties once the send has finished.
        waitFor(() -> box.length() == 0);
        // The sent text becomes the conversation's fourth message, and its id 504 becomes the last
        // message id.
        assertEquals("See you at 5", db.getMessages(5).get(3).getBody());
        assertEquals(504, db.getConversation(5).getLastMessageId());
        assertEquals(4, ((ListView) view.findViewById(R.id.message_list)).getCount());
        // The call button opens a dialog, and its positive button confirms the call.
        view.findViewById(R.id.conversation_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The opened link is the host join url for call 1.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/calls/1?role=host"));
    }

    @Test
    public void failedSendAndDial() throws Exception {
        var view = conversation();
        // Swapping in an expired token after the conversation loads makes the send fail.
        ExtensionsKt.getSharedPreferences(main).edit().putString("auth_token", "expired").commit();
        send(view, "Hello");
        waitFor(() -> !ConversationFragment.messageIsSending);
        // Moves main-looper time past 30 seconds. No toast is expected to have shown by then.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ShadowToast.getTextOfLatestToast());
        // With calls disabled, the call button dials the contact's phone number instead.
        ExtensionsKt.settingsPrefsOf(main).edit().putBoolean("calls_enabled", false).commit();
        view.findViewById(R.id.conversation_call).performClick();
        assertEquals("tel:+15555550111", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void leaveWhileSending() throws Exception {
        var view = conversation();
        var crashes = new ArrayList<Throwable>();
        var handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions instead of crashing, so a send callback arriving after the
        // fragment is gone would show up in the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            send(view, "Running late");
            view.findViewById(R.id.conversation_back).performClick();
            // The server still records the message after the user has left the conversation.
            waitFor(() -> db.getConversation(5).getLastMessageId() == 504);
            // A short pause lets the late callback reach the main looper before it is drained.
            Thread.sleep(200);
            idleMainLooper();
        } finally {
            // Restores the earlier handler even when a step throws.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No exception came from the callback that arrived after going back.
        assertEquals(List.of(), crashes);
        assertNull(main.getFragmentManager().findFragmentByTag("conversation"));
    }

    @Test
    public void imageGrid() throws Exception {
        var photo = Uri.fromFile(new File("src/main/res/mipmap-mdpi/ic_launcher.png"));
        // One unselected and one selected item. The boolean decides whether the check mark is
        // visible.
        var items = List.of(new MediaItem(photo, false), new MediaItem(photo, true));
        var taps = new ArrayList<>();
        var grid = new GridView(main);
        // The click listener records the tapped position.
        var adapter = new ImageAdapter(main, items, (position, holder) -> taps.add(position));
        View first = adapter.getView(0, null, grid), second = adapter.getView(1, null, grid);
        assertEquals(View.GONE, first.findViewById(R.id.imageCheck).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imageCheck).getVisibility());
        second.performClick();
        assertEquals(List.of(1), taps);
        // The image loads asynchronously, so the drawable is polled for.
        waitFor(() -> ((ImageView) first.findViewById(R.id.image01)).getDrawable() != null);
    }
}
