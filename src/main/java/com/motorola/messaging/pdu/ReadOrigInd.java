package com.motorola.messaging.pdu;

/**
 * M-Read-Orig.ind: the read report of a sent message, as the MMSC passes it on.
 */
public class ReadOrigInd extends GenericPdu {

    ReadOrigInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }
}
