package com.motorola.messaging.provider;

/**
 * Projection columns for conversations and messages list views
 */
public class MessageProjection {

    /**
     * One projection serves both SMS and MMS rows; a column's position here is its index in
     * returned cursors, so new names belong at the end.
     */
    public static final String[] PROJECTION = new String[] {
        // Base
        "transport_type", "_id", "date",
        "date_sent", "locked", "address",

        // Text Based SMS
        "body", "priority", "type",
        "status", "stack_type",
        "error_code", "failure_cause",
        "callback_number",

        // MMS Multimedia Message Pdu
        "sub", "sub_cs",

        // MMS
        "m_type", "msg_box", "d_rpt",
        "rr", "err_type", "resp_st",
        "image_resize_status"
    };

}
