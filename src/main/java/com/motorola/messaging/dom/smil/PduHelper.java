/*
 * Extracts the body of a PDU byte array by running the inherited header and part parsing over its
 * own stream on those bytes.
 */
package com.motorola.messaging.dom.smil;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.PduParser;

import java.io.ByteArrayInputStream;

class PduHelper extends PduParser {
    private static final String TAG = "PduHelper";
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOG = DEBUG;

    private ByteArrayInputStream mPduDataStream = null;

    public PduHelper(byte[] pduDataStream) {
        super(pduDataStream);
        mPduDataStream = new ByteArrayInputStream(pduDataStream);
    }

    public PduBody getBody() {
        PduBody body = null;

        try {
            // Headers must be read first so the stream is positioned at the parts; the stream is
            // never reset, so a second call starts where the first one ended.
            PduHeaders headers = parseHeaders(mPduDataStream);
            if (LOCAL_LOG) {
                Logger.debug(TAG, "header=" + headers);
            }
            body = parseParts(mPduDataStream);
        } catch (Exception e) {
            Logger.warn(TAG, "exception to get body", e);
            body = null;
        }
        return body;
    }

}
