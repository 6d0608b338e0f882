/*
 * Exercises the one-hour MMS send limit: it registers MmsProvider and MmsSmsProvider under the
 * "mms" and "mms-sms" authorities, seeds one send record two hours old, and counts sends through
 * RateController until the limit is passed. A second thread then gives the user's answer while the
 * test thread calls isAllowedByUser, and the test checks that ConfirmRateLimitActivity was
 * started.
 */
package com.motorola.messaging.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.motorola.messaging.activity.ConfirmRateLimitActivity;
import com.motorola.messaging.stubs.MmsProvider;
import com.motorola.messaging.stubs.MmsSmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateControllerTest {
    /**
     * Job: past 100 MMS sent within the hour the sender must ask the user, and waits for the
     * answer. Sends older than an hour do not count.
     */
    @Test
    public void hundredSendsInAnHourNeedTheUsersConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
        RateController.init(app);
        RateController rate = RateController.getInstance();

        ContentValues old = new ContentValues();
        // 2 * 60 * 60 * 1000 = 7,200,000 ms back, outside the hour, so this row must not count
        // toward the 100.
        old.put("sent_time", System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        app.getContentResolver().insert(Uri.parse("content://mms/rate"), old);
        // With the old row counted these 99 would already make 100; the assertFalse shows it is
        // left out.
        for (int i = 0; i < 99; i++) {
            rate.update();
        }
        assertFalse(rate.isLimitSurpassed());
        rate.update();
        assertTrue(rate.isLimitSurpassed());

        // The 300 ms sleep lets the test thread reach isAllowedByUser before any answer is set, so
        // the waiting path is what gets covered.
        Thread user = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupted sleep returns without setting an answer.
                    return;
                }
                RateController.getInstance().setAnswer(true);
            }
        };
        user.start();
        assertTrue(rate.isAllowedByUser());
        assertEquals(ConfirmRateLimitActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
