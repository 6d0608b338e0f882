package com.motorola.messaging.mime;

import org.apache.james.mime4j.codec.DecodeMonitor;

/**
 * Decodes RFC 2047 encoded words, through Apache mime4j.
 */
public class DecoderUtil {

    /**
     * Decodes each encoded word ("=?charset?B?...?=" or "=?charset?Q?...?=") in the text and keeps
     * the rest as it is. A word that cannot be decoded is kept as it is.
     */
    public static String decodeEncodedWords(String body) {
        return org.apache.james.mime4j.codec.DecoderUtil.decodeEncodedWords(body,
                DecodeMonitor.SILENT);
    }
}
