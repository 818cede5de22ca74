/*
 * Exercises the Pro purchase level for a user who owns nothing: the status billing reaches at app
 * start, what the Pro screen shows, the purchase flow, the thank-you confetti, crowdsourcing
 * nearby, and the Pro-only limits on apps, geofences, ads and volume. Most tests run under
 * BillingTestApp; two swap in RRMApplication or the nested PlayStoreApp to get a billing error or
 * a buy flow that completes. Singletons are reset before and after each test, and owned items
 * after each, because BillingUtils and the owned-item registry are static and would otherwise
 * carry one test's state into the next. Helpers idle the main looper around building screens, so
 * billing callbacks and view updates have run before assertions.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandInService;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.activities.PlaylistEditorActivity;
import com.mitarel.randomringtonesmanager.activities.RRMProActivity;
import com.mitarel.randomringtonesmanager.activities.RRMProThankYouActivity;
import com.mitarel.randomringtonesmanager.activities.WhatIsRRMProActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.testing.BillingTestApp;
import com.mitarel.randomringtonesmanager.testing.Singletons;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The paid level for a user who owns nothing: billing at start, the Pro screen, buying, the
 * thank-you confetti, crowdsourcing nearby, and the Pro gates elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BillingTestApp.class)
public class ProTest {

    @Before
    public void freshSingletons() throws Exception {
        // Gives each test a fresh BillingUtils and related statics, which would otherwise keep the
        // previous test's status.
        Singletons.reset();
    }

    @After
    public void clearPurchasesAndSingletons() throws Exception {
        // Removes what aPurchaseMakesPro registered as owned, so later tests start with nothing
        // owned.
        IInAppBillingService.Stub.clearOwnedForTest();
        freshSingletons();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first lets the start-time billing setup finish; idling after lets views that depend
     * on the status update.
     */
    private static RRMProActivity openProScreen() {
        idle();
        RRMProActivity activity = Robolectric.buildActivity(RRMProActivity.class).setup().get();
        idle();
        return activity;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes one recorded start, so two calls in a row show whether exactly one
     * activity was started.
     */
    private static String nextStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String proDialogTitle() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void appStartSetsUpBillingAndAUserWhoOwnsNothingIsFree() {
        idle();
        assertEquals(BillingUtils.RrmProStatus.FREE_USER, BillingUtils.getInstance().getStatus());
        // only reached once setup succeeded and the owned items were read
        boolean listens = false;
        // The |= keeps the result true once any registered receiver has the action.
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            listens |= receiver.getIntentFilter()
                    .hasAction("com.android.vending.billing.PURCHASES_UPDATED");
        }
        assertTrue(listens);
    }

    @Test
    @Config(application = RRMApplication.class)
    public void whenBillingCannotBeBoundTheProScreenShowsTheBillingErrorAndSignIn() {
        RRMProActivity activity = openProScreen();
        assertEquals(BillingUtils.RrmProStatus.BILLING_ERROR, BillingUtils.getInstance().getStatus());
        assertTrue(shown(activity, R.id.rrmpro_billingerror_viewgroup));
        assertFalse(shown(activity, R.id.rrmpro_notpro_viewgroup));
        activity.findViewById(R.id.rrmpro_signin_button).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        // The sign-in button opens the system's add-account settings screen.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, next.getAction());
    }

    @Test
    public void theProScreenShowsTheFreeGroupAndWhatIsProOpensItsPage() {
        RRMProActivity activity = openProScreen();
        assertTrue(shown(activity, R.id.rrmpro_notpro_viewgroup));
        assertEquals("Go Pro to unlock every feature and turn off ads.",
                text(activity, R.id.rrmpro_notpro_greetingtext));
        assertTrue(shown(activity, R.id.rrmpro_notpro_getgooglesurveys_button));
        assertFalse(shown(activity, R.id.rrmpro_pro_viewgroup));
        assertFalse(shown(activity, R.id.rrmpro_billingerror_viewgroup));
        assertFalse(shown(activity, R.id.rrm_crowdsourced_viewgroup));

        activity.findViewById(R.id.rrmpro_notpro_whatispro_button).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(WhatIsRRMProActivity.class.getName(), next.getComponent().getClassName());
        WhatIsRRMProActivity page =
                Robolectric.buildActivity(WhatIsRRMProActivity.class, next).setup().get();
        assertEquals("Why go Pro?", page.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aMaybeCrowdsourcedUserIsOfferedTheCrowdsourcedPurchase() {
        // The flag is written first and BillingUtils.init is run again, so the billing state the
        // Pro screen reads is rebuilt with the preference already present.
        app().getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit()
                .putInt("rrmpcsartist2", 1).commit();
        BillingUtils.init(app());
        RRMProActivity activity = openProScreen();
        assertTrue(shown(activity, R.id.rrmpro_notpro_viewgroup));
        assertTrue(shown(activity, R.id.rrm_crowdsourced_viewgroup));
    }

    @Test
    public void goProWithTheStandInMakesNoPurchaseAndTheScreenStaysFree() {
        RRMProActivity activity = openProScreen();
        activity.findViewById(R.id.rrmpro_notpro_gopro_button).performClick();
        idle();
        // The purchase ends with response 1, user canceled, so nothing is bought, no activity
        // starts, and the status and ads stay as they were.
        assertEquals("Error purchasing: Unable to buy rrm_pro (response 1: User canceled)",
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertEquals(BillingUtils.RrmProStatus.FREE_USER, BillingUtils.getInstance().getStatus());
        assertTrue(shown(activity, R.id.rrmpro_notpro_viewgroup));
        assertTrue(AppPreferences.isShowAdsEnabled(activity));
    }

    /**
     * The Play Store showing its purchase screen for a buy request; owned items are the
     * stand-in's (nothing unless the test makes an item owned).
     */
    public static class PlayStoreApp extends RRMApplication {
        /**
         * The binding is registered before super.onCreate, because the app sets up billing during
         * its own start; registering afterwards would leave nothing for that bind to find.
         */
        @Override
        public void onCreate() {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            // Binding InAppBillingStandInService gives the service whose support and purchase
            // queries the Stub below passes through unchanged.
            final IInAppBillingService standIn =
                    (IInAppBillingService) new InAppBillingStandInService().onBind(bind);
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "PlayStore"),
                    new IInAppBillingService.Stub() {
                        @Override
                        public int isBillingSupported(int api, String pkg, String type)
                                throws android.os.RemoteException {
                            return standIn.isBillingSupported(api, pkg, type);
                        }

                        @Override
                        public Bundle getPurchases(int api, String pkg, String type, String token)
                                throws android.os.RemoteException {
                            return standIn.getPurchases(api, pkg, type, token);
                        }

                        @Override
                        public Bundle getBuyIntent(int api, String pkg, String sku, String type,
                                String payload) {
                            // The buy intent is a PendingIntent for an action, "buy " plus the
                            // SKU, that no activity handles; launching it only records an
                            // IntentSender request. FLAG_IMMUTABLE is required for PendingIntents
                            // on recent Android versions.
                            Bundle buy = new Bundle();
                            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                                    PlayStoreApp.this, 0, new Intent("buy " + sku),
                                    PendingIntent.FLAG_IMMUTABLE));
                            return buy;
                        }
                    });
            super.onCreate();
        }
    }

    @Test
    @Config(application = PlayStoreApp.class)
    public void aPurchaseMakesProAndOpensOneThankYouScreenEvenAfterAnEarlierVisit() {
        // A complete earlier visit, from start to destroy, comes before the visit that buys; the
        // test checks it does not add a second thank-you screen.
        Robolectric.buildActivity(RRMProActivity.class).setup().pause().stop().destroy();
        RRMProActivity activity = openProScreen();
        activity.findViewById(R.id.rrmpro_notpro_gopro_button).performClick();
        // The purchase is launched with request code 1001, and the result below is delivered back
        // under the same code.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Clears starts recorded so far, so only those caused by the purchase result are counted.
        shadowOf(app()).clearNextStartedActivities();

        // the user pays: the store owns the item and answers the activity result
        String json = "{\"productId\":\"rrm_pro\",\"purchaseState\":0,\"purchaseTime\":1579089600000}";
        // The item is made owned before the result arrives, so any later query for purchases
        // already finds it.
        IInAppBillingService.Stub.setOwnedForTest("rrm_pro", json, "c2ln");
        // RESPONSE_CODE 0 is the in-app billing success code; the purchase data and signature
        // match what was registered as owned.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        idle();

        assertEquals(BillingUtils.RrmProStatus.PRO, BillingUtils.getInstance().getStatus());
        assertTrue(shown(activity, R.id.rrmpro_pro_viewgroup));
        assertEquals("Pro since 01-15-2020", text(activity, R.id.rrm_pro_prosince));
        assertEquals(RRMProThankYouActivity.class.getName(), nextStarted());
        // A second read finds nothing, so the purchase started the thank-you screen exactly once.
        assertNull(nextStarted());
        // Buying Pro turns ads off.
        assertFalse(AppPreferences.isShowAdsEnabled(activity));
    }

    @Test
    public void theThankYouScreenBurstsConfettiAfterOpeningAndOnEachFireTap() {
        ShadowChoreographer.setPaused(true); // keeps each 10 s burst on screen
        RRMProThankYouActivity activity =
                Robolectric.buildActivity(RRMProThankYouActivity.class).setup().get();
        ViewGroup screen = activity.findViewById(android.R.id.content);
        int layers = screen.getChildCount();
        // No burst has been added after 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(layers, screen.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 500 ms the opening burst has added two views to the content layout; each fire tap
        // adds two more, so two taps bring the total to six.
        assertEquals(layers + 2, screen.getChildCount());
        activity.findViewById(R.id.thankyou_fire_button).performClick();
        activity.findViewById(R.id.thankyou_fire_button).performClick();
        assertEquals(layers + 6, screen.getChildCount());
        ShadowChoreographer.setPaused(false);
        // Advancing 11 s passes the 10 s lifetime of every burst, so all of them are removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(layers, screen.getChildCount()); // each burst lives 10 s
    }

    @Test
    public void enableNearbyShowsTheFailedConnectionAndCrowdsourcingStaysLocked()
            throws InterruptedException {
        RRMProActivity activity = openProScreen();
        activity.findViewById(R.id.rrmpro_notpro_enablenearby_button).performClick();
        // the client's connection steps run on its own executor, then report on the main looper
        TextView snackbar = null;
        // Polls up to 1200 times at 50 ms, about 60 s, idling each time so the failure report
        // posted to the main looper can show its snackbar.
        for (int wait = 0; wait < 1200 && snackbar == null; wait++) {
            Thread.sleep(50);
            idle();
            snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        }
        // The connection fails with error code 16, and the snackbar shows it.
        assertTrue(snackbar.getText().toString().startsWith("GPServices Error: 16"));
        Button crowdsource = activity.findViewById(R.id.rrmpro_notpro_crowdsourcebutton);
        assertFalse(crowdsource.isEnabled());
        // Without enough nearby devices, the crowdsource button stays disabled and shows how many
        // more are needed.
        assertEquals("Find 4 more devices nearby", crowdsource.getText().toString());
    }

    @Test
    public void aFreeUserKeepsAdsAndTheGeofenceVolumeLeavesTheRingerAlone() {
        idle();
        AppPreferences.setShowAdsEnabled(app(), false);
        // For a free user, turning ads off has no effect: the preference still reads enabled.
        assertTrue(AppPreferences.isShowAdsEnabled(app()));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // A free user's SILENT volume setting for a playlist leaves the ringer mode at normal.
        RingtoneUtils.applyVolumeSetting(app(), 0, RRMPlaylist.VolumeSetting.SILENT);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aFreeUserIsOfferedProInsteadOfAThirdApp() {
        idle();
        // Two apps already have playlists, so a free user's third app opens the Pro dialog instead
        // of being added.
        RRMPlaylist.insertIntoDb(new RRMPlaylist("com.example.one", "One"), app());
        RRMPlaylist.insertIntoDb(new RRMPlaylist("com.example.two", "Two"), app());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(app()).clearNextStartedActivities();
        activity.onAppSelected("com.example.three", "Three");
        assertEquals("Pro feature", proDialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the Pro screen.
        assertEquals(RRMProActivity.class.getName(), nextStarted());
    }

    @Test
    public void aFreeUserIsOfferedProInsteadOfAThirdGeofence() {
        idle();
        // Two rows whose geofence request IDs are the package and the name joined by a comma count
        // as two existing geofences.
        for (String fenced : new String[]{"Home", "Work"}) {
            ContentValues row = new ContentValues();
            row.put(RRMPlaylist.COL_NAME, fenced);
            row.put(RRMPlaylist.COL_GEOFENCE_REQUESTID, "com.mitarel.randomringtonesmanager.ringtones," + fenced);
            app().getContentResolver().insert(Uri.parse(RRMPlaylist.CONTENT_URI), row);
        }
        RRMPlaylist third = new RRMPlaylist("com.mitarel.randomringtonesmanager.ringtones", "Ringtones");
        third.name = "Gym";
        RRMPlaylist.insertIntoDb(third, app());
        PlaylistEditorActivity editor = Robolectric.buildActivity(PlaylistEditorActivity.class,
                PlaylistEditorActivity.createIntent(app(), third, true)).setup().get();
        idle();
        // Adding a third geofence shows the Pro dialog and starts nothing.
        editor.findViewById(R.id.playlist_editor_floating_geofence_button).performClick();
        assertEquals("Pro feature", proDialogTitle());
        assertNull(nextStarted());
    }
}
