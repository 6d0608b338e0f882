/*
 * Declares a callback that receives each VCardEntry through onEntryCreated.
 */
package com.motorola.messaging.frameworkadapter.vcard;

public interface VCardEntryHandler {

    void onEntryCreated(VCardEntry entry);
}
