/*
 * On each start command, fires one asynchronous request per entry of the subclass's queue, using
 * the tenant API and the token saved under auth_token. Each callback removes its own entry from
 * that same list on a successful response. Error codes and failures are only logged, so those
 * entries wait for a later start. Nothing is sent while tenantApi is null.
 */
package com.solvitra.truemobilehealth.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solvitra.truemobilehealth.ApiEndpoints;
import com.solvitra.truemobilehealth.MainApplication;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends each progress entry of an offline queue to the tenant API and drops it from the queue once
 * the server took it; a failed one stays queued for the next reconnect.
 */
abstract class ProgressQueueService extends Service {

    abstract List<Progress> queue();

    abstract Call<?> send(ApiEndpoints api, String token, Progress progress);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final List<Progress> queue = queue();
        if (MainApplication.tenantApi != null) {
            String token = getSharedPreferences("preferences", MODE_PRIVATE).getString("auth_token", "");
            // Loops over a copy, so callbacks that remove entries from the live list cannot
            // disturb the iteration.
            for (Progress progress : new ArrayList<>(queue)) {
                enqueue(send(MainApplication.tenantApi, token, progress), queue, progress);
            }
        }
        // START_NOT_STICKY means the system does not restart the service if the process is killed.
        // Unsent entries stay queued until the next explicit start.
        return START_NOT_STICKY;
    }

    private <T> void enqueue(Call<T> call, final List<Progress> queue, final Progress progress) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    queue.remove(progress);
                } else {
                    Log.e(getClass().getName(), "Progress not sent: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.e(getClass().getName(), "Progress not sent: " + t.getMessage());
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
