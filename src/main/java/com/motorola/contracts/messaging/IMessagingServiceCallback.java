package com.motorola.contracts.messaging;

import android.os.IBinder;

/**
 * Binder contract through which the messaging service tells the app that asked for a send how
 * each recipient's request went. Both calls are one-way: the service does not wait for the
 * caller.
 */
public interface IMessagingServiceCallback extends android.os.IInterface
{
    /**
     * The message to address was stored and handed on for sending.
     *
     * @param uri the stored message (an sms or mms uri), or null if none was stored
     */
    public void onSendRequestProcessed(android.net.Uri uri, int requestId, java.lang.String address) throws android.os.RemoteException;

    /**
     * The message to address was not sent.
     *
     * @param reason 1 error while sending, 2 message too large, 3 no or bad recipient, 4 empty
     *        body
     */
    public void onSendRequestFailed(int requestId, java.lang.String address, int reason) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.motorola.contracts.messaging.IMessagingServiceCallback
    {
        /**
         * Both sides of the binder must use this exact string, because enforceInterface rejects
         * calls tagged with any other descriptor.
         */
        private static final java.lang.String DESCRIPTOR = "com.motorola.contracts.messaging.IMessagingServiceCallback";

        /** Constructs the stub and attaches it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The callback behind a binder: the local Stub itself when it lives in this process,
         * otherwise a Proxy that forwards calls over the binder. Null for a null binder.
         */
        public static com.motorola.contracts.messaging.IMessagingServiceCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.motorola.contracts.messaging.IMessagingServiceCallback))) {
                return ((com.motorola.contracts.messaging.IMessagingServiceCallback) iin);
            }
            return new com.motorola.contracts.messaging.IMessagingServiceCallback.Stub.Proxy(obj);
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
                case TRANSACTION_onSendRequestProcessed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    android.net.Uri _arg0;
                    // A leading int flags whether a Uri follows; zero means the caller passed null.
                    if ((0 != data.readInt())) {
                        _arg0 = android.net.Uri.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.onSendRequestProcessed(_arg0, _arg1, _arg2);
                    // One-way: nothing is written back.
                    return true;
                }
                case TRANSACTION_onSendRequestFailed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.onSendRequestFailed(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            // Unknown transaction codes fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side IPC: writes the arguments in the order that onTransact reads them.
         */
        private static class Proxy implements com.motorola.contracts.messaging.IMessagingServiceCallback
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            /** {@inheritDoc} */
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            /** {@inheritDoc} */
            @Override public void onSendRequestProcessed(android.net.Uri uri, int requestId, java.lang.String address) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((uri != null)) {
                        _data.writeInt(1);
                        uri.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(requestId);
                    _data.writeString(address);
                    mRemote.transact(Stub.TRANSACTION_onSendRequestProcessed, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            /** {@inheritDoc} */
            @Override public void onSendRequestFailed(int requestId, java.lang.String address, int reason) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestId);
                    _data.writeString(address);
                    _data.writeInt(reason);
                    mRemote.transact(Stub.TRANSACTION_onSendRequestFailed, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }

        /**
         * The proxy side must send these same codes, or calls land in the default branch.
         */
        static final int TRANSACTION_onSendRequestProcessed = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onSendRequestFailed = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
