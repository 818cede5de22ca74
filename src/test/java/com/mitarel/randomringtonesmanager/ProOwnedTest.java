/*
 * Checks the Pro state when billing already reports rrm_pro as owned before the app starts. ownPro
 * registers the owned purchase once for the class, before Robolectric creates BillingTestApp for
 * each test, so the billing setup run at start reads it; clearPurchases removes it after the last
 * test. Each test idles the main looper first, so that setup's result is delivered before the
 * status or any views are checked.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.android.vending.billing.IInAppBillingService;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.activities.RRMProActivity;
import com.mitarel.randomringtonesmanager.activities.RRMProThankYouActivity;
import com.mitarel.randomringtonesmanager.testing.BillingTestApp;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The paid level for a user who owns rrm_pro when the app starts: the Pro screen, and no banner once ads are off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BillingTestApp.class)
public class ProOwnedTest {

    @BeforeClass
    public static void ownPro() {
        // A purchase JSON with purchaseState 0 and a purchaseTime from which the Pro screen
        // derives its "Pro since" text; the signature string is passed through as given.
        IInAppBillingService.Stub.setOwnedForTest("rrm_pro",
                "{\"productId\":\"rrm_pro\",\"purchaseState\":0,\"purchaseTime\":1579089600000}",
                "c2ln");
    }

    @AfterClass
    public static void clearPurchases() {
        IInAppBillingService.Stub.clearOwnedForTest();
    }

    @Test
    public void anOwnedProIsProSinceItsPurchaseTimeAndOffersMoreConfetti() {
        shadowOf(Looper.getMainLooper()).idle();
        // Owning rrm_pro alone is enough for the PRO status.
        assertEquals(BillingUtils.RrmProStatus.PRO, BillingUtils.getInstance().getStatus());
        RRMProActivity activity = Robolectric.buildActivity(RRMProActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rrmpro_pro_viewgroup).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rrmpro_pro_etsyviewgroup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rrmpro_notpro_viewgroup).getVisibility());
        // The date shown comes from purchaseTime in the JSON registered above.
        assertEquals("Pro since 01-15-2020",
                ((TextView) activity.findViewById(R.id.rrm_pro_prosince)).getText().toString());
        activity.findViewById(R.id.rrmpro_more_confetti).performClick();
        assertEquals(RRMProThankYouActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aProUserWhoTurnedAdsOffSeesNoBanner() {
        shadowOf(Looper.getMainLooper()).idle();
        // A Pro user's choice to turn ads off is kept, unlike a free user's, which reads back as
        // enabled.
        AppPreferences.setShowAdsEnabled(RuntimeEnvironment.getApplication(), false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.get().findViewById(R.id.ad_container).getVisibility());
        // Runs the rest of the lifecycle, so the activity and whatever it holds are released
        // before the next test.
        main.pause().stop().destroy();
    }
}
