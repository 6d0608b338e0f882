package com.motorola.messaging.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.stubs.MmsProvider;
import com.motorola.messaging.stubs.MmsSmsProvider;
import com.motorola.messaging.util.MmsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PduPersisterTest {
    private Context mContext;
    private ContentResolver mResolver;
    private PduPersister mPersister;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
        mPersister = PduPersister.getPduPersister(mContext);
    }

    /**
     * A UTF-8 text/plain part whose bytes are held in memory; tests later look it up by its
     * content location.
     */
    private static PduPart textPart(String location, String text) {
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation(location.getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setData(text.getBytes(StandardCharsets.UTF_8));
        return part;
    }

    /**
     * The smallest request these tests persist: one To address, a fixed date and no body.
     */
    private SendReq sendReq(String to) throws Exception {
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] {to}));
        req.setDate(1700000000L);
        return req;
    }

    /**
     * Reads a content Uri to its end through the resolver in 1024-byte chunks; it proves the
     * stored copy of a file still holds its bytes after the file itself is deleted.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = mResolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads msg_box for one message by its id under the general Mms Uri; the first column of the
     * first row is the box number.
     */
    private int messageBox(long msgId) {
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                msgId), new String[] {"msg_box"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Job: MmsMessageSender and SendTransaction load the SendReq that was persisted; headers,
     * addresses and part data (text, and a file the part only pointed at) come back, and every
     * part points at its row.
     */
    @Test
    public void sendRequestInOutboxLoadsBack() throws Exception {
        // Five known bytes in a temp file; the picture part points at it only by Uri.
        File image = File.createTempFile("image", ".jpg");
        byte[] imageData = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(imageData);
        }
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(
                new String[] {"+15550100", "bob@example.com"}));
        req.setCc(EncodedStringValue.encodeStrings(new String[] {"+15550101"}));
        req.setSubject(new EncodedStringValue("Gr\u00fc\u00dfe"));
        req.setPriority(PduHeaders.PRIORITY_HIGH);
        req.setDeliveryReport(PduHeaders.VALUE_YES);
        req.setDate(1700000000L);
        PduBody body = new PduBody();
        PduPart smil = new PduPart();
        smil.setContentType("application/smil".getBytes());
        smil.setContentId("smil".getBytes());
        smil.setData("<smil/>".getBytes());
        body.addPart(smil);
        body.addPart(textPart("text_0.txt", "h\u00e9llo"));
        PduPart picture = new PduPart();
        picture.setContentType("image/jpeg".getBytes());
        picture.setContentLocation("a.jpg".getBytes());
        picture.setDataUri(Uri.fromFile(image));
        body.addPart(picture);
        req.setBody(body);

        Uri uri = mPersister.persist(req, Telephony.Mms.Outbox.CONTENT_URI);
        // Deleting the file here means the later read of the picture must come from the stored
        // part, not from the original file.
        image.delete();

        // Dropping the last path segment (the id) from the returned Uri must leave exactly the
        // Outbox Uri.
        assertEquals(Telephony.Mms.Outbox.CONTENT_URI,
                Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))));
        for (int i = 0; i < body.getPartsNum(); i++) {
            assertTrue(body.getPart(i).getDataUri().toString().startsWith("content://mms/part/"));
        }
        // The message is loaded through the general Mms Uri with the same id, not through the
        // Outbox Uri that persist returned.
        SendReq loaded = (SendReq) mPersister.load(
                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, ContentUris.parseId(uri)));
        assertArrayEquals(req.getTransactionId(), loaded.getTransactionId());
        assertEquals("Gr\u00fc\u00dfe", loaded.getSubject().getString());
        assertEquals(PduHeaders.PRIORITY_HIGH, loaded.getPriority());
        assertEquals(1700000000L, loaded.getDate());
        assertEquals(PduHeaders.VALUE_YES,
                loaded.getPduHeaders().getOctet(PduHeaders.DELIVERY_REPORT));
        assertEquals("+15550100", loaded.getTo()[0].getString());
        assertEquals("bob@example.com", loaded.getTo()[1].getString());
        assertEquals("+15550101", loaded.getCc()[0].getString());
        // No Bcc was set, so none comes back.
        assertNull(loaded.getBcc());

        PduBody loadedBody = loaded.getBody();
        assertEquals(3, loadedBody.getPartsNum());
        // The content id "smil" is found again in its angle-bracketed form "<smil>".
        assertArrayEquals("<smil/>".getBytes(),
                loadedBody.getPartByContentId("<smil>").getData());
        PduPart text = loadedBody.getPartByContentLocation("text_0.txt");
        assertArrayEquals("h\u00e9llo".getBytes(StandardCharsets.UTF_8), text.getData());
        PduPart loadedPicture = loadedBody.getPartByContentLocation("a.jpg");
        // persist updated picture in place, so its Uri is now the stored part's, and the loaded
        // part must point at the same row.
        assertEquals(picture.getDataUri(), loadedPicture.getDataUri());
        // The bytes are read from the part row after the temp file is gone.
        assertArrayEquals(imageData, read(loadedPicture.getDataUri()));
    }

    /** Error path: SendTransaction learns that a message was deleted from load's exception. */
    @Test
    public void loadingAMissingMessageThrows() {
        try {
            // Id 4242 was never persisted in this fresh store, so load must throw MmsException;
            // fail() catches the case where it returns instead.
            mPersister.load(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, 4242));
            fail();
        } catch (MmsException expected) {
        }
    }

    /** Job: after a send, SendTransaction moves the message to Sent under the returned Uri. */
    @Test
    public void moveToSentChangesTheBox() throws Exception {
        // Persisting into the outbox gives the id that the Sent Uri must end in after the move.
        Uri outbox = mPersister.persist(sendReq("+15550100"), Telephony.Mms.Outbox.CONTENT_URI);
        long msgId = ContentUris.parseId(outbox);

        // move keeps the message id and returns it under the target box Uri.
        Uri sent = mPersister.move(outbox, Telephony.Mms.Sent.CONTENT_URI);

        assertEquals(ContentUris.withAppendedId(Telephony.Mms.Sent.CONTENT_URI, msgId), sent);
        // 2 is the msg_box value the row must hold once it is in Sent.
        assertEquals(2, messageBox(msgId));
    }

    /**
     * Job: TransactionService and RetryScheduler take the outgoing messages that are due from
     * getPendingMessages; ones not yet due wait, permanent failures are left out.
     */
    @Test
    public void pendingMessagesAreDueOnesWithoutPermanentFailures() throws Exception {
        // now is in milliseconds, the same unit as the due_time written below.
        long now = System.currentTimeMillis();
        // Three outbox messages are persisted, and each gets a pending-messages row that the
        // updates below change by msg_id.
        long due = ContentUris.parseId(
                mPersister.persist(sendReq("+15550100"), Telephony.Mms.Outbox.CONTENT_URI));
        long later = ContentUris.parseId(
                mPersister.persist(sendReq("+15550101"), Telephony.Mms.Outbox.CONTENT_URI));
        long failed = ContentUris.parseId(
                mPersister.persist(sendReq("+15550102"), Telephony.Mms.Outbox.CONTENT_URI));
        ContentValues values = new ContentValues();
        // Moves the second message's due time 3600000 ms (one hour) past now, so it is not due at
        // now but is due at Long.MAX_VALUE.
        values.put("due_time", now + 3600000L);
        mResolver.update(Telephony.MmsSms.PendingMessages.CONTENT_URI, values, "msg_id=?",
                new String[] {String.valueOf(later)});
        values = new ContentValues();
        // Sets err_type 10 on the third message's row; that message must be missing from both
        // queries.
        values.put("err_type", 10);
        mResolver.update(Telephony.MmsSms.PendingMessages.CONTENT_URI, values, "msg_id=?",
                new String[] {String.valueOf(failed)});

        // At now only the first message is due. At Long.MAX_VALUE every due time has passed, yet
        // the failed one is still left out. The lists also fix the order: due before later.
        assertEquals(List.of(due), pendingIds(now));
        assertEquals(List.of(due, later), pendingIds(Long.MAX_VALUE));
    }

    /**
     * Collects msg_id from each row that getPendingMessages returns for the given due time, and
     * checks that every row is a send request.
     */
    private List<Long> pendingIds(long dueTime) {
        List<Long> ids = new ArrayList<Long>();
        try (Cursor c = mPersister.getPendingMessages(dueTime)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndexOrThrow("msg_id")));
                assertEquals(PduHeaders.MESSAGE_TYPE_SEND_REQ,
                        c.getInt(c.getColumnIndexOrThrow("msg_type")));
            }
        }
        return ids;
    }

    /**
     * Job: ConversationManager.updateDraftMmsMessage rewrites a draft's recipients and parts;
     * parts still pointing at the draft's rows are kept with the text they carry, new ones are
     * stored and pointed at, and the rest are deleted.
     */
    @Test
    public void draftUpdateReplacesRecipientsAndParts() throws Exception {
        // A draft with two text parts; persisting it gives kept the data Uri of its part row,
        // which is saved just after.
        SendReq draft = sendReq("+15550100");
        PduBody body = new PduBody();
        body.addPart(textPart("old.txt", "old"));
        PduPart kept = textPart("kept.txt", "kept");
        body.addPart(kept);
        draft.setBody(body);
        Uri uri = mPersister.persist(draft, Telephony.Mms.Draft.CONTENT_URI);
        Uri keptUri = kept.getDataUri();

        draft.setTo(EncodedStringValue.encodeStrings(new String[] {"+15550199"}));
        // Rewrites the stored headers from draft, which now has a single new To address.
        mPersister.updateHeaders(uri, draft, null);
        PduBody newBody = new PduBody();
        PduPart keptAgain = textPart("kept.txt", "kept, edited");
        // Giving the new part the old row's Uri marks it as the same part to keep, with its text
        // replaced.
        keptAgain.setDataUri(keptUri);
        newBody.addPart(keptAgain);
        PduPart added = textPart("new.txt", "new");
        // added has no data Uri, so updateParts must store it and set one; old.txt is absent from
        // the new body, so its row is deleted.
        newBody.addPart(added);
        mPersister.updateParts(uri, newBody);

        // updateParts set a data Uri on the part object that was passed in.
        assertNotNull(added.getDataUri());
        SendReq loaded = (SendReq) mPersister.load(uri);
        // The old recipient is replaced, not added to, so one To remains.
        assertEquals(1, loaded.getTo().length);
        assertEquals("+15550199", loaded.getTo()[0].getString());
        PduBody loadedBody = loaded.getBody();
        assertEquals(2, loadedBody.getPartsNum());
        assertEquals(keptUri, loadedBody.getPartByContentLocation("kept.txt").getDataUri());
        assertArrayEquals("kept, edited".getBytes(StandardCharsets.UTF_8),
                loadedBody.getPartByContentLocation("kept.txt").getData());
        assertEquals(added.getDataUri(), loadedBody.getPartByContentLocation("new.txt").getDataUri());
        // The part left out of the new body is gone after the update.
        assertNull(loadedBody.getPartByContentLocation("old.txt"));
    }
}
