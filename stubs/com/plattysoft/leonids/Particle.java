// Stand-in for the Particle class of the Leonids particle library (com.plattysoft.leonids), whose
// fields the app's initializers write to. Only their fields.
package com.plattysoft.leonids;

/**
 * Unlike the library's, these speeds stay in dp, not pixels, per millisecond.
 */
public class Particle {
    /** Initial rotation, degrees. */
    public float mInitialRotation;
    /** Rotation speed, degrees per second. */
    public float mRotationSpeed;
    /** Horizontal speed, dp per millisecond (positive is right). */
    public float mSpeedX;
    /** Vertical speed, dp per millisecond (positive is down). */
    public float mSpeedY;
}
