/*
 * Assigns every particle a random rotation speed drawn uniformly from fixed float bounds.
 */
package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

/**
 * Stores two bounds of a float picked for each particle.
 */
public class RotationSpeedInitializer implements ParticleInitializer {
    private float mMinRotationSpeed;
    private float mMaxRotationSpeed;

    public RotationSpeedInitializer(float min, float max) {
        // The bounds may be given in either order. With min 10 and max -10, a nextFloat of 0.25
        // gives 10 plus 0.25 times -20, which is 5.
        this.mMinRotationSpeed = min;
        this.mMaxRotationSpeed = max;
    }

    @Override
    public void initParticle(Particle particle, Random r) {
        // Result is uniform between min and max, with max excluded; equal bounds always give min.
        particle.mRotationSpeed =
                mMinRotationSpeed + r.nextFloat() * (mMaxRotationSpeed - mMinRotationSpeed);
    }
}
