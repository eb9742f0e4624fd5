/*
 * Stand-in for the Samsung Accessory SDK's SAPeerAccessory (the SDK is not served to this build):
 * the watch device behind a peer agent.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
	private final String productId;

	SAPeerAccessory(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
