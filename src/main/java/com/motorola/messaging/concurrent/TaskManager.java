package com.motorola.messaging.concurrent;

import android.os.Handler;

import com.motorola.messaging.logger.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the app's work off the main thread, on three pools: background tasks, high-priority tasks
 * (MMS transactions, which block on the network for long, so several run side by side) and
 * low-priority tasks (one at a time).
 *
 * A task may name a conflict group. Group 0 is no group; the tasks of any other group run one at a
 * time, in the order they were submitted, so for example draft writes keep their order.
 */
public class TaskManager {
    private static final String TAG = "TaskManager";

    private static final int BACKGROUND_THREADS = 4;
    private static final int HIGH_PRIORITY_THREADS = 3;

    private static TaskManager sInstance;

    private final ExecutorService mBackgroundExecutor;
    private final ExecutorService mHighPriorityExecutor;
    private final ExecutorService mLowPriorityExecutor;

    // Conflict groups with a task queued or running. Each holds the tasks waiting behind the one
    // that runs.
    private final HashMap<Integer, ArrayDeque<Task<?>>> mGroups =
            new HashMap<Integer, ArrayDeque<Task<?>>>();

    private TaskManager() {
        mBackgroundExecutor = Executors.newFixedThreadPool(BACKGROUND_THREADS,
                new PoolThreadFactory("bg", Thread.NORM_PRIORITY - 1));
        mHighPriorityExecutor = Executors.newFixedThreadPool(HIGH_PRIORITY_THREADS,
                new PoolThreadFactory("high", Thread.NORM_PRIORITY));
        mLowPriorityExecutor = Executors.newSingleThreadExecutor(
                new PoolThreadFactory("low", Thread.MIN_PRIORITY));
    }

    public static synchronized TaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new TaskManager();
        }
        return sInstance;
    }

    public Task<?> runBackgroundTask(Runnable runnable, String name) {
        return runBackgroundTask(runnable, 0, name);
    }

    public Task<?> runBackgroundTask(Runnable runnable, int conflictGroup, String name) {
        return submit(new Task<Void>(this, runnable, conflictGroup, name, mBackgroundExecutor));
    }

    public Task<?> runHighPriorityTask(Runnable runnable, String name) {
        return submit(new Task<Void>(this, runnable, 0, name, mHighPriorityExecutor));
    }

    public Task<?> runLowPriorityTask(Runnable runnable, String name) {
        return submit(new Task<Void>(this, runnable, 0, name, mLowPriorityExecutor));
    }

    /**
     * @return true while a task of the group is queued or running.
     */
    public boolean hasConflict(int conflictGroup) {
        synchronized (mGroups) {
            return mGroups.containsKey(conflictGroup);
        }
    }

    private Task<?> submit(Task<?> task) {
        if (task.mConflictGroup != 0) {
            synchronized (mGroups) {
                ArrayDeque<Task<?>> waiting = mGroups.get(task.mConflictGroup);
                if (waiting != null) {
                    waiting.add(task);
                    return task;
                }
                mGroups.put(task.mConflictGroup, new ArrayDeque<Task<?>>());
            }
        }
        task.mExecutor.execute(task.mFuture);
        return task;
    }

    private void onTaskFinished(Task<?> task) {
        if (task.mConflictGroup == 0) {
            return;
        }
        Task<?> next;
        synchronized (mGroups) {
            ArrayDeque<Task<?>> waiting = mGroups.get(task.mConflictGroup);
            next = waiting.poll();
            if (next == null) {
                mGroups.remove(task.mConflictGroup);
            }
        }
        if (next != null) {
            next.mExecutor.execute(next.mFuture);
        }
    }

    public static class Task<T> {
        private final int mConflictGroup;
        private final ExecutorService mExecutor;
        private final FutureTask<T> mFuture;

        private Task(final TaskManager manager, final Runnable runnable, int conflictGroup,
                final String name, ExecutorService executor) {
            mConflictGroup = conflictGroup;
            mExecutor = executor;
            mFuture = new FutureTask<T>(new Runnable() {
                @Override
                public void run() {
                    Thread thread = Thread.currentThread();
                    String poolName = thread.getName();
                    if (name != null) {
                        thread.setName(name);
                    }
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        Logger.error(TAG, "task " + name + " failed", e);
                    } finally {
                        thread.setName(poolName);
                        manager.onTaskFinished(Task.this);
                    }
                }
            }, null);
        }

        /**
         * Waits until the task has run. Returns at once if it already has.
         */
        public void blockUntilFinish() {
            try {
                mFuture.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Logger.error(TAG, "task failed", e);
            }
        }
    }

    /**
     * Work done in the background whose end is reported on the result handler's thread.
     */
    public static abstract class SimpleAsyncTask {
        private final Handler mResultHandler;
        private final int mConflictGroup;

        public SimpleAsyncTask(Handler resultHandler, int conflictGroup) {
            mResultHandler = resultHandler;
            mConflictGroup = conflictGroup;
        }

        /**
         * Runs on a background thread.
         */
        protected abstract void doInBackground();

        /**
         * Runs on the result handler's thread once doInBackground has returned, or has failed.
         */
        protected void onPostExecute() {
        }

        public void execute(String name) {
            TaskManager.getInstance().runBackgroundTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        doInBackground();
                    } finally {
                        mResultHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                }
            }, mConflictGroup, name);
        }
    }

    private static class PoolThreadFactory implements ThreadFactory {
        private final String mName;
        private final int mPriority;
        private int mCount;

        PoolThreadFactory(String name, int priority) {
            mName = name;
            mPriority = priority;
        }

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TaskManager-" + mName + "-" + (++mCount));
            thread.setPriority(mPriority);
            thread.setDaemon(true);
            return thread;
        }
    }
}
