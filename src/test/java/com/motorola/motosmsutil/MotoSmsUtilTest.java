package com.motorola.motosmsutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job: SmsApp's length service gives {msgCount, codeUnitCount, codeUnitsRemaining, codeUnitSize,
 * languageTable, languageShiftTable} on a GSM phone, and the split that matches it.
 */
@RunWith(RobolectricTestRunner.class)
public class MotoSmsUtilTest {

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Test
    public void plainTextTakes160SeptetsThen153PerSegment() {
        assertArrayEquals(new int[] {1, 5, 155, 1, 0, 0}, MotoSmsUtil.calculateLength("hello", false));
        assertArrayEquals(new int[] {1, 160, 0, 1, 0, 0},
                MotoSmsUtil.calculateLength(repeat("a", 160), false));
        assertArrayEquals(new int[] {2, 161, 145, 1, 0, 0},
                MotoSmsUtil.calculateLength(repeat("a", 161), false));
        ArrayList<String> parts = MotoSmsUtil.divideMessage(repeat("a", 161));
        assertEquals(Arrays.asList(repeat("a", 153), repeat("a", 8)), parts);
    }

    @Test
    public void extensionTableCharactersTakeTwoSeptetsAndStayWhole() {
        assertArrayEquals(new int[] {1, 160, 0, 1, 0, 0},
                MotoSmsUtil.calculateLength(repeat("\u20ac", 80), false));
        String text = repeat("a", 152) + "{" + repeat("b", 7);
        assertArrayEquals(new int[] {2, 161, 145, 1, 0, 0}, MotoSmsUtil.calculateLength(text, false));
        // The escape and the brace are not cut apart: the brace starts the second part.
        assertEquals(Arrays.asList(repeat("a", 152), "{" + repeat("b", 7)),
                MotoSmsUtil.divideMessage(text));
    }

    @Test
    public void textOutsideTheAlphabetIsSixteenBitUnlessForcedTo7Bit() {
        String cyrillic70 = repeat("\u0416", 70);
        assertArrayEquals(new int[] {1, 70, 0, 3, 0, 0}, MotoSmsUtil.calculateLength(cyrillic70, false));
        assertArrayEquals(new int[] {2, 71, 63, 3, 0, 0},
                MotoSmsUtil.calculateLength(cyrillic70 + "\u0416", false));
        assertEquals(Arrays.asList(repeat("\u0416", 67), repeat("\u0416", 4)),
                MotoSmsUtil.divideMessage(cyrillic70 + "\u0416"));
        // Forced to 7-bit, each character it cannot hold counts as one septet.
        assertArrayEquals(new int[] {1, 70, 90, 1, 0, 0}, MotoSmsUtil.calculateLength(cyrillic70, true));
    }

    @Test
    public void turkishTablesKeepTurkishTextIn7BitOnlyWhenSupported() {
        String turkish = "\u015fe\u011fer";
        assertEquals(3, MotoSmsUtil.calculateLength(turkish, false, false, false, "tur")[3]);
        // The single shift table alone: a 4-octet header costs 5 septets, and ş and ğ take two each.
        assertArrayEquals(new int[] {1, 7, 148, 1, 0, 1},
                MotoSmsUtil.calculateLength(turkish, false, true, false, "tur"));
        // With the locking shift table too, ş and ğ take one septet each and the header stays one
        // table long.
        assertArrayEquals(new int[] {1, 5, 150, 1, 1, 0},
                MotoSmsUtil.calculateLength(turkish, false, true, true, "tur"));
    }
}
