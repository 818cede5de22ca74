/*
 * Celebrates a completed pro purchase by firing confetti from two emitter views. One burst fires
 * half a second after the screen opens, and another fires on each button tap. Only the taps are
 * counted, and the count is sent to analytics whenever the screen stops.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.plattysoft.leonids.ParticleSystem;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;

import java.util.concurrent.TimeUnit;

public class RRMProThankYouActivity extends BaseActivity {

    ViewGroup confettiRoot;
    View emitterLeft;
    View emitterRight;
    private Button fireButton;
    /**
     * Counts button taps only, because the automatic burst after onCreate does not increment it.
     * It is never reset, so every onStop reports the total since creation.
     */
    int fireCount = 0;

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
        return new Intent(context, RRMProThankYouActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thankyou);
        confettiRoot = (ViewGroup) findViewById(R.id.activity_thankyou_viewgroup);

        emitterLeft = findViewById(R.id.thankyou_emitter1);
        emitterRight = findViewById(R.id.thankyou_emitter2);
        fireButton = (Button) findViewById(R.id.thankyou_fire_button);
        fireButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fireConfetti();
                        fireCount++;
                    }
                });

        getHandler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        fireConfetti();
                    }
                },
                500L);
    }

    private void fireConfetti() {
        emitConfetti(emitterLeft);
        emitConfetti(emitterRight);
    }

    /**
     * Each call builds a new system with room for 200 particles, each living 10 seconds (10000
     * ms). It then emits all 200 at once from the emitter view, so one fire releases 400 particles
     * across both sides.
     */
    private void emitConfetti(View emitter) {
        final ParticleSystem ps = new ParticleSystem(this,
                200,
                R.drawable.animated_confetti,
                TimeUnit.SECONDS.toMillis(10));
        ps.setSpeedRange(0.1f, 0.25f)
                .setRotationSpeedRange(90.0f, 180.0f)
                .setInitialRotationRange(0, 360)
                .oneShot(emitter, 200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.trackEventWithValue(this,
                "Special Item Viewed",
                "Confetti Fired",
                fireCount);
    }
}
