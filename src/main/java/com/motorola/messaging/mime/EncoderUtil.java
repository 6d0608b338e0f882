package com.motorola.messaging.mime;

/**
 * Encodes text as RFC 2047 encoded words when it needs to be, through Apache mime4j.
 */
public class EncoderUtil {

    /**
     * Where the encoded text goes, which decides the characters a Q-encoded word may keep.
     */
    public enum Usage {
        /** In a header field's text (RFC 2047 section 5 (1)). */
        TEXT_TOKEN,
        /** In a word entity, such as a parameter or a phrase (RFC 2047 section 5 (3)). */
        WORD_ENTITY
    }

    /**
     * @param usedCharacters the characters already on the header line before the text.
     * @return the text as it is when it holds only printable ASCII (and no run of whitespace or
     *         encoded-word start), otherwise one or more encoded words.
     */
    public static String encodeIfNecessary(String text, Usage usage, int usedCharacters) {
        return org.apache.james.mime4j.codec.EncoderUtil.encodeIfNecessary(text,
                usage == Usage.TEXT_TOKEN
                        ? org.apache.james.mime4j.codec.EncoderUtil.Usage.TEXT_TOKEN
                        : org.apache.james.mime4j.codec.EncoderUtil.Usage.WORD_ENTITY,
                usedCharacters);
    }
}
