package com.motorola.messaging.transaction;

import com.motorola.messaging.util.MmsException;

/**
 * Implemented by components that send a message identified by a token.
 */
public interface MessageSender {
    /**
     * To send out a message.
     *
     * @param token identifier of the message being sent.
     * @return if the message request is accepted for sending.
     * @throws MmsException if sending the message fails.
     */
    public boolean sendMessage(long token) throws MmsException;
}
