/*
 * Builds the PDU either from a version and a transaction id, which set the message type, MMS
 * version and transaction id headers, or around headers already parsed.
 */
package com.motorola.messaging.pdu;

/**
 * M-Acknowledge.ind: confirms a retrieved message to the MMSC.
 */
public class AcknowledgeInd extends GenericPdu {

    public AcknowledgeInd(int mmsVersion, byte[] transactionId)
            throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND);
        setMmsVersion(mmsVersion);
        mPduHeaders.setTextString(transactionId, PduHeaders.TRANSACTION_ID);
    }

    AcknowledgeInd(PduHeaders headers) {
        super(headers);
    }
}
