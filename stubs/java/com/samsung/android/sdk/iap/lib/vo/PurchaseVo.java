/*
 * Stand-in for Samsung IAP's PurchaseVo (billing; the library is not served to this build): the
 * result of a finished payment.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends OwnedProductVo {
	private final String orderId;
	private final String passThroughParam;

	public PurchaseVo(String itemId, String paymentId, String purchaseDate, String orderId, String passThroughParam) {
		super(itemId, paymentId, purchaseDate);
		this.orderId = orderId;
		this.passThroughParam = passThroughParam;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPassThroughParam() {
		return passThroughParam;
	}

	@Override
	public String dump() {
		return super.dump() + ", orderId: " + orderId + ", passThroughParam: " + passThroughParam;
	}
}
