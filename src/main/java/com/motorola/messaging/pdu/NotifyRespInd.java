/*
 * Builds an M-NotifyResp.ind from a version, a transaction ID and a status, validating each octet
 * through PduHeaders.setOctet.
 */
package com.motorola.messaging.pdu;

/**
 * M-NotifyResp.ind: the answer to a notification.
 */
public class NotifyRespInd extends GenericPdu {

    /**
     * Throws InvalidHeaderValueException when status is outside 0x80 to 0x87 or the version is
     * outside 0 to 0x7F.
     */
    public NotifyRespInd(int mmsVersion, byte[] transactionId, int status)
            throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND);
        setMmsVersion(mmsVersion);
        mPduHeaders.setTextString(transactionId, PduHeaders.TRANSACTION_ID);
        mPduHeaders.setOctet(status, PduHeaders.STATUS);
    }

    NotifyRespInd(PduHeaders headers) {
        super(headers);
    }
}
