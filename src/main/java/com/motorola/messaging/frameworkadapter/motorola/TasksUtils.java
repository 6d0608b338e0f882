/*
 * Constant strings for launching a new-task intent: its action name and the extra keys for title,
 * description and URI.
 */
package com.motorola.messaging.frameworkadapter.motorola;

public class TasksUtils {
    public static final String ACTION_NEW_TASKIFY = "com.motorola.blur.tasks.ACTION_NEW_TASKIFY";
    public static final String INTENTEXTRA_STRING_TASKIFY_TITLE = "title";
    public static final String INTENTEXTRA_STRING_TASKIFY_DESCRIPTION = "description";
    public static final String INTENTEXTRA_STRING_TASKIFY_URI = "uri";
}
