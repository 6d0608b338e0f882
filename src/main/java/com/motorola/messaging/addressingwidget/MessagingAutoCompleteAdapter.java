/*
 * Builds drop-down suggestions for typed text by merging up to three cursors: an optional single
 * online album row, contact phone matches and contact email matches. Phone matches are capped at
 * 15 and emails only fill whatever room is left under that cap, while the album row is extra. Row
 * thumbnails come from tryFetchPhoto, which uses an in-memory cache of thumbnail bytes and
 * otherwise starts a background load. A pending-URI list stops duplicate loads, and finished loads
 * write to the cache through a Handler bound to the thread that built the adapter.
 */
package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.motorola.messaging.R;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;

import java.util.ArrayList;
import java.util.List;

/**
 * This class queries contacts' phone numbers and emails matching the typed
 * text and creates a drop-down list
 */
public class MessagingAutoCompleteAdapter extends MessagingDropDownAdapter {

    private static final String TAG = MessagingAutoCompleteAdapter.class.getSimpleName();
    private static final boolean DEBUG = true;
    public static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * LruCache counts entries by default, so this keeps the thumbnail bytes of the 20 most
     * recently used URIs.
     */
    private final LruCache<Uri, byte[]> mPhotoCacheMap = new LruCache<Uri, byte[]>(20);
    /**
     * Bound to the looper of the thread that constructs the adapter; background loads post cache
     * writes here so the cache is only changed on that thread.
     */
    private final Handler mHandler = new Handler();

    // Requests under process will be kept here. Helps in avoiding
    // redundant loading when multiple views requesting thumbs
    // of same URI in batch at a time
    // Intended to work in UI thread only
    private List<Uri> mPendingPhotoRequest = new ArrayList<Uri>();

    private String mOnlineAlbumDisplayName;

    /**
     * The online album name is loaded only when the setting is enabled; otherwise it stays null
     * and no album row is ever offered.
     */
    public MessagingAutoCompleteAdapter(Context context, Cursor c) {
        super(context, c);

        if (MessageSettings.getMmsOnlineAlbumEnabled()) {
            mOnlineAlbumDisplayName = context.getString(OverlayResources
                    .getStringOverlaidResourceId(context, R.string.msgapp_online_album));
        }
    }

    /**
     * The phone and email projections line up column for column (id, mimetype, name, address,
     * type, label, thumbnail), and the album row is built in this same order.
     */
    private static final String[] PHONE_PROJECTION = new String[] {
        Phone._ID,
        Phone.MIMETYPE,
        Phone.DISPLAY_NAME,
        Phone.NUMBER,
        Phone.TYPE,
        Phone.LABEL,
        Phone.PHOTO_THUMBNAIL_URI
    };

    private static final String[] EMAIL_PROJECTION = new String[] {
        Email._ID,
        Email.MIMETYPE,
        Email.DISPLAY_NAME,
        Email.ADDRESS,
        Email.TYPE,
        Email.LABEL,
        Email.PHOTO_THUMBNAIL_URI
    };

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Null or empty query specified, return null
        if (constraint != null) {
            // Trimming makes input of only spaces count as empty, which returns null with no
            // query.
            constraint = constraint.toString().trim();
        }

        if (!TextUtils.isEmpty(constraint)) {

            Cursor onlineAlbumCursor = queryOnlineAlbum(constraint);
            Cursor phoneNumCursor = queryNumbers(constraint);

            // Do query for Emails until we reach MAX suggestions
            Cursor emailCursor = null;
            // Emails fill only the room left under 15: with 12 phone matches the email limit is 3,
            // and with 15 or more no email query runs and the slot stays null, which MergeCursor
            // skips.
            int remainingCount = 15 - phoneNumCursor.getCount();
            if (remainingCount > 0) {
                emailCursor = queryEmails(constraint, remainingCount);
            }

            // Merge all the cursors
            MergeCursor mergeCursor = new MergeCursor(new Cursor[] {
                onlineAlbumCursor, phoneNumCursor, emailCursor
            });

            if (mergeCursor != null) {
                // An empty merged result is closed and reported as null rather than returned as an
                // empty cursor.
                if (mergeCursor.moveToFirst()) {
                    return mergeCursor;
                } else {
                    // Cursor is empty, so close it
                    mergeCursor.close();
                }
            }
        }

        return null;
    }

    private Cursor queryNumbers(CharSequence constraint) {
        // The typed text becomes a path segment of the filter URI, and the limit parameter caps
        // phone results at 15.
        Uri phoneQueryUri = Phone.CONTENT_FILTER_URI.buildUpon().appendPath(constraint.toString())
                .appendQueryParameter("type", "short_text")
                .appendQueryParameter("limit", String.valueOf(15)).build();
        return SqliteManager.query(mAdapterContext, mAdapterContext.getContentResolver(), phoneQueryUri, PHONE_PROJECTION,
                null, null, null);
    }

    private Cursor queryEmails(CharSequence constraint, int remainingCount) {
        Uri emailLookupUri = Email.CONTENT_FILTER_URI.buildUpon()
                .appendPath(constraint.toString())
                .appendQueryParameter("type", "short_text")
                .appendQueryParameter("limit", String.valueOf(remainingCount)).build();
        return SqliteManager.query(mAdapterContext, mAdapterContext.getContentResolver(), emailLookupUri, EMAIL_PROJECTION,
                null, null, null);
    }

    private Cursor queryOnlineAlbum(CharSequence constraint) {
        MatrixCursor cursor = null;
        if (!TextUtils.isEmpty(mOnlineAlbumDisplayName)) {
            // need to use startsWith, since suggestion want to be shown as
            // as soon as first alphabet in it is typed.
            if (mOnlineAlbumDisplayName.startsWith(constraint.toString())) {
                List<Object> row = new ArrayList<Object>();
                // Integer.MAX_VALUE is used as the id of this synthetic row, and its number is
                // empty.
                row.add(Integer.MAX_VALUE);// id
                row.add(Phone.CONTENT_ITEM_TYPE);// mimetype
                row.add(mOnlineAlbumDisplayName);// name
                row.add("");// number
                row.add(20);// number type
                row.add(null);// label
                row.add(null);// photo thumbnail uri
                // Returns null unless the album name is set and matches, so the merge skips it.
                cursor = new MatrixCursor(PHONE_PROJECTION, 1);
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    protected void tryFetchPhoto(final ItemParser item, final ViewHolder holder) {
        final Uri photoThumbnailUri = item.getPhotoThumbnailUri();
        if (photoThumbnailUri != null) {
            // A cache hit sets the bytes on the item at once; a miss starts an asynchronous load;
            // an item without a thumbnail URI gets nothing.
            byte[] photoBytes = mPhotoCacheMap.get(photoThumbnailUri);
            if (photoBytes != null) {
                item.setPhotoBytes(photoBytes);
            } else {
                fetchPhotoAsync(item, photoThumbnailUri, holder);
            }
        }
    }

    private void fetchPhotoAsync(final ItemParser item, final Uri photoThumbnailUri,
            final ViewHolder holder) {
        AsyncTask<Void, Void, Bitmap> photoLoadTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Cursor photoCursor = mContext.getContentResolver().query(photoThumbnailUri,
                        PhotoQuery.PROJECTION, null, null, null);
                Bitmap bmp = null;
                if (photoCursor != null) {
                    try {
                        if (photoCursor.moveToFirst()) {
                            final byte[] photoBytes = photoCursor.getBlob(PhotoQuery.PHOTO);
                            // The bytes are set on the item from the background thread, while the
                            // cache write is posted to mHandler so the cache is only touched on
                            // the handler's thread.
                            item.setPhotoBytes(photoBytes);
                            bmp = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPhotoCacheMap.put(photoThumbnailUri, photoBytes);
                                }
                            });
                        }
                    } finally {
                        photoCursor.close();
                    }
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Clears the pending entry whether or not a bitmap was produced, so a later
                // request for the same URI can load again.
                if (mPendingPhotoRequest.remove(photoThumbnailUri) && LOCAL_LOG) {
                    Log.d(TAG, "Removed : " + photoThumbnailUri);
                }
                if (result != null && holder.icon != null) {
                    // The holder may have been recycled for another row while loading; the bitmap
                    // is applied only if it still shows this URI. Otherwise a redraw lets the
                    // current rows look up their own thumbnails again through tryFetchPhoto.
                    if (photoThumbnailUri.toString().equals(holder.uri)) {
                        holder.icon.setImageBitmap(result);
                    } else {
                        // requested view is different than the current
                        // possible race condition
                        // so notify adapter to refresh to sync UI
                        notifyDataSetChanged();
                    }
                    if (LOCAL_LOG) {
                        Log.d(TAG, "set thumb for : " + item.getName() + " > " + holder.icon
                                + " - pos : " + photoThumbnailUri + " :: " + holder.uri);
                    }
                }
            }
        };

        // A request for a URI that is already loading is dropped, so only the first holder's task
        // runs for it; later rows rely on the cache or on a redraw.
        if (mPendingPhotoRequest.contains(photoThumbnailUri)) {
            if (LOCAL_LOG) {
                Log.d(TAG, "Redundant request : Rejected -> " + photoThumbnailUri);
            }
        } else {
            mPendingPhotoRequest.add(photoThumbnailUri);
            // The serial executor runs thumbnail loads one at a time in request order.
            photoLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Reads only the photo blob column, which is index 0 of its projection.
     */
    private static class PhotoQuery {
        public static final String[] PROJECTION = new String[] {
                Photo.PHOTO
        };
        public static final int PHOTO = 0;
    }
}
