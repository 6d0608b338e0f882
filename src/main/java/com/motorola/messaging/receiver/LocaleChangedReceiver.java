package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessagingNotification;

/**
 * Receives LOCALE_CHANGED Intent action 
 */
public class LocaleChangedReceiver extends BroadcastReceiver {
    
    private final static boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // need to update all known MessageItem objects
        if (LOCAL_LOG) {
            Logger.debug("LocaleChangedReceiver", "LocaleChangedReceiver: " + "language changed!");
        }

        // The application context is passed, since the receiver's own context is only valid during
        // onReceive.
        MessageItem.onLocaleChanged(context.getApplicationContext());

        // This shows the influence of a language change 
        // on a currently visible notification already
        // Updating notifications for internal changes.     
        MessagingNotification.updateAllNotifications(context.getApplicationContext());

        // Only when encoding preferences are enabled does a locale change also touch the encoding;
        // otherwise only items and notifications are refreshed.
        boolean isUSFlipHome = MessageSettings.getEncodingPreferencesEnabled();
        
        //If encoding preferences are enabled and set to default, then we want to
        //set the encoding option appropriate for the new language. 
        if (isUSFlipHome) {
            // Only the value "default", in any case, is replaced; an encoding the user picked
            // explicitly is kept.
            if (MessageSettings.getLanguageEncodingMethod().equalsIgnoreCase(
                    "default")) {
                if (LOCAL_LOG) {
                    Logger.debug("LocaleChangedReceiver", "LocaleChangedReceiver: "
                            + "default");
                }

                Runnable initTask = new Runnable() {
                    public void run() {
                        // Options are reloaded before the default is looked up, so the lookup sees
                        // the options for the new language.
                        MessageSettings.loadEncodingOptions(false);

                        int encodingMethod = MessageSettings
                                .getDefaultEncodingMethodForLanguage();
                        MessageSettings.setEncodingMethod(encodingMethod);
                    }

                };
      // This runs off the receiver thread, so onReceive returns before the new encoding is set.
      TaskManager.getInstance().runBackgroundTask(initTask,
          "loading_encoding_options");
            }
        }
    }
}
