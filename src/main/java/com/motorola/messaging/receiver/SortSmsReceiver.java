package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.messaging.logger.Logger;

/**
 * Sorts the received pdu list by sequence numbers and puts the ordered
 * list into the result extras of the broadcast.
 * 
 */
public class SortSmsReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Logger.MSG_DEVELOPMENT) {     
            Logger.verbose("SortSmsReceiver", "onReceive(), intent received=" + intent);
        }
        
        // Get the SMS message.
        Object[] pdusParam = (Object[]) (Object[]) intent.getSerializableExtra(
                "pdus");
        int[] seqNumsParam = intent.getIntArrayExtra("seqNums");
        
        byte[][] pdus = new byte[pdusParam.length][];
        
        for(int i = 0; i < pdusParam.length; i++) {
            pdus[seqNumsParam[i]] = (byte[]) pdusParam[i];
        }

        Bundle bundle = getResultExtras(true);
        bundle.putSerializable("orderedPdus", pdus);
        setResultExtras(bundle);
        
        return;
    }
}
