/*
 * Stand-in for the Samsung Accessory SDK's SA (the SDK is not served to this build). The stand-in
 * accessory framework needs no set-up, so initialize always succeeds.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
