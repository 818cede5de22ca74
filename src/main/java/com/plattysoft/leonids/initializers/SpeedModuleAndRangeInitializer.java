/*
 * Sets a particle's initial velocity from a random speed and a random direction in degrees. Each
 * is picked within a range fixed at construction.
 */
package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

public class SpeedModuleAndRangeInitializer implements ParticleInitializer {
    private float mSpeedMin;
    private float mSpeedMax;
    private int mMinAngle;
    private int mMaxAngle;

    /**
     * @param minAngle  Used to flip the angles if it is less than 0, e.g. -30 is converted to 330, both point in same direction
     * @param maxAngle  Used to flip the angles if it is less than 0, e.g. -30 is converted to 330, both point in same direction
     */
    public SpeedModuleAndRangeInitializer(float minRadius, float maxRadius, int minAngle, int maxAngle) {
        // The fields get the raw arguments first; the loops below overwrite the angles only when
        // they are negative.
        this.mSpeedMin = minRadius;
        this.mSpeedMax = maxRadius;
        this.mMinAngle = minAngle;
        this.mMaxAngle = maxAngle;

        // min angle
        while (minAngle < 0) {
            minAngle += 360;
            this.mMinAngle = minAngle;
        }

        // max angle
        while (maxAngle < 0) {
            maxAngle += 360;
            this.mMaxAngle = maxAngle;
        }

        // switch if necessary
        if (minAngle > maxAngle) {
            // Swapping keeps min below max after wrapping. For example, 300 and -330 become 300
            // and 30, and are then stored as 30 and 300.
            this.mMinAngle = maxAngle;
            this.mMaxAngle = minAngle;
        }
    }

    @Override
    public void initParticle(Particle particle, Random r) {
        // Speed is uniform between the two radius bounds, with the max excluded.
        float radius = mSpeedMin + r.nextFloat() * (mSpeedMax - mSpeedMin);
        int range = mMaxAngle - mMinAngle;
        // A zero range avoids nextInt(0), which throws; the max angle itself is never picked.
        int angle = (range == 0) ? mMinAngle : mMinAngle + r.nextInt(range);
        // The angle is converted to radians for Math.cos and Math.sin; for example, 180 degrees
        // gives about 3.14.
        double angleInRads = (float) ((angle * Math.PI) /
                180.0f);
        // The radius is split by cosine and sine; e.g. radius 2 at 90 degrees gives about 0 and 2.
        particle.mSpeedX = (float) (radius * Math.cos(angleInRads));
        particle.mSpeedY = (float) (radius * Math.sin(angleInRads));
    }
}
