package com.solvitra.truemobilehealth.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.solvitra.truemobilehealth.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Tracks the device while location permission is held: requests updates from the enabled GPS and
 * network providers at the user's "location_interval" (seconds) and "minimum_movement" (metres),
 * and posts each fix to the tenant API. When the task is removed it stores "killedAt" and
 * "fetchLocations" so that MainActivity refetches that day's locations on its next start.
 */
public class GPSTracker extends Service implements LocationListener {
    private LocationManager locationManager;

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_STICKY;
        }
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        long minTime = preferences.getInt("location_interval", 15) * 1000L;
        float minDistance = preferences.getInt("minimum_movement", 30);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requesting again replaces the earlier requests rather than adding to them.
        locationManager.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (MainApplication.tenantApi == null) {
            return;
        }
        String token = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "");
        MainApplication.tenantApi.postLocationPoint(token, location.getLatitude(), location.getLongitude(),
                ISO8601Utils.format(new Date(location.getTime()))).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(getClass().getName(), "Location posted: " + response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(getClass().getName(), "Location not posted: " + t.getMessage());
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Same pattern as MainActivity's SaveLocations, whose day (text before the space) is compared.
        getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("killedAt", new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US).format(new Date()))
                .putBoolean("fetchLocations", true)
                .commit();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
