/*
 * Tests TaskManager's grouped background tasks and its SimpleAsyncTask. The first test blocks a
 * group-1 task on a latch and queues a second task in the same group. It shows an ungrouped task
 * finishing while both wait, and it uses hasConflict to see whether a group has work pending. The
 * second test throws from the background step and checks that the result step still runs on the
 * main looper's thread.
 */
package com.motorola.messaging.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    /**
     * Draft saves (group 1): a save queued while another runs waits for it, so the writes keep
     * their order, while ungrouped work goes on; the group is free again once both have run.
     */
    @Test
    public void tasksOfOneGroupRunOneAtATimeInOrder() throws Exception {
        TaskManager taskManager = TaskManager.getInstance();
        // The latch holds the first task until the assertions below have seen group 1 busy.
        final CountDownLatch release = new CountDownLatch(1);
        // Synchronized because the tasks append from background threads.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        taskManager.runBackgroundTask(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            order.add("first");
        }, 1, "save_drafts");
        TaskManager.Task<?> second = taskManager.runBackgroundTask(() -> order.add("second"), 1,
                "update_draft_sms");

        // With the first task held on the latch, group 1 is busy, while group 2, never used, is
        // free.
        assertTrue(taskManager.hasConflict(1));
        assertFalse(taskManager.hasConflict(2));
        // blockUntilFinish makes the ungrouped task finish before the latch opens, fixing it first
        // in the order.
        taskManager.runBackgroundTask(() -> order.add("ungrouped"), "async_delete").blockUntilFinish();

        release.countDown();
        // Waiting for the second task also covers the first, since it can only run after it.
        second.blockUntilFinish();
        assertEquals(Arrays.asList("ungrouped", "first", "second"), order);
        assertFalse(taskManager.hasConflict(1));
    }

    /** The result step runs on the result handler's thread, also when the background step fails. */
    @Test
    public void simpleAsyncTaskPostsItsResultAfterTheBackgroundStep() throws Exception {
        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        // The 3 is the task's group, which lets the test poll hasConflict(3) to learn when the
        // task is done.
        new TaskManager.SimpleAsyncTask(new Handler(Looper.getMainLooper()), 3) {
            @Override
            protected void doInBackground() {
                steps.add("background");
                // The throw stands for a failed background step.
                throw new IllegalStateException("attachment failed");
            }

            @Override
            protected void onPostExecute() {
                steps.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
            }
        }.execute("add_media");

        // Polls up to 500 times at 10 ms, about 5 s, for group 3 to clear, then idles the main
        // looper so the posted result step runs.
        for (int i = 0; i < 500 && TaskManager.getInstance().hasConflict(3); i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        // "main" shows the result step ran on the handler's looper, after the background step.
        assertEquals(Arrays.asList("background", "main"), steps);
    }
}
