/*
 * Handles the result of an in-app purchase for PrefActivity. A success counts only when the
 * purchase carries the same pass-through string set earlier through setPassThroughParam. It then
 * records an analytics event, stores the premium flag and the order details, and refreshes the
 * activity. Code -1008 records a failure and shows the error text. Code 1 records a cancellation
 * and may open an explanation screen. Other codes are only logged.
 */
package roza.galaxy.babymonitor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import app.storage.AppLog;
import app.storage.MediaTypes;

import java.util.Locale;

public class PaymentAdapter implements OnPaymentListener
{
    private String passThroughParam;
    private FirebaseAnalytics analytics;
    private PrefActivity activity;

    public PaymentAdapter(PrefActivity activity)
    {
        AppLog.log("PaymentAdapter(...)");
        this.activity =  activity;
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Every key is the event name followed directly by a suffix, with no separator, for example
     * "purchase_failedcountry". The country name is in US English.
     */
    private Bundle buildEventBundle(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString(eventName + "android", MediaTypes.getAndroidVersion());
        bundle.putString(eventName + "country", Locale.getDefault().getDisplayCountry(Locale.US));
        bundle.putString(eventName + "phone_name", MediaTypes.getPhoneInfo(true));
        bundle.putString(eventName + "phone_type", MediaTypes.getPhoneInfo(false));
        return bundle;
    }

    public String getPassThroughParam()
    {
        AppLog.log("PaymentAdapter.getPassThroughParam()");
        return passThroughParam;
    }

    public void setPassThroughParam(String param)
    {
        AppLog.log("PaymentAdapter.setPassThroughParam(...)");
        this.passThroughParam = param;
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo)
    {
        AppLog.log("PaymentAdapter.onPayment("
                + (errorVo == null ? "null" : "[" + errorVo.getErrorCode() + ": " + errorVo.getErrorString() + "]") + ", "
                + (purchaseVo != null ? purchaseVo.getItemId() : "null") + ")");
        // A null error object ends the call here after logging; success is signalled by code 0,
        // not by null.
        if (errorVo == null)
        {
            return;
        }
        switch (errorVo.getErrorCode())
        {
        case 0:
            if (purchaseVo != null)
            {
                // A missing or different pass-through value drops the result without storing
                // anything.
                if (passThroughParam == null || purchaseVo.getPassThroughParam() == null || !passThroughParam.equals(purchaseVo.getPassThroughParam()))
                {
                    break;
                }
                Bundle bundle = buildEventBundle("purchase_success");
                analytics.logEvent("purchase_success", bundle);
                AppLog.logNothing(purchaseVo.dump());
                // Only the matching flag is set, but the order time, order id and user id are
                // stored for any item id.
                if (purchaseVo.getItemId().equals("baby_monitor_premium")) {
                    activity.preferences.putBool("isPremium", Boolean.TRUE);
                } else if (purchaseVo.getItemId().equals("sub_baby_monitor_premium")) {
                    activity.preferences.putBool("isPremiumSub", Boolean.TRUE);
                }
                activity.preferences.putString("orderTime", purchaseVo.getPurchaseDate());
                activity.preferences.putString("orderId", purchaseVo.getOrderId());
                // The user id is the payment id with every "TRAN" removed.
                activity.preferences.putString("userId", purchaseVo.getPaymentId().replace("TRAN", ""));
                activity.preferences.setUserId();
                activity.updateData();
            }
            break;
        case -1008:
            analytics.logEvent("purchase_failed", buildEventBundle("purchase_failed"));
            // The toast shows the library's own error text.
            Toast.makeText(activity, errorVo.getErrorString(), Toast.LENGTH_SHORT).show();
            break;
        case 1:
            Bundle bundle = buildEventBundle("purchase_canceled");
            analytics.logEvent("purchase_canceled", bundle);

            // The explanation screen opens only when MediaTypes calls for it; the cancellation
            // event is logged either way.
            if (MediaTypes.needsSubscriptionExplanation()) {
                // Show explanatory text, with more information about in-app subscriptions
                Intent intent = new Intent(activity, TextActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("title", R.string.subscription_explanation_title);
                extras.putInt("text", R.string.subscription_explanation_text);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
            break;
        }
    }
}
