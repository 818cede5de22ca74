package com.mitarel.randomringtonesmanager.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import com.android.vending.billing.InAppBillingStandInService;
import com.mitarel.randomringtonesmanager.RRMApplication;

/**
 * Test Application (use with @Config(application = BillingTestApp.class)): makes the billing
 * stand-in bindable, as the Play Store would be, before RRMApplication starts its billing setup.
 * It still answers unpaid unless the test itself calls IInAppBillingService.Stub.setOwnedForTest.
 */
public class BillingTestApp extends RRMApplication {
    @Override
    public void onCreate() {
        // Robolectric hands this binder only to a bind whose intent matches this one, so the
        // action and package must stay the ones the app binds with.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // onBind runs once here, so every bind of this intent during a test gets the same binder
        // object.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingStandInService.class.getName()),
                new InAppBillingStandInService().onBind(bind));
        super.onCreate();
    }
}
