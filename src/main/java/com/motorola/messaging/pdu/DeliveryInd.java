package com.motorola.messaging.pdu;

/**
 * M-Delivery.ind: the delivery report of a sent message.
 */
public class DeliveryInd extends GenericPdu {

    DeliveryInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(PduHeaders.STATUS);
    }
}
