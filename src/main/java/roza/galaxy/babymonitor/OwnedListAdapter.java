/*
 * Handles the owned-products reply from the in-app purchase library for PrefActivity. On success
 * it scans the list for the two premium item ids and stores, for each match, the flag, the
 * purchase date and a user id in the activity's preferences. It then calls updateData once. A
 * non-zero error code is only logged, and a null error object or a null list is ignored.
 */
package roza.galaxy.babymonitor;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import app.storage.AppLog;

import java.util.ArrayList;

public class OwnedListAdapter implements OnGetOwnedListListener
{
    private PrefActivity activity;

    public OwnedListAdapter(PrefActivity activity)
    {
        AppLog.log("OwnedListAdapter(...)");
        this.activity = activity;
    }
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList)
    {
        AppLog.log("OwnedListAdapter.onGetOwnedProducts(...)");
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                if (ownedList != null) {
                    for (int i = 0; i < ownedList.size(); ++i) {
                        OwnedProductVo ownedProduct = ownedList.get(i);
                        AppLog.logNothing(ownedProduct.dump());
                        if (ownedProduct.getItemId().equals("baby_monitor_premium")) {
                            activity.preferences.putBool("isPremium", Boolean.TRUE);
                            activity.preferences.putString("orderTime", ownedProduct.getPurchaseDate());
                            // The user id is the payment id with every "TRAN" removed. If several
                            // products match, the last one's date and id remain.
                            activity.preferences.putString("userId", ownedProduct.getPaymentId().replace("TRAN", ""));
                            activity.preferences.setUserId();
                        } else if (ownedProduct.getItemId().equals("sub_baby_monitor_premium")) {
                            activity.preferences.putBool("isPremiumSub", Boolean.TRUE);
                            activity.preferences.putString("orderTime", ownedProduct.getPurchaseDate());
                            activity.preferences.putString("userId", ownedProduct.getPaymentId().replace("TRAN", ""));
                            activity.preferences.setUserId();
                        }
                    }
                    // This runs even when nothing matched, so the screen is refreshed after every
                    // successful query.
                    activity.updateData();
                }
            } else {
                AppLog.error("onGetOwnedProducts ErrorCode [" + errorVo.getErrorCode() + "]");
                if (errorVo.getErrorString() != null)
                    AppLog.error("onGetOwnedProducts ErrorString[" + errorVo.getErrorString() + "]");
            }
        }
    }
}
