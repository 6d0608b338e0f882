package com.motorola.contracts.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message that another app asks the messaging service to send: its recipients (phone
 * numbers or email addresses) and its body.
 */
public class Message implements Parcelable {

    private final List<String> mRecipientList;
    private final String mMessageBody;

    /**
     * @param recipientList the addresses to send to; the service fails a message without any
     * @param messageBody the text; the service fails an empty one
     */
    public Message(List<String> recipientList, String messageBody) {
        mRecipientList = recipientList != null ? new ArrayList<String>(recipientList)
                : new ArrayList<String>();
        mMessageBody = messageBody;
    }

    private Message(Parcel in) {
        mRecipientList = in.createStringArrayList();
        mMessageBody = in.readString();
    }

    /** The addresses to send to, never null. */
    public List<String> getRecipientList() {
        return mRecipientList;
    }

    /** The text to send. */
    public String getMessageBody() {
        return mMessageBody;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The recipients, then the body: the order that the Parcel constructor reads. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mRecipientList);
        dest.writeString(mMessageBody);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
