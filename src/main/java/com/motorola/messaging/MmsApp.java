package com.motorola.messaging;

import android.app.Application;
import android.content.Context;

import com.motorola.messaging.composer.SmileyParser;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactInfoCache;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.conversation.DraftCache;
import com.motorola.messaging.frameworkadapter.Reflection;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.RegionModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.provider.StorageMonitor;
import com.motorola.messaging.settings.CustomerManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.DownloadManager;
import com.motorola.messaging.transaction.MOSmsManager;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.transaction.RateController;
import com.motorola.messaging.transaction.RetryScheduler;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.util.DialogBuilder;
import com.motorola.messaging.util.MessagingNotification;

/**
 * Process-wide Application. Android runs its onCreate once per process, before any activity or
 * service of the app is created, so the static helpers below are set up before anything uses them.
 */
public class MmsApp extends Application {

    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG =
            DEBUG && (Logger.MSG_DEVELOPMENT);

    static {
        // Runs once, when the class is loaded, which is before onCreate.
        Reflection.initReflected();
    }

    /**
     * Null until onCreate runs. Kept static so getContext() can be used where no Context is at
     * hand.
     */
    private static Context mAppContext = null;
    private static final String TAG = "MmsApp";

    @Override
    public void onCreate() {
        super.onCreate();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onCreate - START");
        }
        // Assigned before the init calls below, so getContext() is already non-null while they
        // run.
        mAppContext = getApplicationContext();
        //Initialize the checkin logger
        CheckinLogger.init(this);
        // Load the default settings and preferences.
        initializeMessagingAppSettings(this);

        TransactionManager.init(this);
        // Initialize the utility classes for contact management and
        // contact info caching
        ContactUtils.init(this);
        Contact.init(this);
        ContactInfoCache.init(this);
        // Initialize the class which helps in saving and restoring the message draft.
        DraftCache.init(this);
        // Initialize the storage monitor
        StorageMonitor.init(this);
        RateController.init(this);
        // Load the Region specific settings
        RegionModel.initialize(this);
        // Cleanup DRM storage
        SmilModel.cleanupDRMStorage(this);
        // Initialize the smiley parser
        SmileyParser.init(this);
        // Initialize the network manager.
        NetworkManager.init(this);
        // Initialize the download manager.
        DownloadManager.init(this);
        //Initialize the MOSmsManager
        MOSmsManager.init(this);
        //Initialize the ConversationManager
        ConversationManager.init(this);
        //Initialize the RetryScheduler
        RetryScheduler.init(this);
        DialogBuilder.init(this);
        ContentRestrictionManager.init(this);
        MessagingNotification.init(this);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onCreate - END");
        }
        Logger.info(TAG, "MSG-STATUS - Text Messsaging app started, app version=" + MessageSettings.getAppVersion());
    }

    /**
     * Android does not call onTerminate on production devices, so this cleanup can't be relied on.
     * onCreate also cleans DRM storage at every start.
     */
    @Override
    public void onTerminate() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onTerminate - START");
        }

        // Cleanup DRM storage
        SmilModel.cleanupDRMStorage(this);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onTerminate - END");
        }
    }

    /**
     * Load the default settings and preferences.
     */
    public static synchronized void initializeMessagingAppSettings(Context context) {
        // Static and synchronized on the class, so concurrent callers never interleave.
        // CustomerManager is always initialized ahead of MessageSettings.
        CustomerManager.init(context);
        MessageSettings.init(context);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return mAppContext;
    }

}
