/*
 * Takes a permission name from the broadcast's "permission" extra and, through MainApplication's
 * current activity, requests it together with USE_FULL_SCREEN_INTENT under request code 1000.
 */
package com.solvitra.truemobilehealth.receivers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvitra.truemobilehealth.ExtensionsKt;
import com.solvitra.truemobilehealth.MainApplication;

public class RequestPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing key yields the empty default, so no request is made.
        String permission = intent.getExtras().getString("permission","");

        if (!permission.isEmpty()){
            Activity activity = MainApplication.getActivity();
            // With no current activity, the broadcast is dropped silently.
            if (activity!=null){
                ExtensionsKt.requestPermission(activity, new String[]{permission, Manifest.permission.USE_FULL_SCREEN_INTENT}, 1000);
            }
        }



    }
}
