package com.motorola.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

/**
 * The download state of received MMS notifications, kept in the notification row's "st" column,
 * and the user's auto-retrieve choice.
 * States: 128 not started or deferred, 129 downloading, 130 transient failure, 135 permanent
 * failure.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    public static final int STATE_UNSTARTED = 128;
    public static final int STATE_DOWNLOADING = 129;
    public static final int STATE_TRANSIENT_FAILURE = 130;
    public static final int STATE_PERMANENT_FAILURE = 135;

    private static final String[] STATE_PROJECTION = new String[] { "st" };

    public enum Result {
        SUCCESS,
        EXPIRED,
        FAILURE
    }

    private static Context sContext;

    private final Context mContext;

    /**
     * Keeps the application context for managers created before TransactionManager has one.
     */
    public static void init(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "init");
        }
        sContext = context.getApplicationContext();
    }

    public DownloadManager(Context context) {
        mContext = context != null ? context : sContext;
    }

    /**
     * Whether new messages are downloaded on arrival: the auto-retrieve preference and, while
     * roaming, also the retrieve-during-roaming preference.
     */
    public boolean isAuto() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean auto = prefs.getBoolean("pref_key_mms_auto_retrieval",
                MessageSettings.autoRetrievalDefaultPref());
        if (auto && NetworkManager.isRoaming()) {
            auto = prefs.getBoolean("pref_key_mms_retrieval_during_roaming",
                    MessageSettings.autoRetrievalRoamingDefaultPref());
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isAuto=" + auto);
        }
        return auto;
    }

    /**
     * Writes the download state of a notification. Starting a download (129) needs a notification
     * that has not expired; an expired one is marked as permanently failed instead.
     *
     * @return SUCCESS when written, EXPIRED for an expired notification, FAILURE when the
     *         notification could not be loaded or written
     */
    public Result markState(Uri notifUri, int state) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "markState, uri=" + notifUri + ", state=" + state);
        }
        if (state == STATE_DOWNLOADING) {
            NotificationInd nInd;
            try {
                nInd = (NotificationInd) PduPersister.getPduPersister(mContext).load(notifUri);
            } catch (MmsException e) {
                Logger.warn(TAG, "markState, can't load " + notifUri, e);
                return Result.FAILURE;
            } catch (ClassCastException e) {
                Logger.warn(TAG, "markState, not a notification: " + notifUri, e);
                return Result.FAILURE;
            }
            // Expiry is in seconds.
            if (getExpiry(nInd) < System.currentTimeMillis() / 1000L) {
                Logger.warn(TAG, "MMS-STATUS - notification expired, uri=" + notifUri);
                writeState(notifUri, STATE_PERMANENT_FAILURE);
                return Result.EXPIRED;
            }
        }
        return writeState(notifUri, state) ? Result.SUCCESS : Result.FAILURE;
    }

    /**
     * The download state of a notification; 128 when none is stored.
     */
    public int getState(Uri notifUri) {
        int state = STATE_UNSTARTED;
        Cursor c = SqliteManager.query(mContext, mContext.getContentResolver(), notifUri,
                STATE_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    state = c.getInt(0);
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        return state;
    }

    /**
     * The absolute expiry of a notification, in seconds.
     */
    protected long getExpiry(NotificationInd nInd) {
        return nInd.getExpiry();
    }

    private boolean writeState(Uri notifUri, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        int count = SqliteManager.update(mContext, mContext.getContentResolver(), notifUri,
                values, null, null);
        return count > 0;
    }
}
