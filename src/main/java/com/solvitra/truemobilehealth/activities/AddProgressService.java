package com.solvitra.truemobilehealth.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.MainApplication;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the progress entries queued while offline to the tenant API. Each entry the server takes
 * leaves the add queue; a failed one stays queued for the next reconnect. The service stops once
 * every request has been answered.
 */
public class AddProgressService extends Service {
    // Entries with a request in flight, so a second start does not send them twice.
    private final List<Progress> sending = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final List<Progress> queue = AppHelper.getOfflineProgressAdd();
        if (MainApplication.tenantApi != null) {
            String token = getSharedPreferences("preferences", MODE_PRIVATE).getString("auth_token", "");
            for (final Progress progress : new ArrayList<>(queue)) {
                if (sending.contains(progress)) continue;
                sending.add(progress);
                MainApplication.tenantApi.addProgress(token, progress).enqueue(new Callback<Progress>() {
                    @Override
                    public void onResponse(Call<Progress> call, Response<Progress> response) {
                        if (response.isSuccessful()) {
                            queue.remove(progress);
                        } else {
                            Log.e(getClass().getName(), "Progress not added: " + response.code());
                        }
                        done(progress);
                    }

                    @Override
                    public void onFailure(Call<Progress> call, Throwable t) {
                        Log.e(getClass().getName(), "Progress not added: " + t.getMessage());
                        done(progress);
                    }
                });
            }
        }
        if (sending.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void done(Progress progress) {
        sending.remove(progress);
        if (sending.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
