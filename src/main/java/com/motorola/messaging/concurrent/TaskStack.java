package com.motorola.messaging.concurrent;

import android.text.TextUtils;

import com.motorola.messaging.logger.Logger;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Requests served newest first by one worker thread. Pushing a request whose id is already
 * waiting drops the older one, so the same id is not served twice.
 */
public class TaskStack {
    private static final String TAG = "TaskStack";

    public interface TaskRequest {
        String getId();
        Runnable getRunnable();
    }

    private final LinkedList<TaskRequest> mRequests = new LinkedList<TaskRequest>();
    // The worker runs while requests wait and ends when none is left.
    private boolean mWorkerRunning;

    public TaskStack() {
    }

    public void push(TaskRequest request) {
        synchronized (mRequests) {
            Iterator<TaskRequest> it = mRequests.iterator();
            while (it.hasNext()) {
                if (TextUtils.equals(it.next().getId(), request.getId())) {
                    it.remove();
                }
            }
            mRequests.addFirst(request);
            if (!mWorkerRunning) {
                mWorkerRunning = true;
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve();
                    }
                }, TAG);
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    private void serve() {
        while (true) {
            TaskRequest request;
            synchronized (mRequests) {
                request = mRequests.poll();
                if (request == null) {
                    mWorkerRunning = false;
                    return;
                }
            }
            try {
                request.getRunnable().run();
            } catch (RuntimeException e) {
                Logger.error(TAG, "request " + request.getId() + " failed", e);
            }
        }
    }
}
