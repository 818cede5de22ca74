package com.plattysoft.leonids.a;

import com.plattysoft.leonids.b_2;

import java.util.Random;

/**
 * Stores the inclusive lower bound and the exclusive upper bound of an int picked for each
 * particle.
 */
public class b implements a {
    private int a;
    private int b;

    public b(int min, int max) {
        this.a = min;
        this.b = max;
    }

    @Override
    public void a(b_2 particle, Random r) {
        // Result runs from min to max minus one; max must exceed min, or nextInt throws.
        particle.f = a + r.nextInt(b - a);
    }
}
