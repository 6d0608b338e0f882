/*
 * Holds the shared steps for an incoming MMS download, built around the fields mUri, mId and
 * mContentLocation. One of the loadDownloadData overloads runs first: it fills mUri with the
 * notification row's URI and copies the transaction id and content location from the
 * NotificationInd. setDownloadState, treatMTException and treatNetworkRetrieveStatus record
 * progress, errors and the server's status on that row. persistMTMMS stores the retrieved message
 * in the inbox, copies the lock flag and then deletes the notification row at mUri, so it needs
 * mUri to be loaded first.
 */
package com.motorola.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.contact.RecipientIdCache;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.dom.smil.SmilHelper;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.provider.MessageProjection;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

import java.util.Set;

/**
 * Mobile Terminated message transactions.
 */

public abstract class MTTransaction extends Transaction {
    private static final String TAG = "MTTransaction";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = (DEBUG ? Logger.MSG_DEVELOPMENT : false);

    /**
     * A single-column projection. persistLockAttribute reads column 0 of it as an int and treats
     * the value 1 as locked.
     */
    private static final String[] LOCKED_PROJECTION = new String[] {
            MessageProjection.PROJECTION[4]
    };

    public MTTransaction(Context context, int serviceId, TransactionSettings settings) {
        super(context, serviceId, settings);
    }

    public MTTransaction(Transaction transaction) {
        super(transaction);
    }

    /**
     * Maps the DownloadManager result to a failure. EXPIRED reports MMS_EXPIRED, and any other
     * non-SUCCESS result reports INTERNAL. The failure is notified before the exception is thrown,
     * so listeners learn the reason even if the caller swallows the MmsException.
     */
    protected void setDownloadState(Uri msgUri, int state) throws MmsException {
        DownloadManager.Result result = mDownloadManager.markState(msgUri, state);
        if (result == DownloadManager.Result.EXPIRED) {
            notifyFailure(Failure.MMS_EXPIRED);
            throw new MmsException("MMS-STATUS - Can not start download (MMS expired)");
        } else if (result != DownloadManager.Result.SUCCESS) {
            notifyFailure(Failure.INTERNAL);
            throw new MmsException("MMS-STATUS - invalid download state");
        }
    }

    /**
     * The test is an exact match on toString(), so it catches only an
     * org.apache.http.HttpException whose message is exactly "404". That case writes 404 into
     * retr_st of the notification row at mUri. Every other exception goes to the generic
     * treatException.
     */
    protected void treatMTException(Throwable exc) {
        String errorStr = exc.toString();
        if (errorStr.equals("org.apache.http.HttpException: 404")) {
            notifyFailure(Failure.NETWORK, errorStr);
            ContentValues values = new ContentValues(1);
            Logger.error(TAG, "MMS-STATUS - MMSC error: message not found (expired)");
            values.put("retr_st", 404);
            SqliteManager.update(mContext, mContext.getContentResolver(),
                    mUri, values, null, null);
        } else {
            treatException(exc);
        }
    }

    /**
     * Returns true only when the status is 128. Any other status is written to both retr_st and
     * resp_st of the notification row and logged in hex; for example, status 224 is logged as
     * "0xe0".
     */
    protected boolean treatNetworkRetrieveStatus(RetrieveConf retrieveConf) {
        if (LOCAL_LOG) {
            SmilHelper.showPdu("MT MMS processed by framework", retrieveConf);
        }

        // Check the retrieve task status
        boolean ok = true;
        ContentValues values = new ContentValues(1);
        int status = getRetrieveStatus(retrieveConf);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "treatNetworkRetrieveStatus, status=" + status);
        }

        // 128: retrieve status OK
        if (status != 128) {
            notifyFailure(Failure.NETWORK);
            values.put("retr_st", status);
            values.put("resp_st", status);

            SqliteManager.update(mContext, mContext.getContentResolver(),
                    mUri, values, null, null);
            Logger.error(TAG, "MMS-STATUS - MMSC error, retrieve status=0x" + Integer.toHexString(status));

            ok = false;
        }

        return ok;
    }

    /**
     * Runs in this order: validate the content, persist to the inbox, notify or update the
     * address, log, copy the lock, then delete. The lock copy and the group broadcast read the
     * notification row at mUri, so both must run before the delete. If the validation or the
     * persist throws, the notification row is left in place.
     */
    protected Uri persistMTMMS(RetrieveConf retrieveConf) throws MmsException {
        // Validate the MMS contents
        SmilHelper.validateMTMms(retrieveConf);

        Set<String> recipients = ConversationManager.getRecipients(retrieveConf, true, false);
        if (retrieveConf.getFrom() == null) {
            // Sender name unknown
            if (LOCAL_LOG) Logger
                .debug(TAG, "MMS-STATUS - From field is null");
            // An empty sender replaces a null one so that retrieveConf.getFrom().getString()
            // further down cannot hit a null From.
            retrieveConf.setFrom(new EncodedStringValue(""));
        }

        PduPersister persister = PduPersister.getPduPersister(mContext);
        Uri uri = persister.persist(retrieveConf, Telephony.Mms.Inbox.CONTENT_URI, recipients);

        // More than one recipient means a group message, and the UI is told the thread changed.
        // Otherwise, when the setting allows it, the sender's address may be upgraded.
        if ((recipients != null) && (recipients.size() > 1)) {
            notifyGroupMessageMoved(mUri);
        }
        // Update WAP push address if necessary (forceCanonicalAddressUpdate)
        else if (MessageSettings.forceCanonicalAddressUpdate()) {
            updateAddressIfNecessary(retrieveConf.getFrom().getString());
        }

        // Checkin
        CheckinLogger chkLog = new CheckinLogger(4, "MMS_RECEIVED");
        chkLog.addField("numParts", retrieveConf.getBody().getPartsNum());
        chkLog.log();

        // Update lock field on new mms database entry to match lock field on wap push database
        // entry.
        persistLockAttribute(mUri, uri);

        // Delete the wapPush message
        SqliteManager.delete(mContext, mContext.getContentResolver(),
                mUri, null, null);

        return uri;
    }

    /**
     * Only locking is carried over: a value of 1 on the old row is written to the new row, and any
     * other value leaves the new row as stored. Errors are logged and not rethrown, so
     * persistMTMMS still goes on to delete the old row. The cursor is closed in every path.
     */
    private void persistLockAttribute(Uri wapPushMsgUri, Uri mmsMsgUri) {
        // make sure to update lock attribute.
        Cursor cursor = SqliteManager.query(mContext, mContext.getContentResolver(),
                wapPushMsgUri, LOCKED_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int lockedField = cursor.getInt(0);
                    // Locking message should not need unlocking.
                    if (lockedField == 1) {
                        SmsMessageSender.updateLockField(mmsMsgUri, lockedField, mContext);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG,
                        "Failed on trying to update locked field "
                                + "from wap push to new mms database " + "entry");
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
    }

    /**
     * Builds a one-contact list for the sender and looks up its conversation. The stored address
     * is replaced only when the conversation has exactly 2 messages and the new address differs
     * from the old one but ends with it. For example, old "12345" and new "+4412345" gives a
     * replacement, while old "12345" and new "54321" leaves the stored address unchanged.
     */
    private void updateAddressIfNecessary(String address) {
        Contact contact = Contact.getCached(address, false);
        if (contact == null) {
            // Force to full address, so we can check if is different from
            // existing one
            contact = Contact.createContact(address, false);
        }
        ContactList contacts = new ContactList();
        contacts.add(contact);
        Conversation conv = Conversation.get(mContext, contacts);
        if ((conv != null) && (conv.getMessageCount() == 2)) {
            String oldAddress = conv.getRecipients().getAddresses().get(0);
            if (!address.equals(oldAddress)) {
                if (address.endsWith(oldAddress)) {
                    contact.setAddress(address);
                    // Update database
                    RecipientIdCache.updateNumbers(conv.getThreadId(), contacts);
                }
            }
        }
    }

    /**
     * Broadcasts the thread id of the row at uri so the compose screen can react. Nothing is sent
     * when the thread id is 0 or negative.
     */
    private void notifyGroupMessageMoved(Uri uri) {
        long threadId = ConversationManager.getThreadId(2, uri);
        if (threadId > 0) {

            Intent intent = new Intent("com.motorola.blur.conversations.ui.ComposeMessageActivity.THREAD_CHANGED");
            intent.putExtra("thread_id", threadId);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Fills the fields from an already stored notification. If loading fails, INTERNAL is reported
     * and ind stays null, so loadLocationData leaves mId null and reports INTERNAL again. If the
     * stored PDU is not a NotificationInd, the cast throws a ClassCastException, which is not
     * caught here.
     */
    public void loadDownloadData(String msgUri) {
        NotificationInd ind;

        // Initialize local members
        mId = null;
        ind = null;

        // Download the message
        try {
            mUri = Uri.parse(msgUri);
            ind = (NotificationInd) PduPersister.getPduPersister(mContext).load(mUri);
        } catch (MmsException exc) {
            Logger.warn(TAG, "Failed to load NotificationInd from: "
                    + msgUri, exc);
            notifyFailure(Failure.INTERNAL);
        }

        loadLocationData(ind);
    }

    /**
     * Stores a freshly received notification in the inbox and keeps the new row's URI in mUri.
     * mUri is assigned only when the persist succeeds.
     */
    public void loadDownloadData(NotificationInd ind) {
        mId = null;

        try {
            if (ind.getFrom() == null) {
                // Sender name unknown
                if (LOCAL_LOG) Logger
                    .debug(TAG, "MMS-STATUS - From field is null");
                ind.setFrom(new EncodedStringValue(""));
            }
            mUri = PduPersister.getPduPersister(mContext)
                    .persist(ind, Telephony.Mms.Inbox.CONTENT_URI);
        } catch (MmsException exc) {
            Logger.warn(TAG,
                    "Failed to save NotificationInd in constructor.", exc);
            notifyFailure(Failure.INTERNAL);
        }

        loadLocationData(ind);
    }

    /**
     * new String(byte[]) decodes with the platform default charset. INTERNAL is reported when any
     * of the URI, the id or the content location is still null.
     */
    private void loadLocationData(NotificationInd ind) {
        if (ind != null) {
            mId = new String(ind.getTransactionId());
        }
        if (ind != null) {
            mContentLocation = new String(ind.getContentLocation());
        }

        // Report a failure if we couldn't get the message URI, the ID or the content location
        if ((mId == null) || (mContentLocation == null) || (mUri == null)) {
            notifyFailure(Failure.INTERNAL);
        }
    }
}
