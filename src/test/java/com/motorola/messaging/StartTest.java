package com.motorola.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.motorola.messaging.activity.ConversationListActivity;
import com.motorola.messaging.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The app starts from its launcher intent and lists a thread that is in the store. */
    @Test
    public void startsOnTheConversationListWithAStoredThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MmsApp);
        // The stored inbox message is what makes the list non-empty. Without it, launch would
        // spend its full ten seconds waiting for rows and the row assertions would fail.
        Telephony.Sms.Inbox.addMessage(context, context.getContentResolver(), "5551234",
                "see you at noon", null, System.currentTimeMillis(), false);

        Activity screen = Start.launch();

        assertTrue(screen instanceof ConversationListActivity);
        List<String> rows = Start.listRows(screen);
        assertEquals(1, rows.size());
        // The row shows the sender as 555-1234, not the raw 5551234 that was stored; the row text
        // doubles as the failure message.
        assertTrue(rows.get(0), rows.get(0).contains("555-1234"));
        assertTrue(rows.get(0), rows.get(0).contains("see you at noon"));
    }
}
