/*
 * Defines a Binder interface with a single call, sendMessage, which takes a Message, a callback
 * and an int request id and returns an int. Stub is the receiving side. onTransact reads the
 * arguments from the incoming Parcel in a fixed order, calls the subclass's sendMessage and writes
 * the status and result to the reply. Transaction codes it does not handle go to Binder's default
 * handling.
 */
package com.motorola.contracts.messaging;

import android.os.IBinder;

public interface IMessagingService extends android.os.IInterface
{
    public int sendMessage(com.motorola.contracts.messaging.Message message, com.motorola.contracts.messaging.IMessagingServiceCallback callback, int systemRequestId) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.motorola.contracts.messaging.IMessagingService
    {
        private static final java.lang.String DESCRIPTOR = "com.motorola.contracts.messaging.IMessagingService";

        /** Constructs the stub and attaches it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** {@inheritDoc} */
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }

        /** {@inheritDoc} */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendMessage:
                {
                    // Throws SecurityException if the caller's interface token does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    com.motorola.contracts.messaging.Message _arg0;
                    // A leading int tells whether a Message follows: 0 means null, and any other
                    // value means a parceled Message comes next. The reads must keep the sender's
                    // order: flag and Message, then callback binder, then the int.
                    if ((0 != data.readInt())) {
                        _arg0 = com.motorola.contracts.messaging.Message.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    com.motorola.contracts.messaging.IMessagingServiceCallback _arg1;
                    _arg1 = com.motorola.contracts.messaging.IMessagingServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int _arg2;
                    _arg2 = data.readInt();
                    int _result = this.sendMessage(_arg0, _arg1, _arg2);
                    // The no-exception marker must come before the result so the caller's
                    // exception check passes before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The first code available for application calls, so the sending side must use this same
         * value for sendMessage.
         */
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION);

    }
}
