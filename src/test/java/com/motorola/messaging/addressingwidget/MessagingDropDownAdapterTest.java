package com.motorola.messaging.addressingwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.motorola.messaging.frameworkadapter.motorola.Suggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingDropDownAdapterTest {

    /**
     * Picking a drop-down row: the row at the picked position is parsed only if it yields the
     * picked text (its address, or a group's name), so a stale position gives no parser; groups
     * are told apart by their mimetype.
     */
    @Test
    public void getParserParsesThePickedRowOnlyWhenItYieldsThePickedText() {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor cursor = new MatrixCursor(new String[] {
                Phone._ID, Phone.MIMETYPE, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
                Phone.LABEL, Phone.PHOTO_THUMBNAIL_URI});
        cursor.addRow(new Object[] {1, Phone.CONTENT_ITEM_TYPE, "Ann", "5551234",
                Phone.TYPE_MOBILE, null, "content://com.android.contacts/display_photo/7"});
        cursor.addRow(new Object[] {2, Email.CONTENT_ITEM_TYPE, "Ann", "ann@example.com",
                Email.TYPE_HOME, null, null});
        cursor.addRow(new Object[] {3, Suggestions.LOCAL_GROUP_MIMETYPE, "Family", null, 0,
                null, null});
        // The rows the drop-down shows come from the subclass's runQuery; here they are given
        MessagingDropDownAdapter adapter = new MessagingDropDownAdapter(context, cursor) {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return null;
            }
        };

        cursor.moveToPosition(1);
        assertEquals("ann@example.com", adapter.convertToString(cursor).toString());

        MessagingDropDownAdapter.ItemParser phone = adapter.getParser("5551234", 0);
        assertEquals("5551234", phone.getAddress());
        assertEquals("Ann", phone.getName());
        assertFalse(phone.isGroup());
        assertEquals("content://com.android.contacts/display_photo/7",
                phone.getPhotoThumbnailUri().toString());

        // The list changed under the pick: the row there stands for another address
        assertNull(adapter.getParser("5551234", 1));
        assertNull(adapter.getParser("5551234", 3));

        MessagingDropDownAdapter.ItemParser group = adapter.getParser("Family", 2);
        assertTrue(group.isGroup());
    }
}
