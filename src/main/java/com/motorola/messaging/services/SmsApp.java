/*
 * Bound service exposing the ISmsApp binder interface; each method passes its arguments straight
 * to MotoSmsUtil and returns that result unchanged. Three methods split text into SMS-sized parts:
 * plain, with national and locking shift table options plus 7-bit forcing and a language code, or
 * by phone type. Two compute message length, with or without the shift-table options. Every bind
 * returns the same stub object, created with the service instance.
 */
package com.motorola.messaging.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.motorola.android.telephony.ISmsApp;
import com.motorola.motosmsutil.MotoSmsUtil;

import java.util.List;

public class SmsApp extends Service {

    private ISmsApp.Stub mSmsAppImpl = new ISmsApp.Stub() {
        public List<String> divideMessage(String text) throws RemoteException{
            return MotoSmsUtil.divideMessage(text);
        }

        public List<String> divideMessageWithShift(String text, boolean ifSupportNationalTable,
                boolean ifSupportLockingShiftTable, boolean useOnly7bit,
                String isoLanguageCode) throws RemoteException{
            return MotoSmsUtil.divideMessage(text, ifSupportNationalTable, ifSupportLockingShiftTable,
                    useOnly7bit, isoLanguageCode);
        }

        public List<String> divideMessageWithPhoneType(String text, int phoneType)
            throws RemoteException{
            return MotoSmsUtil.divideMessage(text, phoneType);
        }

        public int[] calculateLength(CharSequence messageBody, boolean use7bitOnly) 
            throws RemoteException{
            return MotoSmsUtil.calculateLength(messageBody, use7bitOnly);
        }

        public int[] calculateLengthWithShift(CharSequence messageBody, boolean use7bitOnly, 
                boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, 
                String isoLanguageCode)
            throws RemoteException{
            return MotoSmsUtil.calculateLength(messageBody, use7bitOnly, ifSupportNationalTable, 
                ifSupportLockingShiftTable, isoLanguageCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mSmsAppImpl;
    }
}
