package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.android.vending.billing.IInAppBillingService;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.testing.BillingTestApp;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The main screen of a Pro user: rrm_pro is owned through the billing stand-in's test call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BillingTestApp.class)
public class MainScreenProTest {
    @BeforeClass
    public static void ownPro() {
        IInAppBillingService.Stub.setOwnedForTest("rrm_pro",
                "{\"productId\":\"rrm_pro\",\"purchaseState\":0,\"purchaseTime\":1500000000000}", "signature");
    }

    @AfterClass
    public static void forgetPro() {
        IInAppBillingService.Stub.clearOwnedForTest();
    }

    @Test
    public void aProUserWhoTurnedAdsOffSeesNoBanner() {
        shadowOf(Looper.getMainLooper()).idle();
        AppPreferences.setShowAdsEnabled(RuntimeEnvironment.getApplication(), false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.get().findViewById(R.id.ad_container).getVisibility());
        main.pause().stop().destroy();
    }
}
