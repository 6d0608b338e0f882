/*
 * Reads Exif attributes from an image given as an open file descriptor. It wraps
 * android.media.ExifInterface in a private inner subclass and forwards integer attribute lookups
 * to it unchanged.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public class MotoExifInterface {

	private MotoExifInterfaceInternal mExifInterfaceInternal;

	/**
	 * Parsing happens here, so an IOException from ExifInterface reaches the caller before any
	 * attribute can be read.
	 */
	public MotoExifInterface(FileDescriptor fileDescriptor) throws IOException {
		this.mExifInterfaceInternal = new MotoExifInterfaceInternal(fileDescriptor);
	}

	public int getAttributeInt(String tag, int defaultValue) {
		return this.mExifInterfaceInternal.getAttributeInt(tag, defaultValue);
	}

	private class MotoExifInterfaceInternal extends ExifInterface {

		public MotoExifInterfaceInternal(FileDescriptor fileDescriptor) throws IOException {
			super(fileDescriptor);
		}

	}

}
