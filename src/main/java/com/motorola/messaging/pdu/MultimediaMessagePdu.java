package com.motorola.messaging.pdu;

/**
 * Multimedia Message Pdu.
 */
public class MultimediaMessagePdu extends GenericPdu {
    /**
     * Null until set by the two-argument constructor or setBody; getBody returns it as is.
     */
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
        super();
    }

    public MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }

    /**
     * Constructor.
     *
     * @param headers
     *            Headers for this PDU.
     */
    MultimediaMessagePdu(PduHeaders headers) {
        super(headers);
    }

    /**
     * Get body of the PDU.
     *
     * @return A PduBody object which contains multi-parts of PDU.
     */
    public PduBody getBody() {
        return mMessageBody;
    }

    /**
     * Set body of the PDU.
     *
     * @param body
     *            A PduBody object which contains multi-parts to be set.
     */
    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    /**
     * Get Subject.
     *
     * @return the value
     */
    public EncodedStringValue getSubject() {
        // Subject, recipients, priority and date are read from and written to mPduHeaders rather
        // than held in this object.
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    /**
     * Set Subject.
     *
     * @param value
     *            the value
     */
    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.SUBJECT);
    }

    /**
     * Get To.
     *
     * @return the value
     */
    public EncodedStringValue[] getTo() {
        // Returns every value of the header as an array, since a message can have several
        // recipients.
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    /**
     * Get Cc.
     *
     * @return the value
     */
    public EncodedStringValue[] getCc() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.CC);
    }

    /**
     * Get Bcc.
     *
     * @return the value
     */
    public EncodedStringValue[] getBcc() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.BCC);
    }

    /**
     * Get priority.
     *
     * @return the value
     */
    public int getPriority() {
        return mPduHeaders.getOctet(PduHeaders.PRIORITY);
    }

    /**
     * Set priority.
     *
     * @param value
     *            the value
     * @throws InvalidHeaderValueException
     *             if the value is wrong
     */
    public void setPriority(int value) throws InvalidHeaderValueException {
        // Range checking is left to PduHeaders.setOctet; its exception passes straight to the
        // caller.
        mPduHeaders.setOctet(value, PduHeaders.PRIORITY);
    }

    /**
     * Get Date.
     *
     * @return the value
     */
    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    /**
     * Set Date.
     *
     * @param value
     *            the value
     */
    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }

}
