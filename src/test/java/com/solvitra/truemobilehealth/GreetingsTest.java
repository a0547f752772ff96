package com.solvitra.truemobilehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.TextView;

import com.solvitra.truemobilehealth.receivers.*;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The birthday alarm and greeting, the sober-day greeting, and the birthday date rules (jobs 12, 13). */
@RunWith(RobolectricTestRunner.class)
public class GreetingsTest {
    private StandInServer server;
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        MainActivityTest.freshProcess();
        server = TestServer.start();
        TestServer.signIn(server);
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("preferences", 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static List<Dialog> shown(int nameId) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(nameId) != null).collect(Collectors.toList());
    }

    private static String day(Calendar calendar, String format) {
        return String.format(format, calendar);
    }

    @Test
    public void birthdayAlarmIsScheduledAndTheGreetingStaysHiddenOnceDismissed() {
        Calendar today = Calendar.getInstance();
        preferences.edit().putString("birthdate", day(today, "2000-%1$tm-%1$tdT00:00:00.000Z")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        Calendar alarm = Calendar.getInstance();
        alarm.clear();
        alarm.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 8, 0);
        if (alarm.before(Calendar.getInstance())) alarm.add(Calendar.YEAR, 1);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(alarm.getTimeInMillis(), scheduled.getTriggerAtMs());
        assertEquals(365 * AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
        assertEquals(NotificationPublisher.class.getName(), shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());

        Dialog greeting = shown(R.id.birthdayName).get(0);
        assertEquals("Jamie", ((TextView) greeting.findViewById(R.id.birthdayName)).getText().toString());
        greeting.findViewById(R.id.birthdayDismiss).performClick();
        assertFalse(greeting.isShowing());
        assertTrue(preferences.contains("birthdaySeen"));
        controller.pause().resume();
        assertEquals(1, shown(R.id.birthdayName).size());
    }

    @Test
    public void birthdayMatchesMonthAndDayUnlessAlreadySeenToday() {
        Calendar calendar = Calendar.getInstance();
        String today = day(calendar, "2000-%1$tm-%1$tdT00:00:00.000Z");
        String seenToday = day(calendar, "%1$tF 00:00:00");
        calendar.add(Calendar.DATE, -1);
        String seenYesterday = day(calendar, "%1$tF 23:59:59");
        calendar.add(Calendar.DATE, 2);
        String tomorrow = day(calendar, "2000-%1$tm-%1$tdT00:00:00.000Z");
        String[][] cases = {{tomorrow, "", "0"}, {today, seenToday, "0"}, {today, seenYesterday, "1"}};
        for (String[] birthday : cases) {
            preferences.edit().putString("birthdate", birthday[0]).putString("birthdaySeen", birthday[1]).commit();
            int before = shown(R.id.birthdayName).size();
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(before + Integer.parseInt(birthday[2]), shown(R.id.birthdayName).size());
        }
    }

    @Test
    public void soberDayBroadcastGreetsByFirstNameAndDismissingIsStored() {
        Robolectric.buildActivity(MainActivity.class).setup();
        new SoberDayNotificationPublisher().onReceive(app, new Intent());
        Dialog greeting = shown(R.id.soberDayName).get(0);
        assertEquals("Jamie", ((TextView) greeting.findViewById(R.id.soberDayName)).getText().toString());
        greeting.findViewById(R.id.soberDayDismiss).performClick();
        assertFalse(greeting.isShowing());
        assertTrue(preferences.contains("soberDateSeen"));
    }
}
