package com.motorola.messaging.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.motorola.messaging.settings.CustomerManager;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Sms7BitEncodingTranslatorTest {

    /**
     * Job: with forced 7-bit encoding on a GSM phone, characters the GSM alphabet has are kept,
     * the others are replaced from the 3GPP translation table, and a text with a character that
     * neither holds gives null, so the text is sent as it was.
     */
    @Test
    public void translatesThroughTheTableOrGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        CustomerManager.init(context);
        MessageSettings.init(context);
        Sms7BitEncodingTranslator translator = new Sms7BitEncodingTranslator(context);

        assertEquals("Cr\u00e8me br\u00f9l\u00e9e \"ok\" A {x}",
                translator.translate("Cr\u00e8me br\u00fbl\u00e9e \u201cok\u201d \u00c0 {x}", false));
        assertNull(translator.translate("\u0416uk", false));
    }
}
