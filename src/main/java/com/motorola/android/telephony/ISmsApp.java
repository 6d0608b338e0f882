/*
 * Defines the binder contract for splitting SMS text into segments and counting its length, with a
 * Stub that the serving side extends and a Proxy that callers get from asInterface. A Proxy call
 * writes the interface token and the arguments into a Parcel, transacts with a fixed code, then
 * reads an exception marker and the result. Stub.onTransact switches on that code, checks the
 * token, reads the arguments in the same order, calls the implementation, and writes the marker
 * and result back. Both sides hard-code the argument order and the codes, so changing one side
 * alone breaks every call it touches.
 */
package com.motorola.android.telephony;

import android.os.IBinder;

/**
 * Binder contract of the SMS length service that this app serves to telephony: how a text splits
 * into SMS segments and how long it counts, under plain GSM 7-bit, the national language tables
 * or a phone type's rules.
 */
public interface ISmsApp extends android.os.IInterface
{
    /** The text split into the segments that a send would use. */
    public java.util.List<java.lang.String> divideMessage(java.lang.String text) throws android.os.RemoteException;

    /** The text split into segments, with the national language single/locking shift tables. */
    public java.util.List<java.lang.String> divideMessageWithShift(java.lang.String text, boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, boolean useOnly7bit, java.lang.String isoLanguageCode) throws android.os.RemoteException;

    /** The text split into segments by the rules of a phone type (GSM or CDMA). */
    public java.util.List<java.lang.String> divideMessageWithPhoneType(java.lang.String text, int phoneType) throws android.os.RemoteException;

    /**
     * The text's length: {segment count, code units used, code units left in the last segment,
     * code unit size, ...}.
     */
    public int[] calculateLength(java.lang.CharSequence messageBody, boolean use7bitOnly) throws android.os.RemoteException;

    /** The text's length as calculateLength, with the national language shift tables. */
    public int[] calculateLengthWithShift(java.lang.CharSequence messageBody, boolean use7bitOnly, boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, java.lang.String isoLanguageCode) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.motorola.android.telephony.ISmsApp
    {
        /**
         * Both sides of the binder must use this exact string, because enforceInterface rejects
         * calls tagged with any other descriptor.
         */
        private static final java.lang.String DESCRIPTOR = "com.motorola.android.telephony.ISmsApp";

        /** Constructs the stub and attaches it to the interface. */
        public Stub()
        {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface hands it back directly to callers in the same process and no parceling
            // happens.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder: the local Stub itself when it lives in this process,
         * otherwise a Proxy that forwards calls over the binder. Null for a null binder.
         */
        public static com.motorola.android.telephony.ISmsApp asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface is non-null only for a binder attached locally under this
            // descriptor; a remote binder gives null and ends up wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check sends a local object registered under this descriptor that does
            // not implement ISmsApp to the Proxy path instead of a failed cast.
            if (((iin != null) && (iin instanceof com.motorola.android.telephony.ISmsApp))) {
                return ((com.motorola.android.telephony.ISmsApp) iin);
            }
            // Each call makes a new Proxy; a Proxy holds nothing but the binder, so several
            // proxies for one binder behave alike.
            return new com.motorola.android.telephony.ISmsApp.Stub.Proxy(obj);
        }

        /** {@inheritDoc} */
        @Override public android.os.IBinder asBinder()
        {
            // The Stub is itself the binder, so it returns this; the Proxy instead returns the
            // remote binder it wraps.
            return this;
        }

        /** {@inheritDoc} */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // The framework's descriptor query is answered with DESCRIPTOR and without
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_divideMessage:
                {
                    // enforceInterface must come first because the token sits ahead of the
                    // arguments in the parcel; a mismatched token throws instead of letting the
                    // arguments be misread.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // A null text written by the Proxy comes back here as null and is passed to
                    // the implementation unchanged.
                    _arg0 = data.readString();
                    java.util.List<java.lang.String> _result = this.divideMessage(_arg0);
                    // The no-exception marker must come before the result so the caller reads
                    // success first.
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_divideMessageWithShift:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value
                    // reads as true.
                    _arg1 = (0 != data.readInt());
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    boolean _arg3;
                    _arg3 = (0 != data.readInt());
                    java.lang.String _arg4;
                    // Order read: text, national table, locking shift, 7-bit only, language code,
                    // matching the Proxy's writes in divideMessageWithShift.
                    _arg4 = data.readString();
                    java.util.List<java.lang.String> _result = this.divideMessageWithShift(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_divideMessageWithPhoneType:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    // phoneType is passed through as a raw int with no range check here.
                    _arg1 = data.readInt();
                    java.util.List<java.lang.String> _result = this.divideMessageWithPhoneType(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_calculateLength:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.CharSequence _arg0;
                    // A leading int flags whether a CharSequence follows; zero means null.
                    if ((0 != data.readInt())) {
                        // CHAR_SEQUENCE_CREATOR is the reading counterpart of the
                        // TextUtils.writeToParcel call on the Proxy side.
                        _arg0 = android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    int[] _result = this.calculateLength(_arg0, _arg1);
                    reply.writeNoException();
                    // writeIntArray writes a length and then the values; a null result is written
                    // as length -1, which createIntArray on the Proxy turns back into null.
                    reply.writeIntArray(_result);
                    return true;
                }
                case TRANSACTION_calculateLengthWithShift:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.CharSequence _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = android.text.TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    boolean _arg1;
                    // Here the 7-bit flag comes before the two table flags, the reverse of
                    // divideMessageWithShift, and calculateLengthWithShift in the Proxy writes in
                    // this same order.
                    _arg1 = (0 != data.readInt());
                    boolean _arg2;
                    _arg2 = (0 != data.readInt());
                    boolean _arg3;
                    _arg3 = (0 != data.readInt());
                    java.lang.String _arg4;
                    _arg4 = data.readString();
                    int[] _result = this.calculateLengthWithShift(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeIntArray(_result);
                    return true;
                }
            }
            // Unknown transaction codes fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side IPC: writes the arguments in the order that onTransact reads them, and
         * reads the exception marker before the result.
         */
        private static class Proxy implements com.motorola.android.telephony.ISmsApp
        {
            /**
             * Every call goes through transact on this binder, and asBinder hands it back.
             */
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
            @Override public java.util.List<java.lang.String> divideMessage(java.lang.String text) throws android.os.RemoteException
            {
                // One parcel carries the request and one receives the reply; the finally block
                // recycles both even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<java.lang.String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    // Flags 0 makes the call synchronous: transact returns only after the serving
                    // side's onTransact has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_divideMessage, _data, _reply, 0);
                    // readException rethrows an exception that the serving side wrote in place of
                    // the marker, so a failure surfaces here and is not misread as a result.
                    _reply.readException();
                    // createStringArrayList gives null when the serving side wrote a null list.
                    _result = _reply.createStringArrayList();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /** {@inheritDoc} */
            @Override public java.util.List<java.lang.String> divideMessageWithShift(java.lang.String text, boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, boolean useOnly7bit, java.lang.String isoLanguageCode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<java.lang.String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    // The three flags are written as 1 or 0 in the order onTransact reads them;
                    // swapping two lines here silently swaps their meanings.
                    _data.writeInt(((ifSupportNationalTable) ? (1) : (0)));
                    _data.writeInt(((ifSupportLockingShiftTable) ? (1) : (0)));
                    _data.writeInt(((useOnly7bit) ? (1) : (0)));
                    _data.writeString(isoLanguageCode);
                    mRemote.transact(Stub.TRANSACTION_divideMessageWithShift, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /** {@inheritDoc} */
            @Override public java.util.List<java.lang.String> divideMessageWithPhoneType(java.lang.String text, int phoneType) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<java.lang.String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    // The phone type goes out unchanged; interpreting it is left to the
                    // implementation.
                    _data.writeInt(phoneType);
                    mRemote.transact(Stub.TRANSACTION_divideMessageWithPhoneType, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /** {@inheritDoc} */
            @Override public int[] calculateLength(java.lang.CharSequence messageBody, boolean use7bitOnly) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int[] _result;
                try {
                    // Example: a non-null body with use7bitOnly true fills the parcel with the
                    // token, 1, the text, then 1; a null body gives the token, 0, then 1.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((messageBody != null)) {
                        _data.writeInt(1);
                        android.text.TextUtils.writeToParcel(messageBody, _data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(((use7bitOnly) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_calculateLength, _data, _reply, 0);
                    _reply.readException();
                    // The array's size and the meaning of each slot are set by the serving
                    // implementation; nothing here checks the size.
                    _result = _reply.createIntArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /** {@inheritDoc} */
            @Override public int[] calculateLengthWithShift(java.lang.CharSequence messageBody, boolean use7bitOnly, boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, java.lang.String isoLanguageCode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((messageBody != null)) {
                        _data.writeInt(1);
                        android.text.TextUtils.writeToParcel(messageBody, _data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Order written: 7-bit only, national table, locking shift, language code,
                    // which differs from divideMessageWithShift.
                    _data.writeInt(((use7bitOnly) ? (1) : (0)));
                    _data.writeInt(((ifSupportNationalTable) ? (1) : (0)));
                    _data.writeInt(((ifSupportLockingShiftTable) ? (1) : (0)));
                    _data.writeString(isoLanguageCode);
                    mRemote.transact(Stub.TRANSACTION_calculateLengthWithShift, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createIntArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The proxy side must send these same codes, or calls land in the default branch.
         */
        static final int TRANSACTION_divideMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Codes are FIRST_CALL_TRANSACTION plus the method's position, 0 through 4; inserting or
         * reordering a method shifts the codes of every method after it.
         */
        static final int TRANSACTION_divideMessageWithShift = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_divideMessageWithPhoneType = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_calculateLength = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_calculateLengthWithShift = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }
}
