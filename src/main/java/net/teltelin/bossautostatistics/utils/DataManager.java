/*
 * Stores login state in the app's default shared preferences: the session token with the time it
 * was saved, the last login email, the latest counter string and a GPS flag. Each setter commits
 * at once, so a value written just before another screen starts is visible there.
 */
package net.teltelin.bossautostatistics.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;

public class DataManager {

    /* ----- Session ----- */
    public static void setSession(Context context, String sSession) {
        // The save time is written in the same edit as the token, and deleteSession removes both
        // together.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("session", sSession)
                .putLong("session_date", new Date().getTime())
                .commit();
    }

    public static String getSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("session", null);
    }

    public static void deleteSession(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("session")
                .remove("session_date")
                .commit();
    }

    public static Boolean checkSession(Context context) {
        // Any stored token counts as logged in; only a missing key means logged out.
        return getSession(context) != null;
    }
    /* ----- /Session ----- */

    /* ----- Email ----- */
    public static void setEmail(Context context, String sEmail) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("login_email", sEmail)
                .commit();
    }

    public static String getEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("login_email", null);
    }
    /* ----- /Email ----- */

    /* ----- Counter ----- */
    public static void setCounter(Context context, String sCount) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("counter", sCount)
                .commit();
    }

    public static String getCounter(Context context) {
        // Defaults to an empty string, unlike the email and session getters, which return null
        // when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("counter","");
    }
    /* ----- /Counter ----- */

    /* ----- GPS ----- */
    public static void setGpsActive(Context context, Boolean bAct) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("gps", bAct)
                .commit();
    }

    public static Boolean getGpsActive(Context context) {
        // Defaults to false until a value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gps", false);
    }
    /* ----- /GPS ----- */
}
