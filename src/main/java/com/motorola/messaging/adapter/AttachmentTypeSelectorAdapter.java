/*
 * Supplies the rows of an attachment picker and maps a chosen row back to its command code.
 * getAdapter lazily builds and caches one adapter per type, 0 for the full menu and 1 for location
 * only. The context and extras of the first call for a type are reused until clearAdapters drops
 * both caches. Rows are AttachmentListItem objects whose toString is the label ArrayAdapter shows.
 */
package com.motorola.messaging.adapter;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.motorola.messaging.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTypeSelectorAdapter extends ArrayAdapter<AttachmentTypeSelectorAdapter.AttachmentListItem> {

    private static AttachmentTypeSelectorAdapter mAllAdapter = null;
    private static AttachmentTypeSelectorAdapter mLocationOnlyAdapter = null;

    public static AttachmentTypeSelectorAdapter getAdapter(Context context,
            int type, Bundle extras) {
        // Any type other than 0 or 1 returns null.
        switch (type) {
            case 0:
                if (mAllAdapter == null) {
                    mAllAdapter = new AttachmentTypeSelectorAdapter(context, 0, extras);
                }
                return mAllAdapter;
            case 1:
                if (mLocationOnlyAdapter == null) {
                    mLocationOnlyAdapter = new AttachmentTypeSelectorAdapter(context, 1, extras);
                }
                return mLocationOnlyAdapter;
        }
        return null;
    }

    public static void clearAdapters() {
        mAllAdapter = null;
        mLocationOnlyAdapter = null;
    }

    private AttachmentTypeSelectorAdapter(Context context, int type, Bundle extras) {
        // Each row renders through text1 of the platform simple list layout, using the item's
        // toString.
        super(context, android.R.layout.simple_list_item_1,
                android.R.id.text1, getData(type, context, extras));
    }

    /**
     * which is a list position, not a command. The list order differs from the codes, e.g. picking
     * a picture (1) is listed before capturing one (0).
     */
    public int buttonToCommand(int which) {
        // Throws if which is outside the list; for type 1 the only valid position is 0, which maps
        // to command 8.
        AttachmentTypeSelectorAdapter.AttachmentListItem ali = getItem(which);
        return ali.getCommand();
    }

    protected static List<AttachmentTypeSelectorAdapter.AttachmentListItem> getData(int type,
            Context context, Bundle extras) {
        List<AttachmentTypeSelectorAdapter.AttachmentListItem> data =
                new ArrayList<AttachmentTypeSelectorAdapter.AttachmentListItem>(10);
        switch (type) {
            case 0:
            {
                addItem(data, context.getString(R.string.attach_image), 1);
                addItem(data, context.getString(R.string.attach_picture), 0);
                addItem(data, context.getString(R.string.attach_audio), 2);
                addItem(data, context.getString(R.string.attach_sound), 3);
                addItem(data, context.getString(R.string.attach_video), 4);

                addItem(data, context.getString(R.string.attach_video_shoot),
                        5);
                addItem(data, context.getString(R.string.attache_sub),
                        6);

                // The location row is left out only when extras explicitly hold false for this
                // key; a missing key or null extras keeps it.
                boolean addLocation = extras == null ? true :
                    extras.getBoolean("com.motorola.contextual.location.ils.IlsShareLocation", true);
                if (addLocation) {
                    addItem(data, context.getString(R.string.share_location),
                            8);
                }

                // Same rule for the special attachment row, which comes after location, so with
                // all rows present it sits at position 8 with command 7.
                if (extras == null || extras.getBoolean("motorola.intent.action.PICK", true)) {
                    addItem(data, context.getString(R.string.spl_attach),
                            7);
                }

                break;
            }
            case 1:
                addItem(data, context.getString(R.string.share_location),
                            8);
                break;
        }
        return data;
    }

    protected static void addItem(List<AttachmentTypeSelectorAdapter.AttachmentListItem> data,
            String item, int command) {
        AttachmentTypeSelectorAdapter.AttachmentListItem temp =
                new AttachmentTypeSelectorAdapter.AttachmentListItem(item, command);
        data.add(temp);
    }

    /**
     * Pairs a display label with the command code returned by buttonToCommand.
     */
    public static class AttachmentListItem {
        private String mItem;
        private int mCommand;

        public AttachmentListItem(String item, int command) {
            mItem = item;
            mCommand = command;
        }

        public int getCommand() {
            return mCommand;
        }

        @Override
        public String toString() {
            return mItem;
        }
    }

}
