package com.motorola.messaging.mime;

import android.content.Context;
import android.util.SparseIntArray;

import com.android.internal.telephony.GsmAlphabet;

/**
 * Turns text into text that 7-bit SMS encoding can hold, replacing the characters it cannot hold
 * through the translation table (e.g. an accented letter by the plain one).
 */
public class Sms7BitEncodingTranslator {

    private final Context mContext;

    public Sms7BitEncodingTranslator(Context context) {
        mContext = context;
    }

    /**
     * Keeps each character that 7-bit encoding holds (the GSM default alphabet and its extension
     * table, or ASCII for CDMA) and replaces each other one by its entry in the translation table.
     *
     * @return the translated text, or null when some character is neither encodable nor in the
     *         table.
     */
    public String translate(CharSequence text, boolean isCdmaFormat) {
        SparseIntArray table = Sms7BitSettingsProvider.getTableInstance(mContext);
        StringBuilder translated = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isCdmaFormat ? c < 0x80 : GsmAlphabet.isGsmSeptets(c)) {
                translated.append(c);
            } else {
                int to = table.get(c, -1);
                if (to == -1) {
                    return null;
                }
                translated.append((char) to);
            }
        }
        return translated.toString();
    }
}
