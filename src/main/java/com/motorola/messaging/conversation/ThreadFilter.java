/*
 * Builds a filtered, sorted query over conversation threads for a free-text constraint, and can
 * copy the result into memory. filter() turns a non-empty constraint into a selection that keeps a
 * thread when its recipient_ids is in any of three canonical_addresses id subqueries. These match
 * addresses starting with the text, addresses equal as phone numbers to numbers of contacts whose
 * name matches, and addresses equal, ignoring case, to emails of such contacts. The contact
 * lookups run as separate queries first, and their values are inlined into the selection as
 * escaped SQL literals. copyCursor() copies a cursor built on PROJECTION into a MatrixCursor.
 */
package com.motorola.messaging.conversation;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides filtering of conversation threads by address, contact phone numbers
 * and contact email addresses.
 */
public class ThreadFilter {
    /**
     * Column positions in PROJECTION; copyCursor reads values by these positions, so they must
     * follow its order.
     */
    public static final int COLUMN_ID = 0;

    public static final int COLUMN_DATE = 1;

    public static final int COLUMN_MESSAGE_COUNT = 2;

    public static final int COLUMN_RECIPIENTS_IDS = 3;

    public static final int COLUMN_SNIPPET = 4;

    public static final int COLUMN_SNIPPET_CHARSET = 5;

    public static final int COLUMN_READ = 6;

    public static final int COLUMN_ERROR = 7;

    public static final int COLUMN_ATTACHMENT = 8;

    /**
     * Threads content URI with simple=true appended once by the static block below; every filter()
     * query goes to it.
     */
    private static Uri mAllThreadsUri;

    static {
        Uri.Builder builder = Telephony.Threads.CONTENT_URI.buildUpon();

        builder.appendQueryParameter("simple", "true");
        mAllThreadsUri = builder.build();
    }

    /**
     * The column order here fixes the COLUMN_* indices above and the row layout that copyCursor
     * builds.
     */
    static final String[] PROJECTION = new String[] {
            "_id", "date", "message_count", "recipient_ids",
            "snippet", "snippet_cs", "read", "error",
            "has_attachment",
    };

    private static final String[] PHONES_SUB_QUERY_PROJECTION = {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    private static final String[] CANONICAL_ADDR_PROJECTION = {
            "_id"
    };

    private static final String[] CM_SUB_QUERY_PROJECTION = {
            ContactsContract.CommonDataKinds.Email.DATA
    };

    private static final String CANONICAL_ADDR_TABLE_NAME = "canonical_addresses";

    /**
     * Name of the SQL function called for each contact number, so canonical addresses are compared
     * as phone numbers rather than as plain text.
     */
    private static final String PHONE_NUMBERS_EQUAL = "PHONE_NUMBERS_EQUAL";

    public static Cursor filter(Context context, CharSequence constraint) {

        // A null selection is kept when the constraint is null or empty, and it applies no filter,
        // so all threads are returned.
        String query = null;

        if (!TextUtils.isEmpty(constraint)) {
            query = buildQuery(context, constraint.toString());
        }

        // Yields "read, date desc" when unread sorting is on, else "date desc"; read is given no
        // direction, so it sorts ascending.
        StringBuilder orderBy = new StringBuilder();
        if (MessageSettings.getSmsMmsSortByUnreadConversations()) {
            orderBy.append("read");
            orderBy.append(", ");
        }
        orderBy.append("date");
        orderBy.append(" desc");

        // No bind arguments are passed because every value in the selection is already inlined as
        // an escaped literal.
        return SqliteManager.query(context, context.getContentResolver(),
                mAllThreadsUri, PROJECTION, query, null /* bindArgs */,
                orderBy.toString());
    }

    /**
     * Build filter query
     * 
     * @param context
     * @param constraint filter input
     * @return where clause matching threads
     */
    private static String buildQuery(Context context, String constraint) {

        // addresses starting with the constraint
        String canonicalAddrQueryForNames = buildCanonicalAddrSubQuery(
                "address" + " like " + 
                        DatabaseUtils.sqlEscapeString(getStartsWithLikePattern(constraint)));

        // format and filter phone numbers
        String canonicalAddrQueryForNumbers = buildCanonicalAddrSubQueryForNumbers(
                getPhonesInValuesList(context, constraint));

        // email addresses
        String canonicalAddrQueryForEmails = buildCanonicalAddrSubQuery(
                getSQLUpper("address") +
                " in " +
                getEmailAddressesInValuesList(context, constraint).toUpperCase());

        StringBuilder query = new StringBuilder();

        // Three id subqueries are joined by OR, so a thread matches if its recipient_ids value is
        // in any of them; for example, the constraint "Jo" makes the first one match address like
        // 'Jo%'.
        query.append(
                "recipient_ids" + " in  (" + canonicalAddrQueryForNames + ")")
                .append(" or ")
                .append(
                        "recipient_ids" + " in  (" + canonicalAddrQueryForNumbers + ")")
                .append(" or ")
                .append(
                        "recipient_ids" + " in  (" + canonicalAddrQueryForEmails + ")");


        return query.toString();
    }

    /**
     * Wraps a column name in SQL UPPER() so it can be matched against an uppercased value; for
     * example, "address" gives UPPER(address).
     */
    private static String getSQLUpper(String colName) {
        return ("UPPER(" + colName + ")");
    }

    /**
     * Build a comma separated list of escaped, non-empty column values
     * 
     * @param c cursor to read
     * @param colIdx column index
     * @return escaped string list
     */
    private static final String buildEscapedStringList(Cursor c, int colIdx) {

        // Reads from the cursor's current position to its end, so the cursor is consumed; null or
        // empty values are skipped, so the values a, empty, b give 'a','b'.
        StringBuilder buf = new StringBuilder();
        while (c.moveToNext()) {

            String value = c.getString(colIdx);

            if (!TextUtils.isEmpty(value)) {
                buf.append(DatabaseUtils.sqlEscapeString(value));
                buf.append(",");
            }
        }

        // ignore the end comma
        if (buf.length() > 0) {
            // Drops the trailing comma; when no value was usable the result stays empty.
            buf.setLength(buf.length() - 1);
        }

        return buf.toString();
    }

    /**
     * Build contact phone numbers filter statement
     * 
     * @param inValuesList in-values-list
     * @return sub query, or empty string if the list is empty
     */
    private static String buildCanonicalAddrSubQueryForNumbers(String inValuesList) {

        // Stays empty when no contact number was found.
        String query = "";

        if (!TextUtils.isEmpty(inValuesList)) {

            // Splits at the commas that buildEscapedStringList() put between the escaped values.
            // Only commas outside quoted literals are split on, so a dial pause stays in its value.
            String[] inValueList = inValuesList.split(",(?=(?:[^']*'[^']*')*[^']*$)");

            StringBuilder where = new StringBuilder();
            // Each literal becomes one PHONE_NUMBERS_EQUAL call on address and that literal,
            // passed through wrapParenthesis; calls are joined with OR, so two numbers give two
            // calls and one OR.
            for (int i = 0; i < inValueList.length; i++) {

                if (i > 0) {
                    where.append(" OR ");
                }

                where.append(PHONE_NUMBERS_EQUAL);
                where.append(SqliteManager.wrapParenthesis("address"
                        + ", " + inValueList[i]));
            }

            query = buildCanonicalAddrSubQuery(where.toString());
        }

        return query;
    }

    /**
     * Build a query for canonical address ids matching the given where clause.
     * 
     * @param where where clause
     * @return sub query
     */
    private static String buildCanonicalAddrSubQuery(String where) {
        // Builds a non-distinct SELECT _id FROM canonical_addresses with the given WHERE and no
        // grouping, having, ordering or limit.
        return SQLiteQueryBuilder.buildQueryString(
                false, CANONICAL_ADDR_TABLE_NAME, CANONICAL_ADDR_PROJECTION,
                where, null, null, null, null);
    }

    /**
     * Get phone numbers filter list
     * 
     * @param context
     * @param constraint filter input
     * @return in-values string list
     */
    private static String getPhonesInValuesList(Context context, String constraint) {

        // Compares uppercased display names with the uppercased constraint, so the match ignores
        // letter case.
        String supperDisplayName = getSQLUpper(ContactsContract.Contacts.DISPLAY_NAME);

        String where = SqliteManager.getSQLLikeString(
                supperDisplayName, constraint.toUpperCase());

        String inValuesList = "";
        Cursor c = SqliteManager.query(context, context.getContentResolver(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_SUB_QUERY_PROJECTION, where, null, null);

        if (c != null) {

            // PhoneCursor strips separators from each number before it is escaped, so 555-1234 is
            // listed as '5551234'.
            inValuesList = buildEscapedStringList(new PhoneCursor(c),
                    c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // The cursor is closed here after it has been fully read; a null cursor leaves the
            // list empty.
            SqliteManager.closeCursor(c);
        }

        return inValuesList;
    }

    /**
     * Get email addresses filter list
     * 
     * @param context
     * @param constraint
     * @return in-values list wrapped in parenthesis
     */
    private static String getEmailAddressesInValuesList(Context context, String constraint) {

        String supperDisplayName = getSQLUpper(ContactsContract.Contacts.DISPLAY_NAME);

        String where = SqliteManager.getSQLLikeString(
                supperDisplayName, constraint.toUpperCase());

        String inValuesList = "";
        Cursor c = SqliteManager.query(context, context.getContentResolver(),
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                CM_SUB_QUERY_PROJECTION, where, null, null);

        if (c != null) {

            // Email data is listed as stored; buildQuery uppercases the whole list so it can match
            // UPPER(address).
            inValuesList = buildEscapedStringList(c,
                    c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));

            SqliteManager.closeCursor(c);
        }

        // The list goes through wrapParenthesis even when empty, so buildQuery can place it
        // straight after IN.
        return SqliteManager.wrapParenthesis(inValuesList);
    }

    /**
     * Get a "starts-with" pattern string for given string.
     * 
     * @param s String for "starts-with" pattern
     * @return "starts-with" pattern string
     */
    private static final String getStartsWithLikePattern(String s) {
        // Appends the SQL LIKE wildcard, so "Jo" becomes "Jo%" and matches values that start with
        // the text.
        return s + "%";
    }

    /**
     * Cursor view whose getString removes phone separators; every other getter passes through to
     * the wrapped cursor.
     */
    private static class PhoneCursor extends CursorWrapper {
        private Cursor mCursor;

        public PhoneCursor(Cursor cursor) {
            super(cursor);
            mCursor = cursor;
        }

        @Override
        public String getString(int columnIndex) {
            // Applies to every column read through this wrapper, not only the number column.
            return PhoneNumberUtils.stripSeparators(mCursor.getString(columnIndex));
        }
    }

    public static Cursor copyCursor(Cursor cursor) {
        // Returns null for a null cursor; otherwise it copies rows from the source's current
        // position to its end.
        MatrixCursor result = null;
        if (cursor != null) {
            // Rejects cursors whose column count differs from PROJECTION, because values are read
            // by the fixed COLUMN_* positions.
            if (cursor.getColumnCount() != PROJECTION.length) {
                throw new IllegalArgumentException(
                        "Must use a cursor created on ThreadFilter.filter()");
            }

            result = new MatrixCursor(PROJECTION);
            while (cursor.moveToNext()) {
                List<Object> row = new ArrayList<Object>();

                // Explicitly state the type to ensure they are correct.
                long id = cursor.getLong(COLUMN_ID);
                row.add(Long.valueOf(id));
                long date = cursor.getLong(COLUMN_DATE);
                row.add(Long.valueOf(date));
                int count = cursor.getInt(COLUMN_MESSAGE_COUNT);
                row.add(Integer.valueOf(count));
                String commaDelimitedAddressIds = cursor.getString(COLUMN_RECIPIENTS_IDS);
                row.add(commaDelimitedAddressIds);
                String text = cursor.getString(COLUMN_SNIPPET);
                row.add(text);
                int snippetCs = cursor.getInt(COLUMN_SNIPPET_CHARSET);
                row.add(Integer.valueOf(snippetCs));
                int read = cursor.getInt(COLUMN_READ);
                row.add(Integer.valueOf(read));
                int error = cursor.getInt(COLUMN_ERROR);
                row.add(Integer.valueOf(error));
                int attachment = cursor.getInt(COLUMN_ATTACHMENT);
                row.add(Integer.valueOf(attachment));

                // Catches the case where PROJECTION gains or loses a column while the reads above
                // stay the same.
                if (row.size() != PROJECTION.length) {
                    throw new IllegalStateException(
                            "Thread projection changed without updating copy method.");
                }

                result.addRow(row);
            }

            // Leaves the source cursor on its first row after copying; the new MatrixCursor starts
            // before its first row.
            cursor.moveToFirst();
        }

        return result;
    }
}
