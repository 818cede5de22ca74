package com.plattysoft.leonids.a;

import com.plattysoft.leonids.b_2;

import java.util.Random;

/**
 * Stores two bounds of a float picked for each particle.
 */
public class c implements a {
    private float a;
    private float b;

    public c(float min, float max) {
        this.a = min;
        this.b = max;
    }

    @Override
    public void a(b_2 particle, Random r) {
        // Result is uniform between min and max, with max excluded; equal bounds always give min.
        particle.g = a + r.nextFloat() * (b - a);
    }
}
