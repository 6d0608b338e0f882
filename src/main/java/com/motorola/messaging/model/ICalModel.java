/*
 * Models an MMS part that holds calendar data and reuses TextModel for loading and parceling. Its
 * content check only requires a calendar content type, with no size or resolution limit. The size
 * is read from the URI, the part gets no default region, and its name is the URI's last path
 * segment. Parceling adds no fields, so the parcel constructor and writeToParcel only delegate.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.util.MmsException;

/**
 * Model of MMS message part that contains ICAL data.
 */
public final class ICalModel extends TextModel {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    public ICalModel(Context context, Model.CreationMode creationMode, Uri uri, String src) throws MmsException,
            ContentRestrictionException {
        super(context, creationMode, uri, src);
    }

    public ICalModel(Context context, Model.CreationMode creationMode, String contentType, String src, Uri uri,
                     int charset) throws MmsException,
            ContentRestrictionException, UnsupportContentTypeException {
        super(context, creationMode, contentType, src, uri, charset);
    }

    @Override
    public int getType() {
        return 6;
    }

    protected ICalModel(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    protected void setDefaultRegion() {
        // Calendar parts have no default region.
    }

    @Override
    protected void calculateSize() {
        calculateSizeFromUri();
    }

    @Override
    protected String getNameForUri(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    protected void checkContentRestriction() throws ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose("IcalModel", true, true, "checkContentRestriction");
        }

        // A new restriction is fetched for each check using the part's creation mode; a null mode
        // throws IllegalArgumentException.
        ContentRestriction restriction = ContentRestrictionManager.getContentRestriction(mCreationMode);

        restriction.checkCalendarContentType(mContentType);
    }
}
