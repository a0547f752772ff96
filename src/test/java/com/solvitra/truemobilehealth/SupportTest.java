package com.solvitra.truemobilehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.stubserver.StandInServer;
import com.solvitra.truemobilehealth.support.SupportContact;
import com.solvitra.truemobilehealth.support.SupportFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: the support list, its call, text and e-mail buttons, and the order-based e-mail match. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final StandInServer server = StandInServer.start(0, null);
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private final SharedPreferences settings = ExtensionsKt.settingsPrefsOf(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void open() throws Exception {
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        String token = TestServer.signIn(server);
        db.addSupportNetwork(MainApplication.tenantApi.getSupportNetwork(token).execute().body());
        db.insertConversation(MainApplication.tenantApi.getConversations(token).execute().body().get(0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.waitFor(() -> settings.contains("coach_term"));
        settings.edit().putString("coach_term", "COACH").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.support_list);
        return list.getAdapter().getView(position, null, list);
    }

    private Intent chosen() {
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String mailed(View row) {
        row.findViewById(R.id.mailBtn).performClick();
        return chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    @Test
    public void supportRowsCallTextAndMailTheirContact() throws Exception {
        main.bottomBar.selectTabAtPosition(1);
        View coach = row(0), family = row(1);
        assertEquals("Dana Okafor", ((TextView) coach.findViewById(R.id.sponsorName)).getText().toString());
        assertEquals("COACH", ((TextView) coach.findViewById(R.id.sponsorTitle)).getText().toString());
        assertEquals("Family", ((TextView) family.findViewById(R.id.sponsorTitle)).getText().toString());
        coach.findViewById(R.id.phoneBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(server.baseUrl().replace("api/v1/", "calls/1?role=host"), shadowOf(main).getNextStartedActivity().getDataString());
        settings.edit().putBoolean("calls_enabled", false).commit();
        family.findViewById(R.id.phoneBtn).performClick();
        assertEquals("tel:+15555550112", shadowOf(main).getNextStartedActivity().getDataString());
        family.findViewById(R.id.smsBtn).performClick();
        assertEquals("sms:+15555550112", chosen().getDataString());
        assertEquals("alex.chen@example.com", mailed(row(2)));
        coach.findViewById(R.id.smsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.tab_inbox, main.bottomBar.getCurrentTabId());
        assertEquals(5, ((ConversationFragment) main.getFragmentManager().findFragmentByTag("conversation")).getConversationId());
    }

    @Test
    public void mailGoesToTheContactWhoseOrderMatchesTheRow() {
        db.addSupportNetwork(List.of(new SupportContact(21, "Bo", "Ng", "Friend", "1", "bo@example.com", 2),
                new SupportContact(22, "Ana", "Li", "Family", "2", "ana@example.com", 1),
                new SupportContact(23, "Cy", "Ho", "Family", "3", "cy@example.com", 5)));
        main.getFragmentManager().beginTransaction().replace(R.id.selectedTabFrame, new SupportFragment()).commit();
        assertEquals("bo@example.com", mailed(row(1)));
        assertEquals("", mailed(row(2)));
    }
}
