package com.plattysoft.leonids.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.plattysoft.leonids.b_2;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializersTest {
    private final Random random = new Random(42);

    @Test
    public void rotationAndRotationSpeedStayInTheirRanges() {
        b_2 p = new b_2();
        for (int n = 0; n < 200; n++) {
            new b(10, 20).a(p, random);
            assertTrue(p.f >= 10 && p.f < 20);
            new c(-90f, 90f).a(p, random);
            assertTrue(p.g >= -90f && p.g < 90f);
        }
        new c(5f, 5f).a(p, random);
        assertEquals(5f, p.g, 0f);
    }

    @Test
    public void speedSplitsTheRadiusByTheFoldedAngle() {
        b_2 p = new b_2();
        new d(2f, 2f, -90, -90).a(p, random); // -90 folds to 270: straight up
        assertEquals(0f, p.h, 1e-4f);
        assertEquals(-2f, p.i, 1e-4f);

        for (int n = 0; n < 200; n++) {
            new d(1f, 3f, 180, 0).a(p, random); // bounds swap to 0..180: never upward
            float radius = (float) Math.hypot(p.h, p.i);
            assertTrue(radius >= 1f - 1e-4f && radius < 3f);
            assertTrue(p.i >= -1e-4f);
        }
    }
}
