package com.motorola.messaging.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.TextBasedSmsColumns;
import android.telephony.SmsMessage;

import java.util.Set;

/**
 * The app's contract for the SMS/MMS store (providers sms, mms, mms-sms and telephony). The URIs
 * and column names are the platform's ({@link android.provider.Telephony}); members that are the
 * same hand on to it, and only the app's own helpers are written here.
 */
public final class Telephony {

    private Telephony() {
        // no instances
    }

    /**
     * SMS messages: content://sms and its boxes.
     */
    public static final class Sms implements BaseColumns {

        private Sms() {
        }

        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

        /**
         * Moves a message to a folder: sets its type, marks a failed or queued message unread and
         * a sent or outbox message read, and records the error code.
         *
         * @return true if the one row was updated
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder,
                int error) {
            return android.provider.Telephony.Sms.moveMessageToFolder(context, uri, folder,
                    error);
        }

        /**
         * Like {@link #moveMessageToFolder(Context, Uri, int, int)}, and also stores the send
         * result code in the "failure_cause" column.
         *
         * @return true if the one row was updated; false for a null uri or a folder that a
         *         message cannot be moved to
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder,
                int error, int resultCode) {
            if (uri == null) {
                return false;
            }
            ContentValues values = new ContentValues(4);
            switch (folder) {
                case TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
                case TextBasedSmsColumns.MESSAGE_TYPE_DRAFT:
                    break;
                case TextBasedSmsColumns.MESSAGE_TYPE_SENT:
                case TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
                    values.put("read", 1);
                    break;
                case TextBasedSmsColumns.MESSAGE_TYPE_FAILED:
                case TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
                    values.put("read", 0);
                    break;
                default:
                    return false;
            }
            values.put("type", folder);
            values.put("error_code", error);
            values.put("failure_cause", resultCode);
            return context.getContentResolver().update(uri, values, null, null) == 1;
        }

        /**
         * True for the folders of messages that this phone sends: failed, outbox, sent and
         * queued.
         */
        public static boolean isOutgoingFolder(int messageType) {
            return android.provider.Telephony.Sms.isOutgoingFolder(messageType);
        }

        /** content://sms/inbox */
        public static final class Inbox implements BaseColumns {

            private Inbox() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Sms.Inbox.CONTENT_URI;

            /**
             * Adds a received message to the inbox.
             *
             * @return the new message's uri, or null if it could not be stored
             */
            public static Uri addMessage(Context context, ContentResolver resolver,
                    String address, String body, String subject, Long date, boolean read) {
                return android.provider.Telephony.Sms.Inbox.addMessage(resolver, address, body,
                        subject, date, read);
            }
        }

        /** content://sms/sent */
        public static final class Sent implements BaseColumns {

            private Sent() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Sms.Sent.CONTENT_URI;

            /**
             * Adds a sent message to the sent box.
             *
             * @return the new message's uri, or null if it could not be stored
             */
            public static Uri addMessage(Context context, ContentResolver resolver,
                    String address, String body, String subject, Long date) {
                return android.provider.Telephony.Sms.Sent.addMessage(resolver, address, body,
                        subject, date);
            }
        }

        /** content://sms/outbox */
        public static final class Outbox implements BaseColumns {

            private Outbox() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Sms.Outbox.CONTENT_URI;

            /**
             * Adds a message that is about to be sent to the outbox, as read. The store puts it
             * in a thread of its address when threadId is 0.
             *
             * @param priority the message's priority, kept in the "priority" column
             * @param date the time in milliseconds, or null to leave it to the store
             * @param deliveryReport whether a delivery report was requested: the message's status
             *        is then pending
             * @return the new message's uri, or null if it could not be stored
             */
            public static Uri addMessage(Context context, ContentResolver resolver,
                    String address, String body, int priority, String subject, Long date,
                    boolean deliveryReport, long threadId) {
                ContentValues values = new ContentValues(8);
                values.put("address", address);
                if (date != null) {
                    values.put("date", date);
                }
                values.put("read", 1);
                values.put("subject", subject);
                values.put("body", body);
                values.put("priority", priority);
                if (deliveryReport) {
                    values.put("status", TextBasedSmsColumns.STATUS_PENDING);
                }
                if (threadId > 0) {
                    values.put("thread_id", threadId);
                }
                return resolver.insert(CONTENT_URI, values);
            }
        }

        /** content://sms/conversations */
        public static final class Conversations implements BaseColumns {

            private Conversations() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Sms.Conversations.CONTENT_URI;
        }

        /** Reading the broadcasts that carry received messages. */
        public static final class Intents {

            private Intents() {
            }

            /**
             * The messages of an SMS_RECEIVED broadcast, one per PDU.
             */
            public static SmsMessage[] getMessagesFromIntent(Intent intent) {
                return android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            }
        }
    }

    /**
     * MMS messages: content://mms and its boxes, parts, addresses and reports.
     */
    public static final class Mms implements BaseColumns {

        private Mms() {
        }

        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;

        public static final Uri REPORT_REQUEST_URI =
                android.provider.Telephony.Mms.REPORT_REQUEST_URI;

        public static final Uri REPORT_STATUS_URI =
                android.provider.Telephony.Mms.REPORT_STATUS_URI;

        /**
         * The address inside "Name &lt;addr&gt;", or the whole string when it has no angle
         * brackets.
         */
        public static String extractAddrSpec(String address) {
            return android.provider.Telephony.Mms.extractAddrSpec(address);
        }

        /**
         * True if the address (or the address inside "Name &lt;addr&gt;") is an email address.
         */
        public static boolean isEmailAddress(String address) {
            return android.provider.Telephony.Mms.isEmailAddress(address);
        }

        /** content://mms/inbox */
        public static final class Inbox implements BaseColumns {

            private Inbox() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Mms.Inbox.CONTENT_URI;
        }

        /** content://mms/sent */
        public static final class Sent implements BaseColumns {

            private Sent() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Mms.Sent.CONTENT_URI;
        }

        /** content://mms/outbox */
        public static final class Outbox implements BaseColumns {

            private Outbox() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Mms.Outbox.CONTENT_URI;
        }

        /** content://mms/drafts */
        public static final class Draft implements BaseColumns {

            private Draft() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Mms.Draft.CONTENT_URI;
        }

        /** The address rows of a message: content://mms/&lt;id&gt;/addr */
        public static final class Addr implements BaseColumns {

            private Addr() {
            }

            public static Uri getAddrUriForMessage(String messageId) {
                return android.provider.Telephony.Mms.Addr.getAddrUriForMessage(messageId);
            }
        }

        /** The parts of messages: content://mms/part */
        public static final class Part implements BaseColumns {

            private Part() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Mms.Part.CONTENT_URI;

            /** The parts of one message: content://mms/&lt;id&gt;/part */
            public static Uri getPartUriForMessage(String messageId) {
                return android.provider.Telephony.Mms.Part.getPartUriForMessage(messageId);
            }
        }

        /** The times of recently sent messages: content://mms/rate */
        public static final class Rate {

            private Rate() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.Mms.Rate.CONTENT_URI;
        }

        /** The broadcast that tells which stored contents were deleted. */
        public static final class Intents {

            private Intents() {
            }

            public static final String CONTENT_CHANGED_ACTION =
                    android.provider.Telephony.Mms.Intents.CONTENT_CHANGED_ACTION;

            public static final String DELETED_CONTENTS =
                    android.provider.Telephony.Mms.Intents.DELETED_CONTENTS;
        }

        /**
         * The one scrap file that the camera writes a picture to, served for writing by the
         * app's TempFileProvider. The picture is read back from TempFileProvider.getScrapPath.
         */
        public static final class ScrapSpace {

            private ScrapSpace() {
            }

            public static final Uri CONTENT_URI =
                    Uri.parse("content://com.motorola.messaging.tempfile/scrapSpace");
        }
    }

    /**
     * SMS and MMS together: content://mms-sms.
     */
    public static final class MmsSms implements BaseColumns {

        private MmsSms() {
        }

        public static final Uri CONTENT_CONVERSATIONS_URI =
                android.provider.Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;

        /** Full-text search, with the words in the query parameter "pattern". */
        public static final Uri SEARCH_URI = android.provider.Telephony.MmsSms.SEARCH_URI;

        /** The messages that wait to be sent or downloaded again: content://mms-sms/pending */
        public static final class PendingMessages implements BaseColumns {

            private PendingMessages() {
            }

            public static final Uri CONTENT_URI =
                    android.provider.Telephony.MmsSms.PendingMessages.CONTENT_URI;
        }
    }

    /**
     * Conversation threads: content://mms-sms/conversations.
     */
    public static final class Threads {

        private Threads() {
        }

        public static final Uri CONTENT_URI = android.provider.Telephony.Threads.CONTENT_URI;

        private static final Uri THREAD_ID_CONTENT_URI =
                Uri.parse("content://mms-sms/threadID");

        /**
         * The id of the thread with exactly these recipients, which the store creates if there
         * is none yet. Email addresses are looked up by their bare address. Unlike the
         * platform's getOrCreateThreadId, this catches nothing: a store error reaches the
         * caller.
         *
         * @throws IllegalArgumentException if the store gives no thread id
         */
        public static long notSafeGetOrCreateThreadId(Context context, Set<String> recipients) {
            Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
            for (String recipient : recipients) {
                if (Mms.isEmailAddress(recipient)) {
                    recipient = Mms.extractAddrSpec(recipient);
                }
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
            Uri uri = uriBuilder.build();
            Cursor cursor = context.getContentResolver().query(uri, new String[] {
                "_id"
            }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }
    }

    /**
     * The APN table: content://telephony/carriers ("current" for the current network's rows).
     */
    public static final class Carriers implements BaseColumns {

        private Carriers() {
        }

        public static final Uri CONTENT_URI = android.provider.Telephony.Carriers.CONTENT_URI;
    }
}
