// Stand-in for ParticleSystem of the Leonids particle library (com.plattysoft.leonids), which no
// registry the build uses serves; only the methods the app calls. A one-shot burst draws the
// drawable once per particle in a view laid over the activity's content, moving and turning each
// particle as its initializers set, for the time to live; then the view goes.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.plattysoft.leonids.initializers.ParticleInitializer;
import com.plattysoft.leonids.initializers.RotationInitializer;
import com.plattysoft.leonids.initializers.RotationSpeedInitializer;
import com.plattysoft.leonids.initializers.SpeedModuleAndRangeInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final List<ParticleInitializer> initializers = new ArrayList<>();
    private final Random random = new Random();

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getResources().getDrawable(drawableRes);
        this.timeToLive = timeToLive;
    }

    /** Speed range, dp per millisecond, in any direction. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        // The speeds go in as dp and are scaled by the screen density only at draw time, whereas
        // the library converts them to pixels before passing them to the initializer.
        initializers.add(new SpeedModuleAndRangeInitializer(speedMin, speedMax, 0, 360));
        return this;
    }

    /** Rotation speed range, degrees per second. */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        initializers.add(new RotationSpeedInitializer(minRotationSpeed, maxRotationSpeed));
        return this;
    }

    /** Initial rotation range, degrees (max excluded). */
    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        initializers.add(new RotationInitializer(minAngle, maxAngle));
        return this;
    }

    /** Emits {@code numParticles} (at most the maximum) at once from the emitter's centre. */
    public void oneShot(View emitter, int numParticles) {
        final ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] parentLocation = new int[2];
        int[] emitterLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        emitter.getLocationInWindow(emitterLocation);
        float x = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f;
        float y = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f;

        List<Particle> particles = new ArrayList<>();
        for (int n = 0; n < Math.min(numParticles, maxParticles); n++) {
            Particle particle = new Particle();
            for (ParticleInitializer initializer : initializers) {
                initializer.initParticle(particle, random);
            }
            particles.add(particle);
        }

        final BurstView view = new BurstView(activity, drawable, particles, x, y);
        parent.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.elapsed = (Float) animation.getAnimatedValue();
                view.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(view);
            }
        });
        animator.start();
    }

    private static class BurstView extends View {
        private final Drawable drawable;
        private final List<Particle> particles;
        private final float startX;
        private final float startY;
        private final float density;
        float elapsed;

        BurstView(Context context, Drawable drawable, List<Particle> particles, float x, float y) {
            super(context);
            this.drawable = drawable;
            this.particles = particles;
            this.startX = x;
            this.startY = y;
            this.density = context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int halfWidth = drawable.getIntrinsicWidth() / 2;
            int halfHeight = drawable.getIntrinsicHeight() / 2;
            drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            for (Particle particle : particles) {
                canvas.save();
                // The density factor turns the dp speeds into pixels; elapsed is in milliseconds,
                // so a speed of 0.1 dp/ms at density 2 moves a particle 200 px in 1000 ms.
                canvas.translate(startX + particle.mSpeedX * density * elapsed,
                        startY + particle.mSpeedY * density * elapsed);
                canvas.rotate(particle.mInitialRotation + particle.mRotationSpeed * elapsed / 1000f);
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
