/*
 * Turns an encoded MMS PDU byte array into a typed message object. parse reads the headers from
 * one shared input stream up to Content-Type, checks that the headers its message type needs are
 * present, and for send requests and retrieve confirmations keeps reading the same stream as the
 * body. Small static readers each consume one encoded value (a length, an integer, a string, a
 * content type or a parameter) from the stream's current position, so each value must be read in
 * full and in order for the next to start in the right place. Malformed data raise a private
 * unchecked exception, which the header and multipart entry points catch and turn into a null
 * result.
 */
package com.motorola.messaging.pdu;

import com.motorola.messaging.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;

/**
 * Decodes a PDU per the OMA MMS encapsulation, whose values use the WAP WSP encoding (WAP-230
 * section 8.4).
 */
public class PduParser {
    /**
     * Log tag passed with each warning this parser writes.
     */
    private static final String TAG = "PduParser";

    // WSP octet ranges and markers.
    private static final int SHORT_LENGTH_MAX = 30;
    /**
     * Octets 0 to 30 are a length in themselves; this octet instead announces a uintvar length,
     * e.g. 0x1F 0x81 0x00 gives 128.
     */
    private static final int LENGTH_QUOTE = 31;
    /**
     * Octets from 32 up start text, which is how several readers tell a string from a length or a
     * token.
     */
    private static final int TEXT_MIN = 32;
    /**
     * The double-quote octet that opens a Quoted-string; it is dropped only when a reader asks for
     * a quoted string.
     */
    private static final int QUOTED_STRING_FLAG = 34;
    /**
     * Prefix octet placed before text; parseWapString drops it, and it also marks a content type
     * as constrained encoding.
     */
    private static final int QUOTE = 127;
    /**
     * Terminator of each text value; parseWapString stops at it and leaves it out of the result.
     */
    private static final int END_OF_STRING = 0;
    /**
     * Keeps the low seven bits of a Short-integer, so 0x83 reads as 3.
     */
    private static final int SHORT_INTEGER_MASK = 0x7F;
    /**
     * Charset octet meaning any charset, mapped to CharacterSets.ANY_CHARSET by parseCharset.
     */
    private static final int ANY_CHARSET_TOKEN = 0x80;

    /**
     * The well-known content types of WAP-230 Appendix A, by their assigned number.
     */
    static final String[] CONTENT_TYPES = {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
            "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
            "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
            "multipart/byterantes", "multipart/alternative", "application/*",
            "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
            "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
            "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
            "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.form-data",
            "application/vnd.wap.multipart.byteranges",
            "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
            "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
            "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
            "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
            "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
            "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
            "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
            "text/css", "application/vnd.wap.mms-message",
            "application/vnd.wap.rollover-certificate", "application/vnd.wap.locc+wbxml",
            "application/vnd.wap.loc+xml", "application/vnd.syncml.dm+wbxml",
            "application/vnd.syncml.dm+xml", "application/vnd.syncml.notification",
            "application/vnd.wap.xhtml+xml", "application/vnd.wv.csp.cir",
            "application/vnd.oma.dd+xml", "application/vnd.oma.drm.message",
            "application/vnd.oma.drm.content", "application/vnd.oma.drm.rights+xml",
            "application/vnd.oma.drm.rights+wbxml",
    };

    // Well-known parameter numbers (WAP-230 table 38) read from content types.
    static final int P_DEP_TYPE = 0x03;
    /**
     * These numbers are also the keys of the params maps. Deprecated numbers and untyped names are
     * stored under these current keys, so a value sent as P_DEP_NAME, P_NAME or the name "name"
     * always lands under P_NAME.
     */
    static final int P_TYPE = 0x09;
    static final int P_CHARSET_NUMBER = 0x01;
    static final int P_DEP_NAME = 0x05;
    static final int P_DEP_FILENAME = 0x06;
    static final int P_DEP_START = 0x0A;
    static final int P_NAME = 0x17;
    static final int P_FILENAME = 0x18;
    static final int P_START = 0x19;

    /**
     * Thrown inside the parser when the data do not follow the encoding.
     */
    private static class MalformedPduException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Unchecked, so the static readers can throw it from any depth without declaring it;
         * parseHeaders and parseParts catch it and return null.
         */
        MalformedPduException(String message) {
            super(message);
        }
    }

    /**
     * Single cursor over the whole PDU. Headers and body are read from it in turn, so its position
     * after parseHeaders is where the body starts.
     */
    private final ByteArrayInputStream mPduDataStream;

    /**
     * Wraps the bytes without reading them. The stream is never rewound, so a second call to parse
     * continues from where the first stopped.
     */
    public PduParser(byte[] pduDataStream) {
        mPduDataStream = new ByteArrayInputStream(pduDataStream);
    }

    /**
     * Decodes the PDU.
     *
     * @return the PDU of the class its message type names, or null when the data are malformed or
     *         a header its type requires is missing
     */
    public GenericPdu parse() {
        // A null here means malformed headers or an unknown message type; checkMandatoryHeaders
        // then rejects PDUs that lack what their type requires.
        PduHeaders headers = parseHeaders(mPduDataStream);
        if (headers == null || !checkMandatoryHeaders(headers)) {
            return null;
        }
        int messageType = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        switch (messageType) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF: {
                // Only these two types carry a body. The stream now sits just past Content-Type,
                // the last header parseHeaders reads.
                PduBody body = parseBody(headers, mPduDataStream);
                if (body == null) {
                    return null;
                }
                if (messageType == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                    return new SendReq(headers, body);
                }
                return new RetrieveConf(headers, body);
            }
            // Header-only types; any bytes left in the stream are not read.
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return new SendConf(headers);
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return new NotificationInd(headers);
            case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                return new NotifyRespInd(headers);
            case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                return new AcknowledgeInd(headers);
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return new DeliveryInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                return new ReadRecInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                return new ReadOrigInd(headers);
            default:
                Logger.warn(TAG, "Unsupported message type " + messageType);
                return null;
        }
    }

    /**
     * The body after the headers: the multipart entries, or for a single-part content type one
     * part holding the rest of the data.
     */
    private PduBody parseBody(PduHeaders headers, ByteArrayInputStream in) {
        // Content-Type is not null here, because checkMandatoryHeaders requires it for both
        // body-carrying types.
        String contentType = new String(headers.getTextString(PduHeaders.CONTENT_TYPE));
        // Multipart types, e.g. application/vnd.wap.multipart.related, are decoded entry by entry;
        // any other type becomes a single part.
        if (isMultipart(contentType)) {
            return parseParts(in);
        }
        PduBody body = new PduBody();
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        // available() on a byte array stream is the exact count of unread bytes, so the part takes
        // everything after the headers, with no transfer decoding.
        byte[] data = new byte[in.available()];
        in.read(data, 0, data.length);
        part.setData(data);
        body.addPart(part);
        return body;
    }

    /**
     * Checks by prefix, so both multipart/mixed and application/vnd.wap.multipart.mixed count as
     * multipart.
     */
    private static boolean isMultipart(String contentType) {
        return contentType.startsWith("application/vnd.wap.multipart.")
                || contentType.startsWith("multipart/");
    }

    /**
     * Reads the MMS headers, up to and including Content-Type, which ends them.
     *
     * @return the headers, or null when they are malformed
     */
    protected PduHeaders parseHeaders(ByteArrayInputStream in) {
        // A null stream gives null, the same result as malformed headers.
        if (in == null) {
            return null;
        }
        PduHeaders headers = new PduHeaders();
        try {
            // The loop ends either on Content-Type, which returns at once, or when the data run
            // out, in which case the headers read so far are returned.
            while (in.available() > 0) {
                // The octet is peeked rather than read, because a textual header name starts with
                // this same octet and must be read whole.
                int field = peekByte(in);
                if (field < 0x80) {
                    // An application header: Token-text field name, then a Text-string value.
                    parseWapString(in, false);
                    parseWapString(in, false);
                    continue;
                }
                // Consumes the field octet now that it is known to be a header number, so each
                // case reads only the value.
                readByte(in);
                switch (field) {
                    case PduHeaders.MESSAGE_TYPE:
                    case PduHeaders.REPORT_ALLOWED:
                    case PduHeaders.DELIVERY_REPORT:
                    case PduHeaders.READ_REPORT:
                    case PduHeaders.PRIORITY:
                    case PduHeaders.SENDER_VISIBILITY:
                    case PduHeaders.STATUS:
                    case PduHeaders.READ_STATUS:
                    case PduHeaders.RESPONSE_STATUS:
                    case PduHeaders.RETRIEVE_STATUS:
                    case PduHeaders.CONTENT_CLASS:
                    case PduHeaders.DRM_CONTENT:
                    case PduHeaders.ADAPTATION_ALLOWED:
                    case PduHeaders.REPLY_CHARGING: {
                        // Each of these headers has a one-octet value; setOctet rejects a value
                        // outside the set allowed for that header.
                        int value = readByte(in);
                        try {
                            headers.setOctet(value, field);
                        } catch (InvalidHeaderValueException e) {
                            // An unknown message type makes the whole PDU unusable, while a bad
                            // value in any other header only drops that header.
                            if (field == PduHeaders.MESSAGE_TYPE) {
                                Logger.warn(TAG, "Unknown message type " + value);
                                return null;
                            }
                            Logger.warn(TAG, "Ignored header " + field + " value " + value);
                        }
                        break;
                    }
                    case PduHeaders.MMS_VERSION: {
                        // The version is a Short-integer, so its octet must have the top bit set
                        // or the read throws.
                        int version = parseShortInteger(in);
                        try {
                            headers.setOctet(version, field);
                        } catch (InvalidHeaderValueException e) {
                            // A rejected version fails the whole parse, with no log line.
                            return null;
                        }
                        break;
                    }
                    case PduHeaders.DATE:
                    case PduHeaders.MESSAGE_SIZE:
                    case PduHeaders.REPLY_CHARGING_SIZE:
                        // Long-integer: a count octet from 1 to 8, then that many big-endian
                        // octets.
                        headers.setLongInteger(parseLongInteger(in), field);
                        break;
                    case PduHeaders.TRANSACTION_ID:
                    case PduHeaders.CONTENT_LOCATION:
                    case PduHeaders.MESSAGE_ID:
                    case PduHeaders.REPLY_CHARGING_ID:
                        // Plain Text-strings, kept as raw bytes without any charset.
                        headers.setTextString(parseWapString(in, false), field);
                        break;
                    case PduHeaders.TO:
                    case PduHeaders.CC:
                    case PduHeaders.BCC:
                        // Recipients accumulate: each To, Cc or Bcc occurrence is appended, with
                        // its /TYPE= suffix removed.
                        headers.appendEncodedStringValue(
                                stripAddressType(parseEncodedStringValue(in)), field);
                        break;
                    case PduHeaders.SUBJECT:
                    case PduHeaders.RETRIEVE_TEXT:
                    case PduHeaders.RESPONSE_TEXT:
                        headers.setEncodedStringValue(parseEncodedStringValue(in), field);
                        break;
                    case PduHeaders.FROM:
                        // From has its own length-prefixed form, which includes an insert-address
                        // case.
                        headers.setEncodedStringValue(parseFrom(in), field);
                        break;
                    case PduHeaders.EXPIRY:
                    case PduHeaders.DELIVERY_TIME:
                    case PduHeaders.REPLY_CHARGING_DEADLINE:
                        // Relative times are turned into absolute seconds by parseTimeValue, so
                        // both forms are stored the same way.
                        headers.setLongInteger(parseTimeValue(in), field);
                        break;
                    case PduHeaders.MESSAGE_CLASS:
                        // Class tokens are stored as their text names, so later code sees text
                        // whichever form arrived.
                        headers.setTextString(parseMessageClass(in), field);
                        break;
                    case PduHeaders.CONTENT_TYPE: {
                        // The parameters have to be consumed so that the stream ends exactly where
                        // the body begins.
                        HashMap<Integer, Object> params = new HashMap<Integer, Object>();
                        headers.setTextString(parseContentType(in, params), field);
                        // Content-Type is the last header; the body follows.
                        return headers;
                    }
                    default:
                        // Unknown header numbers are skipped by the shape of their value, which
                        // keeps the loop aligned on the next header.
                        skipWapValue(in);
                        break;
                }
            }
        } catch (MalformedPduException e) {
            // Any truncated or malformed value anywhere in the headers ends the parse here.
            Logger.warn(TAG, "Malformed PDU headers: " + e.getMessage());
            return null;
        }
        return headers;
    }

    /**
     * Presence rules for each message type. The code treats 0 for an octet, null for text or an
     * address list and -1 for a long as absent. Each PDU also needs a nonzero MMS version, and a
     * type not listed fails. For example, a notification needs a transaction id, a content
     * location, an expiry and a message size.
     */
    private static boolean checkMandatoryHeaders(PduHeaders headers) {
        if (headers.getOctet(PduHeaders.MMS_VERSION) == 0) {
            return false;
        }
        switch (headers.getOctet(PduHeaders.MESSAGE_TYPE)) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return headers.getTextString(PduHeaders.TRANSACTION_ID) != null
                        && headers.getTextString(PduHeaders.CONTENT_TYPE) != null;
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return headers.getTextString(PduHeaders.TRANSACTION_ID) != null
                        && headers.getOctet(PduHeaders.RESPONSE_STATUS) != 0;
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return headers.getTextString(PduHeaders.TRANSACTION_ID) != null
                        && headers.getTextString(PduHeaders.CONTENT_LOCATION) != null
                        && headers.getLongInteger(PduHeaders.EXPIRY) != -1
                        && headers.getLongInteger(PduHeaders.MESSAGE_SIZE) != -1;
            case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                return headers.getTextString(PduHeaders.TRANSACTION_ID) != null
                        && headers.getOctet(PduHeaders.STATUS) != 0;
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return headers.getLongInteger(PduHeaders.DATE) != -1
                        && headers.getTextString(PduHeaders.CONTENT_TYPE) != null;
            case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                return headers.getTextString(PduHeaders.TRANSACTION_ID) != null;
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return headers.getTextString(PduHeaders.MESSAGE_ID) != null
                        && headers.getEncodedStringValues(PduHeaders.TO) != null
                        && headers.getLongInteger(PduHeaders.DATE) != -1
                        && headers.getOctet(PduHeaders.STATUS) != 0;
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                return headers.getTextString(PduHeaders.MESSAGE_ID) != null
                        && headers.getEncodedStringValues(PduHeaders.TO) != null
                        && headers.getEncodedStringValue(PduHeaders.FROM) != null
                        && headers.getOctet(PduHeaders.READ_STATUS) != 0;
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                return headers.getTextString(PduHeaders.MESSAGE_ID) != null
                        && headers.getEncodedStringValues(PduHeaders.TO) != null
                        && headers.getEncodedStringValue(PduHeaders.FROM) != null
                        && headers.getLongInteger(PduHeaders.DATE) != -1
                        && headers.getOctet(PduHeaders.READ_STATUS) != 0;
            default:
                return false;
        }
    }

    /**
     * Reads a WSP multipart: the entry count, then per entry its header and data lengths, its
     * content type and headers, and its data. Entries that are themselves multiparts are flattened
     * into the result.
     *
     * @return the parts, or null when they are malformed
     */
    protected PduBody parseParts(ByteArrayInputStream in) {
        if (in == null) {
            return null;
        }
        PduBody body = new PduBody();
        try {
            // Nested multiparts recurse into this same body, so it collects the leaf parts of
            // every level.
            parsePartsInto(in, body);
        } catch (MalformedPduException e) {
            Logger.warn(TAG, "Malformed PDU body: " + e.getMessage());
            return null;
        } catch (StackOverflowError e) {
            Logger.warn(TAG, "Malformed PDU body: parts nested too deeply");
            return null;
        }
        return body;
    }

    /**
     * Each entry is a uintvar header length, a uintvar data length, then that many header bytes
     * and data bytes. The headers are parsed from their own stream, so a header value cannot read
     * into the data. Multipart data recurse into the same body and add no part of their own. Other
     * data are decoded when Content-Transfer-Encoding is base64 or quoted-printable, and kept as
     * they are otherwise.
     */
    private static void parsePartsInto(ByteArrayInputStream in, PduBody body) {
        // The entry count is a uintvar; a count larger than the data holds fails on the first
        // length read past the end.
        int count = parseUnsignedInt(in);
        for (int i = 0; i < count; i++) {
            int headersLength = parseUnsignedInt(in);
            int dataLength = parseUnsignedInt(in);
            // Checked before allocating, so a huge declared length fails here instead of
            // allocating that array.
            if (headersLength > in.available()) {
                throw new MalformedPduException("Part headers overrun the data");
            }
            byte[] headerBytes = new byte[headersLength];
            in.read(headerBytes, 0, headersLength);
            ByteArrayInputStream headerStream = new ByteArrayInputStream(headerBytes);

            PduPart part = new PduPart();
            HashMap<Integer, Object> params = new HashMap<Integer, Object>();
            // The content type comes first in the part headers; its parameters give the part name
            // and charset.
            byte[] contentType = parseContentType(headerStream, params);
            part.setContentType(contentType);
            if (params.get(P_NAME) != null) {
                part.setName((byte[]) params.get(P_NAME));
            }
            if (params.get(P_CHARSET_NUMBER) != null) {
                part.setCharset((Integer) params.get(P_CHARSET_NUMBER));
            }
            // The header bytes left after the content type are the part's other headers.
            parsePartHeaders(headerStream, part);

            // Same check for the data, against the bytes left after the headers.
            if (dataLength > in.available()) {
                throw new MalformedPduException("Part data overrun the data");
            }
            byte[] data = new byte[dataLength];
            in.read(data, 0, dataLength);

            String type = new String(contentType);
            // A nested multipart is read from its own data bytes, so its lengths cannot run past
            // this entry.
            if (isMultipart(type)) {
                parsePartsInto(new ByteArrayInputStream(data), body);
                continue;
            }
            byte[] encoding = part.getContentTransferEncoding();
            if (encoding != null) {
                String name = new String(encoding).trim();
                if ("base64".equalsIgnoreCase(name)) {
                    try {
                        // The MIME decoder skips line breaks and other characters outside the
                        // base64 alphabet, which plain decoding would reject.
                        data = Base64.getMimeDecoder().decode(data);
                    } catch (IllegalArgumentException e) {
                        throw new MalformedPduException("Bad base64 part data");
                    }
                } else if ("quoted-printable".equalsIgnoreCase(name)) {
                    data = decodeQuotedPrintable(data);
                }
            }
            part.setData(data);
            body.addPart(part);
        }
    }

    /**
     * Reads the headers of a part that follow its content type.
     */
    private static void parsePartHeaders(ByteArrayInputStream in, PduPart part) {
        // Reads until this part's header bytes are used up; the stream here holds only those
        // bytes.
        while (in.available() > 0) {
            int field = peekByte(in);
            if (field < 0x80) {
                // A textual header: Token-text name, then Text-string value.
                String name = new String(parseWapString(in, false));
                byte[] value = parseWapString(in, false);
                // Of the textual headers only Content-Transfer-Encoding is kept, matched without
                // regard to case; its value later picks the data decoding in parsePartsInto.
                if (PduPart.CONTENT_TRANSFER_ENCODING.equalsIgnoreCase(name)) {
                    part.setContentTransferEncoding(value);
                }
                continue;
            }
            readByte(in);
            switch (field) {
                case PduPart.P_CONTENT_LOCATION:
                    part.setContentLocation(parseWapString(in, false));
                    break;
                case PduPart.P_CONTENT_ID:
                    // A Content-ID may come as a Quoted-string, so its opening double quote is
                    // dropped as well.
                    part.setContentId(parseWapString(in, true));
                    break;
                // The deprecated and current header numbers share one reader.
                case PduPart.P_DEP_CONTENT_DISPOSITION:
                case PduPart.P_CONTENT_DISPOSITION:
                    parseContentDisposition(in, part);
                    break;
                default:
                    skipWapValue(in);
                    break;
            }
        }
    }

    /**
     * Content-disposition-value = Value-length Disposition *(Parameter).
     */
    private static void parseContentDisposition(ByteArrayInputStream in, PduPart part) {
        // length counts the bytes after the length octets; start records the unread count so the
        // bytes used can be measured.
        int length = parseValueLength(in);
        int start = in.available();
        // Peeked because a text disposition must be read whole by parseWapString.
        int token = peekByte(in);
        if (token == PduPart.P_DISPOSITION_FROM_DATA) {
            readByte(in);
            part.setContentDisposition(PduPart.DISPOSITION_FROM_DATA);
        } else if (token == PduPart.P_DISPOSITION_ATTACHMENT) {
            readByte(in);
            part.setContentDisposition(PduPart.DISPOSITION_ATTACHMENT);
        } else if (token == PduPart.P_DISPOSITION_INLINE) {
            readByte(in);
            part.setContentDisposition(PduPart.DISPOSITION_INLINE);
        } else {
            // Any other disposition is text and is stored as read.
            part.setContentDisposition(parseWapString(in, false));
        }
        // The bytes of the length not yet used hold parameters; e.g. length 5 with one token octet
        // used leaves 4.
        int left = length - (start - in.available());
        if (left > 0) {
            HashMap<Integer, Object> params = new HashMap<Integer, Object>();
            parseContentTypeParams(in, params, left);
            if (params.get(P_FILENAME) != null) {
                part.setFilename((byte[]) params.get(P_FILENAME));
            }
            // A name from the content type takes precedence; the disposition's name only fills in
            // when none was set.
            if (params.get(P_NAME) != null && part.getName() == null) {
                part.setName((byte[]) params.get(P_NAME));
            }
        } else if (left < 0) {
            // A disposition value that used more bytes than its length announced.
            throw new MalformedPduException("Content-Disposition overruns its length");
        }
    }

    /**
     * Content-type-value = Constrained-media | Content-general-form, where
     * Content-general-form = Value-length Media-type *(Parameter).
     *
     * @param params receives the parameters: P_TYPE and P_START as bytes, P_NAME and
     *            P_FILENAME as bytes, P_CHARSET_NUMBER as an Integer
     * @return the media type
     */
    static byte[] parseContentType(ByteArrayInputStream in, HashMap<Integer, Object> params) {
        // The first octet picks the form: text from 32 to 126 is an extension media type, 0x80 and
        // up or Quote is a constrained encoding, and 0 to 31 starts the general form with a
        // length.
        int first = peekByte(in);
        if (first > LENGTH_QUOTE && first != QUOTE && first < 0x80) {
            return parseWapString(in, false);
        }
        if (first >= 0x80 || first == QUOTE) {
            return parseConstrainedEncoding(in);
        }
        int length = parseValueLength(in);
        // Checked against the data, so a length past the end fails before any parameter parsing.
        if (length > in.available()) {
            throw new MalformedPduException("Content-Type overruns the data");
        }
        int start = in.available();
        byte[] mediaType;
        int type = peekByte(in);
        // The media type inside the general form is text or an Integer-value number; e.g. 0x83
        // gives text/plain.
        if (type >= TEXT_MIN && type <= QUOTE) {
            mediaType = parseWapString(in, false);
        } else {
            mediaType = wellKnownContentType(parseIntegerValue(in));
        }
        // The remaining declared bytes are parameters; e.g. length 3 after a one-octet 0x83 leaves
        // 2 bytes for parameters.
        int left = length - (start - in.available());
        if (left > 0) {
            parseContentTypeParams(in, params, left);
        } else if (left < 0) {
            throw new MalformedPduException("Content-Type overruns its length");
        }
        return mediaType;
    }

    /**
     * Constrained-encoding = Extension-media | Short-integer (a well-known content type).
     */
    private static byte[] parseConstrainedEncoding(ByteArrayInputStream in) {
        // An octet of 0x80 or higher is a table number, e.g. 0x9E gives index 30, image/jpeg;
        // anything lower is text.
        int first = peekByte(in);
        if (first >= 0x80) {
            return wellKnownContentType(parseShortInteger(in));
        }
        return parseWapString(in, false);
    }

    /**
     * Looks up an assigned number in CONTENT_TYPES; a number outside the table fails the parse, so
     * a new content type needs a table entry.
     */
    private static byte[] wellKnownContentType(long number) {
        if (number < 0 || number >= CONTENT_TYPES.length) {
            throw new MalformedPduException("Unknown content type " + number);
        }
        return CONTENT_TYPES[(int) number].getBytes();
    }

    /**
     * Reads the parameters in the next length octets: typed ones (a well-known parameter number,
     * then its value) and untyped ones (a Token-text name, then an Integer-value or Text-value).
     */
    private static void parseContentTypeParams(ByteArrayInputStream in,
            HashMap<Integer, Object> params, int length) {
        // end is the unread count at which the parameters finish; the loop reads until it gets
        // there.
        int end = in.available() - length;
        while (in.available() > end) {
            int first = peekByte(in);
            int param;
            // Octets 0x80 and up give a short-integer parameter number, and 0 to 30 a long-integer
            // one; text starts an untyped name.
            if (first >= 0x80 || first <= SHORT_LENGTH_MAX) {
                param = (int) parseIntegerValue(in);
            } else {
                // Untyped names map onto the same keys; unknown ones give -1, which falls through
                // to the skip.
                param = untypedParameter(new String(parseWapString(in, false)));
            }
            switch (param) {
                case P_DEP_TYPE:
                    // The deprecated type parameter is always a table number, stored as text under
                    // P_TYPE like the current form.
                    params.put(P_TYPE, wellKnownContentType(parseIntegerValue(in)));
                    break;
                case P_TYPE:
                    params.put(P_TYPE, parseConstrainedEncoding(in));
                    break;
                case P_DEP_START:
                case P_START:
                    params.put(P_START, parseWapString(in, false));
                    break;
                case P_DEP_NAME:
                case P_NAME:
                    params.put(P_NAME, parseWapString(in, false));
                    break;
                case P_DEP_FILENAME:
                case P_FILENAME:
                    params.put(P_FILENAME, parseWapString(in, false));
                    break;
                case P_CHARSET_NUMBER:
                    params.put(P_CHARSET_NUMBER, parseCharset(in));
                    break;
                default:
                    // Unkept parameters are skipped by value shape, so the loop stays aligned.
                    skipWapValue(in);
                    break;
            }
        }
        // Catches a value that ran past the parameter bytes into whatever follows them.
        if (in.available() != end) {
            throw new MalformedPduException("Parameters overrun their length");
        }
    }

    /**
     * Maps untyped parameter names, ignoring case, to the keys used in the params map; any other
     * name gives -1.
     */
    private static int untypedParameter(String name) {
        if ("type".equalsIgnoreCase(name)) {
            return P_TYPE;
        } else if ("start".equalsIgnoreCase(name)) {
            return P_START;
        } else if ("name".equalsIgnoreCase(name)) {
            return P_NAME;
        } else if ("filename".equalsIgnoreCase(name)) {
            return P_FILENAME;
        } else if ("charset".equalsIgnoreCase(name)) {
            return P_CHARSET_NUMBER;
        }
        return -1;
    }

    /**
     * Well-known-charset = Any-charset | Integer-value, or a charset name as text.
     */
    private static int parseCharset(ByteArrayInputStream in) {
        int first = peekByte(in);
        // The any-charset octet is consumed here, because as an Integer-value it would read as 0.
        if (first == ANY_CHARSET_TOKEN) {
            readByte(in);
            return CharacterSets.ANY_CHARSET;
        }
        // Text names are turned into their number; a name that CharacterSets does not know becomes
        // any-charset instead of failing the parse.
        if (first >= TEXT_MIN && first <= QUOTE) {
            String name = new String(parseWapString(in, false));
            try {
                return CharacterSets.getMibEnumValue(name);
            } catch (UnsupportedEncodingException e) {
                return CharacterSets.ANY_CHARSET;
            }
        }
        // Otherwise a number, e.g. 0xEA reads as 106.
        return (int) parseIntegerValue(in);
    }

    /**
     * Encoded-string-value = Text-string | Value-length Char-set Text-string.
     */
    static EncodedStringValue parseEncodedStringValue(ByteArrayInputStream in) {
        int first = peekByte(in);
        // Text, or an empty string whose first octet is 0, carries no charset and gets
        // any-charset; octets 1 to 31 start the length-prefixed form.
        if (first >= TEXT_MIN || first == END_OF_STRING) {
            return new EncodedStringValue(CharacterSets.ANY_CHARSET, parseWapString(in, false));
        }
        int length = parseValueLength(in);
        int start = in.available();
        int charset = parseCharset(in);
        byte[] text = parseWapString(in, false);
        // The charset and the text must fill the declared length exactly, no more and no less.
        if (start - in.available() != length) {
            throw new MalformedPduException("Encoded-string-value does not match its length");
        }
        return new EncodedStringValue(charset, text);
    }

    /**
     * From-value = Value-length (Address-present-token Encoded-string-value |
     * Insert-address-token).
     */
    private static EncodedStringValue parseFrom(ByteArrayInputStream in) {
        int length = parseValueLength(in);
        int start = in.available();
        // Read, not peeked, because the token is only a marker and not part of the address.
        int token = readByte(in);
        EncodedStringValue from;
        if (token == PduHeaders.FROM_ADDRESS_PRESENT_TOKEN) {
            from = stripAddressType(parseEncodedStringValue(in));
        } else if (token == PduHeaders.FROM_INSERT_ADDRESS_TOKEN) {
            // Insert-address has no address in the data, so a fixed placeholder text from
            // PduHeaders is stored.
            from = new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes());
        } else {
            throw new MalformedPduException("Bad From token " + token);
        }
        // The token and address must fill the declared length exactly.
        if (start - in.available() != length) {
            throw new MalformedPduException("From does not match its length");
        }
        return from;
    }

    /**
     * Drops the "/TYPE=..." suffix the encapsulation adds to addresses.
     */
    private static EncodedStringValue stripAddressType(EncodedStringValue address) {
        // Cuts at the first /TYPE= and keeps the charset, so 123/TYPE=PLMN becomes 123; text
        // without the suffix is returned unchanged.
        byte[] text = address.getTextString();
        String s = new String(text);
        int index = s.indexOf("/TYPE=");
        if (index < 0) {
            return address;
        }
        byte[] stripped = new byte[index];
        System.arraycopy(text, 0, stripped, 0, index);
        return new EncodedStringValue(address.getCharacterSet(), stripped);
    }

    /**
     * Expiry and delivery-time values: Value-length (Absolute-token Date-value |
     * Relative-token Delta-seconds-value). A relative value is made absolute seconds from now.
     */
    private static long parseTimeValue(ByteArrayInputStream in) {
        int length = parseValueLength(in);
        int start = in.available();
        int token = readByte(in);
        long value = parseIntegerValue(in);
        // The length is checked before the token is judged, so a wrong length is reported first.
        if (start - in.available() != length) {
            throw new MalformedPduException("Time value does not match its length");
        }
        if (token == PduHeaders.VALUE_RELATIVE_TOKEN) {
            // Relative seconds are added to the current time in seconds, e.g. 3600 gives one hour
            // from now.
            return System.currentTimeMillis() / 1000 + value;
        } else if (token != PduHeaders.VALUE_ABSOLUTE_TOKEN) {
            throw new MalformedPduException("Bad time token " + token);
        }
        return value;
    }

    /**
     * Message-class-value = Class-identifier | Token-text; a class token becomes its name.
     */
    private static byte[] parseMessageClass(ByteArrayInputStream in) {
        int first = peekByte(in);
        // Octets below 0x80 start a Token-text class name, which is kept as is.
        if (first < 0x80) {
            return parseWapString(in, false);
        }
        readByte(in);
        switch (first) {
            case PduHeaders.MESSAGE_CLASS_PERSONAL:
                return PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes();
            case PduHeaders.MESSAGE_CLASS_ADVERTISEMENT:
                return PduHeaders.MESSAGE_CLASS_ADVERTISEMENT_STR.getBytes();
            case PduHeaders.MESSAGE_CLASS_INFORMATIONAL:
                return PduHeaders.MESSAGE_CLASS_INFORMATIONAL_STR.getBytes();
            case PduHeaders.MESSAGE_CLASS_AUTO:
                return PduHeaders.MESSAGE_CLASS_AUTO_STR.getBytes();
            default:
                // The octet is already consumed, and any unknown class token fails the parse.
                throw new MalformedPduException("Bad message class " + first);
        }
    }

    /**
     * Uintvar: seven bits per octet, most significant first, the top bit set on all but the last.
     */
    static int parseUnsignedInt(ByteArrayInputStream in) {
        // Reads at most five octets, enough for 35 bits, and rejects values above
        // Integer.MAX_VALUE; e.g. 0x81 0x00 gives 128 and 0x7F gives 127.
        long result = 0;
        for (int i = 0; i < 5; i++) {
            int b = readByte(in);
            result = (result << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (result > Integer.MAX_VALUE) {
                    throw new MalformedPduException("Uintvar too large");
                }
                return (int) result;
            }
        }
        throw new MalformedPduException("Uintvar too long");
    }

    /**
     * Value-length = Short-length | Length-quote Length.
     */
    static int parseValueLength(ByteArrayInputStream in) {
        // e.g. 0x05 is length 5 and 0x1F 0x81 0x00 is length 128; an octet of 32 or more is not a
        // length and fails.
        int first = readByte(in);
        if (first <= SHORT_LENGTH_MAX) {
            return first;
        } else if (first == LENGTH_QUOTE) {
            return parseUnsignedInt(in);
        }
        throw new MalformedPduException("Bad value length " + first);
    }

    /**
     * Short-integer: an octet with its top bit set.
     */
    static int parseShortInteger(ByteArrayInputStream in) {
        // Fails unless the top bit is set, which lets callers peek to choose this over a long
        // integer; e.g. 0x83 gives 3.
        int b = readByte(in);
        if ((b & 0x80) == 0) {
            throw new MalformedPduException("Not a short integer: " + b);
        }
        return b & SHORT_INTEGER_MASK;
    }

    /**
     * Long-integer = Short-length Multi-octet-integer (big-endian).
     */
    static long parseLongInteger(ByteArrayInputStream in) {
        // A count of 0 or above 8 fails; e.g. 0x02 0x01 0x00 gives 256.
        int count = readByte(in);
        if (count > 8 || count == 0) {
            throw new MalformedPduException("Bad long integer length " + count);
        }
        long result = 0;
        for (int i = 0; i < count; i++) {
            result = (result << 8) | readByte(in);
        }
        return result;
    }

    /**
     * Integer-value = Short-integer | Long-integer.
     */
    static long parseIntegerValue(ByteArrayInputStream in) {
        // The first octet picks the form: 0x80 and up is one short integer, and anything lower is
        // the count octet of a long integer.
        if (peekByte(in) >= 0x80) {
            return parseShortInteger(in);
        }
        return parseLongInteger(in);
    }

    /**
     * Text-string ([Quote] *TEXT End-of-string) or, with quoted, Quoted-string (&lt;"&gt; *TEXT
     * End-of-string); the leading quote is dropped.
     */
    static byte[] parseWapString(ByteArrayInputStream in, boolean quoted) {
        // Only the first octet may be a prefix. Bytes are then copied until the 0 terminator,
        // which is consumed but not returned, and a missing terminator fails at the end of data.
        // E.g. 0x7F 'a' 0x00 gives "a".
        int first = peekByte(in);
        if (first == QUOTE || (quoted && first == QUOTED_STRING_FLAG)) {
            readByte(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = readByte(in);
        while (b != END_OF_STRING) {
            out.write(b);
            b = readByte(in);
        }
        return out.toByteArray();
    }

    /**
     * Skips one value of a field this parser does not keep.
     */
    private static void skipWapValue(ByteArrayInputStream in) {
        // Relies on the shapes of values: a length prefix covers the bytes after it, octets 32 to
        // 127 start a 0-terminated string, and 0x80 and up is a one-octet value. A Long-integer
        // such as 0x02 0x01 0x00 is skipped whole, because its count octet reads as a short
        // length.
        int first = peekByte(in);
        if (first <= SHORT_LENGTH_MAX || first == LENGTH_QUOTE) {
            int length = parseValueLength(in);
            if (length > in.available()) {
                throw new MalformedPduException("Value overruns the data");
            }
            in.skip(length);
        } else if (first < 0x80) {
            parseWapString(in, false);
        } else {
            readByte(in);
        }
    }

    /**
     * Decodes =XX hex escapes and drops soft line breaks (= before LF or CRLF); other bytes pass
     * through. E.g. a=3Db becomes a=b. An escape that is not two hex digits, or an = too near the
     * end, fails.
     */
    private static byte[] decodeQuotedPrintable(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            // Bytes above 0x7F sign-extend here, but write keeps only the low eight bits, so they
            // pass through unchanged.
            int b = data[i];
            if (b != '=') {
                out.write(b);
                continue;
            }
            if (i + 1 < data.length && data[i + 1] == '\n') {
                i += 1;
            } else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                i += 2;
            } else if (i + 2 < data.length) {
                int high = Character.digit((char) data[i + 1], 16);
                int low = Character.digit((char) data[i + 2], 16);
                if (high < 0 || low < 0) {
                    throw new MalformedPduException("Bad quoted-printable data");
                }
                out.write((high << 4) | low);
                i += 2;
            } else {
                throw new MalformedPduException("Bad quoted-printable data");
            }
        }
        return out.toByteArray();
    }

    /**
     * Turns the end of the data into a MalformedPduException, so the octet readers fail on
     * truncated input instead of seeing -1.
     */
    private static int readByte(ByteArrayInputStream in) {
        int b = in.read();
        if (b == -1) {
            throw new MalformedPduException("Unexpected end of data");
        }
        return b;
    }

    /**
     * Returns the next octet without consuming it, because reset moves the position back to the
     * mark; it still fails at the end of data.
     */
    private static int peekByte(ByteArrayInputStream in) {
        in.mark(1);
        int b = readByte(in);
        in.reset();
        return b;
    }
}
