/*
 * Checks leonids particle initializers by testing their output ranges over 200 draws from a seeded
 * Random.
 */
package com.plattysoft.leonids.initializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.plattysoft.leonids.Particle;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializersTest {
    /**
     * Seed 42 makes every run draw the same numbers, so a failing range check fails again on the
     * next run.
     */
    private final Random random = new Random(42);

    @Test
    public void rotationAndRotationSpeedStayInTheirRanges() {
        Particle p = new Particle();
        for (int n = 0; n < 200; n++) {
            new RotationInitializer(10, 20).initParticle(p, random);
            assertTrue(p.mInitialRotation >= 10 && p.mInitialRotation < 20);
            new RotationSpeedInitializer(-90f, 90f).initParticle(p, random);
            assertTrue(p.mRotationSpeed >= -90f && p.mRotationSpeed < 90f);
        }
        // Equal bounds leave no range, and the test expects exactly that value.
        new RotationSpeedInitializer(5f, 5f).initParticle(p, random);
        assertEquals(5f, p.mRotationSpeed, 0f);
    }

    @Test
    public void speedSplitsTheRadiusByTheFoldedAngle() {
        Particle p = new Particle();
        // -90 folds to 270: straight up
        new SpeedModuleAndRangeInitializer(2f, 2f, -90, -90).initParticle(p, random);
        // Speed is the radius times the cosine and the sine of the angle. At 270 degrees that
        // gives 2 × 0 = 0 in x and 2 × −1 = −2 in y.
        assertEquals(0f, p.mSpeedX, 1e-4f);
        assertEquals(-2f, p.mSpeedY, 1e-4f);

        for (int n = 0; n < 200; n++) {
            // bounds swap to 0..180: never upward
            new SpeedModuleAndRangeInitializer(1f, 3f, 180, 0).initParticle(p, random);
            float radius = (float) Math.hypot(p.mSpeedX, p.mSpeedY);
            assertTrue(radius >= 1f - 1e-4f && radius < 3f);
            // Sine is never negative from 0 to 180 degrees, so the y speed stays at or above zero,
            // within float error.
            assertTrue(p.mSpeedY >= -1e-4f);
        }
    }
}
