/*
 * Reads the MMSC's reply to a send request from its parsed headers: response status, transaction
 * id and message id. Only code in this package can construct one.
 */
package com.motorola.messaging.pdu;

/**
 * M-Send.conf: the MMSC's answer to a send request.
 */
public class SendConf extends GenericPdu {

    SendConf(PduHeaders headers) {
        super(headers);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }
}
