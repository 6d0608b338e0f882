package com.motorola.messaging.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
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
    public void setUp() throws Exception {
        // Bound as telephony binds it: the manifest's action names the service.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.motorola.android.telephony.ISmsApp")
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        final IBinder local = Robolectric.setupService(
                Class.forName(info.serviceInfo.name).asSubclass(Service.class)).onBind(intent);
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

    /**
     * Job: lengths come back as {segments, code units, remaining, code unit size, ...} for
     * plain, extension-table and 16-bit text.
     */
    @Test
    public void calculatesLengthsOverTheBinder() throws RemoteException {
        assertArrayEquals(new int[] {1, 5, 155, 1, 0, 0}, mSmsApp.calculateLength("hello", false));
        assertArrayEquals(new int[] {1, 2, 158, 1, 0, 0}, mSmsApp.calculateLength("\u20ac", false));
        assertArrayEquals(new int[] {1, 2, 68, 3, 0, 0},
                mSmsApp.calculateLength("\u4f60\u597d", false));
        assertEquals(2, mSmsApp.calculateLength(GSM_161, false)[0]);

        // A character outside the GSM alphabet needs 16-bit units unless 7-bit is forced.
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
        assertEquals(Arrays.asList(153, 8), Arrays.asList(parts.get(0).length(),
                parts.get(1).length()));
        assertEquals(GSM_161, TextUtils.join("", parts));

        parts = mSmsApp.divideMessageWithShift(GSM_161, false, false, false, null);
        assertEquals(2, parts.size());
        assertEquals(GSM_161, TextUtils.join("", parts));

        parts = mSmsApp.divideMessageWithPhoneType(GSM_161.substring(1),
                TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(1, parts.size());
    }
}
