/*
 * Robolectric start-up test. It checks the application's static API client and logging tree,
 * stores a token, base url and tenant name, and runs the application's onCreate again so the
 * tenant client is built from them. It then starts MainActivity and checks the bottom bar, the
 * custom title, the PIN dialog and the mood container.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityStartsWithTabsTitleAndPinDialog() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(MainApplication.api);
        // The tenant client is expected to be absent before the preferences hold a base url.
        assertNull(MainApplication.tenantApi);
        assertEquals(1, Timber.treeCount());
        app.getSharedPreferences("preferences", 0).edit()
                .putString("auth_token", "token").putString("base_url", "http://localhost:9/api/v1/")
                .putString("tenant_name", "True Mobile Health").commit();
        // Running onCreate again is what picks up the stored values. commit above makes sure they
        // are written first.
        app.onCreate();
        assertNotNull(MainApplication.tenantApi);
        TestServer.startProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-looper work so posted steps, such as showing the PIN dialog, are done
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        BottomBar bottomBar = activity.findViewById(R.id.bottomBar);
        assertEquals(5, bottomBar.getChildCount());
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        // The action bar title shows the stored tenant name.
        assertEquals("True Mobile Health", title.getText().toString());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("PinCreationDialog"));
        assertNotNull(activity.findViewById(R.id.mood_container));
    }
}
