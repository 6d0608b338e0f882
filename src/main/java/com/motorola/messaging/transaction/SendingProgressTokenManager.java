package com.motorola.messaging.transaction;

import java.util.HashMap;

/**
 * Keeps the sending-progress token of each outgoing MMS, keyed by its message id, from the moment
 * it is queued until SendTransaction has posted it.
 */
public class SendingProgressTokenManager {
    /**
     * The token when none was stored for a message.
     */
    public static final long NO_TOKEN = -1L;

    private static final HashMap<Object, Long> TOKEN_POOL = new HashMap<Object, Long>();

    public static synchronized long get(Object key) {
        Long token = TOKEN_POOL.get(key);
        return token != null ? token.longValue() : NO_TOKEN;
    }

    public static synchronized void put(Object key, long token) {
        TOKEN_POOL.put(key, token);
    }

    public static synchronized void remove(Object key) {
        TOKEN_POOL.remove(key);
    }
}
