package com.motorola.messaging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.motorola.contracts.messaging.IMessagingService;
import com.motorola.contracts.messaging.IMessagingServiceCallback;
import com.motorola.contracts.messaging.Message;
import com.motorola.messaging.R;
import com.motorola.messaging.SmsHost;
import com.motorola.messaging.Start;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another app binds the messaging service by its action and asks it to send a message; the
 * callback hears how each recipient's request went.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private static final String ACTION = "com.motorola.contracts.messaging.IMessagingService";

    private Context mContext;
    private final List<String> mHeard = new CopyOnWriteArrayList<String>();

    private final IMessagingServiceCallback.Stub mCallback = new IMessagingServiceCallback.Stub() {
        @Override
        public void onSendRequestProcessed(Uri uri, int requestId, String address) {
            mHeard.add("processed " + uri + " " + requestId + " " + address);
        }

        @Override
        public void onSendRequestFailed(int requestId, String address, int reason) {
            mHeard.add("failed " + requestId + " " + address + " " + reason);
        }
    };

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // A phone with one SIM that sends SMS
        new SmsHost();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** The settings live on in MessageSettings' statics from test to test, as in a process. */
    @After
    public void tearDown() {
        MessageSettings.updateStaticSettings(Collections.singletonMap("SMSUCS2CharacterLimit", "0"));
    }

    /** Binds the service that the manifest's action resolves to, as the platform does. */
    private IMessagingService bind() throws Exception {
        Intent intent = new Intent(ACTION).setPackage(mContext.getPackageName());
        ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
        Class<? extends Service> cls = Class.forName(info.serviceInfo.name)
                .asSubclass(Service.class);
        IBinder binder = Robolectric.setupService(cls).onBind(intent);
        return (IMessagingService) binder.queryLocalInterface(ACTION);
    }

    /** Job: a text to a number goes out as an SMS with a delivery report. */
    @Test
    public void sendsAnSmsThroughTheBinderApi() throws Exception {
        int id = bind().sendMessage(new Message(Arrays.asList("5551234"), "hi"), mCallback, 1);

        assertTrue(await(() -> !mHeard.isEmpty()));
        String heard = mHeard.get(0);
        assertTrue(heard, heard.matches("processed content://sms/\\d+ " + id + " 5551234"));
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals(Arrays.asList("hi"), sent.getParts());
        assertEquals(1, sent.getDeliveryIntents().size());
    }

    /** An empty body fails with reason 4, a message without recipients with reason 3. */
    @Test
    public void failsAnEmptyBodyOrNoRecipient() throws Exception {
        IMessagingService service = bind();
        int empty = service.sendMessage(new Message(Arrays.asList("5551234"), ""), mCallback, 0);
        int none = service.sendMessage(new Message(null, "hi"), mCallback, 0);

        assertTrue(await(() -> mHeard.size() == 2));
        assertEquals(Arrays.asList("failed " + empty + " 5551234 4", "failed " + none + "  3"),
                mHeard);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    /**
     * A text goes as an MMS in the outbox when SMS-email is off and the recipient is an e-mail
     * address (with the default subject), or when it is over the SMS character limit (without).
     */
    @Test
    public void sendsAnMmsToAnEmailAddressOrOverTheCharacterLimit() throws Exception {
        IMessagingService service = bind();
        int id = service.sendMessage(new Message(Arrays.asList("a@example.org"), "hi"), mCallback,
                0);
        assertTrue(await(() -> mHeard.size() == 1));
        // 10 GSM characters
        MessageSettings.updateStaticSettings(Collections.singletonMap("SMSUCS2CharacterLimit", "5"));
        int over = service.sendMessage(new Message(Arrays.asList("5551234"), "hello world"),
                mCallback, 0);
        assertTrue(await(() -> mHeard.size() == 2));

        SendReq req = (SendReq) PduPersister.getPduPersister(mContext).load(
                processedUri(mHeard.get(0), id, "a@example.org"));
        assertEquals("a@example.org", req.getTo()[0].getString());
        assertEquals(mContext.getString(R.string.email2sms_default_subject),
                req.getSubject().getString());
        req = (SendReq) PduPersister.getPduPersister(mContext).load(
                processedUri(mHeard.get(1), over, "5551234"));
        assertEquals("5551234", req.getTo()[0].getString());
        assertNull(req.getSubject());
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms"),
                new String[] { "msg_box" }, null, null, null);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            assertEquals(4, c.getInt(0)); // outbox
        }
        c.close();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    /**
     * Waits for the service's handler thread, up to ten seconds: its first request loads much of
     * the app, which can take over Start.waitFor's two seconds on a busy host.
     */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 5; i++) {
            if (Start.waitFor(condition)) {
                return true;
            }
        }
        return false;
    }

    /** The mms uri of a processed request, as the callback heard it. */
    private static Uri processedUri(String heard, int id, String address) {
        assertTrue(heard, heard.matches("processed content://mms/\\S+ " + id + " " + address));
        return Uri.parse(heard.split(" ")[1]);
    }
}
