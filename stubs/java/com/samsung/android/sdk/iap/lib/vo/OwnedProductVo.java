/*
 * Stand-in for Samsung IAP's OwnedProductVo (billing; the library is not served to this build):
 * an item the user owns.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
	private final String itemId;
	private final String paymentId;
	private final String purchaseDate;

	public OwnedProductVo(String itemId, String paymentId, String purchaseDate) {
		this.itemId = itemId;
		this.paymentId = paymentId;
		this.purchaseDate = purchaseDate;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public String dump() {
		return "itemId: " + itemId + ", paymentId: " + paymentId + ", purchaseDate: " + purchaseDate;
	}
}
