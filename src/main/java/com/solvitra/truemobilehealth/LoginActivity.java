/*
 * Handles signing in. onCreate first checks "preferences" for a stored session and, if there is
 * none, shows the form. signIn checks the fields and posts them to the main API asynchronously. On
 * success, signedIn builds a User from the response with defaults for missing fields, writes it
 * and the tenant details to "preferences", and sets AppHelper's user and MainApplication's tenant
 * API. It then starts SyncService, logs the sign-in and opens MainActivity. The string and integer
 * helpers read one JSON field each and tolerate a missing or null value.
 */
package com.solvitra.truemobilehealth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.services.SyncService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: signs the user in on the main API, stores the user and the tenant in
 * "preferences" and opens MainActivity. A stored session goes straight to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A session needs both a token and a base URL; if either is empty, the sign-in form is
        // shown.
        if (!preferences.getString("auth_token", "").isEmpty() && !preferences.getString("base_url", "").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // The early return skips setContentView, so no form views are created on this path.
            return;
        }

        setContentView(R.layout.activity_login);
        emailField = findViewById(R.id.login_email);
        passwordField = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        // A caller that passes showDialog=true gets the signed-out notice shown over the form.
        if (getIntent().getBooleanExtra("showDialog", false)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.msg_signed_out)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void signIn() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // Only emptiness is checked and nothing is trimmed, so a field of spaces passes.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.msg_fields_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // Retrofit on Android delivers enqueue callbacks on the main thread, which the Toasts and
        // the activity start depend on.
        MainApplication.api.login(email, password).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-2xx response and a transport failure in onFailure show the same message.
                if (response.isSuccessful()) {
                    signedIn(response.body());
                } else {
                    Toast.makeText(LoginActivity.this, R.string.msg_sign_in_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(LoginActivity.this, R.string.msg_sign_in_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void signedIn(JsonObject body) {
        // Missing or null fields fall back to "" for strings and to the given numbers for ints.
        // For example, a body without location_interval gives 15, and a body without
        // program_length gives 90.
        User user = new User(
                integer(body, "client_id", 0),
                string(body, "first_name"),
                string(body, "last_name"),
                string(body, "email"),
                string(body, "auth_token"),
                string(body, "sober_date"),
                string(body, "birthdate"),
                string(body, "program_start"),
                string(body, "program_end"),
                integer(body, "program_length", 90),
                integer(body, "location_interval", 15),
                integer(body, "location_time_gap", 60),
                integer(body, "minimum_likelihood", 40),
                integer(body, "minimum_movement", 30));
        // base_url is read separately because User has no field for it.
        String baseUrl = string(body, "base_url");

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next onCreate finds the token and base_url.
        preferences.edit()
                .putInt("client_id", user.getClient_id())
                .putString("first_name", user.getFirst_name())
                .putString("last_name", user.getLast_name())
                .putString("email", user.getEmail())
                .putString("auth_token", user.getAuth_token())
                .putString("sober_date", user.getSober_date())
                .putString("birthdate", user.getBirthdate())
                .putString("program_start", user.getProgram_start())
                .putString("program_end", user.getProgram_end())
                .putInt("program_length", user.getProgram_length())
                .putInt("location_interval", user.getLocation_interval())
                .putInt("location_time_gap", user.getLocation_time_gap())
                .putInt("minimum_likelihood", user.getMinimum_likelihood())
                .putInt("minimum_movement", user.getMinimum_movement())
                .putString("base_url", baseUrl)
                .putString("tenant_name", string(body, "tenant_name"))
                .apply();

        // The user and the tenant API are set before SyncService starts and MainActivity opens, so
        // both find them in place.
        AppHelper.setCurrentUser(user);
        MainApplication.setTenantApi(new RetrofitClient(baseUrl).getApiEndpoints());
        // A sync round that found no session waits a minute; this one downloads the conversations now.
        SyncService.Companion.start(this);
        AnalyticsExtensionsKt.logSessionEvent(this, "Authentication", "Signed In");

        Intent intent = new Intent(this, MainActivity.class);
        // Only a fresh sign-in passes fetchLocations=true; a stored session opens MainActivity
        // without the extra.
        intent.putExtra("fetchLocations", true);
        startActivity(intent);
        // finish removes this screen, so Back from MainActivity does not return to the form.
        finish();
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        // A missing key or a JSON null gives empty text, and a primitive value is returned as its
        // text.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int integer(JsonObject body, String key, int fallback) {
        JsonElement value = body.get(key);
        // A non-numeric value such as "abc" makes getAsInt throw NumberFormatException, which
        // escapes from onResponse.
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }
}
