/*
 * Sends an already stored MMS send request named by the intent's data Uri and reports the outcome
 * as the broadcast result code. The loaded PDU must have message type 128 and pass the text and
 * non-text size checks of the RETRIEVE content restriction before MmsMessageSender sends it. Each
 * failure kind maps to its own result code, and success sets -1.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.ExceedMessageSizeException;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.pdu.InvalidHeaderValueException;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.transaction.MmsMessageSender;
import com.motorola.messaging.util.MmsException;

/**
 * MMS Broadcast - Send MMS
 * Takes the Uri of a send request in the intent data, checks it against the
 * content size restrictions and sends it, reporting the outcome as the result code.
 */
public class SendMessageUriReceiver extends BroadcastReceiver {
    private static final String TAG = "SendMsgUriReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri msgUri = intent.getData();
        if (Logger.MSG_DEVELOPMENT) Logger.debug(TAG, "onReceive");
        try {
            if (msgUri != null) {
                PduPersister pStore = PduPersister.getPduPersister(context);
                // A stored PDU that is not a MultimediaMessagePdu fails this cast and is reported
                // as 100.
                MultimediaMessagePdu msg = (MultimediaMessagePdu) pStore.load(msgUri);
                // Only send requests can be sent
                if (128 != msg.getMessageType()) {
                    throw new InvalidHeaderValueException("Invalid Send request");
                }

                SmilModel smil = SmilModel.createNew(context, Model.CreationMode.RETRIEVE,
                        msg.getBody(), false);
                ContentRestriction mContentRestriction = ContentRestrictionManager
                        .getContentRestriction(Model.CreationMode.RETRIEVE);
                // A size check that throws ExceedMessageSizeException is reported as 103, and the
                // message is not sent.
                mContentRestriction.checkNonTextMediaSize(smil.getNonTextMediaSize());
                mContentRestriction.checkTextSize(smil.getTextSize());

                // The id given to the sender defaults to the Uri's row id and a send_token extra
                // overrides it. Example: a Uri ending in /42 with no extra sends with id 42.
                long msgId = ContentUris.parseId(msgUri);
                msgId = intent.getLongExtra("send_token", msgId);
                MmsMessageSender sender = new MmsMessageSender(context, msgUri);
                sendMessage(sender, msgId);
            } else {
                // A missing Uri is thrown as IllegalArgumentException so the shared handler sets
                // 100.
                throw new IllegalArgumentException("No Uri is set in the intent data");
            }
        } catch (ClassCastException e) {
            Logger.warn(TAG, "Illegal type of message.", e);
            onSendFailed(100);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Error Sending", e);
            onSendFailed(100);
        } catch (InvalidHeaderValueException e) {
            Logger.warn(TAG, "Error Sending", e);
            onSendFailed(102);
        } catch (MmsException e) {
            Logger.warn(TAG, "Error Sending", e);
            onSendFailed(101);
        } catch (ExceedMessageSizeException e) {
            Logger.warn(TAG, "Error Sending", e);
            onSendFailed(103);
        } catch (Throwable t) {
            Logger.warn(TAG, "Error Sending", t);
            onSendFailed(500);
        }
    }

    /**
     * Result codes only reach the sender of an ordered broadcast; -1 marks success.
     */
    private void onSendSuccess() {
        setResultCode(-1);
    }

    private void onSendFailed(int reason) {
        setResultCode(reason);
    }

    /**
     * A false return from sendMessage and any unexpected throwable give 500, a SecurityException
     * gives 200, and MmsException gives 101, the same code onReceive uses.
     */
    private void sendMessage(MmsMessageSender sender, long msgID) {
        try {
            if (Logger.MSG_DEVELOPMENT) {
                Logger.debug(TAG, "Sending Message, time: " + System.currentTimeMillis());
            }
            boolean send = sender.sendMessage(msgID);
            if (send) {
                onSendSuccess();
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.debug(TAG, "Sent Message: Success, time is: "
                            + System.currentTimeMillis());
                }
            } else {
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.debug(TAG, "Sent Message: Failed, time is: " + System.currentTimeMillis());
                }
                onSendFailed(500);
            }
        } catch (SecurityException e) {
            Logger.warn(TAG, "Error with MmsMessageSender.sendMessage: ", e);
            onSendFailed(200);
        } catch (MmsException e) {
            Logger.warn(TAG, "Error with mms", e);
            onSendFailed(101);
        } catch (Throwable t) {
            Logger.warn(TAG, "Unknown error", t);
            onSendFailed(500);
        }
    }

}
