/*
 * Holds the header map that every PDU type reads and writes. Subclasses add typed accessors over
 * the same PduHeaders, and PduComposer reads it back through getPduHeaders. The public constructor
 * starts with empty headers, and the package one wraps headers built elsewhere.
 */
package com.motorola.messaging.pdu;

/**
 * The base of every PDU: its header fields.
 */
public class GenericPdu {
    PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    /**
     * Returns 0 when no type is set, which PduComposer.make treats as a type it cannot compose.
     */
    public int getMessageType() {
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    void setMessageType(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.MESSAGE_TYPE);
    }

    void setMmsVersion(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, PduHeaders.MMS_VERSION);
    }

    /**
     * The sender, null when absent.
     */
    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, PduHeaders.FROM);
    }
}
