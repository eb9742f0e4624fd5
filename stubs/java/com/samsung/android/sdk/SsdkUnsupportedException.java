/*
 * Stand-in for the Samsung Accessory SDK's SsdkUnsupportedException (the SDK is not served to this
 * build). The stand-in accessory framework is always present, so nothing throws it here.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	private final int type;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
