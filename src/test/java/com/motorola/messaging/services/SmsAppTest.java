package com.motorola.messaging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.android.telephony.ISmsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Telephony asks this app's SmsApp service how a text splits into SMS segments. The calls go
 * through ISmsApp's Proxy, over a binder, into its Stub.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAppTest {

    private static final String GSM_161 = TextUtils.join("", java.util.Collections.nCopies(161, "a"));

    private ISmsApp mSmsApp;

    @Before
    public void setUp() {
        final IBinder local = Robolectric.setupService(SmsApp.class).onBind(new Intent());
        // A binder of another process: it holds no local interface, so asInterface gives a Proxy
        // that parcels each call, and the Stub unparcels it.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        mSmsApp = ISmsApp.Stub.asInterface(remote);
        assertFalse(mSmsApp instanceof ISmsApp.Stub);
    }

    /** Lengths come back as {segments, code units, remaining, code unit size, ...}. */
    @Test
    public void calculatesLengthsOverTheBinder() throws RemoteException {
        assertEquals(1, mSmsApp.calculateLength(GSM_161.substring(1), false)[0]);
        assertEquals(2, mSmsApp.calculateLength(GSM_161, false)[0]);
        assertEquals(161, mSmsApp.calculateLength(GSM_161, false)[1]);

        // A character outside the GSM alphabet needs 16-bit units unless 7-bit is forced.
        assertEquals(3, mSmsApp.calculateLength("\u4f60\u597d", false)[3]);
        assertEquals(1, mSmsApp.calculateLength("\u4f60\u597d", true)[3]);
        assertEquals(1, mSmsApp.calculateLengthWithShift("\u4f60\u597d", true, false, false,
                "en")[3]);
        assertEquals(3, mSmsApp.calculateLengthWithShift("\u4f60\u597d", false, true, true,
                "en")[3]);
    }

    /** Each way of dividing gives segments that join back into the text. */
    @Test
    public void dividesMessagesOverTheBinder() throws RemoteException {
        List<String> parts = mSmsApp.divideMessage(GSM_161);
        assertEquals(2, parts.size());
        assertEquals(GSM_161, TextUtils.join("", parts));

        parts = mSmsApp.divideMessageWithShift(GSM_161, false, false, false, null);
        assertEquals(2, parts.size());
        assertEquals(GSM_161, TextUtils.join("", parts));

        parts = mSmsApp.divideMessageWithPhoneType(GSM_161.substring(1),
                TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(1, parts.size());
    }
}
