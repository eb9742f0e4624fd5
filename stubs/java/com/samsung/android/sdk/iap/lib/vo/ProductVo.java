/*
 * Stand-in for Samsung IAP's ProductVo (billing; the library is not served to this build): an item
 * on sale with its price.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
	private final String itemId;
	private final String itemPriceString;

	public ProductVo(String itemId, String itemPriceString) {
		this.itemId = itemId;
		this.itemPriceString = itemPriceString;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemPriceString() {
		return itemPriceString;
	}
}
