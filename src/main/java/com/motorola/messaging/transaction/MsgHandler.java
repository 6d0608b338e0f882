/*
 * Extends the Android Handler with helpers that post a message after a delay in milliseconds,
 * keyed by its what code. Both sendDelayed variants first remove pending messages with the same
 * what, so a repeated call restarts the timer instead of adding a second message.
 * sendDelayedNoCancel lets messages pile up, and cancel drops every pending message for a what.
 */
package com.motorola.messaging.transaction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.messaging.logger.Logger;

public class MsgHandler extends Handler {
    private static final String TAG = "MsgHandler";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = (DEBUG ? Logger.MSG_DEVELOPMENT : false);

    public MsgHandler() {
        super();
    }

    /**
     * Messages are then handled on the thread of the given looper.
     */
    public MsgHandler(Looper looper) {
        super(looper);
    }

    public void sendDelayed(int what, long delay) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendMessageDelayed, what=" + what + ", timeout=" + delay);
        }
        removeMessages(what);
        Message msg = obtainMessage(what);
        sendMessageDelayed(msg, delay);
    }

    public void sendDelayed(int arg1, int what, long delay) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendMessageDelayed, arg1=" + arg1 +
                    ", what=" + what + ", timeout=" + delay);
        }
        removeMessages(what);
        Message msg = obtainMessage(what);
        msg.arg1 = arg1;
        sendMessageDelayed(msg, delay);
    }

    /**
     * Nothing pending is removed, so each call adds another message that carries arg in arg1 and
     * obj in obj.
     */
    public void sendDelayedNoCancel(int arg, Object obj, int what,
            long delay) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendMessageDelayed, arg1=" + arg +
                    ", obj=" + obj + ", what=" + what + ", timeout=" + delay);
        }
        Message msg = obtainMessage(what);
        msg.arg1 = arg;
        msg.obj = obj;
        sendMessageDelayed(msg, delay);
    }

    public void cancel(int what) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "removeMessages, what=" + what);
        }
        removeMessages(what);
    }
}
