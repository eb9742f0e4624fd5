/*
 * Stand-in for Samsung IAP's IapHelper (billing; the library is not served to this build). It
 * answers unpaid: the owned list is empty, product details are empty and every payment ends with a
 * cancellation (error 1). Only a test's own call to the static setters changes these answers.
 * Answers come later on the main thread, as from the store's service.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IapHelper {
	public static final int IAP_ERROR_NONE = 0;
	public static final int IAP_PAYMENT_IS_CANCELED = 1;

	private static List<OwnedProductVo> ownedItems = new ArrayList<>();
	private static List<ProductVo> products = new ArrayList<>();
	private static PurchaseVo purchase;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private IapHelper() {
	}

	public static IapHelper getInstance(Context context) {
		// A new helper per call, where IAP keeps one instance; dispose clears only the answers
		// that this helper posted.
		return new IapHelper();
	}

	/** For tests only: the items the store reports as owned. */
	public static void setOwnedItems(List<OwnedProductVo> items) {
		ownedItems = new ArrayList<>(items);
	}

	/** For tests only: the products on sale, with their prices. */
	public static void setProducts(List<ProductVo> items) {
		products = new ArrayList<>(items);
	}

	/** For tests only: the result of the next payments; null cancels them again. */
	public static void setPurchase(PurchaseVo result) {
		purchase = result;
	}

	/** The stand-in answers the same in every mode. */
	public void setOperationMode(HelperDefine.OperationMode mode) {
	}

	public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
		// itemId and passThroughParam are ignored: every payment gets the same set result.
		PurchaseVo result = purchase;
		if (result == null)
			handler.post(() -> listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment canceled"), null));
		else
			handler.post(() -> listener.onPayment(new ErrorVo(IAP_ERROR_NONE, ""), result));
		return true;
	}

	public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
		// productType is ignored; the whole owned list is returned.
		ArrayList<OwnedProductVo> list = new ArrayList<>(ownedItems);
		handler.post(() -> listener.onGetOwnedProducts(new ErrorVo(IAP_ERROR_NONE, ""), list));
		return true;
	}

	public boolean getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
		ArrayList<ProductVo> list = new ArrayList<>();
		for (ProductVo product : products)
			if (Arrays.asList(productIds.split(",")).contains(product.getItemId()))
				list.add(product);
		handler.post(() -> listener.onGetProducts(new ErrorVo(IAP_ERROR_NONE, ""), list));
		return true;
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
