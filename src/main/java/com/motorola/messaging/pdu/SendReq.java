package com.motorola.messaging.pdu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * M-Send.req: a message to send.
 */
public class SendReq extends MultimediaMessagePdu {
    private static final AtomicInteger sTransactionCount = new AtomicInteger();

    /**
     * A new send request with its message type, version, content type and a transaction id of
     * its own.
     */
    public SendReq() {
        super();
        try {
            setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
            setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
        } catch (InvalidHeaderValueException e) {
            // Both values are valid constants.
            throw new IllegalStateException(e);
        }
        mPduHeaders.setTextString("application/vnd.wap.multipart.related".getBytes(),
                PduHeaders.CONTENT_TYPE);
        mPduHeaders.setTextString(generateTransactionId(), PduHeaders.TRANSACTION_ID);
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    private static byte[] generateTransactionId() {
        String id = "T" + Long.toHexString(System.currentTimeMillis())
                + Integer.toHexString(sTransactionCount.incrementAndGet());
        return id.getBytes();
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.TO);
    }

    public void setCc(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.CC);
    }

    public void setBcc(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.BCC);
    }

    /**
     * @param value the expiry in seconds relative to the time the message is sent
     */
    public void setExpiry(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.EXPIRY);
    }

    public void setDeliveryReport(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.DELIVERY_REPORT);
    }

    public void setReadReport(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.READ_REPORT);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_CLASS);
    }

    /**
     * The message size in bytes, -1 when unknown.
     */
    public long getMessageSize() {
        return mPduHeaders.getLongInteger(PduHeaders.MESSAGE_SIZE);
    }
}
