/*
 * Small string helpers for messaging: unboxing a byte list, MIME encoded-word decoding and
 * encoding gated by the non-ASCII file name setting, and an emptiness test for editable text.
 */
package com.motorola.messaging.util;

import android.text.Editable;
import android.text.TextUtils;

import com.motorola.messaging.mime.DecoderUtil;
import com.motorola.messaging.mime.EncoderUtil;
import com.motorola.messaging.settings.MessageSettings;

import java.util.List;

public class StringUtils {
    public static final char SPACE_CHAR = " ".charAt(0);

    /**
     * Copies element by element; a null Byte in the list throws NullPointerException when unboxed.
     */
    public static byte[] toBytesArray(List<Byte> data) {
        Byte[] list = data.toArray(new Byte[data.size()]); 
        byte[] array = new byte[data.size()];
        for (int i = 0; i < data.size(); i++ ) {
            array[i] = list[i];
        }
        return array;
    }

    public static String getDecodedString(String src) {
        String decodedString = src;
        // When the setting is off, or src is null or empty, src comes back unchanged.
        if(MessageSettings.getMmsNonAsciiFileNameSupport() && !TextUtils.isEmpty(src)) {
            decodedString = DecoderUtil.decodeEncodedWords(src);
        }
        return decodedString;
    }

    public static String getEncodedString(String src) {
        String encodedString = src;
        if(MessageSettings.getMmsNonAsciiFileNameSupport() && !TextUtils.isEmpty(src)) {
            // EncoderUtil decides whether encoding is needed, so plain input may come back as is.
            encodedString = EncoderUtil.encodeIfNecessary(src, EncoderUtil.Usage.WORD_ENTITY, 0);
        }
        return encodedString;
    }
    
    public static boolean textIsNotEmpty(Editable body) {
        // A null body counts as empty, as does text whose string form is empty.
        return body != null && !TextUtils.isEmpty(body.toString());
    }    
}
