/*
 * Wraps the Play billing service binder for one-time items. startSetup binds the service and
 * checks support; after that, queryInventoryAsync reads the owned items and launchPurchaseFlow
 * starts a buy. The service and setupDone fields are shared by all three, and a disconnect clears
 * both, so later calls fail until setup runs again. A purchase runs in two halves:
 * launchPurchaseFlow stores a request code and a listener, and handleActivityResult, fed from the
 * activity's onActivityResult, consumes them and reports to that listener.
 */
package com.mitarel.randomringtonesmanager.utils.billingutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's wrapper of Play in-app billing v3 (IInAppBillingService) for one-time ("inapp")
 * items. startSetup() must succeed before a query or a purchase flow.
 */
public class BillingHelper {
    private static final String TAG = BillingHelper.class.getSimpleName();

    /**
     * This is the API version passed to every billing call; the service must support it for setup
     * to succeed.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Play billing v3 response codes used here
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ERROR = 6;

    public interface SetupListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Returns inventory results from the worker thread to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * True only after isBillingSupported has returned OK. It gates queries and purchases and is
     * reset on disconnect.
     */
    private boolean setupDone;

    // the purchase flow waiting for its activity result, if any
    private int purchaseRequestCode;
    /**
     * Non-null exactly while a purchase waits for its activity result; a second launch is refused
     * while it is set.
     */
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports v3 in-app items. The listener hears
     * the outcome; a service that cannot be bound is a failure.
     */
    public void startSetup(final SetupListener listener) {
        // The callbacks arrive after bindService returns, so the listener hears the outcome
        // asynchronously unless binding fails at once below.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                service = null;
                setupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                            "No billing service was bound."));
                    return;
                }
                try {
                    // Any non-zero code, such as 3 for billing unavailable, is passed through to
                    // the listener as the failure response.
                    int response = service.isBillingSupported(API_VERSION,
                            context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != RESULT_OK) {
                        listener.onIabSetupFinished(new BillingResult(response,
                                "In-app billing v3 is not supported."));
                        return;
                    }
                    setupDone = true;
                    listener.onIabSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new BillingResult(RESULT_ERROR,
                            "RemoteException while setting up billing: " + e));
                }
            }
        };

        // Recent Android rejects implicit service intents, so the package must be set for the bind
        // to work. Setting it also limits the binding to the Play Store app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will follow, so the failure must
        // be reported here.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                    "The billing service cannot be bound on this device."));
        }
    }

    /**
     * Reads the owned items on a background thread. Purchases whose signature fails are left
     * out of the inventory and make the result a failure. The listener is called on the main
     * thread.
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        // This failure is reported synchronously on the caller's thread with a null inventory. The
        // threaded path, by contrast, always hands back an inventory, even on failure.
        if (!setupDone) {
            listener.onQueryInventoryFinished(new BillingResult(RESULT_ERROR,
                    "Billing is not set up."), null);
            return;
        }
        // Reading the field once means the worker keeps the same proxy even if
        // onServiceDisconnected sets the field to null mid-query.
        final IInAppBillingService billingService = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result = new BillingResult(RESULT_OK, "Inventory query successful.");
                try {
                    String continuationToken = null;
                    // Owned items come in pages. Each response may carry a continuation token for
                    // the next page, and the loop ends when a page returns none.
                    do {
                        Bundle owned = billingService.getPurchases(API_VERSION,
                                context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                        int response = owned.getInt("RESPONSE_CODE");
                        // A failing page stops the loop, but items added from earlier pages stay
                        // in the inventory.
                        if (response != RESULT_OK) {
                            result = new BillingResult(response, "Error querying owned items.");
                            break;
                        }
                        ArrayList<String> dataList =
                                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel: entry i of the signature list signs entry i
                        // of the data list.
                        for (int i = 0; i < dataList.size(); i++) {
                            Purchase purchase = new Purchase(dataList.get(i),
                                    signatureList.get(i), base64PublicKey);
                            if (purchase.verifySignature()) {
                                inventory.addPurchase(purchase);
                            } else {
                                // A bad signature only drops that one purchase and the loop goes
                                // on. The result therefore names the last failing SKU, while valid
                                // purchases are still returned.
                                result = new BillingResult(RESULT_ERROR,
                                        "Signature verification failed for " + purchase.getSku());
                            }
                        }
                        continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continuationToken != null);
                } catch (RemoteException e) {
                    result = new BillingResult(RESULT_ERROR,
                            "RemoteException while querying owned items: " + e);
                } catch (JSONException e) {
                    result = new BillingResult(RESULT_ERROR,
                            "Failed to parse purchase data: " + e);
                }

                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the billing service for a buy intent and starts it for a result with requestCode; the
     * activity must pass its result to handleActivityResult. A service that refuses the request
     * ends the flow at once through the listener.
     *
     * @throws IllegalStateException when billing is not set up or another purchase flow is
     *                               still waiting for its result
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String extraData) {
        // Unlike a query, a missing setup is treated as a programming error here and throws
        // instead of calling the listener.
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up; cannot launch purchase of "
                    + sku);
        }
        // Only one flow can wait at a time, because a second one would overwrite the single
        // request-code and listener slot.
        if (purchaseListener != null) {
            throw new IllegalStateException("Another purchase flow is in progress; cannot launch "
                    + "purchase of " + sku);
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refusal, such as 7 for an already owned item, ends the flow here. The listener
            // slot stays empty, so a new flow may start.
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response,
                        "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The slot was filled just before the intent was sent, so it is emptied again to let a
            // later flow launch.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR,
                    "Failed to send the buy intent: " + e), null);
        } catch (RemoteException e) {
            // getBuyIntent threw before the slot was filled, so nothing needs clearing here.
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR,
                    "RemoteException while launching purchase of " + sku + ": " + e), null);
        }
    }

    /**
     * Handles the result of the purchase flow started with this request code.
     *
     * @return false when it is not the result of a running purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or results arriving when no flow waits, are left to
        // the activity's own handling. Checking the listener matters because the stored code keeps
        // its last value, which is 0 at first.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // The slot is cleared before any callback, so a listener may start a new purchase from
        // within its callback.
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR,
                    "No data in the purchase result."), null);
            return true;
        }
        // A result without a response code counts as OK.
        int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // The outcomes are mapped as follows. Activity OK with response OK yields a parsed
        // purchase. Activity OK with another response passes that response on, for example 7. A
        // canceled activity becomes response 1, and any other result code becomes 6.
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onPurchaseFinished(new BillingResult(RESULT_ERROR,
                        "Purchase data or signature missing."), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(purchaseData, signature, base64PublicKey);
                listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Purchase successful."),
                        purchase);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(RESULT_ERROR,
                        "Failed to parse purchase data: " + e), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase failed."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED,
                    "Purchase canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR,
                    "Unknown purchase result code " + resultCode), null);
        }
        return true;
    }
}
