/*
 * Represents a vCard attachment on top of the text model, reusing its charset, text and parcel
 * handling. The parsed VCardEntry is cached in one field shared by getNameForUri and getLocation,
 * so whichever runs first does the parsing. Size comes from the text when there is any, otherwise
 * from the uri. Names are given a .vcf ending, and no default region is set.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.motorola.messaging.frameworkadapter.vcard.VCardEntry;
import com.motorola.messaging.util.MmsException;

public class VcardModel extends TextModel {

    private static final String VCARD_EXTENSION = ".vcf";

    private VCardEntry mVCardEntry;

    /**
     * Creates a vCard model from the given uri
     */
    public VcardModel(Context context, Uri uri, String src) throws MmsException,
            ContentRestrictionException, UnsupportContentTypeException {
        // TextModel's uri constructor sets the charset to UTF-8; src is applied only after the
        // parent has been built from the uri.
        super(context, uri);

        setSrc(src);
    }

    public VcardModel(Context context, String src, byte[] data) {
        // Decodes the bytes as UTF-8 through TextModel; that path calls setDefaultRegion, which is
        // empty here, so no text region is assigned.
        super(context, "text/x-vcard", src, data);
    }

    public VcardModel(Context context, String contentType, String src, Uri uri, int charset) {
        super(context, contentType, src, uri, charset);
    }

    public VcardModel(Context context, CreationMode mode, String contentType, String src,
            Uri uri, int charset) throws MmsException, ContentRestrictionException {
        super(context, mode, contentType, src, uri, charset);
    }

    public VcardModel(Context context, CreationMode mode, Uri uri, String src)
            throws MmsException, ContentRestrictionException {
        super(context, mode, uri, src);
    }

    protected VcardModel(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    @Override
    protected String getNameForUri(Uri contentUri) {
        // Parsed on first need and kept for getLocation; a failed parse leaves the field null, so
        // the next call parses again.
        if (mVCardEntry == null) {
            mVCardEntry = VcardUtil.parseVCard(mContext, contentUri);
        }
        if (mVCardEntry == null) {
            return null;
        }
        // The display name gets .vcf appended, for example "Contact" becomes "Contact.vcf".
        return ensurePrefix(mVCardEntry.getDisplayName());
    }

    @Override
    protected void setDefaultRegion() {
        // nothing
    }

    @Override
    protected void calculateSize() {
        // Models built from data carry text and are sized by its character count; models built
        // from a uri with no text are sized from the uri.
        if (TextUtils.isEmpty(getText())) {
            calculateSizeFromUri();
        } else {
            super.calculateSize();
        }
    }

    @Override
    protected String ensurePrefix(String name) {
        // The check is case-sensitive, so "card.vcf" is returned as is but "card.VCF" becomes
        // "card.VCF.vcf".
        if (name.endsWith(VCARD_EXTENSION)) {
            return name;
        }
        return name + VCARD_EXTENSION;
    }

    /**
     * Since VCARD inherit from TextModel, override this method is needed.
     */
    @Override
    public int getType() {
        // Returns a constant type code that differs from TextModel's 1, so a vCard is not taken
        // for plain text.
        return 5;
    }

    public static boolean isSupportedType(String type) {
        // Case-insensitive, so the "text/x-vcard" used by the data constructor also matches.
        return type.equalsIgnoreCase("text/x-vCard");
    }

    public static String parseNameFromUri(Context context, Uri vcardUri) {
        return VcardUtil.getVcardName(context, vcardUri);
    }

    public String getLocation() {
        if (getUri() != null) {
            if (mVCardEntry == null) {
                mVCardEntry = VcardUtil.parseVCard(mContext, getUri());
            }
            if (mVCardEntry != null) {
                String latitude = mVCardEntry.getGeoLatitude();
                String longitude = mVCardEntry.getGeoLongitude();
                // Both coordinates must be present, giving "latitude,longitude", for example
                // "12.5,-3.25"; otherwise, or without a uri or a parsed entry, the result is null.
                if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                    return latitude + "," + longitude;
                }
            }
        }
        return null;
    }
}
