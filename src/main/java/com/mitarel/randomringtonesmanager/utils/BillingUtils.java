/*
 * Holds the app's pro-access state in a static singleton that init must create before getInstance
 * is used. The purchase flags and the listener arrive later through setStatus, while the
 * crowdsourced flag is read once from AppPreferences when the instance is built. getStatus ranks
 * all of these into one RrmProStatus, which hasAnyAccess and isPaid test. showProDialog offers the
 * upgrade screen and reports the user's choice through AnalyticsTracker.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.RRMProActivity;
import com.mitarel.randomringtonesmanager.model.PurchaseData;

public class BillingUtils {
    private boolean proPurchased = false;
    private boolean proCrowdsourced = false;
    /**
     * Set only in the constructor, so a later preference change is seen only after init runs
     * again.
     */
    private boolean crowdsourced;

    private static BillingUtils instance;

    public void setBillingError(boolean billingError) {
        this.billingError = billingError;
    }

    /**
     * Only consulted by getStatus when no purchase or crowdsourced flag is set.
     */
    private boolean billingError;

    private PurchaseData listener;

    private BillingUtils (Context context) {
        // Any nonzero stored value counts as crowdsourced.
        if (AppPreferences.getPcsArtist2(context) != 0) {
            crowdsourced = true;
        }
    }

    public static void init(Context context) {
        // Each call builds a new instance, dropping the flags and listener given to the previous
        // one through setStatus.
        instance = new BillingUtils(context);
    }

    /**
     * Throws until init has run at least once.
     */
    public static BillingUtils getInstance() {
        if (instance != null)
            return instance;
        else
            throw new IllegalStateException("You must init BillingUtils!");
    }

    public void setStatus(boolean proPurchased, boolean proCrowdsourced, PurchaseData listener) {
        this.proPurchased = proPurchased;
        this.proCrowdsourced = proCrowdsourced;
        this.listener = listener;
    }

    public PurchaseData getListener() {
        return listener;
    }

    /**
     * Flags are checked in a fixed order, so a user who has purchased and is also crowdsourced
     * gets PRO, and BILLING_ERROR appears only when no other flag is set.
     */
    public RrmProStatus getStatus() {
        if (proPurchased) {
            return RrmProStatus.PRO;
        }
        if (proCrowdsourced) {
            return RrmProStatus.PRO_CROWDSOURCED_V2;
        }
        if (crowdsourced) {
            return RrmProStatus.MAYBE_CROWDSOURCED;
        }
        if (billingError) {
            return RrmProStatus.BILLING_ERROR;
        }
        return RrmProStatus.FREE_USER;
    }

    /**
     * MAYBE_CROWDSOURCED grants access but is not counted as paid; BILLING_ERROR and FREE_USER
     * grant neither.
     */
    public boolean hasAnyAccess() {
        return getStatus() == RrmProStatus.PRO || getStatus() == RrmProStatus.PRO_CROWDSOURCED_V2 || getStatus() == RrmProStatus.MAYBE_CROWDSOURCED;
    }

    public boolean isPaid() {
        return getStatus() == RrmProStatus.PRO || getStatus() == RrmProStatus.PRO_CROWDSOURCED_V2;
    }

    public enum RrmProStatus {
        PRO,
        MAYBE_CROWDSOURCED,
        PRO_CROWDSOURCED_V2,
        FREE_USER,
        BILLING_ERROR
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so it closes only through one
     * of its two buttons, and each button logs a dialog event under the given dialog name.
     */
    public static void showProDialog(final Context context, String featureName, final String dialogName) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rrmpro_only_title)
                .setMessage(context.getString(R.string.rrmpro_only_message, featureName))
                .setPositiveButton(R.string.rrmpro_only_yeah, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(RRMProActivity.newIntent(context));
                        AnalyticsTracker.trackDialogEvent(context, dialogName, "Yeah!!");
                    }
                })
                .setNegativeButton(R.string.rrmpro_only_no, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.trackDialogEvent(context, dialogName, "Not Yet");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns 1 in debug builds and 4 otherwise; isDebugBuild returns false, so callers get 4.
     */
    public static int getDebugLevel() {
        if (DebugUtils.isDebugBuild()) {
            return 1;
        }
        else {
            return 4;
        }
    }
}
