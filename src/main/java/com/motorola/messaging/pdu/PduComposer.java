/*
 * Turns a GenericPdu's header map, and for m-send-req also its body, into the binary WSP form, all
 * written into one ByteArrayOutputStream. make picks the header sequence by message type, and each
 * append helper reads one field from PduHeaders and writes the field number followed by its
 * encoded value. Lengths must precede values, so composite values are first built in a scratch
 * stream and then written behind a Value-length or uintvar. A missing mandatory header raises
 * MissingHeaderException and an unreadable part raises IOException, and make turns both into a
 * null result. Part data given only as a Uri is read through the Context's ContentResolver.
 */
package com.motorola.messaging.pdu;

import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Encodes the PDUs this client sends (m-send-req, m-notifyresp-ind, m-acknowledge-ind and
 * m-read-rec-ind) per the OMA MMS encapsulation and the WAP WSP encoding.
 */
public class PduComposer {
    private static final String TAG = "PduComposer";

    /**
     * Quote octet written before a Text-string whose first octet is 128 or more, so that octet is
     * not taken for an encoded value.
     */
    private static final int QUOTE = 127;
    /**
     * Starts a Quoted-string, which is used here only before a part's Content-ID.
     */
    private static final int QUOTED_STRING_FLAG = 34;
    /**
     * Value-length octet announcing that a uintvar length follows; lengths of 0 to 30 fit in the
     * octet itself.
     */
    private static final int LENGTH_QUOTE = 31;
    private static final int SHORT_LENGTH_MAX = 30;
    private static final int END_OF_STRING = 0;

    private static final String TYPE_SUFFIX = "/TYPE=";
    /**
     * Checks shape only: four dotted groups of one to three digits.
     */
    private static final Pattern IPV4_PATTERN =
            Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    /**
     * Three to eight colon-separated groups of up to four hex digits, with empty groups allowed,
     * so "::1" matches.
     */
    private static final Pattern IPV6_PATTERN =
            Pattern.compile("[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}");
    /**
     * Applied after spaces, brackets, dashes and dots are stripped: an optional leading plus, then
     * digits, star or hash.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9*#]+");

    private static final String CONTENT_TYPE_SMIL = "application/smil";

    /**
     * Used only to open the content Uris of parts that hold no data bytes.
     */
    private final Context mContext;
    private final GenericPdu mPdu;
    private final PduHeaders mHeaders;

    public PduComposer(Context context, GenericPdu pdu) {
        mContext = context;
        mPdu = pdu;
        // The composer shares the PDU's header map rather than copying it, so it encodes whatever
        // the headers hold at the moment make is called.
        mHeaders = pdu.getPduHeaders();
    }

    /**
     * Encodes the PDU.
     *
     * @return the bytes, or null when the PDU is of a type this client does not send, lacks a
     *         header its type requires, or a part's data cannot be read
     */
    public byte[] make() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // appendMessageStart writes the leading Message-Type, Transaction-ID and MMS-Version;
            // the fields after them depend on the type.
            switch (mPdu.getMessageType()) {
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                    makeSendReq(out);
                    break;
                case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                    // Status is mandatory here, and Report-Allowed is written only when it is set.
                    appendMessageStart(out, true);
                    appendOctetHeader(out, PduHeaders.STATUS, true);
                    appendOctetHeader(out, PduHeaders.REPORT_ALLOWED, false);
                    break;
                case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                    appendMessageStart(out, true);
                    appendOctetHeader(out, PduHeaders.REPORT_ALLOWED, false);
                    break;
                case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                    // A read report carries no Transaction-ID, so the start is written without
                    // one.
                    appendMessageStart(out, false);
                    appendTextHeader(out, PduHeaders.MESSAGE_ID, true);
                    appendAddresses(out, PduHeaders.TO, true);
                    appendFrom(out);
                    // For this helper the flag means optional, the reverse of the other helpers,
                    // so false makes Date mandatory.
                    appendDate(out, false);
                    appendOctetHeader(out, PduHeaders.READ_STATUS, true);
                    break;
                default:
                    Logger.warn(TAG, "Cannot compose message type " + mPdu.getMessageType());
                    return null;
            }
        } catch (MissingHeaderException e) {
            Logger.warn(TAG, "Cannot compose: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.warn(TAG, "Cannot read part data", e);
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Thrown when a header the message type requires is absent.
     */
    private static class MissingHeaderException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The message holds the field number in decimal, for example "missing header 151" for To
         * (0x97).
         */
        MissingHeaderException(int field) {
            super("missing header " + field);
        }
    }

    private void makeSendReq(ByteArrayOutputStream out)
            throws MissingHeaderException, IOException {
        appendMessageStart(out, true);
        appendDate(out, true);
        appendFrom(out);
        // Each address list is written even if another one is empty; To is reported as missing
        // only when all three are absent.
        boolean hasTo = appendAddresses(out, PduHeaders.TO, false);
        boolean hasCc = appendAddresses(out, PduHeaders.CC, false);
        boolean hasBcc = appendAddresses(out, PduHeaders.BCC, false);
        if (!hasTo && !hasCc && !hasBcc) {
            throw new MissingHeaderException(PduHeaders.TO);
        }
        EncodedStringValue subject = mHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            out.write(PduHeaders.SUBJECT);
            appendEncodedString(out, subject);
        }
        appendMessageClass(out);
        // Expiry is written as the relative token followed by the stored long, with the whole
        // Expiry-value behind its own Value-length. For example, 604800 gives 0x88 0x05 0x81 0x03
        // 0x09 0x3A 0x80.
        long expiry = mHeaders.getLongInteger(PduHeaders.EXPIRY);
        if (expiry != -1) {
            out.write(PduHeaders.EXPIRY);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(PduHeaders.VALUE_RELATIVE_TOKEN);
            appendLongInteger(value, expiry);
            appendValueLength(out, value.size());
            appendBuffer(out, value);
        }
        appendOctetHeader(out, PduHeaders.PRIORITY, false);
        appendOctetHeader(out, PduHeaders.DELIVERY_REPORT, false);
        appendOctetHeader(out, PduHeaders.READ_REPORT, false);

        // Content-Type is mandatory for m-send-req.
        byte[] contentType = mHeaders.getTextString(PduHeaders.CONTENT_TYPE);
        if (contentType == null) {
            throw new MissingHeaderException(PduHeaders.CONTENT_TYPE);
        }
        // Only the message type selects this method, so the PDU object must also be a SendReq, or
        // the cast throws ClassCastException, which make does not catch.
        PduBody body = ((SendReq) mPdu).getBody();
        out.write(PduHeaders.CONTENT_TYPE);
        // Content-Type comes last among the headers, right before the body.
        appendMessageContentType(out, contentType, body);
        appendBody(out, body);
    }

    /**
     * Message-Type, then Transaction-ID when the type has one, then MMS-Version.
     */
    private void appendMessageStart(ByteArrayOutputStream out, boolean withTransactionId)
            throws MissingHeaderException {
        appendOctetHeader(out, PduHeaders.MESSAGE_TYPE, true);
        if (withTransactionId) {
            appendTextHeader(out, PduHeaders.TRANSACTION_ID, true);
        }
        // An unset version reads as 0 and is written as CURRENT_MMS_VERSION; version 1.2 (0x12)
        // becomes the octet 0x92.
        int version = mHeaders.getOctet(PduHeaders.MMS_VERSION);
        out.write(PduHeaders.MMS_VERSION);
        appendShortInteger(out, version == 0 ? PduHeaders.CURRENT_MMS_VERSION : version);
    }

    private void appendOctetHeader(ByteArrayOutputStream out, int field, boolean mandatory)
            throws MissingHeaderException {
        int value = mHeaders.getOctet(field);
        // 0 is getOctet's absent marker, so a field is never written with the value 0.
        if (value == 0) {
            if (mandatory) {
                throw new MissingHeaderException(field);
            }
            return;
        }
        out.write(field);
        out.write(value);
    }

    private void appendTextHeader(ByteArrayOutputStream out, int field, boolean mandatory)
            throws MissingHeaderException {
        byte[] value = mHeaders.getTextString(field);
        if (value == null) {
            if (mandatory) {
                throw new MissingHeaderException(field);
            }
            return;
        }
        out.write(field);
        appendTextString(out, value);
    }

    private void appendDate(ByteArrayOutputStream out, boolean optional)
            throws MissingHeaderException {
        // -1 is getLongInteger's absent marker.
        long date = mHeaders.getLongInteger(PduHeaders.DATE);
        if (date == -1) {
            if (optional) {
                return;
            }
            throw new MissingHeaderException(PduHeaders.DATE);
        }
        out.write(PduHeaders.DATE);
        appendLongInteger(out, date);
    }

    /**
     * From-value; an absent From or "insert-address-token" asks the MMSC to insert the sender.
     */
    private void appendFrom(ByteArrayOutputStream out) {
        EncodedStringValue from = mHeaders.getEncodedStringValue(PduHeaders.FROM);
        out.write(PduHeaders.FROM);
        // An absent or empty From, or the token's text, is sent as the insert-address token. An
        // absent From therefore yields 0x89 0x01 0x81.
        if (from == null || from.getTextString().length == 0 || Arrays.equals(
                from.getTextString(), PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes())) {
            appendValueLength(out, 1);
            out.write(PduHeaders.FROM_INSERT_ADDRESS_TOKEN);
            return;
        }
        // The address-present token and the encoded address are buffered so their total length can
        // precede them.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
        appendEncodedString(value, toTypedAddress(from));
        appendValueLength(out, value.size());
        appendBuffer(out, value);
    }

    /**
     * One header per address.
     *
     * @return whether there was any address
     */
    private boolean appendAddresses(ByteArrayOutputStream out, int field, boolean mandatory)
            throws MissingHeaderException {
        EncodedStringValue[] addresses = mHeaders.getEncodedStringValues(field);
        if (addresses == null || addresses.length == 0) {
            if (mandatory) {
                throw new MissingHeaderException(field);
            }
            return false;
        }
        // The field number is repeated for each address, giving one header per recipient.
        for (EncodedStringValue address : addresses) {
            out.write(field);
            appendEncodedString(out, toTypedAddress(address));
        }
        return true;
    }

    /**
     * Appends the address type the encapsulation asks for: "/TYPE=PLMN" to phone numbers,
     * "/TYPE=IPv4" or "/TYPE=IPv6" to IP addresses; e-mail addresses stay as they are.
     */
    private static EncodedStringValue toTypedAddress(EncodedStringValue address) {
        String text = address.getString();
        // Addresses that already carry a type, and e-mail addresses (any '@'), are returned
        // unchanged.
        if (text.contains(TYPE_SUFFIX) || text.indexOf('@') >= 0) {
            return address;
        }
        String type;
        if (IPV4_PATTERN.matcher(text).matches()) {
            type = "IPv4";
        } else if (IPV6_PATTERN.matcher(text).matches()) {
            type = "IPv6";
        } else {
            // For example, "+1 (555) 010-0100" loses its spaces, brackets and dashes, becoming
            // "+15550100100" and then "+15550100100/TYPE=PLMN". Text that still fails the pattern,
            // such as a name, is returned unchanged.
            String number = text.replaceAll("[ ()\\-.]", "");
            if (!PHONE_PATTERN.matcher(number).matches()) {
                return address;
            }
            text = number;
            type = "PLMN";
        }
        // The original charset number is kept, while the bytes are the platform default encoding
        // of the new text.
        return new EncodedStringValue(address.getCharacterSet(),
                (text + TYPE_SUFFIX + type).getBytes());
    }

    private void appendMessageClass(ByteArrayOutputStream out) {
        byte[] messageClass = mHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
        if (messageClass == null) {
            return;
        }
        out.write(PduHeaders.MESSAGE_CLASS);
        String name = new String(messageClass);
        // The four known class names become the tokens 0x80 to 0x83. The match is exact and
        // case-sensitive, and any other text is sent as a Text-string.
        if (PduHeaders.MESSAGE_CLASS_PERSONAL_STR.equals(name)) {
            out.write(PduHeaders.MESSAGE_CLASS_PERSONAL);
        } else if (PduHeaders.MESSAGE_CLASS_ADVERTISEMENT_STR.equals(name)) {
            out.write(PduHeaders.MESSAGE_CLASS_ADVERTISEMENT);
        } else if (PduHeaders.MESSAGE_CLASS_INFORMATIONAL_STR.equals(name)) {
            out.write(PduHeaders.MESSAGE_CLASS_INFORMATIONAL);
        } else if (PduHeaders.MESSAGE_CLASS_AUTO_STR.equals(name)) {
            out.write(PduHeaders.MESSAGE_CLASS_AUTO);
        } else {
            appendTextString(out, messageClass);
        }
    }

    /**
     * The message Content-Type; a multipart/related body with a SMIL part gets the start and type
     * parameters that point at it.
     */
    private static void appendMessageContentType(ByteArrayOutputStream out, byte[] contentType,
            PduBody body) {
        // The media type and its parameters are buffered so that the Content-type-value's
        // Value-length can precede them.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        appendMediaType(value, contentType);
        PduPart smil = null;
        if (body != null) {
            // Only the first part whose type is exactly "application/smil" is used.
            for (int i = 0; i < body.getPartsNum(); i++) {
                byte[] type = body.getPart(i).getContentType();
                if (type != null && CONTENT_TYPE_SMIL.equals(new String(type))) {
                    smil = body.getPart(i);
                    break;
                }
            }
        }
        if (smil != null) {
            byte[] start = smil.getContentId();
            // The start parameter prefers the SMIL part's Content-ID, then its Content-Location;
            // with neither, only the type parameter is written.
            if (start == null) {
                start = smil.getContentLocation();
            }
            if (start != null) {
                value.write(0x80 | PduParser.P_DEP_START);
                appendTextString(value, start);
            }
            // Parameter codes are sent as short integers, hence the top bit is set.
            value.write(0x80 | PduParser.P_TYPE);
            appendTextString(value, CONTENT_TYPE_SMIL.getBytes());
        }
        appendValueLength(out, value.size());
        appendBuffer(out, value);
    }

    /**
     * Media-type: a well-known content type number, or the type as text.
     */
    private static void appendMediaType(ByteArrayOutputStream out, byte[] contentType) {
        String type = new String(contentType);
        // Index i in PduParser.CONTENT_TYPES is the well-known number, written as a short integer
        // (index 3 gives 0x83); the match ignores case.
        for (int i = 0; i < PduParser.CONTENT_TYPES.length; i++) {
            if (PduParser.CONTENT_TYPES[i].equalsIgnoreCase(type)) {
                appendShortInteger(out, i);
                return;
            }
        }
        appendTextString(out, contentType);
    }

    /**
     * The WSP multipart: the entry count, then per part its header and data lengths, its
     * content type and headers, and its data.
     */
    private void appendBody(ByteArrayOutputStream out, PduBody body) throws IOException {
        // A null body is written as a multipart with zero entries.
        int count = body == null ? 0 : body.getPartsNum();
        appendUintvar(out, count);
        for (int i = 0; i < count; i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream headers = new ByteArrayOutputStream();

            byte[] contentType = part.getContentType();
            if (contentType == null) {
                throw new IOException("Part " + i + " has no content type");
            }
            // The part's media type, charset and name parameters are buffered so their
            // Value-length can come first.
            ByteArrayOutputStream typeValue = new ByteArrayOutputStream();
            appendMediaType(typeValue, contentType);
            int charset = part.getCharset();
            // A part whose charset is ANY_CHARSET gets no charset parameter.
            if (charset != CharacterSets.ANY_CHARSET) {
                typeValue.write(PduPart.P_CHARSET);
                appendIntegerValue(typeValue, charset);
            }
            byte[] name = part.getName();
            if (name != null) {
                typeValue.write(PduPart.P_NAME);
                appendTextString(typeValue, name);
            }
            appendValueLength(headers, typeValue.size());
            appendBuffer(headers, typeValue);

            byte[] contentId = part.getContentId();
            if (contentId != null) {
                headers.write(PduPart.P_CONTENT_ID);
                // Content-ID is written as a Quoted-string: the raw bytes between the flag octet
                // and the zero terminator, without the Quote that appendTextString could add.
                headers.write(QUOTED_STRING_FLAG);
                headers.write(contentId, 0, contentId.length);
                headers.write(END_OF_STRING);
            }
            byte[] contentLocation = part.getContentLocation();
            if (contentLocation != null) {
                headers.write(PduPart.P_CONTENT_LOCATION);
                appendTextString(headers, contentLocation);
            }

            // Data is read before anything of this entry is written, because its length must
            // precede the headers.
            byte[] data = readPartData(part);
            // Entry layout: the headers length and the data length as uintvars, then the headers,
            // then the data.
            appendUintvar(out, headers.size());
            appendUintvar(out, data.length);
            appendBuffer(out, headers);
            out.write(data, 0, data.length);
        }
    }

    /**
     * The part's data bytes when it has them, else what its Uri points at.
     */
    private byte[] readPartData(PduPart part) throws IOException {
        byte[] data = part.getData();
        // In-memory data wins over the Uri when a part has both.
        if (data != null) {
            return data;
        }
        Uri uri = part.getDataUri();
        if (uri == null) {
            throw new IOException("Part has neither data nor a data Uri");
        }
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        // openInputStream can return null, hence the check; a missing content throws
        // FileNotFoundException, an IOException that make also catches.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    /**
     * Encoded-string-value: plain Text-string for US-ASCII or an unspecified charset, else
     * Value-length Char-set Text-string.
     */
    private static void appendEncodedString(ByteArrayOutputStream out, EncodedStringValue value) {
        int charset = value.getCharacterSet();
        byte[] text = value.getTextString();
        // Only US-ASCII and ANY_CHARSET use the short form; any other charset, UTF-8 included, is
        // written as Value-length, charset Integer-value and Text-string. For example, UTF-8 "Hi"
        // becomes 0x04 0xEA 'H' 'i' 0x00.
        if (charset == CharacterSets.ANY_CHARSET || charset == CharacterSets.US_ASCII) {
            appendTextString(out, text);
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        appendIntegerValue(buffer, charset);
        appendTextString(buffer, text);
        appendValueLength(out, buffer.size());
        appendBuffer(out, buffer);
    }

    /**
     * Text-string, with a Quote first when the text starts with an octet of 128 or more.
     */
    private static void appendTextString(ByteArrayOutputStream out, byte[] text) {
        // For example, text starting with 0xC3 is written as 0x7F 0xC3 … 0x00, and "abc" as 'a'
        // 'b' 'c' 0x00.
        if (text.length > 0 && (text[0] & 0xFF) > QUOTE) {
            out.write(QUOTE);
        }
        out.write(text, 0, text.length);
        out.write(END_OF_STRING);
    }

    private static void appendBuffer(ByteArrayOutputStream out, ByteArrayOutputStream buffer) {
        byte[] bytes = buffer.toByteArray();
        out.write(bytes, 0, bytes.length);
    }

    private static void appendShortInteger(ByteArrayOutputStream out, int value) {
        // Only the low seven bits are kept, so callers pass 0 to 127; 0x12 is written as 0x92.
        out.write(0x80 | (value & 0x7F));
    }

    /**
     * Long-integer: the octet count, then the value big-endian in as few octets as it needs.
     */
    private static void appendLongInteger(ByteArrayOutputStream out, long value) {
        // For example, 1000 (0x3E8) needs two octets and is written 0x02 0x03 0xE8; 0 still takes
        // one octet, 0x01 0x00.
        int size = 1;
        // A negative value has high bits set and so uses all eight octets.
        while (size < 8 && (value >>> (size * 8)) != 0) {
            size++;
        }
        out.write(size);
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (value >>> (i * 8)) & 0xFF);
        }
    }

    private static void appendIntegerValue(ByteArrayOutputStream out, long value) {
        // Values 0 to 127 become a single short-integer octet; larger ones become a Long-integer,
        // for example BIG5 0x07EA gives 0x02 0x07 0xEA.
        if (value >= 0 && value < 0x80) {
            appendShortInteger(out, (int) value);
        } else {
            appendLongInteger(out, value);
        }
    }

    private static void appendValueLength(ByteArrayOutputStream out, int length) {
        // For example, a length of 200 is written as 0x1F 0x81 0x48.
        if (length <= SHORT_LENGTH_MAX) {
            out.write(length);
        } else {
            out.write(LENGTH_QUOTE);
            appendUintvar(out, length);
        }
    }

    /**
     * Uintvar: seven bits per octet, most significant first, the top bit set on all but the last.
     */
    private static void appendUintvar(ByteArrayOutputStream out, long value) {
        // At most five groups of seven bits are written, 35 bits in all; for example, 300 gives
        // 0x82 0x2C.
        int groups = 1;
        while (groups < 5 && (value >>> (groups * 7)) != 0) {
            groups++;
        }
        // The higher groups carry the continuation bit; the last octet has it clear, which ends
        // the number.
        for (int i = groups - 1; i > 0; i--) {
            out.write((int) (0x80 | ((value >>> (i * 7)) & 0x7F)));
        }
        out.write((int) (value & 0x7F));
    }
}
