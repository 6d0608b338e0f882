/*
 * Fills a caller-supplied AlertDialog.Builder with an alert icon, title, message and OK button for
 * one of four storage failures. The three builders that read plural resources go through the
 * context stored by init, so init must run before them. The unavailable-card builder passes
 * resource ids straight to the builder and does not need it.
 */
package com.motorola.messaging.util;

import android.app.AlertDialog;
import android.content.Context;

import com.motorola.messaging.R;

public class DialogBuilder {
    /**
     * Application context rather than the passed one, so a static field holds no activity.
     */
    private static Context mContext;
    
    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void buildNotEnoughMemoryDialog(AlertDialog.Builder builder) {
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.message_not_sent);
        // Quantity 1 selects the singular form of the plural resource.
        builder.setMessage(mContext.getResources().getQuantityText(R.plurals.not_enough_memory, 1));
        // No listener is attached, so OK only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
    }

    public static void buildUnavailableSdCardDialog(AlertDialog.Builder builder) {
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.sdcard_unavailable_title);
        builder.setMessage(R.string.sdcard_unavailable_message);
        builder.setPositiveButton(android.R.string.ok, null);
    }

    public static void buildMissingSdCardDialog(AlertDialog.Builder builder) {
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.no_sd_card);
        builder.setMessage(mContext.getResources().getQuantityText(R.plurals.no_sdcard_message, 1));
        builder.setPositiveButton(android.R.string.ok, null);
    }

    public static void buildGenericSdCardDialog(AlertDialog.Builder builder) {
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.medium_failure);
        builder.setMessage(mContext.getResources().getQuantityText(R.plurals.generic_smemory_message, 1));
        builder.setPositiveButton(android.R.string.ok, null);
    }
}
