/*
 * Stores an MMS with a SMIL slide, a text part, a vCard and a vCalendar task, then opens
 * AttachmentListActivity on its uri. It checks that only the vCard and task are listed, that
 * clicking each starts the expected intent, and that the task screen shows its fields in a dialog.
 * ShadowPlatformActivity routes showDialog through the platform's own Activity code.
 */
package com.motorola.messaging.activity;

import static com.motorola.messaging.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.pdu.CharacterSets;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
public class AttachmentListActivityTest {

    /**
     * The slide's one par references only t1.txt. The SMIL and text parts therefore form the
     * slide, and the vCard and vCalendar parts are the ones left over as attachments.
     */
    private static final String SMIL = "<smil><head><layout>"
            + "<root-layout width=\"320\" height=\"480\"/>"
            + "<region id=\"Text\" left=\"0\" top=\"0\" width=\"320\" height=\"480\"/>"
            + "</layout></head><body>"
            + "<par dur=\"5000ms\"><text src=\"t1.txt\" region=\"Text\"/></par>"
            + "</body></smil>";

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\n"
            + "FN:Jane Doe\r\nTEL;CELL:5551234\r\nEND:VCARD\r\n";

    /**
     * DUE is 20261220 and the test later expects it rendered as "Dec 20, 2026"; SUMMARY becomes
     * the dialog title.
     */
    private static final String VTODO = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\n"
            + "SUMMARY:Buy milk\r\nDUE:20261220\r\nSTATUS:NEEDS ACTION\r\nEND:VTODO\r\n"
            + "END:VCALENDAR\r\n";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds one body part with its content type, content location and declared UTF-8 charset; the
     * location is the name the attachment list shows.
     */
    private static PduPart part(String contentType, String location, String data) {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setContentLocation(location.getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setData(data.getBytes());
        return part;
    }

    /**
     * Job: the attachment list of a stored MMS with a vCard and a vCalendar task lists both;
     * the vCard opens for viewing as a contact card, the task opens VTodoViewActivity, which
     * shows its fields.
     */
    @Test
    public void listsTheAttachmentsAndOpensTheTask() throws Exception {
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", SMIL));
        body.addPart(part("text/plain", "t1.txt", "see attached"));
        body.addPart(part("text/x-vCard", "jane.vcf", VCARD));
        body.addPart(part("text/x-vCalendar", "milk.vcs", VTODO));
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] {"5551234"}));
        // The PDU date is in seconds, so milliseconds are divided by 1000.
        req.setDate(System.currentTimeMillis() / 1000);
        req.setBody(body);
        // Persisting into the Sent box yields the message uri that the activity is given as its
        // data.
        Uri mms = PduPersister.getPduPersister(mContext).persist(req,
                Telephony.Mms.Sent.CONTENT_URI);

        Activity list = Robolectric.buildActivity(AttachmentListActivity.class,
                new Intent(mContext, AttachmentListActivity.class).setData(mms)).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add(texts(rows.getAdapter().getView(i, null, rows)));
        }
        // Each row has a single visible text, its content location, so texts() gives that name
        // followed by one " | " separator. The SMIL and t1.txt parts must not appear.
        assertEquals(Arrays.asList("jane.vcf | ", "milk.vcs | "), shown);

        shadowOf(rows).performItemClick(0);
        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals("text/x-vCard", card.getType());
        // Compares the viewer intent's data with the data uri carried by the same PduPart object
        // in body after persisting.
        assertEquals(body.getPartByContentLocation("jane.vcf").getDataUri(), card.getData());

        shadowOf(rows).performItemClick(1);
        Intent todo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VTodoViewActivity.class.getName(), todo.getComponent().getClassName());
        // The captured intent is started by hand, because the host records started activities
        // without running them.
        Robolectric.buildActivity(VTodoViewActivity.class, todo).setup();
        // Idling the main looper lets the activity post and show its dialog before getLatestDialog
        // reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog task = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Buy milk", shadowOf(task).getTitle().toString());
        String fields = shadowOf(task).getMessage().toString();
        assertTrue(fields, fields.contains("Due: Dec 20, 2026"));
        assertTrue(fields, fields.contains("Status: NEEDS ACTION"));
    }
}
