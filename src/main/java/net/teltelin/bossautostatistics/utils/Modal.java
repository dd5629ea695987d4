package net.teltelin.bossautostatistics.utils;

import android.app.AlertDialog;
import android.content.Context;

public class Modal {

    /**
     * Shows a dialog with the title and message, and a button that closes it.
     */
    public static void showMessage(Context context, String sTitle, String sMessage) {
        new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
