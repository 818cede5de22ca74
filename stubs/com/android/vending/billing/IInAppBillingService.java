// Stand-in for the Play in-app billing v3 service interface
// (com.android.vending.billing.IInAppBillingService, an AIDL interface shipped with the billing
// sample, not served by any registry). Only the members the app calls, with the v3 bundle keys.
// The answering binder is InAppBillingStandInService's: it answers "unpaid". Only a test may make
// an item owned, through Stub.setOwnedForTest; nothing in the app calls it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type)
            throws RemoteException;

    /** RESPONSE_CODE, and BUY_INTENT (a PendingIntent) when the code is 0. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
     * INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** sku -> {purchase JSON, signature}; filled only by tests. */
        static final Map<String, String[]> ownedForTest = new LinkedHashMap<>();

        /**
         * Asks for an interface of an in-process binder. The stand-in has no proxy for a binder
         * of another process, so any other binder (or none) gives null.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            // A generated AIDL asInterface first asks obj.queryLocalInterface for the descriptor
            // and wraps any other non-null binder in a Proxy. This stub tests instanceof instead
            // and has no Proxy.
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return null;
        }

        /** For tests only: makes the stand-in report {@code sku} as owned. */
        public static synchronized void setOwnedForTest(String sku, String purchaseJson,
                String signature) {
            ownedForTest.put(sku, new String[]{purchaseJson, signature});
        }

        /** For tests only: nothing is owned again. */
        public static synchronized void clearOwnedForTest() {
            ownedForTest.clear();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
