package com.motorola.messaging.pdu;

/**
 * M-Read-Rec.ind: a read report this client sends for a received message.
 */
public class ReadRecInd extends GenericPdu {

    public ReadRecInd(EncodedStringValue from, byte[] messageId, int mmsVersion, int readStatus,
            EncodedStringValue[] to) throws InvalidHeaderValueException {
        super();
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_REC_IND);
        setFrom(from);
        mPduHeaders.setTextString(messageId, PduHeaders.MESSAGE_ID);
        setMmsVersion(mmsVersion);
        mPduHeaders.setEncodedStringValues(to, PduHeaders.TO);
        mPduHeaders.setOctet(readStatus, PduHeaders.READ_STATUS);
    }

    ReadRecInd(PduHeaders headers) {
        super(headers);
    }

    /**
     * @param value the date in seconds since the epoch
     */
    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }
}
