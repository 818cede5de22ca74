/*
 * Gives each particle a random integer starting rotation drawn from a fixed range set at
 * construction.
 */
package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Stores the inclusive lower bound and the exclusive upper bound of an int picked for each
 * particle.
 */
public class RotationInitializer implements ParticleInitializer {
    private int mMinAngle;
    private int mMaxAngle;

    public RotationInitializer(int min, int max) {
        // For example, bounds 0 and 360 give rotations 0 through 359.
        this.mMinAngle = min;
        this.mMaxAngle = max;
    }

    @Override
    public void initParticle(Particle particle, Random r) {
        // Result runs from min to max minus one; max must exceed min, or nextInt throws.
        particle.mInitialRotation = mMinAngle + r.nextInt(mMaxAngle - mMinAngle);
    }
}
