/*
 * Reports whether the GPS location provider is switched on and whether an active network is
 * connected. The main screen and the data service use both answers to decide whether data is
 * collected.
 */
package net.teltelin.bossautostatistics.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemManager {
    public static Boolean isGPSEnabled(Context context){
        LocationManager Service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return Service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static Boolean isNetEnabled(Context context){
        ConnectivityManager Service = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo Info = Service.getActiveNetworkInfo();
        return (Info != null && Info.isConnected());
    }
}
