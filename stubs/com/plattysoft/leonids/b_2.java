// Stand-in for the Particle class of the Leonids particle library (com.plattysoft.leonids), kept
// under the short name the app's initializers (a/b, a/c, a/d) write to. Only their fields.
package com.plattysoft.leonids;

public class b_2 {
    /** Initial rotation, degrees. */
    public float f;
    /** Rotation speed, degrees per second. */
    public float g;
    /** Horizontal speed, dp per millisecond (positive is right). */
    public float h;
    /** Vertical speed, dp per millisecond (positive is down). */
    public float i;
}
