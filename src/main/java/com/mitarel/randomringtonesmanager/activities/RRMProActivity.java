/*
 * Drives the pro-upgrade screen. onStart reads the billing status and shows one of three view
 * groups: the pro group, the not-pro group or the billing-error group. A local purchase broadcast
 * switches the screen to the pro state and opens the thank-you screen. A second unlock path is
 * crowdsourced: once the user enables Nearby, the activity publishes a random id and collects
 * distinct ids heard from other devices. When enough have been counted, the crowdsourced purchase
 * button becomes active. Play services problems are resolved through request code 10. Results for
 * request code 1001 are handed to the application object.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.RRMApplication;
import com.mitarel.randomringtonesmanager.model.PurchaseData;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.Links;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RRMProActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = RRMProActivity.class.getSimpleName();

    ViewGroup notProGroup;
    ViewGroup proGroup;
    ViewGroup billingErrorGroup;
    TextView greetingText;
    Button goProButton;
    Button whatIsProButton;
    ViewGroup proEtsyGroup;
    Button etsyNfcButton;
    Button etsyNfcButton2;
    Button googleSurveysButton;
    Button rateButton;
    TextView crowdsourceText;
    Button crowdsourceButton;
    Button enableNearbyButton;
    Button confettiButton;
    /**
     * Stays null until the enable-Nearby button is tapped, and is built at most once. The Nearby
     * calls in onStop are skipped while it is null.
     */
    private GoogleApiClient apiClient;
    /**
     * Set while a Play services resolution screen is pending, so a second failure does not start
     * another one. Cleared when request code 10 returns in onActivityResult.
     */
    private boolean resolvingError;
    /**
     * Built once in onCreate from a random id. The same instance is published and later
     * unpublished, so the unpublish call in onStop matches the earlier publish.
     */
    private Message publishMessage;
    private ViewGroup activityRoot;
    /**
     * Distinct message texts received from other devices. Its size is the count compared against
     * the crowdsourcing threshold, so it must exist before updateCrowdsourceState first runs.
     */
    private ArrayList<String> foundDevices;
    private ViewGroup crowdsourcedGroup;
    private Button crowdsourcedButton;

    @Override
    protected BaseActivity.ActionBarType getActionBarType() {
        return BaseActivity.ActionBarType.ARROW;
    }

    @Override
    protected boolean hasBaseLayout() {
        return false;
    }

    protected AdView createAdView() {
        return null;
    }

    @Override
    protected View getAdView() {
        return createAdView();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, RRMProActivity.class);
    }

    /**
     * Receives messages from other devices once subscribe succeeds. Each new text is stored once,
     * and the button update is posted to the UI thread because it changes views.
     */
    MessageListener messageListener = new MessageListener() {

        @Override
        public void onFound(Message message) {
            // Decodes with the platform default charset, which matches the default-charset
            // getBytes call that encoded this device's own id in onCreate.
            final String text = new String(message.getContent());
            Log.d(TAG, "Message onFound! " + message.toString());
            Log.d(TAG, "message bytesToString = " + text);
            // Duplicates are ignored. If the same device's id arrives twice, the list still grows
            // by one and no second UI update is posted.
            if (!foundDevices.contains(text)) {
                foundDevices.add(text);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCrowdsourceState(text);
                    }
                });
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. A purchase
     * broadcast that arrives while the activity is stopped still updates it. Only the two pro SKUs
     * react, and any other SKU in the broadcast is ignored.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("rrmpurchasesuccess".equals(intent.getAction())) {
                String sku = intent.getStringExtra("purchasesku");
                if ("rrm_pro".equals(sku)
                        || "rrm_pro_crowdsourced".equals(sku)) {
                    showProState();
                    final Intent i = RRMProThankYouActivity.newIntent(context);
                    startActivity(i);
                    // Turns off the ads preference as soon as either pro SKU is reported bought.
                    AppPreferences.setShowAdsEnabled(context, false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rrmpro);
        // Root view used as the anchor for every snackbar this activity shows.
        activityRoot = (ViewGroup) findViewById(R.id.activity_rrmpro);

        greetingText = (TextView) findViewById(R.id.rrmpro_notpro_greetingtext);
        notProGroup = (ViewGroup) findViewById(R.id.rrmpro_notpro_viewgroup);
        proGroup = (ViewGroup) findViewById(R.id.rrmpro_pro_viewgroup);
        billingErrorGroup = (ViewGroup) findViewById(R.id.rrmpro_billingerror_viewgroup);
        crowdsourcedGroup = (ViewGroup) findViewById(R.id.rrm_crowdsourced_viewgroup);
        crowdsourcedButton = (Button) findViewById(R.id.rrm_crowdsourced_button);
        goProButton = (Button) findViewById(R.id.rrmpro_notpro_gopro_button);

        whatIsProButton = (Button) findViewById(R.id.rrmpro_notpro_whatispro_button);
        etsyNfcButton = (Button) findViewById(R.id.rrmpro_notpro_etsynfcbutton);
        proEtsyGroup = (ViewGroup) findViewById(R.id.rrmpro_pro_etsyviewgroup);
        etsyNfcButton2 = (Button) findViewById(R.id.rrmpro_notpro_etsynfcbutton2);
        // Both shop buttons share one listener, so they open the same link and record the same
        // analytics event.
        etsyNfcButton.setOnClickListener(etsyClickListener);
        etsyNfcButton2.setOnClickListener(etsyClickListener);

        googleSurveysButton = (Button) findViewById(R.id.rrmpro_notpro_getgooglesurveys_button);
        crowdsourceText = (TextView) findViewById(R.id.rrmpro_notpro_crowdsource);
        crowdsourceButton = (Button) findViewById(R.id.rrmpro_notpro_crowdsourcebutton);
        enableNearbyButton = (Button) findViewById(R.id.rrmpro_notpro_enablenearby_button);
        confettiButton = (Button) findViewById(R.id.rrmpro_more_confetti);
        rateButton = (Button) findViewById(R.id.rrmpro_raterrm);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + "com.mitarel.randomringtonesmanager"));
                startActivity(rateAppIntent);
                AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed",
                        "Rate RRM Clicked");
            }
        });
        // This id is what other devices receive in onFound. They count each distinct id once.
        final String rand = RingtoneUtils.generateRandomId();
        publishMessage = new Message(rand.getBytes());
        foundDevices = new ArrayList<String>();
        setTitle(R.string.title_rrmpro);
        // Passing null draws the initial button label without a "Found!" snackbar. foundDevices is
        // created on the line before because this call reads its size.
        updateCrowdsourceState((String) null);

        // Paired with the unregister in onDestroy rather than onStop, so the receiver lives for
        // the whole activity lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver,
                new IntentFilter("rrmpurchasesuccess"));

        whatIsProButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent i = WhatIsRRMProActivity.newIntent(v.getContext());
                        startActivity(i);
                    }
                });

        goProButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getRRMApplication().launchPurchase(RRMProActivity.this,
                                "rrm_pro");
                        AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed",
                                "Buy Button Clicked");
                    }
                });

        enableNearbyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The client is created only on the first tap. Later taps do nothing while
                        // a client exists, even if it is not connected. onConnected then starts
                        // publish and subscribe, and onConnectionFailed handles errors.
                        if (apiClient == null) {
                            apiClient = new GoogleApiClient.Builder(RRMProActivity.this)
                                    .addApi(Nearby.MESSAGES_API)
                                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)
                                            RRMProActivity.this)
                                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)
                                            RRMProActivity.this)
                                    .enableAutoManage(RRMProActivity.this, RRMProActivity.this)
                                    .build();
                            apiClient.connect();
                        }
                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected! " + bundle);
        AnalyticsTracker.trackEventWithValue(this, "Special Item Viewed",
                "RRM Pro Nearby Enabled ", 0L);
        startNearbyMessaging();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10 is the request code passed to startResolutionForResult by both
        // StatusResultCallback and onConnectionFailed. Code 1001 is forwarded to the application.
        // Any other code goes to the superclass.
        switch (requestCode) {
            // Result of resolving a Google Play services error
            case 10:
                // Cleared whatever the result, so a later failure can start a new resolution.
                resolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    if (apiClient != null && apiClient.isConnected()) {
                        startNearbyMessaging();
                    } else if (apiClient != null) {
                        // onConnected starts the messaging once the client is connected again.
                        apiClient.connect();
                    }
                } else {
                    // On a cancelled or failed resolution the client is left as it is, and only a
                    // debug toast is shown.
                    DebugUtils.showDebugToast(this,
                            "Failed to resolve error with code " + resultCode);
                }
                break;

            case 1001:
                Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
                // Pass on the activity result to the helper for handling
                if (!((RRMApplication) getApplication()).onActivityResult2(requestCode, resultCode,
                        data)) {
                    DebugUtils.showDebugToast(this, "Failure handling onActivityResult!");
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requires apiClient to be connected, which is why it is called only from onConnected and
     * after a successful resolution. A failed publish or subscribe status may launch a resolution
     * through StatusResultCallback.
     */
    private void startNearbyMessaging() {
        Nearby.Messages.publish(apiClient, publishMessage)
                .setResultCallback(new RRMProActivity.StatusResultCallback("publish()"));
        Nearby.Messages.subscribe(apiClient, messageListener)
                .setResultCallback(new RRMProActivity.StatusResultCallback("subscribe()"));
        DebugUtils.showLongSnackbar(activityRoot,
                getString(R.string.rrmpro_activity_lookingnearby));
    }

    /**
     * Let T be BillingUtils.getDebugLevel(). With T = 3 and one device found, remaining is 3 - 1 =
     * 2, so the plural label is formatted with 2 and the button stays disabled. With three found,
     * the button is enabled and starts the crowdsourced purchase. If T is 0 or less, the first
     * call with an empty list already enables it.
     */
    private void updateCrowdsourceState(String message) {
        // Null and empty text both skip the snackbar, which lets the initial call from onCreate
        // stay silent.
        if (!TextUtils.isEmpty(message)) {
            DebugUtils.showSnackbar(activityRoot, "Found! " + message);
        }
        // Reported only once at least one device has been counted, with the current count as the
        // value.
        if (foundDevices.size() > 0) {
            AnalyticsTracker.trackEventWithValue(this, "Special Item Viewed",
                    "RRM Pro Nearby Device Found", foundDevices.size());
        }
        if (foundDevices.size() >= BillingUtils.getDebugLevel()) {
            crowdsourceButton.setText(getString(R.string.rrmpro_activity_crowdsource_is_go));
            crowdsourceButton.setEnabled(true);
            // The listener is set again on each call that meets the threshold. It reads
            // foundDevices.size() at click time, so the analytics label shows the count when
            // tapped.
            crowdsourceButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getRRMApplication().launchPurchase(RRMProActivity.this,
                                    "rrm_pro_crowdsourced");
                            AnalyticsTracker.trackEvent(v.getContext(),
                                    "Special Item Viewed",
                                    "Crowdsourced Buy Button Clicked, "
                                            + foundDevices.size());
                        }
                    });
        } else {
            final int size = foundDevices.size();
            final int remaining = BillingUtils.getDebugLevel() - size;
            // remaining picks the plural form and also fills the number placeholder in the label.
            final String label = getResources().getQuantityString(
                    R.plurals.rrmpro_activity_crowdsource_label,
                    remaining, remaining);
            crowdsourceButton.setText(label);
            crowdsourceButton.setEnabled(false);
        }
    }

    /**
     * One handler for the results of publish, subscribe, unpublish and unsubscribe. The label only
     * appears in logs and toasts. The one-argument constructor leaves successAction null, so
     * nothing extra runs on success.
     */
    private class StatusResultCallback implements ResultCallback<Status> {
        private final String statusMessage;
        private final Runnable successAction;

        private StatusResultCallback(String statusMessage) {
            this(statusMessage, null);
        }

        private StatusResultCallback(String statusMessage, Runnable successAction) {
            this.statusMessage = statusMessage;
            this.successAction = successAction;
        }

        @Override
        public void onResult(Status status) {
            if (status.isSuccess()) {
                Log.i(TAG, statusMessage + " succeeded.");
                if (successAction != null) {
                    successAction.run();
                }
            } else if (status.hasResolution()) {
                // At most one resolution is launched at a time. While one is pending, further
                // failures are only logged.
                if (!resolvingError) {
                    try {
                        status.startResolutionForResult(RRMProActivity.this, 10);
                        // Set only after the resolution screen has started. If
                        // startResolutionForResult throws, the flag stays false and a later
                        // failure may try again.
                        resolvingError = true;
                    } catch (IntentSender.SendIntentException e) {
                        DebugUtils.showDebugToast(RRMProActivity.this,
                                statusMessage + " failed with exception: " + e);
                    }
                } else {
                    Log.i(TAG, statusMessage + " failed with status: " + status
                            + " while resolving error.");
                }
            } else {
                DebugUtils.showDebugToast(RRMProActivity.this,
                        statusMessage + " failed with : " + status + " resolving error: " + resolvingError);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "onConnectionFailed!! " + result.toString());
        if (result.getErrorCode() == 2) {
            showUpdateGpsDialog();
        } else if (result.hasResolution()) {
            try {
                // Set before launching, so the code-10 branch of onActivityResult clears it when
                // the resolution screen returns.
                resolvingError = true;
                result.startResolutionForResult(this, 10);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                resolvingError = false;
                apiClient.connect();
            }
        } else {
            // The error code and message are concatenated with no separator between them.
            DebugUtils.showSnackbar(activityRoot,
                    "GPServices Error: " + result.getErrorCode() + result.getErrorMessage());
        }
    }

    /**
     * Confirming opens the Play Store page for Google Play services through a market URI.
     * Declining only shows a toast, and the client is not retried either way.
     */
    private void showUpdateGpsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rrmpro_updategps_title))
                .setMessage(getString(R.string.rrmpro_updategps_message))
                .setPositiveButton(R.string.rrmpro_updategps_yesbutton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "market://details?id=com.google.android.gms")));
                            }
                        })
                .setNegativeButton(getString(R.string.rrmpro_updategps_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(RRMProActivity.this,
                                        getString(R.string.rrmpro_updategps_refused),
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension is only logged. Messaging resumes through onConnected if the client
        // reconnects.
        Log.d(TAG, "onConnectionSuspended. " + i);
    }

    /**
     * Links.etsyLink is passed straight to startActivity, so it must be an Intent.
     */
    private View.OnClickListener etsyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(Links.etsyLink);
            AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed",
                    "View Etsy Clicked");
        }
    };


    /**
     * The status is read on every start rather than once in onCreate. Returning from the purchase
     * flow or from account sign-in redraws the matching view group.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final BillingUtils.RrmProStatus status =
                BillingUtils.getInstance().getStatus();
        switch(status) {
            // Both pro statuses fall through to the same pro screen.
            case PRO:
            case PRO_CROWDSOURCED_V2:

                showProState();
                break;
            // The not-pro screen is shown here with the crowdsourced buy group visible.
            case MAYBE_CROWDSOURCED:
                showNotProState(true);
                break;
            case FREE_USER:
                showNotProState(false);
                break;
            case BILLING_ERROR:
                showBillingError();
                break;
        }
    }

    /**
     * Only the error group stays visible. The sign-in button opens the system add-account screen,
     * limited to the Google account type.
     */
    private void showBillingError() {
        billingErrorGroup.setVisibility(View.VISIBLE);
        proGroup.setVisibility(View.GONE);
        notProGroup.setVisibility(View.GONE);

        com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);

        final Button signInButton = (Button) findViewById(R.id.rrmpro_signin_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent accountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                accountIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                v.getContext().startActivity(accountIntent);
            }
        });
    }

    @Override
    protected void onStop() {
        // Publish and subscribe are removed only when a client exists and passes the isConnected() check.
        // super.onStop runs after the requests are issued.
        if (apiClient != null && apiClient.isConnected()) {
            // Removes the same message instance and listener that startNearbyMessaging registered.
            // Each result goes through StatusResultCallback, which can still launch a resolution.
            Nearby.Messages.unpublish(apiClient, publishMessage)
                    .setResultCallback(new RRMProActivity.StatusResultCallback("unpublish()"));
            Nearby.Messages.unsubscribe(apiClient, messageListener)
                    .setResultCallback(new RRMProActivity.StatusResultCallback("unsubscribe()"));
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver is never left registered after
        // the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }

    /**
     * Shows only the not-pro group and sets its greeting and survey-app link. When the flag is
     * true, the crowdsourced group is shown and wired to the crowdsourced SKU.
     */
    private void showNotProState(boolean showCrowdSourceButton) {
        billingErrorGroup.setVisibility(View.GONE);
        proEtsyGroup.setVisibility(View.GONE);
        notProGroup.setVisibility(View.VISIBLE);
        proGroup.setVisibility(View.GONE);
        greetingText.setText(R.string.rrmpro_activity_greeting_notpro);
        googleSurveysButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent gPaidTasksIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + "com.google.android.apps.paidtasks"));
                        startActivity(gPaidTasksIntent);
                        AnalyticsTracker.trackEvent(v.getContext(), "Special Item Viewed",
                                "Get Google Surveys App Clicked");
                    }
                });
        // When false, the crowdsourced group's visibility is not changed here and keeps whatever
        // it already had.
        if (showCrowdSourceButton) {
            crowdsourcedGroup.setVisibility(View.VISIBLE);
            crowdsourcedButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getRRMApplication().launchPurchase(RRMProActivity.this,
                                    "rrm_pro_crowdsourced");
                            AnalyticsTracker.trackEvent(v.getContext(),
                                    "Special Item Viewed",
                                    "Crowdsourced Buy Button Clicked, "
                                            + foundDevices.size());
                        }
                    });
        }
    }


    /**
     * Called from onStart and from the purchase receiver. It re-reads the billing status instead
     * of assuming pro. For MAYBE_CROWDSOURCED, the not-pro group stays visible but its cash,
     * survey and crowdsource parts are hidden. For the two other statuses, the not-pro group is
     * not touched.
     */
    private void showProState() {
        billingErrorGroup.setVisibility(View.GONE);
        proEtsyGroup.setVisibility(View.VISIBLE);
        final BillingUtils.RrmProStatus status =
                BillingUtils.getInstance().getStatus();
        if (status == BillingUtils.RrmProStatus.PRO ||
                status == BillingUtils.RrmProStatus.PRO_CROWDSOURCED_V2) {
            notProGroup.setVisibility(View.GONE);
        } else {
            if (status == BillingUtils.RrmProStatus.MAYBE_CROWDSOURCED) {
                notProGroup.setVisibility(View.VISIBLE);
                findViewById(R.id.rrmpro_notpro_needcash).setVisibility(View.GONE);
                googleSurveysButton.setVisibility(View.GONE);
                findViewById(R.id.rrmpro_notpro_crowdsource).setVisibility(View.GONE);
            }
        }
        proGroup.setVisibility(View.VISIBLE);
        // The crowdsource button is hidden in every pro path, so no second unlock can be started
        // from this screen.
        crowdsourceButton.setVisibility(View.GONE);

        confettiButton.setVisibility(View.VISIBLE);
        confettiButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent i = RRMProThankYouActivity.newIntent(v.getContext());
                        startActivity(i);
                    }
                });

        final TextView prosince = (TextView) findViewById(R.id.rrm_pro_prosince);
        final PurchaseData purchaseData =
                BillingUtils.getInstance().getListener();
        // Uses the purchase time when BillingUtils has purchase data. Otherwise it falls back to
        // the stored crowdsourced timestamp from AppPreferences.
        final long lastUpdatedTime = (purchaseData == null) ?
                AppPreferences.getCsLastUpdated(this) : purchaseData.getPurchaseTime();
        // format receives a Long, which DateFormat treats as epoch milliseconds. It prints a
        // two-digit month, two-digit day and four-digit year in the default time zone.
        prosince.setText(getString(R.string.rrmpro_activity_pro_prosince,
                (new SimpleDateFormat("MM-dd-yyyy")).format(lastUpdatedTime)));
    }
}
