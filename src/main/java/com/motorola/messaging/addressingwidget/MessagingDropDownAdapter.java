package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.frameworkadapter.motorola.Suggestions;
import com.motorola.messaging.settings.MessageSettings;

/**
 * Base of the drop-down lists of the addressing widget. Each row is a contact's phone number or
 * email, read by position: _id, mimetype, display_name, number or address, type, label,
 * photo_thumbnail_uri. Subclasses give the rows through runQuery.
 */
public abstract class MessagingDropDownAdapter extends CursorAdapter implements
        FilterQueryProvider {

    /** The number type of the online album row. */
    private static final int ONLINE_ALBUM_TYPE = 20;

    private static final int COLUMN_MIMETYPE = 1;
    private static final int COLUMN_DISPLAY_NAME = 2;
    private static final int COLUMN_ADDRESS = 3;
    private static final int COLUMN_TYPE = 4;
    private static final int COLUMN_LABEL = 5;
    private static final int COLUMN_PHOTO_THUMBNAIL_URI = 6;

    protected final Context mAdapterContext;

    public MessagingDropDownAdapter(Context context, Cursor c) {
        super(context, c, 0);
        mAdapterContext = context;
        setFilterQueryProvider(this);
    }

    /**
     * One row of the drop-down list.
     */
    public static class ItemParser {
        private final String mMimeType;
        private final String mName;
        private final String mAddress;
        private final int mType;
        private final String mLabel;
        private final Uri mPhotoThumbnailUri;
        private byte[] mPhotoBytes;

        public ItemParser(Cursor cursor) {
            mMimeType = cursor.getString(COLUMN_MIMETYPE);
            mName = cursor.getString(COLUMN_DISPLAY_NAME);
            mAddress = cursor.getString(COLUMN_ADDRESS);
            mType = cursor.isNull(COLUMN_TYPE) ? 0 : cursor.getInt(COLUMN_TYPE);
            mLabel = cursor.getColumnCount() > COLUMN_LABEL ? cursor.getString(COLUMN_LABEL) : null;
            String photo = cursor.getColumnCount() > COLUMN_PHOTO_THUMBNAIL_URI
                    ? cursor.getString(COLUMN_PHOTO_THUMBNAIL_URI) : null;
            mPhotoThumbnailUri = TextUtils.isEmpty(photo) ? null : Uri.parse(photo);
        }

        public String getName() {
            return mName;
        }

        /**
         * The number or email of the row; the online album row has none of its own and stands
         * for the album's address.
         */
        public String getAddress() {
            if (mType == ONLINE_ALBUM_TYPE && Phone.CONTENT_ITEM_TYPE.equals(mMimeType)) {
                return MessageSettings.getMmsOnlineAlbumAddress();
            }
            return mAddress;
        }

        public boolean isGroup() {
            return Suggestions.LOCAL_GROUP_MIMETYPE.equals(mMimeType)
                    || Suggestions.EMERGENT_GROUP_MIMETYPE.equals(mMimeType);
        }

        public Uri getPhotoThumbnailUri() {
            return mPhotoThumbnailUri;
        }

        /** Called from a worker thread once the thumbnail is loaded. */
        public synchronized void setPhotoBytes(byte[] photoBytes) {
            mPhotoBytes = photoBytes;
        }

        private synchronized byte[] getPhotoBytes() {
            return mPhotoBytes;
        }

        private CharSequence getTypeLabel(Context context) {
            if (mType == ONLINE_ALBUM_TYPE || isGroup()) {
                return null;
            }
            if (Email.CONTENT_ITEM_TYPE.equals(mMimeType)) {
                return Email.getTypeLabel(context.getResources(), mType, mLabel);
            }
            return Phone.getTypeLabel(context.getResources(), mType, mLabel);
        }

        /** The text a picked row stands for: the group's name, else the address. */
        private String getText() {
            return isGroup() ? mName : getAddress();
        }
    }

    protected static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView number;
        TextView label;
        /** The thumbnail URI the row shows now, or null. */
        String uri;
    }

    /**
     * Starts loading the row's photo; the base has none to load.
     */
    protected void tryFetchPhoto(ItemParser item, ViewHolder holder) {
    }

    /**
     * The parsed row at position, if that row stands for selectedText; else null.
     */
    public ItemParser getParser(String selectedText, int position) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }
        ItemParser item = new ItemParser(cursor);
        return TextUtils.equals(item.getText(), selectedText) ? item : null;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return "";
        }
        String text = new ItemParser(cursor).getText();
        return text == null ? "" : text;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.address_drop_down_list_item,
                parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.number = (TextView) view.findViewById(R.id.number);
        holder.label = (TextView) view.findViewById(R.id.label);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        ItemParser item = new ItemParser(cursor);

        holder.name.setText(item.getName());
        holder.number.setText(item.isGroup() ? null : item.getAddress());
        holder.label.setText(item.getTypeLabel(context));

        Uri photoUri = item.getPhotoThumbnailUri();
        holder.uri = photoUri == null ? null : photoUri.toString();
        holder.icon.setImageResource(R.drawable.ic_contact_picture);

        tryFetchPhoto(item, holder);
        byte[] photoBytes = item.getPhotoBytes();
        if (photoBytes != null) {
            holder.icon.setImageBitmap(
                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length));
        }
    }
}
