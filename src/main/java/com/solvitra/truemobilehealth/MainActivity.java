/*
 * Runs the app's main screen: a bottom tab bar whose selection swaps fragments into one frame, a
 * custom action bar, and a PIN dialog requested on resume unless a one-shot flag skips it. On
 * create it asks for a voice access token and registers for call invites, and, when an intent
 * extra asks for it, runs a chain that fetches and stores locations, then moods, then the support
 * network, each step started from the previous AsyncTask's onPostExecute. Mood picks are posted
 * either at once or on pause, depending on the isLocationTracking resource. Resume also arms a
 * yearly birthday alarm and a monthly sober-day alarm and shows full-screen greetings. Static
 * fields such as preferences, wasPaused and locationDialog are shared with the static
 * showpermissionbox, which needs onCreate to have set preferences first.
 */
package com.solvitra.truemobilehealth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabSelectListener;
import com.solvitra.truemobilehealth.Screenings.ScreeningsFragment;
import com.solvitra.truemobilehealth.activities.ActivitiesFragment;
import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.inbox.InboxFragment;
import com.solvitra.truemobilehealth.inbox.UpdatePinFragment;
import com.solvitra.truemobilehealth.journey.LocationModel;
import com.solvitra.truemobilehealth.journey.Locations;
import com.solvitra.truemobilehealth.journey.LocationsFragment;
import com.solvitra.truemobilehealth.receivers.NotificationPublisher;
import com.solvitra.truemobilehealth.receivers.SoberDayNotificationPublisher;
import com.solvitra.truemobilehealth.resources.ResourcesFragment;
import com.solvitra.truemobilehealth.services.GPSTracker;
import com.solvitra.truemobilehealth.support.SupportContact;
import com.solvitra.truemobilehealth.support.SupportFragment;
import com.solvitra.truemobilehealth.utils.AnalyticsEvent;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The Emoji interface is met by onEmojiClicked, which records the mood the user picks.
 */
public class MainActivity extends AppCompatActivity implements Emoji {

    /**
     * Captured in onCreateOptionsMenu; toggleMenu does nothing while this is still null.
     */
    private Menu menu;

    /**
     * Key of the intent extra naming the screen to open; checkForConversationExtra acts only on
     * the value ConversationFragment, and displayPinLock reads the same key by its literal.
     */
    private final String EXTRA_GO_TO = "goToFragment";
    public static final int PIN_REENTRY_DIALOG_REQUEST = 1001;
    /**
     * Id of the last selected bottom-bar tab, -1 until the first selection; static so
     * onBackPressed can compare it with the inbox tab id.
     */
    public static int selectedTab = -1;
    public BottomBar bottomBar;
    private DatabaseHandler dbHandler;
    /**
     * Static so the static showpermissionbox can read and clear them; both stay null until the
     * first onCreate assigns them, so that method must not run before then.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Sent with every tenant API call in this class; taken once in onCreate from the current user
     * when one is set, otherwise from the stored auth_token.
     */
    private String authToken;
    /**
     * Parses server timestamps (date, a literal T, then HH:mm:ss.SSS); the three formats below
     * write stored dates to the second, mood times to the minute, and month-day text for birthday
     * matching.
     */
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat moodFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat notificationFormat = new SimpleDateFormat("MM-dd");
    private AlarmManager alarmManager;
    public static boolean conversationOpen;
    /**
     * Mood picked but not yet posted: set by onEmojiClicked, sent and set back to null by saveMood
     * or saveWithoutLocationMood.
     */
    private Mood currentMood;
    /**
     * wasPaused gates showpermissionbox: it is set on pause and when the user leaves for location
     * settings, and cleared once the checks have run, so they run once per return to the screen.
     */
    private static boolean shouldLoadLocations, gpsEnabled, networkEnabled, wasPaused;
    private static LocationManager locationManager;
    /**
     * Non-null while the location-disabled dialog is up, which keeps a second one from being
     * stacked on it; both of its buttons reset it.
     */
    private static AlertDialog locationDialog;
    private static boolean dialogShowing;
    /**
     * Null until the first onResume ends, so the Foregrounded analytics event is skipped on launch
     * (onCreate already logs Launched) and logged on every later resume.
     */
    private Boolean launchFlag = null;

    // Power Manager instance to add wakelock that will keep the phone alive when screen turned off
    public static PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate with WIFI_MODE_FULL; stays null if the system returns no WifiManager.
     */
    public static WifiManager.WifiLock wifiLock;
    /**
     * Classification tag of the picked emoji, sent as the value of the mood analytics event after
     * a 201 response; null when a pick was dropped for lack of a location.
     */
    private Integer moodClassification;

    /**
     * Tells the user location is off. Enable opens the system location settings and sets
     * wasPaused, so showpermissionbox checks again when the user comes back; both buttons clear
     * locationDialog so a later check may show it again.
     */
    private static void showLocationDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.msg_location_disabled);
        builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivityForResult(intent, 410);
                wasPaused = true;
                locationDialog = null;
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDialog = null;
            }
        });
        // Keeping the shown dialog makes the null check in showpermissionbox block duplicates
        // until a button clears it.
        locationDialog = builder.show();
    }

    /**
     * Called on each resume but acts only when wasPaused is set. It first honours a deferred
     * logout stored by logout, wiping all preferences and opening the login screen, then, when the
     * isLocationTracking resource is true, checks location state 750 ms later. wasPaused is
     * cleared at the end, so a resume with no pause before it skips everything.
     */
    public static void showpermissionbox(final Activity activity) {

        if (wasPaused) {
            // logoutOnResume and showDialog are stored by logout; showDialog is copied into the
            // login intent before clear() below erases both flags.
            if (preferences.getBoolean("logoutOnResume", false)) {
                Intent intent = new Intent(activity, LoginActivity.class);
                if (preferences.getBoolean("showDialog", false)) {
                    intent.putExtra("showDialog", true);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Clearing here also removes logoutOnResume, so the redirect to login happens only
                // once.
                prefEditor.clear();
                prefEditor.apply();
                activity.startActivity(intent);
            }
            if (activity.getResources().getString(R.string.isLocationTracking).equalsIgnoreCase("true")) {
                // The check runs 750 ms later on a Timer background thread, after this method has
                // already returned.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Without the fine-location permission nothing happens here, not even the
                        // service start; onRequestPermissionsResult starts the service once the
                        // grant arrives.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            // The dialog appears only when both the GPS and network providers are
                            // off, the locations screen is not attached, no location dialog is
                            // open and the PIN unlock dialog is not up, so it is never stacked on
                            // the PIN prompt.
                            if (!networkEnabled && !gpsEnabled) {
                                LocationsFragment locationsFragment = (LocationsFragment) activity.getFragmentManager()
                                        .findFragmentByTag(LocationsFragment.TAG);
                                if (locationsFragment == null) {
                                    if (locationDialog == null) {
                                        if (activity.getFragmentManager().findFragmentByTag("PinUnlockDialog") == null) {
                                            // A dialog can only be built on the UI thread.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showLocationDialog(activity);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            // The tracker service starts whenever the permission is granted,
                            // whether or not any provider is enabled.
                            activity.startService(new Intent(activity, GPSTracker.class));
                        }
                    }
                }, 750);
            }
            // Cleared at once, before the delayed timer task has run.
            wasPaused = false;
        }
    }

    /**
     * Back is consumed: it is forwarded to the conversation screen only when that fragment is
     * attached and the inbox tab is selected; otherwise nothing happens, because super is never
     * called, so back neither closes this activity nor pops the tab back stack.
     */
    @Override
    public void onBackPressed() {
        ConversationFragment conversationFragment = (ConversationFragment) getFragmentManager()
                .findFragmentByTag("conversation");

        if (conversationFragment != null && MainActivity.selectedTab == R.id.tab_inbox) {
            conversationFragment.onBackPressed();
        }
    }

    /**
     * Posts to the UI thread, so it may be called from network or database callbacks; if the inbox
     * tab cannot be found, the count is dropped.
     */
    public void setInboxBadgeCount(final int unread_num) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                BottomBarTab tabBarItem = bottomBar.getTabWithId(R.id.tab_inbox);
                if (tabBarItem != null) {
                    tabBarItem.setBadgeCount(unread_num);
                }
            }
        });
    }

    /**
     * Order matters: preferences must be set before authToken, the token request and the location
     * chain use them, and setupActionBar needs the layout from setContentView. Locations are
     * loaded either fresh because of the fetchLocations extra or as a partial reload because of
     * the stored fetchLocations flag, never both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        FirebaseAnalytics.getInstance(this);
        // Logs a Launched session event on every create; onResume adds Foregrounded only from the
        // second resume on, through launchFlag.
        AnalyticsExtensionsKt.logAnalyticsEvent(this, "Session", new AnalyticsEvent.Builder().category("Session")
                .action("Launched")
                .label("Manual")
                .build());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Only creates the partial wake lock; this class never acquires it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAC:MyWakelockTag");
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TAC:MyWifiLockTag");
        }

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        // Prefers the in-memory user's token and falls back to the stored auth_token; the value
        // then stays fixed for this activity instance.
        authToken = AppHelper.getCurrentUser() == null ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token();

        dbHandler = DatabaseHandler.getInstance(getBaseContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        setupActionBar();

        // Runs apart from the data chain; its result only affects call-invite registration.
        retrieveAccessToken();

        shouldLoadLocations = getIntent().getBooleanExtra("fetchLocations", false);

        // getLocations starts the chain: SaveLocations ends by calling getMoods, and SaveMoods
        // ends by calling getSupportNetwork.
        if (shouldLoadLocations) {
            getLocations();
        } else {
            if (preferences.getBoolean("fetchLocations", false)) {
                Log.d("Reloading After Killed", "11");
                // The flag is reset before the reload so it runs only once; stored locations are
                // deleted for killedAt, and SaveNewLocations then adds back only server visits
                // whose departure falls on killedAt's day.
                prefEditor.putBoolean("fetchLocations", false).apply();
                String killedAt = preferences.getString("killedAt", "");

                dbHandler.deleteLocations(killedAt);
                reFetchLocations();
            }
        }

        bottomBar = findViewById(R.id.bottomBar);
        // Each selection records selectedTab, hides the action-bar extras, logs a view event and
        // replaces the frame's content; the ifs are independent, but tab ids are distinct resource
        // ids, so only one branch runs.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                selectedTab = tabId;

                hideAuxillaryButtons();
                // Take action according to destination
                if (tabId == R.id.tab_activities) {
                    // markerIndex is static on LocationsFragment, so it keeps its value across tab
                    // switches unless it is reset, which happens only on the activities and
                    // support tabs.
                    LocationsFragment.markerIndex = -1;
                  AnalyticsExtensionsKt.logViewEvent(MainActivity.this, "Activities");
                  loadActivitiesFragment();
                }
                if (tabId == R.id.tab_support) {
                LocationsFragment.markerIndex = -1;
                AnalyticsExtensionsKt.logViewEvent(MainActivity.this, "Support");
              loadSupportFragment();
                }
                if (tabId == R.id.tab_screenings) {
                  AnalyticsExtensionsKt.logViewEvent(MainActivity.this, "Screenings");
                loadScreeningsFragment();
                }
                if (tabId == R.id.tab_resources) {
                  AnalyticsExtensionsKt.logViewEvent(MainActivity.this, "Resources");
                  loadResourcesFragment();
                }
                if (tabId == R.id.tab_inbox) {
                AnalyticsExtensionsKt.logViewEvent(MainActivity.this, "Messages");
                  loadInboxFragment();
                }
            }
        });
      // firstOpen true makes a push-notification launch log as Launched rather than Foregrounded.
      checkForConversationExtra(getIntent(), true);

        // Open the host URL in Chrome unless it carries an invitation token
        if (getIntent() != null) {
            String hostUrl = getIntent().getStringExtra("hostUrl");
            // A missing extra returns early; nothing else follows in onCreate, so only the URL
            // handling is skipped.
            if (hostUrl == null) {
                return;
            } else {
                if (!hostUrl.equals("")) {
                    // A URL with no path is always opened in the browser package set below; a URL
                    // with a path is opened only when it has no invitation_token query parameter,
                    // so a path followed by ?invitation_token=x is not opened here.
                    if (Uri.parse(hostUrl).getPathSegments().isEmpty()) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hostUrl));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        browserIntent.setPackage("com.android.chrome");
                        startActivity(browserIntent);
                    } else {
                        if (Uri.parse(hostUrl).getQueryParameter("invitation_token") == null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hostUrl));
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            browserIntent.setPackage("com.android.chrome");
                            startActivity(browserIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the default title for the inflated custom view; setTitle and setDefaultTitle later
     * find the title view through getCustomView, so they depend on this having run.
     * getSupportActionBar must be non-null here or the first call throws.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
      // Inflated with no parent because setCustomView attaches it to the action bar.
      @SuppressLint("InflateParams")
      View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        TextView tv = actionBarView.findViewById(R.id.title_text);
        tv.setTypeface(ResourcesCompat.getFont(this, R.font.title_font));

        hideAuxillaryButtons();
        setDefaultTitle();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater  inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_logout, menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.option_logout:
                ExtensionsKt.showLogoutDialog(this);
                return true;
            case R.id.option_update_pin:
                UpdatePinFragment.newInstance().show(getFragmentManager(), "UpdatePinFragment");
                return true;
            default:
                return false;
        }
    }

    /**
     * Last link of the data chain, started from SaveMoods.onPostExecute. A 401 logs out without
     * the dialog flag and a 403 with it; either way the body still goes to SaveSupportNetwork, and
     * Retrofit leaves the body null for non-2xx responses. A transport failure stores nothing.
     */
    private void getSupportNetwork() {
        MainApplication.tenantApi.getSupportNetwork(authToken).enqueue(new Callback<List<SupportContact>>() {
            @Override
            public void onResponse(Call<List<SupportContact>> call, Response<List<SupportContact>> response) {
                if (response.code() == 401) {
                    logout(false);
                } else if (response.code() == 403) {
                    logout(true);
                }
                SaveSupportNetwork supportNetwork = new SaveSupportNetwork();
                supportNetwork.setContacts(response.body());
                supportNetwork.execute("");
            }

            @Override
            public void onFailure(Call<List<SupportContact>> call, Throwable t) {

            }
        });
    }

    /**
     * First link of the chain. Even after a 401 or 403 logout, SaveLocations runs with the body,
     * which is then null, and so still leads on to getMoods.
     */
    private void getLocations() {
        try {
            MainApplication.tenantApi.getLocations(authToken).enqueue(new Callback<List<Locations>>() {
                @Override
                public void onResponse(Call<List<Locations>> call, Response<List<Locations>> response) {
                    Log.d("Loc Resp", response.code() + "");

                    if (response.code() == 401) {
                        logout(false);
                    } else if (response.code() == 403) {
                        logout(true);
                    }

                    SaveLocations locationsTask = new SaveLocations();
                    locationsTask.setLocations(response.body());
                    locationsTask.execute("");
                }

                @Override
                public void onFailure(Call<List<Locations>> call, Throwable t) {
                    Log.d("getLocations", "Failure");
                    // Stores nothing but goes on to getMoods, as a failed response does.
                    new SaveLocations().execute("");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as getLocations, but the result goes to SaveNewLocations, which filters by
     * killedAt's day and starts no further fetch; a failure stores nothing.
     */
    private void reFetchLocations() {
        MainApplication.tenantApi.getLocations(authToken).enqueue(new Callback<List<Locations>>() {
            @Override
            public void onResponse(Call<List<Locations>> call, Response<List<Locations>> response) {
                Log.d("Loc Resp", response.code() + "");

                if (response.code() == 401) {
                    logout(false);
                } else if (response.code() == 403) {
                    logout(true);
                }

                SaveNewLocations locationsTask = new SaveNewLocations();
                locationsTask.setLocations(response.body());
                locationsTask.execute("");
            }

            @Override
            public void onFailure(Call<List<Locations>> call, Throwable t) {

            }
        });
    }

    /**
     * Middle link: success and failure both run SaveMoods, so getSupportNetwork is reached either
     * way. Unlike the other fetches, a 401 or 403 here does not log out.
     */
    private void getMoods() {
        MainApplication.tenantApi.getMoods(authToken).enqueue(new Callback<List<Mood>>() {
            @Override
            public void onResponse(Call<List<Mood>> call, Response<List<Mood>> response) {
                Log.d("MoodResp", response.code() + "");

                SaveMoods saveMoods = new SaveMoods();
              saveMoods.setMoods(response.body());
              saveMoods.execute("");
            }

            @Override
            public void onFailure(Call<List<Mood>> call, Throwable t) {
                new SaveMoods().execute("");
            }
        });
    }

    /**
     * Signs out: logs the event, unregisters voice, calls tenantApi.logoutUser with the current
     * token and wipes all preferences with commit, so the reads below see the cleared state at
     * once. It then either stores logoutOnResume and showDialog for showpermissionbox to act on at
     * the next resume, or opens the login screen directly when the app is in the foreground.
     */
    private void logout(boolean forbidCall) {
        AnalyticsExtensionsKt.logSessionEvent(this, "Authentication", "Signed Out");
        AppHelper.unregisterTwilio(this);
        MainApplication.tenantApi.logoutUser(AppHelper.getCurrentUser() == null ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token());
        prefEditor.clear();
        prefEditor.commit();

        if (preferences.getBoolean("resetpin", true)) {
            prefEditor.putBoolean("resetpin", false);
            prefEditor.putBoolean("logoutOnResume", true);
            // forbidCall is true after a 403, which makes the login screen open with showDialog.
            prefEditor.putBoolean("showDialog", forbidCall);
            prefEditor.commit();
        } else {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            if (forbidCall) {
                intent.putExtra("showDialog", true);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (AppHelper.appInForeground()) {
                startActivity(intent);
            } else {
                prefEditor.putBoolean("logoutOnResume", true);
                prefEditor.putBoolean("showDialog", forbidCall);
                prefEditor.commit();
            }
        }
    }

    private void logoutResetPassword(boolean forbidCall) {
        AnalyticsExtensionsKt.logSessionEvent(this, "Authentication", "Signed Out");
        AppHelper.unregisterTwilio(this);
        MainApplication.tenantApi.logoutUser(AppHelper.getCurrentUser() == null ? preferences.getString("auth_token", "") : AppHelper.getCurrentUser().getAuth_token());
        prefEditor.clear();
        prefEditor.commit();
        prefEditor.putBoolean("logoutOnResume", true);
        prefEditor.putBoolean("showDialog", forbidCall);
        prefEditor.commit();
    }

    /**
     * Each tab loader replaces whatever is in selectedTabFrame, pushes the swap onto the back
     * stack and commits allowing state loss, so a switch after onSaveInstanceState does not throw,
     * though the transaction may then be lost when the state is restored.
     */
    private void loadActivitiesFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.selectedTabFrame, ActivitiesFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void loadSupportFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.selectedTabFrame, new SupportFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void loadScreeningsFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.selectedTabFrame, new ScreeningsFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void loadResourcesFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.selectedTabFrame, new ResourcesFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Replacing into the frame also removes a conversation fragment that was added on top of the
     * inbox in that same frame.
     */
    private void loadInboxFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.selectedTabFrame, InboxFragment.newInstance());
        fragmentTransaction.addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.w(this.getClass().getName(), "New Intent");
      checkForConversationExtra(intent, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        if (getResources().getString(R.string.isLocationTracking).equalsIgnoreCase("true")) {
            saveMood();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(soberDayReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        displayPinLock();
        showpermissionbox(this);

        if(launchFlag != null){
            AnalyticsExtensionsKt.logAnalyticsEvent(this, "Session", new AnalyticsEvent.Builder().category("Session")
                    .action("Foregrounded")
                    .label("Manual")
                    .build());
        }

        launchFlag = true;

        // Record the current date
        AppHelper.setCurrentDate(new Date());
        // The receiver's filter admits only this sober-day action.
        registerReceiver(soberDayReceiver, new IntentFilter("com.solvitra.solvitra.soberDay"));

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String lastBirthdaySeen = preferences.getString("birthdaySent", "");
        // Scheduling repeats when birthdaySent is absent or not earlier than now (the current time
        // reformatted and reparsed, so cut to whole seconds); a stored time in the past skips it,
        // and so does an unparseable one.
        if (lastBirthdaySeen.equals("")) {
            scheduleBirthdayNotification();
        } else {
            try {
                if (!formatter.parse(lastBirthdaySeen).before(formatter.parse(formatter.format(new Date())))) {
                    scheduleBirthdayNotification();
                }
            } catch (ParseException e) {
                // unparseable date: nothing is scheduled
            }
        }

        // Same rule for soberDateSent: absent or not in the past reschedules, and an unparseable
        // value only prints the error.
        String lastDateSeen = preferences.getString("soberDateSent", "");
        if (!lastDateSeen.equals("")) {
            try {
                if (!formatter.parse(lastDateSeen).before(formatter.parse(formatter.format(new Date())))) {
                    scheduleSoberDayNotification();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            scheduleSoberDayNotification();
        }

        // Check if birthday  screen should be created
        showBirthdayNotification(preferences.getString("birthdaySeen", ""), AppHelper.getCurrentUser() == null ? preferences.getString("birthdate", "") : AppHelper.getCurrentUser().getBirthdate());

        // client_id defaults to -1 when absent; the count comes from the local database handler,
        // not the server.
        setInboxBadgeCount(dbHandler.unreadCount(preferences.getInt("client_id", -1)));
    }

    // region Mood Methods
    @Override
    public void onEmojiClicked(View view) {
        // Reset all of the emoji backgrounds
        for (View v : AppHelper.getEmojis()) {
            v.setBackgroundResource(0);
        }
        // Set appropriate emoji and its background
        AppHelper.setSelectedEmoji(view);
        AppHelper.getSelectedEmoji().setBackgroundResource(R.drawable.mood_selected);

        // With location tracking on, the mood is only kept in currentMood and posted on the next
        // pause by saveMood; when there is no last known location the pick is dropped, with
        // currentMood and moodClassification set to null. With tracking off the mood is built with
        // location id 0 and posted at once.
        if (getResources().getString(R.string.isLocationTracking).equalsIgnoreCase("true")) {
            if (ExtensionsKt.getLastLocation(MainActivity.this) == null) {
                Timber.e("Mood_GetLastLocation: " + new Gson().toJson(ExtensionsKt.getLastLocation(MainActivity.this)));

                currentMood = null;
                moodClassification = null;
            } else {
                Timber.e("Mood_GetLastLocation: " + new Gson().toJson(ExtensionsKt.getLastLocation(MainActivity.this)));
                Log.e("Mood_GetLastLocation: ", "" + new Gson().toJson(ExtensionsKt.getLastLocation(MainActivity.this)));

                // The id is random, the type is the view's moodId tag parsed as an integer (a
                // non-numeric tag throws NumberFormatException), and the date is cut to the
                // minute, so a pick at 14:05:59 is stored as 14:05.
                currentMood = new Mood( new Random().nextInt(),  Integer.valueOf(view.getTag(R.id.moodId).toString()), ExtensionsKt.getLastLocation(MainActivity.this).getId(), moodFormat.format(new Date()));
                moodClassification = ((Integer) view.getTag(R.id.moodClassification)).intValue();
            }
        } else {
            // Location id 0 is what saveMood would treat as no location; this path calls
            // saveWithoutLocationMood, which never sends one.
            currentMood = new Mood( new Random().nextInt(),  Integer.valueOf(view.getTag(R.id.moodId).toString()), 0, moodFormat.format(new Date()));
            moodClassification = ((Integer) view.getTag(R.id.moodClassification)).intValue();
            saveWithoutLocationMood();
        }
        Log.d("MOOD", new Gson().toJson(currentMood) + "");
    }

    /**
     * Called from onPause. Stores the pending mood locally, turns its minute timestamp into an ISO
     * 8601 string and posts it, choosing the request without a location when locationId is 0 or
     * below. The response only drives logging and, on 201, an analytics event. The emoji selection
     * is reset whether or not a mood was pending.
     */
    private void saveMood() {
        Timber.e("CURR_MOOD_MODEL:" + new Gson().toJson(currentMood));
        if (currentMood != null) {
            dbHandler.addMood(currentMood);
            Log.d("CURRMOODID", currentMood.getLocationId() + "");  // 0 = no location
            Timber.e("CURRMOODID" + currentMood.getLocationId());


            String dateString = "";
            try {
                dateString = ISO8601Utils.format(moodFormat.parse(currentMood.getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Call<Void> call;
            if (currentMood.getLocationId() <= 0) {  // <=0 means there is no location at the time of mood change
                Timber.e("CURRMOODID_IF_NEGATIVE" + currentMood.getLocationId());
                Timber.e("CURRMOODID_IF_NEGATIVE_POST_REQUEST date:"+dateString+" currentMood:"+currentMood.getType());
                Log.e("postMood", "CURRMOODID_IF_NEGATIVE_POST_REQUEST date:"+dateString+" currentMood:"+currentMood.getType());
                call = MainApplication.tenantApi.postMood(authToken, dateString, currentMood.getType());
            } else {
                Timber.e("CURRMOODID_IF_POSITIVE" + currentMood.getLocationId());
                Timber.e("CURRMOODID_IF_POSITIVE_POST_REQUEST date:"+dateString+" currentMood:"+currentMood.getType()+" currentMoodLocation:"+currentMood.getLocationId());
                Log.e("postMood", "CURRMOODID_IF_POSITIVE_POST_REQUEST date:"+dateString+" currentMood:"+currentMood.getType()+" currentMoodLocation:"+currentMood.getLocationId());
                call = MainApplication.tenantApi.postMood(authToken, dateString, currentMood.getType(), currentMood.getLocationId());
            }
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                    Log.d("Post Mood: ", response.code() + "");
                    Timber.e("Post Mood: " + response.code());

                    // Codes other than 201, 403, 422 and 500 pass without any log; none of them
                    // logs the user out.
                    switch (response.code()) {
                        case 201:
                            Log.d("Post Mood: ", "Success");
                            Timber.e("Post Mood: " + "Success");
                            AnalyticsExtensionsKt.logAnalyticsEvent(MainActivity.this, "Mood", new AnalyticsEvent.Builder().category("Mood")
                                    .action("Update")
                                    .label("Sent")
                                    .value(moodClassification)
                                    .build());
                            break;
                        case 403:
                            Timber.e("Post Mood: " + "Unauthorized");
                            Log.d("Post Mood", "Unauthorized");
                            break;
                        case 422:
                            Timber.e("Post Mood: " + "Missing Params");
                            Log.d("Post Mood: ", "Missing Params");
                            break;
                        case 500:
                            Timber.e("Post Mood: " + response.message());
                            Log.d("Post Mood", "" + response.message());
                            break;
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                }
            });

            // Cleared right after enqueuing, so a later pause cannot post the same mood again.
            currentMood = null;
        }

        AppHelper.setSelectedEmoji(null);
        // Reset all of the emoji backgrounds
        if (AppHelper.getEmojis() != null) {
            for (View v : AppHelper.getEmojis()) {
                v.setBackgroundResource(0);
            }
        }
    }

    /**
     * Same steps as saveMood, but always posts the request without a location and runs right after
     * the pick, on the tracking-off path of onEmojiClicked.
     */
    private void saveWithoutLocationMood() {
        if (currentMood != null) {
            dbHandler.addMood(currentMood);
            String dateString = "";
            try {
                dateString = ISO8601Utils.format(moodFormat.parse(currentMood.getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            MainApplication.tenantApi.postMood(authToken, dateString, currentMood.getType()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d("Post Mood: ", response.code() + "");
                    Timber.e("Post Mood: " + response.code());

                    switch (response.code()) {
                        case 201:
                            Log.d("Post Mood: ", "Success");
                            Timber.e("Post Mood: " + "Success");
                            AnalyticsExtensionsKt.logAnalyticsEvent(MainActivity.this, "Mood", new AnalyticsEvent.Builder().category("Mood")
                                    .action("Update")
                                    .label("Sent")
                                    .value(moodClassification)
                                    .build());
                            break;
                        case 403:
                            Timber.e("Post Mood: " + "Unauthorized");
                            Log.d("Post Mood", "Unauthorized");
                            break;
                        case 422:
                            Timber.e("Post Mood: " + "Missing Params");
                            Log.d("Post Mood: ", "Missing Params");
                            break;
                        case 500:
                            Timber.e("Post Mood: " + response.message());
                            Log.d("Post Mood", "" + response.message());
                            break;
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                }
            });
            currentMood = null;
        }
        AppHelper.setSelectedEmoji(null);
        if (AppHelper.getEmojis() != null) {
            for (View v : AppHelper.getEmojis()) {
                v.setBackgroundResource(0);
            }
        }
    }
    // endregion

    private void showBirthdayNotification(final String birthdaySeen, final String birthdate) {
        // birthdaySeen holds when the greeting was last dismissed; only its month and day are
        // compared with today's, so a greeting dismissed earlier today is not shown again on later
        // resumes.
        if (birthdaySeen.equals("")) {
            createBirthdayNotification(birthdate);
        } else {
            try {
                // A stored time with month 03 and day 14 becomes 03-14; if today is also 03-14,
                // the greeting is skipped.
                String birthdaySeenDate = notificationFormat.format(formatter.parse(birthdaySeen));
                String todayString = notificationFormat.format(new Date());

                if (!birthdaySeenDate.equals(todayString)) {
                    createBirthdayNotification(birthdate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a full-screen greeting with the first name only when the birthdate's month-day equals
     * today's, ignoring the year. Dismissing it stores the current time as birthdaySeen, which
     * showBirthdayNotification checks on the next resume. A birthdate not in the server format is
     * only logged, and nothing is shown.
     */
    private void createBirthdayNotification(final String birthdate) {
        Log.d("Creating", "Birthday screen");
        try {
            String reformattedBirthdate = notificationFormat.format(serverFormat.parse(birthdate));
            String today = notificationFormat.format(new Date());

            Log.d("Birthday", reformattedBirthdate);
            Log.d("Today", today);


            if (reformattedBirthdate.equals(today)) {
                final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.notification_birthday);
                TextView nameText = dialog.findViewById(R.id.birthdayName);
                nameText.setText(AppHelper.getCurrentUser() == null ? preferences.getString("first_name", "") : AppHelper.getCurrentUser().getFirst_name());
                dialog.findViewById(R.id.birthdayDismiss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefEditor.putString("birthdaySeen", formatter.format(new Date()));
                        prefEditor.apply();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    // region Notification Methods

    private void scheduleBirthdayNotification() {
      // Arms a yearly alarm at 08:00 on the birthday that fires NotificationPublisher. The
      // birthdate is reformatted to year-month-day and split on dashes: month part 07 becomes
      // Calendar month 6, because Calendar months start at 0, and day part 04 becomes day 4.
      Log.d("Scheduling", "Birthday notif");
        int alarmMonth = 0;
        int alarmDay = 0;
        SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd");
        String birthdate = AppHelper.getCurrentUser() == null ? preferences.getString("birthdate", "") : AppHelper.getCurrentUser().getBirthdate();

        try {
            String birthdayString = dateParse.format(serverFormat.parse(birthdate));
            alarmMonth = Integer.valueOf(birthdayString.split("-")[1]) - 1;
            alarmDay = Integer.valueOf(birthdayString.split("-")[2]);
        } catch (Exception e) {
            // On any failure month and day stay 0; a lenient Calendar reads day 0 of January as
            // the last day of the previous December, which the check below then moves ahead one
            // year.
            e.printStackTrace();
        }

        Intent intent = new Intent(this, NotificationPublisher.class);
        // A broadcast PendingIntent with the same component, request code 0 and no extras matches
        // the existing one, and setRepeating with an equal PendingIntent replaces the earlier
        // alarm, so running this on every resume does not stack alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // clear() drops every field, so only the year, month, day, hour and minute set next
        // remain, with seconds at 0.
        calendar.clear();
        calendar.set(Calendar.getInstance().get(Calendar.YEAR), alarmMonth, alarmDay, 8, 0);
        // If this year's 08:00 on the birthday has passed, the first alarm moves to the same time
        // next year.
        if (calendar.getTime().before(new Date())) {
            calendar.add(Calendar.YEAR, 1);
        }
      Log.d("CAL", "" + calendar.getTime());

        // The repeat is a fixed 365 days, counted from the first alarm.
        long interval = AlarmManager.INTERVAL_DAY * 365;
        // Schedule repeating alarm based on desired interval
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    /**
     * Arms a monthly reminder at 08:00 on the sober date's day of month that fires
     * SoberDayNotificationPublisher; request code 10 keeps its PendingIntent apart from the
     * birthday alarm's. Only ParseException is caught, and on it month and day stay 0, as in
     * scheduleBirthdayNotification.
     */
    private void scheduleSoberDayNotification() {
      Log.d("Scheduling", "Sober notif");
        int alarmMonth = 0;
        int alarmDay = 0;
        SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd");
        String soberDate = AppHelper.getCurrentUser() == null ? preferences.getString("sober_date", "") : AppHelper.getCurrentUser().getSober_date();
        try {
            String soberDateString = dateParse.format(serverFormat.parse(soberDate));
            alarmMonth = Integer.valueOf(soberDateString.split("-")[1]) - 1;
            alarmDay = Integer.valueOf(soberDateString.split("-")[2]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, SoberDayNotificationPublisher.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 10, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.clear();
        calendar.set(Calendar.getInstance().get(Calendar.YEAR), alarmMonth, alarmDay, 8, 0);
        // Set the next repeating alarm to be after the current day
        while (calendar.getTime().before(new Date())) {
            // Starting from the sober month in the current year, months are added until the time
            // is in the future: with sober day 15 and today the 20th of the same month, one month
            // is added and the first alarm falls on next month's 15th.
            calendar.add(Calendar.MONTH, 1);
        }
        long interval = AlarmManager.INTERVAL_DAY * 30;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    /**
     * Receives the sober-day broadcast while registered, from onResume to onDestroy, and shows a
     * full-screen greeting with the user's first name; dismissing it stores the current time as
     * soberDateSeen.
     */
    private BroadcastReceiver soberDayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.solvitra.solvitra.soberDay")) {
                // This local preferences instance shadows the static field but opens the same
                // preferences file.
                final SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.notification_sober_day);
                TextView nameText = dialog.findViewById(R.id.soberDayName);
                nameText.setText(AppHelper.getCurrentUser() == null ? preferences.getString("first_name", "") : AppHelper.getCurrentUser().getFirst_name());
                dialog.findViewById(R.id.soberDayDismiss).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferences.edit().putString("soberDateSeen", formatter.format(new Date())).apply();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    };

    // endregion

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1000 with its first result granted starts the tracker, and only when
        // the isLocationTracking resource is true.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (getResources().getString(R.string.isLocationTracking).equalsIgnoreCase("true")) {
                Log.d("LocationPermission_ture", "location_still_running_ture_condition");
                startService(new Intent(this, GPSTracker.class));
            }
        }
    }

    /**
     * Registers the voice access token from retrieveAccessToken for incoming calls over FCM, using
     * the live token from FirebaseInstanceId rather than the firebase_token kept in the device
     * preferences. With no FCM token yet nothing is registered, and nothing here tries again.
     */
    private void registerForCallInvites(final String token) {
        final String fcmToken = FirebaseInstanceId.getInstance().getToken();

        if (fcmToken != null) {
            Log.i(this.getClass().getName(), "Registering with FCM");
            Voice.register(token,
                    Voice.RegistrationChannel.FCM,
                    fcmToken,
                    registrationListener());
        }

    }

    /**
     * On success the access token is saved as twilio_access_token in the main preferences; errors
     * are only logged.
     */
    private RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Log.d(getClass().getName(), "Successfully registered FCM " + fcmToken);
                MainActivity.this
                         .getSharedPreferences("preferences", Context.MODE_PRIVATE)
                         .edit()
                         .putString("twilio_access_token", accessToken)
                         .apply();
            }

            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                String message = String.format(
                        "Registration Error: %d, %s",
                        error.getErrorCode(),
                        error.getMessage());
                error.printStackTrace();
                Log.e(getClass().getName(), message);
                Log.e(getClass().getName(), fcmToken);
            }
        };
    }

    /**
     * Asks the tenant API for a voice access token, passing the stored FCM token, platform android
     * and environment production. When the response has a body, its token field goes to
     * registerForCallInvites; an error response or a failure registers nothing. The try covers
     * only building and enqueuing the call, not the callback.
     */
    private void retrieveAccessToken() {
        try {

            SharedPreferences device = getSharedPreferences("device", Context.MODE_PRIVATE);
            final String fcmToken = device.getString("firebase_token", "");

            MainApplication.tenantApi
                           .getAccessToken(authToken, "android", fcmToken, "production")
                           .enqueue(new Callback<JsonElement>() {
                               @Override
                               public void onResponse(Call<JsonElement> call,
                                                      Response<JsonElement> response) {

                                   Log.d(getClass().getName(),
                                         "::" + response.code());
                                   Log.d(getClass().getName(),
                                         "" + response.message());

                                   if (response.body() != null) {
                                       String token = response.body()
                                                              .getAsJsonObject()
                                                              .get("token")
                                                              .getAsString();

                                       registerForCallInvites(token);
                                   }
                               }

                               @Override
                               public void onFailure(Call<JsonElement> call, Throwable error) {
                                   error.printStackTrace();
                               }
                           });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides on each resume whether to ask for the PIN. Three one-shot cases skip it once and
     * reset themselves: AppHelper.permissionRequested, AppHelper.skipPinForTwilio, or a
     * goToFragment extra while the app is in the foreground, where the extra is removed so the
     * next resume locks. Otherwise it shows PIN creation when no user_pin is stored and PIN unlock
     * when one is, each only if a dialog with that tag is not already attached.
     */
    private void displayPinLock() {
        if (AppHelper.permissionRequested) {
            AppHelper.permissionRequested = false;
            return;
        } else if (AppHelper.skipPinForTwilio) {
            AppHelper.skipPinForTwilio = false;
            return;
        } else if (getIntent().getStringExtra("goToFragment") != null && AppHelper.appInForeground()) {
            getIntent().removeExtra("goToFragment");
            return;
        }

        if (ExtensionsKt.getSettingsPrefs(this).getString("user_pin", "").isEmpty()) {
            PinCreationDialog pinCreationDialog = (PinCreationDialog) getFragmentManager().findFragmentByTag("PinCreationDialog");

            if (pinCreationDialog == null) {
                PinCreationDialog.Companion.newInstance().show(getFragmentManager(), "PinCreationDialog");
            }
        } else {
            PinUnlockDialog pinUnlockDialog = (PinUnlockDialog) getFragmentManager().findFragmentByTag("PinUnlockDialog");
            if (pinUnlockDialog == null) {
                PinUnlockDialog.Companion.newInstance().show(getFragmentManager(), "PinUnlockDialog");
            }
        }
    }

    /**
     * Rebuilds AppHelper's current user from preferences when both auth_token and base_url are
     * stored, with defaults for absent numeric settings. For a goToFragment of
     * ConversationFragment it then logs a push-notification session event, selects the tab at
     * position 4, and adds a ConversationFragment for the extras id and coachId (0 when absent)
     * under the tag conversation, which onBackPressed looks up. Any exception is printed and
     * swallowed.
     */
    private void checkForConversationExtra(Intent intent, Boolean firstOpen) {
        try {
            String auth_token = preferences.getString("auth_token", "");
            String base_url = preferences.getString("base_url", "");
            if (!auth_token.isEmpty() && !base_url.isEmpty()) {
                AppHelper.setCurrentUser(new User(
                        preferences.getInt("client_id", 0),
                        preferences.getString("first_name", ""),
                        preferences.getString("last_name", ""),
                        preferences.getString("email", ""),
                        preferences.getString("auth_token", ""),
                        preferences.getString("sober_date", ""),
                        preferences.getString("birthdate", ""),
                        preferences.getString("program_start", ""),
                        preferences.getString("program_end", ""),
                        preferences.getInt("program_length", 90),
                        preferences.getInt("location_interval", 15),
                        preferences.getInt("location_time_gap", 60),
                        preferences.getInt("minimum_likelihood", 40),
                        preferences.getInt("minimum_movement", 30)
                ));
            }

            String fragmentName = intent.getStringExtra(EXTRA_GO_TO);
            if (fragmentName != null && fragmentName.equals("ConversationFragment")) {
                AnalyticsExtensionsKt.logAnalyticsEvent(this, "Session", new AnalyticsEvent.Builder().category("Session")
                        .action(firstOpen ? "Launched" : "Foregrounded")
                        .label("Push Notification")
                        .value(0)
                        .build());
                int conversationId = intent.getIntExtra("id", 0);
                int coachId = intent.getIntExtra("coachId", 0);
                // onBackPressed forwards to the conversation only while selectedTab is the inbox
                // id, so position 4 has to be the inbox tab for back to work here.
                bottomBar.selectTabAtPosition(4);
                // Adds on top of the frame's content with no back stack entry; plain commit throws
                // if the state is already saved, and the catch below swallows that.
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.selectedTabFrame, ConversationFragment.Companion.newInstance(conversationId, coachId), "conversation")
                        .commit();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the whole menu_group; before onCreateOptionsMenu has run there is no menu and
     * the call does nothing.
     */
    public void toggleMenu(Boolean showOptionsMenu) {
        if (this.menu != null) {
            this.menu.setGroupVisible(R.id.menu_group, showOptionsMenu);
        }
    }

    /**
     * Writes to the custom title view set up by setupActionBar. This is an overload taking String,
     * so calls with a CharSequence still reach Activity.setTitle instead.
     */
    public void setTitle(String title) {
        TextView tv = Objects.requireNonNull(getSupportActionBar())
                             .getCustomView()
                             .findViewById(R.id.title_text);
        tv.setText(title);
    }

    /**
     * Shows the app name when the app_name resource equals one fixed name, ignoring case, and the
     * stored tenant_name otherwise; setupActionBar calls it after onCreate has set preferences,
     * which the else branch reads.
     */
    public void setDefaultTitle() {
        if (getResources().getString(R.string.app_name).equalsIgnoreCase("The Addictions Coach")) {

            TextView tv = Objects.requireNonNull(getSupportActionBar())
                    .getCustomView()
                    .findViewById(R.id.title_text);
            tv.setText(getResources().getString(R.string.app_name));
        }else {

            TextView tv = Objects.requireNonNull(getSupportActionBar())
                    .getCustomView()
                    .findViewById(R.id.title_text);
            tv.setText(preferences.getString("tenant_name", ""));
        }
    }

    /**
     * Runs at setup and at the start of every tab switch, so each tab starts with these five views
     * hidden; every id must resolve in the current view hierarchy, or findViewById returns null
     * and this throws.
     */
    private void hideAuxillaryButtons() {
      findViewById(R.id.actionBarBtn).setVisibility(View.GONE);
      findViewById(R.id.composeMsgBtn).setVisibility(View.GONE);
      findViewById(R.id.selectRecordBtn).setVisibility(View.GONE);
      findViewById(R.id.abFabSos).setVisibility(View.GONE);
      findViewById(R.id.abFabServiceCoordinatorContainer).setVisibility(View.GONE);
    }

    /**
     * Stores the fetched support contacts off the UI thread and ends the chain; a
     * NullPointerException while storing is printed and ignored.
     */
    private class SaveSupportNetwork extends AsyncTask<String, Void, String> {

        List<SupportContact> contacts;

        @Override
        protected String doInBackground(String... arg0) {
        try {
            dbHandler.addSupportNetwork(this.contacts);
          } catch (NullPointerException e) {
            e.printStackTrace();
          }
            return null;
        }

        public List<SupportContact> getContacts() {
            return contacts;
        }

        public void setContacts(List<SupportContact> contacts) {
            this.contacts = contacts;
        }
    }

    /**
     * Stores server moods off the UI thread, rewritten into the local minute format; onPostExecute
     * always calls getSupportNetwork, even when no moods arrived.
     */
    private class SaveMoods extends AsyncTask<String, Void, String> {
        List<Mood> moods;

        @Override
        protected String doInBackground(String... arg0) {
            if (this.moods != null) {
                List<Mood> formattedMoods = new ArrayList<>();
                for (Mood mood : this.moods) {
                    try {
                        // 14:05:59.123 in the server format becomes 14:05; a mood whose date does
                        // not parse is left out of the stored list.
                        mood.setDate(moodFormat.format(serverFormat.parse(mood.getDate())));
                        formattedMoods.add(mood);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                dbHandler.addMoods(formattedMoods);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            getSupportNetwork();
        }

        public List<Mood> getMoods() {
            return moods;
        }

        public void setMoods(List<Mood> moods) {
            this.moods = moods;
        }
    }

    /**
     * Turns server visits into timeline points: sorts them by date, then emits an arrival point
     * and a departure point per visit, or a single point when both times come out the same. It
     * stores them, saves the last point as JSON under last_location, and then starts getMoods from
     * onPostExecute, whether or not anything was stored.
     */
    private class SaveLocations extends AsyncTask<String, Void, String> {
        List<Locations> locations;

        @SuppressLint("ApplySharedPref")
        @Override
        protected String doInBackground(String... arg0) {

            // H does not pad, so hour 9 renders as 9:05, not 09:05; this local formatter shadows
            // the field of the same name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);

            if (locations != null) {
                // Sorted by getDate in ascending order, so the last point belongs to the latest
                // visit; a date that does not parse makes the pair compare as equal.
                Collections.sort(locations, new Comparator<Locations>() {
                    @Override
                    public int compare(Locations o1, Locations o2) {
                        try {
                            return serverFormat.parse(o1.getDate())
                                    .compareTo(serverFormat.parse(o2.getDate()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });

                List<LocationModel> locationModels = new ArrayList<>();

                for (Locations loc : locations) {
                    try {
                        //Arrived Date Time String
                        String arrivedDateString = formatter.format(serverFormat.parse(loc.getArrived()));

                        //Departed Date Time String
                        String departedDateString = formatter.format(serverFormat.parse(loc.getDeparted()));

                        Log.e(MainActivity.class.getName(), "Arrival: " + arrivedDateString);
                        Log.e(MainActivity.class.getName(), "Departure: " + departedDateString);

                        LocationModel arrivedLocationModel = new LocationModel(
                                new Random().nextInt(),
                                loc.getId(),
                                loc.getClient_id(),
                                loc.getName(),
                                loc.getLatitude(),
                                loc.getLongitude(),
                                loc.getAddress(),
                                arrivedDateString,
                                loc.getTypes()
                        );

                        LocationModel departedLocationModel = new LocationModel(
                                new Random().nextInt(),
                                loc.getId(),
                                loc.getClient_id(),
                                loc.getName(),
                                loc.getLatitude(),
                                loc.getLongitude(),
                                loc.getAddress(),
                                departedDateString,
                                loc.getTypes()
                        );

                        // Arrival and departure both at 9:05 on the same day give one point; 9:05
                        // and 10:40 give two.
                        if (arrivedDateString.equals(departedDateString)) {
                            // shorthand for if it arrives and departs at the same time
                            locationModels.add(arrivedLocationModel);
                        } else {
                            locationModels.add(arrivedLocationModel);
                            locationModels.add(departedLocationModel);
                        }
                    } catch (ParseException e) {
                        // A visit with either time unparseable is skipped whole, and the remaining
                        // visits still load.
                        Log.d("Parsing Date", "Error" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                dbHandler.addLocations(locationModels);

                // Written at once with commit while still on the background thread; the last
                // element is the departure point, or the single point, of the latest visit.
                if(!locationModels.isEmpty()){
                    // save the last location in sharedpreference
                    ExtensionsKt.getSharedPreferences(MainActivity.this).edit().putString("last_location",new Gson().toJson(locationModels.get(locationModels.size()-1))).commit();

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Continues the chain even when locations was null after an error response or a
            // failure.
            getMoods();
        }

        public List<Locations> getLocations() {
            return locations;
        }

        public void setLocations(List<Locations> locations) {
            this.locations = locations;
        }
    }

    /**
     * Reload after the stored fetchLocations flag: like SaveLocations, but keeps only visits whose
     * departure falls on killedAt's day. It neither updates last_location nor starts a further
     * fetch.
     */
    private class SaveNewLocations extends AsyncTask<String, Void, String> {
        List<Locations> locations;

        @Override
        protected String doInBackground(String... arg0) {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);

            if (locations != null) {
                Collections.sort(locations, new Comparator<Locations>() {
                    @Override
                    public int compare(Locations o1, Locations o2) {
                        try {
                            return serverFormat.parse(o1.getDate())
                                    .compareTo(serverFormat.parse(o2.getDate()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return 0;
                        }
                    }
                });

                List<LocationModel> locationModels = new ArrayList<>();

                for (Locations loc : locations) {
                    try {

                        //Arrived Date Time String
                        String arrivedDateString = formatter.format(serverFormat.parse(loc.getArrived()));

                        //Departed Date Time String
                        String departedDateString = formatter.format(serverFormat.parse(loc.getDeparted()));

                        String killedAt = preferences.getString("killedAt", "");
                        // Compares only the text before the first whitespace of each value, so a
                        // departure at 23:10 matches any killedAt whose first token is the same
                        // date.
                        String departedDate = departedDateString.split("\\s+")[0];
                        String killedDate = killedAt.split("\\s+")[0];

                        if (departedDate.equals(killedDate)) {

                            LocationModel arrivedLocationModel = new LocationModel(
                                    new Random().nextInt(),
                                    loc.getId(),
                                    loc.getClient_id(),
                                    loc.getName(),
                                    loc.getLatitude(),
                                    loc.getLongitude(),
                                    loc.getAddress(),
                                    arrivedDateString,
                                    loc.getTypes()
                            );

                            LocationModel departedLocationModel = new LocationModel(
                                    new Random().nextInt(),
                                    loc.getId(),
                                    loc.getClient_id(),
                                    loc.getName(),
                                    loc.getLatitude(),
                                    loc.getLongitude(),
                                    loc.getAddress(),
                                    departedDateString,
                                    loc.getTypes()
                            );

                            if (arrivedDateString.equals(departedDateString)) {

                                // shorthand for if it arrives and departs at the same time
                                locationModels.add(arrivedLocationModel);
                            } else {
                                locationModels.add(arrivedLocationModel);
                                locationModels.add(departedLocationModel);
                            }
                        }
                    } catch (ParseException e) {
                        Log.d("Parsing Date", "Error" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                dbHandler.addLocations(locationModels);
            }

            return null;
        }

        public List<Locations> getLocations() {
            return locations;
        }

        public void setLocations(List<Locations> locations) {
            this.locations = locations;
        }
    }
}
