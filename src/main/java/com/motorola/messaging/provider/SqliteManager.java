/*
 * Static wrappers around ContentResolver query, update, delete and insert, and around
 * Cursor.requery. They turn a SQLiteException caused by a full disk or an unopenable database into
 * a short toast and a failure value: null, -1 or false. Every other SQLiteException is passed to
 * checkSQLiteException, which rethrows it, so callers must both null- or sentinel-check results
 * and expect exceptions. Two small helpers build SQL text: a prefix-matching LIKE condition and a
 * parenthesized wrapper.
 */
package com.motorola.messaging.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.logger.Logger;

/**
 * This class wrapper on basic sqlite operation, to handle sqliteException
 */
public final class SqliteManager {

    private SqliteManager() {
        // prevent from instantiation
    }

    /**
     * A low-storage failure is recognized only by these two substrings in the exception message.
     */
    private static boolean isLowMemory(SQLiteException e) {
        return e.getMessage().contains("unable to open database file")
               || e.getMessage().contains("database or disk is full");
    }

    /**
     *  Show a toast to the user indicating low memory; rethrow any other exception.
     * @param context Context
     * @param e the SQLiteException.
     */
    public static void checkSQLiteException(Context context, SQLiteException e) {
        // Returns normally only after posting a toast for a low-storage error. In every other case
        // the original exception is rethrown to the caller.
        if (!isLowMemory(e)) {
            // Can't handle other exceptions.
            throw e;
        }
        Looper mainLooper = null;
        if (context != null) {
            mainLooper = context.getMainLooper();
        }
        // Without a context or main looper the toast cannot be shown, so even a low-storage error
        // is rethrown.
        if (mainLooper == null) { // no looper, cannot show the error message to the user
            throw e;
        }
        // load toast message in mainLooper
        final Context toastContext = context;
        // Posting to the main looper lets the toast be shown from any calling thread.
        Handler h = new Handler(mainLooper);
        h.post(new Runnable() {
                    public void run() {
                        Toast.makeText(toastContext,
                                2131427773,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Handle SQLiteException in query operation.
     */
    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Stays null unless the resolver returns a cursor, so the finally block logs null when the
        // query failed.
        Cursor c = null; // return value

        try {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", "query START, uri=" + uri);
            }
            c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            if (Logger.SQLITE_ENABLED) Logger.error("SqliteManager", "Catch a SQLiteException when query: ", e);
            checkSQLiteException(context, e);
            // Reached only for a handled low-storage error, because checkSQLiteException rethrows
            // everything else. Callers see null and must check for it.
            return null;
        } finally {
            if (Logger.SQLITE_ENABLED) Logger.verbose("SqliteManager", false, true, "query END, cursor=" + c + ", stack=");
        }
        return c;
    }

    /**
     * Accepts null, so callers can pass the result of query directly.
     */
    public static void closeCursor(Cursor c) {
        if (Logger.SQLITE_ENABLED) {
            Logger.verbose("SqliteManager", false, true, "close, cursor=" + c + ", stack=");
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Wrap {@link Cursor#requery()} with catching SQLiteException.
     */
    public static boolean requery(Context context, Cursor cursor) {
        boolean success = false; // return value

        try {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", "requery START, cursor=" + cursor);
            }
            success = cursor.requery();
        } catch (SQLiteException e) {
            if (Logger.SQLITE_ENABLED) Logger.error("SqliteManager", "Catch a SQLiteException when requery: ", e);
            checkSQLiteException(context, e);
            // false here means requery hit a handled low-storage error; a normal requery failure
            // also gives false through success.
            return false;
        } finally {
            if (Logger.SQLITE_ENABLED) Logger.verbose("SqliteManager", "requery END, result=" + success);
        }
        return success;
    }

    /**
     * Handle SQLiteException in update operation.
     */
    public static int update(Context context, ContentResolver resolver, Uri uri,
            ContentValues values, String where, String[] selectionArgs) {

        // -1 stays the result if update throws, which lets callers tell a handled failure apart
        // from 0 rows updated.
        int c = -1;

        try {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", "update START, uri=" + uri);
            }
            c = resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            if (Logger.SQLITE_ENABLED) Logger.error("SqliteManager", "Catch a SQLiteException when update: ", e);
            checkSQLiteException(context, e);
            return -1;
        } finally {
            if (Logger.SQLITE_ENABLED) Logger.verbose("SqliteManager", "update END, result=" + c);
        }
        return c;
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri,
            String where, String[] selectionArgs) {

        // -1 signals a handled low-storage failure. A caller that adds delete results must allow
        // for this negative value.
        int c = -1;

        try {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", true, true, "delete START, uri=" + uri + ", where=" + where);
            }
            c = resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            if (Logger.SQLITE_ENABLED) {
                Logger.error("SqliteManager", "Catch a SQLiteException when delete: ", e);
            }
            checkSQLiteException(context, e);
            return -1;
        } finally {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", "delete END, result=" + c);
            }
        }
        return c;
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri,
            ContentValues values) {

        Uri c = null;

        try {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", "insert START, uri=" + uri);
            }
            // Inserts go through ConversationManager.insert rather than resolver.insert directly,
            // but the same exception handling applies.
            c = ConversationManager.insert(resolver, uri, values);
        } catch (SQLiteException e) {
            if (Logger.SQLITE_ENABLED) {
                Logger.error("SqliteManager", "Catch a SQLiteException when insert: ", e);
            }
            checkSQLiteException(context, e);
            return null;
        } finally {
            if (Logger.SQLITE_ENABLED) {
                Logger.verbose("SqliteManager", "insert END, result=" + c);
            }
        }
        return c;
    }

    /**
     * Return a LIKE expression to query words starting with keyword in words.
     *
     * @param words : Field name.
     * @param keyword
     */
    public static String getSQLLikeString(CharSequence words, CharSequence keyword) {
        // sqlEscapeString quotes each pattern and doubles any embedded single quotes.
        String matchStartWith = DatabaseUtils.sqlEscapeString(keyword + "%");
        String matchStartWithNextWord = DatabaseUtils.sqlEscapeString(keyword + "% %");
        String matchStartWithTheWord = DatabaseUtils.sqlEscapeString("% " + keyword+"%");
        // Example: words "name", keyword "jo" gives name LIKE 'jo%' or name LIKE 'jo% %' or name
        // LIKE '% jo%', which matches text that starts with "jo" or has a word starting with "jo"
        // after a space.
        String cond = "" + words + " LIKE " + matchStartWith;
        cond += " or " + words + " LIKE " + matchStartWithNextWord;
        cond += " or " + words + " LIKE " + matchStartWithTheWord;
        return cond;
    }

    /**
     * Used to group a condition, for example "(a or b)", so it combines correctly with AND in a
     * larger where clause.
     */
    public static final String wrapParenthesis(CharSequence cond) {
        return "(" + cond + ")";
    }
}
