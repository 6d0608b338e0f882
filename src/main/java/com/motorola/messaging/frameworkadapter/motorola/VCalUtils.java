/*
 * Forwards vCalV2ToV1 unchanged to the calendarcommon vcal VCalUtils of the same name, passing its
 * returned Uri and exceptions straight through.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class VCalUtils {

	public static Uri vCalV2ToV1(Context context, Uri uri) throws FileNotFoundException, IOException {
		return com.motorola.calendarcommon.vcal.VCalUtils.vCalV2ToV1(context, uri);
	}
}
