/*
 * Calls Contact.invalidateCache for every broadcast this receiver gets, whatever its action or
 * extras; the intent is logged only when Logger.MSG_DEVELOPMENT is set.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.logger.Logger;

/**
 * Invalidates the contact cache whenever a contacts related intent is received.
 * 
 */
public class ContactsUpdateReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Logger.MSG_DEVELOPMENT) {
		    Logger.verbose("ContactsUpdateReceiver", "Received Intent: " + intent);
		}
		Contact.invalidateCache();
	}
	
}
