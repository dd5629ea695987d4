/*
 * Holds the API base address, read from the api.link system property with a built-in default, and
 * the action names that RequestManager appends to it. It also offers a connectivity check.
 */
package net.teltelin.bossautostatistics.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtils {

    /* ---------- API Link ---------- */

    public static final String ApiLink = System.getProperty("api.link", "https://service.example/mobileapp/");

    public static final String ApiLogin = "login";
    public static final String ApiLogout = "logout";
    public static final String ApiCheck = "check";
    public static final String ApiData = "data";

    public static Boolean checkConnection(Activity Act){
        ConnectivityManager Cm = (ConnectivityManager) Act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo Info = Cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return Info != null && Info.isConnected();
    }

}
