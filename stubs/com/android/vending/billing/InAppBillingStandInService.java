// Stand-in for the Play Store's in-app billing service (bound with the action
// "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"), which
// does not exist outside a device with the Play Store. It answers "unpaid": billing is supported,
// nothing is owned, and every buy request ends at once as cancelled by the user, without a
// purchase. Items become owned only through IInAppBillingService.Stub.setOwnedForTest, which only
// tests call. The app does not declare or start this service; a test under Robolectric hands its
// binder to bindService, e.g. with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Map;

public class InAppBillingStandInService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    @Override
    public IBinder onBind(Intent intent) {
        return new StandInBinder();
    }

    private static class StandInBinder extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            synchronized (IInAppBillingService.Stub.class) {
                // Unlike the Play Store, which answers RESULT_OK with a BUY_INTENT PendingIntent
                // for an item not owned, this stub puts only a response code in the bundle, so
                // there is no purchase screen to launch.
                bundle.putInt("RESPONSE_CODE", ownedForTest.containsKey(sku)
                        ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
            }
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> purchaseData = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (IInAppBillingService.Stub.class) {
                // The type and package name are ignored: every owned item is listed for any type,
                // where the Play Store lists only that type's items.
                for (Map.Entry<String, String[]> owned : ownedForTest.entrySet()) {
                    skus.add(owned.getKey());
                    purchaseData.add(owned.getValue()[0]);
                    signatures.add(owned.getValue()[1]);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            bundle.putString("INAPP_CONTINUATION_TOKEN", null);
            return bundle;
        }
    }
}
