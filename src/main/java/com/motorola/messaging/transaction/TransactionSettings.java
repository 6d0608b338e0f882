/*
 * Works out the MMS connection settings (MMSC URL, proxy address and proxy port) for a
 * transaction. They come either straight from constructor arguments or from scanning the carriers
 * provider's "current" rows. `retrieveApn` resets the fields, maps `DEFAULT` to `SINGLE` using the
 * configured default APN name, then offers rows to `isValidApn` until one has a non-empty MMSC.
 * That row fills the fields. When secondary MMSC support is on and a message URI was given,
 * `isPrimaryMmscValid` uses the message's pending retry count to pick the primary or secondary
 * MMSC column. Callers should check `isValid` before using the getters.
 */
package com.motorola.messaging.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;

public class TransactionSettings
{
    /**
     * `ANY` takes the first row with an MMSC. `SINGLE` only takes rows whose apn column equals
     * `mApn`, or any row when `mApn` is null. `DEFAULT` becomes `SINGLE` with the configured
     * default name.
     */
    public enum RetrieveType
    {
        ANY,
        SINGLE,
        DEFAULT
    }

    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = TransactionSettings.DEBUG
            && Logger.MSG_DEVELOPMENT;

    protected static final boolean DUMP_APN = Logger.MSG_DEVELOPMENT;

    private boolean mValid = false;
    private String mApn;
    private String mServiceCenter;
    private String mProxyAddress;
    /**
     * -1 means no port was parsed, either because no proxy is set or because the port text was not
     * a number.
     */
    private int mProxyPort = -1;
    /**
     * Set only by the four-argument constructor; a non-null value lets `isValidApn` choose between
     * the primary and secondary MMSC.
     */
    private String mMsgUri = null;

    /**
     * The numeric indexes passed to `cursor.getString` throughout the class depend on this column
     * order.
     */
    private static final String[] APN_PROJECTION = new String[] {
        "type",          // 0
        "mmsc",          // 1
        "mmsproxy",      // 2
        "mmsport",       // 3
        "apn",           // 4
        "mmsc2",         // 5
        "mcc",           // 6
        "mnc",           // 7
        "protocol",      // 8
        "bearer",        // 9
        "class"          // 10
    };

    public TransactionSettings(Context context, RetrieveType type, String apnName)
    {
        retrieveApn(context, type, apnName);
    }

    /**
     * `mMsgUri` is assigned before the lookup because `isValidApn` reads it while scanning rows.
     */
    public TransactionSettings(Context context, RetrieveType type, String apnName, String msgUri)
    {
        mMsgUri = msgUri;
        retrieveApn(context, type, apnName);
    }

    /**
     * Marks the settings valid without any database lookup; `mApn` stays null.
     */
    public TransactionSettings(String mmsc, String proxyAddr, int proxyPort)
    {
        if (LOCAL_LOG) {
            TransactionSettings.LOG("TransactionSettings, MMSC=" + mmsc);
        }
        mValid = true;
        mApn = null;
        mServiceCenter = mmsc;
        mProxyAddress = proxyAddr;
        mProxyPort = proxyPort;
    }

    @Override
    public String toString()
    {
        return "(Apn=" + mApn
                + ", Valid=" + mValid
                + ", Service Center=" + mServiceCenter
                + ", Proxy Address=" + mProxyAddress
                + ", Proxy Port=" + mProxyPort
                + ")";
    }

    private void retrieveApn(Context context, RetrieveType type, String apnName)
    {
        if (LOCAL_LOG) {
            TransactionSettings.LOG("retrieveApn START, apn="
                    + apnName + ", retrieveType=" + type + ", old settings=" + this);
        }

        // Starts from an invalid state, so on any early return the getters yield an empty MMSC and
        // proxy and port -1.
        mValid = false;
        mServiceCenter = "";
        mProxyAddress = "";
        mProxyPort = -1;
        mApn = apnName;

        if (type == RetrieveType.DEFAULT) {
            String defaultApnName = MessageSettings.getMmsDefaultApnName();
            // With no configured default name, the lookup is abandoned and the settings stay
            // invalid.
            if (defaultApnName.isEmpty()) {
                TransactionSettings.warn("MMS-STATUS - Retrieve APN settings failed, no APN name");
                return;
            }
            mApn = defaultApnName;
            // For example, a configured default name "x" makes only rows whose apn column is "x"
            // acceptable, as in `SINGLE`.
            type = RetrieveType.SINGLE;
        }

        int index = 0;
        Uri apnUri = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current");
        Cursor cursor = SqliteManager.query(
                context, context.getContentResolver(), apnUri, APN_PROJECTION, null, null, null);
        try {
            if ((cursor == null) || (cursor.getCount() == 0)) {
                TransactionSettings.warn("No APNs found in Database");
                return;
            }
            TransactionSettings.LOG("retrieveApn, num APNs found=" + cursor.getCount());
            // The loop visits every row so that all of them can be dumped, but `isValidApn` stops
            // being called once a row has been accepted.
            while (cursor.moveToNext()) {
                // Row numbers are 1-based and are used only in the dump log.
                index++;
                if (TransactionSettings.DUMP_APN) {
                    TransactionSettings.LOG("entry=" + index
                            + ", name=" + cursor.getString(4)
                            + ", mcc=" + cursor.getString(6)
                            + ", mnc=" + cursor.getString(7)
                            + ", mmsc=" + cursor.getString(1)
                            + ", mmsc2=" + cursor.getString(5)
                            + ", mmsproxy=" + cursor.getString(2)
                            + ", mmsport=" + cursor.getString(3)
                            + ", type=" + cursor.getString(0)
                            + ", class=" + cursor.getString(10)
                            + ", bearer=" + cursor.getString(9)
                            + ", protocol=" + cursor.getString(8));
                }
                if (!mValid) {
                    mValid = isValidApn(context, cursor, index, type, apnName);
                }
            }
        }
        finally {
            SqliteManager.closeCursor(cursor);
        }

        if (!mValid) {
            TransactionSettings.warn("MMS-STATUS - Invalid APN setting, apn=" + mApn);
            return;
        }
        if (LOCAL_LOG) {
            TransactionSettings.LOG("MMS-STATUS - APN found, apn=" + this);
        }
    }

    private boolean isValidApn(
            Context context, Cursor cursor, int index, RetrieveType type, String apnName)
    {
        boolean isValidApn = false;

        switch (type) {
            case SINGLE:
                // A matching name, or a null `mApn`, falls through into the default branch, which
                // checks the MMSC the same way as `ANY`.
                if ((mApn != null) && !mApn.equals(cursor.getString(4))) {
                    break;
                }
            default:
                // The primary MMSC is column 1 and the secondary is column 5; which one is used
                // depends on the message's retry progress.
                if (MessageSettings.getMmsSecondaryMmscEnabled() && mMsgUri != null) {
                    boolean isPrimary = isPrimaryMmscValid(context, mMsgUri);
                    if (isPrimary) {
                        mServiceCenter = cursor.getString(1);
                    } else {
                        mServiceCenter = cursor.getString(5);
                    }
                    if (LOCAL_LOG) {
                        TransactionSettings.debug("uri: " + mMsgUri);
                        TransactionSettings.debug("MMSC: " + mServiceCenter);
                    }
                } else {
                    mServiceCenter = cursor.getString(1);
                }

                // A row with an empty MMSC is rejected and scanning goes on to the next row.
                if (!TextUtils.isEmpty(mServiceCenter)) {
                    mServiceCenter = NetworkManager.trimV4AddrZeros(mServiceCenter.trim());
                    // The APN type is only warned about; it never rejects a row.
                    if (!NetworkManager.isValidAPNType(cursor.getString(0))) {
                        TransactionSettings.warn(
                                "invalid APN check type will be ignored, MMSC is checked instead");
                    }
                    mProxyAddress = cursor.getString(2);
                    if (mProxyAddress != null) {
                        mProxyAddress = NetworkManager.trimV4AddrZeros(mProxyAddress.trim());
                    }
                    // The port is parsed only when the proxy is not blank. A malformed port keeps
                    // -1, but the row still counts as valid.
                    if (isProxySet()) {
                        String portString = cursor.getString(3);
                        try {
                            mProxyPort = Integer.parseInt(portString);
                        }
                        catch (NumberFormatException ex) {
                            TransactionSettings.warn("Bad port number format: " + portString, ex);
                        }
                    }
                    // Replaces the requested name with the row's actual name, so an `ANY` lookup
                    // ends up reporting the APN it matched.
                    mApn = cursor.getString(4);
                    isValidApn = true;
                }
                break;
        }
        return isValidApn;
    }

    public boolean isValid()
    {
        return mValid;
    }

    public String getMmscUrl()
    {
        return mServiceCenter;
    }

    public String getProxyAddress()
    {
        return mProxyAddress;
    }

    public int getProxyPort()
    {
        return mProxyPort;
    }

    /**
     * A proxy made only of whitespace counts as unset.
     */
    public boolean isProxySet()
    {
        return (mProxyAddress != null) && (mProxyAddress.trim().length() != 0);
    }

    private boolean isPrimaryMmscValid(Context context, String uri) {
        if (LOCAL_LOG) {
            LOG("isPrimaryMmscValid");
        }

        Uri uriTx = Uri.parse(uri);
        // The last path segment of the message URI is taken as the message id used to find its
        // pending entry.
        long tid = ContentUris.parseId(uriTx);

        // Get retry index from pending_message table
        Uri.Builder uriBuilder = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("protocol", "mms");
        uriBuilder.appendQueryParameter("message", String.valueOf(tid));
        Uri uriPending = uriBuilder.build();

        // `retryIndex` stays 0 unless exactly one pending row exists; if it does, the value is
        // that row's `retry_index` plus 1.
        int retryIndex = 0;
        Cursor cursor = SqliteManager.query(
                context, context.getContentResolver(), uriPending, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1) {
                    if (cursor.moveToFirst()) {
                        retryIndex = cursor.getInt(cursor.getColumnIndexOrThrow(
                                "retry_index")) + 1;
                    }
                }
            }
            finally{
                SqliteManager.closeCursor(cursor);
            }
        }
        DefaultRetryScheme retryScheme = new DefaultRetryScheme(context, -1, -1);
        boolean isPrimaryMmsc;
        if (LOCAL_LOG) {
            debug("Retry index: " + retryIndex + "; Retry limit for each Mmsc server: "
                    + retryScheme.getRetryLimit());
        }
        // With a retry limit of 3, `retry_index` 1 gives 2 and selects the primary MMSC, while
        // `retry_index` 2 gives 3 and switches to the secondary.
        if (retryIndex < retryScheme.getRetryLimit()) {
            if (LOCAL_LOG) {
                debug("Select Primary Mmsc server");
            }
            isPrimaryMmsc = true;
        } else {
            if (LOCAL_LOG) {
                debug("Select Secondary Mmsc server");
            }
            isPrimaryMmsc = false;
        }
        return isPrimaryMmsc;
    }
    
    /**
     * Logging helpers that all log under the fixed tag "TransactionSettings".
     */
    private static void LOG(final String msg)
    {
        Logger.verbose("TransactionSettings", msg);
    }

    private static void debug(final String msg)
    {
        Logger.debug("TransactionSettings", msg);
    }

    private static void warn(final String msg)
    {
        Logger.warn("TransactionSettings", msg);
    }

    private static void warn(final String msg, final Throwable t)
    {
        Logger.warn("TransactionSettings", msg, t);
    }
}
