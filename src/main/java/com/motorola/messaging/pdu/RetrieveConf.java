package com.motorola.messaging.pdu;

/**
 * M-Retrieve.conf: a retrieved message.
 */
public class RetrieveConf extends MultimediaMessagePdu {

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    /**
     * The X-Mms-Retrieve-Status, RETRIEVE_STATUS_OK when the header is absent (it is optional and
     * only sent on errors).
     */
    public int getRetrieveStatus() {
        int status = mPduHeaders.getOctet(PduHeaders.RETRIEVE_STATUS);
        return status == 0 ? PduHeaders.RETRIEVE_STATUS_OK : status;
    }
}
