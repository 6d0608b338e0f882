/*
 * Thin logging wrapper over android.util.Log. debug and verbose pass through a private log method,
 * which prints when the build is eng or userdebug, or otherwise when the "Conversations" tag is
 * loggable at the matching level. It can add a thread-id prefix and a short caller chain. warn,
 * error and info always write straight to Log. The formatted variants run their arguments through
 * logFormat, which expands String arrays before calling String.format.
 */
package com.motorola.messaging.logger;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Logger {
    private static String BUILD_TYPE = Build.TYPE;
    /**
     * Computed once at class load from Build.TYPE; LOG_ENABLED and the other development flags
     * derive from it.
     */
    public static final boolean IS_DEBUG_BUILD = BUILD_TYPE.equals("eng") || BUILD_TYPE.equals("userdebug");
    public static final boolean MSG_DEVELOPMENT = IS_DEBUG_BUILD;
    public static final boolean MSG_UT = BUILD_TYPE.equals("eng");
    public static final boolean LOG_ENABLED = MSG_DEVELOPMENT;
    public static final boolean MSG_DEBUG_ALL = false;
    public static final boolean SQLITE_ENABLED = MSG_DEVELOPMENT;
    static final File fileToSdCard = new File(Environment.getExternalStorageDirectory(), "TxtMsgLog.txt");

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Joins the elements with ", " inside brackets; for example {"a","b"} becomes "[a, b]" and an
     * empty array becomes "[]". A null array would throw at the length read.
     */
    private static String prettyArray(String[] stringList) {
        int len = stringList.length;
        if (len == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        int last = len - 1;
        for (int i = 0; i < last; i++) {
            sb.append(stringList[i]);
            sb.append(", ");
        }
        sb.append(stringList[last]);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns null when the format or the argument array is null. Each String[] argument is
     * replaced in place by its pretty form, so an array passed explicitly by the caller is
     * changed. The result is prefixed with the thread id. Example: ("%s %d", {"a","b"}, 5) gives
     * "[<thread id>] [a, b] 5".
     */
    private static String logFormat(String msg, Object... args) {
        if (msg == null || args == null) {
            return null;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String[]) {
                args[i] = prettyArray((String[]) args[i]);
            }
        }
        return "[" + Thread.currentThread().getId() + "] " + String.format(msg, args);
    }

    public static void debug(String tag, String strLog) {
        // Every public debug and verbose entry point passes 12 as the stack-depth limit, so at
        // most nine frames, indices 3 to 11, are printed.
        log(tag, false, false, 12, false, strLog);
    }

    public static void debug(String tag, String logFormat, Object... logArguments) {
        log(tag, false, false, 12, false, logFormat, logArguments);
    }

    public static void debug(String tag, boolean showThreadInfo, boolean showStacktraceInfo, String strLog) {
        log(tag, showThreadInfo, showStacktraceInfo, 12, false, strLog);
    }

    public static void verbose(String tag, String strLog) {
        log(tag, false, false, 12, true, strLog);
    }

    public static void verbose(String tag, String logFormat, Object... logArguments) {
        log(tag, false, false, 12, true, logFormat, logArguments);
    }

    public static void verbose(String tag, boolean showThreadInfo, boolean showStacktraceInfo, String strLog) {
        log(tag, showThreadInfo, showStacktraceInfo, 12, true, strLog);
    }

    private static void log(String tag, boolean showThreadInfo, boolean showStacktraceInfo, int maxStacktraceLevel,
            boolean isVerbose, String stLog) {
        // The level checks use the fixed "Conversations" tag, not the caller's tag; 2 and 3 are
        // Log.VERBOSE and Log.DEBUG.
        if (LOG_ENABLED || ((isVerbose && Log.isLoggable("Conversations", 2)) || (!isVerbose && Log.isLoggable(
                "Conversations", 3)))) {
            StringBuilder strToLog = new StringBuilder();
            if (showThreadInfo) {
                addThread(strToLog);
            }
            if (stLog != null) {
                strToLog.append(stLog);
            } else {
                // A null message, including a null result from logFormat, is printed as the
                // literal "null".
                strToLog.append("null");
            }
            if (showStacktraceInfo) {
                addStackTrace(strToLog, maxStacktraceLevel);
            }
            if (isVerbose) {
                Log.v(tag, strToLog.toString());
            } else {
                Log.d(tag, strToLog.toString());
            }
        }
    }

    /**
     * Formatting happens before the enable check, so its cost is paid even when nothing is
     * printed.
     */
    private static void log(String tag, boolean showThreadInfo, boolean showStacktraceInfo, int maxStacktraceLevel,
            boolean isVerbose, String logFormat, Object... logArguments) {
        log(tag, showThreadInfo, showStacktraceInfo, maxStacktraceLevel, isVerbose, logFormat(logFormat,
                logArguments));
    }

    public static void warn(String tag, String strLog) {
        Log.w(tag, strLog);
    }

    public static void warn(String tag, String logFormat, Object... logArguments) {
        Log.w(tag, logFormat(logFormat, logArguments));
    }

    public static void warn(String tag, String strLog, Throwable tr) {
        Log.w(tag, strLog, tr);
    }

    public static void error(String tag, String strLog) {
        Log.e(tag, strLog);
    }

    public static void error(String tag, String strLog, Throwable tr) {
        Log.e(tag, strLog, tr);
    }

    public static void info(String tag, String strLog) {
        Log.i(tag, strLog);
    }

    /**
     * Appends "[<id>] " and returns the same builder so calls can be chained.
     */
    public static StringBuilder addThread(StringBuilder strToLog) {
        Thread th = Thread.currentThread();
        strToLog.append("[");
        strToLog.append(th.getId());
        strToLog.append("] ");
        return strToLog;
    }

    /**
     * Appends " <- " and then method names from index 3 up to the lesser of maxLogCount and the
     * stack depth, which skips the first three frames. Example: with 20 frames and a limit of 12,
     * indices 3 to 11 give nine names. With three or fewer frames, only the leading " <- " is
     * added.
     */
    public static StringBuilder addStackTrace(StringBuilder strToLog, int maxLogCount) {
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        strToLog.append(" <- ");
        int logCount = stackElements.length > maxLogCount ? maxLogCount : stackElements.length;
        for (int i = 3; i < logCount; i++) {
            strToLog.append(stackElements[i].getMethodName());
            // The separator is left off after the last name, so the text never ends in a dangling
            // arrow.
            if (i + 1 != logCount) {
                strToLog.append(" <- ");
            }
        }
        return strToLog;
    }
}
