/*
 * Stand-in for Samsung IAP's HelperDefine (billing; the library is not served to this build).
 */
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
	public enum OperationMode {
		OPERATION_MODE_PRODUCTION
	}
}
