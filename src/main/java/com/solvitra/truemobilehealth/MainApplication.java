/*
 * Holds process-wide state for the app: two shared ApiEndpoints clients, a count of started
 * activities, the current activity and a background flag. onCreate registers this object both as a
 * process lifecycle observer and as activity lifecycle callbacks, builds the clients and plants a
 * remote Timber tree. The activity count drives SyncService, which starts when the count leaves
 * zero and stops when it returns there. Each time a MainActivity is created or resumed, tenant
 * settings are fetched asynchronously and written into the "settings" SharedPreferences.
 */
package com.solvitra.truemobilehealth;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.services.SyncService;

import me.jagdeep.papertrail.timber.PapertrailTree;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * api is built with RetrofitClient's no-argument constructor. tenantApi is built from the
     * stored base_url and stays null until a base_url exists or setTenantApi is called.
     */
    public static ApiEndpoints api;
    public static ApiEndpoints tenantApi;
    /**
     * Incremented in onActivityStarted and decremented, clamped at zero, in onActivityStopped.
     * isBackgrounded reads it.
     */
    public static int numberOfActivities;
    /**
     * Set only by the process-level ON_STOP and ON_START events, separately from
     * numberOfActivities, which is kept per activity.
     */
    public static boolean inBackground;

    /**
     * True only while no started activity is counted.
     */
    public static Boolean isBackgrounded() {
        if (numberOfActivities == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds the last activity passed to created, started or resumed. Stop and destroy never clear
     * it, so it can still refer to an activity that is no longer shown.
     */
    private static Activity activity;
    public static Activity getActivity() { return activity; }

    /**
     * Process ON_STOP arrives once the app as a whole leaves the foreground. Besides setting the
     * flag, it resets AppHelper.skipPinForTwilio to false and logs a session event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackgrounded() {
        inBackground = true;
        AppHelper.skipPinForTwilio = false;
        AnalyticsExtensionsKt.logSessionEvent(this, "Backgrounded", "Standard");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForegrounded() {
        inBackground = false;
    }

    // Activity Lifecycle Callbacks //
    @Override
    public void onActivityCreated(Activity act, Bundle bundle) {
        activity = act;
        if (act instanceof MainActivity) {
            loadSettings();
        }
    }
    @Override
    public void onActivityStarted(Activity act) {
        activity = act;
        // The check comes before the increment, so only the move from 0 to 1 starts SyncService.
        // Later starts just raise the count.
        if (numberOfActivities == 0) {
            SyncService.Companion.start(this);
        }
        numberOfActivities++;
    }
    @Override
    public void onActivityResumed(Activity act) {
        activity = act;
        // A newly created MainActivity is also resumed, so opening one issues two settings
        // requests, one from each callback.
        if (act instanceof MainActivity) {
            loadSettings();

        }

    }
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {
        // The count rises on start and falls on stop. Clamping at zero keeps a surplus stop from
        // pushing it negative, where the zero check below would never match again.
        numberOfActivities--;
        if (numberOfActivities < 0) {
            numberOfActivities = 0;
        }
        if (numberOfActivities == 0) {
            SyncService.Companion.stop(this);
        }
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Replaces the tenant client at runtime. The next loadSettings call uses the new one.
     */
    public static void setTenantApi(ApiEndpoints tenantApi) {
        MainApplication.tenantApi = tenantApi;
    }

    private void loadSettings() {
        // Without a tenant client there is nowhere to request settings from, so nothing is sent.
        if (tenantApi == null) {
            return;
        }
        // When no token is stored, the request still goes out, with an empty string as the token.
        String authToken = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "");
        String [] keys = {"calls_enabled", "client_term", "coach_term", "disable_phone_calls"};
        Call<JsonObject> settingsCall = tenantApi.getSettings(authToken, keys);
        settingsCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Log.d(getClass().getName(), "** Loaded Settings **");

                    // A null body or a missing key makes get return null, which throws a
                    // NullPointerException that is caught here. Both booleans are read before any
                    // write, but coach_term is read after them, so a missing coach_term still
                    // leaves the two booleans stored.
                    try {
                        Boolean callsEnabled = response.body().get("calls_enabled").getAsBoolean();
                        Boolean disablePhoneCalls = response.body().get("disable_phone_calls").getAsBoolean();
                        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        settings.edit().putBoolean("calls_enabled", callsEnabled).apply();
                        settings.edit().putBoolean("disable_phone_calls", disablePhoneCalls).apply();
                        settings.edit().putString("coach_term", response.body().get("coach_term").getAsString()).apply();
                        // Reads back the stored values, with true as the default for an absent
                        // key.
                        Log.d(getClass().getName(), "callsEnabled:" + settings.getBoolean("calls_enabled", true) +":::" + settings.getBoolean("disable_phone_calls", true));
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                } else {
                    Log.e(getClass().getName(), response.message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(getClass().getName(), String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Routes process ON_START and ON_STOP events to onForegrounded and onBackgrounded.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerActivityLifecycleCallbacks(this);

            // When no base_url is stored, tenantApi stays null and loadSettings does nothing until
            // setTenantApi supplies a client.
            api = new RetrofitClient().getApiEndpoints();
            if (!this.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("base_url", "").isEmpty()) {
                tenantApi = new RetrofitClient(this.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("base_url", "")).getApiEndpoints();
            }

        // The system name embeds the stored client_id, or 0 when none is stored. The program name
        // embeds the tenant short name, and the priority is set to Log.INFO.
        Timber.Tree tree = new PapertrailTree.Builder()
                .system("Android-ClientId-" + this.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("client_id", 0))
                .program(getResources().getString(R.string.tenant_short_name) + "-android-" + "-1")
                .logger("")
                .host("logs6.papertrailapp.com")
                .port(19740)
                .priority(Log.INFO)
                .build();
        Timber.plant(tree);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs, so classes in secondary dex files can
        // already be loaded when onCreate executes.
        MultiDex.install(this);
    }

}
