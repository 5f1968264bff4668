/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService AIDL, version 3).
 * Billing cannot be had here, so it answers "not purchased" to every call: nothing is owned,
 * every purchase is refused as unavailable and no token can be consumed.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_NOT_OWNED = 8;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub {
        private static final IInAppBillingService UNPAID = new IInAppBillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return RESULT_ITEM_NOT_OWNED;
            }
        };

        /** Any binder, null included, gives the "not purchased" service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return UNPAID;
        }
    }
}
