/*
 * Displays the to-do of a vCalendar file in a dialog. onCreate reads the intent's data uri through
 * readVTodo, which unfolds continued lines and passes each line inside the first
 * BEGIN:VTODO/END:VTODO block to readProperty. The fields found build the dialog text, and
 * formatDate rewrites the due value. Dismissing the dialog finishes the activity, and onDestroy
 * removes that listener before dismissing, so teardown does not call finish a second time.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.messaging.frameworkadapter.motorola.TasksUtils;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.vcard.VCardEntryConstructor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the to-do (VTODO) of a vCalendar attachment: its summary, description, due date,
 * priority and status, and offers to save it as a task when a tasks app takes it.
 */
public class VTodoViewActivity extends Activity {
    private static final String TAG = "VTodoViewActivity";

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing; the dismiss listener clears
     * it.
     */
    private AlertDialog mDialog;

    /** The properties of the first VTODO of a vCalendar file. */
    static class VTodo {
        /**
         * Each field holds the unescaped value of the last matching property line in the block, or
         * null when the block has none.
         */
        String summary;
        String description;
        String due;
        String priority;
        String status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();
        VTodo todo = null;
        if (uri != null) {
            try {
                todo = readVTodo(uri);
            } catch (IOException | SecurityException e) {
                Logger.warn(TAG, "Cannot read " + uri + ": " + e);
            }
        }
        if (todo == null) {
            finish();
            return;
        }

        StringBuilder message = new StringBuilder();
        // The description comes first, and appendLine skips empty values, so the text has no blank
        // lines.
        appendLine(message, todo.description);
        if (!TextUtils.isEmpty(todo.due)) {
            appendLine(message, getString(R.string.vtodo_due, formatDate(todo.due)));
        }
        if (!TextUtils.isEmpty(todo.priority)) {
            appendLine(message, getString(R.string.vtodo_priority, todo.priority));
        }
        if (!TextUtils.isEmpty(todo.status)) {
            appendLine(message, getString(R.string.vtodo_status, todo.status));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(TextUtils.isEmpty(todo.summary)
                        ? getString(R.string.vtodo_no_summary) : todo.summary)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null);

        // Saving needs a tasks app; without one the task is only shown.
        final Intent saveIntent = new Intent(TasksUtils.ACTION_NEW_TASKIFY)
                .putExtra(TasksUtils.INTENTEXTRA_STRING_TASKIFY_TITLE, todo.summary)
                .putExtra(TasksUtils.INTENTEXTRA_STRING_TASKIFY_DESCRIPTION, todo.description)
                .putExtra(TasksUtils.INTENTEXTRA_STRING_TASKIFY_URI, uri.toString());
        // resolveActivity returns null when no installed activity handles the intent; the save
        // button is then left out and only Cancel remains.
        if (saveIntent.resolveActivity(getPackageManager()) != null) {
            builder.setPositiveButton(R.string.vtodo_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(saveIntent);
                }
            });
        }

        mDialog = builder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared here so onDestroy finds nothing left to dismiss.
                mDialog = null;
                finish();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            // Removing the listener first keeps this dismiss from calling finish while the
            // activity is being destroyed.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private static void appendLine(StringBuilder sb, String line) {
        if (!TextUtils.isEmpty(line)) {
            // A newline goes only between entries: "a" then "b" gives "a\nb", with no leading or
            // trailing newline.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
    }

    /**
     * Reads the first VTODO of the file, or null if it has none. Folded lines (continued by a
     * leading space or tab) are joined first.
     */
    private VTodo readVTodo(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            VTodo todo = null;
            // pending holds the previous logical line until the next physical line shows it is not
            // continued, so each line is handled one iteration late.
            String pending = null;
            String line;
            while (true) {
                line = reader.readLine();
                // A continuation drops only its one leading character: "DESCRIPTION:Buy" followed
                // by " milk" becomes "DESCRIPTION:Buymilk".
                if (line != null && pending != null
                        && (line.startsWith(" ") || line.startsWith("\t"))) {
                    pending += line.substring(1);
                    continue;
                }
                if (pending != null) {
                    if (todo == null) {
                        if (pending.trim().equalsIgnoreCase("BEGIN:VTODO")) {
                            todo = new VTodo();
                        }
                    } else if (pending.trim().equalsIgnoreCase("END:VTODO")) {
                        return todo;
                    } else {
                        readProperty(todo, pending);
                    }
                }
                // At end of input the last pending line has just been handled, so a block without
                // END:VTODO still returns what was read.
                if (line == null) {
                    return todo;
                }
                pending = line;
            }
        } finally {
            reader.close();
        }
    }

    private static void readProperty(VTodo todo, String line) {
        // Only the first colon splits the name from the value, so colons in the value survive:
        // "SUMMARY;LANGUAGE=en:Call: back" gives name "SUMMARY" once the parameters after the
        // semicolon are cut, and value "Call: back".
        int colon = line.indexOf(':');
        if (colon < 0) {
            return;
        }
        String name = line.substring(0, colon);
        int semicolon = name.indexOf(';');
        if (semicolon >= 0) {
            name = name.substring(0, semicolon);
        }
        String value = VCardEntryConstructor.unescape(line.substring(colon + 1));
        if (name.equalsIgnoreCase("SUMMARY")) {
            todo.summary = value;
        } else if (name.equalsIgnoreCase("DESCRIPTION")) {
            todo.description = value;
        } else if (name.equalsIgnoreCase("DUE")) {
            todo.due = value;
        } else if (name.equalsIgnoreCase("PRIORITY")) {
            todo.priority = value;
        } else if (name.equalsIgnoreCase("STATUS")) {
            todo.status = value;
        }
    }

    /**
     * A date (yyyyMMdd) or date-time (yyyyMMddTHHmmss, UTC when it ends in Z) in the user's
     * format; the value as it is if it is neither.
     */
    private static String formatDate(String value) {
        try {
            // A value of exactly eight characters is read as a date only; any other length tries
            // the date-time pattern.
            if (value.length() == 8) {
                SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.US);
                return DateFormat.getDateInstance().format(parser.parse(value));
            }
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            // Without Z the time is read in the device's default zone; parse stops after the
            // seconds, so the Z is never parsed and only selects UTC here.
            if (value.endsWith("Z")) {
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            Date date = parser.parse(value);
            return DateFormat.getDateTimeInstance().format(date);
        } catch (ParseException e) {
            return value;
        }
    }
}
