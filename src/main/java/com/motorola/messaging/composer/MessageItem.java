/*
 * Builds display models for SMS and MMS conversation rows read from a cursor, and caches them
 * between list bindings. getMessageItem reads the type from column 0 and the id from column 1. It
 * looks the item up in a static two-map LRU cache, where SMS items are keyed by id and MMS items
 * by the negated id. A cached item is refreshed through update and updateHighlight; a new subclass
 * item is built and passed to finishLoading. finishLoading runs doFinishLoading on the caller's
 * thread for SMS and as a background task for MMS, then clears the loading flag and notifies the
 * weakly held listener. Localized strings and the urgent-flag span are static, shared by every
 * item, and reloaded on a locale change after the cache is emptied.
 */
package com.motorola.messaging.composer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.DownloadManager;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cached model of a single SMS or MMS message shown in a conversation.
 */
public abstract class MessageItem {
    private static final String TAG = "MessageItem";

    /**
     * Gates every debug log in this class and both subclasses.
     */
    protected static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * These static strings are filled by initStaticFields, either by the first constructor run
     * (while mSenderSelfString is still null) or by onLocaleChanged, and shared by all items.
     */
    private static String mSenderSelfString;
    private static String mLoadingString;
    private static String mSizeString;
    private static String mDrmProtectedString;
    private static String mUnsupportedMmsString;
    /**
     * A single span instance is inserted into every urgent body, so getRawBody can remove it by
     * identity.
     */
    private static ImageSpan mUrgentSpan;

    /**
     * formatBody reads only the colours of these two spans and creates fresh spans for each match,
     * because one span object can cover only one range of a Spannable.
     */
    private static final ForegroundColorSpan mSearchTextForegroundSpan = new ForegroundColorSpan(
            0xFFFFFFFF);
    private static final BackgroundColorSpan mSearchTextBackgroundSpan = new BackgroundColorSpan(
            0xFF4D80B0);
    private static final StyleSpan mSubjectSpan = new StyleSpan(Typeface.BOLD);

    public enum DELIVERY_STATUS {
        NONE, FAILED, PENDING, RECEIVED, REJECTED
    }

    protected final Context mContext;
    /**
     * The message row id from cursor column 1; the cache stores MMS items under its negative
     * value.
     */
    protected final long mMsgId;

    /**
     * SMS items rebuild this from mRawText. MMS items hold the loading string until
     * doFinishLoading replaces it.
     */
    protected CharSequence mBody;
    protected String mAddress;
    protected String mContactName;
    /**
     * Milliseconds since the epoch; a value of zero or less makes getTimeStamp return an empty
     * string.
     */
    protected long mRawTimeStamp;
    protected long mRawDateSent;
    protected boolean mIsProtected;
    /**
     * Box code from cursor column 8 (SMS) or 17 (MMS); isIncoming, isSent and isOutgoingNotSent
     * test it against 1, 2 and 4-6.
     */
    protected int mBoxId;
    /**
     * The pattern currently applied to mBody; updateHighlight compares the incoming pattern with
     * it to decide whether to rebuild.
     */
    protected Pattern mHighlight;
    /**
     * Stays 0 unless loaded; isUrgent compares it with 2 for SMS and 130 for MMS.
     */
    protected int mPriority;
    protected DELIVERY_STATUS mDeliveryStatus = DELIVERY_STATUS.NONE;

    /**
     * True from construction until mFinishLoadingRunnable finishes; read and written under the
     * item's monitor.
     */
    protected boolean mIsLoading;
    /**
     * 0 by default. SMS sets 1 when the address holds a comma; MMS sets 1 or 2 from the recipient
     * sets. hasMultipleRecipients accepts either non-zero value.
     */
    protected int mMessageGroupType = 0;

    /**
     * Receives onUpdate after loading ends and whenever update or updateHighlight detects a
     * change.
     */
    public interface MessageItemListener {
        public void onUpdate(MessageItem item);
    }

    /**
     * Held weakly so an item sitting in the static cache does not keep a listener (typically a
     * view) alive.
     */
    protected WeakReference<MessageItemListener> mListener;

    DownloadManager mDownloadManager;

    /**
     * The cursor must be positioned on the row. For example, an "mms" row with id 42 is looked up
     * and stored under key -42, and an "sms" row with id 42 under key 42.
     */
    public static MessageItem getMessageItem(Context context, Cursor cursor, Pattern hightlight) {
        // Items outlive any one screen in the static cache, so only the application context is
        // kept.
        context = context.getApplicationContext();

        String msgType = cursor.getString(0);
        long msgId = cursor.getLong(1);

        MessageItem item = mCache.getItem(msgId, msgType);

        if (item != null) {
            // A stale entry is dropped and detached from its listener before a fresh item is
            // built, so the old object sends no further onUpdate calls.
            boolean isValidCache = isCacheEntryValid(item, cursor);
            if (!isValidCache) {
                mCache.removeItem(msgId, msgType);
                // getListener returns whatever is currently registered, so this always clears the
                // reference.
                item.clearListener(item.getListener());
                item = null;
                Logger.warn("MessageItem", "Invalid cache entry");
            }
        }

        if (LOCAL_LOG) {
            Logger.debug(TAG, "getMessageItem, id =" + msgId);
        }

        if (item == null) {
            // cache miss
            if (msgType.equals("mms")) {
                item = new MMSMessageItem(context, cursor, hightlight);
                // The negated key routes the item into the MMS map, because putItem chooses the
                // map by the key's sign.
                mCache.putItem(-msgId, item);
            } else if (msgType.equals("sms")) {
                item = new SMSMessageItem(context, cursor, hightlight);
                mCache.putItem(msgId, item);
            } else {
                throw new IllegalArgumentException("msgType must be either sms or mms");
            }
            // The item is already in the cache when loading starts, so an MMS item can be returned
            // while isLoading is still true.
            item.finishLoading();
        } else {
            // Update an item retrieved from cache
            item.update(cursor);
            item.updateHighlight(hightlight);
        }
        return item;
    }

    /**
     * Compares the cached item's isIncoming with the cursor's box column (8 for SMS, 17 for MMS).
     * For example, an SMS cached with box 1 becomes invalid when the row now reports box 2. Rows
     * of any other type count as valid.
     */
    private static boolean isCacheEntryValid(MessageItem item, Cursor cursor) {
        boolean valid = true;

        // A cached item stays valid only while it stays on the same side of the inbox
        if ("sms".equals(cursor.getString(0))) {
            if (item.isIncoming()) {
                valid = (1 == cursor.getInt(8));
            } else {
                valid = (1 != cursor.getInt(8));
            }
        } else if ("mms".equals(cursor.getString(0))) {
            if (item.isIncoming()) {
                valid = (1 == cursor.getInt(17));
            } else {
                valid = (1 != cursor.getInt(17));
            }
        }
        return valid;
    }

    /**
     * The cache is cleared first so that no item keeps a body built with old-locale strings, and
     * then the shared strings are reloaded.
     */
    public static void onLocaleChanged(Context context) {
        clearCache();
        initStaticFields(context);
    }

    /**
     * Takes the raw row id and applies the MMS negation internally.
     */
    public static void clearCache(long id, String msgType) {
        mCache.removeItem(id, msgType);
    }

    /**
     * Expects an already signed key: negative for MMS, non-negative for SMS.
     */
    public static void clearCache(long key) {
        mCache.removeItem(key);
    }

    public static void clearCache() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "Clearing cache");
        }
        mCache.clear();
    }

    private static void initStaticFields(Context context) {
        mSenderSelfString = context.getString(R.string.me);
        mLoadingString = context.getString(R.string.loading_message);

        mSizeString = context
                .getString(com.motorola.messaging.R.string.message_size_label);

        mDrmProtectedString = context
                .getString(com.motorola.messaging.R.string.drm_protected_text);
        mUnsupportedMmsString = context
                .getString(com.motorola.messaging.R.string.unsupported_media_format);

        // The red flag drawable is aligned to the text baseline (alignment value 1) and is placed
        // over the first character inserted by addUrgentMark.
        mUrgentSpan = new ImageSpan(context, R.drawable.message_red_flag, 1);

    }

    /**
     * Private, so only the two nested subclasses can extend MessageItem. Each subclass constructor
     * runs this before reading its own columns.
     */
    private MessageItem(Context context, Cursor cursor, Pattern hightlight) {
        mContext = context.getApplicationContext();
        mMsgId = cursor.getLong(1);
        mIsLoading = true;
        mHighlight = hightlight;
        mDownloadManager = TransactionManager.getInstance()
                .getDownloadManager();

        // Only mSenderSelfString is checked; initStaticFields sets all the shared fields together,
        // so this covers them all.
        if (mSenderSelfString == null) {
            initStaticFields(context);
        }
    }

    /**
     * These MMS-only accessors throw IllegalStateException here and are overridden by
     * MMSMessageItem, so callers should check getType or getTypeString first.
     */
    public String getSubject() {
        throw new IllegalStateException("Only Valid For MMS Messages");
    }

    public int getRawPriority() {
        return mPriority;
    }

    public CharSequence getBody() {
        return mBody;
    }

    /**
     * Strips the two characters that addUrgentMark inserts. For example, an urgent body "x Hello"
     * (length 7) yields subSequence(2, 7) = "Hello". Non-urgent bodies are returned unchanged.
     */
    public CharSequence getRawBody() {
        CharSequence body;

        if (isUrgent()) {
            SpannableStringBuilder buf = new SpannableStringBuilder();
            buf.append(mBody);
            // Removing the shared flag span from the copy keeps the returned text free of the
            // image.
            buf.removeSpan(mUrgentSpan);
            body = buf.subSequence(2, mBody.length());
        } else {
            body = mBody;
        }

        return body;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getFolder() {
        return mBoxId;
    }

    /**
     * For example, a sent, non-fake SMS gives the sent_on string wrapped around the formatted
     * time, an MMS notification gives expires_on, and other items get the bare formatted time.
     */
    public String getTimeStamp() {
        String returnString;

        if (mRawTimeStamp <= 0) {
            returnString = "";
        } else {
            int strId = getTimestampStrId();
            if (strId != -1) {
                String thisTime = MessageUtils
                        .formatLongTimeStampString(mContext, mRawTimeStamp);
                returnString = mContext.getString(strId, thisTime);
            } else {
                returnString = MessageUtils.formatLongTimeStampString(mContext,
                        mRawTimeStamp);
            }
        }

        return returnString;
    }

    public String getFrom() {
        return mContactName;
    }

    public String getCallbackNumber() {
        return null;
    }

    public DELIVERY_STATUS getDeliveryStatus() {
        return mDeliveryStatus;
    }

    public long getId() {
        return mMsgId;
    }

    public boolean isProtected() {
        return mIsProtected;
    }

    /**
     * returns true if message is downloaded (e.g. for MMS notifications), false otherwise.
     */
    public boolean isDownloaded() {
        return true;
    }

    /**
     * Intentionally empty for SMS; MMSMessageItem stores the state.
     */
    public void setDownloadState(int state) {
    }

    public boolean isDownloading() {
        throw new IllegalStateException("Only Valid For MMS Messages");
    }

    public SmilModel getSmilModel() {
        throw new IllegalStateException("Only Valid For MMS Messages");
    }

    public int getMmsMediaType() {
        throw new IllegalStateException("Only Valid For MMS Messages");
    }

    public Uri getMmsUri() {
        throw new IllegalStateException("Only Valid For MMS Messages");
    }

    /**
     * -1 means no label; getTimeStamp then returns the plain formatted time.
     */
    protected int getTimestampStrId() {
        if (isSent() && !isFakeMessage()) {
            return R.string.sent_on;
        }

        return -1;
    }

    /**
     * For SMS this is the character count of the built body. For MMS it is the byte size from the
     * notification or from the SMIL model.
     */
    public abstract int getSize();

    public boolean isOutgoing() {
        return isOutgoingNotSent() || isSent();
    }

    /**
     * For SMS, boxes 4 and 6 count as in progress; box 5 is failed and so is excluded.
     */
    public boolean isSendInProgress() {
        return !isFailed() && isOutgoingNotSent();
    }

    /**
     * When true, finishLoading runs synchronously on the caller's thread.
     */
    protected abstract boolean blockUI();

    /**
     * Must rebuild mBody from the item's own source data, so that repeated calls with different
     * patterns do not stack marks or spans.
     */
    protected abstract void buildBody(Pattern highlight);

    protected abstract void doFinishLoading();

    public abstract boolean isFailed();

    protected abstract boolean isUrgent();

    public abstract int getType();

    public abstract String getTypeString();

    public abstract long getRawTimeStamp();

    public abstract boolean isSent();

    public abstract boolean isOutgoingNotSent();

    public abstract boolean isIncoming();

    /**
     * Called only on a cache hit, with the cursor positioned on the same row.
     */
    protected abstract void update(Cursor cursor);

    public abstract boolean isFakeMessage();

    /**
     * Returns null when no listener is set or when the referent has been collected.
     */
    private MessageItemListener getListener() {
        MessageItemListener listener = null;
        if (mListener != null) {
            listener = mListener.get();
        }
        return listener;
    }

    /**
     * A null argument is ignored and does not clear an existing listener; use clearListener for
     * that.
     */
    public synchronized void setListener(MessageItemListener listener) {
        if (listener != null) {
            mListener = new WeakReference<MessageItemListener>(listener);
        }
    }

    /**
     * Clears only when the caller is the registered listener, so an old view detaching cannot
     * remove a newer view's registration.
     */
    public synchronized void clearListener(MessageItemListener listener) {
        if (getListener() == listener) {
            mListener = null;
        }
    }

    public synchronized boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Also called again by MMS update when a notification's download state changes, which reloads
     * the item and notifies the listener.
     */
    protected void finishLoading() {
        Runnable r = mFinishLoadingRunnable;
        if (blockUI()) {
            r.run();
        } else {
            TaskManager.getInstance().runBackgroundTask(r, "MessageItem_finish_load");
        }
    }

    /**
     * Runs of CRLF collapse to one newline ("a\r\n\r\nb" becomes "a\nb"), and each remaining lone
     * carriage return becomes a newline ("a\r\rb" becomes "a\n\nb"). Null or empty input is
     * returned unchanged.
     */
    protected String cleanBody(String body) {
        if (!TextUtils.isEmpty(body)) {
            // Normalize the line breaks to "\n"
            //
            body = body.replaceAll("(\r\n)+", "\n");
            body = body.replaceAll("\r+?", "\n");
            body = body.replaceAll("\n+?", "\n");
        }

        return body;
    }

    /**
     * The order matters: content is built first, then the loading flag is cleared under the
     * monitor, then the listener is told. This way onUpdate always sees isLoading() false and the
     * finished body.
     */
    private Runnable mFinishLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            doFinishLoading();
            synchronized (MessageItem.this) {
                mIsLoading = false;
            }
            updateListener();
        }
    };

    /**
     * The listener runs while this item's monitor is held.
     */
    protected synchronized void updateListener() {
        MessageItemListener listener = getListener();
        if (listener != null) {
            listener.onUpdate(this);
        }
    }

    /**
     * Rebuilds only when the pattern goes from null to non-null, from non-null to null, or to a
     * different pattern. Pattern does not override equals, so a new Pattern compiled from the same
     * regex still counts as different and triggers a rebuild.
     */
    private void updateHighlight(Pattern highlight) {
        if (mHighlight != null) {
            if (highlight == null) {
                buildBody(null);
                updateListener();
            } else if (!highlight.equals(mHighlight)) {
                buildBody(highlight);
                updateListener();
            }
        } else if (highlight != null) {
            buildBody(highlight);
            updateListener();
        }
        // Stored even when nothing changed, so the next call compares against the latest pattern.
        mHighlight = highlight;
    }

   /**
    * Smileys are parsed first, and highlight spans are then laid over the parsed text. The regex
    * runs on the builder's plain string, so match offsets index the same characters the spans
    * cover.
    */
   protected CharSequence formatBody(CharSequence body, Pattern highlight) {
        SpannableStringBuilder buf = new SpannableStringBuilder();
        // Parse and append the body of the sms in a
        // SpannableString
        //
        SmileyParser parser = SmileyParser.getInstance();
        CharSequence bodyText = parser.parseSmileysFromText(body);
        buf.append(bodyText);

        // Set the highlight span based on the keywords
        // on top of the parsed SpannableString
        //
        if (highlight != null) {
            Matcher m = highlight.matcher(buf.toString());
            while (m.find()) {
                buf.setSpan(new ForegroundColorSpan(mSearchTextForegroundSpan.getForegroundColor()),
                        m.start(), m.end(), 0);
                buf.setSpan(new BackgroundColorSpan(mSearchTextBackgroundSpan.getBackgroundColor()),
                        m.start(), m.end(), 0);
            }
        }

        return buf;
    }

    /**
     * Inserts the two characters "x " and covers only the "x" with the flag image. getRawBody
     * relies on exactly these two characters being at the start.
     */
    protected void addUrgentMark(SpannableStringBuilder body) {
        if (isUrgent()) {
            body.insert(0, "x ");
            body.setSpan(mUrgentSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    public boolean hasMultipleRecipients() {
        return mMessageGroupType >= 1;
    }

    /**
     * True only for type 1. For SMS that makes isFakeMessage true, which suppresses the sent_on
     * label.
     */
    public boolean isIndividualGroupMessage() {
        return (mMessageGroupType == 1);
    }

    /**
     * Reads every needed column in its constructor. blockUI returns true, so the body is built
     * synchronously inside getMessageItem.
     */
    private static class SMSMessageItem extends MessageItem {
        private static final String TAG = "SMSMessageItem";

        /**
         * Status from column 9 and stack type from column 10; StatusReportUtils combines them into
         * a delivery code.
         */
        private int mCursorStatus;
        private int mStackType;
        private String mCallbackNumber;
        /**
         * The unformatted body, kept so that buildBody can start clean each time.
         */
        private String mRawText;

        public long getRawTimeStamp() {
            return mRawTimeStamp;
        }

        public SMSMessageItem(Context context, Cursor cursor, Pattern highlight) {
            super(context, cursor, highlight);

            if (LOCAL_LOG) {
                Logger.debug(TAG, "Constructing. Id=" + mMsgId);
            }

            // Columns used: 8 box, 9 status, 10 stack type, 4 protected flag, 5 address, 6 body, 7
            // priority, 13 callback number, 2 and 3 the two dates.
            mBoxId = cursor.getInt(8);
            mCursorStatus = cursor.getInt(9);
            mStackType = cursor.getInt(10);
            mIsProtected = cursor.getInt(4) != 0;
            mAddress = cursor.getString(5);

            if ((mAddress != null) && mAddress.contains(",")) {
                mMessageGroupType = 1;
            }

            if (MessageSettings.getSmsMmsCallbackNumEnable()) {
                mCallbackNumber = cursor.getString(13);
            } else {
                mCallbackNumber = "";
            }

            mBody = cursor.getString(6);

            // A null body becomes "" so that mRawText, getSize and buildBody never see null.
            if (mBody == null) {
                mBody = "";
            }
            mRawText = mBody.toString();

            // With the priority setting off, mPriority stays 0 and the message is never urgent.
            if (MessageSettings.getSmsMmsPriorityEnable()) {
                mPriority = cursor.getInt(7);
            }
            initSmsTimestamp(cursor);
        }

        @Override
        protected void doFinishLoading() {
            updateDeliveryStatus(mCursorStatus, mStackType);
            buildBody(mHighlight);
        }

        /**
         * For an incoming message, the network timestamp setting selects column 3 over column 2. A
         * zero result falls back to column 2. For example, an incoming row with the setting on and
         * column 3 at 0 still gets column 2. Outgoing items reach column 2 through the same
         * fallback on first load, and keep an already non-zero timestamp on later calls.
         */
        private void initSmsTimestamp(Cursor cursor) {
            if (isIncoming()) {
                mRawDateSent = cursor.getLong(3);

                if (MessageSettings.getSmsMmsNetworkTimestamp()) {
                    mRawTimeStamp = mRawDateSent;
                } else {
                    mRawTimeStamp = cursor.getLong(2);
                }

            } else {
                mRawDateSent = 0;
            }

            if (mRawTimeStamp == 0) {
                mRawTimeStamp = cursor.getLong(2);
            }
        }

        /**
         * Codes map as 0 NONE, 1 FAILED, 2 PENDING, and any other value RECEIVED, so an SMS never
         * reports REJECTED.
         */
        private void updateDeliveryStatus(int cursorStatus, int stackType) {
            int status = StatusReportUtils.convertSmsStatus(cursorStatus, stackType);
            if (status == 0) {
                mDeliveryStatus = DELIVERY_STATUS.NONE;
            } else if (status == 1) {
                mDeliveryStatus = DELIVERY_STATUS.FAILED;
            } else if (status == 2) {
                mDeliveryStatus = DELIVERY_STATUS.PENDING;
            } else {
                mDeliveryStatus = DELIVERY_STATUS.RECEIVED;
            }
            if (LOCAL_LOG) {
                Logger.debug(TAG, "SMS deliveryStatus=" + mDeliveryStatus);
            }
        }

        public boolean isSent() {
            return mBoxId == 2;
        }

        public boolean isIncoming() {
            return mBoxId == 1;
        }

        /**
         * Box 5 is also the failed box, so isSendInProgress excludes it.
         */
        public boolean isOutgoingNotSent() {
            return mBoxId == 4
                    || mBoxId == 5
                    || mBoxId == 6;
        }

        public boolean isFailed() {
            return mBoxId == 5;
        }

        protected boolean isUrgent() {
            return mPriority == 2;
        }

        @Override
        public int getSize() {
            // Measures the built body, so an urgent message also counts its two-character mark.
            return mBody.length();
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public String getTypeString() {
            return "sms";
        }

        @Override
        public String getCallbackNumber() {
            return mCallbackNumber;
        }

        /**
         * Compares box, status and protected flag, and notifies only when one of them changed. A
         * new box re-reads the timestamps. The stack type is taken only together with a status
         * change. The body is not rebuilt here.
         */
        @Override
        protected void update(Cursor cursor) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "updating, id =" + mMsgId);
            }
            boolean isChanged = false;

            int boxId = cursor.getInt(8);
            if (boxId != mBoxId) {
                isChanged = true;
                mBoxId = boxId;
                initSmsTimestamp(cursor);
            }

            int stackType = cursor.getInt(10);
            int cursorStatus = cursor.getInt(9);
            if (cursorStatus != mCursorStatus) {
                isChanged = true;
                mCursorStatus = cursorStatus;
                mStackType = stackType;
                updateDeliveryStatus(mCursorStatus, mStackType);
            }

            boolean isProtected = cursor.getInt(4) != 0;
            if (isProtected != mIsProtected) {
                isChanged = true;
                mIsProtected = isProtected;
            }

            if (isChanged) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "updated, id =" + mMsgId);
                }
                updateListener();
            }
        }

        @Override
        public boolean isFakeMessage() {
            return isIndividualGroupMessage();
        }

        @Override
        protected boolean blockUI() {
            return true;
        }

        @Override
        protected void buildBody(Pattern highlight) {
            // The stored raw text carries no spans or marks from an earlier build, so the urgent
            // mark and highlight are applied to it afresh.
            SpannableStringBuilder buf = new SpannableStringBuilder(mRawText);

            addUrgentMark(buf);

            mBody = formatBody(buf, highlight);
        }
    }

    /**
     * The constructor reads cursor columns only. The PDU and SMIL model are loaded by
     * doFinishLoading on a background task, and until then the body shows the loading string.
     */
    private static class MMSMessageItem extends MessageItem {
        private static final String TAG = "MMSMessageItem";

        /**
         * Built from the provider's MMS content URI plus the row id; used both for PDU loading and
         * for download-state lookups.
         */
        private Uri mMessageUri;
        /**
         * From cursor column 20; isFailed treats 10 and above as failure.
         */
        private int mErrorType;
        private String mSubject;
        /**
         * -1 means unknown; getSize then computes it lazily from the SMIL model.
         */
        private int mMessageSize = -1;
        private SmilModel mSmilModel;
        /**
         * 0 means no thumbnail; initThumbnail handles 1 and 2.
         */
        private int mMediaType = 0;
        private int mDownloadState;
        private String mCursorDeliveryReport;
        /**
         * PDU message type from cursor column 16; 130 marks a notification that is not yet
         * downloaded.
         */
        private int mMMSType;

        /**
         * Always 0 for MMS, even though getTimeStamp uses the loaded mRawTimeStamp field directly.
         */
        public long getRawTimeStamp() {
            return 0L;
        }

        public MMSMessageItem(Context context, Cursor cursor, Pattern highlight) {
            super(context, cursor, highlight);

            if (LOCAL_LOG) {
                Logger.debug(TAG, "Constructing. Id=" + mMsgId);
            }

            fullyInit(cursor);
        }

        /**
         * On MmsException the body is emptied, the timestamp zeroed so getTimeStamp returns "",
         * and the item removed from the MMS cache under its negated key. The next getMessageItem
         * call for the row builds and loads it again.
         */
        @Override
        protected void doFinishLoading() {
            PduPersister persister = PduPersister.getPduPersister(mContext);

            try {
                // 130: notification indication
                if (130 == mMMSType) {
                    mRawTimeStamp = loadMMSNotif(persister);
                } else {
                    mRawTimeStamp = loadMMSCommon(persister);
                }

                // Built only after loading, because buildBody depends on mMMSType, mSmilModel,
                // mSubject and mMessageSize.
                buildBody(mHighlight);

            } catch (MmsException e) {
                Logger.warn(TAG, "doFinishLoading - Could not load MMS, type=" + mMMSType + " "
                        + e.toString());
                mBody = "";
                mRawTimeStamp = 0;
                mCache.removeItem(-mMsgId); // remove mms message
            }
        }

        /**
         * Loads the PDU and SMIL model. The media type is computed even when loading failed and
         * the model is null. Sender, group type and timestamp are then set according to the PDU
         * type. Delivery report and thumbnail are handled last, whether or not the PDU loaded, and
         * the timestamp stays 0 when it did not.
         */
        private long loadMMSCommon(PduPersister persister) throws MmsException {

            if (LOCAL_LOG) {
                Logger.debug(TAG, "loadMMSCommon");
            }

            long timeStamp = 0;

            MultimediaMessagePdu mmsData = loadMmsData(persister);
            mMediaType = MessageUtils.getMMSMediaType(mSmilModel);
            if (mmsData != null) {

                // Feeds isUrgent, which treats 130 as urgent.
                mPriority = mmsData.getPriority();

                // 132: retrieve confirmation, 128: send request
                if (mMMSType == 132) {
                    RetrieveConf retrieve = (RetrieveConf) mmsData;
                    Set<String> hashSet = ConversationManager.getRecipients(retrieve, true, false);
                    // More than one recipient marks a received message as group type 2.
                    if ((hashSet != null) && (hashSet.size() > 1)) {
                        mMessageGroupType = 2;
                    }
                    EncodedStringValue from = retrieve.getFrom();
                    if (from != null) {
                        mAddress = from.getString();
                        mContactName = from.getString();
                        // The contact lookup replaces the raw address as the display name when a
                        // contact is found.
                        Contact c = Contact.get(from.getString(), false,
                                false);
                        if (c != null) {
                            mContactName = c.getName();
                        }
                    }
                    // PDU dates are in seconds. For example, 1,000,000 s becomes 1,000,000,000 ms.
                    timeStamp = retrieve.getDate() * 1000L;
                } else if (mMMSType == 128) {
                    // Setting the address to the "me" string is what lets initDeliveryReport treat
                    // the message as one this device sent.
                    mAddress = mSenderSelfString;
                    mContactName = mSenderSelfString;
                    SendReq sendReq = (SendReq) mmsData;
                    Set<String> hashSet = ConversationManager.getAllRecipients(sendReq);
                    if ((hashSet != null) && (hashSet.size() > 1)) {
                        // A non-null BCC set makes the group type 1, which
                        // isIndividualGroupMessage reports; otherwise it is 2.
                        if (null != ConversationManager.getBccRecipients(sendReq)) {
                            mMessageGroupType = 1;
                        } else {
                            mMessageGroupType = 2;
                        }

                    }
                    timeStamp = sendReq.getDate() * 1000L;
                } else {
                    throw new IllegalArgumentException("Invalid MMS PDU");
                }
            }
            // Must run after mAddress is set above, because initDeliveryReport compares it with
            // the "me" string.
            initDeliveryReport();
            initThumbnail();
            return timeStamp;
        }

        /**
         * A notification carries no content, only sender, size, expiry and download state. A
         * ClassCastException from a PDU of another type is wrapped in MmsException, so
         * doFinishLoading handles it as a load failure.
         */
        private long loadMMSNotif(PduPersister persister)
                throws MmsException {
            long timeStamp = 0;
            try {
                NotificationInd notifInd = (NotificationInd) persister
                        .load(mMessageUri);
                EncodedStringValue from = notifInd.getFrom();
                if (from != null) {
                    mAddress = from.getString();
                }
                mDeliveryStatus = DELIVERY_STATUS.NONE;
                // Kept for buildBody's size label.
                mMessageSize = (int) notifInd.getMessageSize();
                setDownloadState(mDownloadManager.getState(mMessageUri));

                // Timestamp is calculated from expiry date
                timeStamp = notifInd.getExpiry() * 1000L;

            } catch (ClassCastException e) {
                throw new MmsException(e);
            }
            return timeStamp;
        }

        public void setDownloadState(int downloadState) {
            mDownloadState = downloadState;
            if (LOCAL_LOG) {
                Logger.debug(TAG, "mDownloadState=" + mDownloadState);
            }
        }

        /**
         * Runs only for items whose address equals the "me" string and that carry a
         * delivery-report column value. A value parsing to 128 triggers a lookup of the combined
         * status, mapped 1 FAILED, 2 PENDING, 3 RECEIVED, 4 REJECTED and anything else NONE. A
         * non-numeric value or any other case gives NONE.
         */
        private void initDeliveryReport() {
            if ((mCursorDeliveryReport != null) && (mAddress != null)
                    && mAddress.equals(mSenderSelfString)) {
                try {
                    if (Integer.parseInt(mCursorDeliveryReport) == 128) {
                        int combinedMessageStatus = StatusReportUtils
                                .getCombinedDeliveryStatus(mContext, mMsgId);
                        switch (combinedMessageStatus) {
                            case 1:
                                mDeliveryStatus = DELIVERY_STATUS.FAILED;
                                break;
                            case 2:
                                mDeliveryStatus = DELIVERY_STATUS.PENDING;
                                break;
                            case 3:
                                mDeliveryStatus = DELIVERY_STATUS.RECEIVED;
                                break;
                            case 4:
                                mDeliveryStatus = DELIVERY_STATUS.REJECTED;
                                break;
                            default:
                                Logger.warn(TAG,
                                        "NONE delivery status when delivery report requested.");
                                mDeliveryStatus = DELIVERY_STATUS.NONE;
                        }
                    } else {
                        mDeliveryStatus = DELIVERY_STATUS.NONE;
                    }
                } catch (NumberFormatException nfe) {
                    Logger.warn(TAG, "Value for delivery report was invalid.");
                    mDeliveryStatus = DELIVERY_STATUS.NONE;
                }
            } else {
                mDeliveryStatus = DELIVERY_STATUS.NONE;
            }
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS deliveryStatus=" + mDeliveryStatus);
            }
        }

        /**
         * Prefetches the thumbnail of the first slide only, so the list can show it without
         * loading the media on the UI thread.
         */
        private void initThumbnail() {
            // 1: image, 2: video
            if (mMediaType == 1) {
                SlideModel slide = mSmilModel.getSlide(0);
                if (slide != null) {
                    ImageModel image = slide.getImage();
                    image.preFetchThumbnail();
                }
            } else if (mMediaType == 2) {
                SlideModel slide = mSmilModel.getSlide(0);
                if (slide != null) {
                    VideoModel video = slide.getVideo();
                    video.preFetchThumbnail();
                }
            }
        }

        /**
         * The model is reset first so that a failed reload cannot leave a stale model behind. Any
         * exception during load or model creation is logged and swallowed. The returned PDU, the
         * model, or both may then be null, and callers must handle that.
         */
        private MultimediaMessagePdu loadMmsData(PduPersister persister)
                throws MmsException {
            MultimediaMessagePdu mmsData = null;

            if (LOCAL_LOG) {
                Logger.debug(TAG, "Loading Mms, uri=" + mMessageUri);
            }

            mSmilModel = null;
            try {
                mmsData = (MultimediaMessagePdu) persister
                        .load(mMessageUri);
                mSmilModel = SmilModel.createNew(mContext, Model.CreationMode.RETRIEVE, mmsData.getBody(), false);

            } catch (Exception ex) {
                Logger.error(TAG, "Can not retrieve smil model", ex);
            }

            if (mSmilModel == null) {
                Logger.warn(TAG, "Unable to create slideshow model.");
            }

            if (LOCAL_LOG) {
                Logger.debug(TAG, "Loading Mms - Finished");
            }
            return mmsData;
        }

        @Override
        protected int getTimestampStrId() {
            if (130 == mMMSType) {
                return R.string.expires_on;
            }
            return super.getTimestampStrId();
        }

        @Override
        public String getSubject() {
            return mSubject;
        }

        @Override
        public boolean isDownloaded() {
            return (mMMSType != 130);
        }

        public boolean isIncoming() {
            return mBoxId == 1;
        }

        public boolean isSent() {
            return mBoxId == 2;
        }

        /**
         * Unlike SMS, only box 4 counts as outgoing-not-sent for MMS.
         */
        public boolean isOutgoingNotSent() {
            return mBoxId == 4;
        }

        /**
         * Driven by the error type from column 20, not by the box.
         */
        public boolean isFailed() {
            return (mErrorType >= 10);
        }

        protected boolean isUrgent() {
            return mPriority == 130;
        }

        /**
         * Stays -1 when there is no notification size and no SMIL model.
         */
        @Override
        public int getSize() {
            if ((mMessageSize < 0) && (mSmilModel != null)) {
                mMessageSize = mSmilModel.getSize();
            }

            return mMessageSize;
        }

        public int getType() {
            return 1;
        }

        @Override
        public String getTypeString() {
            return "mms";
        }

        /**
         * The cursor values are copied on the calling thread before the task is queued, so the
         * background task never reads the cursor, whose position may change afterwards.
         */
        @Override
        protected void update(final Cursor cursor) {
            final int boxId = cursor.getInt(17);
            final int errorType = cursor.getInt(20);
            final boolean isProtected = cursor.getInt(4) != 0;

            Runnable r = new Runnable() {
                public void run() {
                    boolean isChanged = false;

                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "updating, id =" + mMsgId);
                    }

                    // For a notification, a changed download state reloads the whole item through
                    // finishLoading, which notifies on its own. Otherwise only the protected flag
                    // is compared.
                    if (!isDownloaded()) {
                        int newState = mDownloadManager.getState(mMessageUri);
                        if (newState != mDownloadState) {
                            if (LOCAL_LOG) {
                                Logger.debug(TAG, "updated, id =" + mMsgId + ", new state ="
                                        + newState);
                            }
                            finishLoading();
                        } else if (isProtected != mIsProtected) {
                            isChanged = true;
                            mIsProtected = isProtected;
                        }
                    } else {
                        if (boxId != mBoxId) {
                            isChanged = true;
                            mBoxId = boxId;
                        }

                        if (errorType != mErrorType) {
                            isChanged = true;
                            mErrorType = errorType;
                        }
                        if (isProtected != mIsProtected) {
                            isChanged = true;
                            mIsProtected = isProtected;
                        }

                        // Delivery report
                        if (mDeliveryStatus == DELIVERY_STATUS.PENDING) {
                            initDeliveryReport();
                            if (mDeliveryStatus != DELIVERY_STATUS.PENDING) {
                                isChanged = true;
                            }
                        }
                    }

                    if (isChanged) {
                        if (LOCAL_LOG) {
                            Logger.debug(TAG, "updated, id =" + mMsgId);
                        }
                        updateListener();
                    }
                }
            };

            // Runs in the background because initDeliveryReport and the download-state query may
            // hit the database.
            TaskManager.getInstance().runBackgroundTask(r, "update_mms_message");
        }

        /**
         * Columns used: 17 box, 16 PDU type, 20 error type, 4 protected flag, 14 subject, 15
         * subject charset, 18 delivery-report flag.
         */
        private void fullyInit(Cursor cursor) {
            mBody = mLoadingString;
            mRawTimeStamp = 0;
            mRawDateSent = 0;
            mBoxId = cursor.getInt(17);

            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            mMMSType = cursor.getInt(16);
            mErrorType = cursor.getInt(20);
            mIsProtected = cursor.getInt(4) != 0;

            String subject = cursor.getString(14);
            if (!TextUtils.isEmpty(subject)) {
                // The subject text is converted back to bytes and decoded with the charset from
                // column 15.
                EncodedStringValue v = new EncodedStringValue(
                        cursor.getInt(15),
                        PduPersister.getBytes(subject));
                mSubject = v.getString();
            }

            mCursorDeliveryReport = cursor.getString(18);
        }

        @Override
        public boolean isFakeMessage() {
            return false;
        }

        @Override
        protected boolean blockUI() {
            return false;
        }

        public boolean isDownloading() {
            return mDownloadState == DownloadManager.STATE_DOWNLOADING;
        }

        public SmilModel getSmilModel() {
            return mSmilModel;
        }

        public int getMmsMediaType() {
            return mMediaType;
        }

        public Uri getMmsUri() {
            return mMessageUri;
        }

        @Override
        protected void buildBody(Pattern highlight) {
            mBody = cleanBody(mBody.toString());

            // A notification shows the size label followed by a string resource formatted with the
            // size in kilobytes, rounded up. For example, 1500 bytes gives (1500 + 1023) / 1024 =
            // 2.
            if (130 == mMMSType) {
                mBody = mSizeString
                        + mContext.getString(2131427348,
                                (mMessageSize + 1023) / 1024);
            } else if (mSmilModel != null) {
                // Only a simple slideshow shows text: the first slide's text, or the DRM string
                // when that text is protected, combined with the subject and then highlighted.
                // Other slideshows show just the subject and urgent mark with no highlight. A
                // missing model shows the unsupported-format string.
                if (mSmilModel.hasSimpleSlideshow()) {
                    SlideModel slide = mSmilModel.getSlide(0);

                    if ((slide != null) && slide.hasText()) {
                        TextModel tm = slide.getText();

                        if (tm.isDrmProtected()) {
                            mBody = mDrmProtectedString;
                        } else {
                            mBody = tm.getText();
                        }
                    } else {
                        mBody = "";
                    }
                    mBody = buildBodyAndSubject(mBody.toString(), mSubject);
                    mBody = formatBody(mBody, highlight);
                } else {
                    mBody = "";
                    mBody = buildBodyAndSubject(mBody.toString(), mSubject);
                }
            } else {
                mBody = mUnsupportedMmsString;
            }
        }

        /**
         * Produces the subject in bold, a newline only when both parts are present, the body, and
         * finally the urgent mark. For example, subject "Hi" and body "there" give "Hi\nthere"
         * with bold over the first two characters.
         */
        private CharSequence buildBodyAndSubject(String body, String subject) {
            boolean hasSubject = false;

            SpannableStringBuilder buf = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(subject)) {
                buf.append(subject);
                buf.setSpan(mSubjectSpan, 0, subject.length(), 0);
                hasSubject = true;
            }

            if (!TextUtils.isEmpty(body)) {
                if (hasSubject) {
                    buf.append("\n");
                }
                buf.append(body);
            }

            addUrgentMark(buf);
            return buf;
        }
    }

    /**
     * A single static instance shared by all items and threads; every public Cache method is
     * synchronized on it.
     */
    private static Cache mCache = new Cache();

    /**
     * SMS and MMS items are kept in separate maps so that a burst of one kind cannot evict the
     * other. The sign of the key selects the map.
     */
    private static class Cache {
        protected static final boolean DEBUG = true;
        protected static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
        private static final int MAX_SMS = 100;
        private static final int MAX_MMS = 10;
        private final Map<Long, MessageItem> mSmsCache;
        private final Map<Long, MessageItem> mMmsCache;

        public Cache() {
            // Access-ordered maps that evict the least recently used entry
            mSmsCache = new LinkedHashMap<Long, MessageItem>(MAX_SMS/10, 1.0f, true) {
                private static final long serialVersionUID = -2624560310880218227L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, MessageItem> eldest) {
                    // Checked after each put. For example, the 101st distinct SMS entry evicts the
                    // one used least recently.
                    return size() > MAX_SMS;
                }
            };
            mMmsCache = new LinkedHashMap<Long, MessageItem>(MAX_MMS, 1.0f, true) {
                private static final long serialVersionUID = -2624560310880218228L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, MessageItem> eldest) {
                    return size() > MAX_MMS;
                }
            };
        }

        /**
         * A hit moves the entry to the most-recently-used end of its map.
         */
        public synchronized MessageItem getItem(long msgId, String msgType) {
            dump();
            long id = msgId;
            MessageItem m;
            if (msgType.equals("mms")) {
                id = -id;
                m = mMmsCache.get(id);
            } else {
                m = mSmsCache.get(id);
            }
            return m;
        }

        /**
         * A negative key is looked up in the MMS map; zero or positive in the SMS map.
         */
        public synchronized MessageItem removeItem(long key) {
            if (LOCAL_LOG) {
                Logger.debug(TAG + "-Cache", "clearCache for single msg, key =" + key);
                dump();
            }
            MessageItem ret = null;
            if (key < 0) {
                ret = mMmsCache.remove(key);
            } else {
                ret = mSmsCache.remove(key);
            }
            return ret;
        }

        public synchronized MessageItem removeItem(long msgId, String msgType) {
            if (LOCAL_LOG) {
                Logger.debug(TAG + "-Cache", "clearCache for single msg, id =" + msgId + ", type="
                        + msgType);
                dump();
            }
            long id = msgId;
            MessageItem m;
            if (msgType.equals("mms")) {
                id = -id;
                m = mMmsCache.remove(id);
            } else {
                m = mSmsCache.remove(id);
            }
            return m;
        }

        public synchronized void clear() {
            mSmsCache.clear();
            mMmsCache.clear();
        }

        /**
         * Callers must pass the already signed key; getMessageItem negates MMS ids before calling.
         */
        public synchronized void putItem(long key, MessageItem msgItem) {
            if (key < 0) {
                mMmsCache.put(key, msgItem);
            } else {
                mSmsCache.put(key, msgItem);
            }
            dump();
        }

        private void dump() {
        }
    }
}
