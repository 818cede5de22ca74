// Stand-in for the particle initializer interface of the Leonids particle library
// (com.plattysoft.leonids), which the app's copies of its initializers (RotationInitializer,
// RotationSpeedInitializer, SpeedModuleAndRangeInitializer) implement. The library is not served
// by any registry the build uses.
package com.plattysoft.leonids.initializers;

import com.plattysoft.leonids.Particle;

import java.util.Random;

public interface ParticleInitializer {
    /** Sets this initializer's values on a new particle. */
    void initParticle(Particle particle, Random r);
}
