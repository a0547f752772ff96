/*
 * Classifies the active network as Wi-Fi, mobile or not connected, and reacts to connectivity
 * broadcasts by comparing that result with the last status kept in AppHelper. When the status has
 * changed and a network is up, it starts services to send the queued offline progress deletions
 * and additions. It also starts GPSTracker when the isLocationTracking string resource is "true".
 * The static helpers share one classification, so the status string, the connected check and
 * onReceive always agree.
 */
package com.solvitra.truemobilehealth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.R;
import com.solvitra.truemobilehealth.activities.AddProgressService;
import com.solvitra.truemobilehealth.activities.DeleteProgressService;
import com.solvitra.truemobilehealth.services.GPSTracker;

import java.text.SimpleDateFormat;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private DatabaseHandler dbHandler;

    /**
     * These are this class's own codes, not ConnectivityManager's network type constants.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

	private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set to true when a status change is seen; nothing in this class sets it back to false.
     */
    private boolean stateChanged = false;

    public static int getConnectivityStatus(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. A network of any type other than Wi-Fi or
        // mobile, such as Ethernet, also falls through to TYPE_NOT_CONNECTED.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        } 
        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        // This stays null only for a code outside the three constants, which getConnectivityStatus
        // never returns.
        String status = null;
        if (conn == TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    public static Boolean isNetworkConnected(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }

	@Override
	public void onReceive(final Context context, final Intent intent) {
		dbHandler = DatabaseHandler.getInstance(context);
        
        // Check if the network state has changed. If so, set the stateChanged flag
        int connectivityStatus = NetworkChangeReceiver.getConnectivityStatus(context);
        // When the stored status is 1000, it is replaced by the current one, so this first check
        // does not count as a change.
        if(AppHelper.getLastNetworkStatus() == 1000)
        	AppHelper.setLastNetworkStatus(connectivityStatus);
        if (connectivityStatus != AppHelper.getLastNetworkStatus()) {
            AppHelper.setLastNetworkStatus(connectivityStatus);
            stateChanged = true;
        }
       
        // If the network state has changed and we are connected to the Internet, then attempt to synch changes (if any) to the server
        if(stateChanged && (NetworkChangeReceiver.getConnectivityStatus(context) != TYPE_NOT_CONNECTED)) {
            Log.d("Network Status", NetworkChangeReceiver.getConnectivityStatusString(context));

            // Each service starts only when its AppHelper queue has entries, and the delete
            // service is started before the add service.
            if(AppHelper.getOfflineProgressDel().size() > 0) {
            	Intent service = new Intent(context, DeleteProgressService.class);
    			context.startService(service);
            }
            if(AppHelper.getOfflineProgressAdd().size() > 0) {
            	Intent service = new Intent(context, AddProgressService.class);
    			context.startService(service);
            }
            // The resource string must equal "true" exactly for tracking to start.
            if(context.getResources().getString(R.string.isLocationTracking).equals("true")) {
            	Intent service = new Intent(context, GPSTracker.class);
    			context.startService(service);
            }
        }
        
	}

}
