package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.Looper;

import com.solvitra.truemobilehealth.stubserver.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in and does the host's part before the app runs against it.
 */
final class TestServer {
    static final String EMAIL = "client@example.com";
    static final String PASSWORD = "recovery1";

    static StandInServer start() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        startProcess();
        return server;
    }

    /**
     * Creates the manifest's lifecycle provider, as Android does when the process starts. The
     * lifecycle library's process-wide state outlives a test here, so it is reset first.
     */
    static void startProcess() throws Exception {
        ((AtomicBoolean) field(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized").get(null)).set(false);
        field(ProcessLifecycleOwner.class, "mStartedCounter").setInt(ProcessLifecycleOwner.get(), 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").setInt(ProcessLifecycleOwner.get(), 0);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Signs in on the server and stores the session as LoginActivity does. */
    static String signIn(StandInServer server) throws Exception {
        String token = MainApplication.api.login(EMAIL, PASSWORD).execute().body().get("auth_token").getAsString();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("auth_token", token).putString("base_url", server.baseUrl()).putInt("client_id", 7)
                .putString("first_name", "Jamie").putString("tenant_name", "True Mobile Health").commit();
        MainApplication.setTenantApi(new RetrofitClient(server.baseUrl()).getApiEndpoints());
        return token;
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
