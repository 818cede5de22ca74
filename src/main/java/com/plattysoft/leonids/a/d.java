package com.plattysoft.leonids.a;

import com.plattysoft.leonids.b_2;

import java.util.Random;

public class d implements a {
    private float a;
    private float b;
    private int c;
    private int d;

    /**
     * @param minAngle  Used to flip the angles if it is less than 0, e.g. -30 is converted to 330, both point in same direction
     * @param maxAngle  Used to flip the angles if it is less than 0, e.g. -30 is converted to 330, both point in same direction
     */
    public d(float minRadius, float maxRadius, int minAngle, int maxAngle) {
        this.a = minRadius;
        this.b = maxRadius;
        this.c = minAngle;
        this.d = maxAngle;

        // min angle
        while (minAngle < 0) {
            minAngle += 360;
            this.c = minAngle;
        }

        // max angle
        while (maxAngle < 0) {
            maxAngle += 360;
            this.d = maxAngle;
        }

        // switch if necessary
        if (minAngle > maxAngle) {
            this.c = maxAngle;
            this.d = minAngle;
        }
    }

    @Override
    public void a(b_2 particle, Random r) {
        float radius = a + r.nextFloat() * (b - a);
        int range = d - c;
        // A zero range avoids nextInt(0), which throws; the max angle itself is never picked.
        int angle = (range == 0) ? c : c + r.nextInt(range);
        double angleInRads = (float) ((angle * Math.PI) /
                180.0f);
        // The radius is split by cosine and sine; e.g. radius 2 at 90 degrees gives about 0 and 2.
        particle.h = (float) (radius * Math.cos(angleInRads));
        particle.i = (float) (radius * Math.sin(angleInRads));
    }
}
