package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityStartsWithTabsTitleAndPinDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("preferences", 0).edit()
                .putString("auth_token", "token").putString("base_url", "http://localhost:9/api/v1/")
                .putString("tenant_name", "True Mobile Health").commit();
        TestServer.startProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BottomBar bottomBar = activity.findViewById(R.id.bottomBar);
        assertEquals(5, bottomBar.getChildCount());
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        assertEquals("True Mobile Health", title.getText().toString());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("PinCreationDialog"));
        assertNotNull(activity.findViewById(R.id.mood_container));
    }
}
