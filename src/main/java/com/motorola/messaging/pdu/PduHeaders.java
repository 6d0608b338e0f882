/*
 * Stores one PDU's header fields in a single map keyed by field number, with a value type per kind
 * of field: Integer for octets, byte[] for text, EncodedStringValue for single encoded strings, an
 * ArrayList of them for address lists, and Long for long integers. Each getter casts to its kind,
 * so a field must be read with the accessor kind that wrote it, or a ClassCastException results.
 * Absence has a marker per kind: 0 for octets, -1 for longs, and null for the rest. Only setOctet
 * validates; it accepts the token range each field allows and folds unassigned failure codes into
 * their generic ones.
 */
package com.motorola.messaging.pdu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header fields of a PDU, keyed by their OMA MMS encapsulation field numbers, with the field
 * and value numbers the encapsulation assigns.
 */
public class PduHeaders {
    // Header field numbers.
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int DELIVERY_TIME = 0x87;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SENDER_VISIBILITY = 0x94;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;
    public static final int REPLY_CHARGING = 0x9C;
    public static final int REPLY_CHARGING_DEADLINE = 0x9D;
    public static final int REPLY_CHARGING_ID = 0x9E;
    public static final int REPLY_CHARGING_SIZE = 0x9F;
    public static final int CONTENT_CLASS = 0xBA;
    public static final int DRM_CONTENT = 0xBB;
    public static final int ADAPTATION_ALLOWED = 0xBC;

    // X-Mms-Message-Type values.
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    // Yes-no values.
    public static final int VALUE_YES = 0x80;
    public static final int VALUE_NO = 0x81;

    // X-Mms-Priority values.
    public static final int PRIORITY_LOW = 0x80;
    public static final int PRIORITY_NORMAL = 0x81;
    public static final int PRIORITY_HIGH = 0x82;

    // X-Mms-MMS-Version values (major in the high nibble, minor in the low one).
    public static final int MMS_VERSION_1_2 = 0x12;
    /**
     * PduComposer writes this when no version is set.
     */
    public static final int CURRENT_MMS_VERSION = MMS_VERSION_1_2;

    // X-Mms-Status values.
    public static final int STATUS_EXPIRED = 0x80;
    public static final int STATUS_RETRIEVED = 0x81;
    /**
     * STATUS is validated as the whole range 0x80 to 0x87, so unnamed values in between, such as
     * 0x82, are accepted too.
     */
    public static final int STATUS_DEFERRED = 0x83;
    public static final int STATUS_UNRECOGNIZED = 0x84;
    public static final int STATUS_UNREACHABLE = 0x87;

    // X-Mms-Response-Status values: ok, then the transient (0xC0) and permanent (0xE0) ranges.
    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RESPONSE_STATUS_ERROR_TRANSIENT_PARTIAL_SUCCESS = 0xC4;
    public static final int RESPONSE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;
    public static final int RESPONSE_STATUS_ERROR_PERMANENT_LACK_OF_PREPAID = 0xEB;

    // X-Mms-Retrieve-Status values.
    public static final int RETRIEVE_STATUS_OK = 0x80;
    public static final int RETRIEVE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RETRIEVE_STATUS_ERROR_TRANSIENT_NETWORK_PROBLEM = 0xC2;
    public static final int RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;
    public static final int RETRIEVE_STATUS_ERROR_PERMANENT_CONTENT_UNSUPPORTED = 0xE4;

    // X-Mms-Read-Status values.
    public static final int READ_STATUS_READ = 0x80;
    public static final int READ_STATUS__DELETED_WITHOUT_BEING_READ = 0x81;

    // X-Mms-Message-Class tokens and their textual forms.
    public static final int MESSAGE_CLASS_PERSONAL = 0x80;
    public static final int MESSAGE_CLASS_ADVERTISEMENT = 0x81;
    public static final int MESSAGE_CLASS_INFORMATIONAL = 0x82;
    public static final int MESSAGE_CLASS_AUTO = 0x83;
    public static final String MESSAGE_CLASS_PERSONAL_STR = "personal";
    public static final String MESSAGE_CLASS_ADVERTISEMENT_STR = "advertisement";
    public static final String MESSAGE_CLASS_INFORMATIONAL_STR = "informational";
    public static final String MESSAGE_CLASS_AUTO_STR = "auto";

    // From-value tokens.
    public static final int FROM_ADDRESS_PRESENT_TOKEN = 0x80;
    public static final int FROM_INSERT_ADDRESS_TOKEN = 0x81;
    public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";

    // Expiry and Delivery-time value tokens.
    public static final int VALUE_ABSOLUTE_TOKEN = 0x80;
    public static final int VALUE_RELATIVE_TOKEN = 0x81;

    // X-Mms-Sender-Visibility values.
    public static final int SENDER_VISIBILITY_HIDE = 0x80;
    public static final int SENDER_VISIBILITY_SHOW = 0x81;

    // X-Mms-Content-Class values.
    public static final int CONTENT_CLASS_TEXT = 0x80;
    public static final int CONTENT_CLASS_CONTENT_RICH = 0x87;

    /**
     * Absent fields have no key, and setters given null remove the key rather than storing null.
     */
    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    public PduHeaders() {
    }

    /**
     * The value of an octet field, 0 when absent.
     */
    int getOctet(int field) {
        Integer octet = (Integer) mHeaderMap.get(field);
        // 0 doubles as the absent marker, so a stored MMS_VERSION of 0 reads as unset.
        return octet == null ? 0 : octet;
    }

    /**
     * Sets an octet field, checking the value against the ones the field allows.
     */
    void setOctet(int value, int field) throws InvalidHeaderValueException {
        // Fields outside this switch, such as DATE or TO, are refused with
        // InvalidHeaderValueException, so only the listed octet fields can be stored here.
        switch (field) {
            case REPORT_ALLOWED:
            case ADAPTATION_ALLOWED:
            case DELIVERY_REPORT:
            case DRM_CONTENT:
            case READ_REPORT:
                // Yes-no fields accept only 0x80 and 0x81.
                checkRange(value, VALUE_YES, VALUE_NO);
                break;
            case REPLY_CHARGING:
                // Requested, requested text only, accepted, accepted text only.
                checkRange(value, 0x80, 0x83);
                break;
            case READ_STATUS:
                checkRange(value, READ_STATUS_READ, READ_STATUS__DELETED_WITHOUT_BEING_READ);
                break;
            case SENDER_VISIBILITY:
                checkRange(value, SENDER_VISIBILITY_HIDE, SENDER_VISIBILITY_SHOW);
                break;
            case STATUS:
                checkRange(value, STATUS_EXPIRED, STATUS_UNREACHABLE);
                break;
            case PRIORITY:
                checkRange(value, PRIORITY_LOW, PRIORITY_HIGH);
                break;
            case CONTENT_CLASS:
                checkRange(value, CONTENT_CLASS_TEXT, CONTENT_CLASS_CONTENT_RICH);
                break;
            case MESSAGE_TYPE:
                // Any of the nine types from 0x80 to 0x88 is accepted.
                checkRange(value, MESSAGE_TYPE_SEND_REQ, MESSAGE_TYPE_READ_ORIG_IND);
                break;
            case RESPONSE_STATUS:
                // Unassigned values of a failure range count as that range's generic failure.
                if (value > RESPONSE_STATUS_ERROR_TRANSIENT_PARTIAL_SUCCESS
                        && value < RESPONSE_STATUS_ERROR_PERMANENT_FAILURE) {
                    // For example, 0xC7 lies between 0xC4 and 0xE0 and is stored as 0xC0, while
                    // 0xF0 exceeds 0xEB and is stored as 0xE0. Values 0x80 to 0xC4 and 0xE0 to
                    // 0xEB are kept as given.
                    value = RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE;
                } else if (value > RESPONSE_STATUS_ERROR_PERMANENT_LACK_OF_PREPAID) {
                    value = RESPONSE_STATUS_ERROR_PERMANENT_FAILURE;
                }
                // After folding, only values below 0x80 are refused.
                checkRange(value, RESPONSE_STATUS_OK, 0xFF);
                break;
            case RETRIEVE_STATUS:
                // Same folding as Response-Status with this field's bounds: 0xC3 to 0xDF become
                // 0xC0, and values above 0xE4 become 0xE0.
                if (value > RETRIEVE_STATUS_ERROR_TRANSIENT_NETWORK_PROBLEM
                        && value < RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE) {
                    value = RETRIEVE_STATUS_ERROR_TRANSIENT_FAILURE;
                } else if (value > RETRIEVE_STATUS_ERROR_PERMANENT_CONTENT_UNSUPPORTED) {
                    value = RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE;
                }
                checkRange(value, RETRIEVE_STATUS_OK, 0xFF);
                break;
            case MMS_VERSION:
                // Unlike the token fields, the version is a plain number from 0 to 127;
                // PduComposer adds the top bit when writing it.
                checkRange(value, 0, 0x7F);
                break;
            default:
                throw new InvalidHeaderValueException("Not an octet header field: " + field);
        }
        // The folded value is the one stored, so reading RESPONSE_STATUS after setting 0xC7 gives
        // 0xC0. A failed check throws before this line and leaves any earlier value in place.
        mHeaderMap.put(field, value);
    }

    private static void checkRange(int value, int min, int max)
            throws InvalidHeaderValueException {
        if (value < min || value > max) {
            throw new InvalidHeaderValueException("Invalid octet value: " + value);
        }
    }

    byte[] getTextString(int field) {
        // Returns null when absent. The stored array itself is returned, so changing it changes
        // the header.
        return (byte[]) mHeaderMap.get(field);
    }

    void setTextString(byte[] value, int field) {
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            // The caller's array is stored as it is, without a copy.
            mHeaderMap.put(field, value);
        }
    }

    /**
     * The value of a single encoded-string field, null when absent.
     */
    EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    /**
     * The values of a multi-valued field (To, Cc, Bcc), null when absent.
     */
    @SuppressWarnings("unchecked")
    EncodedStringValue[] getEncodedStringValues(int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        if (list == null) {
            return null;
        }
        // Each call returns a new array, so changing it leaves the stored list alone, though the
        // EncodedStringValue objects are shared.
        return list.toArray(new EncodedStringValue[list.size()]);
    }

    void setEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            mHeaderMap.remove(field);
        } else {
            mHeaderMap.put(field, value);
        }
    }

    void setEncodedStringValues(EncodedStringValue[] value, int field) {
        if (value == null) {
            mHeaderMap.remove(field);
            return;
        }
        // Copied into a new list so appendEncodedStringValue can later grow it without touching
        // the caller's array; null elements are kept.
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (EncodedStringValue v : value) {
            list.add(v);
        }
        mHeaderMap.put(field, list);
    }

    @SuppressWarnings("unchecked")
    void appendEncodedStringValue(EncodedStringValue value, int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        // The list is created on the first value, so repeated calls build the recipients in call
        // order.
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }

    /**
     * The value of a long-integer field, -1 when absent.
     */
    long getLongInteger(int field) {
        Long value = (Long) mHeaderMap.get(field);
        // -1 is the absent marker, so a stored -1 cannot be told apart from an unset field.
        return value == null ? -1 : value;
    }

    void setLongInteger(long value, int field) {
        // There is no range check here; any long is stored.
        mHeaderMap.put(field, value);
    }
}
