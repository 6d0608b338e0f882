package com.motorola.messaging.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.pdu.CharacterSets;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.events.Event;

/**
 * Text part of a message, holding the decoded string and the charset used when it is encoded
 * again.
 */
public class TextModel extends MediaModel {

    private static final String TAG = "TextModel";
    private static final boolean DEBUG = false;

    static private final boolean LOCAL_LOG = false;

    private int mCharset;
    private String mText;

    /**
     * Creates a plain text model with empty data
     *
     * @param context The context
     * @param src The source name of the text
     */
    public TextModel(Context context, String src) {
        this(context, "text/plain", src, new byte[0]);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "TextModel");
        }
    }
    
    /**
     * Creates a UTF-8 text model from the given data
     *
     * @param context The context
     * @param contentType The content type of the text
     * @param src The source name of the text
     * @param data The content data
     */
    public TextModel(Context context, String contentType, String src, byte [] data) {
        // The data is decoded as UTF-8. The region is set only here, so the five-argument
        // constructor alone leaves it unset; VcardModel makes setDefaultRegion a no-op.
        this(context, contentType, src, CharacterSets.UTF_8, data);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "TextModel(MO-data)");
        }
        setDefaultRegion();
    }

    /**
     * Creates a text model from the given data and charset
     *
     * @param context The context
     * @param contentType The content type of this Text Block
     * @param src The URI for this Text Block
     * @param charset The charset of this Text Block
     * @param data The content data
     */
    public TextModel(Context context, String contentType, String src, int charset, byte[] data) {
        // The delegated constructor sets mCharset first, turning 0 into ISO-8859-1.
        // extractTextFromData reads mCharset, so the decode must come after it.
        this(context, contentType, src, null, charset);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "TextModel(data), src=" + src
                    + ", contentType=" + contentType);
        }
        // mText is never null after this line; null data gives "".
        mText = extractTextFromData(data);
    }

    /**
     * Constructor for use when receiving DRM protected data
     *
     * @param context The context
     * @param contentType The content type of this Text Block
     * @param src The URI for this Text Block
     * @param charset The charset of this Text Block
     * @param wrapper The content Drm Object
     */
    public TextModel(Context context, String contentType, String src, int charset,
            DrmWrapper wrapper) throws IOException {
        super(context, contentType, src, wrapper);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "TextModel(wrapper)");
        }
        // An unspecified charset falls back to ISO-8859-1
        mCharset = (charset == 0 ? CharacterSets.ISO_8859_1 : charset);
    }

    protected TextModel(Context context, String contentType, String src, Uri uri, int charset) {
        super(context, contentType, src, uri);
        // An unspecified charset falls back to ISO-8859-1
        mCharset = (charset == 0 ? CharacterSets.ISO_8859_1 : charset);
    }

    protected TextModel(Context context, CreationMode mode, Uri uri, String src)
            throws MmsException, ContentRestrictionException {
        super(context, mode, uri, src);
        mCharset = CharacterSets.UTF_8;
    }

    protected TextModel(Context context, CreationMode mode, String contentType, String src,
            Uri uri, int charset) throws MmsException, ContentRestrictionException {
        super(context, mode, contentType, src, uri);
        // An unspecified charset falls back to ISO-8859-1
        mCharset = (charset == 0 ? CharacterSets.ISO_8859_1 : charset);
    }

    protected TextModel(Context context, Uri uri) throws MmsException, ContentRestrictionException, UnsupportContentTypeException {
        super(context, uri);
        mCharset = CharacterSets.UTF_8;
    }

    protected TextModel(Parcel source) {
        super(source);

        // Fields are read in the order writeToParcel writes them: charset, then text.
        mCharset = source.readInt();
        mText = source.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(mCharset);
        out.writeString(mText);
    }

    @Override
    protected void setDefaultRegion() {
        mRegion = RegionModel.getDefaultTextRegion();
    }

    @Override
    protected void calculateSize() {
        // Size counts UTF-16 chars, not encoded bytes. For example, "é" is 2 bytes in UTF-8 but
        // counts as 1.
        mSize = mText.length();
    }

    private String extractTextFromData(byte[] data) {
        String text;
        if (data != null) {
            try {
                // ANY_CHARSET decodes with the platform default charset.
                if (mCharset == CharacterSets.ANY_CHARSET) {
                    // if charset is ANY_CHARSET, just take it as default charset.
                    text = new String(data);
                } else {
                    String mimeName = CharacterSets.getMimeName(mCharset);
                    text = new String(data, mimeName);
                }
            } catch (UnsupportedEncodingException e) {
                // On an unknown charset the text falls back to the platform default, but mCharset
                // keeps the unknown value.
                Logger.warn(TAG, "Unsupported encoding: " + mCharset, e);
                text = new String(data);
            }
        } else {
            text = "";
        }
        return text;
    }

    /**
     * Get the text in the text block
     */
    public String getText() {
        return mText;
    }

    /**
     * Set the text
     * @param text The new text
     */
    public void setText(CharSequence text) {
        // text must not be null.
        mText = text.toString();

        if(!MessageSettings.getMmsEncodingUTF8()) {
            // With the UTF-8 setting off, empty or pure-ASCII text is tagged US-ASCII and anything
            // else UTF-8. For example, "abc" gives US-ASCII and "abç" gives UTF-8.
            mCharset = ( TextUtils.isEmpty(mText) || MmsContentType.isASCII(mText.toString()) ) ? 
                    CharacterSets.US_ASCII : CharacterSets.UTF_8;
        } else {
            mCharset = CharacterSets.UTF_8;
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "setText, text=" + mText);
        }
        if (mText != null) {
            // The media size is the char count, the same rule as calculateSize.
            setMediaSize(mText.length());
        } else {
            setMediaSize(0);
        }
        notifyModelChanged(true);
    }
    
    public void cloneText() {
        // Replaces mText with a distinct String instance holding the same chars.
        mText = new String(mText.toString());
    }

    public int getCharset() {
        return mCharset;
    }

    @Override
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }

    @Override
    public int getType() {
        // VcardModel overrides this with its own code.
        return 1;
    }

    @Override
    protected void checkContentRestriction() throws ContentRestrictionException {
        // do nothing
    }

    @Override
    public boolean isSaveable() {
        // forbid saving text message as a media part
        return false;
    }

    /**
     * Only an exact, case-insensitive match is accepted, so a value with parameters such as
     * "text/plain; charset=utf-8" is rejected.
     */
    public static boolean isSupportedType(String type) {
        return type.equalsIgnoreCase("text/plain");
    }

    /**
     * Return if this text type is supported in the given creation mode
     */
    public static boolean isSupportedType(CreationMode mode, String type) {
        ContentRestriction cr = ContentRestrictionManager.getContentRestriction(mode);
        try {
            cr.checkTextContentType(type);
            return true;
        } catch (UnsupportContentTypeException e) {
            return false;
        }
    }
}
